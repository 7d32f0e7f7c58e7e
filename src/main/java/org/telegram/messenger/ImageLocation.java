package org.telegram.messenger;

import org.telegram.tgnet.TLRPC;

// Where a picture is loaded from.
public class ImageLocation {

    public static final int TYPE_SMALL = 1;

    public TLRPC.Chat chat;
    public int imageType;

    // The chats of this client carry no photo, so there is nothing to load.
    public static ImageLocation getForChat(TLRPC.Chat chat, int type) {
        return null;
    }
}
