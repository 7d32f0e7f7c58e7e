package app.velmevel.plugins;

import android.content.Context;
import android.content.SharedPreferences;

import org.telegram.messenger.ApplicationLoader;

public class PluginsWatchdog {

    public static SharedPreferences preferences() {
        return ApplicationLoader.applicationContext.getSharedPreferences("plugins_watchdog", Context.MODE_PRIVATE);
    }

    // The notice left for the next start, once: it is removed as it is read.
    public static String consumeStartupNotice() {
        SharedPreferences preferences = preferences();
        String notice = preferences.getString("startup_notice", null);
        if (notice != null) {
            preferences.edit().remove("startup_notice").apply();
        }
        return notice;
    }
}
