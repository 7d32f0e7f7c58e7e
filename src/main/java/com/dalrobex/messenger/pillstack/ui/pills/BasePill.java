/*
 * Re-exposes the pill base class under this package, forwarding context and theme resources
 * provider unchanged.
 */
package com.dalrobex.messenger.pillstack.ui.pills;

import android.content.Context;

import org.telegram.ui.ActionBar.Theme;

public abstract class BasePill extends app.velmevel.pillstack.pills.BasePill {
    public BasePill(Context context, Theme.ResourcesProvider resourcesProvider) {
        super(context, resourcesProvider);
    }
}
