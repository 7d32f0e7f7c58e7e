/*
 * Stand-in for the Python runtime's proxy type (Chaquopy), which can't be had here: a Java object
 * that a Python class made, such as a listener a plugin set on a view.
 */
package com.chaquo.python;

public interface PyProxy {
}
