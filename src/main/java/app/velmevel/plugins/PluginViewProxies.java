/*
 * Clears any click, long-click or touch listener that is a Python proxy from a view and every
 * descendant. release checks that the plugin engine is enabled, then calls prepare, which resolves
 * the reflective fields once through find and caches them in static state shared by all calls. If
 * that lookup fails, release does nothing on every later call.
 */
package app.velmevel.plugins;

import android.os.Build;
import android.view.View;
import android.view.ViewGroup;

import com.chaquo.python.PyProxy;

import java.lang.reflect.Field;
import java.util.ArrayDeque;

import org.lsposed.hiddenapibypass.HiddenApiBypass;
import org.telegram.messenger.FileLog;

public final class PluginViewProxies {

    private PluginViewProxies() {
    }

    /**
     * The order here matches the entries of listenerFields.
     */
    private static final String[] LISTENER_FIELDS = {
            "mOnClickListener",
            "mOnLongClickListener",
            "mOnTouchListener"
    };
    private static Field listenerInfoField;
    private static Field[] listenerFields;
    /**
     * This is set before the lookup, so a failed first attempt is never retried.
     */
    private static boolean prepared;

    // Walks the view tree and clears click/long-click/touch listeners that are Python proxies.
    public static void release(View view) {
        // The engine check runs first, so no reflection happens while the engine is disabled.
        if (view == null || !PluginsController.getInstance().isEngineEnabled() || !prepare()) {
            return;
        }
        // add appends and poll takes from the head, so the walk is breadth-first, not depth-first.
        ArrayDeque<View> stack = new ArrayDeque<>();
        stack.add(view);
        try {
            while (!stack.isEmpty()) {
                View current = stack.poll();
                // mListenerInfo stays null on views that never had a listener, so those views are
                // skipped.
                Object info = listenerInfoField.get(current);
                if (info != null) {
                    for (Field field : listenerFields) {
                        // Only PyProxy values are cleared; plain Java listeners stay attached.
                        if (field.get(info) instanceof PyProxy) {
                            field.set(info, null);
                        }
                    }
                }
                if (current instanceof ViewGroup) {
                    ViewGroup group = (ViewGroup) current;
                    for (int i = 0; i < group.getChildCount(); i++) {
                        View child = group.getChildAt(i);
                        if (child != null) {
                            stack.add(child);
                        }
                    }
                }
            }
        } catch (Exception e) {
            // One reflection failure stops the rest of the walk, but views already cleared stay
            // cleared.
            FileLog.e(e);
        }
    }

    // Resolves the reflective fields once; later calls report whether that succeeded.
    private static boolean prepare() {
        if (prepared) {
            return listenerFields != null;
        }
        prepared = true;
        try {
            Class<?> listenerInfoClass = Class.forName("android.view.View$ListenerInfo");
            Field infoField = find(View.class, "mListenerInfo");
            Field[] fields = new Field[LISTENER_FIELDS.length];
            for (int i = 0; i < fields.length; i++) {
                fields[i] = find(listenerInfoClass, LISTENER_FIELDS[i]);
            }
            // These fields are assigned only after every lookup succeeds, so a partial array is
            // never cached.
            listenerInfoField = infoField;
            listenerFields = fields;
            return true;
        } catch (Exception e) {
            FileLog.e(e);
            return false;
        }
    }

    // On Android 9+ hidden fields are looked up through HiddenApiBypass.
    private static Field find(Class<?> owner, String name) throws NoSuchFieldException {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            for (Field field : HiddenApiBypass.getInstanceFields(owner)) {
                if (name.equals(field.getName())) {
                    field.setAccessible(true);
                    return field;
                }
            }
            // prepare catches this and records the failure.
            throw new NoSuchFieldException(name);
        }
        Field field = owner.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }
}
