/*
 * Hosts a camera QR scanner in a view that grows from a button rectangle to fill itself and
 * shrinks back on close, all by repainting against a progress value from 0 to 1. The constructor
 * starts a background thread, builds the decoders on it and animates progress to 1; startCamera
 * then adds a CameraView whose ready callback starts a 150 ms decode loop on that thread.
 * dispatchDraw derives the morph shape, clip, scrim and fades from stretch(), then draws the
 * scanner chrome and touchable glass buttons over the preview. An accepted decode goes through
 * onFound to close(), which snapshots and releases the camera and animates back to 0; destroy()
 * then stops the thread and the Listener is told. Static helpers open the overlay from a fragment
 * and decode a picked gallery image with the same decode routine.
 */
package org.telegram.ui.QrShare;

import static org.telegram.messenger.AndroidUtilities.dp;
import static org.telegram.messenger.Utilities.clamp01;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.hardware.Camera;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.TextureView;
import android.view.View;
import android.view.animation.LinearInterpolator;
import android.widget.FrameLayout;

import androidx.core.content.ContextCompat;
import androidx.core.graphics.ColorUtils;

import com.google.android.gms.vision.Frame;
import com.google.android.gms.vision.barcode.Barcode;
import com.google.android.gms.vision.barcode.BarcodeDetector;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.ResultPoint;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.ApplicationLoader;
import org.telegram.messenger.FileLog;
import org.telegram.messenger.LiteMode;
import org.telegram.messenger.LocaleController;
import org.telegram.messenger.R;
import org.telegram.messenger.Utilities;
import org.telegram.messenger.browser.Browser;
import org.telegram.messenger.camera.CameraController;
import org.telegram.messenger.camera.CameraSessionWrapper;
import org.telegram.messenger.camera.CameraView;
import org.telegram.ui.ActionBar.ActionBar;
import org.telegram.ui.ActionBar.BackDrawable;
import org.telegram.ui.Components.CubicBezierInterpolator;
import org.telegram.ui.Components.LayoutHelper;

import tw.nekomimi.nekogram.NekoConfig;

/**
 * Fullscreen QR scanner that morphs out of a button: the camera preview grows from the button rect to the whole
 * view and shrinks back into it on close.
 *
 * <p>Once expanded it draws a darkened surround with a QR window, corner brackets, a title and glass
 * close/torch/gallery buttons, scans the preview, and reports an accepted link (or the close) to {@link Listener}.</p>
 */
public final class QrScanOverlay extends FrameLayout {

    /**
     * Called on the UI thread: onScanned gets the accepted text just after close() has begun, and
     * onClosed comes once the shrink animation ends and destroy() has run.
     */
    public interface Listener {
        void onScanned(String link);
        void onClosed(QrScanOverlay overlay);
    }

    /** A decoded text with its corner points, normalized to the frame size. */
    public static final class Scanned {
        public final String link;
        /**
         * Corner points as fractions of the decoded bitmap's width and height, so points inside it
         * fall in 0..1. The array may be empty when the decoder gave no usable corners, and then
         * no ticks are drawn.
         */
        public final PointF[] points;

        public Scanned(String link, PointF[] points) {
            this.link = link;
            this.points = points;
        }
    }

    /**
     * Opening curve, applied to progress directly: it rises steeply at first, so most of the
     * growth happens early in the animation.
     */
    public static final CubicBezierInterpolator STRETCH = new CubicBezierInterpolator(0.05, 0.7, 0.1, 1.0);
    /**
     * Closing curve: stretch() feeds it 1 - progress, which rises over time during the close. The
     * shape therefore starts shrinking gently, then quickly, and then settles into the button.
     */
    public static final CubicBezierInterpolator SHRINK  = new CubicBezierInterpolator(0.3, 0.0, 0.1, 1.0);

    public final Listener listener;
    /**
     * Measured once in the constructor. dispatchDraw lerps the clip radius from half the button
     * height (a pill) to this value as stretch goes from 0 to 1.
     */
    public final float cornerRadius;      // screen corner radius the rounded rect settles to
    // QR frame in this view's coordinates (centered, laid out in onLayout)
    public final RectF frameRect = new RectF();

    /**
     * One thread per overlay. destroy() quits it after freeing the detector and frame bitmap, and
     * startScanning is blocked afterwards by the destroyed flag.
     */
    public final HandlerThread scanThread = new HandlerThread("QrScan");
    public final Handler scanHandler;     // barcode decode runs off the UI thread

    /** The button rect in this view's coordinates, where the morph starts and ends. */
    public final RectF button = new RectF();
    /**
     * The current morph rectangle, recomputed by updateShape at the start of every dispatchDraw.
     * clip and path are scratch paths reused each frame; drawScanner, drawFound and drawGlassBody
     * all share path and rewind it first.
     */
    public final RectF shape = new RectF();
    public final Path clip = new Path();
    public final Path path = new Path();

    public float progress;                // 0 = button, 1 = fullscreen
    /**
     * The running progress animation. Its end listener clears this only while it is still the
     * current one, so a cancelled predecessor cannot null out its replacement.
     */
    public ValueAnimator animator;
    public boolean destroyed;

    /**
     * Shared fill paint. Every user sets color and then alpha before drawing, so no state carries
     * over between uses.
     */
    public final Paint fill = new Paint(Paint.ANTI_ALIAS_FLAG);

    /**
     * Set by close(). It switches stretch() to the shrink curve, swallows touches, and makes
     * startCamera and onFound return early.
     */
    public boolean closing;

    /**
     * Null until startCamera runs and again after releaseCamera; the drawing and touch paths check
     * it before touching the preview.
     */
    public CameraView cameraView;
    /**
     * Volatile because the UI thread clears it (in close, destroy and onFound) while scanFrame
     * reads it on the scan thread to decide whether to reschedule.
     */
    public volatile boolean scanning;
    /**
     * Latched by the first accepted result, so later results and further startScanning calls are
     * ignored.
     */
    public boolean found;
    /**
     * The 0..1 reveal of the found ticks, eased by approach in drawFound. drawScanner also uses 1
     * - foundK to fade the corner brackets out.
     */
    public float foundK;
    /**
     * Set only when a result has at least three points; drawFound needs three to draw ticks.
     */
    public PointF[] foundPoints;
    public BarcodeDetector visionReader;
    /**
     * Filter that each decoded, trimmed, non-empty text must pass. By default only texts starting
     * with tg: or URLs that Browser reports as internal are accepted.
     */
    public Utilities.CallbackReturn<String, Boolean> accept = QrScanOverlay::isTelegramLink;
    /**
     * When non-null, a third button is drawn and hit-tested, and onLayout shifts the torch to the
     * right to make room.
     */
    public Runnable onGallery;
    /**
     * Drawn after the scan icon on the glass pill during the early morph; without it, the icon
     * alone is centered.
     */
    public String buttonLabel;
    /**
     * Skips the glass pill over the button entirely. open() sets this, so the morph there starts
     * from the bare shape.
     */
    public boolean plainButton;

