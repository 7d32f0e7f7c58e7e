/*
 * Sends a contacts.search request for a query, keeping at most one request in flight: each new
 * query cancels the pending one. A counter, lastReqId, tags every request, and an answer is used
 * only if its tag is still the latest. The answer then replaces the globalSearch list, after
 * filtering out bots, the user themself and an excluded dialog as the flags ask. Finally the
 * delegate is told with the caller's search id. Callers read results through getGlobalSearch,
 * which returns the live list itself.
 */
package org.telegram.ui.Adapters;

import android.text.TextUtils;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.MessagesController;
import org.telegram.messenger.UserConfig;
import org.telegram.tgnet.ConnectionsManager;
import org.telegram.tgnet.TLObject;
import org.telegram.tgnet.TLRPC;

import java.util.ArrayList;

// The server half of a search: users found by name or username (contacts.search), for a search
// id that the delegate is told about when the results change.
public class SearchAdapterHelper {

    public interface SearchAdapterHelperDelegate {
        void onDataSetChanged(int searchId);
    }

    private final boolean allResultsAreGlobal;
    private SearchAdapterHelperDelegate delegate;
    private final ArrayList<TLObject> globalSearch = new ArrayList<>();
    private int reqId;
    private int lastReqId;

    public SearchAdapterHelper(boolean global) {
        allResultsAreGlobal = global;
    }

    public void setDelegate(SearchAdapterHelperDelegate delegate) {
        this.delegate = delegate;
    }

    /**
     * The returned list is the one later requests clear and refill, so it should be read after
     * onDataSetChanged.
     */
    public ArrayList<TLObject> getGlobalSearch() {
        return globalSearch;
    }

    public void queryServerSearch(String query, boolean allowUsername, boolean allowChats, boolean allowBots, boolean allowSelf, boolean canAddGroupsOnly, long channelId, boolean phone, int type, int searchId) {
        // This shorter form excludes no dialog and runs no end callback.
        queryServerSearch(query, allowUsername, allowChats, allowBots, allowSelf, canAddGroupsOnly, channelId, phone, type, searchId, 0, null);
    }

    // An empty query clears the results; onEnd runs when the answer has come.
    public void queryServerSearch(String query, boolean allowUsername, boolean allowChats, boolean allowBots, boolean allowSelf, boolean canAddGroupsOnly, long channelId, boolean phone, int type, int searchId, long exceptDialogId, Runnable onEnd) {
        int account = UserConfig.selectedAccount;
        // A pending request is cancelled first, so at most one is in flight at a time.
        if (reqId != 0) {
            ConnectionsManager.getInstance(account).cancelRequest(reqId, true);
            reqId = 0;
        }
        if (TextUtils.isEmpty(query)) {
            globalSearch.clear();
            // Resetting to 0 drops any answer still on its way, because every sent request was
            // tagged 1 or higher.
            lastReqId = 0;
            if (delegate != null) delegate.onDataSetChanged(searchId);
            if (onEnd != null) onEnd.run();
            return;
        }
        TLRPC.TL_contacts_search req = new TLRPC.TL_contacts_search();
        // One leading "@" is stripped: "@alice" is searched as "alice".
        req.q = query.startsWith("@") ? query.substring(1) : query;
        req.limit = 50;
        // Example: two quick queries are tagged 1 and 2; if answer 1 arrives after query 2 was
        // sent, it is ignored.
        final int currentReqId = ++lastReqId;
        // AndroidUtilities.runOnUIThread is passed as the executor for the answer, so the
        // callback's state changes happen there.
        reqId = ConnectionsManager.getInstance(account).sendRequestTyped(req, AndroidUtilities::runOnUIThread, (res, error) -> {
            if (currentReqId != lastReqId) return;
            reqId = 0;
            globalSearch.clear();
            if (res != null) {
                // All returned users are cached, including those the filter below leaves out of
                // the results.
                MessagesController.getInstance(account).putUsers(res.users);
                for (TLRPC.User user : res.users) {
                    if ((allowBots || !user.bot) && (allowSelf || user.id != UserConfig.getInstance(account).getClientUserId()) && (exceptDialogId == 0 || user.id != exceptDialogId)) {
                        globalSearch.add(user);
                    }
                }
            }
            // The delegate is told even when the request failed, in which case the results are
            // empty.
            if (delegate != null) delegate.onDataSetChanged(searchId);
            if (onEnd != null) onEnd.run();
        });
    }
}
