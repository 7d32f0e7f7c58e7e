/*
 * Draws a speed label such as "2.0x" in a translucent rounded pill near the top centre of its
 * bounds. The owner sets the bounds and calls draw. isShown tells whether a nonzero speed is held.
 * The constructor picks the text size and background darkness.
 */
package org.telegram.ui.Components;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;

import org.telegram.messenger.AndroidUtilities;

// The speed of a long-press seek ("2.0x"), drawn at the top centre while a seek runs.
public class SeekSpeedDrawable extends Drawable {

    private final Runnable invalidate;
    private final Paint backgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Zero means not shown. draw shows the absolute value, so a negative speed reads the same as
     * its positive.
     */
    private float speed;

    public SeekSpeedDrawable(Runnable invalidate, boolean small, boolean dark) {
        this.invalidate = invalidate;
        // The dark variant's background is more opaque, alpha 0xcc against 0x66.
        backgroundPaint.setColor(dark ? 0xcc000000 : 0x66000000);
        textPaint.setColor(0xffffffff);
        textPaint.setTextSize(AndroidUtilities.dp(small ? 12 : 15));
        textPaint.setTextAlign(Paint.Align.CENTER);
    }

    public boolean isShown() {
        return speed != 0;
    }

    @Override
    public void draw(Canvas canvas) {
        // The US locale keeps the decimal separator a dot whatever the device language, and one
        // decimal is kept, so -1.5 shows as "1.5x".
        String text = String.format(java.util.Locale.US, "%.1fx", Math.abs(speed));
        float cx = getBounds().centerX(), top = getBounds().top + AndroidUtilities.dp(12);
        // Half the pill's width is half the text's width plus 8dp of padding on each side.
        float half = textPaint.measureText(text) / 2f + AndroidUtilities.dp(8);
        // The pill starts 12dp below the bounds' top and is 1.6 text sizes tall, so 15dp text
        // gives a 24dp pill. The baseline at 1.15 text sizes sits the text inside it.
        canvas.drawRoundRect(cx - half, top, cx + half, top + textPaint.getTextSize() * 1.6f, AndroidUtilities.dp(8), AndroidUtilities.dp(8), backgroundPaint);
        canvas.drawText(text, cx, top + textPaint.getTextSize() * 1.15f, textPaint);
    }

    @Override
    public void setAlpha(int alpha) {
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }
}
