/*
 * Shows a spinning 3D diamond that can be dragged to rotate, with a static image beneath it until
 * the texture view has rendered or after it reports a render error. The texture view is given
 * updatePose as a callback, which reads the touch state kept here: while idle the yaw follows the
 * clock, while a pointer is tracked onTouchEvent adds drag deltas, and release eases pitch back to
 * zero as the view springs from 3x to 1x scale. Attaching and detaching resume and pause
 * rendering.
 */
package org.telegram.ui.Wallet;

import android.animation.ValueAnimator;
import android.app.ActivityManager;
import android.content.Context;
import android.graphics.SurfaceTexture;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.dynamicanimation.animation.FloatValueHolder;
import androidx.dynamicanimation.animation.SpringAnimation;
import androidx.dynamicanimation.animation.SpringForce;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.LiteMode;
import org.telegram.messenger.R;
import org.telegram.messenger.SharedConfig;
import org.telegram.ui.Components.CubicBezierInterpolator;
import org.telegram.ui.Components.LayoutHelper;
import org.telegram.ui.Components.Premium.GLIcon.WalletDiamondTextureView;

public final class WalletQrDiamond extends FrameLayout {

    public final ImageView fallback;
    public final WalletDiamondTextureView surface;

    public float yaw, pitch, spinOffset;
    /**
     * Id of the tracked touch pointer, or -1 when no drag is in progress; updatePose and
     * onTouchEvent both use it to tell dragging from idle.
     */
    public int pointer = -1;
    public float lastX, lastY;
    public ValueAnimator returnAnimator;
    public boolean returning;

    public float scale = 1f;
    public SpringAnimation scaleSpring;

    public WalletQrDiamond(Context context) {
        super(context);
        setClipChildren(false);

        fallback = new ImageView(context);
        fallback.setImageResource(R.drawable.mini_gram_72);
        fallback.setScaleX(0.7407407f);
        fallback.setScaleY(0.7407407f);
        addView(fallback, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.MATCH_PARENT));

