/*
 * The constructor reads the Done style and shape from SharedSettings once, so a settings change
 * reaches only buttons built after it; it also loads its own mutable copy of the icon. setActive
 * enables or disables the view and drives a BoolAnimator. Each animator step calls
 * onFactorChanged, which tells the parent SimpleActionBar; the bar reads getVisibleFactor for the
 * current value and getTargetVisibleFactor for the end value. The button measures to a fixed 46dp
 * height and the width from getButtonWidth, and paints its pill or circle only in the Accent
 * style. updateColors has to be called again when the bar's colours change.
 */
package org.telegram.ui.ActionBar;

import static org.telegram.messenger.AndroidUtilities.dp;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.text.TextPaint;
import android.view.View;

import androidx.core.content.ContextCompat;

import me.vkryl.android.animator.BoolAnimator;
import me.vkryl.android.animator.FactorAnimator;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.R;
import org.telegram.ui.Components.CubicBezierInterpolator;
import org.telegram.utils.settings.SharedSettings;

/**
 * The bar's Done button, in the style and shape the header settings chose: Accent fills it with
 * the accent colour, Glass leaves its background to the bar's glass; Icon shows the icon in a
 * circle, Text the name in a pill. It shows while active and hides, animated, while not.
 */
public class SimpleActionBarDoneButton extends View implements FactorAnimator.Target {

    public enum Style {
        ACCENT,
        GLASS
    }

    public enum Shape {
        ICON,
        TEXT
    }

    private final SimpleActionBar parentBar;
    private final Style style;
    private final Shape shape;
    private final Drawable icon;
    private final CharSequence name;
    private final TextPaint textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
    private final Paint backgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF rect = new RectF();
    private final BoolAnimator activeAnimator = new BoolAnimator(0, this, CubicBezierInterpolator.EASE_OUT_QUINT, SimpleActionBar.DURATION);

    public SimpleActionBarDoneButton(Context context, SimpleActionBar parentBar, int iconRes, CharSequence name) {
        super(context);
        this.parentBar = parentBar;
        this.style = SharedSettings.headerDoneButtonStyle.get();
        this.shape = SharedSettings.headerDoneButtonShape.get();
        this.name = name;
        this.icon = loadIcon(context, iconRes);
        textPaint.setTextSize(dp(15));
        textPaint.setTypeface(AndroidUtilities.bold());
        setContentDescription(name);
        // The animator starts at 0, but this sets it to true without animation, so a new button is
        // fully shown at once.
        activeAnimator.setValue(true, false);
        updateColors();
    }

    // An id that names no drawable gives the plain Done icon, so the Icon shape always shows one.
    private static Drawable loadIcon(Context context, int iconRes) {
        Drawable drawable = null;
        try {
            // An id of 0 skips the lookup, and an id that names no drawable throws
            // NotFoundException, which is caught; both cases fall back to ic_ab_done.
            drawable = iconRes != 0 ? ContextCompat.getDrawable(context, iconRes) : null;
        } catch (Resources.NotFoundException ignore) {
        }
        if (drawable == null) {
            drawable = ContextCompat.getDrawable(context, R.drawable.ic_ab_done);
        }
        // mutate() gives this button its own drawable state, so the colour filter set in
        // updateColors doesn't tint other users of the same resource.
        return drawable.mutate();
    }

    public void setActive(boolean active, boolean animated) {
        // Disabling the view while inactive stops clicks on a button that is hidden or fading out.
        setEnabled(active);
        // Animates only when the caller asks for it and the bar allows animations; otherwise the
        // value is set without animation.
        activeAnimator.setValue(active, animated && parentBar.isAnimationsAllowed());
        // Notifies the bar right away and requests its layout, on top of the per-step notices sent
        // from onFactorChanged.
        parentBar.onDoneButtonFactorChanged();
        parentBar.requestLayout();
    }

    // Glass buttons leave their background to the bar's glass.
    public boolean drawsGlass() {
        return style == Style.GLASS;
    }

    public float getVisibleFactor() {
        return activeAnimator.getFloatValue();
    }

    public float getTargetVisibleFactor() {
        // The end value of the animation, 0 or 1, as opposed to the value partway through that
        // getVisibleFactor gives.
        return activeAnimator.getValue() ? 1f : 0f;
    }

    public int getButtonWidth() {
        if (shape == Shape.ICON) {
            return dp(46);
        }
        // Text shape: the text width rounded up plus 32dp of side room, but never below the 46dp
        // icon size. Example: text 40dp wide gives 72dp; text 10dp wide gives 42dp, which is
        // raised to 46dp.
        return Math.max(dp(46), (int) Math.ceil(textPaint.measureText(name, 0, name.length())) + dp(32));
    }

    public void updateColors() {
        int accent = Theme.getColor(Theme.key_featuredStickers_addButton, parentBar.resourcesProvider);
        // Accent draws the content in the button-text colour on an accent fill; Glass draws the
        // content itself in the accent colour, because no fill is painted.
        int content = style == Style.ACCENT ? Theme.getColor(Theme.key_featuredStickers_buttonText, parentBar.resourcesProvider) : accent;
        backgroundPaint.setColor(accent);
        textPaint.setColor(content);
        // SRC_IN keeps the icon's shape and alpha but replaces its colour with content.
        icon.setColorFilter(new PorterDuffColorFilter(content, PorterDuff.Mode.SRC_IN));
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Ignores the parent's measure specs and always asks for the button width by 46dp.
        setMeasuredDimension(getButtonWidth(), dp(46));
    }

    @Override
    public void onFactorChanged(int id, float factor, float fraction, FactorAnimator callee) {
        // Each step of activeAnimator is passed on to the bar, which reads the new value from
        // getVisibleFactor.
        parentBar.onDoneButtonFactorChanged();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        rect.set(0, 0, getWidth(), getHeight());
        if (style == Style.ACCENT) {
            // A radius of half the height makes a pill; at the Icon shape's 46 by 46dp it becomes
            // a circle.
            canvas.drawRoundRect(rect, rect.height() / 2f, rect.height() / 2f, backgroundPaint);
        }
        if (shape == Shape.ICON) {
            int w = icon.getIntrinsicWidth(), h = icon.getIntrinsicHeight();
            // Centres the icon at its intrinsic size, without scaling it.
            int left = (getWidth() - w) / 2, top = (getHeight() - h) / 2;
            icon.setBounds(left, top, left + w, top + h);
            icon.draw(canvas);
        } else {
            Paint.FontMetrics metrics = textPaint.getFontMetrics();
            float x = (getWidth() - textPaint.measureText(name, 0, name.length())) / 2f;
            // Baseline that centres the text box vertically; ascent is negative, so subtracting it
            // moves from the box top down to the baseline. Example: height 46px, ascent -14 and
            // descent 4 give (46 - 18) / 2 + 14 = 28.
            float y = (getHeight() - (metrics.descent - metrics.ascent)) / 2f - metrics.ascent;
            canvas.drawText(name, 0, name.length(), x, y, textPaint);
        }
    }
}
