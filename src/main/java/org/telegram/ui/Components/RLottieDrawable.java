package org.telegram.ui.Components;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;

import org.telegram.messenger.AndroidUtilities;

/**
 * Plain stand-in for the Lottie animation renderer (a native renderer that can't be had): it draws
 * a placeholder, a solid circle in its colour, in place of the animation's frames.
 */
public class RLottieDrawable extends Drawable {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public RLottieDrawable() {
        paint.setColor(0xffffffff);
    }

    @Override
    public void draw(Canvas canvas) {
        canvas.drawCircle(getBounds().exactCenterX(), getBounds().exactCenterY(), Math.min(getBounds().width(), getBounds().height()) / 3f, paint);
    }

    @Override
    public int getIntrinsicWidth() {
        return AndroidUtilities.dp(24);
    }

    @Override
    public int getIntrinsicHeight() {
        return AndroidUtilities.dp(24);
    }

    @Override
    public void setAlpha(int alpha) {
        paint.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        paint.setColorFilter(colorFilter);
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }

    private int currentFrame;
    private android.view.View masterParent;

    // An animation from a raw resource at the size given; the stand-in shows its placeholder.
    public RLottieDrawable(int rawRes, int width, int height, boolean startDecode, int[] colorReplacement) {
        this();
    }

    public void setMasterParent(android.view.View parent) {
        masterParent = parent;
    }

    public int getCurrentFrame() {
        return currentFrame;
    }

    public void setCurrentFrame(int frame, boolean async) {
        currentFrame = frame;
    }

    public void recycle(boolean uiThread) {
        masterParent = null;
    }
}
