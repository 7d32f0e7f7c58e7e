/*
 * Checks that a plugin's Python replacement for Greeter.greet applies on the ordinary screens, is
 * set aside while the wallet screen is open, and applies again once the user goes back. The hook
 * is registered under the "quiet_hours" plugin before the activity is built, and each check calls
 * the hooked method through XposedBridge.
 */
package org.telegram.ui.Wallet;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import app.velmevel.plugins.PluginsControllerTestSupport;
import app.velmevel.plugins.xposed.PyMethodHookTest.Greeter;
import app.velmevel.plugins.xposed.XposedHooks;

import com.chaquo.python.PyObject;
import com.dalrobex.messenger.plugins.xposed.PyMethodReplacement;

import de.robv.android.xposed.XposedBridge;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.telegram.server.Server;
import org.telegram.start.Start;
import org.telegram.ui.LaunchActivity;

import java.lang.reflect.Method;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class WalletPluginFreezeTest {

    @Test
    public void pluginsStandStillWhileAWalletScreenIsOpen() throws Throwable {
        Server.reset();
        PluginsControllerTestSupport.fresh();
        Method greet = Greeter.class.getMethod("greet", String.class);
        XposedHooks.hook("quiet_hours", greet, new PyMethodReplacement("quiet_hours", new PyObject(args -> "Hi"), 10));
        Activity activity = Robolectric.buildActivity(LaunchActivity.class).setup().get();
        Start.settle(100);
        // Outside the wallet the replacement answers instead of the original method.
        assertEquals("Hi", XposedBridge.invokeHooked(greet, new Greeter(), "Ada"));

        Start.play(activity, "tap:Settings");
        Start.settle(100);
        Start.play(activity, "tap:Wallet");
        Start.settle(500);
        // With the wallet open the original greeting comes back, so the plugin's hook does not
        // run.
        assertEquals("Hello, Ada", XposedBridge.invokeHooked(greet, new Greeter(), "Ada"));

        Start.play(activity, "back");
        Start.settle(500);
        assertEquals("Hi", XposedBridge.invokeHooked(greet, new Greeter(), "Ada"));
        // Removes the hook so it does not reach later tests in the same process.
        XposedHooks.unhookAll("quiet_hours");
    }
}
