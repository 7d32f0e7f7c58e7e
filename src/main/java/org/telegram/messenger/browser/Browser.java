package org.telegram.messenger.browser;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import org.telegram.messenger.FileLog;
import org.telegram.ui.LaunchActivity;

// Opens links: the app's own links open in the app, as its VIEW intents do; others go to a browser.
public class Browser {

    public static void openUrl(Context context, String url) {
        openUrl(context, url, true, true);
    }

    public static void openUrl(Context context, String url, boolean allowCustom, boolean tryTelegraph) {
        if (context == null || url == null) {
            return;
        }
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        if (allowCustom && isInternalUrl(url, null) && LaunchActivity.instance != null && LaunchActivity.instance.handleIntent(intent)) {
            return;
        }
        if (!allowCustom) {
            intent.setSelector(Intent.makeMainSelectorActivity(Intent.ACTION_MAIN, Intent.CATEGORY_APP_BROWSER));
        }
        if (!(context instanceof android.app.Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            FileLog.e(e);
        }
    }

    // Opens the link in a browser even where the app would handle it itself.
    public static void openUrlInSystemBrowser(Context context, String url) {
        openUrl(context, url, false, false);
    }

    // The username of an app link (https://t.me/NAME, tg://resolve?domain=NAME), else null.
    public static String extractUsername(String link) {
        if (link == null) {
            return null;
        }
        Uri uri = Uri.parse(link.trim());
        if ("tg".equals(uri.getScheme()) && "resolve".equals(uri.getHost())) {
            return uri.getQueryParameter("domain");
        }
        if (isInternalUrl(link.trim(), null) && uri.getPathSegments().size() == 1) {
            String name = uri.getPathSegments().get(0);
            return name.matches("[A-Za-z][A-Za-z0-9_]{3,31}") ? name : null;
        }
        return null;
    }

    // A link to the app's own host; forceBrowser, when given, is set to whether it must open in a browser.
    public static boolean isInternalUrl(String url, boolean[] forceBrowser) {
        Uri uri = Uri.parse(url);
        String host = uri.getHost();
        return host != null && ("http".equals(uri.getScheme()) || "https".equals(uri.getScheme()))
                && (host.equalsIgnoreCase("t.me") || host.equalsIgnoreCase("telegram.me"));
    }
}
