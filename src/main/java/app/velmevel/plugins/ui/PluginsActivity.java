/*
 * Lists the plugin engine switch, then one row per entry of PluginsController's plugins map, built
 * by PluginCell.Factory in the map's iteration order. Taps are sorted by item: the engine row
 * flips the engine, and a plugin row either flips that plugin, when the touch falls on the cell's
 * switch, or opens a settings screen for it. Each change goes through the controller and is
 * followed by a list rebuild that reads every state back from the controller; this screen keeps no
 * state of its own. onResume rebuilds as well, so changes made on other screens show.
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

// The installed plugins, each with its switch; a tap on a plugin opens its settings. The first row
// turns the whole plugin engine on or off.
public class PluginsActivity extends UniversalFragment {

    /**
     * Id of the engine row; plugin rows are told apart by carrying a Plugin as item.object, not by
     * their id.
     */
    private static final int ID_ENGINE = 1;

    @Override
    public CharSequence getTitle() {
        return LocaleController.getString(R.string.Plugins);
    }

    @Override
    public void fillItems(ArrayList<UItem> items, UniversalAdapter adapter) {
        PluginsController controller = PluginsController.getInstance();
        items.add(UItem.asRippleCheck(ID_ENGINE, LocaleController.getString(R.string.PluginsEngine)).setChecked(controller.isEngineEnabled()));
        items.add(UItem.asShadow(LocaleController.getString(R.string.PluginsEngineInfo)));
        items.add(UItem.asHeader(LocaleController.getString(R.string.PluginsInstalled)));
        for (Plugin plugin : controller.plugins.values()) {
            items.add(PluginCell.Factory.of(plugin));
        }
        // The footer says the list is empty when the map holds no plugins, and gives general info
        // otherwise.
        items.add(UItem.asShadow(LocaleController.getString(controller.plugins.isEmpty() ? R.string.PluginsEmpty : R.string.PluginsInfo)));
    }

    @Override
    public void onClick(UItem item, View view, int position, float x, float y) {
        PluginsController controller = PluginsController.getInstance();
        if (item.id == ID_ENGINE) {
            controller.setEngineEnabled(!controller.isEngineEnabled());
            listView.adapter.update(true);
        } else if (item.object instanceof Plugin) {
            Plugin plugin = (Plugin) item.object;
            // The tap's x decides between toggling and opening: only a PluginCell that reports the
            // touch on its switch toggles. A tap elsewhere on the row, or on a row whose view is
            // not a PluginCell, opens settings.
            if (view instanceof PluginCell && ((PluginCell) view).isOnSwitch(x)) {
                controller.setPluginEnabled(plugin.id, !plugin.isEnabled());
                listView.adapter.update(true);
            } else {
                presentFragment(new com.dalrobex.messenger.plugins.ui.PluginSettingsActivity(plugin));
            }
        }
    }

    @Override
    public boolean onLongClick(UItem item, View view, int position, float x, float y) {
        return false;
    }

    // A plugin turned on or off in its settings, or installed from a chat, shows on return.
    @Override
    public void onResume() {
        super.onResume();
        // onResume can run before the list exists; then there is nothing to rebuild yet.
        if (listView != null) {
            listView.adapter.update(false);
        }
    }
}
