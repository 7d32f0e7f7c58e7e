/*
 * Wraps a plugin's Python function as a method replacement; priority defaults to 50, and the
 * parent's single extra list argument is always empty.
 */
package com.dalrobex.messenger.plugins.xposed;

import com.chaquo.python.PyObject;

import java.util.Collections;

public class PyMethodReplacement extends app.velmevel.plugins.xposed.PyMethodReplacement {
    public PyMethodReplacement(String pluginId, PyObject newMethod) {
        this(pluginId, newMethod, 50);
    }

    public PyMethodReplacement(String pluginId, PyObject newMethod, int priority) {
        super(pluginId, newMethod, priority, Collections.emptyList());
    }
}
