/*
 * Lists the account's Saved Messages as one dialog per peer the saved messages came from (the
 * account itself for its own notes), loaded from the server a page at a time. loadDialogs asks for
 * the page after the last loaded dialog and appends the answer to allDialogs. It then posts
 * savedMessagesDialogsUpdate. The loading and endReached flags keep requests from overlapping or
 * going past the end.
 */
package org.telegram.messenger;

import java.util.ArrayList;

import org.telegram.tgnet.ConnectionsManager;
import org.telegram.tgnet.TLRPC;

// The account's Saved Messages as dialogs, one per peer the saved messages came from (the account
// itself for its own notes), newest first, loaded from the server a page at a time.
public class SavedMessagesController {

    private static final int PAGE_SIZE = 50;

    private final int currentAccount;
    public final ArrayList<SavedDialog> allDialogs = new ArrayList<>();
    /**
     * True while a request is in flight; set and cleared on the UI thread around each request.
     */
    private boolean loading;
    private boolean endReached;

    public static class SavedDialog {
        public long dialogId;
        public MessageObject message;
        public int unreadCount;
        public boolean pinned;
    }

    public SavedMessagesController(int account) {
        currentAccount = account;
    }

    // Asks for the dialogs after the last loaded one; reload starts over from the newest.
    public void loadDialogs(boolean reload) {
        // A reload bypasses endReached but not loading, so it is dropped while another page is
        // loading.
        if (loading || endReached && !reload) {
            return;
        }
        loading = true;
        TLRPC.TL_messages_getSavedDialogs req = new TLRPC.TL_messages_getSavedDialogs();
        req.limit = PAGE_SIZE;
        // The last dialog's peer, top message id and date mark where the next page starts; a
        // dialog without a message sends id and date 0.
        if (!reload && !allDialogs.isEmpty()) {
            SavedDialog last = allDialogs.get(allDialogs.size() - 1);
            req.offset_peer = MessagesController.getInstance(currentAccount).getInputPeer(last.dialogId);
            req.offset_id = last.message != null ? last.message.messageOwner.id : 0;
            req.offset_date = last.message != null ? last.message.messageOwner.date : 0;
        }
        ConnectionsManager.getInstance(currentAccount).sendRequestTyped(req, AndroidUtilities::runOnUIThread, (res, error) -> {
            // Cleared even on error, which leaves the list and endReached unchanged so the same
            // page can be asked again.
            loading = false;
            if (res == null) {
                return;
            }
            MessagesController.getInstance(currentAccount).putUsers(res.users);
            MessagesController.getInstance(currentAccount).putChats(res.chats);
            if (reload) {
                // A reload clears the list only when the answer arrives, so the old dialogs stay
                // until then.
                allDialogs.clear();
            }
            for (TLRPC.TL_savedDialog tl : res.dialogs) {
                SavedDialog dialog = new SavedDialog();
                dialog.dialogId = DialogObject.getPeerDialogId(tl.peer);
                dialog.pinned = tl.pinned;
                for (TLRPC.Message message : res.messages) {
                    // Each dialog's top message is found by scanning every message of the answer;
                    // if none matches, message stays null.
                    if (message.id == tl.top_message) {
                        dialog.message = new MessageObject(currentAccount, message, false, false);
                    }
                }
                allDialogs.add(dialog);
            }
            // The end is reached on a short page or once the list holds the reported total: with
            // count 120, pages of 50, 50 and 20 end it after the third.
            endReached = res.dialogs.size() < req.limit || allDialogs.size() >= res.count;
            NotificationCenter.getInstance(currentAccount).postNotificationName(NotificationCenter.savedMessagesDialogsUpdate);
        });
    }
}
