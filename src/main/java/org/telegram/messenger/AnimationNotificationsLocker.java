package org.telegram.messenger;

// Marks an animation as running for as long as it holds its lock; lock and unlock come in pairs.
public class AnimationNotificationsLocker {

    private static int lockedCount;
    private boolean locked;

    public static boolean isAnimationInProgress() {
        return lockedCount > 0;
    }

    public void lock() {
        if (!locked) {
            locked = true;
            lockedCount++;
        }
    }

    public void unlock() {
        if (locked) {
            locked = false;
            lockedCount--;
        }
    }
}
