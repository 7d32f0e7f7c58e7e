package app.velmevel.plugins.xposed;

import com.chaquo.python.PyObject;

import java.util.List;

import de.robv.android.xposed.XC_MethodHook;

import org.telegram.ui.Wallet.WalletPluginFreeze;

// A plugin's method hook: the config's before_hooked_method and after_hooked_method (each
// optional) are called with the call's parameters, when every filter of that side accepts them.
// While a wallet screen is live (WalletPluginFreeze), plugins' callbacks don't run.
public class PyMethodHook extends XC_MethodHook {

    public final String pluginId;
    private final PyObject config;
    private final List<PyObject> beforeFilters;
    private final List<PyObject> afterFilters;

    public PyMethodHook(String pluginId, PyObject config, int priority, List<PyObject> beforeFilters, List<PyObject> afterFilters) {
        super(priority);
        this.pluginId = pluginId;
        this.config = config;
        this.beforeFilters = beforeFilters;
        this.afterFilters = afterFilters;
    }

    @Override
    protected void beforeHookedMethod(MethodHookParam param) {
        if (!WalletPluginFreeze.isFrozen() && config.containsKey("before_hooked_method") && accepts(beforeFilters, param)) {
            config.callAttr("before_hooked_method", param);
        }
    }

    @Override
    protected void afterHookedMethod(MethodHookParam param) {
        if (!WalletPluginFreeze.isFrozen() && config.containsKey("after_hooked_method") && accepts(afterFilters, param)) {
            config.callAttr("after_hooked_method", param);
        }
    }

    static boolean accepts(List<PyObject> filters, MethodHookParam param) {
        for (PyObject filter : filters) {
            if (!filter.call(param).toBoolean()) {
                return false;
            }
        }
        return true;
    }
}
