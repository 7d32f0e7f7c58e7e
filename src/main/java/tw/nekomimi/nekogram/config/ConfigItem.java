/*
 * Wraps one key in a named private SharedPreferences file. getPreferences looks the file up
 * through the application context on every call. The typed getters read the key with defaultValue
 * as fallback, and the setters write with apply.
 */
package tw.nekomimi.nekogram.config;

import android.content.Context;
import android.content.SharedPreferences;

import org.telegram.messenger.ApplicationLoader;

// One setting, kept under its key in a SharedPreferences file.
public class ConfigItem {

    public final String preferencesName;
    public final String key;
    /**
     * Must be the boxed type of the getter used: an item made with 0 holds an Integer, so Long()
     * on it throws ClassCastException; a null default makes Bool, Int and Long throw on unboxing.
     */
    public final Object defaultValue;

    public ConfigItem(String preferencesName, String key, Object defaultValue) {
        this.preferencesName = preferencesName;
        this.key = key;
        this.defaultValue = defaultValue;
    }

    public SharedPreferences getPreferences() {
        return ApplicationLoader.applicationContext.getSharedPreferences(preferencesName, Context.MODE_PRIVATE);
    }

    public boolean Bool() {
        return getPreferences().getBoolean(key, (Boolean) defaultValue);
    }

    public int Int() {
        return getPreferences().getInt(key, (Integer) defaultValue);
    }

    public long Long() {
        return getPreferences().getLong(key, (Long) defaultValue);
    }

    public String String() {
        return getPreferences().getString(key, (String) defaultValue);
    }

    public void setConfigBool(boolean value) {
        getPreferences().edit().putBoolean(key, value).apply();
    }

    public void setConfigInt(int value) {
        getPreferences().edit().putInt(key, value).apply();
    }

    public void setConfigLong(long value) {
        getPreferences().edit().putLong(key, value).apply();
    }

    public void setConfigString(String value) {
        getPreferences().edit().putString(key, value).apply();
    }
}
