/*
 * Caches one account's balance and fetches it from the server on the first read. The request's
 * callback runs on the UI thread, stores the balance and posts starBalanceUpdated, so readers call
 * getBalance again when notified.
 */
package org.telegram.ui.Stars;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.NotificationCenter;
import org.telegram.messenger.UserConfig;
import org.telegram.tgnet.ConnectionsManager;
import org.telegram.tgnet.tl.TL_stars;

// An account's balance as the server has it: for the TON instance, the GRAM earned in the
// messenger (nano grams). Loaded on first read; starBalanceUpdated tells when it arrives.
public class StarsController {

    /**
     * One slot per account index, filled lazily; account must be below MAX_ACCOUNT_COUNT or the
     * array access throws.
     */
    private static final StarsController[] tonInstances = new StarsController[UserConfig.MAX_ACCOUNT_COUNT];

    public final int currentAccount;
    public final boolean ton;
    private TL_stars.StarsAmount balance = new TL_stars.StarsAmount();
    private boolean loaded, loading;

    public static StarsController getTonInstance(int account) {
        synchronized (StarsController.class) {
            if (tonInstances[account] == null) {
                tonInstances[account] = new StarsController(account, true);
            }
            return tonInstances[account];
        }
    }

    private StarsController(int account, boolean ton) {
        currentAccount = account;
        this.ton = ton;
    }

    public TL_stars.StarsAmount getBalance() {
        // Until loaded, returns the empty StarsAmount created with the object.
        if (!loaded) load();
        return balance;
    }

    private void load() {
        // Repeated reads while a request is out send no second one.
        if (loading) return;
        loading = true;
        TL_stars.getStarsStatus req = new TL_stars.getStarsStatus();
        req.ton = ton;
        ConnectionsManager.getInstance(currentAccount).sendRequestTyped(req, AndroidUtilities::runOnUIThread, (res, err) -> {
            // Cleared before the null check, so after a failure the next read retries.
            loading = false;
            if (res == null) return;
            loaded = true;
            balance = res.balance;
            NotificationCenter.getInstance(currentAccount).postNotificationName(NotificationCenter.starBalanceUpdated);
        });
    }
}
