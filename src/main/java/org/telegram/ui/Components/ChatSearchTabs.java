package org.telegram.ui.Components;

import android.content.Context;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

// The row of tabs over a list of chats: its own tabs, or a view attached in their place.
public class ChatSearchTabs extends FrameLayout {

    public LinearLayout tabs;

    public ChatSearchTabs(Context context) {
        super(context);
        tabs = new LinearLayout(context);
        addView(tabs, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.MATCH_PARENT));
    }
}
