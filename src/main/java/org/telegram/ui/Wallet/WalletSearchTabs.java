/*
 * A header bar that swaps a tabs view for a single-line search field with an animated transition,
 * and draws its own round search/close button. Tapping the button calls setOpen, which cancels any
 * running animation, reports the new state through onOpen, and animates progress from its current
 * value to 0 or 1. Each frame sends progress to onProgress, fades and narrows the tabs, slides and
 * fades in the field, and redraws the button. Every text change goes straight to onSearch.
 * onDetachedFromWindow snaps all view state to the value of open.
 */
package org.telegram.ui.Wallet;

import static org.telegram.messenger.AndroidUtilities.dp;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.text.Editable;
import android.text.TextPaint;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.FrameLayout;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.LocaleController;
import org.telegram.messenger.R;
import org.telegram.messenger.Utilities;
import org.telegram.ui.ActionBar.Theme;
import org.telegram.ui.ActionBar.ThemeBind;
import org.telegram.ui.Components.CubicBezierInterpolator;
import org.telegram.ui.Components.EditTextBoldCursor;
import org.telegram.ui.Components.LayoutHelper;

public class WalletSearchTabs extends FrameLayout {

    public final View tabs;
    public final EditTextBoldCursor field;
    /**
     * Plain View that only supplies the click target and the selector ripple; its magnifier/cross
     * icon and backing pill are painted by drawButton from onDraw.
     */
    public final View button;

    public final Theme.ResourcesProvider resourcesProvider;

    public final Utilities.Callback<Boolean> onOpen;
    public final Utilities.Callback<Float> onProgress;

    public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final TextPaint textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
    public final RectF rect = new RectF();

