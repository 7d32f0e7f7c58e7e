/*
 * Paints a background stretched over the whole bounds and then an icon centred on top, recomputing
 * both sets of bounds on every draw. Alpha goes to both layers, while a colour filter goes to the
 * icon only. The intrinsic size is the background's, or -1 when there is none.
 */
package org.telegram.ui.Components;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

// An icon centred over a background drawable.
public class CombinedDrawable extends Drawable {

    private final Drawable background;
    private final Drawable icon;

    public CombinedDrawable(Drawable background, Drawable icon) {
        this.background = background;
        this.icon = icon;
    }

    @Override
    public void draw(Canvas canvas) {
        Rect b = getBounds();
        if (background != null) {
            background.setBounds(b);
            background.draw(canvas);
        }
        if (icon != null) {
            // An icon with an intrinsic size keeps it, capped at the bounds; an icon without one
            // takes half the bounds. E.g. a 24px icon in 40px bounds centred at 20 spans 8 to 32.
            // An odd size loses a pixel, since w / 2 rounds down on both sides.
            int w = icon.getIntrinsicWidth() > 0 ? Math.min(icon.getIntrinsicWidth(), b.width()) : b.width() / 2;
            int h = icon.getIntrinsicHeight() > 0 ? Math.min(icon.getIntrinsicHeight(), b.height()) : b.height() / 2;
            icon.setBounds(b.centerX() - w / 2, b.centerY() - h / 2, b.centerX() + w / 2, b.centerY() + h / 2);
            icon.draw(canvas);
        }
    }

    @Override
    public int getIntrinsicWidth() {
        return background != null ? background.getIntrinsicWidth() : -1;
    }

    @Override
    public int getIntrinsicHeight() {
        return background != null ? background.getIntrinsicHeight() : -1;
    }

    @Override
    public void setAlpha(int alpha) {
        if (background != null) background.setAlpha(alpha);
        if (icon != null) icon.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        // The background gets no filter, so it keeps its own colours under a tint.
        if (icon != null) icon.setColorFilter(colorFilter);
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }
}
