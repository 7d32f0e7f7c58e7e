/*
 * Hooks a method through XposedBridge and files each returned Unhook under the plugin's id, so
 * unhookAll can remove every hook one plugin placed in a single call. All three methods
 * synchronize on the class, so the map is never read while another thread changes it.
 */
package app.velmevel.plugins.xposed;

import java.lang.reflect.Member;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import de.robv.android.xposed.XC_MethodHook;
import de.robv.android.xposed.XposedBridge;

// The hooks that plugins hold, by plugin id, so that a plugin's hooks go when it is turned off.
public class XposedHooks {

    private static final HashMap<String, List<XC_MethodHook.Unhook>> hooks = new HashMap<>();

    public static synchronized XC_MethodHook.Unhook hook(String pluginId, Member method, XC_MethodHook callback) {
        XC_MethodHook.Unhook unhook = XposedBridge.hookMethod(method, callback);
        // One plugin can place many hooks; its list is created on its first hook and grows after
        // that.
        hooks.computeIfAbsent(pluginId, k -> new ArrayList<>()).add(unhook);
        return unhook;
    }

    public static synchronized void unhookAll(String pluginId) {
        // The entry is removed before unhooking, so a later count or unhookAll sees nothing for
        // this id; an id with no hooks is simply ignored.
        List<XC_MethodHook.Unhook> list = hooks.remove(pluginId);
        if (list != null) {
            for (XC_MethodHook.Unhook unhook : list) {
                unhook.unhook();
            }
        }
    }

    public static synchronized int activeHookCount() {
        int count = 0;
        for (List<XC_MethodHook.Unhook> list : hooks.values()) {
            count += list.size();
        }
        return count;
    }
}
