package app.velmevel.plugins;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;

/**
 * The device side of HiddenApiBypass under Robolectric: the library reaches hidden members through
 * the Android runtime's internals, which the JVM lacks, and the JVM hides no platform member. So
 * its shadow (named in robolectric.properties) lists a class's members by plain reflection.
 */
public class HiddenApiDevice {

    @Implements(className = "org.lsposed.hiddenapibypass.HiddenApiBypass")
    public static class ShadowHiddenApiBypass {
        // The library's own set-up reads the runtime's internals.
        @Implementation
        protected static void __staticInitializer__() {
        }

        @Implementation
        protected static List<Field> getInstanceFields(Class<?> clazz) {
            List<Field> fields = new ArrayList<>();
            for (Field field : clazz.getDeclaredFields()) {
                if (!Modifier.isStatic(field.getModifiers())) {
                    fields.add(field);
                }
            }
            return fields;
        }
    }
}