        surface = new WalletDiamondTextureView(context, this::updatePose, 0) {
            @Override
            public void onRenderError() {
                setPaused(true);
                setVisibility(GONE);
                fallback.setVisibility(VISIBLE);
            }

            @Override
            public void onSurfaceTextureUpdated(SurfaceTexture surfaceTexture) {
                super.onSurfaceTextureUpdated(surfaceTexture);
                // The fallback is hidden at the first frame after the view is ready, so the image
                // stays until rendering has produced output.
                if (isReady() && fallback.getVisibility() == VISIBLE) {
                    fallback.setVisibility(INVISIBLE);
                }
            }
        };
        addView(surface, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.MATCH_PARENT));
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        surface.setPaused(false);
    }

    @Override
    public void onDetachedFromWindow() {
        surface.setPaused(true);
        if (returnAnimator != null) returnAnimator.cancel();
        returning = false;
        // Finishing the spring jumps the scale to its last target instead of leaving it
        // mid-motion.
        if (scaleSpring != null) scaleSpring.skipToEnd();
        super.onDetachedFromWindow();
    }

    public static boolean isStatic(Context context) {
        if (SharedConfig.getDevicePerformanceClass() == SharedConfig.PERFORMANCE_CLASS_LOW || LiteMode.isPowerSaverApplied()) {
            return true;
        }
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // reqGlEsVersion keeps the major version in its upper 16 bits, so values below 0x30000
        // mean no OpenGL ES 3.0.
        return am == null || am.getDeviceConfigurationInfo().reqGlEsVersion < 0x30000;
    }

    public float restingYaw() {
        double dt = SystemClock.uptimeMillis() / 1000.0;
        // The angle wraps to [0, 2π) before spinOffset is added, so the result can lie outside
        // that range by up to π.
        return (float) (dt * 0.5961171984672546 % (Math.PI * 2.0)) + spinOffset;
    }

    public void updatePose() {
        boolean dragging = pointer != -1;
        if (!dragging && !returning) {
            yaw = restingYaw();
            pitch = 0f;
        }
        boolean zoomed = dragging || returning || scale > 1.001f;
        surface.setPose(yaw, pitch, zoomed, zoomed);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!surface.isReady() || surface.getVisibility() != VISIBLE) return false;
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Starting from idle snaps the angles to the displayed resting pose; during a
                // return or while still scaled up the current angles are kept so the diamond does
                // not jump.
                if (!returning && scale <= 1.001f) {
                    yaw = restingYaw();
                    pitch = 0f;
                }
                if (returnAnimator != null) {
                    returnAnimator.cancel();
                    returnAnimator = null;
                }
                returning = false;
                pointer = event.getPointerId(0);
                lastX = event.getX();
                lastY = event.getY();
                if (getParent() != null) getParent().requestDisallowInterceptTouchEvent(true);
                animateScale(3f);
                return true;
            case MotionEvent.ACTION_MOVE: {
                if (pointer == -1) return false;
                int index = event.findPointerIndex(pointer);
                if (index < 0) {
                    release();
                    return true;
                }
                // Rotation is 0.8 degrees per dp: at density 2, a 100 px drag is 50 dp, 40 degrees
                // or about 0.70 radians.
                float radiansPerPixel = (float) Math.toRadians(0.8f) / AndroidUtilities.density;
                yaw += (event.getX(index) - lastX) * radiansPerPixel;
                pitch += (event.getY(index) - lastY) * radiansPerPixel;
                lastX = event.getX(index);
                lastY = event.getY(index);
                return true;
            }
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (pointer != -1) release();
                return true;
            case MotionEvent.ACTION_POINTER_UP:
                if (event.getPointerId(event.getActionIndex()) == pointer) {
                    // When the tracked finger lifts, tracking moves to the other of the first two
                    // pointers and the last position resets to it, so the next move adds no jump.
                    int replacement = event.getActionIndex() == 0 ? 1 : 0;
                    pointer = event.getPointerId(replacement);
                    lastX = event.getX(replacement);
                    lastY = event.getY(replacement);
                }
                return true;
        }
        return pointer != -1;
    }

    public void release() {
        pointer = -1;
        if (getParent() != null) getParent().requestDisallowInterceptTouchEvent(false);
        // The new offset makes restingYaw equal the released yaw: yaw 1.0 with resting 0.4 and
        // offset 0 gives offset 0.6, so the spin resumes where the drag stopped.
        spinOffset = (float) Math.IEEEremainder(spinOffset + yaw - restingYaw(), Math.PI * 2.0);
        float pitchAtRelease = (float) Math.IEEEremainder(pitch, Math.PI * 2.0);
        returning = true;
        returnAnimator = ValueAnimator.ofFloat(0f, 1f);
        returnAnimator.setDuration(350L);
        returnAnimator.setInterpolator(CubicBezierInterpolator.EASE_OUT_QUINT);
        // Over 350 ms pitch eases from its wrapped value to 0 while yaw follows the spin;
        // returning clears on the final frame, handing control back to updatePose.
        returnAnimator.addUpdateListener(animation -> {
            float remaining = 1f - (float) animation.getAnimatedValue();
            yaw = restingYaw();
            pitch = pitchAtRelease * remaining;
            returning = remaining > 0f;
        });
        returnAnimator.start();
        animateScale(1f);
    }

    public void animateScale(float toScale) {
        if (scaleSpring == null) {
            // Built once from the current scale; later calls only retarget it, and a damping ratio
            // below 1 lets it overshoot.
            scaleSpring = new SpringAnimation(new FloatValueHolder(scale));
            scaleSpring.setSpring(new SpringForce(toScale).setDampingRatio(0.55f).setStiffness(280f));
            scaleSpring.setMinimumVisibleChange(0.001f);
            scaleSpring.addUpdateListener((animation, value, velocity) -> {
                scale = value;
                setScaleX(value);
                setScaleY(value);
            });
        }
        scaleSpring.animateToFinalPosition(toScale);
    }
}
