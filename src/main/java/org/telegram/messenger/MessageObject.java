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
        if (message.action instanceof TLRPC.TL_messageActionTopicCreate) {
            messageText = LocaleController.formatString(R.string.TopicCreated, ((TLRPC.TL_messageActionTopicCreate) message.action).title);
        } else if (isVoice()) {
            messageText = LocaleController.formatString(R.string.AttachAudio, AndroidUtilities.formatDuration(getDuration() * 1000L));
        } else if (!getMusicTitle(false).isEmpty()) {
            messageText = getMusicAuthor(true) + " – " + getMusicTitle(false);
        }
        // A file without a caption shows its name.
        String fileName = message.media != null ? FileLoader.getDocumentFileName(message.media.document) : null;
        if (fileName != null && messageText.length() == 0) {
            messageText = fileName;
        }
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

    public boolean isVoice() {
        return getAudioAttribute() != null && getAudioAttribute().voice;
    }

    // The voice message's length in seconds.
    public int getDuration() {
        TLRPC.DocumentAttribute attribute = getAudioAttribute();
        return attribute != null ? attribute.duration : 0;
    }

    private TLRPC.DocumentAttribute getAudioAttribute() {
        if (messageOwner.media == null || messageOwner.media.document == null) {
            return null;
        }
        for (TLRPC.DocumentAttribute attribute : messageOwner.media.document.attributes) {
            if (attribute instanceof TLRPC.TL_documentAttributeAudio) {
                return attribute;
            }
        }
        return null;
    }

    public boolean isRoundVideo() {
        if (messageOwner.media == null || messageOwner.media.document == null) {
            return false;
        }
        for (TLRPC.DocumentAttribute attribute : messageOwner.media.document.attributes) {
            if (attribute.round_message) {
                return true;
            }
        }
        return false;
    }

    // The audio's performer; with unknown, an empty one reads as "Unknown artist".
    public String getMusicAuthor(boolean unknown) {
        TLRPC.DocumentAttribute attribute = getAudioAttribute();
        String author = attribute != null && !attribute.voice && attribute.performer != null ? attribute.performer : "";
        return author.isEmpty() && unknown ? LocaleController.getString(R.string.AudioUnknownArtist) : author;
    }

    // The audio's title; with unknown, an empty one reads as "Unknown Track".
    public String getMusicTitle(boolean unknown) {
        TLRPC.DocumentAttribute attribute = getAudioAttribute();
        String title = attribute != null && !attribute.voice && attribute.title != null ? attribute.title : "";
        return title.isEmpty() && unknown ? LocaleController.getString(R.string.AudioUnknownTitle) : title;
    }

    // The text under a media message; messages here carry their text in messageText.
    public CharSequence caption;

    public boolean isOut() {
        return messageOwner.out;
    }

    public static long getFromChatId(TLRPC.Message message) {
        return DialogObject.getPeerDialogId(message.from_id);
    }

    // A scheduled message, and a layout the cell must rebuild on its next bind.
    public boolean scheduled;
    public boolean forceUpdate;

    public boolean isOutOwner() {
        return messageOwner.out;
    }

    // Compact messages (no bubble) are not shown by this client.
    public boolean isCompactMode() {
        return false;
    }

    // Whether the message is being edited in the input; this client does not edit messages.
    public boolean isEditing() {
        return false;
    }

    // The sender: a user id, or -chat id for a channel's own posts.
    public long getFromChatId() {
        return messageOwner.from_id != null ? DialogObject.getPeerDialogId(messageOwner.from_id) : 0;
    }

    // A custom emoji drawn in the colour of the text around it.
    public static boolean isTextColorEmoji(TLRPC.Document document) {
        if (document == null) {
            return false;
        }
        for (TLRPC.DocumentAttribute attribute : document.attributes) {
            if (attribute instanceof TLRPC.TL_documentAttributeCustomEmoji) {
                return ((TLRPC.TL_documentAttributeCustomEmoji) attribute).text_color;
            }
        }
        return false;
    }
}
