package org.telegram.ui.TON;

import android.view.View;

import java.util.ArrayList;

import org.telegram.messenger.LocaleController;
import org.telegram.messenger.R;
import org.telegram.ui.Components.UItem;
import org.telegram.ui.Components.UniversalAdapter;
import org.telegram.ui.Components.UniversalFragment;

// Plain stand-in for the earnings introduction, a screen outside this slice: what the GRAM earned
// in the messenger is and how it reaches the wallet.
public class TONIntroActivity extends UniversalFragment {

    @Override
    public CharSequence getTitle() {
        return LocaleController.getString(R.string.GramEarnings);
    }

    @Override
    public void fillItems(ArrayList<UItem> items, UniversalAdapter adapter) {
        items.add(UItem.asShadow(LocaleController.getString(R.string.GramEarningsInfo)));
    }

    @Override
    public void onClick(UItem item, View view, int position, float x, float y) {
    }

    @Override
    public boolean onLongClick(UItem item, View view, int position, float x, float y) {
        return false;
    }
}
