/*
 * Strokes a rounded rectangle just inside a given shape with a vertical gradient spanning the
 * shape's height, caching the shader until the shape's top or bottom moves.
 */
package org.telegram.ui.QrShare;

import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;

import org.telegram.messenger.AndroidUtilities;

// The rim of a glass shape: a thin stroke, light at the top fading down to a dim bottom.
public final class RimPainter {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF rect = new RectF();
    /**
     * NaN equals no float, so the first draw always builds the shader.
     */
    private float shaderTop = Float.NaN, shaderBottom;

    public RimPainter() {
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(AndroidUtilities.dpf2(1f));
    }

    public void draw(Canvas canvas, RectF shape, float radius, int inset, float alpha) {
        if (alpha <= 0f) return;
        if (shape.top != shaderTop || shape.bottom != shaderBottom) {
            shaderTop = shape.top;
            shaderBottom = shape.bottom;
            paint.setShader(new LinearGradient(0, shape.top, 0, shape.bottom, new int[]{0x80FFFFFF, 0x1AFFFFFF, 0x33FFFFFF}, new float[]{0f, 0.5f, 1f}, Shader.TileMode.CLAMP));
        }
        // A stroke straddles its path, so moving in by half its width plus inset keeps it inside;
        // a 2 px stroke with inset 1 gives 2.
        float half = paint.getStrokeWidth() / 2f + inset;
        rect.set(shape.left + half, shape.top + half, shape.right - half, shape.bottom - half);
        paint.setAlpha((int) (0xFF * alpha));
        // The radius shrinks by the same amount to stay concentric, floored at 0.
        canvas.drawRoundRect(rect, Math.max(0, radius - half), Math.max(0, radius - half), paint);
    }
}
