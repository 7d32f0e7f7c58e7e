/*
 * Wraps a plugin's Python config object as a method hook; priority defaults to 50 and both extra
 * parent lists are passed empty.
 */
package com.dalrobex.messenger.plugins.xposed;

import com.chaquo.python.PyObject;

import java.util.Collections;

public class PyMethodHook extends app.velmevel.plugins.xposed.PyMethodHook {
    public PyMethodHook(String pluginId, PyObject config) {
        this(pluginId, config, 50);
    }

    public PyMethodHook(String pluginId, PyObject config, int priority) {
        super(pluginId, config, priority, Collections.emptyList(), Collections.emptyList());
    }
}
