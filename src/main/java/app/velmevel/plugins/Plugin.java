package app.velmevel.plugins;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

// A plugin file: its metadata lines (id = ..., name = ..., version = ..., author = ...,
// description = ...) as the plugins folder holds it.
public class Plugin {

    public String id;
    public String name;
    public String version;
    public String author;
    public String description;
    public File file;
    public boolean enabled;

    public String getId() {
        return id;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public String getName() {
        return name != null ? name : id;
    }

    // The id names the plugin's file in the plugins folder, so it is letters, digits, _ . and -.
    public static Plugin read(File file) throws IOException {
        Properties properties = new Properties();
        try (Reader reader = new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8)) {
            properties.load(reader);
        }
        Plugin plugin = new Plugin();
        plugin.id = properties.getProperty("id");
        if (plugin.id == null || !plugin.id.matches("[A-Za-z0-9_.-]+") || plugin.id.startsWith(".")) {
            throw new IOException("not a plugin file: " + file.getName());
        }
        plugin.name = properties.getProperty("name");
        plugin.version = properties.getProperty("version");
        plugin.author = properties.getProperty("author");
        plugin.description = properties.getProperty("description");
        plugin.file = file;
        return plugin;
    }
}
