package org.telegram.ui.ActionBar;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import org.telegram.messenger.MessagesController;
import org.telegram.messenger.NotificationCenter;
import org.telegram.messenger.UserConfig;
import org.telegram.tgnet.ConnectionsManager;

public abstract class BaseFragment {

    protected View fragmentView;
    protected ActionBar actionBar;
    protected INavigationLayout parentLayout;
    protected int currentAccount = UserConfig.selectedAccount;
    protected Bundle arguments;
    // The view that the navigation layout shows: the action bar over fragmentView.
    ViewGroup container;

    public BaseFragment() {
    }

    public BaseFragment(Bundle args) {
        arguments = args;
    }

    public View createView(Context context) {
        return null;
    }

    // The action bar's title and its back button, which closes the fragment.
    protected void setUpActionBar(CharSequence title) {
        actionBar.setBackButtonImage(org.telegram.messenger.R.drawable.ic_ab_back);
        actionBar.setTitle(title);
        actionBar.setActionBarMenuOnItemClick(new ActionBar.ActionBarMenuOnItemClick() {
            @Override
            public void onItemClick(int id) {
                if (id == -1) {
                    finishFragment();
                }
            }
        });
    }

    public ActionBar createActionBar(Context context) {
        return new ActionBar(context);
    }

    public boolean onFragmentCreate() {
        return true;
    }

    public void onFragmentDestroy() {
        isFinished = true;
    }

    public void onResume() {
    }

    public void onPause() {
    }

    // True lets the navigation layout close the fragment.
    public boolean onBackPressed() {
        return onBackPressed(true);
    }

    public void setParentLayout(INavigationLayout layout) {
        parentLayout = layout;
    }

    public INavigationLayout getParentLayout() {
        return parentLayout;
    }

    public void finishFragment() {
        isFinished = true;
        if (parentLayout != null) {
            parentLayout.finishFragment(this);
        }
    }

    public boolean presentFragment(BaseFragment fragment) {
        return parentLayout != null && parentLayout.presentFragment(fragment);
    }

    public Activity getParentActivity() {
        return parentLayout != null ? parentLayout.getParentActivity() : null;
    }

    public Context getContext() {
        return getParentActivity();
    }

    public int getCurrentAccount() {
        return currentAccount;
    }

    public View getFragmentView() {
        return fragmentView;
    }

    public Dialog showDialog(Dialog dialog) {
        Activity activity = getParentActivity();
        if (dialog == null || activity == null || activity.isFinishing()) {
            return null;
        }
        dialog.show();
        return dialog;
    }

    public Bundle getArguments() {
        return arguments;
    }

    public void setCurrentAccount(int account) {
        currentAccount = account;
    }

    // The window's system bar insets, for a fragment that draws edge to edge.
    public void onInsets(int left, int top, int right, int bottom) {
    }

    public boolean isSupportEdgeToEdge() {
        return false;
    }

    // The screen's own colours; null uses the theme's.
    public Theme.ResourcesProvider getResourceProvider() {
        return null;
    }

    // True: the fragment's view paints its whole background, so the layout paints none under it.
    protected boolean hasOwnBackground;

    public void setHasOwnBackground(boolean value) {
        hasOwnBackground = value;
    }

    // canDiscard: the fragment may act on the press (close its search, ask about unsaved changes).
    public boolean onBackPressed(boolean canDiscard) {
        return true;
    }

    // Whether a swipe from the edge may close the fragment.
    public boolean isSwipeBackEnabled(android.view.MotionEvent event) {
        return true;
    }

    private static int lastClassGuid;
    // Tells this screen's requests and notifications from other screens'.
    protected int classGuid = ++lastClassGuid;
    // Set once the fragment is closed; late callbacks check it.
    public boolean isFinished;
    // The screen's own colours, or null for the theme's.
    protected Theme.ResourcesProvider resourceProvider;

    public NotificationCenter getNotificationCenter() {
        return NotificationCenter.getInstance(currentAccount);
    }

    public MessagesController getMessagesController() {
        return MessagesController.getInstance(currentAccount);
    }

    public ConnectionsManager getConnectionsManager() {
        return ConnectionsManager.getInstance(currentAccount);
    }

    public boolean presentFragment(BaseFragment fragment, boolean removeLast) {
        if (parentLayout == null) {
            return false;
        }
        INavigationLayout.NavigationParams params = new INavigationLayout.NavigationParams(fragment);
        params.removeLast = removeLast;
        return parentLayout.presentFragment(params);
    }

    public UserConfig getUserConfig() {
        return UserConfig.getInstance(currentAccount);
    }

    public int getThemedColor(int key) {
        return Theme.getColor(key, getResourceProvider());
    }

    // Whether a swipe back may start now.
    public boolean canBeginSlide() {
        return true;
    }

    public void onBeginSlide() {
    }

    // The fragment's own open animation (the layout starts none itself), or null for none.
    public android.animation.AnimatorSet onCustomTransitionAnimation(boolean isOpen, Runnable callback) {
        return null;
    }

    public void onTransitionAnimationEnd(boolean isOpen, boolean backward) {
    }

    public void onRequestPermissionsResultFragment(int requestCode, String[] permissions, int[] grantResults) {
    }

    public void onThemeColorsChanged() {
    }

    public void clearViews() {
        fragmentView = null;
        container = null;
    }

    public int getNavigationBarColor() {
        return Theme.getColor(Theme.key_windowBackgroundWhite);
    }

    public boolean isLightStatusBar() {
        return true;
    }

    public boolean drawEdgeNavigationBar() {
        return true;
    }


    // The window's insets reach an edge-to-edge fragment here, then onInsets with the bars' and
    // the keyboard's sizes.
    public androidx.core.view.WindowInsetsCompat onInsetsInternal(android.view.View v, androidx.core.view.WindowInsetsCompat insets) {
        androidx.core.graphics.Insets bars = insets.getInsets(androidx.core.view.WindowInsetsCompat.Type.systemBars() | androidx.core.view.WindowInsetsCompat.Type.ime());
        onInsets(bars.left, bars.top, bars.right, bars.bottom);
        return insets;
    }
}
