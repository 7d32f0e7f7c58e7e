package org.telegram.messenger;

public class BuildVars {

    public static boolean LOGS_ENABLED = true;
    public static boolean DEBUG_VERSION = false;

    public static boolean DEBUG_PRIVATE_VERSION = false;
    // Storage without scoped access: files are written to shared folders with the write permission.
    public static boolean NO_SCOPED_STORAGE = android.os.Build.VERSION.SDK_INT <= 29;
}
