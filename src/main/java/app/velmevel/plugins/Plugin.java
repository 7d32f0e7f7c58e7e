package app.velmevel.plugins;

public class Plugin {

    public String id;
    public boolean enabled;

    public String getId() {
        return id;
    }

    public boolean isEnabled() {
        return enabled;
    }
}
