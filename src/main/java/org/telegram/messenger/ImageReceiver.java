package org.telegram.messenger;

import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;

// Draws a picture at the coordinates given, clipped to a rounded rect: the loaded image where
// there is one, else the thumb (a placeholder such as an avatar drawable).
public class ImageReceiver {

    public interface ImageReceiverDelegate {
        void didSetImage(ImageReceiver imageReceiver, boolean set, boolean thumb, boolean memCache);
    }

    private ImageReceiverDelegate delegate;
    private Drawable thumb;
    private int currentAccount;
    private int roundRadius;
    private boolean attached;
    private final RectF rect = new RectF();
    private final Path clip = new Path();

    public void setCurrentAccount(int account) {
        currentAccount = account;
    }

    public void setRoundRadius(int radius) {
        roundRadius = radius;
    }

    public void setDelegate(ImageReceiverDelegate delegate) {
        this.delegate = delegate;
    }

    public boolean onAttachedToWindow() {
        attached = true;
        return true;
    }

    public void onDetachedFromWindow() {
        attached = false;
    }

    // Without a location there is no image to load and the thumb stands for it.
    public void setImage(ImageLocation location, String filter, Drawable thumb, String ext, Object parentObject, int cacheType) {
        this.thumb = thumb;
        if (delegate != null) {
            delegate.didSetImage(this, thumb != null, true, false);
        }
    }

    public void setImageCoords(float x, float y, float width, float height) {
        rect.set(x, y, x + width, y + height);
    }

    public boolean draw(Canvas canvas) {
        if (thumb == null) {
            return false;
        }
        canvas.save();
        clip.reset();
        clip.addRoundRect(rect, roundRadius, roundRadius, Path.Direction.CW);
        canvas.clipPath(clip);
        thumb.setBounds((int) rect.left, (int) rect.top, (int) rect.right, (int) rect.bottom);
        thumb.setColorFilter(colorFilter);
        thumb.draw(canvas);
        canvas.restore();
        return true;
    }

    private android.graphics.ColorFilter colorFilter;

    public void setColorFilter(android.graphics.ColorFilter colorFilter) {
        this.colorFilter = colorFilter;
    }

    // Whether a loaded image is shown; this client loads none, so the thumb always stands for it.
    public boolean hasBitmapImage() {
        return false;
    }

    private android.view.View parentView;
    private boolean allowStartLottie = true;
    private boolean lottieRunning;
    private int autoRepeat = 1;

    public ImageReceiver() {
    }

    // An image drawn by the view; the view is redrawn when the image changes.
    public ImageReceiver(android.view.View parentView) {
        this.parentView = parentView;
    }

    public void invalidate() {
        if (parentView != null) parentView.invalidate();
    }

    // A sticker's animation: this client loads no animated images, so there is none to run.
    public org.telegram.ui.Components.RLottieDrawable getLottieAnimation() {
        return null;
    }

    public boolean isLottieRunning() {
        return lottieRunning;
    }

    public void setAllowStartLottieAnimation(boolean allow) {
        allowStartLottie = allow;
    }

    public void setAutoRepeat(int value) {
        autoRepeat = value;
    }

    public void startAnimation() {
        lottieRunning = allowStartLottie && getLottieAnimation() != null;
    }

    public void stopAnimation() {
        lottieRunning = false;
    }

    // The loaded picture; none is loaded here, the thumb stands for it.
    public android.graphics.Bitmap getBitmap() {
        return null;
    }
}
