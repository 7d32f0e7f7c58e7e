package org.telegram.ui.Components;

import android.graphics.Canvas;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.text.TextUtils;

import org.telegram.messenger.AndroidUtilities;

// One line of text drawn straight onto a canvas, vertically centred on a y, cut with an
// ellipsis to a width when asked.
public class Text {

    private final TextPaint paint = new TextPaint(TextPaint.ANTI_ALIAS_FLAG);
    private final CharSequence text;
    private CharSequence shown;

    public Text(CharSequence text, float textSizeDp) {
        this(text, textSizeDp, null);
    }

    public Text(CharSequence text, float textSizeDp, Typeface typeface) {
        this.text = text == null ? "" : text;
        paint.setTextSize(AndroidUtilities.dp(textSizeDp));
        if (typeface != null) paint.setTypeface(typeface);
        shown = this.text;
    }

    // Cuts the text to width pixels; a negative width shows it whole.
    public Text ellipsize(float width) {
        shown = width < 0 ? text : TextUtils.ellipsize(text, paint, width, TextUtils.TruncateAt.END);
        return this;
    }

    public float getWidth() {
        return paint.measureText(shown, 0, shown.length());
    }

    public void draw(Canvas canvas, float x, float cy, int color, float alpha) {
        paint.setColor(color);
        paint.setAlpha((int) (android.graphics.Color.alpha(color) * alpha));
        canvas.drawText(shown, 0, shown.length(), x, cy - (paint.descent() + paint.ascent()) / 2f, paint);
    }
}
