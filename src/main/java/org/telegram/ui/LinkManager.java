package org.telegram.ui;

import android.net.Uri;
import android.text.TextUtils;

import org.telegram.messenger.MessagesController;
import org.telegram.ui.ActionBar.INavigationLayout;

// Opens the app's own links: tg://resolve?domain=NAME and https://t.me/NAME open that chat.
public class LinkManager {

    private final LaunchActivity activity;
    private final int currentAccount;
    private final Runnable onOpened;
    private final boolean replaceLast;

    public LinkManager(LaunchActivity activity, int currentAccount, Runnable onOpened, boolean replaceLast) {
        this.activity = activity;
        this.currentAccount = currentAccount;
        this.onOpened = onOpened;
        this.replaceLast = replaceLast;
    }

    // True when the link is one of the app's own; it is then opened once resolved.
    public boolean handle(Uri uri) {
        String username = null;
        if ("tg".equals(uri.getScheme()) && "resolve".equals(uri.getHost())) {
            username = uri.getQueryParameter("domain");
        } else if (("https".equals(uri.getScheme()) || "http".equals(uri.getScheme())) && "t.me".equals(uri.getHost()) && uri.getPathSegments().size() == 1) {
            username = uri.getPathSegments().get(0);
        }
        if (TextUtils.isEmpty(username)) {
            return false;
        }
        MessagesController.getInstance(currentAccount).getUserNameResolver().resolve(username, dialogId -> {
            if (dialogId == null || activity.isFinishing()) {
                return;
            }
            INavigationLayout.NavigationParams params = new INavigationLayout.NavigationParams(ChatActivity.of(dialogId));
            params.removeLast = replaceLast;
            activity.getActionBarLayout().presentFragment(params);
            if (onOpened != null) {
                onOpened.run();
            }
        });
        return true;
    }
}
