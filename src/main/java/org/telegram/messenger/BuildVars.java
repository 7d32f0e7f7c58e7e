package org.telegram.messenger;

public class BuildVars {

    public static boolean LOGS_ENABLED = true;
    public static boolean DEBUG_VERSION = false;

    public static boolean DEBUG_PRIVATE_VERSION = false;
}
