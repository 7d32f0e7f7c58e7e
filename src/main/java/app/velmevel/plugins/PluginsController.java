/*
 * Holds the installed plugins in a map from id to Plugin. The map is built once, when the
 * singleton is first requested, by reading every .plugin file in the app's plugins folder in name
 * order. Each plugin's on/off state and the engine switch live in the "plugins" shared
 * preferences, with each plugin's state keyed by its id, so the state carries over when the same
 * id is installed again. Turning a plugin off, or installing over it, removes the hooks registered
 * under its id through XposedHooks. Turning one on only records the choice.
 */
package app.velmevel.plugins;

import android.content.Context;
import android.content.SharedPreferences;

import app.velmevel.plugins.xposed.XposedHooks;

import org.telegram.messenger.ApplicationLoader;
import org.telegram.messenger.FileLog;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.LinkedHashMap;

// The installed plugins: the files of the app's plugins folder, each on or off, and the switch of
// the whole plugin engine. On the first run the folder gets the plugins shipped in assets/plugins.
public class PluginsController {

    public static final String EXTENSION = ".plugin";
    private static final String ASSETS = "plugins";

    private static volatile PluginsController instance;

    // plugin id -> plugin
    public final LinkedHashMap<String, Plugin> plugins = new LinkedHashMap<>();

    public static PluginsController getInstance() {
        PluginsController local = instance;
        if (local == null) {
            synchronized (PluginsController.class) {
                local = instance;
                if (local == null) {
                    local = new PluginsController();
                    local.load();
                    // The controller is published only after load() finishes, and instance is
                    // volatile, so a caller reading it without the lock never sees a half-filled
                    // map.
                    instance = local;
                }
            }
        }
        return local;
    }

    // The controller if it has been created, without creating it.
    public static PluginsController peekInstance() {
        return instance;
    }

    public static File getPluginsDir() {
        return new File(ApplicationLoader.applicationContext.getFilesDir(), "plugins");
    }

    private static SharedPreferences preferences() {
        return ApplicationLoader.applicationContext.getSharedPreferences("plugins", Context.MODE_PRIVATE);
    }

    private void load() {
        File dir = getPluginsDir();
        // Shipped plugins are copied only when this call creates the folder, so plugins deleted
        // from an existing folder are not restored on a later start.
        if (!dir.exists() && dir.mkdirs()) {
            installShipped(dir);
        }
        File[] files = dir.listFiles((d, name) -> name.endsWith(EXTENSION));
        if (files == null) {
            return;
        }
        // Sorting gives a stable name order, which the LinkedHashMap keeps for display. A file
        // that fails to parse is logged and skipped.
        Arrays.sort(files);
        for (File file : files) {
            try {
                add(Plugin.read(file));
            } catch (IOException e) {
                FileLog.e(e);
            }
        }
    }

    private static void installShipped(File dir) {
        try {
            // An IOException from any asset ends the loop, and the assets after it are not copied.
            for (String name : ApplicationLoader.applicationContext.getAssets().list(ASSETS)) {
                try (InputStream in = ApplicationLoader.applicationContext.getAssets().open(ASSETS + "/" + name)) {
                    copy(in, new File(dir, name));
                }
            }
        } catch (IOException e) {
            FileLog.e(e);
        }
    }

    private static void copy(InputStream in, File target) throws IOException {
        try (OutputStream out = new FileOutputStream(target)) {
            // The target file is created anew, so an existing file of that name is overwritten.
            kotlin.io.ByteStreamsKt.copyTo(in, out, 8192);
        }
    }

    private void add(Plugin plugin) {
        // Plugins start off unless a choice was saved. A later file with the same id replaces the
        // earlier entry but keeps its position in the map.
        plugin.enabled = preferences().getBoolean("enabled_" + plugin.id, false);
        plugins.put(plugin.id, plugin);
    }

    public boolean isEngineEnabled() {
        // The engine counts as on until it is turned off.
        return preferences().getBoolean("engine_enabled", true);
    }

    public void setEngineEnabled(boolean enabled) {
        preferences().edit().putBoolean("engine_enabled", enabled).apply();
    }

    // A plugin turned off loses its hooks.
    public void setPluginEnabled(String id, boolean enabled) {
        Plugin plugin = plugins.get(id);
        // Unknown ids are ignored, and nothing is saved for them.
        if (plugin == null) {
            return;
        }
        plugin.enabled = enabled;
        preferences().edit().putBoolean("enabled_" + id, enabled).apply();
        if (!enabled) {
            XposedHooks.unhookAll(id);
        }
    }

    // Copies a plugin file into the plugins folder under its id, replacing an installed version.
    public Plugin installPlugin(File source) throws IOException {
        // Reading first checks the id, so an unusable file throws before anything is copied.
        Plugin plugin = Plugin.read(source);
        // Naming the copy by id means installing the same id again overwrites the earlier file.
        File target = new File(getPluginsDir(), plugin.id + EXTENSION);
        getPluginsDir().mkdirs();
        try (InputStream in = new FileInputStream(source)) {
            copy(in, target);
        }
        plugin.file = target;
        // Hooks from the earlier version are dropped. The new entry keeps the saved on/off state
        // for this id.
        XposedHooks.unhookAll(plugin.id);
        add(plugin);
        return plugin;
    }
}
