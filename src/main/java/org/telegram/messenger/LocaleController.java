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

    // The string KEY_one or KEY_other (English plural forms) with the count put in.
    public static String formatPluralString(String key, int count) {
        return String.format(Locale.US, getPluralString(key, count), count);
    }

    // As formatPluralString, with the count's thousands grouped by commas.
    public static String formatPluralStringComma(String key, int count) {
        return String.format(Locale.US, getPluralString(key, count).replace("%1$d", "%1$s"), String.format(Locale.US, "%,d", count));
    }

    private static String getPluralString(String key, int count) {
        android.content.Context context = ApplicationLoader.applicationContext;
        int res = context.getResources().getIdentifier(key + (count == 1 ? "_one" : "_other"), "string", context.getPackageName());
        return res != 0 ? context.getString(res) : key;
    }

    // A message's date in a dialog list: the time today, the weekday within the week, the day
    // this year, else the full date.
    public static String stringForMessageListDate(long date) {
        java.util.Calendar now = java.util.Calendar.getInstance();
        java.util.Calendar then = java.util.Calendar.getInstance();
        then.setTimeInMillis(date * 1000);
        Locale locale = getInstance().getCurrentLocale();
        String pattern;
        if (now.get(java.util.Calendar.YEAR) == then.get(java.util.Calendar.YEAR) && now.get(java.util.Calendar.DAY_OF_YEAR) == then.get(java.util.Calendar.DAY_OF_YEAR)) {
            pattern = "HH:mm";
        } else if (Math.abs(System.currentTimeMillis() - date * 1000) < 7 * 24 * 3600 * 1000L) {
            pattern = "EEE";
        } else if (now.get(java.util.Calendar.YEAR) == then.get(java.util.Calendar.YEAR)) {
            pattern = "MMM d";
        } else {
            pattern = "dd.MM.yy";
        }
        return new java.text.SimpleDateFormat(pattern, locale).format(then.getTime());
    }

    // The key names the string for a translation; the resource is its text here.
    public static String getString(String key, int res) {
        return getString(res);
    }

    public static String formatString(String key, int res, Object... args) {
        return formatString(res, args);
    }

    // 1234 -> "1.2K", 2500000 -> "2.5M"; rounded, when given, receives the shown value.
    public static String formatShortNumber(int number, int[] rounded) {
        String[] suffixes = {"", "K", "M", "B"};
        double value = number;
        int i = 0;
        while (Math.abs(value) >= 1000 && i < suffixes.length - 1) {
            value /= 1000;
            i++;
        }
        if (rounded != null) {
            rounded[0] = (int) (Math.floor(value * 10) / 10 * Math.pow(1000, i));
        }
        String shown = i == 0 ? String.valueOf(number) : String.format(Locale.US, "%.1f", Math.floor(value * 10) / 10);
        return (shown.endsWith(".0") ? shown.substring(0, shown.length() - 2) : shown) + suffixes[i];
    }

    // The number with its digits grouped by threes with the given separator.
    public static String formatNumber(long number, char separator) {
        StringBuilder builder = new StringBuilder(Long.toString(Math.abs(number)));
        for (int i = builder.length() - 3; i > 0; i -= 3) {
            builder.insert(i, separator);
        }
        return number < 0 ? "-" + builder : builder.toString();
    }

    // The string with its %s / %1$s placeholders replaced by args, keeping the args' spans.
    public static android.text.SpannableStringBuilder formatSpannable(int res, CharSequence... args) {
        android.text.SpannableStringBuilder out = new android.text.SpannableStringBuilder(getString(res));
        java.util.regex.Matcher matcher = java.util.regex.Pattern.compile("%(\\d+\\$)?[sd]").matcher(out.toString());
        java.util.ArrayList<int[]> found = new java.util.ArrayList<>();
        int next = 0;
        while (matcher.find()) {
            String index = matcher.group(1);
            int arg = index != null ? Integer.parseInt(index.substring(0, index.length() - 1)) - 1 : next++;
            found.add(new int[]{matcher.start(), matcher.end(), arg});
        }
        for (int i = found.size() - 1; i >= 0; i--) {
            int[] f = found.get(i);
            if (f[2] >= 0 && f[2] < args.length) {
                out.replace(f[0], f[1], args[f[2]] == null ? "" : args[f[2]]);
            }
        }
        return out;
    }

    // "Dec 16, 14:05" for a date in seconds.
    public static String formatShortDateTime(int date) {
        return new java.text.SimpleDateFormat("MMM d, HH:mm", getInstance().getCurrentLocale()).format(new java.util.Date(date * 1000L));
    }
}
