package app.velmevel.plugins;

import java.util.LinkedHashMap;

public class PluginsController {

    private static volatile PluginsController instance;

    // plugin id -> plugin
    public final LinkedHashMap<String, Plugin> plugins = new LinkedHashMap<>();

    // The controller if it has been created, without creating it.
    public static PluginsController peekInstance() {
        return instance;
    }
}
