package org.telegram.ui.bots;

import org.telegram.tgnet.TLObject;
import org.telegram.tgnet.TLRPC;

// What a bot web view is opened with.
public class WebViewRequestProps {

    public int currentAccount;
    public long peerId;
    public long botId;
    public int type;
    public int flags;
    public TLRPC.User botUser;
    public TLRPC.BotApp app;
    public TLObject response;
}
