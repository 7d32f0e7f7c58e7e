package com.dalrobex.messenger.preferences;

import android.view.View;

import org.telegram.ui.Components.UItem;
import org.telegram.ui.Components.UniversalFragment;

// A preferences screen: one list of rows under an action bar; long presses do nothing.
public abstract class BasePreferencesActivity extends UniversalFragment {

    @Override
    public boolean onLongClick(UItem item, View view, int position, float x, float y) {
        return false;
    }
}
