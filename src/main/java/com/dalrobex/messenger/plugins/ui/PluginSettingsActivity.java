/*
 * Settings screen for one plugin, always handed to the parent by id.
 */
package com.dalrobex.messenger.plugins.ui;

import app.velmevel.plugins.Plugin;

public class PluginSettingsActivity extends app.velmevel.plugins.ui.PluginSettingsActivity {
    public PluginSettingsActivity(Plugin plugin) {
        // A null plugin yields a null id rather than throwing.
        super(plugin != null ? plugin.id : null);
    }

    public PluginSettingsActivity(String pluginId) {
        super(pluginId);
    }
}
