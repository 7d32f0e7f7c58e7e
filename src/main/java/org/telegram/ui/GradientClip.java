package org.telegram.ui;

import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.graphics.Shader;

// Erases what is drawn in a rect of an offscreen layer, fully at one edge (0 left, 1 top, 2 right,
// 3 bottom) and fading out towards the opposite edge, so content fades out at that edge.
public class GradientClip {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public GradientClip() {
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OUT));
    }

    public void draw(Canvas canvas, RectF rect, int side, float alpha) {
        float x0 = rect.left, y0 = rect.top, x1 = rect.left, y1 = rect.top;
        switch (side) {
            case 0: x1 = rect.right; break;
            case 1: y1 = rect.bottom; break;
            case 2: x0 = rect.right; break;
            default: y0 = rect.bottom; break;
        }
        paint.setShader(new LinearGradient(x0, y0, x1, y1, 0xff000000, 0x00000000, Shader.TileMode.CLAMP));
        paint.setAlpha((int) (0xFF * Math.max(0, Math.min(1, alpha))));
        canvas.drawRect(rect, paint);
    }

    // The erasing paint for a vertical fade over height 1 (side 1: from the top), to draw with a
    // matrix of one's own.
    public Paint getPaint(int side, float alpha) {
        paint.setShader(new LinearGradient(0, side == 1 ? 0 : 1, 0, side == 1 ? 1 : 0, 0xff000000, 0x00000000, Shader.TileMode.CLAMP));
        paint.setAlpha((int) (0xFF * Math.max(0, Math.min(1, alpha))));
        return paint;
    }
}
