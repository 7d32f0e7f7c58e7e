/*
 * Declares the wire data types as static nested classes of TLObject. A base class holds the
 * fields, and TL_ subclasses often add none, so they differ only in the class name that
 * SerializedData writes. Each request extends TLMethod<R>, where R is its answer type.
 * Serialization reflects over every non-static field, base class first, so adding or retyping a
 * field changes the bytes and size of every subclass. List fields start as empty ArrayLists, so
 * they write tag 4 with a count of 0 rather than the null tag.
 */
package org.telegram.tgnet;

import java.util.ArrayList;

import org.telegram.tgnet.tl.TL_stars;

public class TLRPC {

    /**
     * With code 400 and text null this serializes to 51 bytes: the tag and name (1 + 2 + 33), then
     * code as "Integer:400" (14), then the null tag (1).
     */
    public static class TL_error extends TLObject {
        public int code;
        public String text;
    }

    /**
     * Holds the fields of every user kind. TL_user adds none, so both write the same twelve values
     * after their own class names.
     */
    public static class User extends TLObject {
        public long id;
        public String first_name;
        public String last_name;
        public String username;
        public String phone;
        /**
         * Each boolean is written as text: "Boolean:true" takes 15 bytes and "Boolean:false" takes
         * 16, counting the tag and length.
         */
        public boolean self;
        public boolean bot;
        public boolean premium;
        public boolean min;
        public long access_hash;
        public boolean bot_forum_topics_editable;
        public boolean deleted;
    }

    public static class TL_user extends User {
    }

    /**
     * TL_chat and TL_channel share these fields and add none, so only the written class name tells
     * them apart.
     */
    public static class Chat extends TLObject {
        public long id;
        public String title;
        public String username;
        public boolean megagroup;
        public boolean broadcast;
        public boolean forum;
        public int participants_count;
        public boolean call_active;
        public boolean monoforum;
        /**
         * A long is written as text, so its size depends on its digits: 0 gives "Long:0", which is
         * 9 bytes with tag and length.
         */
        public long linked_monoforum_id;
        public boolean creator;
    }

    public static class TL_chat extends Chat {
    }

    public static class TL_channel extends Chat {
    }

