package org.telegram.messenger;

import android.graphics.Paint;

// Emoji in texts. This client has no emoji images of its own: the system font draws them, so the
// text is kept as it is.
public class Emoji {

    public static CharSequence replaceEmoji(CharSequence cs, Paint.FontMetricsInt fontMetrics, boolean createNew) {
        return cs;
    }

    // The emoji the user sent lately, most recent first; custom ones as "animated_<document id>".
    public static final java.util.ArrayList<String> recentEmoji = new java.util.ArrayList<>();
}
