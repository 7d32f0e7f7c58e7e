/*
 * Stand-in for the method-hooking framework (Xposed's bridge), which can't be had here: the real
 * one makes the runtime enter a hooked method through its callbacks. A plain stand-in: it keeps the
 * callbacks of each hooked method, and invokeHooked makes a call the way a hooked method is
 * entered: before callbacks by priority, the original method unless one set a result, then the
 * after callbacks. A callback that throws is logged and skipped, as the framework does;
 * invokeOriginalMethod runs the method as written, without its callbacks.
 */
package de.robv.android.xposed;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Member;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

public final class XposedBridge {

    private static final HashMap<Member, List<XC_MethodHook>> hooks = new HashMap<>();

    private XposedBridge() {
    }

    public static synchronized XC_MethodHook.Unhook hookMethod(Member method, XC_MethodHook callback) {
        List<XC_MethodHook> list = hooks.computeIfAbsent(method, k -> new ArrayList<>());
        list.add(callback);
        Collections.sort(list);
        return callback.new Unhook(method);
    }

    static synchronized void unhookMethod(Member method, XC_MethodHook callback) {
        List<XC_MethodHook> list = hooks.get(method);
        if (list != null) {
            list.remove(callback);
        }
    }

    public static void log(Throwable t) {
        t.printStackTrace();
    }

    public static Object invokeOriginalMethod(Member method, Object thisObject, Object[] args) throws ReflectiveOperationException {
        return ((Method) method).invoke(thisObject, args);
    }

    public static Object invokeHooked(Method method, Object thisObject, Object... args) throws Throwable {
        List<XC_MethodHook> callbacks;
        synchronized (XposedBridge.class) {
            callbacks = new ArrayList<>(hooks.getOrDefault(method, Collections.emptyList()));
        }
        XC_MethodHook.MethodHookParam param = new XC_MethodHook.MethodHookParam();
        param.method = method;
        param.thisObject = thisObject;
        param.args = args;
        int ran = 0;
        for (; ran < callbacks.size(); ran++) {
            try {
                callbacks.get(ran).beforeHookedMethod(param);
            } catch (Throwable t) {
                log(t);
                continue;
            }
            if (param.returnEarly) {
                ran++;
                break;
            }
        }
        if (!param.returnEarly) {
            try {
                method.setAccessible(true);
                param.setResult(method.invoke(thisObject, param.args));
            } catch (InvocationTargetException e) {
                param.setThrowable(e.getCause());
            }
        }
        for (int i = ran - 1; i >= 0; i--) {
            try {
                callbacks.get(i).afterHookedMethod(param);
            } catch (Throwable t) {
                log(t);
            }
        }
        if (param.hasThrowable()) {
            throw param.getThrowable();
        }
        return param.getResult();
    }
}
