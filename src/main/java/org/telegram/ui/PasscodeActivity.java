package org.telegram.ui;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;

import java.util.ArrayList;

import org.telegram.messenger.ApplicationLoader;
import org.telegram.messenger.LocaleController;
import org.telegram.messenger.R;
import org.telegram.ui.ActionBar.BaseFragment;
import org.telegram.ui.Components.UItem;
import org.telegram.ui.Components.UniversalAdapter;
import org.telegram.ui.Components.UniversalFragment;

// The app's passcode lock: whether the app asks for the passcode when it opens.
public class PasscodeActivity extends UniversalFragment {

    // The screen that the passcode settings open with.
    public static BaseFragment determineOpenFragment() {
        return new PasscodeActivity();
    }

    private static SharedPreferences preferences() {
        return ApplicationLoader.applicationContext.getSharedPreferences("passcode", Context.MODE_PRIVATE);
    }

    @Override
    public CharSequence getTitle() {
        return LocaleController.getString(R.string.Passcode);
    }

    @Override
    public void fillItems(ArrayList<UItem> items, UniversalAdapter adapter) {
        items.add(UItem.asCheck(1, LocaleController.getString(R.string.PasscodeLock)).setChecked(preferences().getBoolean("lock", false)));
        items.add(UItem.asShadow(LocaleController.getString(R.string.PasscodeLockInfo)));
    }

    @Override
    public void onClick(UItem item, View view, int position, float x, float y) {
        if (item.id == 1) {
            preferences().edit().putBoolean("lock", !preferences().getBoolean("lock", false)).apply();
            listView.adapter.update(true);
        }
    }

    @Override
    public boolean onLongClick(UItem item, View view, int position, float x, float y) {
        return false;
    }
}
