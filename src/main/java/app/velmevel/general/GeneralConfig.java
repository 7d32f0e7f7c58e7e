package app.velmevel.general;

import tw.nekomimi.nekogram.config.ConfigItem;

// The general settings, kept in the "generalconfig" preferences.
public class GeneralConfig {

    public static final String PREFERENCES = "generalconfig";

    // Bot privacy: route one-to-one bot chats and sends to a chosen account.
    public static final ConfigItem botPrivacyEnabled = new ConfigItem(PREFERENCES, "botPrivacyEnabled", false);
    public static final ConfigItem botPrivacyAlwaysAsk = new ConfigItem(PREFERENCES, "botPrivacyAlwaysAsk", false);
    // The user id of the account bots are opened with; 0 is none.
    public static final ConfigItem botPrivacyUserId = new ConfigItem(PREFERENCES, "botPrivacyUserId", 0L);

    // Starts reading the preferences file, so the first setting read finds it loaded.
    public static void init() {
        botPrivacyEnabled.getPreferences();
    }
}
