/*
 * Tracks open wallet screens and sheets so other code can ask whether that state is active and
 * from which thread. enterIfWallet records an owner with its entry time and raises the flag, leave
 * removes it, and isFrozen prunes owners that are gone or no longer live before answering. Every
 * map access holds the map's lock.
 */
package org.telegram.ui.Wallet;

import android.os.Looper;
import android.os.SystemClock;

import java.util.Iterator;
import java.util.Map;
import java.util.WeakHashMap;

import org.telegram.ui.ActionBar.BaseFragment;
import org.telegram.ui.ActionBar.BottomSheet;

public final class WalletPluginFreeze {

    /** Wallet owners and the time they entered; cleaned in isFrozen. */
    public static final Map<Object, Long> owners = new WeakHashMap<>();
    /**
     * Read without the lock so isFrozen can return false at once; written under the map lock.
     */
    static volatile boolean frozen;

    public static boolean isFrozen() {
        if (!frozen) return false;
        synchronized (owners) {
            long now = SystemClock.elapsedRealtime();
            boolean any = false;
            Iterator<Map.Entry<Object, Long>> iterator = owners.entrySet().iterator();
            while (iterator.hasNext()) {
                Map.Entry<Object, Long> entry = iterator.next();
                Object owner = entry.getKey();
                if (owner == null) {
                    iterator.remove();
                    continue;
                }
                // An owner younger than 5000 ms counts even if not live yet, so one still being
                // attached stays; types isLive rejects last only that long.
                if (now - entry.getValue() >= 5000 && !isLive(owner)) {
                    iterator.remove();
                    continue;
                }
                any = true;
            }
            frozen = any;
            return any;
        }
    }

    public static boolean isLive(Object owner) {
        if (owner instanceof BaseFragment) {
            BaseFragment fragment = (BaseFragment) owner;
            return !fragment.isFinished && fragment.getParentLayout() != null;
        }
        if (owner instanceof BottomSheet) {
            BottomSheet sheet = (BottomSheet) owner;
            return sheet.isShown() && (sheet.isShowing() || sheet.attachedFragment != null);
        }
        return false;
    }

    /** 0 = not frozen, 1 = frozen on main, 2 = frozen off-main. */
    public static int bridgeState() {
        if (!isFrozen()) return 0;
        return Looper.getMainLooper().isCurrentThread() ? 1 : 2;
    }

    public static void enterIfWallet(Object owner) {
        // Only classes whose name starts with the wallet package prefix are recorded, nested and
        // subpackage classes included.
        if (owner == null || !owner.getClass().getName().startsWith("org.telegram.ui.Wallet.")) return;
        synchronized (owners) {
            owners.put(owner, SystemClock.elapsedRealtime());
            frozen = true;
        }
    }

    public static void leave(Object owner) {
        if (owner == null || !frozen) return;
        synchronized (owners) {
            owners.remove(owner);
            frozen = !owners.isEmpty();
        }
    }
}
