// Stand-in for the me.vkryl core utilities (not served by a package registry): the called members only.
package me.vkryl.core.lambda;

// Something that frees what it holds once its owner drops it.
public interface Destroyable {
    void performDestroy();
}
