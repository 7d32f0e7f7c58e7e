package org.telegram.tgnet.tl;

import org.telegram.tgnet.TLRPC;

public class TL_update {

    public static class TL_updateNewScheduledMessage extends TLRPC.Update {
        public TLRPC.Message message;
    }

    // A wallet transfer the account just sent: the transaction and its external message's hash.
    public static class TL_updateSentWalletTransaction extends TLRPC.Update {
        public TL_wallet.walletTransaction transaction;
        public String msg_hash;
    }
}
