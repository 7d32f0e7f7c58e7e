package org.telegram.utils.pip;

import android.app.AppOpsManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;

import androidx.annotation.NonNull;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.FileLog;

/**
 * Device checks for picture-in-picture: overlay permission via
 * {@link Settings#canDrawOverlays(android.content.Context)} and native PiP support.
 */
public abstract class PipEnvironment {

    /** Whether the app may draw overlay windows. */
    public static boolean canDrawOverlays(@NonNull Context context) {
        return Settings.canDrawOverlays(context);
    }

    /**
     * Whether native PiP can be used: the device supports it and the user allows it
     * through the {@link AppOpsManager#OPSTR_PICTURE_IN_PICTURE} operation.
     */
    public static boolean canUseSystemPip(@NonNull Context context) {
        // The PiP feature and its app op exist only from Android O.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return false;
        }
        if (!context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE)) {
            return false;
        }
        AppOpsManager appOps = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
        final int mode = appOps.checkOpNoThrow(AppOpsManager.OPSTR_PICTURE_IN_PICTURE, android.os.Process.myUid(), context.getPackageName());
        // Only an explicit allow counts; default or ignored modes give false.
        return mode == AppOpsManager.MODE_ALLOWED;
    }

    /**
     * Listener for changes of the overlay and PiP permissions. It is registered once;
     * later calls are ignored.
     */
    public static AppOpsManager.OnOpChangedListener opListener;

    public static void startWatching(@NonNull Context context, @NonNull Runnable onChanged) {
        // Static, so only the first context and callback are kept.
        if (opListener != null) {
            return;
        }
        AppOpsManager appOps = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
        final String packageName = context.getPackageName();
        opListener = (op, pkg) -> {
            // Only changes for this package trigger onChanged, which is posted to the UI thread.
            if (packageName.equals(pkg)) {
                AndroidUtilities.runOnUIThread(onChanged);
            }
        };
        try {
            appOps.startWatchingMode(AppOpsManager.OPSTR_SYSTEM_ALERT_WINDOW, packageName, opListener);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                appOps.startWatchingMode(AppOpsManager.OPSTR_PICTURE_IN_PICTURE, packageName, opListener);
            }
        } catch (Exception e) {
            // opListener stays set even if registration throws, so later calls never retry.
            FileLog.e(e);
        }
    }

    /** Whether native PiP is entered automatically. */
    public static boolean useAutoEnter() {
        // From Android S the system enters PiP automatically.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.S;
    }
}
