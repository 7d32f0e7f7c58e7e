package org.telegram.messenger;

import java.util.Locale;

public class LocaleController {

    public static boolean isRTL = false;

    public static String getString(int res) {
        return ApplicationLoader.applicationContext.getString(res);
    }

    public static String formatString(int res, Object... args) {
        return String.format(Locale.US, getString(res), args);
    }
}
