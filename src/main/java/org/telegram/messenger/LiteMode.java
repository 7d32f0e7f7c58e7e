package org.telegram.messenger;

// Which heavy effects are on: a bit mask of flags kept in the global settings, all on by default.
public class LiteMode {

    public static boolean isEnabled(int flag) {
        return (MessagesController.getGlobalMainSettings().getInt("lite_mode", 0xFFFF) & flag) != 0;
    }

    // Whether the power saver turns heavy effects off now: when the system's battery saver is on.
    public static boolean isPowerSaverApplied() {
        android.os.PowerManager pm = (android.os.PowerManager) ApplicationLoader.applicationContext.getSystemService(android.content.Context.POWER_SERVICE);
        return pm != null && pm.isPowerSaveMode();
    }
}
