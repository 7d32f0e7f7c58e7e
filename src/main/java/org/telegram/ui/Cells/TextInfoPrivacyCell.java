/*
 * A gray explanatory note under a section, or only a small gap when there is no text. setText
 * switches between the two.
 */
package org.telegram.ui.Cells;

import android.content.Context;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.LocaleController;
import org.telegram.ui.ActionBar.Theme;
import org.telegram.ui.Components.LayoutHelper;

// The gap after a section, with the section's explanation in gray when there is one.
public class TextInfoPrivacyCell extends FrameLayout {

    private final TextView textView;

    public TextInfoPrivacyCell(Context context, Theme.ResourcesProvider resourcesProvider) {
        super(context);
        textView = new TextView(context);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
        textView.setTextColor(Theme.getColor(Theme.key_windowBackgroundWhiteGrayText4, resourcesProvider));
        textView.setGravity(LocaleController.isRTL ? Gravity.RIGHT : Gravity.LEFT);
        addView(textView, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT, Gravity.TOP, 21, 10, 21, 17));
    }

    public void setText(CharSequence text) {
        textView.setText(text);
        // Only null hides the text; an empty string still shows an empty text view with its
        // margins. With null the row is held to at least dp(12) tall; with text the minimum is 0
        // and the text's own height decides.
        textView.setVisibility(text == null ? GONE : VISIBLE);
        setMinimumHeight(text == null ? AndroidUtilities.dp(12) : 0);
    }

    public TextView getTextView() {
        return textView;
    }
}
