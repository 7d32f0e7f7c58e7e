package org.telegram.ui.Components;

import android.content.Context;
import android.text.method.LinkMovementMethod;
import android.widget.TextView;

// Links in text.
public class LinkSpanDrawable {

    // Text whose clickable spans open on a tap.
    public static class LinksTextView extends TextView {

        public LinksTextView(Context context) {
            super(context);
            setMovementMethod(LinkMovementMethod.getInstance());
            setHighlightColor(0);
        }
    }
}
