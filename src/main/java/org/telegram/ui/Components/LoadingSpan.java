/*
 * Each draw takes a phase from the uptime clock, paints the bar in a blend of the two colours and
 * posts an invalidate on the view, so the pulse keeps going while the view draws this span.
 * getSize fills the font metrics from the text paint, so the line keeps the height of plain text.
 */
package org.telegram.ui.Components;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.SystemClock;
import android.text.style.ReplacementSpan;
import android.view.View;

import androidx.core.graphics.ColorUtils;

import org.telegram.messenger.AndroidUtilities;

// Stands for text that is still loading: a rounded bar of the given width that pulses between
// two colours, redrawing its view while shown.
public class LoadingSpan extends ReplacementSpan {

    private final View view;
    private final int width;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF rect = new RectF();
    private int color1 = 0x30808080, color2 = 0x18808080;

    public LoadingSpan(View view, int width) {
        this.view = view;
        this.width = width;
    }

    public void setColors(int color1, int color2) {
        this.color1 = color1;
        this.color2 = color2;
    }

    @Override
    public int getSize(Paint paint, CharSequence text, int start, int end, Paint.FontMetricsInt fm) {
        if (fm != null) {
            paint.getFontMetricsInt(fm);
        }
        return width;
    }

    @Override
    public void draw(Canvas canvas, CharSequence text, int start, int end, float x, int top, int y, int bottom, Paint textPaint) {
        // The sine of uptime over 400 ms, shifted into 0..1, gives a period of about 2.5 s. Phase
        // 0 is color1 and phase 1 is color2.
        float phase = (float) (Math.sin(SystemClock.uptimeMillis() / 400.0) + 1) / 2f;
        paint.setColor(ColorUtils.blendARGB(color1, color2, phase));
        // The bar is 60% of the line's height and centred: with top 0 and bottom 50, the height is
        // 30 and the bar runs from y 10 to 40.
        float height = (bottom - top) * 0.6f;
        rect.set(x, (top + bottom - height) / 2f, x + width, (top + bottom + height) / 2f);
        canvas.drawRoundRect(rect, AndroidUtilities.dp(4), AndroidUtilities.dp(4), paint);
        if (view != null) {
            view.postInvalidateOnAnimation();
        }
    }
}
