/*
 * Shows a video or content-supplied view in a movable, pinch-scalable floating window that is
 * added through WindowManager, either as a system overlay or as an application window tied to the
 * activity. show() sizes and places the panel from the saved PipConfig, builds the view tree, adds
 * the window and can animate it in; pipX, pipY, pipWidth and pipHeight are shared state mirrored
 * into windowLayoutParams, and PipScaleListener also writes them. Touches on contentFrameLayout
 * arm the long-press rewind, go to a child that claimed the gesture, then reach the scale detector
 * and the gesture detector. Drags move the window directly, and releases or flings start the two
 * position springs, which snap x to a side, clamp y and save the result. dismiss, removeForExpand
 * and detachForSystem remove the window and release the render target or hand it to the caller.
 */
package org.telegram.utils.pip;

import static org.telegram.messenger.AndroidUtilities.cancelRunOnUIThread;
import static org.telegram.messenger.AndroidUtilities.dp;
import static org.telegram.messenger.AndroidUtilities.runOnUIThread;
import static org.telegram.ui.Components.LayoutHelper.createFrame;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.RectF;
import android.graphics.SurfaceTexture;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.math.MathUtils;
import androidx.dynamicanimation.animation.FloatPropertyCompat;
import androidx.dynamicanimation.animation.SpringAnimation;
import androidx.dynamicanimation.animation.SpringForce;

import com.google.android.exoplayer2.C;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.ApplicationLoader;
import org.telegram.messenger.FileLog;
import org.telegram.messenger.R;
import org.telegram.messenger.Utilities;
import org.telegram.messenger.utils.ViewOutlineProviderImpl;
import org.telegram.ui.ActionBar.Theme;
import org.telegram.ui.ActionBar.ThemeBind;
import org.telegram.ui.Components.CubicBezierInterpolator;
import org.telegram.ui.Components.GestureDetectorFixDoubleTap;
import org.telegram.ui.Components.SeekSpeedDrawable;
import org.telegram.ui.Components.SimpleFloatPropertyCompat;
import org.telegram.ui.Components.VideoForwardDrawable;

/**
 * Shows the PiP panel in a WindowManager window, either as an overlay or as an
 * activity-anchored window.
 */
public final class FloatingHost {

    /**
     * Only the starting value of maxScaleFactor; show() and onConfigurationChanged() replace it
     * with a value derived from the display.
     */
    private static final float MAX_SCALE_FACTOR = 1.4f;
    /**
     * Package-private so that PipScaleListener can use it as the lower clamp bound.
     */
    static final float MIN_SCALE_FACTOR = 0.75f;

    /**
     * Every spring frame stores the value, truncates it into the window's x and pushes the layout,
     * so the window itself moves as the spring runs.
     */
    public static final FloatPropertyCompat<FloatingHost> PIP_X_PROPERTY = new SimpleFloatPropertyCompat<>(
        "pipX", floatingHost -> floatingHost.pipX,
        (floatingHost, x) -> {
            floatingHost.pipX = x;
            floatingHost.windowLayoutParams.x = (int) x;
            floatingHost.updateWindowLayout();
        }
    );
    /**
     * Same as the x property; the value is relative to the status bar, like every other pipY.
     */
    public static final FloatPropertyCompat<FloatingHost> PIP_Y_PROPERTY = new SimpleFloatPropertyCompat<>(
        "pipY", floatingHost -> floatingHost.pipY,
        (floatingHost, y) -> {
            floatingHost.pipY = y;
            floatingHost.windowLayoutParams.y = (int) y;
            floatingHost.updateWindowLayout();
        }
    );

    public static float getCornerRadius() {
        return dp(10);
    }

    /** Aspect ratio (height / width) used for suggested sizes; falls back to 16:9. */
    public static float getRatio(int videoWidth, int videoHeight) {
        // Height over width, for example 1920x1080 gives 0.5625; a zero or negative dimension
        // falls back to the same 9/16.
        return ((videoWidth > 0 && videoHeight > 0) ? (videoHeight / (float) videoWidth) : (9 / 16f));
    }

    public static int getSuggestedWidth(float ratio) {
        final Point displaySize = AndroidUtilities.displaySize;
        final float minDisplaySide = Math.min(displaySize.x, displaySize.y);
        // Portrait or square content (ratio of 1 or more) takes 35% of the shorter display side
        // and landscape takes 60%, so on a 1080 px short side a 16:9 video gets 648 px.
        return (int) (minDisplaySide * (ratio >= 1 ? 0.35f : 0.6f));
    }

    public static int getSuggestedHeight(float ratio) {
        // Truncated, so 648 * 0.5625 = 364.5 gives 364.
        return (int) (getSuggestedWidth(ratio) * ratio);
    }

    public final float getRatio() {
        return getRatio(content.getContentWidth(), content.getContentHeight());
    }

    public final int getSuggestedWidth() {
        return getSuggestedWidth(getRatio());
    }

    public final int getSuggestedHeight() {
        return getSuggestedHeight(getRatio());
    }

    public static float sidePadding() {
        return dp(16);
    }

    public static float snapX(float x, float width) {
        final int displaySizeX = AndroidUtilities.displaySize.x;
        // The side is picked by the panel's centre: on a 1080 px wide display a 400 px panel at
        // x=200 has its centre at 400 < 540, so it goes to the left padding.
        final boolean right = (x + width / 2f) >= (displaySizeX / 2f);
        return right ? (displaySizeX - width - sidePadding()) : sidePadding();
    }

    public static float clampY(float y, float height) {
        // Keeps the panel's top between the padding and the display height minus the panel height
        // and the padding; y here is relative to the status bar.
        return MathUtils.clamp(y, sidePadding(), AndroidUtilities.displaySize.y - height - sidePadding());
    }

    /** The floating panel rect for a given content size, honoring the saved position / scale. */
    public static void getTargetRect(int videoWidth, int videoHeight, @NonNull RectF out) {
        // Uses the same ratio and config scale as show(), so the rect matches the panel that
        // show() would create for this content size.
        final float ratio = getRatio(videoWidth, videoHeight);
        final PipConfig config = PipConfig.get();
        final float scaleFactor = config.getScaleFactor();
        final float w = getSuggestedWidth(ratio) * scaleFactor;
        final float h = getSuggestedHeight(ratio) * scaleFactor;
        float x = config.getX();
        // -1 is PipConfig's default for a position that was never saved; the panel then goes to
        // the right edge, and a saved x is snapped to whichever side its centre is nearer.
        x = x != -1 ? snapX(x, w) : AndroidUtilities.displaySize.x - w - sidePadding();
        float y = config.getY();
        // With no saved y the panel starts at the top padding; a saved y is clamped again because
        // the size may have changed since it was stored.
        y = y != -1 ? clampY(y, h) : sidePadding();
        // Saved x / y are relative to the status bar.
        final int statusBar = AndroidUtilities.statusBarHeight;
        out.set(x, y + statusBar, x + w, y + statusBar + h);
    }

