/*
 * reveal marks every TextStyleSpan in the current Spanned text as revealed and then sets the same
 * text again, so the view lays out and draws anew. A click calls reveal only while
 * allowClickSpoilers is true.
 */
package org.telegram.ui.Components.spoilers;

import android.content.Context;
import android.text.Spanned;
import android.widget.TextView;

import org.telegram.ui.ActionBar.Theme;
import org.telegram.ui.Components.TextStyleSpan;

// A text view whose spoiler runs stay hidden until reveal(), or until a tap when allowed.
public class SpoilersTextView extends TextView {

    /**
     * Read at each click, so it can be switched later. The one-argument constructor sets it true.
     */
    public boolean allowClickSpoilers = true;

    public SpoilersTextView(Context context) {
        this(context, true, null);
    }

    public SpoilersTextView(Context context, boolean revealOnClick, Theme.ResourcesProvider resourcesProvider) {
        super(context);
        allowClickSpoilers = revealOnClick;
        setOnClickListener(v -> {
            if (allowClickSpoilers) reveal();
        });
        // Clickability follows only the constructor's flag; changing allowClickSpoilers later
        // leaves it as it was.
        setClickable(revealOnClick);
    }

    public void reveal() {
        CharSequence text = getText();
        if (text instanceof Spanned) {
            for (TextStyleSpan span : ((Spanned) text).getSpans(0, text.length(), TextStyleSpan.class)) {
                span.setRevealed(true);
            }
        }
        // Runs for plain text too, where it just sets the same text again.
        setText(text);
    }
}
