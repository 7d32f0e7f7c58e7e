/*
 * Keeps a per-account list of recent search dialog ids as one comma-separated string under "ids"
 * in SharedPreferences. putRecentSearch moves an id to the front, drops its older copy and caps
 * the list, while loadRecentSearch parses the ids back and resolves each through the account's
 * MessagesController. Ids with no user known there are left out, and the result goes to the
 * callback both as an ordered list and as a map keyed by id.
 */
package org.telegram.ui.Adapters;

import android.content.SharedPreferences;
import android.text.TextUtils;

import org.telegram.messenger.ApplicationLoader;
import org.telegram.messenger.MessagesController;
import org.telegram.messenger.Utilities;
import org.telegram.tgnet.TLObject;
import org.telegram.tgnet.TLRPC;

import java.util.ArrayList;

// Recent searches: the users picked from search results, newest first, kept per account.
public class DialogsSearchAdapter {

    /**
     * The cap includes the id being added, so at most 19 older ids survive each put.
     */
    private static final int LIMIT = 20;

    public static class RecentSearchObject {
        public TLObject object;
        public int date;
        public long did;
    }

    /**
     * The account number is part of the file name, so each account keeps its own list.
     */
    private static SharedPreferences preferences(int account) {
        return ApplicationLoader.applicationContext.getSharedPreferences("recent_search" + account, android.content.Context.MODE_PRIVATE);
    }

    // The recent users known to the account, to the callback with the list and the same by id.
    public static void loadRecentSearch(int account, int dialogsType, Utilities.Callback2<ArrayList<RecentSearchObject>, android.util.LongSparseArray<RecentSearchObject>> onDone) {
        ArrayList<RecentSearchObject> list = new ArrayList<>();
        android.util.LongSparseArray<RecentSearchObject> byId = new android.util.LongSparseArray<>();
        String ids = preferences(account).getString("ids", "");
        // The empty check is needed because splitting "" yields one empty string, which
        // Long.parseLong would reject.
        for (String id : TextUtils.isEmpty(ids) ? new String[0] : ids.split(",")) {
            long did = Long.parseLong(id);
            TLRPC.User user = MessagesController.getInstance(account).getUser(did);
            // Users missing from MessagesController are skipped, so the list can be shorter than
            // what is stored.
            if (user == null) continue;
            RecentSearchObject object = new RecentSearchObject();
            object.object = user;
            object.did = did;
            list.add(object);
            byId.put(did, object);
        }
        // The callback runs synchronously on the caller's thread, before this method returns.
        onDone.run(list, byId);
    }

    public static void putRecentSearch(int account, long did) {
        ArrayList<String> ids = new ArrayList<>();
        ids.add(String.valueOf(did));
        String old = preferences(account).getString("ids", "");
        for (String id : TextUtils.isEmpty(old) ? new String[0] : old.split(",")) {
            // Example: stored "5,7,9" and did 7 gives "7,5,9"; the old 7 is dropped so no id
            // appears twice.
            if (!id.equals(String.valueOf(did)) && ids.size() < LIMIT) ids.add(id);
        }
        preferences(account).edit().putString("ids", TextUtils.join(",", ids)).apply();
    }
}
