package org.telegram.messenger;

// App-wide appearance values.
public class SharedConfig {

    // The corner radius of message bubbles, dp.
    public static int bubbleRadius = 17;
    // The message text size, sp.
    public static int fontSize = 16;
    // Widget frames that stay unchanged are drawn from a layer of their own.
    public static boolean widgetStaticLayers = true;

    public static final int PERFORMANCE_CLASS_LOW = 0;
    public static final int PERFORMANCE_CLASS_AVERAGE = 1;
    public static final int PERFORMANCE_CLASS_HIGH = 2;

    // By the device's processor count and memory class.
    public static int getDevicePerformanceClass() {
        int cores = Runtime.getRuntime().availableProcessors();
        int memoryClass = ((android.app.ActivityManager) ApplicationLoader.applicationContext.getSystemService(android.content.Context.ACTIVITY_SERVICE)).getMemoryClass();
        return cores <= 2 || memoryClass <= 100 ? PERFORMANCE_CLASS_LOW : cores < 8 || memoryClass <= 160 ? PERFORMANCE_CLASS_AVERAGE : PERFORMANCE_CLASS_HIGH;
    }

    // Animations are off when the system's animator scale is 0.
    public static boolean animationsEnabled() {
        return android.provider.Settings.Global.getFloat(ApplicationLoader.applicationContext.getContentResolver(), android.provider.Settings.Global.ANIMATOR_DURATION_SCALE, 1f) != 0f;
    }
}
