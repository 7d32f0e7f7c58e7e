package org.telegram.utils.glass.source;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;

// Glass over a still picture: a (blurred) bitmap of the screen, drawn through the matrix that
// maps its pixels to the capture root's coordinates.
public class GlassSourceBitmap implements GlassSource {

    private final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
    private Bitmap bitmap;
    public final Matrix matrix = new Matrix();

    public void setBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    @Override
    public void draw(Canvas canvas, float left, float top, float right, float bottom) {
        if (bitmap == null || bitmap.isRecycled()) return;
        canvas.save();
        canvas.clipRect(left, top, right, bottom);
        canvas.drawBitmap(bitmap, matrix, paint);
        canvas.restore();
    }
}
