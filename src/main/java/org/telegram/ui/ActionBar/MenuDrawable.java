/*
 * Draws the three-line menu icon, centred in whatever bounds it is given and 24dp square by
 * intrinsic size. All three lines use one round-capped 2dp stroke, whose colour and alpha the
 * setters change.
 */
package org.telegram.ui.ActionBar;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;

import org.telegram.messenger.AndroidUtilities;

// Three lines: the menu icon.
public class MenuDrawable extends Drawable {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public MenuDrawable() {
        paint.setStrokeWidth(AndroidUtilities.dp(2));
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setColor(0xff000000);
    }

    public void setIconColor(int color) {
        paint.setColor(color);
        invalidateSelf();
    }

    @Override
    public void draw(Canvas canvas) {
        float cx = getBounds().exactCenterX(), cy = getBounds().exactCenterY(), half = AndroidUtilities.dp(9);
        for (int i = -1; i <= 1; i++) {
            float y = cy + i * AndroidUtilities.dp(6);
            canvas.drawLine(cx - half, y, cx + half, y, paint);
        }
    }

    @Override
    public void setAlpha(int alpha) {
        // Replaces the paint's alpha, so a later setIconColor with an opaque colour undoes it.
        paint.setAlpha(alpha);
        invalidateSelf();
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        paint.setColorFilter(colorFilter);
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }

    @Override
    public int getIntrinsicWidth() {
        return AndroidUtilities.dp(24);
    }

    @Override
    public int getIntrinsicHeight() {
        return AndroidUtilities.dp(24);
    }
}
