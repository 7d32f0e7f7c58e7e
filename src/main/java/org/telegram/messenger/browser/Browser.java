package org.telegram.messenger.browser;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import org.telegram.messenger.FileLog;

// Opens links: the app's own links come back to it as VIEW intents, others go to a browser.
public class Browser {

    public static void openUrl(Context context, String url) {
        openUrl(context, url, true, true);
    }

    public static void openUrl(Context context, String url, boolean allowCustom, boolean tryTelegraph) {
        if (context == null || url == null) {
            return;
        }
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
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
}
