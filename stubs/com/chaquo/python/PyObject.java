/*
 * Stand-in for the Python runtime's object handle (Chaquopy), which can't be had here. A plain
 * stand-in: an object is a Java value, a callable (a Java function), or a set of named attributes,
 * which is what a plugin's callables and hook configs are to the code that calls them.
 */
package com.chaquo.python;

import java.util.Map;
import java.util.function.Function;

public class PyObject {

    private final Object value;
    private final Function<Object[], Object> function;
    private final Map<String, PyObject> attributes;

    private PyObject(Object value, Function<Object[], Object> function, Map<String, PyObject> attributes) {
        this.value = value;
        this.function = function;
        this.attributes = attributes;
    }

    public PyObject(Function<Object[], Object> function) {
        this(null, function, null);
    }

    public PyObject(Map<String, PyObject> attributes) {
        this(null, null, attributes);
    }

    public static PyObject fromJava(Object value) {
        return value instanceof PyObject ? (PyObject) value : new PyObject(value, null, null);
    }

    public PyObject call(Object... args) {
        if (function == null) {
            throw new IllegalStateException("object is not callable");
        }
        return fromJava(function.apply(args));
    }

    // hasattr
    public boolean containsKey(Object key) {
        return attributes != null && attributes.containsKey(key);
    }

    public PyObject callAttr(String key, Object... args) {
        if (!containsKey(key)) {
            throw new IllegalStateException("no attribute " + key);
        }
        return attributes.get(key).call(args);
    }

    public boolean toBoolean() {
        return value instanceof Boolean ? (Boolean) value : value != null;
    }

    public <T> T toJava(Class<T> klass) {
        return klass.cast(value);
    }
}
