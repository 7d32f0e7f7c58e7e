package org.telegram.utils.twidget;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;

// A recorded frame or layer of a widget: what the painter drew, kept as pixels at its bounds.
public final class WidgetFrameNode {

    public final String name;
    public final int left, top, right, bottom;
    private final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
    private Bitmap bitmap;
    private volatile boolean recorded;
    private volatile boolean discarded;
    public boolean layered;

    private WidgetFrameNode(String name, int left, int top, int right, int bottom) {
        this.name = name;
        this.left = left;
        this.top = top;
        this.right = right;
        this.bottom = bottom;
    }

    public static WidgetFrameNode create(String name, int left, int top, int right, int bottom) {
        return new WidgetFrameNode(name, left, top, right, bottom);
    }

    public Canvas beginRecording() {
        recorded = false;
        bitmap = Bitmap.createBitmap(Math.max(1, right - left), Math.max(1, bottom - top), Bitmap.Config.ARGB_8888);
        return new Canvas(bitmap);
    }

    public void endRecording() {
        recorded = !discarded;
    }

    public boolean recorded() {
        return recorded;
    }

    public boolean canDraw(Canvas canvas) {
        return recorded;
    }

    // Drawn at its bounds, with the given opacity.
    public void draw(Canvas canvas, float alpha) {
        Bitmap pixels = bitmap;
        if (!recorded || pixels == null) {
            return;
        }
        paint.setAlpha(Math.round(alpha * 255));
        canvas.drawBitmap(pixels, left, top, paint);
    }

    // The pixels are already a layer of their own.
    public void setLayered(boolean layered) {
        this.layered = layered;
    }

    public void discard() {
        discarded = true;
        recorded = false;
        bitmap = null;
    }
}
