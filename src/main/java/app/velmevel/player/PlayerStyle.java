/*
 * Maps raw appearance settings to the values the player views use. Enumerated settings pass
 * through range, which keeps a stored index between 0 and max and otherwise returns a fixed
 * fallback. Sizes are clamped to their limits, and two-choice settings compare with 1. The block
 * order is stored as a comma-separated string that order() checks on each read and setOrder()
 * writes back.
 */
package app.velmevel.player;

import app.velmevel.appearance.AppearanceConfig;

// The player's look, read from the appearance settings; stored values out of range read as the default.
public class PlayerStyle {

    public static int coverStyle() {
        return range(AppearanceConfig.playerCoverStyle.Int(), 3, 0);
    }

    // The cover's share of the player's width, 0.6 to 1.
    public static float coverSize() {
        // Out-of-range values are clamped, not reset: 120 reads as 1.0 and 40 as 0.6.
        return Math.max(60, Math.min(100, AppearanceConfig.playerCoverSize.Int())) / 100f;
    }

    public static int coverRadiusDp() {
        return Math.max(0, Math.min(48, AppearanceConfig.playerCoverRadius.Int()));
    }

    public static boolean themeColors() {
        return AppearanceConfig.playerColors.Int() == 1;
    }

    public static int background() {
        // Unlike most settings here, background and title size fall back to 1, not 0.
        return range(AppearanceConfig.playerBackground.Int(), 2, 1);
    }

    public static boolean titleCentered() {
        return AppearanceConfig.playerTitleAlign.Int() == 1;
    }

    public static int titleSize() {
        return range(AppearanceConfig.playerTitleSize.Int(), 2, 1);
    }

    public static boolean actionsIsland() {
        return AppearanceConfig.playerActionsStyle.Int() == 1;
    }

    public static int miniCover() {
        return range(AppearanceConfig.playerMiniCover.Int(), 2, 0);
    }

    public static int miniShape() {
        return range(AppearanceConfig.playerMiniShape.Int(), 2, 0);
    }

    public static int miniProgress() {
        return range(AppearanceConfig.playerMiniProgress.Int(), 3, 0);
    }

    public static boolean miniThemeColors() {
        return AppearanceConfig.playerMiniColors.Int() == 1;
    }

    // A fresh copy of the block order; anything but an arrangement of 0, 1 and 2 reads as 0, 1, 2.
    public static int[] order() {
        String[] parts = AppearanceConfig.playerBlockOrder.String().split(",");
        int[] order = new int[parts.length];
        int seen = 0;
        try {
            for (int i = 0; i < parts.length; i++) {
                order[i] = Integer.parseInt(parts[i].trim());
                // Each valid block sets its own bit and any other number sets bit 8, so seen
                // equals 7 only when 0, 1 and 2 each appear. E.g. "2,0,1" gives 4|1|2 = 7, "0,0,1"
                // gives 3, and "0,1,3" includes bit 8.
                seen |= order[i] >= 0 && order[i] <= 2 ? 1 << order[i] : 8;
            }
        } catch (NumberFormatException e) {
            // A part that is not a number sends the whole order back to the default.
            seen = 0;
        }
        return parts.length == 3 && seen == 7 ? order : new int[]{0, 1, 2};
    }

    public static void setOrder(int[] order) {
        // The blocks are joined by commas with no check here; order() rejects anything invalid
        // when it is read back.
        StringBuilder value = new StringBuilder();
        for (int block : order) {
            if (value.length() > 0) value.append(',');
            value.append(block);
        }
        AppearanceConfig.playerBlockOrder.setConfigString(value.toString());
    }

    private static int range(int value, int max, int fallback) {
        return value >= 0 && value <= max ? value : fallback;
    }
}
