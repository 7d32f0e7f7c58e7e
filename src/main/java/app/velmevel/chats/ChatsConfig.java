package app.velmevel.chats;

import tw.nekomimi.nekogram.config.ConfigItem;

// The chat settings, kept in the "chatsconfig" preferences.
public class ChatsConfig {

    public static final String PREFERENCES = "chatsconfig";

    public static final ConfigItem inlineMathResult = new ConfigItem(PREFERENCES, "inlineMathResult", true);
    public static final ConfigItem inlineMathCalculator = new ConfigItem(PREFERENCES, "inlineMathCalculator", true);
    public static final ConfigItem inlineMathCurrency = new ConfigItem(PREFERENCES, "inlineMathCurrency", true);
    public static final ConfigItem inlineMathUnits = new ConfigItem(PREFERENCES, "inlineMathUnits", true);
    public static final ConfigItem inlineMathTimeZones = new ConfigItem(PREFERENCES, "inlineMathTimeZones", true);
    public static final ConfigItem inlineMathGrouping = new ConfigItem(PREFERENCES, "inlineMathGrouping", true);
    public static final ConfigItem inlineMathDegrees = new ConfigItem(PREFERENCES, "inlineMathDegrees", true);
    // 0 follows the region, 1 is metric, 2 is imperial.
    public static final ConfigItem inlineMathMeasureSystem = new ConfigItem(PREFERENCES, "inlineMathMeasureSystem", 0);
    // Empty means automatic.
    public static final ConfigItem inlineMathTargetCurrency = new ConfigItem(PREFERENCES, "inlineMathTargetCurrency", "");
    public static final ConfigItem inlineMathCalcmula = new ConfigItem(PREFERENCES, "inlineMathCalcmula", true);

    // Starts reading the preferences file, so the first flag read finds it loaded.
    public static void ensureLoaded() {
        inlineMathResult.getPreferences();
    }
}
