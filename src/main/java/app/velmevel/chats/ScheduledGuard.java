/*
 * Records the ids of scheduled messages found in a send result, keyed by account and dialog with
 * an elapsed-realtime timestamp, and later checks whether a fetched message list leaves any of
 * them out. sent fills the shared RECENT map under its lock. stale prunes entries older than one
 * minute under the same lock and drops emptied dialog maps, then compares the remaining ids with
 * the response outside the lock. stale can only report true after sent has recorded ids for that
 * account and dialog.
 */
package app.velmevel.chats;

import android.os.SystemClock;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;

import org.telegram.messenger.MessageObject;
import org.telegram.tgnet.TLRPC;
import org.telegram.tgnet.tl.TL_update;

public abstract class ScheduledGuard {

    // "account_dialogId" -> (scheduled message id -> elapsed realtime when it was sent)
    public static final HashMap RECENT = new HashMap();

    /**
     * Only an Updates result is read; any other result leaves RECENT unchanged.
     */
    public static void sent(int account, Object result) {
        if (!(result instanceof TLRPC.Updates)) return;
        long now = SystemClock.elapsedRealtime();
        synchronized (RECENT) {
            for (TLRPC.Update update : ((TLRPC.Updates) result).updates) {
                if (!(update instanceof TL_update.TL_updateNewScheduledMessage)) continue;
                TLRPC.Message message = ((TL_update.TL_updateNewScheduledMessage) update).message;
                // Null messages and non-positive ids are never recorded.
                if (message == null || message.id <= 0) continue;
                // Built the same way as the key in stale, e.g. account 0 and dialog 12345 give
                // "0_12345".
                String key = account + "_" + MessageObject.getDialogId(message);
                HashMap map = (HashMap) RECENT.get(key);
                if (map == null) RECENT.put(key, map = new HashMap());
                // A repeated id overwrites its older timestamp, restarting its one-minute window.
                map.put(message.id, now);
            }
        }
    }


    // True when a scheduled message sent within the last minute is missing from the response.
    public static boolean stale(int account, long dialogId, TLRPC.messages_Messages response) {
        long now = SystemClock.elapsedRealtime();
        HashSet sent = new HashSet();
        synchronized (RECENT) {
            String key = account + "_" + dialogId;
            HashMap map = (HashMap) RECENT.get(key);
            if (map == null) return false;
            for (Iterator i = map.entrySet().iterator(); i.hasNext(); ) {
                Map.Entry entry = (Map.Entry) i.next();
                // Example: an entry stamped at 10000 ms and checked at 70001 ms is 60001 ms old
                // and is removed, while at 70000 ms it is kept.
                if (now - ((Long) entry.getValue()).longValue() > 60_000) i.remove();
                else sent.add((Integer) entry.getKey());
            }
            // Removing emptied dialog maps keeps RECENT from holding a key for every dialog ever
            // sent to.
            if (map.isEmpty()) RECENT.remove(key);
        }
        // A missing response or message list counts as not stale.
        if (sent.isEmpty() || response == null || response.messages == null) return false;
        for (TLRPC.Message message : response.messages) {
            if (message != null) sent.remove(message.id);
        }
        // Any id still left is a recent send that the response lacks.
        return !sent.isEmpty();
    }

}
