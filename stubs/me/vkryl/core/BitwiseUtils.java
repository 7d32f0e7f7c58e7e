// Stand-in for the me.vkryl core utilities (not served by a package registry): the called members only.
package me.vkryl.core;

public final class BitwiseUtils {

    private BitwiseUtils() {
    }

    public static boolean hasFlag(int flags, int flag) {
        return (flags & flag) == flag;
    }
}
