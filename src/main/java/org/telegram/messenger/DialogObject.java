/*
 * Maps peers to dialog ids: users keep positive ids and chats or channels are negated, so the sign
 * alone marks a user dialog.
 */
package org.telegram.messenger;

import org.telegram.tgnet.TLRPC;

public class DialogObject {

    public static boolean isUserDialog(long dialogId) {
        return dialogId > 0;
    }

    public static long getPeerDialogId(TLRPC.Peer peer) {
        if (peer == null) {
            return 0;
        }
        if (peer.user_id != 0) {
            return peer.user_id;
        }
        return -(peer.chat_id != 0 ? peer.chat_id : peer.channel_id);
    }
}
