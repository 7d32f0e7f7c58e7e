package org.telegram.tgnet;

import java.util.ArrayList;

public class TLRPC {

    public static class TL_error extends TLObject {
        public int code;
        public String text;
    }

    public static class User extends TLObject {
        public long id;
        public String first_name;
        public String last_name;
        public String username;
        public String phone;
        public boolean self;
        public boolean bot;
        public boolean premium;
    }

    public static class TL_user extends User {
    }

    public static class Chat extends TLObject {
        public long id;
        public String title;
        public String username;
        public boolean megagroup;
        public boolean broadcast;
        public boolean forum;
        public int participants_count;
    }

    public static class TL_chat extends Chat {
    }

    public static class TL_channel extends Chat {
    }

    public static class Peer extends TLObject {
        public long user_id;
        public long chat_id;
        public long channel_id;
    }

    public static class TL_peerUser extends Peer {
    }

    public static class TL_peerChat extends Peer {
    }

    public static class TL_peerChannel extends Peer {
    }

    public static class MessageMedia extends TLObject {
        public Document document;
    }

    public static class Message extends TLObject {
        public int id;
        public Peer from_id;
        public Peer peer_id;
        public int date;
        public String message;
        public boolean out;
        public MessageMedia media;
        public long dialog_id;
    }

    public static class TL_message extends Message {
    }

    public static class Dialog extends TLObject {
        public Peer peer;
        public int top_message;
        public int unread_count;
        public long id;
    }

    public static class TL_dialog extends Dialog {
    }

    public static class messages_Dialogs extends TLObject {
        public ArrayList<Dialog> dialogs = new ArrayList<>();
        public ArrayList<Message> messages = new ArrayList<>();
        public ArrayList<Chat> chats = new ArrayList<>();
        public ArrayList<User> users = new ArrayList<>();
    }

    public static class TL_messages_dialogs extends messages_Dialogs {
    }

    public static class TL_messages_getDialogs extends TLMethod<messages_Dialogs> {
        public int offset_date;
        public int offset_id;
        public int limit;
    }

    public static class messages_Messages extends TLObject {
        public ArrayList<Message> messages = new ArrayList<>();
        public ArrayList<Chat> chats = new ArrayList<>();
        public ArrayList<User> users = new ArrayList<>();
    }

    public static class TL_messages_messages extends messages_Messages {
    }

    public static class Update extends TLObject {
    }

    public static class Updates extends TLObject {
        public ArrayList<Update> updates = new ArrayList<>();
        public ArrayList<User> users = new ArrayList<>();
        public ArrayList<Chat> chats = new ArrayList<>();
        public int date;
    }

    public static class TL_updates extends Updates {
    }

    public static class Document extends TLObject {
        public long id;
        public String mime_type;
        public long size;
        public ArrayList<DocumentAttribute> attributes = new ArrayList<>();
    }

    public static class TL_document extends Document {
    }

    public static class InputPeer extends TLObject {
        public long user_id;
        public long chat_id;
        public long channel_id;
    }

    public static class TL_inputPeerUser extends InputPeer {
    }

    public static class TL_inputPeerChat extends InputPeer {
    }

    public static class TL_inputPeerChannel extends InputPeer {
    }

    public static class TL_messages_getHistory extends TLMethod<messages_Messages> {
        public InputPeer peer;
        public int offset_id;
        public int limit;
    }

    public static class TL_messages_sendMessage extends TLMethod<Updates> {
        public InputPeer peer;
        public String message;
        public long random_id;
    }

    public static class TL_updateNewMessage extends Update {
        public Message message;
    }

    public static class Bool extends TLObject {
    }

    public static class TL_boolTrue extends Bool {
    }

    public static class InputFile extends TLObject {
        public long id;
        public int parts;
        public String name;
    }

    public static class TL_inputFile extends InputFile {
    }

    public static class DocumentAttribute extends TLObject {
        public boolean voice;
        public int duration;
        public byte[] waveform;
    }

    public static class TL_documentAttributeAudio extends DocumentAttribute {
    }

    public static class InputMedia extends TLObject {
        public InputFile file;
        public String mime_type;
        public ArrayList<DocumentAttribute> attributes = new ArrayList<>();
    }

    public static class TL_inputMediaUploadedDocument extends InputMedia {
    }

    public static class TL_messageMediaDocument extends MessageMedia {
    }

    public static class TL_upload_saveFilePart extends TLMethod<Bool> {
        public long file_id;
        public int file_part;
        public byte[] bytes;
    }

    public static class TL_messages_sendMedia extends TLMethod<Updates> {
        public InputPeer peer;
        public InputMedia media;
        public String message;
        public long random_id;
    }
}
