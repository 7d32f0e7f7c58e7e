/*
 * Fills the requested area with one colour held in its paint. GlassEngine.addColorSource sets that
 * colour from a delegate.
 */
package org.telegram.utils.glass.source;

import android.graphics.Canvas;
import android.graphics.Paint;

// A plain colour, for glass with nothing captured behind it.
public class GlassSourceColor implements GlassSource {

    private final Paint paint = new Paint();

    public void setColor(int color) {
        paint.setColor(color);
    }

    public int getColor() {
        return paint.getColor();
    }

    @Override
    public void draw(Canvas canvas, float left, float top, float right, float bottom) {
        canvas.drawRect(left, top, right, bottom, paint);
    }
}
