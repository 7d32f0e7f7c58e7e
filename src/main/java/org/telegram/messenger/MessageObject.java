package org.telegram.messenger;

import org.telegram.tgnet.TLRPC;

public class MessageObject {

    public final int currentAccount;
    public TLRPC.Message messageOwner;
    public CharSequence messageText;

    public MessageObject(int accountNum, TLRPC.Message message, boolean generateLayout, boolean checkMediaExists) {
        currentAccount = accountNum;
        messageOwner = message;
        messageText = message.message != null ? message.message : "";
    }

    public long getDialogId() {
        return getDialogId(messageOwner);
    }

    // Private chats keep the other party in peer_id for both directions, so the dialog is the peer.
    public static long getDialogId(TLRPC.Message message) {
        if (message.dialog_id == 0 && message.peer_id != null) {
            message.dialog_id = DialogObject.getPeerDialogId(message.peer_id);
        }
        return message.dialog_id;
    }

    public static long getPeerId(TLRPC.Peer peer) {
        return DialogObject.getPeerDialogId(peer);
    }
}
