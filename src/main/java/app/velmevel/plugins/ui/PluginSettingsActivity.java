/*
 * Builds the settings page for one plugin, found by id in PluginsController's plugins map each
 * time it is needed rather than held. fillItems lists the enabled switch and the description, then
 * id, version and author rows; version and author are left out when null. A tap on the switch
 * flips the plugin through the controller and rebuilds the list, so fillItems runs again and the
 * check shows the controller's new state. When the id is null or no longer in the map, the page
 * shows only a not-installed note and ignores taps.
 */
package app.velmevel.plugins.ui;

import android.view.View;

import app.velmevel.plugins.Plugin;
import app.velmevel.plugins.PluginsController;

import java.util.ArrayList;

import org.telegram.messenger.LocaleController;
import org.telegram.messenger.R;
import org.telegram.ui.Components.UItem;
import org.telegram.ui.Components.UniversalAdapter;
import org.telegram.ui.Components.UniversalFragment;

// A plugin's settings: its switch and what its file says about it. A plugin that is not installed
// shows only that.
public class PluginSettingsActivity extends UniversalFragment {

    /**
     * Item id of the switch; the info rows all use id 0, so onClick acts on this row only.
     */
    private static final int ID_ENABLED = 1;

    private final String pluginId;

    public PluginSettingsActivity(String pluginId) {
        this.pluginId = pluginId;
    }

    /**
     * Looked up afresh on every call, so a plugin removed while the page is open becomes null here
     * and the page falls back to the not-installed view on its next rebuild.
     */
    private Plugin plugin() {
        return pluginId != null ? PluginsController.getInstance().plugins.get(pluginId) : null;
    }

    @Override
    public CharSequence getTitle() {
        Plugin plugin = plugin();
        return plugin != null ? plugin.getName() : LocaleController.getString(R.string.Plugins);
    }

    @Override
    public void fillItems(ArrayList<UItem> items, UniversalAdapter adapter) {
        Plugin plugin = plugin();
        if (plugin == null) {
            items.add(UItem.asShadow(LocaleController.getString(R.string.PluginNotInstalled)));
            return;
        }
        // The check is read from the plugin at build time, so after a toggle the rebuild below is
        // what makes it change.
        items.add(UItem.asCheck(ID_ENABLED, LocaleController.getString(R.string.PluginEnabled)).setChecked(plugin.isEnabled()));
        items.add(UItem.asShadow(plugin.description));
        items.add(UItem.asHeader(LocaleController.getString(R.string.PluginAbout)));
        items.add(UItem.asButton(0, LocaleController.getString(R.string.PluginId), plugin.id));
        if (plugin.version != null) {
            items.add(UItem.asButton(0, LocaleController.getString(R.string.PluginVersionRow), plugin.version));
        }
        if (plugin.author != null) {
            items.add(UItem.asButton(0, LocaleController.getString(R.string.PluginAuthor), plugin.author));
        }
        // An empty shadow closes the about section.
        items.add(UItem.asShadow(null));
    }

    @Override
    public void onClick(UItem item, View view, int position, float x, float y) {
        Plugin plugin = plugin();
        if (item.id == ID_ENABLED && plugin != null) {
            PluginsController.getInstance().setPluginEnabled(plugin.id, !plugin.isEnabled());
            // Reruns fillItems so the switch and rows reflect the state the controller now holds.
            listView.adapter.update(true);
        }
    }

    @Override
    public boolean onLongClick(UItem item, View view, int position, float x, float y) {
        return false;
    }
}
