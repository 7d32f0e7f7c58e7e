/*
 * Draws a white-to-transparent gradient over the top half of a rectangle or rounded rectangle.
 * Both draw methods share one static paint, so prepare resets its shader and alpha before every
 * draw.
 */
package org.telegram.ui.QrShare;

import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;

// The sheen of a glass shape: a soft white highlight over its upper half.
public final class QrGlass {

    private static final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public static void drawSheen(Canvas canvas, RectF rect, boolean strong, float alpha) {
        prepare(rect, strong, alpha);
        canvas.drawRect(rect, paint);
    }

    public static void drawSheenRound(Canvas canvas, RectF rect, float radius, boolean strong, float alpha) {
        prepare(rect, strong, alpha);
        canvas.drawRoundRect(rect, radius, radius, paint);
    }

    private static void prepare(RectF rect, boolean strong, float alpha) {
        paint.setShader(new LinearGradient(0, rect.top, 0, rect.centerY(), strong ? 0x40FFFFFF : 0x24FFFFFF, 0, Shader.TileMode.CLAMP));
        // Alpha is clamped to 0..1 and then scaled: 0.5 gives 127, and 1.5 gives 255.
        paint.setAlpha((int) (0xFF * Math.max(0f, Math.min(1f, alpha))));
    }
}