    /**
     * All three ids are written for every peer kind. A TL_peerUser with user_id 5 comes to 66
     * bytes: 1 + 2 + 36 for the tag and name, then three 9-byte longs.
     */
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
        /**
         * A null document writes the single null tag. Subclasses such as TL_messageMediaWidget
         * write it before their own fields.
         */
        public Document document;
    }

    /**
     * The peers, media, forward header and action of a message are each written in full as nested
     * objects, or as the null tag, so its size depends on all of them.
     */
    public static class Message extends TLObject {
        public int id;
        public Peer from_id;
        public Peer peer_id;
        public int date;
        public String message;
        public boolean out;
        public MessageMedia media;
        public long dialog_id;
        /**
         * flags is written as one more int, and every field is written whatever bits it holds.
         */
        public int flags;
        public long via_bot_id;
        public MessageFwdHeader fwd_from;
        public boolean edit_hide;
        public int edit_date;
        public int views;
        public boolean invert_media;
        public MessageAction action;
    }

    public static class TL_message extends Message {
    }

    // A service message: what happened (its action) in place of text.
    public static class TL_messageService extends Message {
    }

    /**
     * Has no fields, so an action writes only what its subclass declares.
     */
    public static class MessageAction extends TLObject {
    }

    // A forum topic was created; the topic's id is the service message's.
    public static class TL_messageActionTopicCreate extends MessageAction {
        /**
         * Written after the class name as UTF-8 bytes with a 4-byte length, followed by icon_color
         * as text.
         */
        public String title;
        public int icon_color;
    }

    /**
     * peer and notify_settings are nested objects, and a null one costs a single byte.
     */
    public static class Dialog extends TLObject {
        public Peer peer;
        public int top_message;
        public int read_inbox_max_id;
        public int read_outbox_max_id;
        public int unread_count;
        public long id;
        public PeerNotifySettings notify_settings;
    }

    public static class TL_dialog extends Dialog {
    }

    /**
     * The four lists are written in turn, each element as a full object. TL_messages_dialogs adds
     * nothing, so it differs from this class only in name.
     */
    public static class messages_Dialogs extends TLObject {
        public ArrayList<Dialog> dialogs = new ArrayList<>();
        public ArrayList<Message> messages = new ArrayList<>();
        public ArrayList<Chat> chats = new ArrayList<>();
        public ArrayList<User> users = new ArrayList<>();
    }

    public static class TL_messages_dialogs extends messages_Dialogs {
    }

    /**
     * The answer type is messages_Dialogs, and the three ints are its only fields.
     */
    public static class TL_messages_getDialogs extends TLMethod<messages_Dialogs> {
        public int offset_date;
        public int offset_id;
        public int limit;
    }

    /**
     * Answer type of getHistory, getScheduledHistory, getReplies and getSavedHistory.
     */
    public static class messages_Messages extends TLObject {
        public ArrayList<Message> messages = new ArrayList<>();
        public ArrayList<Chat> chats = new ArrayList<>();
        public ArrayList<User> users = new ArrayList<>();
    }

    public static class TL_messages_messages extends messages_Messages {
    }

    /**
     * Has no fields, so an update writes only its class name plus what its subclass adds, such as
     * TL_updateNewMessage's message.
     */
    public static class Update extends TLObject {
    }

    /**
     * Answer type of sendMessage, sendMedia and createForumTopic.
     */
    public static class Updates extends TLObject {
        // The one update of a short form (updateShort), or null.
        public Update update;
        /**
         * Starts empty, so an object that sets only update still writes this list as tag 4 with
         * count 0, which is 5 bytes.
         */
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
        /**
         * Each element writes its own class name, so a reader can tell an audio attribute from a
         * filename one.
         */
        public ArrayList<DocumentAttribute> attributes = new ArrayList<>();
    }

    public static class TL_document extends Document {
    }

    /**
     * As with Peer, all three ids are written whatever the subclass, and TL_inputPeerSelf and
     * TL_inputPeerEmpty add no fields either.
     */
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
        /**
         * Accepts any InputPeer subclass, and the class name written for it records which one.
         */
        public InputPeer peer;
        public int offset_id;
        public int limit;
    }

    public static class TL_messages_sendMessage extends TLMethod<Updates> {
        public InputPeer peer;
        public String message;
        /**
         * Written as text like any long. reply_to below may be null, which costs one byte.
         */
        public long random_id;
        public int schedule_date;
        public InputReplyTo reply_to;
    }

    public static class TL_updateNewMessage extends Update {
        /**
         * The wrapped message is written in full inside the update.
         */
        public Message message;
    }

    /**
     * Answer type of getUsers, getDialogFilters and getCustomEmojiDocuments. The items are plain
     * Objects, so any kind the serializer handles can appear, each with its own tag.
     */
    public static class Vector extends TLObject {
        public ArrayList<Object> objects = new ArrayList<>();
    }

    /**
     * TL_inputUser and TL_inputUserSelf share both fields, so a self reference still writes
     * user_id and access_hash, as zeros unless they are set.
     */
    public static class InputUser extends TLObject {
        public long user_id;
        public long access_hash;
    }

    public static class TL_inputUser extends InputUser {
    }

    public static class TL_inputUserSelf extends InputUser {
    }

    public static class TL_users_getUsers extends TLMethod<Vector> {
        /**
         * Each element is written as a full InputUser object, including its class name.
         */
        public ArrayList<InputUser> id = new ArrayList<>();
    }

    public static class TL_dialogFilter extends TLObject {
        public int id;
        public String title;
        /**
         * Each InputPeer is written with its class name.
         */
        public ArrayList<InputPeer> include_peers = new ArrayList<>();
    }

    /**
     * Has no fields, so it writes only its tag and class name.
     */
    public static class TL_messages_getDialogFilters extends TLMethod<Vector> {
    }

    public static class TL_messages_getScheduledHistory extends TLMethod<messages_Messages> {
        public InputPeer peer;
    }

    /**
     * Wraps one InputPeer; getPeerDialogs sends a list of these.
     */
    public static class TL_inputDialogPeer extends TLObject {
        public InputPeer peer;
    }

    /**
     * Has the same four lists as messages_Dialogs but is not a subclass of it, so code typed for
     * one does not accept the other.
     */
    public static class TL_messages_peerDialogs extends TLObject {
        public ArrayList<Dialog> dialogs = new ArrayList<>();
        public ArrayList<Message> messages = new ArrayList<>();
        public ArrayList<Chat> chats = new ArrayList<>();
        public ArrayList<User> users = new ArrayList<>();
    }

    public static class TL_messages_getPeerDialogs extends TLMethod<TL_messages_peerDialogs> {
        public ArrayList<TL_inputDialogPeer> peers = new ArrayList<>();
    }

    public static class BotApp extends TLObject {
        public long id;
        public String short_name;
        public String title;
    }

    public static class TL_inputBotAppShortName extends TLObject {
        public InputUser bot_id;
        public String short_name;
    }

    public static class TL_messages_botApp extends TLObject {
        public BotApp app;
    }

    /**
     * Names the app by bot and short_name through TL_inputBotAppShortName. The answer's app field
     * holds the BotApp.
     */
    public static class TL_messages_getBotApp extends TLMethod<TL_messages_botApp> {
        public TL_inputBotAppShortName app;
    }

    /**
     * Answer type of resolveUsername: one peer plus the chat and user lists.
     */
    public static class TL_contacts_resolvedPeer extends TLObject {
        public Peer peer;
        public ArrayList<Chat> chats = new ArrayList<>();
        public ArrayList<User> users = new ArrayList<>();
    }

    public static class GroupCall extends TLObject {
        public long id;
        public String title;
        public int participants_count;
        public boolean rtmp_stream;
        public int schedule_date;
    }

    /**
     * Adds no fields, so the GroupCall fields are all it writes.
     */
    public static class TL_groupCall extends GroupCall {
    }

    public static class TL_groupCallParticipantVideo extends TLObject {
        public String endpoint;
        public boolean paused;
    }

    public static class GroupCallParticipant extends TLObject {
        public Peer peer;
        public boolean self;
        public boolean muted;
        /**
         * video and presentation may each be null and are then written as one byte.
         */
        public TL_groupCallParticipantVideo video;
        public TL_groupCallParticipantVideo presentation;
        // Client-side: the endpoints of the video and presentation, the last time the peer spoke
        // and its voice level.
        public String videoEndpoint;
        public String presentationEndpoint;
        public long lastSpeakTime;
        /**
         * Written as float text, for example "Float:0.0" in 12 bytes. Like the client-side fields
         * above it, it is serialized, because only static and synthetic fields are skipped.
         */
        public float amplitude;
    }

    public static class TL_groupCallParticipant extends GroupCallParticipant {
    }

    /**
     * Answer type of getGroupCall: the call, then the participant, chat and user lists.
     */
    public static class TL_phone_groupCall extends TLObject {
        public GroupCall call;
        public ArrayList<GroupCallParticipant> participants = new ArrayList<>();
        public ArrayList<Chat> chats = new ArrayList<>();
        public ArrayList<User> users = new ArrayList<>();
    }

    public static class TL_topPeer extends TLObject {
        public Peer peer;
        /**
         * Written as double text, such as "Double:0.5".
         */
        public double rating;
    }

    /**
     * Answer type of search, holding only a user list.
     */
    public static class TL_contacts_found extends TLObject {
        public ArrayList<User> users = new ArrayList<>();
    }

    // Users whose name or username starts with q.
    public static class TL_contacts_search extends TLMethod<TL_contacts_found> {
        /**
         * Written as UTF-8, so the 4-byte length before it counts bytes, not chars.
         */
        public String q;
        public int limit;
    }

    public static class TL_contacts_resolveUsername extends TLMethod<TL_contacts_resolvedPeer> {
        public String username;
    }

    /**
     * Base of the JSON tree. An object nests further JSONValues through TL_jsonObjectValue, so
     * serialization recurses as deep as the tree goes.
     */
    public static class JSONValue extends TLObject {
    }

    public static class TL_jsonNumber extends JSONValue {
        /**
         * A number is written as double text; for example, 2 becomes "Double:2.0".
         */
        public double value;
    }

    public static class TL_jsonString extends JSONValue {
        public String value;
    }

    public static class TL_jsonBool extends JSONValue {
        public boolean value;
    }

    /**
     * One key with its value inside TL_jsonObject; the value may be any JSONValue, including
     * another object.
     */
    public static class TL_jsonObjectValue extends TLObject {
        public String key;
        public JSONValue value;
    }

    public static class TL_jsonObject extends JSONValue {
        public ArrayList<TL_jsonObjectValue> value = new ArrayList<>();
    }

    /**
     * Answer type of getAppConfig. TL_help_appConfig adds the hash and the config tree.
     */
    public static class help_AppConfig extends TLObject {
    }

    public static class TL_help_appConfig extends help_AppConfig {
        public int hash;
        public JSONValue config;
    }

    public static class TL_help_getAppConfig extends TLMethod<help_AppConfig> {
        public int hash;
    }

    // The group call of a chat, with its participants.
    public static class TL_phone_getGroupCall extends TLMethod<TL_phone_groupCall> {
        public InputPeer peer;
    }

    /**
     * Answer type of saveFilePart and setShareTheme. TL_boolTrue has no fields and writes 39
     * bytes: the tag, a 2-byte length and its 36-char name.
     */
    public static class Bool extends TLObject {
    }

    public static class TL_boolTrue extends Bool {
    }

    /**
     * An uploaded file's id, part count and name. TL_inputFile adds no fields.
     */
    public static class InputFile extends TLObject {
        public long id;
        public int parts;
        public String name;
    }

    public static class TL_inputFile extends InputFile {
    }

    /**
     * Every attribute kind carries all six of these fields. TL_documentAttributeFilename writes
     * them before file_name, and TL_documentAttributeCustomEmoji writes them before alt and
     * text_color.
     */
    public static class DocumentAttribute extends TLObject {
        public boolean voice;
        public int duration;
        /**
         * Written as tag 3 with a 4-byte length and the raw bytes, or as the null tag.
         */
        public byte[] waveform;
        public boolean round_message;
        public String title;
        public String performer;
    }

    public static class TL_documentAttributeAudio extends DocumentAttribute {
    }

    public static class InputMedia extends TLObject {
        public InputFile file;
        public String mime_type;
        /**
         * These are the same DocumentAttribute types a Document lists.
         */
        public ArrayList<DocumentAttribute> attributes = new ArrayList<>();
    }

    public static class TL_inputMediaUploadedDocument extends InputMedia {
    }

    public static class TL_messageMediaDocument extends MessageMedia {
    }

    public static class TL_upload_saveFilePart extends TLMethod<Bool> {
        public long file_id;
        public int file_part;
        /**
         * Written raw, so a 512-byte part adds 1 + 4 + 512 = 517 bytes.
         */
        public byte[] bytes;
    }

    public static class TL_messages_sendMedia extends TLMethod<Updates> {
        public InputPeer peer;
        /**
         * Accepts any InputMedia subclass, such as TL_inputMediaUploadedDocument.
         */
        public InputMedia media;
        public String message;
        public long random_id;
    }

    public static class PeerNotifySettings extends TLObject {
        /**
         * The only field; TL_peerNotifySettings adds nothing.
         */
        public int mute_until;
    }

    public static class TL_peerNotifySettings extends PeerNotifySettings {
    }

    // A forum topic; topMessage is the client's copy of its top message.
    public static class TL_forumTopic extends TLObject {
        public int id;
        public int date;
        public String title;
        public int icon_color;
        public long icon_emoji_id;
        public int top_message;
        public int unread_count;
        public boolean pinned;
        public Peer from_id;
        public PeerNotifySettings notify_settings;
        /**
         * Because this is an instance field, a full Message is written inside each topic whenever
         * it is set.
         */
        public Message topMessage;
    }

    /**
     * TL_inputChannel adds no fields to the id and access_hash.
     */
    public static class InputChannel extends TLObject {
        public long channel_id;
        public long access_hash;
    }

    public static class TL_inputChannel extends InputChannel {
    }

    public static class TL_messages_forumTopics extends TLObject {
        /**
         * Written before the lists. Each topic in topics carries its own nested peer and settings.
         */
        public int count;
        public ArrayList<TL_forumTopic> topics = new ArrayList<>();
        public ArrayList<Message> messages = new ArrayList<>();
        public ArrayList<Chat> chats = new ArrayList<>();
        public ArrayList<User> users = new ArrayList<>();
    }

    // The forum's topics after offset_topic (q, when set, filters them by title).
    public static class TL_channels_getForumTopics extends TLMethod<TL_messages_forumTopics> {
        public InputChannel channel;
        /**
         * May be null, in which case the single null tag is written instead of a string.
         */
        public String q;
        public int offset_date;
        public int offset_id;
        public int offset_topic;
        public int limit;
    }

    // A new topic in the forum; the answer holds the creator's service message.
    public static class TL_channels_createForumTopic extends TLMethod<Updates> {
        public InputChannel channel;
        /**
         * Written as UTF-8 bytes with a 4-byte length.
         */
        public String title;
    }

    // The messages of a forum topic (msg_id is the topic's id).
    public static class TL_messages_getReplies extends TLMethod<messages_Messages> {
        public InputPeer peer;
        public int msg_id;
        public int offset_id;
        public int limit;
    }

    /**
     * TL_inputReplyToMessage adds no fields, so both ints are all it writes.
     */
    public static class InputReplyTo extends TLObject {
        public int reply_to_msg_id;
        public int top_msg_id;
    }

    public static class TL_inputReplyToMessage extends InputReplyTo {
    }

    public static class TL_savedDialog extends TLObject {
        /**
         * Each entry is written with its peer as a nested object, then top_message and pinned.
         */
        public Peer peer;
        public int top_message;
        public boolean pinned;
    }

    public static class TL_messages_savedDialogs extends TLObject {
        public int count;
        public ArrayList<TL_savedDialog> dialogs = new ArrayList<>();
        public ArrayList<Message> messages = new ArrayList<>();
        public ArrayList<Chat> chats = new ArrayList<>();
        public ArrayList<User> users = new ArrayList<>();
    }

    // The Saved Messages dialogs (one per peer the saved messages came from), newest first.
    public static class TL_messages_getSavedDialogs extends TLMethod<TL_messages_savedDialogs> {
        public int offset_date;
        public int offset_id;
        /**
         * Accepts any InputPeer subclass, or null.
         */
        public InputPeer offset_peer;
        public int limit;
    }

    // The saved messages that came from the peer.
    public static class TL_messages_getSavedHistory extends TLMethod<messages_Messages> {
        public InputPeer peer;
        public int offset_id;
        public int limit;
    }

    public static class TL_documentAttributeFilename extends DocumentAttribute {
        /**
         * Written after the six inherited attribute fields.
         */
        public String file_name;
    }

    public static class InputFileLocation extends TLObject {
        public long id;
    }

    public static class TL_inputDocumentFileLocation extends InputFileLocation {
    }

    public static class upload_File extends TLObject {
        /**
         * Holds the data asked for by TL_upload_getFile. TL_upload_file adds no fields.
         */
        public byte[] bytes;
    }

    public static class TL_upload_file extends upload_File {
    }

    // A part of a stored file: limit bytes from offset.
    public static class TL_upload_getFile extends TLMethod<upload_File> {
        public InputFileLocation location;
        public long offset;
        public int limit;
    }

    // Live widgets: a message whose media is compressed HTML run in the widget sandbox.
    public static class TL_messageMediaWidget extends MessageMedia {
        /**
         * These fields are written after the inherited document field.
         */
        public boolean is_copy;
        public boolean can_query;
        public boolean background_query;
        public int width;
        public int height;
        /**
         * Written as raw bytes (tag 3 with a 4-byte length), or as the null tag.
         */
        public byte[] payload;
        public long widget_id;
        public String chat_data;
        public String public_data;
        /**
         * Written as text like the other longs.
         */
        public long public_data_hash;
    }

    public static class MessageFwdHeader extends TLObject {
        /**
         * The sender's peer is the only field.
         */
        public Peer from_id;
    }

    public static class BotInlineMessage extends TLObject {
    }

    /**
     * Holds the same widget fields as TL_messageMediaWidget, minus its three booleans and the
     * inherited document.
     */
    public static class TL_botInlineMessageWidget extends BotInlineMessage {
        public int width;
        public int height;
        public byte[] payload;
        public long widget_id;
        public String chat_data;
        public String public_data;
        public long public_data_hash;
    }

    public static class BotInlineResult extends TLObject {
        public String id;
        public long query_id;
        /**
         * Accepts any BotInlineMessage subclass, such as TL_botInlineMessageWidget.
         */
        public BotInlineMessage send_message;
    }

    /**
     * getBotWidgetQueryAnswer takes one of these kinds in query_type, and the written class name
     * tells which.
     */
    public static class WidgetQueryType extends TLObject {
    }

    public static class TL_widgetQueryTypeData extends WidgetQueryType {
        /**
         * Written as boolean text.
         */
        public boolean with_wallet;
    }

    // A bot widget's wallet request as the wallet answered it: the data signed for the bot.
    public static class TL_widgetQueryTypeSignData extends WidgetQueryType {
        public TL_userWallet wallet;
        public TL_dataJSON sign_data;
    }

    // A bot widget's transaction as sent: the hash of its external message.
    public static class TL_widgetQueryTypeSentTransaction extends WidgetQueryType {
        public TL_userWallet wallet;
        public String msg_hash;
    }

    // The wallet that answered a widget's request; public_key and state_init only together.
    public static class TL_userWallet extends TLObject {
        public String address;
        public long balance;
        /**
         * Each byte array is written as tag 3 with its length, or as the null tag.
         */
        public byte[] public_key;
        public byte[] state_init;
    }

    public static class TL_dataJSON extends TLObject {
        /**
         * The only field, a string.
         */
        public String data;
    }

    public static class TL_messages_botWidgetQueryAnswer extends TLObject {
        public String result;
    }

    public static class TL_messages_getBotWidgetQueryAnswer extends TLMethod<TL_messages_botWidgetQueryAnswer> {
        public InputPeer peer;
        public int msg_id;
        public WidgetQueryType query_type;
        /**
         * Written as raw bytes, or as the null tag when null.
         */
        public byte[] data;
    }

    // The same query in the form of layer 233, which carries plain data queries only.
    public static class TL_messages_getBotWidgetQueryAnswer_layer233 extends TL_messages_getBotWidgetQueryAnswer {
    }

    // Unchanged public data: only the period to ask again after.
    public static class messages_WidgetPublicData extends TLObject {
        /**
         * TL_messages_widgetPublicData writes this before its hash and data.
         */
        public int period;
    }

    public static class TL_messages_widgetPublicData extends messages_WidgetPublicData {
        public long hash;
        public String data;
    }

    public static class TL_messages_getWidgetPublicData extends TLMethod<messages_WidgetPublicData> {
        public InputPeer peer;
        public int msg_id;
        /**
         * The answer is declared as messages_WidgetPublicData, which may be the
         * TL_messages_widgetPublicData subclass.
         */
        public long hash;
    }

    // The custom emoji offered as icons of topics and feed categories.
    public static class TL_inputStickerSetEmojiDefaultTopicIcons extends InputStickerSet {
    }

    // QR sharing: the share theme of a peer, the full infos that carry it, tokens and privacy.
    public static class ShareTheme extends TLObject {
    }

    /**
     * Has no fields, so it writes only its tag and class name.
     */
    public static class TL_shareThemeDefault extends ShareTheme {
    }

    // flags: 1 backdrop_id is set, 2 emojis are set.
    public static class TL_shareThemeEmojiBackdrop extends ShareTheme {
        public int flags;
        public long backdrop_id;
        /**
         * Each element writes its own class name, so the list may mix Reaction kinds.
         */
        public ArrayList<Reaction> emojis = new ArrayList<>();
    }

    public static class TL_shareThemeGift extends ShareTheme {
        public TL_stars.StarGift stargift;
    }

    // A gift theme as the client sends it: the gift by its input.
    public static class TL_inputShareThemeGift extends ShareTheme {
        public TL_stars.InputSavedStarGift stargift;
    }

    public static class TL_messages_setShareTheme extends TLMethod<Bool> {
        public InputPeer peer;
        /**
         * Accepts any ShareTheme, including TL_inputShareThemeGift.
         */
        public ShareTheme theme;
    }

    public static class Reaction extends TLObject {
    }

    public static class TL_reactionCustomEmoji extends Reaction {
        /**
         * Written as long text.
         */
        public long document_id;
    }

    public static class UserFull extends TLObject {
        public long id;
        /**
         * May be any ShareTheme subclass, or null.
         */
        public ShareTheme share_theme;
        public org.telegram.tgnet.tl.TL_wallet.card wallet_card;
    }

    /**
     * Answer type of getFullUser: the full user plus a users list.
     */
    public static class TL_users_userFull extends TLObject {
        public UserFull full_user;
        public ArrayList<User> users = new ArrayList<>();
    }

    public static class TL_users_getFullUser extends TLMethod<TL_users_userFull> {
        public InputUser id;
    }

    public static class ChatFull extends TLObject {
        public long id;
        public int participants_count;
        /**
         * TL_messages_chatFull wraps this object together with a chats list.
         */
        public ShareTheme share_theme;
    }

    public static class TL_messages_chatFull extends TLObject {
        public ChatFull full_chat;
        public ArrayList<Chat> chats = new ArrayList<>();
    }

    public static class TL_messages_getFullChat extends TLMethod<TL_messages_chatFull> {
        /**
         * Takes a plain id rather than an InputPeer.
         */
        public long chat_id;
    }

    public static class TL_inputPeerSelf extends InputPeer {
    }

    public static class TL_inputPeerEmpty extends InputPeer {
    }

    public static class GlobalPrivacySettings extends TLObject {
        /**
         * Written as long text.
         */
        public long noncontact_peers_paid_stars;
    }

    public static class TL_account_getGlobalPrivacySettings extends TLMethod<GlobalPrivacySettings> {
    }

    /**
     * The rules shown add no fields, so each writes only its tag and class name.
     */
    public static class PrivacyRule extends TLObject {
    }

    public static class TL_privacyValueAllowAll extends PrivacyRule {
    }

    public static class TL_privacyValueAllowContacts extends PrivacyRule {
    }

    public static class TL_privacyValueDisallowAll extends PrivacyRule {
    }

    /**
     * The keys shown add no fields either.
     */
    public static class InputPrivacyKey extends TLObject {
    }

    public static class TL_inputPrivacyKeyPhoneNumber extends InputPrivacyKey {
    }

    public static class TL_inputPrivacyKeyAddedByPhone extends InputPrivacyKey {
    }

    public static class TL_account_privacyRules extends TLObject {
        /**
         * Each rule is written with its class name.
         */
        public ArrayList<PrivacyRule> rules = new ArrayList<>();
    }

    public static class TL_account_getPrivacy extends TLMethod<TL_account_privacyRules> {
        public InputPrivacyKey key;
    }

    // A link that adds the account as a contact, until it expires (unix time).
    public static class TL_exportedContactToken extends TLObject {
        public String url;
        public int expires;
    }

    /**
     * Has no fields.
     */
    public static class TL_contacts_exportContactToken extends TLMethod<TL_exportedContactToken> {
    }

    // A token that lets its holder message the account without paying; expires 0 is permanent.
    public static class TL_exportedNoPaidMessagesToken extends TLObject {
        public String token;
        public String url;
        public int expires;
    }

    public static class TL_contacts_exportNoPaidMessagesToken extends TLMethod<TL_exportedNoPaidMessagesToken> {
        /**
         * Both flags are written as boolean text.
         */
        public boolean revoke;
        public boolean temporary;
    }

    /**
     * Has no fields of its own, but it still writes id, mime_type, size and attributes.
     */
    public static class TL_documentEmpty extends Document {
    }

    public static class TL_documentAttributeCustomEmoji extends DocumentAttribute {
        public String alt;
        public boolean text_color;
    }

    /**
     * Subclasses name the set by short_name, by id, or by class alone.
     */
    public static class InputStickerSet extends TLObject {
    }

    public static class TL_inputStickerSetShortName extends InputStickerSet {
        public String short_name;
    }

    public static class TL_inputStickerSetID extends InputStickerSet {
        public long id;
    }

    public static class StickerSet extends TLObject {
        public long id;
        public String title;
        public String short_name;
        /**
         * Written as boolean text.
         */
        public boolean emojis;
    }

    public static class TL_stickerPack extends TLObject {
        public String emoticon;
        /**
         * Each boxed long is written as tag 2 with "Long:<id>" text.
         */
        public ArrayList<Long> documents = new ArrayList<>();
    }

    /**
     * Answer type of getStickerSet: the set, its packs and its documents.
     */
    public static class TL_messages_stickerSet extends TLObject {
        public StickerSet set;
        public ArrayList<TL_stickerPack> packs = new ArrayList<>();
        public ArrayList<Document> documents = new ArrayList<>();
    }

    public static class TL_messages_getStickerSet extends TLMethod<TL_messages_stickerSet> {
        public InputStickerSet stickerset;
        public int hash;
    }

    public static class TL_messages_allStickers extends TLObject {
        /**
         * The only field of getEmojiStickers' answer.
         */
        public ArrayList<StickerSet> sets = new ArrayList<>();
    }

    // The account's installed custom emoji packs.
    public static class TL_messages_getEmojiStickers extends TLMethod<TL_messages_allStickers> {
        public long hash;
    }

    public static class TL_messages_getCustomEmojiDocuments extends TLMethod<Vector> {
        /**
         * Each id adds 1 + 2 + the length of "Long:<id>", for example 9 bytes for id 7, after the
         * list's 5-byte tag and count.
         */
        public ArrayList<Long> document_id = new ArrayList<>();
    }
}
