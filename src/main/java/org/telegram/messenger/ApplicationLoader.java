package org.telegram.messenger;

import android.app.Application;
import android.content.Context;
import android.os.Handler;

public class ApplicationLoader extends Application {

    public static volatile Context applicationContext;
    public static volatile Handler applicationHandler;

    @Override
    public void onCreate() {
        super.onCreate();
        applicationContext = getApplicationContext();
        applicationHandler = new Handler(applicationContext.getMainLooper());
        AndroidUtilities.checkDisplaySize(applicationContext);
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
