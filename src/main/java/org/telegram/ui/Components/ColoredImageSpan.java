/*
 * Draws a drawable resource as a square glyph inside text. getSize reserves size pixels of width
 * and leaves the line's font metrics as the text's own. draw recolours the icon with SRC_IN,
 * places it at the bottom or centre of the line box, then shifts it by the translate offsets.
 * setSize, setOverrideColor and translate only store values that the next getSize or draw reads.
 */
package org.telegram.ui.Components;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.text.style.ReplacementSpan;

import org.telegram.messenger.ApplicationLoader;

// An icon in text, tinted with the text's colour (or an override colour) unless recolorDrawable
// is off; aligned to the bottom of the line, or centred with ALIGN_CENTER (2).
public class ColoredImageSpan extends ReplacementSpan {

    public static final int ALIGN_BASELINE = 1;
    public static final int ALIGN_CENTER = 2;

    public boolean recolorDrawable = true;
    private final Drawable drawable;
    private final int verticalAlignment;
    private int size;
    private int overrideColor;
    private boolean override;
    private float translateX, translateY;

    public ColoredImageSpan(int drawableRes) {
        this(drawableRes, 0);
    }

    public ColoredImageSpan(int drawableRes, int verticalAlignment) {
        // mutate() gives this span its own drawable state, so the colour filter set in draw does
        // not tint other users of the same resource.
        drawable = ApplicationLoader.applicationContext.getResources().getDrawable(drawableRes).mutate();
        this.verticalAlignment = verticalAlignment;
        // The default width and height are both the icon's intrinsic height; the drawn box is
        // square either way.
        size = drawable.getIntrinsicHeight();
    }

    public void setSize(int size) {
        this.size = size;
    }

    public void setOverrideColor(int color) {
        overrideColor = color;
        override = true;
    }

    public void translate(float x, float y) {
        translateX = x;
        translateY = y;
    }

    @Override
    public int getSize(Paint paint, CharSequence text, int start, int end, Paint.FontMetricsInt fm) {
        // Copying the paint's own metrics keeps the line as tall as the text, so an icon larger
        // than the font overflows the line instead of growing it.
        if (fm != null) {
            paint.getFontMetricsInt(fm);
        }
        return size;
    }

    @Override
    public void draw(Canvas canvas, CharSequence text, int start, int end, float x, int top, int y, int bottom, Paint paint) {
        if (recolorDrawable) {
            drawable.setColorFilter(new PorterDuffColorFilter(override ? overrideColor : paint.getColor(), PorterDuff.Mode.SRC_IN));
        }
        // Every alignment other than ALIGN_CENTER, including the default 0 and ALIGN_BASELINE,
        // puts the icon's bottom on the line's bottom. E.g. top 0, bottom 60, size 40: centred
        // gives 10, otherwise 20.
        int iconTop = verticalAlignment == ALIGN_CENTER ? (top + bottom - size) / 2 : bottom - size;
        // Bounds start at 0,0 and the canvas is moved instead, so restore() undoes the shift for
        // whatever draws next.
        drawable.setBounds(0, 0, size, size);
        canvas.save();
        canvas.translate(x + translateX, iconTop + translateY);
        drawable.draw(canvas);
        canvas.restore();
    }
}