    /** The current panel rect on screen. */
    public void getRect(RectF out) {
        // While the window is attached the real screen location is read, because pipX and pipY can
        // lag the window (for example while a spring still runs); otherwise the rect is rebuilt
        // from the fields.
        if (contentView != null && contentView.isAttachedToWindow()) {
            final int[] location = new int[2];
            contentView.getLocationOnScreen(location);
            // The size always comes from pipWidth and pipHeight, not from the view's bounds, which
            // can be larger during a pinch.
            out.set(location[0], location[1], location[0] + pipWidth, location[1] + pipHeight);
            return;
        }
        final int statusBar = AndroidUtilities.statusBarHeight;
        out.set(pipX, pipY + statusBar, pipX + pipWidth, pipY + statusBar + pipHeight);
    }

    /**
     * A single listener shared by every controls animator; it writes the animated alpha straight
     * to controlsView.
     */
    private final ValueAnimator.AnimatorUpdateListener controlsAnimatorUpdate = animation ->
        this.controlsView.setAlpha((float) animation.getAnimatedValue());

    public final VideoForwardDrawable videoForwardDrawable = new VideoForwardDrawable(false);
    public SeekSpeedDrawable seekSpeedDrawable;
    /**
     * Posted 500 ms after the first finger goes down and cancelled by a second finger, by lifting
     * any finger, by a drag or by a pinch.
     */
    public final Runnable longClickCallback = this::onLongClick;
    /**
     * First-finger position in contentFrameLayout coordinates; its x chooses forward (right half)
     * or backward rewind.
     */
    public final float[] longClickStartPoint = new float[2];

    public GestureDetectorFixDoubleTap gestureDetector;
    public ScaleGestureDetector scaleGestureDetector;

    /**
     * A single params object reused for every add, remove and update; the springs, the drag, the
     * scale listener and onConfigurationChanged all write into it before calling
     * updateWindowLayout().
     */
    public final WindowManager.LayoutParams windowLayoutParams = new WindowManager.LayoutParams();

    public final PipSession session;
    public final PipContent content;
    public final Activity activity;

    public WindowManager windowManager;

    public ViewGroup contentView;
    public FrameLayout contentFrameLayout;
    public ImageView placeholderView;

    @Nullable
    public PipTextureView renderTarget;

    // Host-owned floating content; non-null replaces the video render target when shown.
    @Nullable
    public View floatingView;

    public FrameLayout controlsView;
    public ImageView playPauseButton;
    public VideoProgressView videoProgressView;

    /**
     * Makes addWindow() and removeWindow() no-ops when repeated; set only after WindowManager
     * accepted the view.
     */
    public boolean isWindowAdded;
    public boolean isShowingControls;
    public boolean isVideoCompleted;
    /**
     * Fractions of the duration (0..1) read by VideoProgressView while drawing.
     */
    public float videoProgress, bufferProgress;

    /**
     * postedDismissControls tracks whether dismissControlsCallback is queued so it can be
     * cancelled before a new hide is posted.
     */
    public boolean isScrolling, postedDismissControls;
    /**
     * Child of contentFrameLayout that accepted ACTION_DOWN while controls were shown; it receives
     * the rest of that gesture and is cleared when a finger lifts.
     */
    public View consumingChild;
    /**
     * pipX is the window's left edge on screen; pipY is measured below the status bar.
     */
    public float pipX, pipY;
    public int pipWidth, pipHeight;

    public boolean isDismissing;
    /**
     * Current pinch scale, loaded from PipConfig in show() and saved back when a pinch ends.
     */
    public float scaleFactor = 1f;
    public float maxScaleFactor = MAX_SCALE_FACTOR;

    /**
     * Set when a pinch begins and cleared when a finger lifts, so a pinch never turns into a drag
     * or a fling.
     */
    public boolean isScrollDisallowed;
    public boolean canLongClick;
    public boolean isOverlay;

    public SpringAnimation pipXSpring, pipYSpring;
    public ValueAnimator controlsAnimator;

    /**
     * Polls the playback position every 500 ms and stops rescheduling itself once content is no
     * longer playing; updatePlayButton() restarts it.
     */
    public final Runnable progressRunnable = new Runnable() {
        @Override public void run() {
            updateProgress();
            if (content.isPlaying()) {
                runOnUIThread(this, 500L);
            }
        }
    };

    /**
     * postedDismissControls stays true while the check repeats, so other paths still know a hide
     * is pending and can cancel it.
     */
    public final Runnable dismissControlsCallback = new Runnable() {
        @Override public void run() {
            if (content.isRewinding()) {
                // Keep the controls on screen while a long-press seek is active.
                runOnUIThread(this, 1500);
                return;
            }
            isShowingControls = false;
            toggleControls(false);
            postedDismissControls = false;
        }
    };

    public boolean isOverlay() { return isOverlay; }

    public boolean hasFloatingView() { return floatingView != null; }

    /**
     * No views or window exist yet; show() builds them.
     */
    public FloatingHost(PipSession session, Activity activity) {
        this.session = session;
        this.content = session.content;
        this.activity = activity;
    }

    /** Overlay (WindowManager) when allowed by the content and the permission, else an activity window. */
    public final boolean shouldUseOverlay() {
        // Checked again on every addWindow() and checkWindowType(), so a permission granted or
        // revoked later changes the window type the next time it is added.
        return content.isOverlayAllowed() && PipEnvironment.canDrawOverlays(activity);
    }

