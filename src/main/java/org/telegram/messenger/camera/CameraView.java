/*
 * Shows the shared camera controller's device: attaching the view starts the open, and once it is
 * ready a session wrapper is made, the view redraws and the delegate hears of it. Drawing pulls
 * the device's current bitmap and scales it to cover the view; the child texture view is never
 * drawn but answers availability and bitmap requests from that same frame, and destroy closes the
 * controller.
 */
package org.telegram.messenger.camera;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.view.TextureView;
import android.view.View;
import android.widget.FrameLayout;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.ApplicationLoader;

// The camera preview: the open camera's frames over the whole view, scaled to cover it. Its texture
// hands out the frame at the texture's size, as a preview texture does.
public class CameraView extends FrameLayout {

    public interface CameraViewDelegate {
        void onCameraInit();
    }

    private final boolean frontface;
    private final PreviewTexture textureView;
    private CameraViewDelegate delegate;
    private CameraSessionWrapper session;
    private boolean useMaxPreview, optimizeForBarcode, destroyed;
    private final Paint framePaint = new Paint(Paint.FILTER_BITMAP_FLAG);

    public CameraView(Context context, boolean frontface) {
        super(context);
        this.frontface = frontface;
        setWillNotDraw(false);
        textureView = new PreviewTexture(context);
        addView(textureView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    // The app may use the camera: it has the permission and the device a camera.
    public static boolean isCameraAllowed() {
        Context context = ApplicationLoader.applicationContext;
        return context.checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED
                && context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY);
    }

    public void setUseMaxPreview(boolean value) {
        useMaxPreview = value;
    }

    public void setOptimizeForBarcode(boolean value) {
        optimizeForBarcode = value;
    }

    public void setDelegate(CameraViewDelegate delegate) {
        this.delegate = delegate;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        CameraController.getInstance().initCamera(() -> {
            // The callback can arrive after destroy or after another close emptied the device, so
            // both are checked before a session is made.
            if (destroyed || CameraController.getInstance().getDevice() == null) return;
            session = new CameraSessionWrapper(CameraController.getInstance().getDevice());
            invalidate();
            if (delegate != null) delegate.onCameraInit();
        });
    }

    public CameraSessionWrapper getCameraSession() {
        return session;
    }

    public TextureView getTextureView() {
        return textureView;
    }

    // The preview's blurred render node; the frames here are drawn in software, so there is none.
    public Object getBlurRenderNode() {
        return null;
    }

    public void focusToPoint(int x, int y) {
        // Taps before the camera is ready are dropped.
        if (session != null) session.focusToPoint(x, y);
    }

    public void destroy(boolean async, Runnable beforeDestroyRunnable) {
        // Runs once; later calls, and their runnable, are ignored. The runnable runs before the
        // session is dropped and the camera closed.
        if (destroyed) return;
        destroyed = true;
        if (beforeDestroyRunnable != null) beforeDestroyRunnable.run();
        session = null;
        CameraController.getInstance().close();
    }

    private Bitmap frame() {
        // Null until a session exists, after destroy, or while the controller has no device, so
        // callers treat null as nothing to draw.
        return session != null && !destroyed && CameraController.getInstance().getDevice() != null ? CameraController.getInstance().getDevice().frame() : null;
    }

    // Maps the frame onto w x h, centre-cropped.
    private static Matrix cover(Bitmap frame, int w, int h) {
        Matrix matrix = new Matrix();
        // The larger of the two ratios fills both sides and crops the other: a 640x480 frame in
        // 1080x1920 gives scale 4, so 2560x1920, shifted left by 740 to centre it.
        float scale = Math.max(w / (float) frame.getWidth(), h / (float) frame.getHeight());
        matrix.setScale(scale, scale);
        matrix.postTranslate((w - frame.getWidth() * scale) / 2f, (h - frame.getHeight() * scale) / 2f);
        return matrix;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        Bitmap frame = frame();
        // Nothing is drawn before layout gives the view a size.
        if (frame != null && getWidth() > 0 && getHeight() > 0) {
            canvas.drawBitmap(frame, cover(frame, getWidth(), getHeight()), framePaint);
        }
    }

    // The frames are drawn by this view (onDraw); the texture only hands them out, so it is not
    // drawn over them.
    @Override
    protected boolean drawChild(Canvas canvas, View child, long drawingTime) {
        return child != textureView && super.drawChild(canvas, child, drawingTime);
    }

    private class PreviewTexture extends TextureView {
        PreviewTexture(Context context) {
            super(context);
        }

        @Override
        public boolean isAvailable() {
            // Availability follows the frame, so callers see the texture as ready only while a
            // frame can be handed out.
            return frame() != null;
        }

        @Override
        public Bitmap getBitmap(int width, int height) {
            // Returns null rather than a blank bitmap when there is no frame.
            return isAvailable() ? getBitmap(Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)) : null;
        }

        @Override
        public Bitmap getBitmap(Bitmap bitmap) {
            Bitmap frame = frame();
            if (frame != null && getWidth() > 0 && getHeight() > 0) {
                Canvas canvas = new Canvas(bitmap);
                // Scaling from view size to bitmap size gives a smaller bitmap the same crop as
                // the screen: a 270x480 bitmap for a 1080x1920 view scales by 0.25.
                canvas.scale(bitmap.getWidth() / (float) getWidth(), bitmap.getHeight() / (float) getHeight());
                canvas.drawBitmap(frame, cover(frame, getWidth(), getHeight()), framePaint);
            }
            // Without a frame or a size, the bitmap comes back untouched.
            return bitmap;
        }
    }
}
