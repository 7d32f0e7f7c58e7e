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

    public TLRPC.Document document;

    // A document's picture (a sticker); none without a document.
    public static ImageLocation getForDocument(TLRPC.Document document) {
        if (document == null) return null;
        ImageLocation location = new ImageLocation();
        location.document = document;
        return location;
    }
}
