/*
 * Draws one line of text and animates each change of it. setText keeps the previous text as
 * oldText and drives progress from 0 to 1 with a ValueAnimator; onDraw draws the old line fading
 * and sliding away and the new line fading in from the other side, both vertically centred and
 * placed by horizontal gravity. Spanned text goes through a one-line StaticLayout, plain text
 * through drawText. With ellipsizeByGradient, text too wide for the view is drawn into a layer
 * whose right edge is erased by a gradient. AnimatedTextDrawable draws its text without animation,
 * by the same gravity rules.
 */
package org.telegram.ui.Components;

import android.animation.TimeInterpolator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;

import org.telegram.messenger.AndroidUtilities;

/**
 * One line of text that changes animated: the old text moves out and fades while the new one moves
 * in. The text is also its content description.
 */
public class AnimatedTextView extends View {

    private final TextPaint textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
    /**
     * When true, the slide distance is positive: the new text starts below and rises into place
     * while the old one rises out; false mirrors this.
     */
    private final boolean moveDown;
    private CharSequence text = "", oldText;
    private int gravity = Gravity.LEFT | Gravity.CENTER_VERTICAL;
    private boolean ellipsizeByGradient;
    private float moveAmplitude = .3f;
    private long startDelay, duration = 320;
    private TimeInterpolator interpolator = CubicBezierInterpolator.EASE_OUT_QUINT;
    /**
     * 0 when a change starts and 1 when settled; it is the new text's alpha factor, and 1 minus it
     * is the old text's.
     */
    private float progress = 1f;
    private ValueAnimator animator;
    /**
     * With DST_OUT, wherever this paint draws, the layer beneath is erased in proportion to the
     * paint's alpha.
     */
    private final Paint fadePaint = new Paint();

