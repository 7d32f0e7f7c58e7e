/*
 * Stand-in for Crashlytics' custom keys (see FirebaseCrashlytics here): the keys and values sent
 * along with a recorded exception.
 */
package com.google.firebase.crashlytics;

import java.util.HashMap;
import java.util.Map;

public class CustomKeysAndValues {

    final Map<String, Object> keysAndValues;

    CustomKeysAndValues(Map<String, Object> keysAndValues) {
        this.keysAndValues = keysAndValues;
    }

    public static class Builder {

        private final HashMap<String, Object> keysAndValues = new HashMap<>();

        public Builder putLong(String key, long value) {
            keysAndValues.put(key, value);
            return this;
        }

        public Builder putString(String key, String value) {
            keysAndValues.put(key, value);
            return this;
        }

        public CustomKeysAndValues build() {
            return new CustomKeysAndValues(new HashMap<>(keysAndValues));
        }
    }
}