    /**
     * All three icons are tinted white by tinted() in the constructor, and their alpha is set each
     * time before drawing.
     */
    public final Drawable scanIcon;
    public final Drawable flashIcon;
    public final Drawable galleryIcon;
    public final TextPaint buttonLabelPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);

    /**
     * Comes from the caller or, when the caller passes an empty rect, is computed in onLayout.
     * flashRect and galleryRect are set in onLayout; textureRect and screenRect are per-frame
     * scratch.
     */
    public final RectF closeRect = new RectF();
    public final RectF flashRect = new RectF();
    public final RectF galleryRect = new RectF();
    public final RectF textureRect = new RectF();
    public final RectF screenRect = new RectF();

    /**
     * Field initializers declared further down (titlePaint, cornerPaint, foundPaint, closeIcon)
     * run before this body, so styling them here works. The decoder setup is the first task posted
     * to scanHandler, and the handler runs tasks in order, so the readers exist before any
     * scanFrame runs.
     */
    public QrScanOverlay(Context context, RectF buttonRect, RectF closeButtonRect, Listener listener) {
        super(context);
        this.listener = listener;
        button.set(buttonRect);
        closeRect.set(closeButtonRect);
        setWillNotDraw(false);

        scanIcon = tinted(context, R.drawable.msg_qr_scan);
        flashIcon = tinted(context, R.drawable.qr_flashlight);
        galleryIcon = tinted(context, R.drawable.qr_gallery);
        closeIcon.setColor(Color.WHITE);
        closeIcon.setRotatedColor(Color.WHITE);
        titlePaint.setColor(Color.WHITE);
        titlePaint.setTextSize(dp(22));
        titlePaint.setTypeface(AndroidUtilities.bold());
        cornerPaint.setStyle(Paint.Style.STROKE);
        cornerPaint.setStrokeCap(Paint.Cap.ROUND);
        cornerPaint.setStrokeJoin(Paint.Join.ROUND);
        cornerPaint.setColor(Color.WHITE);
        cornerPaint.setStrokeWidth(dp(4));
        foundPaint.setStyle(Paint.Style.STROKE);
        foundPaint.setStrokeCap(Paint.Cap.ROUND);
        foundPaint.setStrokeJoin(Paint.Join.ROUND);
        foundPaint.setColor(0xFFFFDE07);
        foundPaint.setStrokeWidth(dp(6));
        cornerRadius = screenCornerRadius();

        scanThread.start();
        scanHandler = new Handler(scanThread.getLooper());
        // the decoders are built on the scan thread
        scanHandler.post(() -> {
            // If building the Vision detector throws, visionReader stays null and decode falls
            // back to ZXing.
            try {
                visionReader = new BarcodeDetector.Builder(ApplicationLoader.applicationContext).setBarcodeFormats(Barcode.QR_CODE).build();
            } catch (Throwable e) {
                FileLog.e(e);
            }
            zxingReader = new QRCodeReader();
        });
        // grow to fullscreen, then start the camera
        applyProgress();
        // The camera starts only after the grow finishes. If this animation is cancelled first, as
        // destroy() does, startCamera is never called.
        animate(1f, 390, this::startCamera);
    }

    /**
     * Only the typeface and color are fixed here; dispatchDraw sets the text size and alpha on
     * each draw.
     */
    public void setButtonLabel(String buttonLabel) {
        this.buttonLabel = buttonLabel;
        buttonLabelPaint.setTypeface(AndroidUtilities.bold());
        buttonLabelPaint.setColor(Color.WHITE);
        invalidate();
    }

    public void setPlainButton(boolean plainButton) {
        this.plainButton = plainButton;
        invalidate();
    }

    public void setAccept(Utilities.CallbackReturn<String, Boolean> accept) {
        this.accept = accept;
    }

    public void setOnGallery(Runnable onGallery) {
        this.onGallery = onGallery;
        // A layout pass is needed because the torch button's position depends on whether a gallery
        // button exists.
        requestLayout();
        invalidate();
    }

    /**
     * Reads the radius from the host activity's decor view when the context unwraps to an
     * activity; otherwise it reads it from this view.
     */
    public float screenCornerRadius() {
        final Activity activity = AndroidUtilities.findActivity(getContext());
        return QrRender.screenCornerRadius(activity != null ? activity.getWindow().getDecorView() : this);
    }

    /** Animate this view's own progress from the current value to `target`, running `onEnd` once settled. */
    public void animate(float target, long duration, Runnable onEnd) {
        // Cancelling fires the old animator's cancel and then its end callback. Its onEnd is
        // therefore skipped, and it clears animator before the new one is stored below.
        if (animator != null) animator.cancel();
        // Starts from the current progress, so reversing mid-way continues from wherever the morph
        // is.
        final ValueAnimator a = ValueAnimator.ofFloat(progress, target);
        a.addUpdateListener(anim -> {
            progress = (float) anim.getAnimatedValue();
            applyProgress();
        });
        a.addListener(new AnimatorListenerAdapter() {
            private boolean cancelled;
            @Override
            public void onAnimationCancel(Animator animation) {
                cancelled = true;
            }
            @Override
            public void onAnimationEnd(Animator animation) {
                if (animator == animation) animator = null;
                if (!cancelled && onEnd != null) onEnd.run();
            }
        });
        // The duration scales with the distance left. Opening from 0 takes the full 390 ms, while
        // a close from progress 0.6 takes 330 × 0.6 ≈ 198 ms. A zero distance gives a zero
        // duration, so the animator ends right away and still runs onEnd.
        a.setDuration((long) (duration * Math.abs(target - progress)));
        // Linear, because the easing is applied later in stretch(), which picks the curve by
        // direction.
        a.setInterpolator(new LinearInterpolator());
        animator = a;
        a.start();
    }

    /** Morph amount: stretches out while opening, shrinks back while closing. */
    public float stretch() {
        // From a fully open state both branches give 1, so switching curves when the close starts
        // does not jump. Example: progress 0 during a close gives 1 - SHRINK(1) = 0, exactly the
        // button.
        if (closing) {
            return 1f - SHRINK.getInterpolation(1f - progress);
        }
        // Clamped so the curve only ever sees 0..1.
        return STRETCH.getInterpolation(clamp01(progress));
    }

    /** Alpha of the scanner UI, fading in over the middle of the morph. */
    public float contentAlpha() {
        // Maps stretch 0.15..0.6 onto 0..1. Stretch 0.375 gives 0.225 / 0.45 = 0.5, and anything
        // at or below 0.15 hides the scanner UI.
        return clamp01((stretch() - 0.15f) / 0.45f);
    }

    /**
     * Every frame-dependent value is derived from progress inside dispatchDraw, so an invalidate
     * is all an update needs.
     */
    public void applyProgress() {
        // paint-driven morph: only a repaint
        invalidate();
    }

    /** Create the camera view; once it is ready, fade it in and start scanning. */
    public void startCamera() {
        // Returns early if the overlay is closing or destroyed, already has a camera, or camera
        // use is not allowed. In the last case the scanner chrome still appears, but scanning
        // never starts.
        if (destroyed || closing || cameraView != null || !CameraView.isCameraAllowed()) return;
        CameraController.getInstance().initCamera(null);
        CameraView view = new CameraView(getContext(), false);
        view.setUseMaxPreview(true);
        view.setOptimizeForBarcode(true);
        // Starts invisible so the preview only shows once the delegate reports it ready.
        // takeSnapshot also skips while alpha is below 0.5.
        view.setAlpha(0f);
        view.setDelegate(() -> {
            view.animate().alpha(1f).setDuration(180).start();
            startScanning();
        });
        cameraView = view;
        // Index 0 keeps the preview beneath any other child. dispatchDraw paints the scanner UI
        // after all children anyway.
        addView(view, 0, LayoutHelper.createFrame(-1, -1));
    }

    /** Detach and free the camera, turning the torch off first. */
    public void releaseCamera() {
        if (cameraView == null) return;
        CameraView camera = cameraView;
        cameraView = null;
        // The blur node came from this camera view, so it is dropped with it. blurReady fetches a
        // new one if a camera is added later.
        blurNode = null;
        final CameraSessionWrapper session = camera.getCameraSession();
        // The torch is switched off while the session still exists, before destroy tears the
        // camera down.
        if (torch && session != null) {
            session.setCurrentFlashMode("off");
        }
        // Stops a running fade-in so it does not keep animating a view that is being removed.
        camera.animate().cancel();
        camera.destroy(true, null);
        removeView(camera);
    }

    /** Snapshot for the close morph, cut from the live preview so the exit starts from the actual frame. */
    public Bitmap snapshot, snapshotBlur;
    /**
     * A shader over snapshotBlur, mapped by snapshotMatrix onto snapshotRect. Any glass rect drawn
     * with snapshotGlassPaint therefore shows the blur of exactly the preview area beneath it.
     */
    public BitmapShader snapshotBlurShader;
    public final RectF snapshotRect = new RectF();
    public final Paint snapshotPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
    public final Paint snapshotGlassPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    public final Matrix snapshotMatrix = new Matrix();

    /**
     * Best-effort half-size grab of the camera frame for the close morph, plus a blurred copy for the glass
     * buttons when blur is allowed; on failure the morph falls back to the flat scrim.
     */
    public void takeSnapshot() {
        // Skips when the preview has not faded in at least halfway, so a blank or half-visible
        // frame is never frozen. The close then shows only the scrim.
        if (cameraView == null || cameraView.getAlpha() < 0.5f) return;
        TextureView v = cameraView.getTextureView();
        if (v == null || !v.isAvailable() || v.getWidth() <= 0 || v.getHeight() <= 0) return;
        try {
            // half resolution keeps the copy cheap
            snapshot = v.getBitmap(Math.max(1, v.getWidth() / 2), Math.max(1, v.getHeight() / 2));
        } catch (Throwable e) {
            FileLog.e(e);
            snapshot = null;
        }
        if (snapshot != null) {
            // the snapshot covers the texture's bounds in this view
            snapshotRect.set(cameraView.getLeft() + v.getLeft(), cameraView.getTop() + v.getTop(),
                    cameraView.getLeft() + v.getRight(), cameraView.getTop() + v.getBottom());

            final boolean blurOverlay = blurAllowed();
            if (blurOverlay) {
                // Blurring a 1/8-scale copy keeps the work small. A 1080×1920 texture gives a
                // 540×960 snapshot and a 67×120 blur source, which the shader matrix stretches by
                // about 16× back over the texture's rect.
                snapshotBlur = Bitmap.createScaledBitmap(snapshot, Math.max(1, snapshot.getWidth() / 8), Math.max(1, snapshot.getHeight() / 8), true);
                Utilities.stackBlurBitmap(snapshotBlur, 6);
                snapshotBlurShader = new BitmapShader(snapshotBlur, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
                // Scale first and translate second, so bitmap pixel (0,0) lands on snapshotRect's
                // top-left corner and the far corner lands on its bottom-right.
                snapshotMatrix.setScale(snapshotRect.width() / snapshotBlur.getWidth(), snapshotRect.height() / snapshotBlur.getHeight());
                snapshotMatrix.postTranslate(snapshotRect.left, snapshotRect.top);
                snapshotBlurShader.setLocalMatrix(snapshotMatrix);
                snapshotGlassPaint.setShader(snapshotBlurShader);
            }
        }
    }

    /**
     * An opaque handle from the camera view, used only through QrRender. blurReady fetches it
     * lazily and releaseCamera clears it.
     */
    public Object blurNode;

    /**
     * Effects support plus a LiteMode flag. It is checked on every call, so a change in the
     * setting takes effect on the next frame or snapshot.
     */
    public static boolean blurAllowed() {
        return QrRender.hasEffects() && LiteMode.isEnabled(256);
    }

    /**
     * Lerps each edge from the button rect to the full view bounds by stretch(). Example: a
     * 100×100 button centered at (500,1800) in a 1000×2000 view, at stretch 0.5, gives left 225,
     * top 875, right 775 and bottom 1925.
     */
    public void updateShape() {
        final float t = stretch();
        final float hw = button.width() / 2f, hh = button.height() / 2f;
        final float cx = button.centerX(), cy = button.centerY();
        shape.set(
                AndroidUtilities.lerp(cx - hw, 0, t),
                AndroidUtilities.lerp(cy - hh, 0, t),
                AndroidUtilities.lerp(cx + hw, getWidth(), t),
                AndroidUtilities.lerp(cy + hh, getHeight(), t)
        );
    }

    @Override
    public void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        final int w = r - l, h = b - t;
        final float size = Math.min(w, h) * 0.66f;
        final float cy = h / 2f - dp(20);
        frameRect.set(w / 2f - size / 2f, cy - size / 2f, w / 2f + size / 2f, cy + size / 2f);
        final float s = dp(56), iconTop = frameRect.bottom + dp(64);
        // Without a gallery button the torch is centered. With one, the torch and gallery centers
        // each move 35 dp + 28 dp to either side, leaving a 70 dp gap between the two 56 dp
        // buttons.
        final float cxTorch = w / 2f + (onGallery != null ? dp(35) + s / 2f : 0);
        flashRect.set(cxTorch - s / 2f, iconTop, cxTorch + s / 2f, iconTop + s);
        final float cxGallery = w / 2f - dp(35) - s / 2f;
        galleryRect.set(cxGallery - s / 2f, iconTop, cxGallery + s / 2f, iconTop + s);
        // Rebuilt on every layout so the text width follows the view width, with 36 dp margins on
        // each side and at least 1 px.
        titleLayout = new StaticLayout(LocaleController.getString(R.string.ScanQrCode), titlePaint, Math.max(1, w - dp(72)), Layout.Alignment.ALIGN_CENTER, 1f, 0f, false);
        // An empty rect means the caller had no close button to match, as with open(). A 40 dp
        // square is then placed 9 dp from the left, centered on the action bar row below the top
        // inset. Once set, it is kept on later layouts.
        if (closeRect.isEmpty()) {
            final float top = QrShareView.insetTop(this) + ActionBar.getCurrentActionBarHeight() / 2f;
            closeRect.set(dp(9), top - dp(20), dp(49), top + dp(20));
        }
    }

    /**
     * Draw order: clip to the morph shape, scrim, children scaled to cover the shape (the camera),
     * frozen snapshot, scanner UI, and finally, after the clip is restored, the glass pill over
     * the button.
     */
    @Override
    public void dispatchDraw(Canvas canvas) {
        updateShape();
        // For example, a 96 px tall button starts with a 48 px radius (a pill) and reaches
        // cornerRadius when fully stretched.
        final float radius = AndroidUtilities.lerp(button.height() / 2f, cornerRadius, stretch());

        // Morph: clip camera/content to the growing shape and scale the live camera to cover it.
        int save = canvas.save();
        // At progress 1 the shape equals the whole view, so the clip path is skipped.
        if (progress < 1f) {
            clip.rewind();
            clip.addRoundRect(shape, radius, radius, Path.Direction.CW);
            canvas.clipPath(clip);
        }
        // Glass over the button while settling, no scrim/scanner.
        final float glassAlpha = 1f - clamp01(stretch() / 0.35f);

        // Flat scrim under the grow / during the close.
        final float scrim = clamp01(stretch() / 0.3f);
        // The scrim reaches full black at stretch 0.3, so it covers the area before the camera or
        // snapshot fills it in.
        if (scrim > 0f) {
            fill.setColor(Color.BLACK);
            fill.setAlpha((int) (scrim * 0xFF));
            canvas.drawRect(shape, fill);
        }

        // While morphing, scale the content to cover the shape, centered on it.
        int vw = getWidth(), vh = getHeight();
        // Example: in a 1080×2400 view with a 540×600 shape, coverScale = max(0.5, 0.25) = 0.5.
        // The content is drawn at 540×1200 centered on the shape and clipped to it, so it covers
        // without distortion.
        if (progress < 1f && vw > 0 && vh > 0) {
            float coverScale = Math.max(shape.width() / vw, shape.height() / vh);
            canvas.translate(shape.centerX(), shape.centerY());
            canvas.scale(coverScale, coverScale);
            canvas.translate(-vw / 2f, -vh / 2f);
        }
        super.dispatchDraw(canvas);
        // overlay the frozen last frame once the live camera is gone (close morph), then fade it off
        if (snapshot != null) {
            // During a close, contentAlpha falls to 0 once stretch drops below 0.15, so the frozen
            // frame fades out before the shape reaches the button size. It is drawn inside the
            // same transform as the children, so it shrinks with the shape.
            snapshotPaint.setAlpha((int) (contentAlpha() * 0xFF));
            canvas.drawBitmap(snapshot, null, snapshotRect, snapshotPaint);
        }
        final float ui = contentAlpha();
        if (ui > 0f) {
            drawScanner(canvas, ui);
        }
        // Restoring removes both the clip and the cover scale, so the glass pill below is drawn in
        // plain view coordinates exactly over the shape.
        canvas.restoreToCount(save);

        // glass over the button, non-interactive: a scan icon before the label, so it reads as a button
        if (glassAlpha > 0f && !plainButton) {
            drawGlassBody(canvas, shape, radius, glassAlpha, false);
            final float inset = dp(12);
            // With a label, the 20 dp icon is centered 22 dp from the shape's left edge and the
            // text starts 38 dp in. The baseline is shifted by half of ascent + descent so the
            // text is vertically centered.
            if (buttonLabel != null) {
                final int is = dp(20);
                final float left = shape.left + inset + dp(10);
                scanIcon.setBounds((int) (left - is / 2f), (int) (shape.centerY() - is / 2f), (int) (left + is / 2f), (int) (shape.centerY() + is / 2f));
                scanIcon.setAlpha((int) (0xFF * glassAlpha));
                scanIcon.draw(canvas);
                buttonLabelPaint.setTextSize(dp(14));
                buttonLabelPaint.setAlpha((int) (0xFF * glassAlpha));
                final Paint.FontMetrics fm = buttonLabelPaint.getFontMetrics();
                canvas.drawText(buttonLabel, shape.left + inset + dp(20) + dp(6), shape.centerY() - (fm.ascent + fm.descent) / 2f, buttonLabelPaint);
            } else {
                final int is = dp(22);
                scanIcon.setBounds((int) (shape.centerX() - is / 2f), (int) (shape.centerY() - is / 2f), (int) (shape.centerX() + is / 2f), (int) (shape.centerY() + is / 2f));
                scanIcon.setAlpha((int) (0xFF * glassAlpha));
                scanIcon.draw(canvas);
            }
        }
    }

    /** Scanner overlay: darkened surround with a transparent QR window, corner brackets, title, buttons. */
    public void drawScanner(Canvas canvas, float ui) {
        // surround: darken everything except the QR window
        final float radius = dp(14);
        // setAlpha replaces the color's own alpha, so the surround reaches 0x40 (about 25% black)
        // only when ui is 1.
        fill.setColor(0x40000000);
        fill.setAlpha((int) (0x40 * 1f * ui));
        // drawDoubleRoundRect exists only from API 29; older versions build the same hole with a
        // path.
        if (Build.VERSION.SDK_INT >= 29) {
            // the window cut out with drawDoubleRoundRect
            screenRect.set(0, 0, getWidth(), getHeight());
            canvas.drawDoubleRoundRect(screenRect, 0, 0, frameRect, radius, radius, fill);
        } else {
            // older APIs: a rounded-rect hole by the even-odd rule
            path.rewind();
            path.setFillType(Path.FillType.EVEN_ODD);
            path.addRect(0, 0, getWidth(), getHeight(), Path.Direction.CW);
            path.addRoundRect(frameRect, radius, radius, Path.Direction.CW);
            canvas.drawPath(path, fill);
            // The path is shared with drawFound and drawGlassBody, which rewind it but leave the
            // fill type alone, so the winding rule is restored here.
            path.setFillType(Path.FillType.WINDING);
        }

        // corner brackets, fading out once a QR is found
        drawCorners(canvas, radius, ui * (1f - foundK));

        // title above the frame
        if (titleLayout != null) {
            // Centers the title horizontally and places its bottom 36 dp above the top of the
            // frame.
            canvas.save();
            canvas.translate(getWidth() / 2f - titleLayout.getWidth() / 2f, frameRect.top - dp(36) - titleLayout.getHeight());
            titlePaint.setAlpha((int) (0xFF * ui));
            titleLayout.draw(canvas);
            canvas.restore();
        }

        // the decoded QR lit up
        drawFound(canvas, ui);

        // close, torch and gallery buttons
        closePress = approach(closePress, pressed == 0 ? 0.88f : 1f);
        flashPress = approach(flashPress, pressed == 1 ? 0.88f : 1f);
        galleryPress = approach(galleryPress, pressed == 2 ? 0.88f : 1f);
        torchK = approach(torchK, torch ? 1f : 0f);
        drawButton(canvas, closeRect, closePress, ui, null);
        drawButton(canvas, flashRect, flashPress, ui, flashIcon);
        // The gallery button is drawn only when a gallery action is set, matching the hit-testing
        // in dispatchTouchEvent.
        if (onGallery != null)
            drawButton(canvas, galleryRect, galleryPress, ui, galleryIcon);
    }

    /** Rounded corner brackets drawn from a cached sprite. */
    public void drawCorners(Canvas canvas, float radius, float appear) {
        // Skips drawing when the brackets are effectively invisible, including once the found
        // ticks have taken over.
        if (appear <= 0.004f) return;
        final float len = dp(28);
        // Half the stroke width plus 1 px of margin, so the round stroke caps are not cut at the
        // sprite's edges.
        final int pad = (int) Math.ceil(cornerPaint.getStrokeWidth() / 2f) + 1;
        // Built once per overlay, using the radius of the first call. It holds the top-left
        // bracket: a vertical leg coming up into a rounded turn, then a horizontal leg, each
        // reaching 28 dp from the corner.
        if (cornerBitmap == null) {
            final int bs = (int) Math.ceil(len) + pad * 2;
            cornerBitmap = Bitmap.createBitmap(bs, bs, Bitmap.Config.ARGB_8888);
            final Path p = new Path();
            p.moveTo(pad, pad + len);
            p.lineTo(pad, pad + radius);
            p.quadTo(pad, pad, pad + radius, pad);
            p.lineTo(pad + len, pad);
            // a scratch paint at full strength: the live alpha (set below) must not bake into the cache
            final Paint solid = new Paint(cornerPaint);
            solid.setAlpha(0xFF);
            new Canvas(cornerBitmap).drawPath(p, solid);
            cornerBitmap.prepareToDraw();
        }
        cornerBitmapPaint.setAlpha((int) (0xFF * appear));
        // i = 0 is top-left, 1 top-right, 2 bottom-right and 3 bottom-left. A -1 scale mirrors the
        // one sprite into each corner around the frame's corner point.
        for (int i = 0; i < 4; i++) {
            final int right = (i == 1 || i == 2) ? 1 : 0;
            final int bottom = i >= 2 ? 1 : 0;
            canvas.save();
            canvas.translate(right == 1 ? frameRect.right : frameRect.left, bottom == 1 ? frameRect.bottom : frameRect.top);
            canvas.scale(right == 1 ? -1 : 1, bottom == 1 ? -1 : 1);
            // Offset by -pad so the sprite's path origin (pad, pad) sits exactly on the frame
            // corner.
            canvas.drawBitmap(cornerBitmap, -pad, -pad, cornerBitmapPaint);
            canvas.restore();
        }
    }

    /** Corner ticks over the decoded QR. */
    public void drawFound(Canvas canvas, float ui) {
        // Eased before the early return, so foundK keeps moving toward its target on every draw.
        foundK = approach(foundK, foundPoints != null ? 1f : 0f);
        // Fewer than three points cannot form ticks. Once close() has released the camera,
        // cameraView is null, so the ticks vanish during the shrink.
        if (foundPoints == null || foundPoints.length < 3 || cameraView == null || foundK <= 0f) return;
        final TextureView tv = cameraView.getTextureView();
        // The points are fractions of the decoded frame, which was taken from this texture, so
        // they are mapped through the texture's bounds in this view.
        textureRect.set(
                cameraView.getLeft() + tv.getLeft(),
                cameraView.getTop() + tv.getTop(),
                cameraView.getLeft() + tv.getRight(),
                cameraView.getTop() + tv.getBottom()
        );
        // map the normalized corners into view space and grow them a touch from their center
        final int n = Math.min(4, foundPoints.length);
        // The centroid is the scale pivot. For corners (0.4,0.4), (0.6,0.4), (0.6,0.6) and
        // (0.4,0.6), it lands at the texture's center.
        float cx = 0, cy = 0;
        for (int i = 0; i < n; i++) {
            cx += foundPoints[i].x;
            cy += foundPoints[i].y;
        }
        cx = textureRect.left + cx / n * textureRect.width();
        cy = textureRect.top + cy / n * textureRect.height();
        path.rewind();
        for (int i = 0; i < n; i++) {
            // each corner as a short two-segment tick
            final PointF prev = foundPoints[(i + n - 1) % n];
            final PointF corner = foundPoints[i];
            final PointF next = foundPoints[(i + 1) % n];
            final float px = textureRect.left + corner.x * textureRect.width();
            final float py = textureRect.top + corner.y * textureRect.height();
            final float ax = textureRect.left + prev.x * textureRect.width();
            final float ay = textureRect.top + prev.y * textureRect.height();
            final float bx = textureRect.left + next.x * textureRect.width();
            final float by = textureRect.top + next.y * textureRect.height();
            // Each leg runs 18% of the way toward a neighboring corner. This relies on the points
            // coming in perimeter order, so that prev and next are adjacent corners.
            path.moveTo(px + (ax - px) * 0.18f, py + (ay - py) * 0.18f);
            path.lineTo(px, py);
            path.lineTo(px + (bx - px) * 0.18f, py + (by - py) * 0.18f);
        }
        canvas.save();
        // grow from their center instead of popping into place
        final float grow = AndroidUtilities.lerp(0.5f, 1.1f, foundK);
        canvas.scale(grow, grow, cx, cy);
        foundPaint.setAlpha((int) (0xFF * foundK * ui));
        canvas.drawPath(path, foundPaint);
        canvas.restore();
    }

    /** Smoothly move `value` toward `target`, redrawing until settled. */
    public float approach(float value, float target) {
        // Example: easing from 1 toward 0.88 gives 0.964, then 0.939, and so on, snapping to 0.88
        // once it is within 0.005. Calling invalidate during a draw schedules the next frame,
        // which drives the animation.
        if (Math.abs(value - target) < 0.005f) return target;
        invalidate();
        return value + (target - value) * 0.3f;
    }

    /** One glass pill with a centered icon (a null icon draws the close icon). */
    public void drawButton(Canvas canvas, RectF rect, float press, float ui, Drawable icon) {
        canvas.save();
        // The press scale is applied around the button's center, so both the glass body and the
        // icon shrink in place.
        canvas.scale(press, press, rect.centerX(), rect.centerY());
        final float r = rect.height() / 2f;
        drawGlassBody(canvas, rect, r, ui, true);
        // While the torch is on, a white wash of up to 0x66 alpha, scaled by torchK, marks the
        // torch button as active.
        if (icon == flashIcon && torchK > 0f) {
            fill.setColor(Color.WHITE);
            fill.setAlpha((int) (0x66 * torchK * ui));
            canvas.drawRoundRect(rect, r, r, fill);
        }
        if (icon != null) {
            final int is = dp(28);
            icon.setBounds((int) (rect.centerX() - is / 2f), (int) (rect.centerY() - is / 2f), (int) (rect.centerX() + is / 2f), (int) (rect.centerY() + is / 2f));
            icon.setAlpha((int) (0xFF * ui));
            icon.draw(canvas);
        } else {
            closeIcon.setAlpha((int) (0xFF * ui));
            canvas.save();
            // center the close icon on the button by its intrinsic size
            canvas.translate(rect.centerX() - closeIcon.getIntrinsicWidth() / 2f, rect.centerY() - closeIcon.getIntrinsicHeight() / 2f);
            closeIcon.draw(canvas);
            canvas.restore();
        }
        canvas.restore();
    }

    /** Blur + thin fill + highlight + rim: live camera blur, else the blurred snapshot, else a flat body. */
    public void drawGlassBody(Canvas canvas, RectF rect, float radius, float alpha, boolean restyled) {
        if (alpha <= 0f) return;
        // Read on every call and mapped so that 0..100 becomes 0..255 of body alpha; for example,
        // 20 gives 51. Values outside that range are clamped.
        final float bilum = RimTune.v[3];
        final int bodyAlpha = (int) (0xFF * clamp01(bilum / 100f));
        // Only the chrome buttons (restyled) use the blur sources. The pill over the button always
        // takes the flat branch.
        if (restyled && blurReady(canvas)) {
            path.rewind();
            path.addRoundRect(rect, radius, radius, Path.Direction.CW);
            canvas.save();
            canvas.clipPath(path);
            canvas.save();
            // node coords sit at the camera view origin
            canvas.translate(cameraView.getLeft(), cameraView.getTop());
            // The blur node is drawn translated to the camera view's origin and clipped to the
            // rounded rect, so the button shows the blurred preview behind it.
            QrRender.setAlpha(blurNode, alpha);
            QrRender.draw(canvas, blurNode);
            canvas.restore();
            // The color's alpha is replaced by bodyAlpha × alpha, giving a thin white film over
            // the blur.
            fill.setColor((bodyAlpha << 24) | 0x00FFFFFF);
            fill.setAlpha((int) (bodyAlpha * alpha));
            canvas.drawRect(rect, fill);
            QrGlass.drawSheen(canvas, rect, false, alpha);
            canvas.restore();
        } else if (restyled && snapshotBlur != null) {
            snapshotGlassPaint.setAlpha((int) (0xFF * alpha));
            canvas.drawRoundRect(rect, radius, radius, snapshotGlassPaint);
            fill.setColor((bodyAlpha << 24) | 0x00FFFFFF);
            fill.setAlpha((int) (bodyAlpha * alpha));
            canvas.drawRoundRect(rect, radius, radius, fill);
            QrGlass.drawSheenRound(canvas, rect, radius, false, alpha);
        } else {
            // no blur source: a flat translucent dark body, lighter while blur is allowed
            fill.setColor(ColorUtils.compositeColors((bodyAlpha << 24) | 0x00FFFFFF, blurAllowed() ? 0x29000000 : 0x80000000));
            fill.setAlpha((int) (Color.alpha(fill.getColor()) * alpha));
            canvas.drawRoundRect(rect, radius, radius, fill);
            QrGlass.drawSheenRound(canvas, rect, radius, false, alpha);
        }

        // The rim is drawn in every branch, so the button outline stays consistent whatever the
        // body source.
        rim.draw(canvas, rect, radius, 0, alpha);
    }

    /** Whether the camera's blur render node can be drawn: needs the camera, a hardware canvas and blur allowed. */
    public boolean blurReady(Canvas canvas) {
        // The render node can only be drawn on a hardware-accelerated canvas, and only when a
        // camera view exists and blur is allowed.
        if (cameraView == null || !canvas.isHardwareAccelerated() || !blurAllowed()) return false;
        if (blurNode == null) {
            blurNode = cameraView.getBlurRenderNode();
            // A freshly fetched node may have no content yet, so another draw is requested to
            // check again.
            invalidate();
        }
        return QrRender.hasDisplayList(blurNode);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Until fully open, and while closing, every touch is consumed without action, so nothing
        // beneath the overlay receives it.
        if (progress < 1f || closing) return true;
        final float x = ev.getX(), y = ev.getY();
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // When slop areas overlap, close wins over torch, and torch wins over gallery. -1
                // means no button.
                pressed = hit(closeRect, x, y) ? 0 : hit(flashRect, x, y) ? 1
                        : (onGallery != null && hit(galleryRect, x, y)) ? 2 : -1;
                invalidate();
                break;
            case MotionEvent.ACTION_MOVE:
                // Leaving the held button's slop area cancels the press. Moving back does not
                // reselect it.
                if (pressed == 0 && !hit(closeRect, x, y) || pressed == 1 && !hit(flashRect, x, y)
                        || pressed == 2 && !hit(galleryRect, x, y)) {
                    pressed = -1;
                    invalidate();
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                pressed = -1;
                invalidate();
                break;
            case MotionEvent.ACTION_UP:
                if (pressed == 0) {
                    if (!NekoConfig.disableVibration.Bool()) performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP);
                    close();
                } else if (pressed == 1) {
                    if (!NekoConfig.disableVibration.Bool()) performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP);
                    toggleTorch();
                } else if (pressed == 2 && onGallery != null) {
                    if (!NekoConfig.disableVibration.Bool()) performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP);
                    onGallery.run();
                } else if (cameraView != null) {
                    cameraView.focusToPoint((int) x, (int) y);
                }
                pressed = -1;
                invalidate();
                break;
        }
        return true;
    }

    public static boolean hit(RectF rect, float x, float y) {
        // 8 dp of slop on every side, so a 56 dp button accepts touches within a 72 dp square.
        return x >= rect.left - dp(8) && x <= rect.right + dp(8) && y >= rect.top - dp(8) && y <= rect.bottom + dp(8);
    }

    /**
     * Does nothing without a live session. Otherwise the state flips and the matching flash mode
     * is applied at once.
     */
    public void toggleTorch() {
        final CameraSessionWrapper session = cameraView != null ? cameraView.getCameraSession() : null;
        if (session == null) return;
        torch = !torch;
        session.setCurrentFlashMode(torch ? Camera.Parameters.FLASH_MODE_TORCH : Camera.Parameters.FLASH_MODE_OFF);
        invalidate();
    }

    public void startScanning() {
        // The first frame is grabbed 150 ms after the camera reports ready.
        if (destroyed || scanning || found) return;
        scanning = true;
        scanHandler.postDelayed(scanFrame, 150);
    }

    /**
     * Runs on scanThread. cameraView is read once into a local because the UI thread can null it
     * at any time. Each pass decodes one frame and reposts itself every 150 ms until a hit or
     * until scanning is cleared.
     */
    public final Runnable scanFrame = new Runnable() {
        @Override
        public void run() {
            final CameraView camera = cameraView;
            if (!scanning || camera == null) return;
            final TextureView tv = camera.getTextureView();
            final int w0 = tv.getWidth(), h0 = tv.getHeight();
            if (w0 > 0 && h0 > 0) {
                // cap the decoded frame at 720 px keeping the aspect; the found points are normalized, so they
                // still map onto the texture
                int w = w0, h = h0;
                // Example: a 1080×1920 texture gives k = 720 / 1920 = 0.375, so the frame is
                // decoded at 405×720.
                if (w > 720 || h > 720) {
                    final float k = 720f / Math.max(w0, h0);
                    w = Math.max(1, (int) (w0 * k));
                    h = Math.max(1, (int) (h0 * k));
                }
                // The bitmap is reused across frames and reallocated only when the target size
                // changes.
                if (frameBitmap == null || frameBitmap.getWidth() != w || frameBitmap.getHeight() != h) {
                    frameBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
                }
                try {
                    // getBitmap(Bitmap) scales the current texture content into the existing
                    // bitmap's size.
                    tv.getBitmap(frameBitmap);
                    final Scanned scanned = decode(frameBitmap, visionReader, zxingReader, accept);
                    if (scanned != null) {
                        // The result is handed to the UI thread, and returning here ends the loop
                        // without reposting.
                        AndroidUtilities.runOnUIThread(() -> onFound(scanned));
                        return;
                    }
                } catch (Throwable e) {
                    FileLog.e(e);
                }
            }
            if (scanning) scanHandler.postDelayed(this, 150);
        }
    };

    /**
     * Decode a QR from a frame with the Google Mobile Vision detector when it is operational, otherwise with
     * ZXing; the decoded text must pass `accept`. Null if nothing was decoded or the text isn't accepted.
     */
    public static Scanned decode(Bitmap bitmap, BarcodeDetector vision, QRCodeReader zxing, Utilities.CallbackReturn<String, Boolean> accept) {
        // The Vision detector and ZXing are alternatives. When Vision is operational, ZXing is
        // never tried, even if Vision accepts nothing.
        final int w = bitmap.getWidth(), h = bitmap.getHeight();
        if (vision != null && vision.isOperational()) {
            final SparseArray<Barcode> barcodes = vision.detect(new Frame.Builder().setBitmap(bitmap).build());
            // Results are checked in the detector's array order, and the first text that passes
            // accept wins.
            for (int i = 0; barcodes != null && i < barcodes.size(); i++) {
                final Barcode barcode = barcodes.valueAt(i);
                final String text = barcode.rawValue != null ? barcode.rawValue.trim() : null;
                if (!accepts(accept, text)) continue;
                // Vision corner points are in pixels of the bitmap, so they are divided by its
                // size to get fractions.
                final PointF[] points = new PointF[barcode.cornerPoints != null ? barcode.cornerPoints.length : 0];
                for (int j = 0; j < points.length; j++) {
                    final Point p = barcode.cornerPoints[j];
                    points[j] = new PointF((float) p.x / w, (float) p.y / h);
                }
                return new Scanned(text, points);
            }
            return null;
        }
        if (zxing == null) return null;
        // Copies the whole ARGB buffer for ZXing's luminance source. A 405×720 frame needs 291,600
        // ints, about 1.2 MB per pass.
        final int[] pixels = new int[w * h];
        bitmap.getPixels(pixels, 0, w, 0, 0, w, h);
        try {
            final Result result = zxing.decode(new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(w, h, pixels))));
            final String text = result != null && result.getText() != null ? result.getText().trim() : null;
            if (!accepts(accept, text)) return null;
            final ResultPoint[] rp = result.getResultPoints();
            // Only exactly four result points are kept; otherwise the array is empty, and onFound
            // then closes without the highlight hold.
            final PointF[] points = new PointF[rp != null && rp.length == 4 ? 4 : 0];
            for (int i = 0; i < points.length; i++)
                points[i] = new PointF(rp[i].getX() / w, rp[i].getY() / h);
            return new Scanned(text, points);
        } catch (Exception ignored) {
            // NotFound / checksum: plain "no QR here", not worth logging every frame
        } finally {
            // Reset in finally so no decoder state carries into the next frame, whether or not
            // decoding succeeded.
            zxing.reset();
        }
        return null;
    }

    public static boolean accepts(Utilities.CallbackReturn<String, Boolean> accept, String text) {
        // Null and empty texts are rejected before the filter runs, and anything the filter throws
        // counts as rejection.
        if (TextUtils.isEmpty(text)) return false;
        try {
            return Boolean.TRUE.equals(accept.run(text));
        } catch (Throwable e) {
            FileLog.e(e);
            return false;
        }
    }

    public static boolean isTelegramLink(String text) {
        // Accepts the tg: scheme prefix or any URL Browser treats as internal; null or empty is
        // rejected.
        return !TextUtils.isEmpty(text) && (text.startsWith("tg:") || Browser.isInternalUrl(text, null));
    }

    /**
     * Created on the scan thread in the constructor and used only from scanFrame there.
     */
    public QRCodeReader zxingReader;

    public Bitmap frameBitmap; // preview grab, reused across frames

    public void onFound(Scanned scanned) {
        // Runs on the UI thread. The found flag drops a second result, and closing or destroyed
        // drops results that arrive after the overlay started going away.
        if (found || destroyed || closing) return;
        found = true;
        // Clearing scanning stops scanFrame from rescheduling; it has already returned without
        // reposting after this hit.
        scanning = false;
        if (!NekoConfig.disableVibration.Bool()) performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP, HapticFeedbackConstants.FLAG_IGNORE_GLOBAL_SETTING);
        // with corners to show, hold the scanner briefly so the decoded QR is seen before closing
        if (scanned.points.length >= 3) {
            foundPoints = scanned.points;
            invalidate();
        }
        // close() is called before onScanned, so the shrink starts as the link is handed on. If
        // the overlay was destroyed during the hold, nothing is reported. If it is merely closing,
        // close() returns early and the link is still reported.
        AndroidUtilities.runOnUIThread(() -> {
            if (destroyed) return; // closed meanwhile
            close();
            listener.onScanned(scanned.link);
        }, scanned.points.length >= 3 ? 450L : 0L);
    }

    /** Scanner visual state. */
    public final TextPaint titlePaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
    public final Paint cornerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint foundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint cornerBitmapPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
    public final RimPainter rim = new RimPainter();
    public final BackDrawable closeIcon = new BackDrawable(true);
    /**
     * Built in onLayout and null before the first layout, which is why drawScanner checks it.
     */
    public StaticLayout titleLayout;
    /**
     * Mirrors the flash mode last set by toggleTorch; releaseCamera reads it to switch the torch
     * off.
     */
    public boolean torch;
    public Bitmap cornerBitmap;             // cached corner sprite
    /**
     * Set on ACTION_DOWN and reset to -1 on up, on cancel, or when the finger leaves the button.
     */
    public int pressed = -1;                // which button is held (0 close, 1 torch, 2 gallery)
    /**
     * Press scales rest at 1 and ease toward 0.88 while held; torchK eases between 0 and 1.
     */
    public float torchK, closePress = 1f, flashPress = 1f, galleryPress = 1f;

    /**
     * Open the overlay in the fragment's overlay container, morphing out of `fromView`; `onScanned` runs with
     * an accepted link, `onClosed` runs once the overlay has closed. Returns it, or null if the host has no
     * overlay container or activity.
     */
    public static QrScanOverlay open(org.telegram.ui.ActionBar.BaseFragment fragment, View fromView, Utilities.CallbackReturn<String, Boolean> accept, Utilities.Callback<String> onScanned, Runnable onClosed) {
        final org.telegram.ui.ActionBar.INavigationLayout layout = fragment.getParentLayout();
        final android.widget.FrameLayout container = layout != null ? layout.getOverlayContainerView() : null;
        if (container == null || fragment.getParentActivity() == null) return null;
        final int[] cl = new int[2], vl = new int[2];
        container.getLocationInWindow(cl);
        fromView.getLocationInWindow(vl);
        // The start rect is a square with the shorter side of fromView, centered on it, in
        // container coordinates. Example: container at (0,0), fromView at (900,100) sized 120×96
        // gives a side of 96, center (960,148) and rect (912,100)–(1008,196).
        final float size = Math.min(fromView.getWidth(), fromView.getHeight());
        final float cx = vl[0] - cl[0] + fromView.getWidth() / 2f;
        final float cy = vl[1] - cl[1] + fromView.getHeight() / 2f;
        final RectF rect = new RectF(cx - size / 2f, cy - size / 2f, cx + size / 2f, cy + size / 2f);
        // The empty close rect makes onLayout place the default close button.
        final QrScanOverlay overlay = new QrScanOverlay(fragment.getParentActivity(), rect, new RectF(), new Listener() {
            @Override
            public void onScanned(String link) {
                onScanned.run(link);
            }
            @Override
            public void onClosed(QrScanOverlay overlay) {
                // The overlay removes itself from the container when it closes, before the
                // caller's onClosed runs.
                AndroidUtilities.removeFromParent(overlay);
                if (onClosed != null) onClosed.run();
            }
        });
        overlay.setPlainButton(true);
        overlay.setAccept(accept);
        // capture this overlay so the gallery button can close the morph before the picker opens
        final QrScanOverlay self = overlay;
        overlay.setOnGallery(() -> {
            // Without the permission, the request is made and this tap does nothing further; a
            // later tap proceeds once it is granted.
            if (!checkGalleryPermission(fragment.getParentActivity())) return; // permission requested
            // The scanner is closed before the picker is presented, so the camera is released
            // while the picker is open.
            self.close();
            pickFromGallery(fragment, accept, onScanned);
        });
        container.addView(overlay, LayoutHelper.createFrame(-1, -1));
        return overlay;
    }

    /** Checks the gallery read permission and requests it when missing; false while it is not granted. */
    public static boolean checkGalleryPermission(android.app.Activity activity) {
        if (activity == null) return false;
        // Both branches use request code 4. From API 33 it asks for image and video media access;
        // below that, external storage read.
        if (Build.VERSION.SDK_INT >= 33) {
            if (activity.checkSelfPermission(android.Manifest.permission.READ_MEDIA_IMAGES) != PackageManager.PERMISSION_GRANTED) {
                activity.requestPermissions(new String[]{android.Manifest.permission.READ_MEDIA_IMAGES, android.Manifest.permission.READ_MEDIA_VIDEO}, 4);
                return false;
            }
        } else if (activity.checkSelfPermission(android.Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            activity.requestPermissions(new String[]{android.Manifest.permission.READ_EXTERNAL_STORAGE}, 4);
            return false;
        }
        return true;
    }

    /** Gallery fallback: open the picker over the host, decode the chosen image (off the UI thread) and hand the payload on; without an accepted QR an error bulletin is shown. */
    public static void pickFromGallery(org.telegram.ui.ActionBar.BaseFragment fragment, Utilities.CallbackReturn<String, Boolean> accept, Utilities.Callback<String> onScanned) {
        // A QR-type album picker limited to one photo, with image search turned off.
        final org.telegram.ui.PhotoAlbumPickerActivity picker = new org.telegram.ui.PhotoAlbumPickerActivity(org.telegram.ui.PhotoAlbumPickerActivity.SELECT_TYPE_QR, false, false, null);
        picker.setMaxSelectedPhotos(1, false);
        picker.setAllowSearchImages(false);
        picker.setDelegate(new org.telegram.ui.PhotoAlbumPickerActivity.PhotoAlbumPickerActivityDelegate() {
            @Override
            public void startPhotoSelectActivity() {}

            @Override
            public void didSelectPhotos(java.util.ArrayList<org.telegram.messenger.SendMessagesHelper.SendingMediaInfo> photos, boolean notify, int scheduleDate) {
                // Only the first selection is used. An empty selection or a null path ends
                // silently, without an error bulletin.
                final String path = photos.isEmpty() ? null : photos.get(0).path;
                if (path == null) return;
                // Loading and decoding run on the global queue, off the UI thread.
                Utilities.globalQueue.postRunnable(() -> {
                    String link = null;
                    try {
                        final android.graphics.Point sz = AndroidUtilities.getRealScreenSize();
                        // The image is loaded at no more than the real screen size to keep memory
                        // bounded.
                        final Bitmap bitmap = org.telegram.messenger.ImageLoader.loadBitmap(path, null, sz.x, sz.y, true);
                        if (bitmap != null) {
                            link = readQr(bitmap, accept);
                            bitmap.recycle();
                        }
                    } catch (Throwable e) {
                        FileLog.e(e);
                    }
                    final String result = link;
                    // The callback or error waits until the picker has closed and the fragment is
                    // on top again, so a bulletin attaches to a visible screen.
                    AndroidUtilities.runOnUIThread(() -> whenOnTop(fragment, 0, () -> {
                        if (result != null) {
                            onScanned.run(result);
                        } else {
                            org.telegram.ui.Components.BulletinFactory.of(fragment)
                                    .createSimpleBulletin(LocaleController.getString(R.string.ScanQrCode), LocaleController.getString(R.string.ErrorOccurred))
                                    .show();
                        }
                    }));
                });
            }
        });
        fragment.presentFragment(picker);
    }

    /** Run `action` once the fragment is on top and not animating, retrying every 50 ms up to 40 times. */
    public static void whenOnTop(org.telegram.ui.ActionBar.BaseFragment fragment, int tries, Runnable action) {
        // A finished fragment drops the action entirely.
        if (fragment.isFinished) return;
        final org.telegram.ui.ActionBar.INavigationLayout nav = fragment.getParentLayout();
        // Retries at most 40 times at 50 ms intervals, about 2 s in all, then runs the action
        // anyway. With no navigation layout it runs at once.
        if (nav != null && (nav.getLastFragment() != fragment || nav.isTransitionAnimationInProgress()) && tries < 40) {
            AndroidUtilities.runOnUIThread(() -> whenOnTop(fragment, tries + 1, action), 50);
            return;
        }
        action.run();
    }

    /** Decode a QR from a bitmap with the same detectors the live scanner uses. */
    public static String readQr(Bitmap bitmap, Utilities.CallbackReturn<String, Boolean> accept) {
        // A fresh detector is built for each call and released in finally. If building it fails,
        // decode falls back to ZXing.
        BarcodeDetector vision = null;
        try {
            vision = new BarcodeDetector.Builder(ApplicationLoader.applicationContext).setBarcodeFormats(Barcode.QR_CODE).build();
        } catch (Throwable e) {
            FileLog.e(e);
        }
        try {
            final Scanned scanned = decode(bitmap, vision, new QRCodeReader(), accept);
            return scanned != null ? scanned.link : null;
        } finally {
            if (vision != null) vision.release();
        }
    }

    public static Drawable tinted(Context context, int res) {
        // mutate gives this drawable its own state, so the white SRC_IN filter and later alpha
        // changes stay on this copy.
        final Drawable drawable = ContextCompat.getDrawable(context, res).mutate();
        drawable.setColorFilter(new PorterDuffColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN));
        return drawable;
    }

    /** Release the camera and the decoder and stop the scan thread. Idempotent. */
    public void destroy() {
        // The flag makes repeat calls no-ops; scanning is cleared so a running scanFrame will not
        // repost.
        if (destroyed) return;
        destroyed = true;
        scanning = false;
        // Cancelling skips the animator's onEnd, such as the pending startCamera or close's
        // completion.
        if (animator != null) {
            animator.cancel();
            animator = null;
        }
        releaseCamera();
        // Drops the pending scanFrame. The handler runs one task at a time, so the cleanup below
        // waits for any frame mid-decode and the detector and bitmap are not freed under it.
        scanHandler.removeCallbacksAndMessages(null);
        scanHandler.post(() -> {
            if (visionReader != null) {
                visionReader.release();
                visionReader = null;
            }
            if (frameBitmap != null) {
                frameBitmap.recycle();
                frameBitmap = null;
            }
            // quitSafely lets the already-queued cleanup finish before the looper stops.
            scanThread.quitSafely();
        });
    }

    /** Shrink back into the button, then destroy and report the close. */
    public void close() {
        // Ignored while already closing or after destroy, so repeated taps or a late scan result
        // cannot start a second close.
        if (closing || destroyed) return;
        closing = true;
        scanning = false;
        // The snapshot must be taken before releaseCamera, which destroys and removes the preview
        // texture.
        takeSnapshot();
        releaseCamera();
        // Shrinks from the current progress. destroy and onClosed run only if the shrink
        // completes; a cancel, as destroy() itself causes, skips both.
        animate(0f, 330, () -> {
            destroy();
            listener.onClosed(this);
        });
    }
}
