/*
 * Delivers app events, identified by integer ids, to the observers registered for them, with one
 * center per account plus a global one. Observers register per id with addObserver.
 * postNotificationName then calls them synchronously, in registration order, passing the center's
 * account. Separately, animation locks are kept in a map under increasing ids:
 * setAnimationInProgress locks one and onAnimationFinish unlocks and drops it.
 */
package org.telegram.messenger;

import android.util.SparseArray;

import java.util.ArrayList;

public class NotificationCenter {

    /**
     * Starts at 1, and each event constant takes the next value in declaration order across the
     * whole class, so ids are distinct but shift when a constant is inserted above others; they
     * only hold for one run.
     */
    private static int totalEvents = 1;

    public static final int dialogsNeedReload = totalEvents++;
    public static final int dialogFiltersUpdated = totalEvents++;

    private static final NotificationCenter[] Instance = new NotificationCenter[UserConfig.MAX_ACCOUNT_COUNT];
    /**
     * volatile lets the double-checked creation in getGlobalInstance publish the instance to other
     * threads.
     */
    private static volatile NotificationCenter globalInstance;

    /**
     * Observer lists keyed by event id.
     */
    private final SparseArray<ArrayList<NotificationCenterDelegate>> observers = new SparseArray<>();
    private final int currentAccount;

    public interface NotificationCenterDelegate {
        void didReceivedNotification(int id, int account, Object... args);
    }

    public static NotificationCenter getInstance(int num) {
        // Checked once without the lock and again under it, so only the first calls take the lock
        // and one instance is created per index.
        NotificationCenter localInstance = Instance[num];
        if (localInstance == null) {
            synchronized (NotificationCenter.class) {
                localInstance = Instance[num];
                if (localInstance == null) {
                    Instance[num] = localInstance = new NotificationCenter(num);
                }
            }
        }
        return localInstance;
    }

    public static NotificationCenter getGlobalInstance() {
        NotificationCenter localInstance = globalInstance;
        if (localInstance == null) {
            synchronized (NotificationCenter.class) {
                localInstance = globalInstance;
                if (localInstance == null) {
                    // The global center uses account -1, which is what its observers receive as
                    // the account argument.
                    globalInstance = localInstance = new NotificationCenter(-1);
                }
            }
        }
        return localInstance;
    }

    public NotificationCenter(int account) {
        currentAccount = account;
    }

    public void postNotificationName(int id, Object... args) {
        ArrayList<NotificationCenterDelegate> list = observers.get(id);
        // An id nobody observes is simply dropped.
        if (list == null) {
            return;
        }
        // Observers may remove themselves while being notified.
        for (NotificationCenterDelegate delegate : new ArrayList<>(list)) {
            // Runs on the posting thread, before postNotificationName returns.
            delegate.didReceivedNotification(id, currentAccount, args);
        }
    }

    public void addObserver(NotificationCenterDelegate observer, int id) {
        ArrayList<NotificationCenterDelegate> list = observers.get(id);
        if (list == null) {
            observers.put(id, list = new ArrayList<>());
        }
        // Duplicates are ignored, so one removeObserver undoes any number of adds of the same
        // observer.
        if (!list.contains(observer)) {
            list.add(observer);
        }
    }

    public void removeObserver(NotificationCenterDelegate observer, int id) {
        ArrayList<NotificationCenterDelegate> list = observers.get(id);
        if (list != null) {
            // An emptied list stays in the map and is reused by a later addObserver.
            list.remove(observer);
        }
    }

    public static final int groupCallUpdated = totalEvents++;
    public static final int applyGroupCallVisibleParticipants = totalEvents++;
    public static final int groupCallVisibilityChanged = totalEvents++;

    public static final int topicsDidLoaded = totalEvents++;
    public static final int updateInterfaces = totalEvents++;
    public static final int savedMessagesDialogsUpdate = totalEvents++;
    public static final int emojiLoaded = totalEvents++;

    public static final int didSetNewTheme = totalEvents++;
    public static final int needCheckSystemBarColors = totalEvents++;

    // The observer is held as any other; it removes itself when it goes away.
    public void addWeakObserver(NotificationCenterDelegate observer, int id) {
        addObserver(observer, id);
    }

    public static final int walletUpdate = totalEvents++;
    public static final int walletTransactionsUpdate = totalEvents++;
    public static final int starBalanceUpdated = totalEvents++;
    public static final int didSetOrRemoveTwoStepPassword = totalEvents++;
    public static final int privacyRulesUpdated = totalEvents++;
    public static final int userInfoDidLoad = totalEvents++;
    public static final int chatInfoDidLoad = totalEvents++;
    public static final int stickersDidLoad = totalEvents++;
    public static final int groupStickersDidLoad = totalEvents++;

    private int lastAnimationId;
    private final android.util.SparseArray<AnimationNotificationsLocker> animationLocks = new android.util.SparseArray<>();

    // Marks an animation as running (AnimationNotificationsLocker) until its id is finished.
    public int setAnimationInProgress(int oldId, int[] allowedNotifications, boolean canBeSlow) {
        // Releases the previous lock first; ids start at 1, so passing 0 or an unknown id releases
        // nothing.
        onAnimationFinish(oldId);
        AnimationNotificationsLocker locker = new AnimationNotificationsLocker();
        locker.lock();
        // The id is increased before use, so the first call returns 1, the next 2, and so on.
        animationLocks.put(++lastAnimationId, locker);
        return lastAnimationId;
    }

    public void onAnimationFinish(int id) {
        AnimationNotificationsLocker locker = animationLocks.get(id);
        // Finishing the same id twice does nothing the second time, since the lock was removed
        // from the map.
        if (locker != null) {
            locker.unlock();
            animationLocks.remove(id);
        }
    }

    public static final int reloadHints = totalEvents++;
}