    /** Shows the floating panel. Returns the newly created render target, or null when
     * the content supplied its own floating view instead. */
    @Nullable
    public PipTextureView show(@Nullable Bitmap lastFrame, boolean animate) {
        // Order matters: size and position first, then springs and views, then the content layer,
        // then the window (which reads the sizes), then the entry animation.
        final RectF targetRect = new RectF();
        getTargetRect(content.getContentWidth(), content.getContentHeight(), targetRect);

        // The same config value getTargetRect() just applied, so scaleFactor matches the computed
        // rect.
        scaleFactor = PipConfig.get().getScaleFactor();
        final Point displaySize = AndroidUtilities.displaySize;
        // Largest scale at which the suggested width still fits the shorter display side with
        // padding on both sides, for example (1080 - 2 * 48) / 648 ≈ 1.52.
        maxScaleFactor = (Math.min(displaySize.x, displaySize.y) - sidePadding() * 2) / getSuggestedWidth();

        // Truncated to whole pixels because the window layout uses ints.
        pipWidth = (int) targetRect.width();
        pipHeight = (int) targetRect.height();
        pipX = targetRect.left;
        // targetRect.top includes the status bar; pipY is relative to it (see getRect).
        pipY = targetRect.top - AndroidUtilities.statusBarHeight;

        // Content wider than tall (ratio below 1) gets a larger play glyph in the forward
        // drawable.
        videoForwardDrawable.setPlayScaleFactor(getRatio() < 1 ? 0.6f : 0.45f);

        // The springs must exist before any touch arrives, since the gesture and touch handlers
        // built in createViews() use them without null checks.
        createSprings();
        createViews();

        // Use the content-supplied floating view when provided, otherwise create
        // a fresh render target for the video.
        floatingView = content.getFloatingView();
        // Inserted at index 0 so the placeholder and controls added in createViews() stay on top
        // of it.
        if (floatingView != null) {
            AndroidUtilities.removeFromParent(floatingView);
            contentFrameLayout.addView(floatingView, 0, createFrame(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        } else {
            renderTarget = new PipTextureView(activity);
            contentFrameLayout.addView(renderTarget, 0, createFrame(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        }
        // The snapshot is shown only when there is a render target to replace it; with a
        // content-supplied view the bitmap is not used.
        if (lastFrame != null && renderTarget != null) {
            placeholderView.setImageBitmap(lastFrame);
            placeholderView.setVisibility(View.VISIBLE);
            // Hide the snapshot once the render target draws its first frame.
            renderTarget.setFirstFrameCallback(() -> runOnUIThread(this::hidePlaceholder));
        }

        // A failure here is only logged and leaves isWindowAdded false, so a later addWindow() can
        // try again.
        addWindow();

        // The panel grows from 10% scale around its pivot while fading in over 250 ms.
        if (animate) {
            contentView.setAlpha(0f);
            contentView.setScaleX(.1f);
            contentView.setScaleY(.1f);

            final AnimatorSet animatorSet = new AnimatorSet().setDuration(250);
            animatorSet.setInterpolator(CubicBezierInterpolator.DEFAULT);
            animatorSet.playTogether(
                ObjectAnimator.ofFloat(contentView, View.ALPHA, 1f),
                ObjectAnimator.ofFloat(contentView, View.SCALE_X, 1f),
                ObjectAnimator.ofFloat(contentView, View.SCALE_Y, 1f)
            );
            animatorSet.start();
        }

        // Sets the play or pause icon and, while playing, starts the progress polling.
        invalidateState();

        return renderTarget;
    }

    /** Covers the video with its current frame while the app is hidden. */
    public void onAppHidden() {
        final PipTextureView view = renderTarget;
        // Only a TextureView that is available has a surface to read a frame from; otherwise
        // nothing is covered.
        if (view == null || placeholderView == null || !view.isAvailable()) return;
        try {
            final Bitmap frame = view.getBitmap();
            if (frame == null) return;
            placeholderView.setImageBitmap(frame);
            placeholderView.setVisibility(View.VISIBLE);
            // The first-frame callback is cleared so a frame drawn while hidden cannot remove the
            // cover; onAppShown() arms it again.
            view.setFirstFrameCallback(null);
        } catch (Throwable e) {
            // A failing getBitmap() is logged and leaves the cover as it was.
            FileLog.e(e);
        }
    }

    /** After the app returns, wait for a real decoder frame before removing the cover. */
    public void onAppShown() {
        final PipTextureView view = renderTarget;
        if (view == null) return;
        // Deferred to the view's message queue; by then the render target may have been detached
        // or replaced, which the identity check catches.
        view.post(() -> {
            if (renderTarget != view) return;
            if (placeholderView != null && placeholderView.getVisibility() == View.VISIBLE) {
                // The callback is armed again only when the cover is showing, so it is removed by
                // the next decoded frame.
                view.setFirstFrameCallback(() -> runOnUIThread(this::hidePlaceholder));
            }
            // Seeking while paused redraws the current frame without unpausing.
            if (content.resumesWithApp()) {
                content.play();
            } else if (!content.isPlaying()) {
                content.seekTo(content.getCurrentPosition());
            }
        });
    }

    public final void hidePlaceholder() {
        if (placeholderView != null) {
            placeholderView.setVisibility(View.GONE);
            // Drops the bitmap reference as well as hiding the view.
            placeholderView.setImageDrawable(null);
        }
    }

    /**
     * Removes the window without releasing the player. Returns the detached render
     * target, or null when a floating view was shown instead.
     */
    @Nullable
    public PipTextureView detachForSystem() {
        // Nothing is released: the caller owns the returned view and can give it back through
        // attachAfterSystem().
        final PipTextureView view = renderTarget;
        renderTarget = null;
        cancelGestures();
        removeWindow();
        if (view != null) {
            AndroidUtilities.removeFromParent(view);
        }
        return view;
    }

    /** Re-home the (still alive) render target into the floating window after the system PiP window closed. */
    public void attachAfterSystem(PipTextureView view) {
        // Assumes createViews() ran earlier, since contentFrameLayout must exist; index 0 keeps it
        // under the placeholder and controls.
        renderTarget = view;
        AndroidUtilities.removeFromParent(view);
        contentFrameLayout.addView(view, 0, createFrame(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        addWindow();
        invalidateState();
    }

    /**
     * Removes the window after a short delay, without the dismiss animation, and hands
     * the render target's SurfaceTexture to {@code callback}.
     */
    public void removeForExpand(Utilities.Callback<SurfaceTexture> callback) {
        // Set at once so touches are dropped and dismiss() is ignored during the 100 ms delay.
        isDismissing = true;
        cancelGestures();
        runOnUIThread(() -> {
            removeWindow();
            PipTextureView view = renderTarget;
            SurfaceTexture surfaceTexture = null;
            renderTarget = null;
            if (view != null) {
                AndroidUtilities.removeFromParent(view);
                // The SurfaceTexture is taken out of the view before the callback runs; the
                // callback gets null when there is no render target.
                surfaceTexture = view.takeSurfaceTexture();
            }
            callback.run(surfaceTexture);
        }, 100);
    }

    /** Animates out and removes the window; when done runs {@code onContentRelease}. */
    public void dismiss(boolean animate, Runnable onContentRelease) {
        // A second call is ignored, as is any call after removeForExpand() has started.
        if (isDismissing) return;
        isDismissing = true;
        cancelGestures();
        // Both springs are created together, so checking one is enough; stopping them ends further
        // window moves during the exit.
        if (pipXSpring != null) {
            pipXSpring.cancel();
            pipYSpring.cancel();
        }
        // The exit animation runs only while the window is attached; otherwise teardown happens at
        // once.
        if (animate && isWindowAdded) {
            final AnimatorSet animatorSet = new AnimatorSet().setDuration(250);
            animatorSet.setInterpolator(CubicBezierInterpolator.DEFAULT);
            animatorSet.playTogether(
                ObjectAnimator.ofFloat(contentView, View.ALPHA, 0f),
                ObjectAnimator.ofFloat(contentView, View.SCALE_X, .1f),
                ObjectAnimator.ofFloat(contentView, View.SCALE_Y, .1f)
            );
            animatorSet.addListener(new AnimatorListenerAdapter() {
                @Override public void onAnimationEnd(Animator animation) { finishDismiss(onContentRelease); }
            });
            animatorSet.start();
        } else {
            finishDismiss(onContentRelease);
        }
    }

    /**
     * The surface is released only after onContentRelease has run, so the content is let go while
     * its surface still exists.
     */
    public final void finishDismiss(Runnable onContentRelease) {
        removeWindow();
        final PipTextureView view = renderTarget;
        renderTarget = null;
        if (view != null) {
            AndroidUtilities.removeFromParent(view);
        }
        if (floatingView != null) {
            AndroidUtilities.removeFromParent(floatingView);
            floatingView = null;
        }
        onContentRelease.run();
        if (view != null) {
            view.releaseSurfaceTexture();
        }
    }

    /**
     * Stops every pending timer and animation tied to gestures and controls, resets drag and
     * long-press state and ends any rewind; progress polling also stops until updatePlayButton()
     * runs again.
     */
    public final void cancelGestures() {
        if (controlsAnimator != null) controlsAnimator.cancel();
        if (postedDismissControls) {
            cancelRunOnUIThread(dismissControlsCallback);
            postedDismissControls = false;
        }
        cancelRunOnUIThread(progressRunnable);
        cancelRunOnUIThread(longClickCallback);
        canLongClick = false;
        isScrolling = false;
        consumingChild = null;
        content.cancelRewind();
    }

    public final void addWindow() {
        // Repeated calls while attached do nothing.
        if (isWindowAdded) return;
        isOverlay = shouldUseOverlay();
        // Without overlay, the window is anchored to the activity.
        windowManager = (WindowManager) (isOverlay ? ApplicationLoader.applicationContext : activity).getSystemService(Context.WINDOW_SERVICE);

        // Token is cleared so no token from an earlier add is reused.
        windowLayoutParams.token = null;
        windowLayoutParams.gravity = Gravity.TOP | Gravity.LEFT;
        windowLayoutParams.format = PixelFormat.TRANSLUCENT;
        if (isOverlay) {
            // TYPE_APPLICATION_OVERLAY exists only from API 26; older versions use TYPE_PHONE.
            windowLayoutParams.type = (Build.VERSION.SDK_INT >= 26 ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY : WindowManager.LayoutParams.TYPE_PHONE);
        } else {
            windowLayoutParams.type = WindowManager.LayoutParams.TYPE_APPLICATION;
        }
        // Not focusable, so key input stays with the window below; no-limits lets the window reach
        // the screen edges without being pushed back in.
        windowLayoutParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS;
        windowLayoutParams.dimAmount = 0;

        // Window size and position come from the shared pip fields, which show() or the drag and
        // scale code set beforehand.
        windowLayoutParams.width = pipWidth;
        windowLayoutParams.height = pipHeight;
        windowLayoutParams.x = (int) pipX;
        windowLayoutParams.y = (int) pipY;

        try {
            AndroidUtilities.setPreferredMaxRefreshRate(windowManager, contentView, windowLayoutParams);
            windowManager.addView(contentView, windowLayoutParams);
            // Set only after addView() succeeds, so a failed add can be retried.
            isWindowAdded = true;
            PipCoordinator.log("floating window added, overlay=" + isOverlay);
        } catch (Exception e) {
            FileLog.e(e);
        }
    }

    public final void removeWindow() {
        if (!isWindowAdded) return;
        // Cleared before removal, so a removal that throws still counts as removed and is not
        // attempted again.
        isWindowAdded = false;

        try {
            // Removed synchronously, so callers can detach child views right after this returns.
            windowManager.removeViewImmediate(contentView);
        } catch (Exception e) {
            FileLog.e(e);
        }
    }

    /**
     * Does nothing while the window is not attached, which keeps spring frames harmless after
     * removal.
     */
    public final void updateWindowLayout() {
        if (isWindowAdded) {
            try {
                windowManager.updateViewLayout(contentView, windowLayoutParams);
            } catch (IllegalArgumentException ignored) {
                if (pipXSpring != null) {
                    pipXSpring.cancel();
                    pipYSpring.cancel();
                }
            }
        }
    }

    /**
     * Re-adds the window under the right type when overlay availability changed
     * since it was added.
     */
    public void checkWindowType() {
        // For example, when overlay permission is granted while the panel is an activity window,
        // it is removed and added again as an overlay.
        if (isWindowAdded && !isDismissing && shouldUseOverlay() != isOverlay) {
            removeWindow();
            addWindow();
        }
    }

    /** Re-clamps the panel after a display-size change (rotation, resize). */
    public void onConfigurationChanged() {
        if (contentView == null || isDismissing) return;
        // Refreshes the display size before anything below reads it.
        AndroidUtilities.checkDisplaySize(activity, activity.getResources().getConfiguration());
        // PipConfig files are keyed by display size, so the next get() reads the positions and
        // scale saved for the new size.
        PipConfig.reset();

        final Point displaySize = AndroidUtilities.displaySize;
        // Recomputed for the new shorter side; scaleFactor itself is kept and not clamped again
        // here.
        maxScaleFactor = (Math.min(displaySize.x, displaySize.y) - sidePadding() * 2) / getSuggestedWidth();

        final int width = (int) (getSuggestedWidth() * scaleFactor);
        final int height = (int) (getSuggestedHeight() * scaleFactor);
        // The window is resized only when the suggested size for the new display differs from the
        // current one.
        if (pipWidth != width || pipHeight != height) {
            pipWidth = windowLayoutParams.width = width;
            pipHeight = windowLayoutParams.height = height;
            updateWindowLayout();
        }

        // Both springs animate from the current position to a snapped x and clamped y; their end
        // listeners save the result into the new config.
        pipXSpring
            .setStartValue(pipX)
            .getSpring().setFinalPosition(snapX(pipX, pipWidth));
        pipXSpring.start();

        pipYSpring
            .setStartValue(pipY)
            .getSpring().setFinalPosition(clampY(pipY, pipHeight));
        pipYSpring.start();
    }

    public void invalidateState() {
        // The completed state is cleared only when playback is running; a paused completed video
        // keeps the replay icon.
        if (content.isPlaying()) {
            isVideoCompleted = false;
        }
        updatePlayButton();
        updateProgress();
    }

    /** Called once the playback engine reaches the end. Resets the progress bar
     * and morphs the play button into the replay affordance. */
    public void onVideoCompleted() {
        // Ignored before createViews() has run.
        if (videoProgressView == null) return;
        isVideoCompleted = true;
        videoProgress = 0f;
        bufferProgress = 0f;
        videoProgressView.invalidate();
        updatePlayButton();
        // The controls stay on screen with no pending auto-hide, so the replay button stays
        // reachable.
        if (!isShowingControls) {
            isShowingControls = true;
            toggleControls(true);
            cancelRunOnUIThread(dismissControlsCallback);
            postedDismissControls = false;
        }
    }

    // region Rewind callbacks

    /** Long-press seek started, on left or right side. */
    public void onRewindStart(boolean isForward) {
        // A continuous (not one-shot) indicator, shown on the left for a backward rewind.
        videoForwardDrawable.setOneShootAnimation(false);
        videoForwardDrawable.setLeftSide(!isForward);
        videoForwardDrawable.setShowing(true);
        invalidateControls();
    }

    /** Rewind progress updated, in 0..1 of the video duration. */
    public void onRewindProgress(float progress, boolean isRewind) {
        videoForwardDrawable.setTime(0);
        // Only a rewind moves the progress bar; otherwise the bar keeps its value.
        if (isRewind) {
            videoProgress = progress;
            invalidateControls();
        }
    }

    /** Long-press seek canceled. */
    public void onRewindCanceled() {
        videoForwardDrawable.setShowing(false);
    }

    public final void invalidateControls() {
        if (videoProgressView != null) videoProgressView.invalidate();
        if (controlsView != null) controlsView.invalidate();
    }

    public final void updatePlayButton() {
        if (playPauseButton == null) return;
        // Polling is cancelled first and posted again only while playing, so it restarts 500 ms
        // after every state change.
        cancelRunOnUIThread(progressRunnable);
        if (content.isPlaying()) {
            playPauseButton.setImageResource(R.drawable.pip_pause_large);
            runOnUIThread(progressRunnable, 500L);
        } else if (isVideoCompleted) {
            playPauseButton.setImageResource(R.drawable.pip_replay_large);
        } else {
            playPauseButton.setImageResource(R.drawable.pip_play_large);
        }
    }

    public final void updateProgress() {
        // While completed the bar stays at the zero set by onVideoCompleted().
        if (videoProgressView == null || isVideoCompleted) return;
        final long duration = content.getDuration();
        // An unknown or zero duration leaves videoProgress unchanged.
        if (duration > 0) {
            videoProgress = content.getCurrentPosition() / (float) duration;
        }
        // Buffer progress only grows here; onVideoCompleted() is the only place that resets it.
        bufferProgress = Math.max(bufferProgress, content.getBufferedProgress());
        videoProgressView.invalidate();
    }

    public final void toggleControls(boolean show) {
        if (controlsView == null) return;

        // Always animates between the fixed ends (0 to 1 or 1 to 0), not from the current alpha,
        // over 200 ms.
        controlsAnimator = ValueAnimator.ofFloat(show ? 0f : 1f, show ? 1f : 0f).setDuration(200);
        controlsAnimator.setInterpolator(CubicBezierInterpolator.DEFAULT);
        controlsAnimator.addUpdateListener(controlsAnimatorUpdate);
        controlsAnimator.addListener(new AnimatorListenerAdapter() {
            // Cleared on end so onSingleTapConfirmed() and onScroll(), which ignore taps and drags
            // while it is non-null, work again.
            @Override public void onAnimationEnd(Animator animation) { controlsAnimator = null; }
        });
        controlsAnimator.start();
    }

    /** Reveals the controls overlay for {@code durationMs} then re-hides them, unless already shown. */
    public final void showControlsTemporarily(long durationMs) {
        // Does nothing while the controls are already shown, so it never shortens or extends a
        // visible period.
        if (isShowingControls) return;
        isShowingControls = true;
        toggleControls(true);
        if (!postedDismissControls) {
            postedDismissControls = true;
            runOnUIThread(dismissControlsCallback, durationMs);
        }
    }

    /** Guard shared by the seek gestures: don't seek once the panel is leaving,
     * the video has completed, or a scroll/scale is driving, and only while a
     * single finger is down. */
    public final boolean canHandleSeekGestures() {
        // Requires createViews() to have run, since scaleGestureDetector is read without a null
        // check.
        return !isDismissing && !isVideoCompleted && !isScrolling && !scaleGestureDetector.isInProgress() && canLongClick;
    }

    public final boolean canSeek() {
        if (!content.hasPlaybackControls()) return false;
        final long position = content.getCurrentPosition();
        final long duration = content.getDuration();
        // Needs playback controls, a known position and at least 15 s of duration; a 12 s clip
        // returns false, which also turns off double-tap detection.
        return position != C.TIME_UNSET && duration >= 15_000;
    }

    public final void onLongClick() {
        if (canHandleSeekGestures() && canSeek()) {
            // A press in the right half rewinds forward at speed 2.
            final boolean isRightSide = longClickStartPoint[0] >= pipWidth * .5f;
            if (content.startRewind(isRightSide, 2f, seekSpeedDrawable)) {
                // The controls get a 1.5 s hide, which dismissControlsCallback keeps postponing
                // while the rewind lasts.
                showControlsTemporarily(1500);
            }
        }
    }

    /** Double-tap left/right half to seek -/+10s. */
    public final boolean onDoubleTapSeek(MotionEvent event) {
        if (!canHandleSeekGestures() || !canSeek()) return false;
        final boolean right = event.getX() >= pipWidth * .5f;
        final long duration = content.getDuration();
        final long position = content.getCurrentPosition();
        // Example: at 3 s a left tap gives -7 s, clamped to 0; at 0.5 s it gives -9.5 s, below -9
        // s, so the tap is consumed without seeking; at 55 s of 60 s a right tap stops at 60 s.
        long newPosition = position + (right ? 10_000 : -10_000);
        if (newPosition > duration) {
            newPosition = duration;
        } else if (newPosition < 0) {
            if (newPosition < -9_000) return true;
            newPosition = 0;
        }
        // Seeking nowhere (for example a right tap already at the end) returns false so the tap is
        // not consumed.
        if (position == newPosition) return false;
        // Feed the rewind drawables so the ripple + time hint animate.
        videoForwardDrawable.setOneShootAnimation(true);
        videoForwardDrawable.setLeftSide(!right);
        // The hint always adds 10 s even when the jump was clamped shorter.
        videoForwardDrawable.addTime(10_000);
        content.seekTo(newPosition);
        // canSeek() guarantees a duration of at least 15 s, so the division cannot be by zero.
        onRewindProgress(newPosition / (float) duration, true);
        showControlsTemporarily(2500);
        return true;
    }

    // endregion

    public final void createSprings() {
        // Both springs share damping 0.75 and stiffness 650; their end listeners save the final
        // value, whether or not the spring was cancelled, and tell the coordinator to refresh.
        pipXSpring = new SpringAnimation(this, PIP_X_PROPERTY)
            .setSpring(new SpringForce().setDampingRatio(.75f).setStiffness(650f))
            .addEndListener((animation, canceled, value, velocity) -> {
                PipConfig.get().setX(value);
                session.coordinator.invalidateSystem();
            });

        pipYSpring = new SpringAnimation(this, PIP_Y_PROPERTY)
            .setSpring(new SpringForce().setDampingRatio(.75f).setStiffness(650f))
            .addEndListener((animation, canceled, value, velocity) -> {
                PipConfig.get().setY(value);
                session.coordinator.invalidateSystem();
            });
    }

    public final void createViews() {
        final Context context = activity;
        // Used below as the movement threshold before a drag starts.
        final int touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();

        scaleGestureDetector = new ScaleGestureDetector(context, new PipScaleListener(this));
        // Quick scale (double tap and drag) is off, so a double tap stays free for seeking.
        scaleGestureDetector.setQuickScaleEnabled(false);
        scaleGestureDetector.setStylusScaleEnabled(false);

        gestureDetector = new GestureDetectorFixDoubleTap(context, new GestureDetectorFixDoubleTap.OnGestureListener() {

            private float startPipX, startPipY;

            @Override
            public boolean onDown(MotionEvent e) {
                if (isShowingControls) {
                    // Starts at index 1 to skip the video or floating view at index 0, so only the
                    // placeholder and the controls can claim the gesture, and only while the
                    // controls are shown.
                    for (int i = 1; i < contentFrameLayout.getChildCount(); ++i) {
                        final View child = contentFrameLayout.getChildAt(i);
                        if (child.dispatchTouchEvent(e)) {
                            consumingChild = child;
                            return true;
                        }
                    }
                }
                // Drag offsets in onScroll() are measured from these start values.
                startPipX = pipX;
                startPipY = pipY;
                return true;
            }

            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                // Taps are ignored while the controls fade, which keeps isShowingControls in step
                // with the animation.
                if (controlsAnimator != null) return true;

                if (postedDismissControls) {
                    cancelRunOnUIThread(dismissControlsCallback);
                    postedDismissControls = false;
                }

                // Showing schedules an auto-hide after 2.5 s; hiding cancels any hide that was
                // pending.
                isShowingControls = !isShowingControls;
                toggleControls(isShowingControls);

                if (isShowingControls) {
                    runOnUIThread(dismissControlsCallback, 2500L);
                    postedDismissControls = true;
                }
                return true;
            }

            @Override
            public boolean onDoubleTap(MotionEvent event) {
                return onDoubleTapSeek(event);
            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                // When a double tap cannot do anything, a single tap is handled at once instead of
                // waiting for the double-tap timeout.
                return !hasDoubleTap(e) ? onSingleTapConfirmed(e) : super.onSingleTapUp(e);
            }

            @Override
            public boolean hasDoubleTap(MotionEvent e) {
                return !isDismissing && !isVideoCompleted && canSeek();
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                // A fling counts only after a drag has started and never during or right after a
                // pinch.
                if (!isScrolling || isScrollDisallowed) {
                    return false;
                }

                // The landing point is projected from the velocity (x divided by 7, y by 10), for
                // example pipX 100 with 2000 px/s gives 385.7, and then snapped to a side or
                // clamped.
                pipXSpring
                    .setStartVelocity(velocityX)
                    .setStartValue(pipX)
                    .getSpring().setFinalPosition(snapX(pipX + velocityX / 7f, pipWidth));
                pipXSpring.start();

                pipYSpring
                    .setStartVelocity(velocityY)
                    .setStartValue(pipY)
                    .getSpring().setFinalPosition(clampY(pipY + velocityY / 10f, pipHeight));
                pipYSpring.start();

                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                if (!isScrolling) {
                    // A drag begins only once the reported movement reaches the touch slop on one
                    // axis, and never while the controls fade or a pinch holds it off.
                    if (controlsAnimator != null || isScrollDisallowed || (Math.abs(distanceX) < touchSlop && Math.abs(distanceY) < touchSlop)) {
                        return true;
                    }

                    isScrolling = true;

                    // Running springs are stopped so they do not pull the window against the
                    // finger.
                    pipXSpring.cancel();
                    pipYSpring.cancel();

                    // Dragging ends any long-press seek, whether it is armed or already running.
                    canLongClick = false;
                    content.cancelRewind();
                    cancelRunOnUIThread(longClickCallback);
                }

                if (!isScrolling || e1 == null) {
                    return true;
                }

                // The new position is the start position plus the finger's total raw screen
                // movement since the down event.
                final float newX = startPipX + e2.getRawX() - e1.getRawX();

                pipY = startPipY + e2.getRawY() - e1.getRawY();

                // A running x spring is given a new target instead of being overwritten, while y
                // is always written directly.
                if (pipXSpring.isRunning()) {
                    pipXSpring.getSpring().setFinalPosition(newX);
                } else {
                    windowLayoutParams.x = (int) (pipX = newX);
                }
                windowLayoutParams.y = (int) pipY;
                updateWindowLayout();
                return true;
            }
        });

        // Routes touches to the consuming child, the scale detector and the gesture detector.
        contentFrameLayout = new FrameLayout(context) {
            @Override
            public boolean dispatchTouchEvent(MotionEvent ev) {
                // All touches are dropped once dismissal or expansion has begun.
                if (isDismissing) return false;
                final int action = ev.getActionMasked();
                if (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_POINTER_DOWN) {
                    // A single pointer on down means the first finger of a new gesture.
                    if (ev.getPointerCount() == 1) {
                        // First finger: arm the long-press rewind.
                        canLongClick = true;
                        longClickStartPoint[0] = ev.getX();
                        longClickStartPoint[1] = ev.getY();
                        runOnUIThread(longClickCallback, 500L);
                    } else {
                        // A second finger cancels any in-flight long press.
                        canLongClick = false;
                        content.cancelRewind();
                        cancelRunOnUIThread(longClickCallback);
                    }
                }
                // Lifting any finger ends the long press and any rewind.
                if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL || action == MotionEvent.ACTION_POINTER_UP) {
                    canLongClick = false;
                    content.cancelRewind();
                    cancelRunOnUIThread(longClickCallback);
                } else if (action == MotionEvent.ACTION_MOVE && content.isRewinding()) {
                    content.updateRewind(ev.getX() / pipWidth);
                }

                // The child gets a copy of the event moved into its own coordinates.
                if (consumingChild != null) {
                    final MotionEvent childEvent = MotionEvent.obtain(ev);
                    childEvent.offsetLocation(-consumingChild.getX(), -consumingChild.getY());
                    final boolean childConsumed = consumingChild.dispatchTouchEvent(childEvent);
                    childEvent.recycle();
                    if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL || action == MotionEvent.ACTION_POINTER_UP) {
                        consumingChild = null;
                    }
                    if (childConsumed) return true;
                }

                // The scale detector gets raw screen coordinates, because the window moves during
                // a pinch and PipScaleListener compares the focus point with the display size.
                final MotionEvent scaleEvent = MotionEvent.obtain(ev);
                scaleEvent.offsetLocation(ev.getRawX() - ev.getX(), ev.getRawY() - ev.getY());
                final boolean scaleConsumed = scaleGestureDetector.onTouchEvent(scaleEvent);
                scaleEvent.recycle();

                // The gesture detector is skipped during a pinch so no taps or drags are reported
                // then.
                final boolean gestureConsumed = !scaleGestureDetector.isInProgress() && gestureDetector.onTouchEvent(ev);

                // Also runs when a second finger lifts, so the panel snaps at the end of a pinch
                // as well.
                if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL || action == MotionEvent.ACTION_POINTER_UP) {
                    isScrolling = false;
                    isScrollDisallowed = false;

                    // A spring that a fling or pinch already started is left alone; otherwise it
                    // snaps x to a side and clamps y from where the panel is.
                    if (!pipXSpring.isRunning()) {
                        pipXSpring.setStartValue(pipX).getSpring().setFinalPosition(snapX(pipX, pipWidth));
                        pipXSpring.start();
                    }
                    if (!pipYSpring.isRunning()) {
                        pipYSpring.setStartValue(pipY).getSpring().setFinalPosition(clampY(pipY, pipHeight));
                        pipYSpring.start();
                    }
                }

                return scaleConsumed || gestureConsumed;
            }
        };

        // Lays the content out at the pip size and scales it to the view while drawing.
        contentView = new ViewGroup(context) {
            @Override
            protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
                // The content frame is always laid out at the pip size, whatever size the window
                // has (larger during a pinch).
                contentFrameLayout.layout(0, 0, pipWidth, pipHeight);
            }

            @Override
            protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
                // The view itself takes whatever size the window gives it.
                setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), MeasureSpec.getSize(heightMeasureSpec));
                contentFrameLayout.measure(
                    MeasureSpec.makeMeasureSpec(pipWidth, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(pipHeight, MeasureSpec.EXACTLY)
                );
            }

            @Override
            public void draw(@NonNull Canvas canvas) {
                canvas.save();
                // Scales the drawing from the frame's last laid-out size to the current pip size,
                // so a size that changed before the next layout still fills the panel; for example
                // 600 px laid out with pipWidth 660 gives 1.1.
                canvas.scale(pipWidth / (float) contentFrameLayout.getWidth(), pipHeight / (float) contentFrameLayout.getHeight());
                super.draw(canvas);
                canvas.restore();
            }
        };
        contentView.addView(contentFrameLayout, createFrame(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        // Rounds the corners with the same dp(10) radius that getCornerRadius() returns.
        contentFrameLayout.setOutlineProvider(ViewOutlineProviderImpl.boundsWithPaddingRoundRect(0, dp(10)));
        contentFrameLayout.setClipToOutline(true);
        ThemeBind.backgroundColor(contentFrameLayout, Theme.key_voipgroup_actionBar);

        // Shown over the video until its first frame arrives.
        placeholderView = new ImageView(context);
        placeholderView.setScaleType(ImageView.ScaleType.FIT_XY);
        // Stays hidden until show() or onAppHidden() puts a frame into it.
        placeholderView.setVisibility(View.GONE);
        contentFrameLayout.addView(placeholderView, createFrame(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        videoForwardDrawable.setDelegate(new VideoForwardDrawable.VideoForwardDrawableDelegate() {
            @Override public void onAnimationEnd() {}
            // The forward drawable's animation frames repaint the controls, which draw it.
            @Override public void invalidate() { controlsView.invalidate(); }
        });

        controlsView = new FrameLayout(context) {
            @Override
            protected void onDraw(Canvas canvas) {
                // The forward indicator is drawn under the controls' children.
                if (videoForwardDrawable.isAnimating()) {
                    videoForwardDrawable.setBounds(getLeft(), getTop(), getRight(), getBottom());
                    videoForwardDrawable.draw(canvas);
                }
                // Content-supplied overlay, drawn in the controls' frame.
                canvas.save();
                canvas.translate(getLeft(), getTop());
                content.drawFloatingOverlay(canvas, getRight() - getLeft(), getBottom() - getTop());
                canvas.restore();
            }

            @Override
            protected void dispatchDraw(Canvas canvas) {
                // Drawn after the children, so the seek-speed indicator is above the buttons.
                super.dispatchDraw(canvas);
                if (seekSpeedDrawable != null && seekSpeedDrawable.isShown()) {
                    seekSpeedDrawable.setBounds(getLeft(), getTop(), getRight(), getBottom());
                    seekSpeedDrawable.draw(canvas);
                }
            }
        };
        seekSpeedDrawable = new SeekSpeedDrawable(controlsView::invalidate, true, false);
        controlsView.setWillNotDraw(false);
        // The controls start fully transparent but stay in the tree; onDown() forwards touches to
        // them only while isShowingControls is set.
        controlsView.setAlpha(0f);

        final View scrimView = new View(context);
        scrimView.setBackgroundColor(0x4C000000);
        controlsView.addView(scrimView, createFrame(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        final int padding = dp(8);

        final ImageView closeImageView = new ImageView(context);
        closeImageView.setImageResource(R.drawable.pip_video_close);
        ThemeBind.colorFilter(closeImageView, Theme.key_voipgroup_actionBarItems, PorterDuff.Mode.MULTIPLY);
        {
            final Drawable maskDrawable = Theme.createSelectorDrawable(Theme.getColor(Theme.key_listSelector));
            ThemeBind.selectorBackground(closeImageView, maskDrawable, null, ThemeBind.of(Theme.key_listSelector));
        }
        closeImageView.setPadding(padding, padding, padding, padding);
        // Closing and expanding are both left to the session.
        closeImageView.setOnClickListener(view -> session.dismiss());

        controlsView.addView(closeImageView, createFrame(38, 38, Gravity.RIGHT, 0, 4, 4, 0));

        final ImageView expandImageView = new ImageView(context);
        expandImageView.setImageResource(R.drawable.pip_video_expand);
        ThemeBind.colorFilter(expandImageView, Theme.key_voipgroup_actionBarItems, PorterDuff.Mode.MULTIPLY);
        {
            final Drawable maskDrawable = Theme.createSelectorDrawable(Theme.getColor(Theme.key_listSelector));
            ThemeBind.selectorBackground(expandImageView, maskDrawable, null, ThemeBind.of(Theme.key_listSelector));
        }
        expandImageView.setPadding(padding, padding, padding, padding);
        expandImageView.setOnClickListener(view -> session.expand());

        // The 48 dp right margin places this button next to the close button, which sits 4 dp from
        // the edge.
        controlsView.addView(expandImageView, createFrame(38, 38, Gravity.RIGHT, 0, 4, 48, 0));

        playPauseButton = new ImageView(context);
        ThemeBind.colorFilter(playPauseButton, Theme.key_voipgroup_actionBarItems, PorterDuff.Mode.MULTIPLY);
        {
            final Drawable maskDrawable = Theme.createSelectorDrawable(Theme.getColor(Theme.key_listSelector));
            ThemeBind.selectorBackground(playPauseButton, maskDrawable, null, ThemeBind.of(Theme.key_listSelector));
        }
        // When the video has completed, play starts again from the beginning.
        playPauseButton.setOnClickListener(view -> {
            if (content.isPlaying()) {
                content.pause();
            } else {
                if (isVideoCompleted) {
                    content.seekTo(0);
                    isVideoCompleted = false;
                }
                content.play();
            }
            invalidateState();
            // The system PiP state is refreshed after each play or pause.
            session.coordinator.invalidateSystem();
        });
        // Content without playback controls gets no play button and no progress bar.
        playPauseButton.setVisibility(content.hasPlaybackControls() ? View.VISIBLE : View.GONE);

        controlsView.addView(playPauseButton, createFrame(38, 38, Gravity.CENTER));

        videoProgressView = new VideoProgressView(context);
        videoProgressView.setVisibility(content.hasPlaybackControls() ? View.VISIBLE : View.GONE);

        controlsView.addView(videoProgressView, createFrame(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        contentFrameLayout.addView(controlsView, createFrame(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public final class VideoProgressView extends View {

        public final Paint progressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        public final Paint bufferPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

        public VideoProgressView(Context context) {
            super(context);

            progressPaint.setColor(0xffffffff);
            progressPaint.setStyle(Paint.Style.STROKE);
            progressPaint.setStrokeCap(Paint.Cap.ROUND);
            progressPaint.setStrokeWidth(dp(2));

            bufferPaint.setColor(progressPaint.getColor());
            // Same colour as the progress line at 30% of its alpha.
            bufferPaint.setAlpha((int) (progressPaint.getAlpha() * .3f));
            bufferPaint.setStyle(Paint.Style.STROKE);
            bufferPaint.setStrokeCap(Paint.Cap.ROUND);
            bufferPaint.setStrokeWidth(dp(2));
        }

        @Override
        protected void onDraw(Canvas canvas) {
            // The line sits 8 dp above the bottom with 10 dp insets; for example with w = 600 and
            // dp(10) = 30, maxWidth is 540 and a progress of 0.5 ends at x = 300.
            final int w = getWidth(), h = getHeight();
            final float startX = dp(10);
            final float maxWidth = w - startX - dp(10);
            final float lineY = h - dp(8);
            // The buffer line is drawn first so the progress line covers it.
            if (bufferProgress != 0) {
                canvas.drawLine(startX, lineY, startX + bufferProgress * maxWidth, lineY, bufferPaint);
            }
            canvas.drawLine(startX, lineY, startX + videoProgress * maxWidth, lineY, progressPaint);
        }
    }

    /**
     * Lazily created holder of the saved panel position and scale for the current display size;
     * reset() drops it so the next get() opens the preferences for a new size.
     */
    public static final class PipConfig {
        public static PipConfig instance;

        public static PipConfig get() {
            if (instance == null) {
                final Point displaySize = AndroidUtilities.displaySize;
                instance = new PipConfig(displaySize.x, displaySize.y);
            }
            return instance;
        }

        public static void reset() {
            instance = null;
        }

        public final SharedPreferences prefs;

        public PipConfig(int displayWidth, int displayHeight) {
            // A separate preferences file for each display width and height, so each size keeps
            // its own saved position and scale.
            prefs = ApplicationLoader.applicationContext.getSharedPreferences(
                "pip_floating_" + displayWidth + "_" + displayHeight,
                Context.MODE_PRIVATE
            );
        }

        public void setX(float x) {
            // apply() writes asynchronously; later reads in this process already see the new
            // value.
            prefs.edit().putFloat("x", x).apply();
        }

        public void setY(float y) {
            prefs.edit().putFloat("y", y).apply();
        }

        public void setScaleFactor(float scaleFactor) {
            prefs.edit().putFloat("scale_factor", scaleFactor).apply();
        }

        public float getScaleFactor() {
            return prefs.getFloat("scale_factor", 1f);
        }

        public float getX() {
            // -1 means no position saved yet, which getTargetRect() checks for.
            return prefs.getFloat("x", -1f);
        }

        public float getY() {
            return prefs.getFloat("y", -1f);
        }
    }
}
