package org.telegram.ui.QrShare;

import android.graphics.Canvas;
import android.graphics.RenderNode;
import android.os.Build;
import android.view.RoundedCorner;
import android.view.View;
import android.view.WindowInsets;

// Render node helpers of the QR screen, and the screen's corner radius.
public final class QrRender {

    // Render effects (blur on render nodes) exist from API 31.
    public static boolean hasEffects() {
        return Build.VERSION.SDK_INT >= 31;
    }

    public static void setAlpha(Object node, float alpha) {
        if (Build.VERSION.SDK_INT >= 29 && node instanceof RenderNode) ((RenderNode) node).setAlpha(alpha);
    }

    public static void draw(Canvas canvas, Object node) {
        if (Build.VERSION.SDK_INT >= 29 && node instanceof RenderNode) canvas.drawRenderNode((RenderNode) node);
    }

    public static boolean hasDisplayList(Object node) {
        return Build.VERSION.SDK_INT >= 29 && node instanceof RenderNode && ((RenderNode) node).hasDisplayList();
    }

    // The display's top-left corner radius where the system reports it, else 0.
    public static float screenCornerRadius(View view) {
        if (Build.VERSION.SDK_INT >= 31) {
            WindowInsets insets = view.getRootWindowInsets();
            RoundedCorner corner = insets != null ? insets.getRoundedCorner(RoundedCorner.POSITION_TOP_LEFT) : null;
            if (corner != null) return corner.getRadius();
        }
        return 0;
    }
}
