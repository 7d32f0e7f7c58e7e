/*
 * Re-exposes the parent plugins screen here with no added behaviour.
 */
package com.dalrobex.messenger.plugins.ui;

public class PluginsActivity extends app.velmevel.plugins.ui.PluginsActivity {
}
