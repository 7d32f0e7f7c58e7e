package tw.nekomimi.nekogram.utils;

import org.telegram.messenger.BuildVars;

public class AndroidUtil {

    // Crash reports go out from release builds only.
    public static boolean shouldEnableCrashlytics() {
        return !BuildVars.DEBUG_VERSION;
    }

    // True when a frame of the throwable, or of a cause, belongs to a method-hooking framework.
    public static boolean hasHookFrames(Throwable throwable) {
        for (Throwable cur = throwable; cur != null; cur = cur.getCause()) {
            for (StackTraceElement frame : cur.getStackTrace()) {
                String name = frame.getClassName();
                if (name.startsWith("de.robv.android.xposed.") || name.startsWith("app.velmevel.plugins.xposed.") || name.contains("LSPHooker")) {
                    return true;
                }
            }
        }
        return false;
    }
}
