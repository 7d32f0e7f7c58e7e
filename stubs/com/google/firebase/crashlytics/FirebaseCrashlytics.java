/*
 * Stand-in for the Crashlytics crash reporting service, which is not served here: it keeps what it
 * is sent (exceptions with their keys, and custom keys) in memory instead of uploading it.
 */
package com.google.firebase.crashlytics;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class FirebaseCrashlytics {

    private static final FirebaseCrashlytics instance = new FirebaseCrashlytics();

    public final ArrayList<Throwable> exceptions = new ArrayList<>();
    public final ArrayList<Map<String, Object>> exceptionKeys = new ArrayList<>();
    public final HashMap<String, Object> customKeys = new HashMap<>();

    public static FirebaseCrashlytics getInstance() {
        return instance;
    }

    public synchronized void recordException(Throwable throwable, CustomKeysAndValues keysAndValues) {
        exceptions.add(throwable);
        exceptionKeys.add(new HashMap<>(keysAndValues.keysAndValues));
    }

    public synchronized void setCustomKey(String key, boolean value) {
        customKeys.put(key, value);
    }

    public synchronized void setCustomKey(String key, String value) {
        customKeys.put(key, value);
    }
}
