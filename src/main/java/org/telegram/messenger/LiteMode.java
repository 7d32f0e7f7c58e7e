package org.telegram.messenger;

// Which heavy effects are on: a bit mask of flags kept in the global settings, all on by default.
public class LiteMode {

    public static boolean isEnabled(int flag) {
        return (MessagesController.getGlobalMainSettings().getInt("lite_mode", 0xFFFF) & flag) != 0;
    }
}
