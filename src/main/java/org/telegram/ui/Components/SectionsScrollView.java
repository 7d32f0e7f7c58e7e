package org.telegram.ui.Components;

import android.content.Context;
import android.widget.ScrollView;

// A scroll view of list sections.
public class SectionsScrollView extends ScrollView {

    public SectionsScrollView(Context context) {
        super(context);
    }
}
