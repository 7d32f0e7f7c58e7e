/*
 * Sets up process-wide state when the app starts: the application context and a main-thread
 * handler for other classes, a crash handler, display metrics, each account's current user, and
 * the native library.
 */
package org.telegram.messenger;

import android.app.Application;
import android.content.Context;
import android.os.Handler;

import app.velmevel.crash.CrashLog;

public class ApplicationLoader extends Application {

    public static volatile Context applicationContext;
    public static volatile Handler applicationHandler;

    @Override
    public void onCreate() {
        super.onCreate();
        // Set first, because later steps and classes such as AppGlobalConfig and FileLoader read
        // this static.
        applicationContext = getApplicationContext();
        applicationHandler = new Handler(applicationContext.getMainLooper());
        Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        // The handler that was installed before is kept, so after the crash is recorded it still
        // reaches that handler.
        Thread.setDefaultUncaughtExceptionHandler((thread, throwable) -> {
            CrashLog.record(thread, throwable);
            CrashLog.putCrashlyticsKeys(throwable);
            if (previous != null) {
                previous.uncaughtException(thread, throwable);
            }
        });
        CrashLog.reportOutOfMemory();
        AndroidUtilities.checkDisplaySize(applicationContext);
        for (int a = 0; a < UserConfig.MAX_ACCOUNT_COUNT; a++) {
            MessagesController.getInstance(a).loadCurrentUser();
        }
        loadNativeLibrary();
    }

    // The app's own native library (src/main/jni): the voice recorder's encoder.
    private static void loadNativeLibrary() {
        try {
            System.loadLibrary("messenger");
        } catch (UnsatisfiedLinkError e) {
            FileLog.e(e);
        }
    }
}
