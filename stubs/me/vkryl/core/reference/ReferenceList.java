// Stand-in for the me.vkryl core utilities (not served by a package registry): the called members only.
package me.vkryl.core.reference;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;

// A list of items held weakly: an item that is gone drops out, and iteration sees the live ones.
public class ReferenceList<T> implements Iterable<T> {

    private final ArrayList<WeakReference<T>> items = new ArrayList<>();

    public boolean add(T item) {
        for (WeakReference<T> reference : items) {
            if (reference.get() == item) {
                return false;
            }
        }
        items.add(new WeakReference<>(item));
        return true;
    }

    @Override
    public Iterator<T> iterator() {
        ArrayList<T> live = new ArrayList<>();
        items.removeIf(reference -> reference.get() == null);
        for (WeakReference<T> reference : items) {
            T item = reference.get();
            if (item != null) {
                live.add(item);
            }
        }
        return live.iterator();
    }
}
