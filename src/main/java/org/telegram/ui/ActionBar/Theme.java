package org.telegram.ui.ActionBar;

public class Theme {

    private static int keysCount;

    public static final int key_windowBackgroundWhite = keysCount++;
    public static final int key_windowBackgroundWhiteBlackText = keysCount++;
    public static final int key_windowBackgroundWhiteGrayText = keysCount++;
    public static final int key_windowBackgroundGray = keysCount++;
    public static final int key_actionBarDefault = keysCount++;
    public static final int key_actionBarDefaultTitle = keysCount++;
    public static final int key_divider = keysCount++;
    public static final int key_dialogBackground = keysCount++;
    public static final int key_dialogTextBlack = keysCount++;
    public static final int key_dialogButton = keysCount++;

    // The one light palette, indexed by key.
    private static final int[] defaultColors = new int[keysCount];

    static {
        defaultColors[key_windowBackgroundWhite] = 0xffffffff;
        defaultColors[key_windowBackgroundWhiteBlackText] = 0xff222222;
        defaultColors[key_windowBackgroundWhiteGrayText] = 0xff8a8a8a;
        defaultColors[key_windowBackgroundGray] = 0xfff0f0f0;
        defaultColors[key_actionBarDefault] = 0xff527da3;
        defaultColors[key_actionBarDefaultTitle] = 0xffffffff;
        defaultColors[key_divider] = 0xffd9d9d9;
        defaultColors[key_dialogBackground] = 0xffffffff;
        defaultColors[key_dialogTextBlack] = 0xff222222;
        defaultColors[key_dialogButton] = 0xff4991cc;
    }

    public interface ResourcesProvider {
        int getColor(int key);
    }

    public static int getColor(int key) {
        return getColor(key, null);
    }

    public static int getColor(int key, ResourcesProvider resourcesProvider) {
        if (resourcesProvider != null) {
            return resourcesProvider.getColor(key);
        }
        return key >= 0 && key < defaultColors.length ? defaultColors[key] : 0xffff0000;
    }
}
