package org.telegram.ui;

import android.view.View;

import java.util.ArrayList;

import org.telegram.messenger.LocaleController;
import org.telegram.messenger.R;
import org.telegram.ui.ActionBar.BaseFragment;
import org.telegram.ui.Components.UItem;
import org.telegram.ui.Components.UniversalAdapter;
import org.telegram.ui.Components.UniversalFragment;

// Plain stand-in for the passcode lock's settings: the lock, which asks for a passcode when the app
// opens, is not rebuilt here.
public class PasscodeActivity extends UniversalFragment {

    // The screen that the passcode settings open with.
    public static BaseFragment determineOpenFragment() {
        return new PasscodeActivity();
    }

    @Override
    public CharSequence getTitle() {
        return LocaleController.getString(R.string.Passcode);
    }

    @Override
    public void fillItems(ArrayList<UItem> items, UniversalAdapter adapter) {
        items.add(UItem.asShadow(LocaleController.getString(R.string.PasscodeInfo)));
    }

    @Override
    public void onClick(UItem item, View view, int position, float x, float y) {
    }

    @Override
    public boolean onLongClick(UItem item, View view, int position, float x, float y) {
        return false;
    }
}
