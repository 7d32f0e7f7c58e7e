/*
 * Holds, per account, the global privacy settings and the privacy rules for two phone-number keys,
 * loaded from the server. loadGlobalPrivacySetting sends three requests; each answer arrives on
 * the UI thread, is stored, and posts privacyRulesUpdated so listeners can read the getters again.
 * A failed request keeps the earlier value and posts nothing.
 */
package org.telegram.messenger;

import java.util.ArrayList;

import android.util.SparseArray;

import org.telegram.tgnet.ConnectionsManager;
import org.telegram.tgnet.TLRPC;

// The account's contacts side: its global privacy settings and its privacy rules, from the server.
public class ContactsController {

    /**
     * Rule-type ids used as keys in privacyRules; each key's answer is stored under its id.
     */
    public static final int PRIVACY_RULES_TYPE_PHONE = 6;
    public static final int PRIVACY_RULES_TYPE_ADDED_BY_PHONE = 7;

    private static final ContactsController[] Instance = new ContactsController[UserConfig.MAX_ACCOUNT_COUNT];

    public final int currentAccount;
    private TLRPC.GlobalPrivacySettings globalPrivacySettings;
    /**
     * Rule lists by type id, filled only from answers and never cleared.
     */
    private final SparseArray<ArrayList<TLRPC.PrivacyRule>> privacyRules = new SparseArray<>();
    /**
     * Set before the settings request and cleared in its callback, on error too; any call made
     * while the request is pending returns without sending anything, the rule requests included.
     */
    private boolean loadingGlobalSettings;

    public static ContactsController getInstance(int num) {
        synchronized (ContactsController.class) {
            if (Instance[num] == null) {
                Instance[num] = new ContactsController(num);
            }
            return Instance[num];
        }
    }

    public ContactsController(int instance) {
        currentAccount = instance;
    }

    // Null until loaded.
    public TLRPC.GlobalPrivacySettings getGlobalPrivacySettings() {
        return globalPrivacySettings;
    }

    // The rules of the privacy key, null until loaded.
    public ArrayList<TLRPC.PrivacyRule> getPrivacyRules(int type) {
        return privacyRules.get(type);
    }

    // Loads the global settings and the phone number rules; privacyRulesUpdated tells of each.
    public void loadGlobalPrivacySetting() {
        if (loadingGlobalSettings) {
            return;
        }
        loadingGlobalSettings = true;
        ConnectionsManager connections = ConnectionsManager.getInstance(currentAccount);
        // The callback runs through runOnUIThread, so the flag and the stored settings change only
        // on the UI thread.
        connections.sendRequestTyped(new TLRPC.TL_account_getGlobalPrivacySettings(), AndroidUtilities::runOnUIThread, (res, error) -> {
            loadingGlobalSettings = false;
            if (res != null) {
                globalPrivacySettings = res;
                NotificationCenter.getInstance(currentAccount).postNotificationName(NotificationCenter.privacyRulesUpdated);
            }
        });
        // The rule requests go out at once rather than after the settings answer, so the three
        // answers may arrive in any order.
        loadPrivacyRules(PRIVACY_RULES_TYPE_PHONE, new TLRPC.TL_inputPrivacyKeyPhoneNumber());
        loadPrivacyRules(PRIVACY_RULES_TYPE_ADDED_BY_PHONE, new TLRPC.TL_inputPrivacyKeyAddedByPhone());
    }

    private void loadPrivacyRules(int type, TLRPC.InputPrivacyKey key) {
        TLRPC.TL_account_getPrivacy req = new TLRPC.TL_account_getPrivacy();
        req.key = key;
        ConnectionsManager.getInstance(currentAccount).sendRequestTyped(req, AndroidUtilities::runOnUIThread, (res, error) -> {
            if (res != null) {
                // Replaces any earlier list for that type.
                privacyRules.put(type, res.rules);
                NotificationCenter.getInstance(currentAccount).postNotificationName(NotificationCenter.privacyRulesUpdated);
            }
        });
    }
}
