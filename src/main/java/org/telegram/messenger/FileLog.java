/*
 * Writes to Android's log under one tag; errors are always logged, and debug lines only when
 * BuildVars.LOGS_ENABLED is set.
 */
package org.telegram.messenger;

import android.util.Log;

public class FileLog {

    private static final String TAG = "tmessages";

    public static void e(String message) {
        Log.e(TAG, message);
    }

    public static void e(Throwable e) {
        Log.e(TAG, "", e);
    }

    public static void d(String message) {
        if (BuildVars.LOGS_ENABLED) {
            Log.d(TAG, message);
        }
    }

    public static void e(String message, Throwable e) {
        Log.e(TAG, message, e);
    }
}