    public WalletSearchTabs(Context context, View tabs, Theme.ResourcesProvider resourcesProvider, Utilities.Callback<Boolean> onOpen, Utilities.Callback<String> onSearch, Utilities.Callback<Float> onProgress) {
        super(context);

        this.tabs = tabs;
        this.resourcesProvider = resourcesProvider;
        this.onOpen = onOpen;
        this.onProgress = onProgress;

        // FrameLayout skips onDraw by default; without this the button icon and the pill would
        // never be painted.
        setWillNotDraw(false);

        addView(tabs, LayoutHelper.createFrame(LayoutHelper.WRAP_CONTENT, 40, Gravity.TOP | Gravity.LEFT));

        int tc = Theme.key_windowBackgroundWhiteBlackText;
        field = new EditTextBoldCursor(context);
        field.setSingleLine(true);
        field.setTextSize(15);
        ThemeBind.textColor(field, tc, resourcesProvider);
        ThemeBind.hintTextColor(field, Theme.key_windowBackgroundWhiteHintText, resourcesProvider);
        ThemeBind.cursorColor(field, tc, resourcesProvider);
        field.setHint(LocaleController.getString(R.string.WalletSearchGifts));
        field.setBackground(null);
        field.setPadding(0, 0, 0, 0);
        field.setGravity(Gravity.CENTER_VERTICAL);
        field.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        // The field stays hidden and disabled until setOpen(true), so it takes no focus or input
        // while the tabs are shown.
        field.setVisibility(INVISIBLE);
        field.setEnabled(false);
        // The search action only hides the keyboard, because the text watcher has already
        // delivered the query.
        field.setOnEditorActionListener((textView, i, keyEvent) -> {
            if (i == EditorInfo.IME_ACTION_SEARCH) {
                AndroidUtilities.hideKeyboard(field);
                return true;
            }
            return false;
        });
        field.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {}
            // Fires on every edit, including the setText("") in setOpen(false), so closing reports
            // an empty query to onSearch.
            @Override public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) { onSearch.run(charSequence.toString()); }
            @Override public void afterTextChanged(Editable editable) {}
        });
        // The 40dp left margin leaves room for the second magnifier that drawButton paints at
        // dp(22), and the 44dp right margin clears the 40dp button.
        addView(field, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, 40, Gravity.TOP, 40, 0, 44, 0));

        button = new View(context);
        button.setContentDescription(LocaleController.getString(R.string.Search));
        ThemeBind.selectorBackground(button, Theme.createSelectorDrawable(Theme.getColor(Theme.key_listSelector, resourcesProvider), 1), null, ThemeBind.of(Theme.key_listSelector), resourcesProvider);
        button.setOnClickListener(v -> {
            setOpen(!open);
        });
        addView(button, LayoutHelper.createFrame(40, 40, Gravity.TOP | Gravity.RIGHT));
    }

    public boolean open;
    /**
     * 0 means closed and 1 means open; in-between values occur only while the animator runs.
     */
    public float progress;
    public boolean isOpen() {
        return open;
    }

    public float buttonVisibility = 1.0f;
    /**
     * Combined with progress in onDraw, so the button still draws while open even if this is 0;
     * GONE at 0 also stops clicks.
     */
    public void setButtonVisibility(float buttonVisibility) {
        if (this.buttonVisibility == buttonVisibility) return;
        this.buttonVisibility = buttonVisibility;
        button.setVisibility(buttonVisibility > 0 ? View.VISIBLE : View.GONE);
        invalidate();
    }

    /**
     * Set when the keyboard is hidden mid-animation, so onAnimationEnd does not reopen it; each
     * setOpen call resets it.
     */
    public boolean keyboardDismissed;
    public void dismissKeyboard() {
        if (!open) return;
        keyboardDismissed = true;
        AndroidUtilities.hideKeyboard(field);
        field.clearFocus();
    }

    public void setOpen(boolean open) {
        if (this.open == open) return;
        this.open = open;
        keyboardDismissed = false;

        // The field is cleared before cancel, so the old animator's onAnimationEnd sees animator
        // != animation and skips its end-state work.
        ValueAnimator oldAnimator = animator;
        if (oldAnimator != null) {
            animator = null;
            oldAnimator.cancel();
        }

        field.setEnabled(open);
        // Made visible in both directions so the field can fade out when closing; onAnimationEnd
        // hides it afterwards.
        field.setVisibility(VISIBLE);
        button.setContentDescription(LocaleController.getString(open ? R.string.Close : R.string.Search));

        if (!open) {
            AndroidUtilities.hideKeyboard(field);
            field.clearFocus();
            field.setText("");
        }
        onOpen.run(open);

        // Starts from the current progress, so reversing halfway continues from where the bar is
        // instead of jumping.
        animator = ValueAnimator.ofFloat(progress, open ? 1f : 0f);
        animator.setDuration(open ? 380 : 300);
        animator.setInterpolator(open ? CubicBezierInterpolator.EASE_OUT_QUINT : CubicBezierInterpolator.EASE_OUT_QUINT);
        tabs.setVisibility(VISIBLE);
        animator.addUpdateListener(anm -> {
            progress = (float) anm.getAnimatedValue();
            onProgress.run(progress);
            // The tabs fade between progress .05 and .45, while the field fades in between .30 and
            // .90. At progress .25, t = .5 and smooth gives .5, so the tabs are at half alpha and
            // the field is still fully transparent.
            tabs.setAlpha(1f - smooth(.05f, .45f, progress));
            tabs.setScaleX(1 - .06f * progress);
            field.setAlpha(smooth(.30f, .90f, progress));
            // At progress 0 the field sits width minus 80dp to the right, so it starts near the
            // button, and it slides to 0 at progress 1.
            field.setTranslationX((1f - progress) * Math.max(0, getWidth() - dp(80)));
            invalidate();
        });
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                if (animator == animation) {
                    animator = null;
                    // open here is the captured parameter, so the end state matches the direction
                    // this animator was started for.
                    tabs.setVisibility(open ? INVISIBLE : VISIBLE);
                    field.setVisibility(open ? VISIBLE : INVISIBLE);

                    if (open && !keyboardDismissed) {
                        field.requestFocus();
                        AndroidUtilities.showKeyboard(field);
                    }
                }
            }
        });
        animator.start();
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // size the tabs to fit both labels, leaving room for the search button
        textPaint.setTextSize(dp(14));
        textPaint.setTypeface(AndroidUtilities.bold());
        // 62dp of padding plus both labels measured at 14dp bold.
        int width = (
            dp(62) +
            (int) Math.ceil(textPaint.measureText(LocaleController.getString(R.string.WalletTransactions))) +
            (int) Math.ceil(textPaint.measureText(LocaleController.getString(R.string.WalletCollectibles)))
        );
        width = Math.min(width, Math.max(0, MeasureSpec.getSize(widthMeasureSpec) - dp(48)));
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) tabs.getLayoutParams();
        lp.width = width;
        // Centers the tabs but never lets them reach into the 48dp kept for the button. With a
        // 360dp parent and 200dp tabs, centering gives 80 and the limit is 112, so the margin is
        // 80. With 300dp tabs, centering gives 30 and the limit is 12, so the margin is 12.
        lp.leftMargin = Math.max(0, Math.min((MeasureSpec.getSize(widthMeasureSpec) - width) / 2, MeasureSpec.getSize(widthMeasureSpec) - dp(48) - width));
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The button is drawn while it is visible or the bar is open. Below 1 it is faded through
        // a layer and scaled from 0.8 up to 1 around the button's center.
        float drawingState = Math.max(buttonVisibility, progress);
        if (drawingState <= 0) return;

        if (drawingState < 1f) {
            canvas.saveLayerAlpha(0, 0, getWidth(), getHeight(), Math.round(255 * drawingState));
            canvas.scale(
                drawingState * 0.2f + (1f - 0.2f),
                drawingState * 0.2f + (1f - 0.2f),
                getWidth() - dp(40) / 2f,
                dp(40) / 2f
            );
        }
        drawButton(canvas);
        if (drawingState < 1f) {
            canvas.restore();
        }
    }

    public final void drawButton(Canvas canvas) {

        float d = dp(40);
        final float x = getWidth() - d / 2f;
        final float y = d / 2f;

        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Theme.getColor(Theme.key_windowBackgroundWhite, resourcesProvider));
        // At progress 0 the rect is just the 40dp square, drawn as a circle. It grows leftward to
        // the full width at 1, forming the search pill behind the field.
        rect.set((getWidth() - d) * (1f - progress), 0, getWidth(), d);
        canvas.drawRoundRect(rect, d / 2f, d / 2f, paint);

        paint.setColor(Theme.getColor(Theme.key_windowBackgroundWhiteBlackText, resourcesProvider));
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(dp(1.9f));
        paint.setStrokeCap(Paint.Cap.ROUND);

        // o morphs the magnifier into a cross. The circle shrinks and shifts to center, the handle
        // runs from 2.6..6.5dp at o=0 to -5..5dp at o=1, and the opposite diagonal grows from
        // nothing to complete the X.
        float o = smooth(.08f, .85f, progress);

        float r1 = dp(6) * (1 - o);
        // The .3 threshold skips shapes too small to be seen.
        if (r1 > .3f) {
            canvas.drawCircle(
                x - dp(1.5f) * (1 - o),
                y - dp(1.5f) * (1 - o),
                r1,
                paint
            );
        }

        float l1 = dp(2.6f) * (1 - o) - dp(5) * o, l2 = dp(6.5f) * (1 - o) + dp(5) * o;
        canvas.drawLine(
            x + l1,
            y + l1,
            x + l2,
            y + l2,
            paint
        );

        float ld = dp(5) * o;
        if (ld > .3f) {
            canvas.drawLine(
                x + ld, y - ld,
                x - ld, y + ld,
                paint
            );
        }

        // A second magnifier inside the pill uses the same alpha curve and slide as the field, so
        // it travels with the field and rests at 22dp when fully open.
        paint.setAlpha(Math.round(255 * smooth(.30f, .90f, progress)));
        float vx = dp(22) + (1f - progress) * Math.max(0, getWidth() - dp(80)), vy = d / 2f;
        canvas.drawCircle(vx - dp(1), vy - dp(1), dp(5), paint);
        canvas.drawLine(vx + dp(3), vy + dp(3), vx + dp(7), vy + dp(7), paint);
        paint.setAlpha(255);
    }

    // smoothstep of x between min and max
    public static float smooth(float min, float max, float x) {
        float t = Math.max(0, Math.min(1, (x - min) / (max - min)));
        return t*t*(3f - 2*t);
    }

    public ValueAnimator animator;
    @Override
    public void onDetachedFromWindow() {
        ValueAnimator oldAnimator = animator;
        if (oldAnimator != null) {
            animator = null;
            oldAnimator.cancel();
        }
        // A canceled animation may leave values halfway, so every property is set to the
        // listener's end values; .94 is 1 - .06 at full progress.
        progress = open ? 1f : 0f;
        onProgress.run(progress);
        tabs.setAlpha(open ? 0f : 1f);
        tabs.setScaleX(open ? .94f : 1f);
        tabs.setVisibility(open ? INVISIBLE : VISIBLE);
        field.setAlpha(open ? 1f : 0f);
        field.setTranslationX(0);
        field.setVisibility(open ? VISIBLE : INVISIBLE);
        super.onDetachedFromWindow();
    }
}
