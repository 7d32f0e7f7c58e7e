/*
 * Stores app-wide choices in one private preferences file. Each EnumSetting reads and writes a
 * single key holding an enum constant's name, and falls back to its default when nothing is saved
 * or the saved name matches no constant. The two settings here hold the style and the shape of the
 * header done button.
 */
package org.telegram.utils.settings;

import android.content.Context;
import android.content.SharedPreferences;

import org.telegram.messenger.ApplicationLoader;
import org.telegram.ui.ActionBar.SimpleActionBarDoneButton;

// Settings shared by all accounts, kept in SharedPreferences.
public class SharedSettings {

    public static final EnumSetting<SimpleActionBarDoneButton.Style> headerDoneButtonStyle =
            new EnumSetting<>("headerDoneButtonStyle", SimpleActionBarDoneButton.Style.class, SimpleActionBarDoneButton.Style.ACCENT);
    public static final EnumSetting<SimpleActionBarDoneButton.Shape> headerDoneButtonShape =
            new EnumSetting<>("headerDoneButtonShape", SimpleActionBarDoneButton.Shape.class, SimpleActionBarDoneButton.Shape.ICON);

    public static SharedPreferences getPreferences() {
        // The preferences are looked up on every get and set. The application context must already
        // be set.
        return ApplicationLoader.applicationContext.getSharedPreferences("sharedsettings", Context.MODE_PRIVATE);
    }

    // One value of an enum, saved by its name.
    public static class EnumSetting<E extends Enum<E>> {

        private final String key;
        private final Class<E> type;
        private final E defaultValue;

        public EnumSetting(String key, Class<E> type, E defaultValue) {
            this.key = key;
            this.type = type;
            this.defaultValue = defaultValue;
        }

        public E get() {
            String name = getPreferences().getString(key, null);
            if (name != null) {
                // Matching by name means a renamed or removed constant reads back as the default
                // instead of failing.
                for (E value : type.getEnumConstants()) {
                    if (value.name().equals(name)) {
                        return value;
                    }
                }
            }
            return defaultValue;
        }

        public void set(E value) {
            // apply updates the in-memory preferences at once and writes to disk in the
            // background, so a following get already sees the new value.
            getPreferences().edit().putString(key, value.name()).apply();
        }
    }
}
