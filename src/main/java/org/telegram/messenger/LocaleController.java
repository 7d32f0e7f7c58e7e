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

    private static volatile LocaleController Instance;

    public static LocaleController getInstance() {
        LocaleController localInstance = Instance;
        if (localInstance == null) {
            synchronized (LocaleController.class) {
                localInstance = Instance;
                if (localInstance == null) {
                    Instance = localInstance = new LocaleController();
                }
            }
        }
        return localInstance;
    }

    // The language the app shows its texts in.
    public Locale getCurrentLocale() {
        return ApplicationLoader.applicationContext.getResources().getConfiguration().getLocales().get(0);
    }

    // The device's own locale, whose region decides units and currency.
    public Locale getSystemDefaultLocale() {
        return Locale.getDefault();
    }

    // The number with its digits grouped by threes with the given separator.
    public static String formatNumber(long number, char separator) {
        StringBuilder builder = new StringBuilder(Long.toString(Math.abs(number)));
        for (int i = builder.length() - 3; i > 0; i -= 3) {
            builder.insert(i, separator);
        }
        return number < 0 ? "-" + builder : builder.toString();
    }
}
