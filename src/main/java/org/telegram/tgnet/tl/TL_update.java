package org.telegram.tgnet.tl;

import org.telegram.tgnet.TLRPC;

public class TL_update {

    public static class TL_updateNewScheduledMessage extends TLRPC.Update {
        public TLRPC.Message message;
    }
}
