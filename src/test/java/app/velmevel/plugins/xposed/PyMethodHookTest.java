/*
 * Checks that Python-backed Xposed hooks registered through XposedHooks change calls to
 * Greeter.greet, and that turning a plugin off removes its hooks. PyObjects built from Java
 * lambdas act as the callbacks. XposedBridge.invokeHooked runs the method through all active
 * hooks.
 */
package app.velmevel.plugins.xposed;

import static org.junit.Assert.assertEquals;

import app.velmevel.plugins.PluginsController;
import app.velmevel.plugins.PluginsControllerTestSupport;

import com.chaquo.python.PyObject;
import com.dalrobex.messenger.plugins.xposed.PyMethodHook;
import com.dalrobex.messenger.plugins.xposed.PyMethodReplacement;

import de.robv.android.xposed.XC_MethodHook;
import de.robv.android.xposed.XposedBridge;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Method;
import java.util.HashMap;

@RunWith(RobolectricTestRunner.class)
public class PyMethodHookTest {

    public static class Greeter {
        public String greet(String name) {
            return "Hello, " + name;
        }
    }

    @Test
    public void pythonHooksChangeTheCallByPriorityAndGoWhenThePluginIsTurnedOff() throws Throwable {
        PluginsControllerTestSupport.fresh();
        Method greet = Greeter.class.getMethod("greet", String.class);
        Greeter greeter = new Greeter();

        HashMap<String, PyObject> config = new HashMap<>();
        // The before callback rewrites the argument from "Ada" to "ADA", and the after callback
        // appends "!", giving "Hello, ADA!".
        config.put("before_hooked_method", new PyObject(args -> {
            XC_MethodHook.MethodHookParam param = (XC_MethodHook.MethodHookParam) args[0];
            param.args[0] = ((String) param.args[0]).toUpperCase();
            return null;
        }));
        config.put("after_hooked_method", new PyObject(args -> {
            XC_MethodHook.MethodHookParam param = (XC_MethodHook.MethodHookParam) args[0];
            param.setResult(param.getResult() + "!");
            return null;
        }));
        // Hooks are registered under a plugin id, and setPluginEnabled later uses that id to drop
        // them.
        XposedHooks.hook("reading_time", greet, new PyMethodHook("reading_time", new PyObject(config)));
        assertEquals(1, XposedHooks.activeHookCount());
        assertEquals("Hello, ADA!", XposedBridge.invokeHooked(greet, greeter, "Ada"));

        // A replacement of a lower priority runs after the hook's before callback, in place of
        // the method; the hook's after callback still sees its result.
        XposedHooks.hook("quiet_hours", greet, new PyMethodReplacement("quiet_hours",
                new PyObject(args -> "Hi " + ((XC_MethodHook.MethodHookParam) args[0]).args[0]), 10));
        assertEquals(2, XposedHooks.activeHookCount());
        // The before callback gives "ADA", the replacement returns "Hi ADA" without calling greet,
        // and the after callback appends "!".
        assertEquals("Hi ADA!", XposedBridge.invokeHooked(greet, greeter, "Ada"));

        // A plugin turned off loses its hooks.
        PluginsController.getInstance().setPluginEnabled("reading_time", false);
        assertEquals(1, XposedHooks.activeHookCount());
        // With reading_time off only the replacement is left, so the name stays "Ada" and no "!"
        // is added. With both off, greet runs unchanged.
        assertEquals("Hi Ada", XposedBridge.invokeHooked(greet, greeter, "Ada"));
        PluginsController.getInstance().setPluginEnabled("quiet_hours", false);
        assertEquals(0, XposedHooks.activeHookCount());
        assertEquals("Hello, Ada", XposedBridge.invokeHooked(greet, greeter, "Ada"));
    }
}
