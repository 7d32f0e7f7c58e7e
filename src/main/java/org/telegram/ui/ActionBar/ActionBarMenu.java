package org.telegram.ui.ActionBar;

import android.content.Context;
import android.widget.LinearLayout;

// A row of action bar items.
public class ActionBarMenu extends LinearLayout {

    public ActionBarMenu(Context context) {
        super(context);
    }
}
