/*
 * Turns a getter and a setter lambda into a FloatPropertyCompat, so dynamic animations can read
 * and write any float on an object without a subclass for each property. getValue and setValue
 * only forward to the two lambdas.
 */
package org.telegram.ui.Components;

import androidx.dynamicanimation.animation.FloatPropertyCompat;

// A FloatPropertyCompat given by a getter and a setter.
public class SimpleFloatPropertyCompat<T> extends FloatPropertyCompat<T> {

    public interface Getter<T> {
        float get(T object);
    }

    public interface Setter<T> {
        void set(T object, float value);
    }

    private final Getter<T> getter;
    private final Setter<T> setter;

    public SimpleFloatPropertyCompat(String name, Getter<T> getter, Setter<T> setter) {
        super(name);
        this.getter = getter;
        this.setter = setter;
    }

    @Override
    public float getValue(T object) {
        return getter.get(object);
    }

    @Override
    public void setValue(T object, float value) {
        setter.set(object, value);
    }
}
