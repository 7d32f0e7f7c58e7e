package app.velmevel.plugins;

import java.lang.reflect.Field;

// Each test starts as a fresh process would: no plugins controller yet, no wallet screen open.
public final class PluginsControllerTestSupport {

    public static void fresh() {
        try {
            Field field = PluginsController.class.getDeclaredField("instance");
            field.setAccessible(true);
            field.set(null, null);
            org.telegram.ui.Wallet.WalletPluginFreeze.owners.clear();
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
