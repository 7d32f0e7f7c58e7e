package org.telegram.ui.Stories.recorder;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.text.TextPaint;
import android.text.TextUtils;
import android.view.View;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.ui.ActionBar.Theme;
import org.telegram.ui.Components.ScaleStateListAnimator;

// A filled button with a centred label; while loading it shows a spinner instead of the label
// and takes no taps. Disabled, it is drawn faded.
public class ButtonWithCounterView extends View {

    private final Paint backgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint spinnerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final TextPaint textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
    private final RectF rect = new RectF();
    private CharSequence text;
    private float radius;
    private boolean loading;

    public ButtonWithCounterView(Context context, Theme.ResourcesProvider resourcesProvider) {
        super(context);
        backgroundPaint.setColor(Theme.getColor(Theme.key_featuredStickers_addButton, resourcesProvider));
        textPaint.setColor(Theme.getColor(Theme.key_featuredStickers_buttonText, resourcesProvider));
        textPaint.setTextSize(AndroidUtilities.dp(14));
        textPaint.setTypeface(AndroidUtilities.bold());
        spinnerPaint.setStyle(Paint.Style.STROKE);
        spinnerPaint.setStrokeWidth(AndroidUtilities.dp(2));
        spinnerPaint.setStrokeCap(Paint.Cap.ROUND);
        radius = AndroidUtilities.dp(8);
        ScaleStateListAnimator.apply(this, .02f, 1.2f);
    }

    // Fully rounded ends.
    public ButtonWithCounterView setRound() {
        radius = -1;
        invalidate();
        return this;
    }

    public void setText(CharSequence text) {
        this.text = text;
        setContentDescription(text);
        invalidate();
    }

    // For the start driver and accessibility: the label it shows.
    public CharSequence getText() {
        return text;
    }

    public void setColor(int color) {
        backgroundPaint.setColor(color);
        invalidate();
    }

    public void setTextColor(int color) {
        textPaint.setColor(color);
        invalidate();
    }

    public void setLoading(boolean loading) {
        if (this.loading == loading) return;
        this.loading = loading;
        invalidate();
    }

    public boolean isLoading() {
        return loading;
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        invalidate();
    }

    @Override
    public boolean performClick() {
        return !loading && super.performClick();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int height = MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.UNSPECIFIED ? AndroidUtilities.dp(48) : MeasureSpec.getSize(heightMeasureSpec);
        setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), height);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        rect.set(0, 0, getWidth(), getHeight());
        float r = radius < 0 ? getHeight() / 2f : radius;
        int alpha = isEnabled() ? 255 : 128;
        backgroundPaint.setAlpha(alpha);
        canvas.drawRoundRect(rect, r, r, backgroundPaint);
        if (loading) {
            float size = AndroidUtilities.dp(9);
            spinnerPaint.setColor(textPaint.getColor());
            float angle = (System.currentTimeMillis() % 1000) * 360f / 1000f;
            rect.set(getWidth() / 2f - size, getHeight() / 2f - size, getWidth() / 2f + size, getHeight() / 2f + size);
            canvas.drawArc(rect, angle, 270, false, spinnerPaint);
            postInvalidateOnAnimation();
        } else if (text != null) {
            textPaint.setAlpha(alpha);
            CharSequence shown = TextUtils.ellipsize(text, textPaint, getWidth() - AndroidUtilities.dp(24), TextUtils.TruncateAt.END);
            float width = textPaint.measureText(shown, 0, shown.length());
            float y = getHeight() / 2f - (textPaint.descent() + textPaint.ascent()) / 2f;
            canvas.drawText(shown, 0, shown.length(), (getWidth() - width) / 2f, y, textPaint);
        }
    }
}
