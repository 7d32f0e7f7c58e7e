package org.telegram.messenger;

import android.content.Context;
import android.content.SharedPreferences;

// Values of the server's app config that the client keeps per account, in SharedPreferences.
public class AppGlobalConfig {

    private static final AppGlobalConfig[] Instance = new AppGlobalConfig[UserConfig.MAX_ACCOUNT_COUNT];

    public final int currentAccount;
    // The server's kill switch for live widgets.
    public final BoolValue widgetsDisabled = new BoolValue("widgets_disabled", false);
    public final BoolValue walletAvailable = new BoolValue("wallet_available", false);

    public static AppGlobalConfig getInstance(int num) {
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
        return ApplicationLoader.applicationContext.getSharedPreferences("appglobalconfig" + currentAccount, Context.MODE_PRIVATE);
    }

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
}
