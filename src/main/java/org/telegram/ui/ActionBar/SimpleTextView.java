/*
 * Draws one line of text itself. onMeasure asks for the full text width and the font's line
 * height, plus padding, within the parent's limits. onDraw cuts the text with an ellipsis to the
 * width it actually got and places it by the horizontal and vertical gravity bits. Setters that
 * change the text, size or typeface request a new layout, while colour and gravity changes only
 * redraw.
 */
package org.telegram.ui.ActionBar;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;

import org.telegram.messenger.AndroidUtilities;

// One line of text drawn by the view itself, ellipsized to its width and placed by its gravity.
// The text is also its content description.
public class SimpleTextView extends View {

    private final TextPaint textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
    private CharSequence text = "";
    private int gravity = Gravity.LEFT | Gravity.TOP;
    private int emojiColor;
    private int drawablePadding;
    private int rightDrawableTopPadding;

    public SimpleTextView(Context context) {
        super(context);
    }

    public void setText(CharSequence value) {
        // Null becomes an empty string, so measuring and drawing never see null; layout is
        // requested because the measured width depends on the text.
        text = value == null ? "" : value;
        setContentDescription(text);
        requestLayout();
        invalidate();
    }

    public CharSequence getText() {
        return text;
    }

    /**
     * Only redraws: gravity moves the text inside the measured size but never changes that size.
     */
    public void setGravity(int gravity) {
        this.gravity = gravity;
        invalidate();
    }

    public void setTypeface(Typeface typeface) {
        textPaint.setTypeface(typeface);
        requestLayout();
    }

    // In dp.
    public void setTextSize(int size) {
        // Converted from dp to pixels here, so callers pass dp, not pixels.
        textPaint.setTextSize(AndroidUtilities.dp(size));
        requestLayout();
    }

    public void setTextColor(int color) {
        textPaint.setColor(color);
        invalidate();
    }

    // The colour of emoji drawn in the text.
    public void setEmojiColor(int color) {
        emojiColor = color;
    }

    public void setDrawablePadding(int padding) {
        drawablePadding = padding;
    }

    public void setRightDrawableTopPadding(int padding) {
        rightDrawableTopPadding = padding;
    }

    public TextPaint getTextPaint() {
        return textPaint;
    }

    public int getTextHeight() {
        Paint.FontMetricsInt metrics = textPaint.getFontMetricsInt();
        // Ascent is negative, so descent - ascent is the full line height, in whole pixels.
        return metrics.descent - metrics.ascent;
    }

    private int getTextWidth() {
        return (int) Math.ceil(textPaint.measureText(text, 0, text.length()));
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = getTextWidth() + getPaddingLeft() + getPaddingRight();
        int height = getTextHeight() + getPaddingTop() + getPaddingBottom();
        // resolveSize keeps the wanted size unless the spec forbids it: AT_MOST caps it and
        // EXACTLY replaces it.
        setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int available = getWidth() - getPaddingLeft() - getPaddingRight();
        // Nothing is drawn when the padding leaves no width or the text is empty.
        if (available <= 0 || text.length() == 0) {
            return;
        }
        // Ellipsized to the width the view actually got rather than the measured wish, so a capped
        // view shows the start of the text and an ellipsis at the end.
        CharSequence shown = TextUtils.ellipsize(text, textPaint, available, TextUtils.TruncateAt.END);
        float width = textPaint.measureText(shown, 0, shown.length());
        float x;
        // The mask keeps only the left, right and centre bits, so START and END reduce to LEFT and
        // RIGHT and the text does not follow right-to-left layout direction.
        int horizontal = gravity & Gravity.HORIZONTAL_GRAVITY_MASK;
        if (horizontal == Gravity.CENTER_HORIZONTAL) {
            x = getPaddingLeft() + (available - width) / 2f;
        } else if (horizontal == Gravity.RIGHT) {
            x = getWidth() - getPaddingRight() - width;
        } else {
            x = getPaddingLeft();
        }
        int textHeight = getTextHeight();
        int room = getHeight() - getPaddingTop() - getPaddingBottom();
        int vertical = gravity & Gravity.VERTICAL_GRAVITY_MASK;
        // TOP and BOTTOM pin the text box to that padding edge, and any other vertical value,
        // including none, centres it. Example: height 40 with no padding and text height 20 puts
        // the box top at 10.
        float top = vertical == Gravity.TOP ? getPaddingTop() : vertical == Gravity.BOTTOM ? getPaddingTop() + room - textHeight : getPaddingTop() + (room - textHeight) / 2f;
        // drawText takes a baseline, so the box top is moved down by the ascent.
        canvas.drawText(shown, 0, shown.length(), x, top - textPaint.getFontMetricsInt().ascent, textPaint);
    }
}
