package org.telegram.ui.ActionBar;

import android.content.Context;
import android.widget.LinearLayout;

import org.telegram.ui.Components.LayoutHelper;

// A row of action bar items.
public class ActionBarMenu extends LinearLayout {

    protected ActionBar parentActionBar;

    public ActionBarMenu(Context context) {
        super(context);
    }

    public ActionBarMenu(Context context, ActionBar actionBar) {
        super(context);
        parentActionBar = actionBar;
    }

    // An icon item: a tap opens the bar's search field for a search item, its options for an item
    // with options, else reports the id to the bar's listener, as the options do.
    public ActionBarMenuItem addItem(int id, int icon) {
        ActionBarMenuItem item = new ActionBarMenuItem(getContext(), this, Theme.getColor(Theme.key_listSelector), parentActionBar.itemsColor != 0 ? parentActionBar.itemsColor : Theme.getColor(Theme.key_actionBarDefaultTitle), false, null);
        item.iconView.setImageResource(icon);
        item.setDelegate(parentActionBar::onItemClick);
        item.setOnClickListener(v -> {
            if (item.isSearchField()) {
                parentActionBar.openSearchField(item);
            } else if (item.hasSubMenu()) {
                item.toggleSubMenu();
            } else {
                parentActionBar.onItemClick(id);
            }
        });
        addView(item, LayoutHelper.createLinear(48, LayoutHelper.MATCH_PARENT));
        return item;
    }
}