    public AnimatedTextView(Context context, boolean moveDown, boolean splitByWords, boolean preserveIndex) {
        super(context);
        this.moveDown = moveDown;
        fadePaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OUT));
    }

    // In px.
    public void setTextSize(float size) {
        textPaint.setTextSize(size);
        invalidate();
    }

    public void setTypeface(Typeface typeface) {
        textPaint.setTypeface(typeface);
        invalidate();
    }

    public void setTextColor(int color) {
        textPaint.setColor(color);
        invalidate();
    }

    public void setGravity(int gravity) {
        this.gravity = gravity;
        invalidate();
    }

    // Text wider than the view fades out at its end instead of being cut.
    public void setEllipsizeByGradient(boolean value) {
        ellipsizeByGradient = value;
        invalidate();
    }

    // How far, as a part of the height, texts move; and when and how long they move.
    public void setAnimationProperties(float moveAmplitude, long startDelay, long duration, TimeInterpolator interpolator) {
        this.moveAmplitude = moveAmplitude;
        this.startDelay = startDelay;
        this.duration = duration;
        this.interpolator = interpolator;
    }

    public void setText(CharSequence value, boolean animated) {
        value = value == null ? "" : value;
        // Equal text, with null counted as empty, returns early, so no animation restarts and the
        // content description stays as it is.
        if (TextUtils.equals(text, value)) {
            return;
        }
        // Cancelling before oldText is reassigned means a change in the middle of an animation
        // starts a fresh fade from the current text, dropping the text that was fading out.
        if (animator != null) {
            animator.cancel();
            animator = null;
        }
        oldText = text;
        text = value;
        setContentDescription(text);
        if (!animated) {
            oldText = null;
            progress = 1f;
            invalidate();
            return;
        }
        // Progress is set to 0 before start, so during the start delay the old text shows fully
        // and the new one is invisible.
        progress = 0f;
        animator = ValueAnimator.ofFloat(0f, 1f);
        animator.setStartDelay(startDelay);
        animator.setDuration(duration);
        animator.setInterpolator(interpolator);
        animator.addUpdateListener(a -> {
            progress = (float) a.getAnimatedValue();
            // Clearing oldText at the end makes later draws skip it.
            if (progress >= 1f) {
                oldText = null;
            }
            invalidate();
        });
        animator.start();
    }

    private void drawLine(Canvas canvas, CharSequence line, float alpha, float dy) {
        // A null or empty line, or one fully faded, draws nothing.
        if (line == null || line.length() == 0 || alpha <= 0f) {
            return;
        }
        if (line instanceof android.text.Spanned) {
            drawSpanned(canvas, line, alpha, dy);
            return;
        }
        float width = textPaint.measureText(line, 0, line.length());
        int horizontal = gravity & Gravity.HORIZONTAL_GRAVITY_MASK;
        // The line starts at the left edge, is centred, or sits flush right. drawText clamps x at
        // 0, so text wider than the view starts at the left edge.
        float x = horizontal == Gravity.CENTER_HORIZONTAL ? (getWidth() - width) / 2f : horizontal == Gravity.RIGHT ? getWidth() - width : 0;
        Paint.FontMetrics metrics = textPaint.getFontMetrics();
        // Centres the ascent-to-descent box and converts to a baseline; height 40, ascent -15 and
        // descent 5 give (40 - 20) / 2 + 15 = 25, before dy.
        float y = (getHeight() - (metrics.descent - metrics.ascent)) / 2f - metrics.ascent + dy;
        int wasAlpha = textPaint.getAlpha();
        // Scales the paint's own alpha and restores it afterwards, so the text colour's alpha is
        // unchanged between draws.
        textPaint.setAlpha((int) (wasAlpha * alpha));
        canvas.drawText(line, 0, line.length(), Math.max(0, x), y, textPaint);
        textPaint.setAlpha(wasAlpha);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int width = getWidth();
        // Only the new text is measured to decide whether to fade.
        boolean fade = ellipsizeByGradient && textPaint.measureText(text, 0, text.length()) > width;
        // A separate layer is needed so that the DST_OUT rectangle erases only the text drawn in
        // it, not what lies behind the view.
        int save = fade ? canvas.saveLayer(0, 0, width, getHeight(), null) : canvas.save();
        canvas.clipRect(0, 0, width, getHeight());
        // Slide distance in px; height 40 with amplitude 0.3 gives 12.
        float move = getHeight() * moveAmplitude * (moveDown ? 1 : -1);
        // The old text moves from offset 0 to -move as it fades, and the new text comes from +move
        // to 0 as it appears.
        drawLine(canvas, oldText, 1f - progress, -move * progress);
        drawLine(canvas, text, progress, move * (1f - progress));
        if (fade) {
            int fadeWidth = AndroidUtilities.dp(16);
            // Runs from transparent at width - 16dp to opaque black at the right edge, so the text
            // fades out over the last 16dp.
            fadePaint.setShader(new LinearGradient(width - fadeWidth, 0, width, 0, 0, 0xff000000, Shader.TileMode.CLAMP));
            canvas.drawRect(width - fadeWidth, 0, width, getHeight(), fadePaint);
        }
        // Restoring to the saved count also composites the layer when one was made.
        canvas.restoreToCount(save);
    }

    public void setText(CharSequence value) {
        setText(value, true);
    }

    // Text with spans (images, colours, loading bars) is laid out so that they draw.
    private void drawSpanned(Canvas canvas, CharSequence line, float alpha, float dy) {
        // A width of twice the screen width (at least 1) avoids wrapping for most lines, and
        // setMaxLines(1) keeps only the first line; drawing through a layout lets spans draw.
        android.text.StaticLayout layout = android.text.StaticLayout.Builder.obtain(line, 0, line.length(), textPaint, Math.max(1, AndroidUtilities.displaySize.x * 2)).setMaxLines(1).build();
        float width = layout.getLineWidth(0);
        int horizontal = gravity & Gravity.HORIZONTAL_GRAVITY_MASK;
        float x = horizontal == Gravity.CENTER_HORIZONTAL ? (getWidth() - width) / 2f : horizontal == Gravity.RIGHT ? getWidth() - width : 0;
        // Centres by the layout's whole height rather than by font metrics.
        float y = (getHeight() - layout.getHeight()) / 2f + dy;
        int wasAlpha = textPaint.getAlpha();
        // The layout draws with this same paint, so the alpha change reaches it.
        textPaint.setAlpha((int) (wasAlpha * alpha));
        canvas.save();
        canvas.translate(Math.max(0, x), y);
        layout.draw(canvas);
        canvas.restore();
        textPaint.setAlpha(wasAlpha);
    }

    // The text of an AnimatedTextView as a drawable, drawn into its bounds by gravity.
    public static class AnimatedTextDrawable extends android.graphics.drawable.Drawable {

        private final TextPaint paint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        private CharSequence text = "";
        private int gravity = Gravity.LEFT;

        public AnimatedTextDrawable(boolean splitByWords, boolean preserveIndex, boolean startFromEnd) {
        }

        public void setAnimationProperties(float moveAmplitude, long startDelay, long duration, TimeInterpolator interpolator) {
        }

        public void setTextSize(float size) {
            paint.setTextSize(size);
        }

        public void setGravity(int gravity) {
            this.gravity = gravity;
        }

        public void setTextColor(int color) {
            paint.setColor(color);
            invalidateSelf();
        }

        public void cancelAnimation() {
        }

        public void setText(CharSequence text, boolean animated) {
            this.text = text == null ? "" : text;
            invalidateSelf();
        }

        @Override
        public void draw(Canvas canvas) {
            android.graphics.Rect b = getBounds();
            float width = paint.measureText(text, 0, text.length());
            int horizontal = gravity & Gravity.HORIZONTAL_GRAVITY_MASK;
            // The x position follows the same gravity rules as the view, but is measured within
            // the drawable's bounds and is not clamped.
            float x = horizontal == Gravity.CENTER_HORIZONTAL ? b.centerX() - width / 2f : horizontal == Gravity.RIGHT ? b.right - width : b.left;
            // Puts the middle of the ascent-to-descent box on the bounds' centre; ascent -15 and
            // descent 5 put the baseline 5px below the centre.
            float y = b.centerY() - (paint.descent() + paint.ascent()) / 2f;
            canvas.drawText(text, 0, text.length(), x, y, paint);
        }

        @Override
        public void setAlpha(int alpha) {
            paint.setAlpha(alpha);
        }

        @Override
        public void setColorFilter(android.graphics.ColorFilter colorFilter) {
            paint.setColorFilter(colorFilter);
        }

        @Override
        public int getOpacity() {
            return android.graphics.PixelFormat.TRANSLUCENT;
        }
    }
}
