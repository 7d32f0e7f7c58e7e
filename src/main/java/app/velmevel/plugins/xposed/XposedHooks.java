package app.velmevel.plugins.xposed;

import java.util.concurrent.atomic.AtomicInteger;

public class XposedHooks {

    public static final AtomicInteger hooks = new AtomicInteger();

    public static int activeHookCount() {
        return hooks.get();
    }
}
