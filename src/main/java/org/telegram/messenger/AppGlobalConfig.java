/*
 * Keeps one config object per account, each backed by its own SharedPreferences file named after
 * the account number, and offers each setting as a typed value object that reads and writes that
 * file on every call. Nothing is cached in the object itself: get reads the preferences each time,
 * and set writes with apply. Doubles are stored as their raw long bits because SharedPreferences
 * has no double type, and string sets are stored as one comma-joined string.
 */
package org.telegram.messenger;

import android.content.Context;
import android.content.SharedPreferences;

// Values of the server's app config that the client keeps per account, in SharedPreferences.
public class AppGlobalConfig {

    /**
     * Filled lazily per account index by getInstance; an index outside the array throws
     * ArrayIndexOutOfBoundsException.
     */
    private static final AppGlobalConfig[] Instance = new AppGlobalConfig[UserConfig.MAX_ACCOUNT_COUNT];

    public final int currentAccount;
    // The server's kill switch for live widgets.
    public final BoolValue widgetsDisabled = new BoolValue("widgets_disabled", false);
    public final BoolValue walletAvailable = new BoolValue("wallet_available", false);

    public static AppGlobalConfig getInstance(int num) {
        // Locking on the class makes concurrent first calls for one account share a single
        // instance.
        synchronized (AppGlobalConfig.class) {
            if (Instance[num] == null) {
                Instance[num] = new AppGlobalConfig(num);
            }
            return Instance[num];
        }
    }

    public AppGlobalConfig(int num) {
        currentAccount = num;
    }

    private SharedPreferences preferences() {
        // Looked up on each access rather than stored, so ApplicationLoader.applicationContext
        // must be set in onCreate before any value is read or written.
        return ApplicationLoader.applicationContext.getSharedPreferences("appglobalconfig" + currentAccount, Context.MODE_PRIVATE);
    }

    /**
     * An inner, non-static class, so each value reaches the preferences of the account that owns
     * it.
     */
    public final class BoolValue {
        public final String key;
        private final boolean defaultValue;

        BoolValue(String key, boolean defaultValue) {
            this.key = key;
            this.defaultValue = defaultValue;
        }

        public boolean get() {
            return preferences().getBoolean(key, defaultValue);
        }

        public void set(boolean value) {
            preferences().edit().putBoolean(key, value).apply();
        }
    }

    // The price of one GRAM in US dollars; 0 while unknown.
    public final DoubleValue tonUsdRate = new DoubleValue("ton_usd_rate");
    // Transfers below this many nano grams are left out of the history.
    public final LongValue walletTransferMinNanos = new LongValue("wallet_transfer_min_nanos");

    public final class DoubleValue {
        public final String key;

        DoubleValue(String key) {
            this.key = key;
        }

        public double get() {
            // An unset key falls back to the bits of 0.0 and reads as 0.0; for example, set(2.5)
            // stores doubleToLongBits(2.5) and get turns it back into exactly 2.5.
            return Double.longBitsToDouble(preferences().getLong(key, Double.doubleToLongBits(0)));
        }

        public void set(double value) {
            preferences().edit().putLong(key, Double.doubleToLongBits(value)).apply();
        }
    }

    public final class LongValue {
        public final String key;

        LongValue(String key) {
            this.key = key;
        }

        public long get() {
            return preferences().getLong(key, 0);
        }

        public void set(long value) {
            preferences().edit().putLong(key, value).apply();
        }
    }

    // The gift collections whose backdrop may colour the wallet card (their slugs without the number).
    public final StringSetValue walletCardBgGifts = new StringSetValue("wallet_card_bg_gifts");

    public final class StringSetValue {
        public final String key;

        StringSetValue(String key) {
            this.key = key;
        }

        public java.util.Set<String> get() {
            String value = preferences().getString(key, "");
            // A missing or empty string gives an empty set rather than a set holding one empty
            // string, which split alone would give. For example, "a,b,a" gives {a, b}. Each call
            // builds a new HashSet, so changing it leaves the stored value as it is.
            return new java.util.HashSet<>(java.util.Arrays.asList(value.isEmpty() ? new String[0] : value.split(",")));
        }

        // The collections, comma separated.
        public void set(String value) {
            // Stored as given, and get splits on commas without trimming, so "a, b" reads back as
            // "a" and " b".
            preferences().edit().putString(key, value).apply();
        }
    }
}
