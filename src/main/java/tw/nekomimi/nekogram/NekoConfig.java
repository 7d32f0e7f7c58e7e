package tw.nekomimi.nekogram;

import tw.nekomimi.nekogram.config.ConfigItem;

// The app's general settings, kept in their own preferences file.
public class NekoConfig {

    public static final String PREFERENCES = "nekoconfig";

    public static final ConfigItem disableVibration = new ConfigItem(PREFERENCES, "disableVibration", false);
}
