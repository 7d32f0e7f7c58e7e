package org.telegram.ui.Components.blur3.utils;

import android.graphics.Canvas;
import android.graphics.RectF;
import android.view.View;

import org.telegram.ui.Components.chat.ViewPositionWatcher;

public final class Blur3Utils {

    private Blur3Utils() {
    }

    private static final RectF tmp = new RectF();

    // True while a view is being drawn into a glass capture.
    public static boolean capturing;

    // Draws view into the canvas of parent's coordinates, placed where positionView lies in
    // parent, cut to rect.
    public static void captureRelativeParent(View view, Canvas canvas, RectF rect, View positionView, View parent) {
        if (!ViewPositionWatcher.computeRectInParent(positionView, parent, tmp)) {
            return;
        }
        canvas.save();
        canvas.clipRect(rect);
        canvas.translate(tmp.left, tmp.top);
        canvas.translate(-view.getScrollX(), -view.getScrollY());
        capturing = true;
        try {
            view.draw(canvas);
        } finally {
            capturing = false;
        }
        canvas.restore();
    }

    // Points a bitmap source's matrix so that its bitmap, a scaled picture of the whole window,
    // covers view's area (the view being the capture root).
    public static void checkBitmapSourceMatrixScale(org.telegram.utils.glass.source.GlassSourceBitmap source, View view) {
        android.graphics.Bitmap bitmap = source.getBitmap();
        source.matrix.reset();
        if (bitmap == null || bitmap.isRecycled() || view.getWidth() <= 0) return;
        int[] at = new int[2];
        view.getLocationInWindow(at);
        View root = view.getRootView();
        source.matrix.setScale(root.getWidth() / (float) bitmap.getWidth(), root.getHeight() / (float) bitmap.getHeight());
        source.matrix.postTranslate(-at[0], -at[1]);
    }
}
