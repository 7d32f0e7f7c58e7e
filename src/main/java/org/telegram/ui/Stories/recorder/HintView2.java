package org.telegram.ui.Stories.recorder;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.view.View;

import org.telegram.messenger.AndroidUtilities;

// A hint bubble with an arrow, shown for a while then hidden. direction: the side the arrow
// points to (0 left, 1 top, 2 right, 3 bottom); the bubble sits at the opposite side of the view.
public class HintView2 extends View {

    public static final long DURATION = 3500;

    private int direction;
    private final TextPaint textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
    private final Paint backgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF bounds = new RectF();
    private final Path path = new Path();
    private CharSequence text;
    private float jointX = .5f, jointOffset;
    private float rounding = AndroidUtilities.dp(8);
    private Runnable onHidden;
    private final Runnable hideRunnable = this::hide;

    public HintView2(Context context, int direction) {
        super(context);
        this.direction = direction;
        textPaint.setTextSize(AndroidUtilities.dp(14));
        textPaint.setColor(0xffffffff);
        backgroundPaint.setColor(0xcc000000);
        setAlpha(0f);
        setVisibility(INVISIBLE);
    }

    public HintView2 setText(CharSequence text) {
        this.text = text;
        setContentDescription(text);
        invalidate();
        return this;
    }

    public HintView2 setRounding(float roundingDp) {
        rounding = AndroidUtilities.dp(roundingDp);
        return this;
    }

    // Whether the corners near the arrow round into it; this bubble keeps plain corners.
    public HintView2 setRoundingWithCornerEffect(boolean effect) {
        return this;
    }

    // Where the arrow stands: x as a part of the width (of the height when the arrow points left or right), moved by offset pixels.
    public HintView2 setJointPx(float x, float offset) {
        jointX = x;
        jointOffset = offset;
        invalidate();
        return this;
    }

    public HintView2 setShadow(float radius, float dx, float dy, int color) {
        backgroundPaint.setShadowLayer(radius, dx, dy, color);
        return this;
    }

    public HintView2 setOnHiddenListener(Runnable listener) {
        onHidden = listener;
        return this;
    }

    public void show() {
        shown = true;
        setVisibility(VISIBLE);
        animate().alpha(1f).setDuration(150).start();
        removeCallbacks(hideRunnable);
        if (duration >= 0) postDelayed(hideRunnable, duration);
    }

    public void hide() {
        shown = false;
        removeCallbacks(hideRunnable);
        animate().alpha(0f).setDuration(150).withEndAction(() -> {
            setVisibility(INVISIBLE);
            if (onHidden != null) onHidden.run();
        }).start();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (text == null) return;
        int maxWidth = getWidth() - getPaddingLeft() - getPaddingRight() - AndroidUtilities.dp(22);
        if (maxWidthPx > 0) maxWidth = Math.min(maxWidth, maxWidthPx);
        if (maxWidth <= 0) return;
        StaticLayout layout = StaticLayout.Builder.obtain(text, 0, text.length(), textPaint, maxWidth).setAlignment(Layout.Alignment.ALIGN_NORMAL).build();
        float width = 0;
        for (int i = 0; i < layout.getLineCount(); i++) width = Math.max(width, layout.getLineWidth(i));
        float bubbleW = width + AndroidUtilities.dp(22), bubbleH = layout.getHeight() + AndroidUtilities.dp(16);
        float arrow = AndroidUtilities.dp(6);
        boolean side = direction == 0 || direction == 2;
        float jointAt = side ? getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom()) * jointX + jointOffset : getPaddingLeft() + (getWidth() - getPaddingLeft() - getPaddingRight()) * jointX + jointOffset;
        float left = side ? (direction == 0 ? arrow : getWidth() - arrow - bubbleW) : Math.max(getPaddingLeft(), Math.min(getWidth() - getPaddingRight() - bubbleW, jointAt - bubbleW / 2f));
        float top = side ? Math.max(getPaddingTop(), Math.min(getHeight() - getPaddingBottom() - bubbleH, jointAt - bubbleH / 2f)) : direction == 3 ? getHeight() - arrow - bubbleH : arrow;
        bounds.set(left, top, left + bubbleW, top + bubbleH);
        path.rewind();
        path.addRoundRect(bounds, rounding, rounding, Path.Direction.CW);
        if (side) {
            float tip = direction == 0 ? bounds.left - arrow : bounds.right + arrow;
            float base = direction == 0 ? bounds.left + 1 : bounds.right - 1;
            path.moveTo(base, jointAt - arrow);
            path.lineTo(tip, jointAt);
            path.lineTo(base, jointAt + arrow);
        } else {
            float tip = direction == 3 ? bounds.bottom + arrow : bounds.top - arrow;
            float base = direction == 3 ? bounds.bottom - 1 : bounds.top + 1;
            path.moveTo(jointAt - arrow, base);
            path.lineTo(jointAt, tip);
            path.lineTo(jointAt + arrow, base);
        }
        path.close();
        canvas.drawPath(path, backgroundPaint);
        canvas.save();
        canvas.translate(bounds.left + AndroidUtilities.dp(11), bounds.top + AndroidUtilities.dp(8));
        layout.draw(canvas);
        canvas.restore();
    }

    private boolean shown;
    private long duration = DURATION;
    private boolean closeButton;
    private int maxWidthPx;

    // Whether the bubble is showing (from show() until hide()).
    public boolean shown() {
        return shown;
    }

    public HintView2 setDirection(int direction) {
        this.direction = direction;
        invalidate();
        return this;
    }

    // Text wraps over lines either way in this bubble.
    public HintView2 setMultilineText(boolean multiline) {
        return this;
    }

    public HintView2 setInnerPadding(float left, float top, float right, float bottom) {
        return this;
    }

    // With a close button, a tap on the bubble hides it.
    public HintView2 setCloseButton(boolean close) {
        closeButton = close;
        setOnClickListener(close ? v -> hide() : null);
        return this;
    }

    // Only the drawn bubble takes touches; the rest of the view lets them through.
    @Override
    public boolean onTouchEvent(android.view.MotionEvent event) {
        return bounds.contains(event.getX(), event.getY()) && super.onTouchEvent(event);
    }

    public HintView2 setTextAlign(android.text.Layout.Alignment alignment) {
        return this;
    }

    // How long the bubble stays; negative keeps it until hidden.
    public HintView2 setDuration(long duration) {
        this.duration = duration;
        return this;
    }

    public HintView2 setMaxWidthPx(int width) {
        maxWidthPx = width;
        return this;
    }

    public android.text.TextPaint getTextPaint() {
        return textPaint;
    }

    // A width that breaks the text into two lines of about equal length.
    public static int cutInFancyHalf(CharSequence text, android.text.TextPaint paint) {
        if (text == null) return 0;
        float full = paint.measureText(text.toString());
        return (int) Math.ceil(full / 2f + paint.measureText("  ") * 2);
    }

    // The text with a line break where it splits into two lines of about equal width.
    public static CharSequence cutInFancyHalfText(CharSequence text, android.text.TextPaint paint) {
        if (text == null) return null;
        String s = text.toString();
        float half = paint.measureText(s) / 2f;
        int best = -1;
        float bestDiff = Float.MAX_VALUE;
        for (int i = s.indexOf(' '); i >= 0; i = s.indexOf(' ', i + 1)) {
            float diff = Math.abs(paint.measureText(s, 0, i) - half);
            if (diff < bestDiff) {
                bestDiff = diff;
                best = i;
            }
        }
        return best < 0 ? text : s.substring(0, best) + "\n" + s.substring(best + 1);
    }
}
