/*
 * Hosts the app's ActionBarLayout fragment stack, starting it with the chat list, and keeps itself
 * in a static field so other code can reach the top fragment. It passes VIEW intents, at launch
 * and on later intents, to a new LinkManager that opens them on this stack. It forwards each
 * lifecycle and picture-in-picture callback to PipCoordinator, and tells WidgetMedia whether the
 * app is paused. Credential confirmation results go to GramWallet, and permission results go to
 * every fragment on the stack.
 */
package org.telegram.ui;

import android.app.Activity;
import android.app.PictureInPictureUiState;
import android.content.res.Configuration;
import android.content.Intent;
import android.os.Bundle;

import app.velmevel.crash.CrashReportDialog;
import app.velmevel.privacy.BotAccountRouter;


import org.telegram.messenger.MessagesController;
import org.telegram.messenger.UserConfig;
import org.telegram.ui.ActionBar.ActionBarLayout;
import org.telegram.ui.ActionBar.BaseFragment;
import org.telegram.ui.ActionBar.INavigationLayout;
import org.telegram.ui.Wallet.GramWallet;
import org.telegram.messenger.utils.WindowVisibilityManager;
import org.telegram.utils.pip.PipCoordinator;
import org.telegram.utils.twidget.WidgetMedia;

public class LaunchActivity extends Activity {

    /**
     * Set in onCreate and cleared in onDestroy only by the same activity.
     */
    public static LaunchActivity instance;

    private ActionBarLayout actionBarLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        instance = this;
        actionBarLayout = new ActionBarLayout(this);
        // The delegate returns false when BotAccountRouter.interceptChat claims the navigation,
        // and true otherwise.
        actionBarLayout.setDelegate((layout, params) -> !BotAccountRouter.interceptChat(this, layout, params));
        setContentView(actionBarLayout);
        // The coordinator gets the activity together with a visibility manager built over the
        // fragment layout.
        PipCoordinator.getInstance().onActivityCreate(this, WindowVisibilityManager.create(actionBarLayout));
        // The chat list is the first fragment, so links opened later are pushed on top of it.
        actionBarLayout.presentFragment(new DialogsActivity(null));
        // Runs after the chat list is in place, so a pending crash report is shown over the app's
        // first screen.
        CrashReportDialog.showIfPending(this);
        // A link that launched the app opens once the stack exists.
        handleIntent(getIntent());
        // Both loads use the account selected when the activity is created.
        MessagesController.getInstance(UserConfig.selectedAccount).loadAppConfig();
        org.telegram.messenger.ContactsController.getInstance(UserConfig.selectedAccount).loadGlobalPrivacySetting();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        handleIntent(intent);
    }

    // True when the intent is a VIEW of one of the app's own links, which is then opened.
    public boolean handleIntent(Intent intent) {
        // Each call builds a new LinkManager with no callback and no replacing, so an opened link
        // is pushed on top of the current screen; it returns false for a null intent, a non-VIEW
        // action, a missing URI or a link LinkManager turns down.
        return intent != null && Intent.ACTION_VIEW.equals(intent.getAction()) && intent.getData() != null
                && new LinkManager(this, UserConfig.selectedAccount, null, false).handle(intent.getData());
    }

    // Shows the app as the given account: its chat list on a fresh stack.
    public void switchToAccount(int account, boolean removeAll) {
        // Asking for the current account or an invalid index changes nothing.
        if (account == UserConfig.selectedAccount || !UserConfig.isValidAccount(account)) {
            return;
        }
        UserConfig.selectedAccount = account;
        // Without removeAll, the new account's chat list is pushed over the old stack, which stays
        // below it.
        if (removeAll) {
            actionBarLayout.removeAllFragments();
        }
        actionBarLayout.presentFragment(new DialogsActivity(null));
    }

    public INavigationLayout getActionBarLayout() {
        return actionBarLayout;
    }

    public static BaseFragment getLastFragment() {
        // Null before onCreate and after onDestroy, since the static instance is empty then.
        return instance != null && instance.actionBarLayout != null ? instance.actionBarLayout.getLastFragment() : null;
    }

    // The last fragment while it is still attached to a live activity, else null.
    public static BaseFragment getSafeLastFragment() {
        BaseFragment fragment = getLastFragment();
        return fragment != null && fragment.getParentActivity() != null && !fragment.getParentActivity().isFinishing() ? fragment : null;
    }

    @Override
    public void onBackPressed() {
        // The layout gets the first chance, for example to pop a fragment; only when it does not
        // use the back press does the activity handle it itself.
        if (!actionBarLayout.onBackPressed()) {
            super.onBackPressed();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Resume and pause reach the fragment layout first, then the coordinator, then the
        // widget's paused flag.
        actionBarLayout.onResume();
        PipCoordinator.getInstance().onActivityResume(this);
        WidgetMedia.onAppPaused(false);
    }

    @Override
    protected void onPause() {
        super.onPause();
        actionBarLayout.onPause();
        PipCoordinator.getInstance().onActivityPause(this);
        WidgetMedia.onAppPaused(true);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        PipCoordinator.getInstance().onActivityDestroy(this);
        // The check keeps a newer activity, one that already set instance, from being cleared by
        // an older one's destroy.
        if (instance == this) {
            instance = null;
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        PipCoordinator.getInstance().onActivityStart(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        PipCoordinator.getInstance().onActivityStop(this);
    }

    @Override
    protected void onUserLeaveHint() {
        super.onUserLeaveHint();
        PipCoordinator.getInstance().onUserLeaveHint();
    }

    @Override
    public boolean onPictureInPictureRequested() {
        // The coordinator is told first; the platform's default answer is what gets returned.
        PipCoordinator.getInstance().onPictureInPictureRequested();
        return super.onPictureInPictureRequested();
    }

    @Override
    public void onPictureInPictureModeChanged(boolean isInPictureInPictureMode, Configuration newConfig) {
        super.onPictureInPictureModeChanged(isInPictureInPictureMode, newConfig);
        PipCoordinator.getInstance().onPictureInPictureModeChanged(isInPictureInPictureMode);
    }

    @Override
    public void onPictureInPictureUiStateChanged(PictureInPictureUiState pipState) {
        super.onPictureInPictureUiStateChanged(pipState);
        PipCoordinator.getInstance().onPictureInPictureUiStateChanged(pipState);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        PipCoordinator.getInstance().onConfigurationChanged(newConfig);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == GramWallet.REQUEST_CONFIRM_CREDENTIAL) {
            // Only the wallet's credential request is handled here, and RESULT_OK counts as
            // confirmed.
            GramWallet.onCredentialConfirmed(resultCode == RESULT_OK);
        }
    }

    // A permission answer goes to the screens, which match it by its request code.
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Iterates over a copy of the stack, so a fragment that changes the stack while handling
        // the result does not break the loop.
        for (BaseFragment fragment : new java.util.ArrayList<>(actionBarLayout.getFragmentStack())) {
            fragment.onRequestPermissionsResultFragment(requestCode, permissions, grantResults);
        }
    }
}
