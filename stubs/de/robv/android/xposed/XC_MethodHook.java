/*
 * Stand-in for the method-hooking framework (Xposed's callback API), which can't be had here: it
 * rewrites methods inside the Android runtime. A plain stand-in: callbacks with a priority, the
 * parameters of a call, and the handle that removes a hook (see XposedBridge).
 */
package de.robv.android.xposed;

import java.lang.reflect.Member;

public abstract class XC_MethodHook implements Comparable<XC_MethodHook> {

    public static final int PRIORITY_DEFAULT = 50;

    public final int priority;

    public XC_MethodHook() {
        this(PRIORITY_DEFAULT);
    }

    public XC_MethodHook(int priority) {
        this.priority = priority;
    }

    protected void beforeHookedMethod(MethodHookParam param) throws Throwable {
    }

    protected void afterHookedMethod(MethodHookParam param) throws Throwable {
    }

    // A higher priority runs its before callback earlier and its after callback later.
    @Override
    public int compareTo(XC_MethodHook other) {
        return Integer.compare(other.priority, priority);
    }

    public static class MethodHookParam {
        public Member method;
        public Object thisObject;
        public Object[] args;
        private Object result;
        private Throwable throwable;
        boolean returnEarly;

        public Object getResult() {
            return result;
        }

        // Setting a result in a before callback skips the original method.
        public void setResult(Object result) {
            this.result = result;
            this.throwable = null;
            this.returnEarly = true;
        }

        public Throwable getThrowable() {
            return throwable;
        }

        public boolean hasThrowable() {
            return throwable != null;
        }

        public void setThrowable(Throwable throwable) {
            this.throwable = throwable;
            this.result = null;
            this.returnEarly = true;
        }
    }

    public class Unhook {
        private final Member hookMethod;

        Unhook(Member hookMethod) {
            this.hookMethod = hookMethod;
        }

        public XC_MethodHook getCallback() {
            return XC_MethodHook.this;
        }

        public void unhook() {
            XposedBridge.unhookMethod(hookMethod, XC_MethodHook.this);
        }
    }
}
