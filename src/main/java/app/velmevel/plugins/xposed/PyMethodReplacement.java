package app.velmevel.plugins.xposed;

import com.chaquo.python.PyObject;

import java.util.List;

import de.robv.android.xposed.XC_MethodReplacement;
import de.robv.android.xposed.XposedBridge;

// A plugin's replacement of a method: the Python callable's result is the call's result; when a
// filter declines the call, or while a wallet screen is live, the original method runs.
public class PyMethodReplacement extends XC_MethodReplacement {

    public final String pluginId;
    private final PyObject newMethod;
    private final List<PyObject> filters;

    public PyMethodReplacement(String pluginId, PyObject newMethod, int priority, List<PyObject> filters) {
        super(priority);
        this.pluginId = pluginId;
        this.newMethod = newMethod;
        this.filters = filters;
    }

    @Override
    protected Object replaceHookedMethod(MethodHookParam param) throws Throwable {
        if (org.telegram.ui.Wallet.WalletPluginFreeze.isFrozen() || !PyMethodHook.accepts(filters, param)) {
            return XposedBridge.invokeOriginalMethod(param.method, param.thisObject, param.args);
        }
        return newMethod.call(param).toJava(Object.class);
    }
}
