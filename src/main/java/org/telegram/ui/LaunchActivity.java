package org.telegram.ui;

import android.app.Activity;
import android.os.Bundle;


import org.telegram.messenger.MessagesController;
import org.telegram.messenger.UserConfig;
import org.telegram.ui.ActionBar.ActionBarLayout;
import org.telegram.ui.ActionBar.BaseFragment;
import org.telegram.ui.ActionBar.INavigationLayout;

public class LaunchActivity extends Activity {

    public static LaunchActivity instance;

    private ActionBarLayout actionBarLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        instance = this;
        actionBarLayout = new ActionBarLayout(this);
        // BOTROUTER actionBarLayout.setDelegate((layout, params) -> !BotAccountRouter.interceptChat(this, layout, params));
        setContentView(actionBarLayout);
        actionBarLayout.presentFragment(new DialogsActivity(null));
        MessagesController.getInstance(UserConfig.selectedAccount).loadAppConfig();
    }

    // Shows the app as the given account: its chat list on a fresh stack.
    public void switchToAccount(int account, boolean removeAll) {
        if (account == UserConfig.selectedAccount || !UserConfig.isValidAccount(account)) {
            return;
        }
        UserConfig.selectedAccount = account;
        if (removeAll) {
            actionBarLayout.removeAllFragments();
        }
        actionBarLayout.presentFragment(new DialogsActivity(null));
    }

    public INavigationLayout getActionBarLayout() {
        return actionBarLayout;
    }

    public static BaseFragment getLastFragment() {
        return instance != null && instance.actionBarLayout != null ? instance.actionBarLayout.getLastFragment() : null;
    }

    // The last fragment while it is still attached to a live activity, else null.
    public static BaseFragment getSafeLastFragment() {
        BaseFragment fragment = getLastFragment();
        return fragment != null && fragment.getParentActivity() != null && !fragment.getParentActivity().isFinishing() ? fragment : null;
    }

    @Override
    public void onBackPressed() {
        if (!actionBarLayout.onBackPressed()) {
            super.onBackPressed();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        actionBarLayout.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        actionBarLayout.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (instance == this) {
            instance = null;
        }
    }
}
