/*
 * Builds a rounded button from one GradientDrawable background and a centred TextView; every
 * setter edits one of these two in place, so the last call wins. setRound and setNeutral return
 * the button so calls can be chained after construction.
 */
package org.telegram.ui.Stories.recorder;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.ui.ActionBar.Theme;
import org.telegram.ui.Components.LayoutHelper;

// A wide button with a centred bold text, filled with the theme's button colour or plain.
public class ButtonWithCounterView extends FrameLayout {

    private final TextView textView;
    /**
     * Kept as a field so the colour and radius setters can change it after setBackground.
     */
    private final GradientDrawable background = new GradientDrawable();

    public ButtonWithCounterView(Context context, boolean filled, Theme.ResourcesProvider resourcesProvider) {
        super(context);
        background.setCornerRadius(AndroidUtilities.dp(8));
        // Unfilled buttons get colour 0, a fully transparent fill, and use the button colour for
        // their text instead.
        background.setColor(filled ? Theme.getColor(Theme.key_featuredStickers_addButton, resourcesProvider) : 0);
        setBackground(background);
        textView = new TextView(context);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
        textView.setTypeface(AndroidUtilities.bold());
        textView.setTextColor(Theme.getColor(filled ? Theme.key_featuredStickers_buttonText : Theme.key_featuredStickers_addButton, resourcesProvider));
        textView.setGravity(Gravity.CENTER);
        addView(textView, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.MATCH_PARENT, Gravity.CENTER));
    }

    // Rounds the ends fully.
    public ButtonWithCounterView setRound() {
        // At the 48 dp height the gift sheet uses, 24 dp is half the height, so the ends are
        // semicircles.
        background.setCornerRadius(AndroidUtilities.dp(24));
        return this;
    }

    public void setText(CharSequence text, boolean animated) {
        textView.setText(text);
    }

    private boolean loading;

    public ButtonWithCounterView(Context context, Theme.ResourcesProvider resourcesProvider) {
        // Defaults to the filled look.
        this(context, true, resourcesProvider);
    }

    // The plain look of a secondary action.
    public ButtonWithCounterView setNeutral() {
        background.setColor(Theme.getColor(Theme.key_windowBackgroundGray));
        textView.setTextColor(Theme.getColor(Theme.key_windowBackgroundWhiteBlackText));
        return this;
    }

    public void setText(CharSequence text) {
        setText(text, false);
    }

    public void setColor(int color) {
        background.setColor(color);
    }

    public void setTextColor(int color) {
        textView.setTextColor(color);
    }

    // While loading the text fades and the button takes no further taps' work.
    public void setLoading(boolean loading) {
        this.loading = loading;
        // Only the text's alpha and the flag change; the click listener is untouched, so isLoading
        // is what a caller can check.
        textView.setAlpha(loading ? 0.5f : 1f);
    }

    public boolean isLoading() {
        return loading;
    }

    // The button as wide as its text (with the padding) instead of its parent.
    public void setUseWrapContent(boolean wrap) {
        // Only the text view's width changes; the background sits on this frame, so its width
        // follows this view's own layout params.
        textView.setLayoutParams(LayoutHelper.createFrame(wrap ? LayoutHelper.WRAP_CONTENT : LayoutHelper.MATCH_PARENT, LayoutHelper.MATCH_PARENT, Gravity.CENTER));
    }

    public void setRoundRadius(int radiusDp) {
        background.setCornerRadius(AndroidUtilities.dp(radiusDp));
    }
}
