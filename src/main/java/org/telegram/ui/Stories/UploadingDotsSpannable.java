package org.telegram.ui.Stories;

import android.text.SpannableString;
import android.view.View;

// "Sending..." with its dots: the text with three trailing dots, which the view shows as they are.
public class UploadingDotsSpannable {

    // The text with its "..." (or a trailing ellipsis) kept as three dots.
    public static CharSequence replace(CharSequence text, View parent) {
        String s = text.toString();
        if (s.endsWith("\u2026")) s = s.substring(0, s.length() - 1) + "...";
        else if (!s.endsWith("...")) s = s + "...";
        return new SpannableString(s);
    }
}
