package app.velmevel.appearance;

import tw.nekomimi.nekogram.config.ConfigItem;

// The appearance settings, kept in the "appearanceconfig" preferences.
public class AppearanceConfig {

    public static final String PREFERENCES = "appearanceconfig";

    // The player's cover: 0 card, 1 wide, 2 full, 3 disc; its size in percent and corner radius in dp.
    public static final ConfigItem playerCoverStyle = new ConfigItem(PREFERENCES, "playerCoverStyle", 0);
    public static final ConfigItem playerCoverSize = new ConfigItem(PREFERENCES, "playerCoverSize", 85);
    public static final ConfigItem playerCoverRadius = new ConfigItem(PREFERENCES, "playerCoverRadius", 16);
    public static final ConfigItem playerDiscSpin = new ConfigItem(PREFERENCES, "playerDiscSpin", true);
    public static final ConfigItem playerCoverSwipe = new ConfigItem(PREFERENCES, "playerCoverSwipe", true);
    public static final ConfigItem playerCoverExtend = new ConfigItem(PREFERENCES, "playerCoverExtend", false);
    // 0 colours from the cover, 1 from the theme.
    public static final ConfigItem playerColors = new ConfigItem(PREFERENCES, "playerColors", 0);
    // 0 solid, 1 gradient, 2 blur.
    public static final ConfigItem playerBackground = new ConfigItem(PREFERENCES, "playerBackground", 1);
    // 0 start, 1 centre.
    public static final ConfigItem playerTitleAlign = new ConfigItem(PREFERENCES, "playerTitleAlign", 0);
    // 0 small, 1 medium, 2 large.
    public static final ConfigItem playerTitleSize = new ConfigItem(PREFERENCES, "playerTitleSize", 1);
    public static final ConfigItem playerTitleAbove = new ConfigItem(PREFERENCES, "playerTitleAbove", false);
    public static final ConfigItem playerShowLike = new ConfigItem(PREFERENCES, "playerShowLike", true);
    public static final ConfigItem playerShowSource = new ConfigItem(PREFERENCES, "playerShowSource", false);
    public static final ConfigItem playerWavy = new ConfigItem(PREFERENCES, "playerWavy", true);
    // 0 compact, 1 normal, 2 large.
    public static final ConfigItem playerControlsSize = new ConfigItem(PREFERENCES, "playerControlsSize", 1);
    public static final ConfigItem playerShowModes = new ConfigItem(PREFERENCES, "playerShowModes", true);
    public static final ConfigItem playerShowActions = new ConfigItem(PREFERENCES, "playerShowActions", true);
    // 0 buttons, 1 island.
    public static final ConfigItem playerActionsStyle = new ConfigItem(PREFERENCES, "playerActionsStyle", 0);
    // The order of the progress (0), controls (1) and actions (2) blocks, as "0,1,2".
    public static final ConfigItem playerBlockOrder = new ConfigItem(PREFERENCES, "playerBlockOrder", "0,1,2");
    // The mini player: cover 0 rounded, 1 round, 2 hidden; shape 0 rounded, 1 pill, 2 square;
    // progress 0 ring, 1 line, 2 none, 3 border; colours 0 from the cover, 1 from the theme.
    public static final ConfigItem playerMiniCover = new ConfigItem(PREFERENCES, "playerMiniCover", 0);
    public static final ConfigItem playerMiniShape = new ConfigItem(PREFERENCES, "playerMiniShape", 0);
    public static final ConfigItem playerMiniProgress = new ConfigItem(PREFERENCES, "playerMiniProgress", 0);
    public static final ConfigItem playerMiniColors = new ConfigItem(PREFERENCES, "playerMiniColors", 0);
    public static final ConfigItem playerMiniCompact = new ConfigItem(PREFERENCES, "playerMiniCompact", false);
    public static final ConfigItem playerMiniArtist = new ConfigItem(PREFERENCES, "playerMiniArtist", true);
    public static final ConfigItem playerMiniPrevious = new ConfigItem(PREFERENCES, "playerMiniPrevious", false);
    public static final ConfigItem playerMiniNext = new ConfigItem(PREFERENCES, "playerMiniNext", true);
    public static final ConfigItem playerMiniClose = new ConfigItem(PREFERENCES, "playerMiniClose", true);
}
