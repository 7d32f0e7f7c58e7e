package org.telegram.ui.ActionBar;

import android.content.Context;
import android.widget.LinearLayout;

// A row of action bar items.
public class ActionBarMenu extends LinearLayout {

    public ActionBarMenu(Context context) {
        super(context);
    }

    private org.telegram.messenger.Utilities.Callback<Integer> onItemClick;

    void setOnItemClick(org.telegram.messenger.Utilities.Callback<Integer> onItemClick) {
        this.onItemClick = onItemClick;
    }

    // An icon item; its tap reports id to the bar's listener unless another listener is set.
    public ActionBarMenuItem addItem(int id, int icon) {
        ActionBarMenuItem item = new ActionBarMenuItem(getContext(), this, Theme.getColor(Theme.key_listSelector), Theme.getColor(Theme.key_actionBarDefaultTitle), false, null);
        item.iconView.setImageResource(icon);
        item.setOnClickListener(v -> {
            if (onItemClick != null) onItemClick.run(id);
        });
        addView(item, new LayoutParams(org.telegram.messenger.AndroidUtilities.dp(48), LayoutParams.MATCH_PARENT));
        return item;
    }
}
