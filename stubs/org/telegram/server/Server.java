/*
 * Stand-in for the messenger's server, which can't be had here: it runs in-process, keeps its state
 * (users, chats, messages) seeded from server.json beside this file, and answers each request type
 * that ConnectionsManager hands it by computing from that state. Unknown requests get a TL_error.
 */
package org.telegram.server;

import org.json.JSONArray;
import org.json.JSONObject;
import org.telegram.messenger.DialogObject;
import org.telegram.tgnet.TLObject;
import org.telegram.tgnet.TLRPC;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.BiFunction;

public class Server {

    private static Server instance;

    public final long selfId;
    public final LinkedHashMap<Long, TLRPC.User> users = new LinkedHashMap<>();
    public final LinkedHashMap<Long, TLRPC.Chat> chats = new LinkedHashMap<>();
    // dialog id -> messages, oldest first
    public final LinkedHashMap<Long, ArrayList<TLRPC.Message>> messages = new LinkedHashMap<>();
    private final HashMap<Class<?>, BiFunction<Integer, TLObject, TLObject>> handlers = new HashMap<>();
    private int lastMessageId;
    // uploads: file id -> part number -> bytes; files: document id -> the file's bytes
    private final HashMap<Long, HashMap<Integer, byte[]>> uploads = new HashMap<>();
    public final HashMap<Long, byte[]> files = new HashMap<>();
    private long lastDocumentId;

    public static synchronized Server getInstance() {
        if (instance == null) {
            instance = new Server(readSeed());
        }
        return instance;
    }

    // Starts over from the seed, as a fresh server would.
    public static synchronized void reset() {
        instance = null;
    }

    private static JSONObject readSeed() {
        try (InputStream in = Server.class.getResourceAsStream("server.json")) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            in.transferTo(out);
            return new JSONObject(out.toString(StandardCharsets.UTF_8));
        } catch (IOException | org.json.JSONException e) {
            throw new IllegalStateException("server.json", e);
        }
    }

    private Server(JSONObject seed) {
        selfId = seed.optLong("self");
        JSONArray list = seed.optJSONArray("users");
        for (int i = 0; list != null && i < list.length(); i++) {
            JSONObject u = list.optJSONObject(i);
            TLRPC.User user = new TLRPC.TL_user();
            user.id = u.optLong("id");
            user.first_name = u.optString("first_name", null);
            user.last_name = u.optString("last_name", null);
            user.username = u.optString("username", null);
            user.phone = u.optString("phone", null);
            user.bot = u.optBoolean("bot");
            user.premium = u.optBoolean("premium");
            user.self = user.id == selfId;
            users.put(user.id, user);
        }
        list = seed.optJSONArray("chats");
        for (int i = 0; list != null && i < list.length(); i++) {
            JSONObject c = list.optJSONObject(i);
            String type = c.optString("type");
            TLRPC.Chat chat = "group".equals(type) ? new TLRPC.TL_chat() : new TLRPC.TL_channel();
            chat.id = c.optLong("id");
            chat.title = c.optString("title");
            chat.username = c.optString("username", null);
            chat.broadcast = "channel".equals(type);
            chat.megagroup = "supergroup".equals(type) || "forum".equals(type);
            chat.forum = "forum".equals(type);
            chat.participants_count = c.optInt("members");
            chats.put(chat.id, chat);
        }
        list = seed.optJSONArray("messages");
        for (int i = 0; list != null && i < list.length(); i++) {
            JSONObject m = list.optJSONObject(i);
            long from = m.optLong("from", selfId);
            addMessage(m.optLong("dialog"), from, m.optInt("date"), m.optString("text"));
        }
        handlers.put(TLRPC.TL_messages_getDialogs.class, (account, req) -> getDialogs());
        handlers.put(TLRPC.TL_messages_getHistory.class, (account, req) -> getHistory((TLRPC.TL_messages_getHistory) req));
        handlers.put(TLRPC.TL_messages_sendMessage.class, (account, req) -> sendMessage((TLRPC.TL_messages_sendMessage) req));
        handlers.put(TLRPC.TL_upload_saveFilePart.class, (account, req) -> saveFilePart((TLRPC.TL_upload_saveFilePart) req));
        handlers.put(TLRPC.TL_messages_sendMedia.class, (account, req) -> sendMedia((TLRPC.TL_messages_sendMedia) req));
    }

    public synchronized TLObject handle(int account, TLObject request) {
        BiFunction<Integer, TLObject, TLObject> handler = handlers.get(request.getClass());
        if (handler == null) {
            return error(400, "METHOD_INVALID");
        }
        return handler.apply(account, request);
    }

    public static TLRPC.TL_error error(int code, String text) {
        TLRPC.TL_error error = new TLRPC.TL_error();
        error.code = code;
        error.text = text;
        return error;
    }

    public TLRPC.Peer peer(long dialogId) {
        TLRPC.Peer peer;
        if (dialogId > 0) {
            peer = new TLRPC.TL_peerUser();
            peer.user_id = dialogId;
        } else if (chats.get(-dialogId) instanceof TLRPC.TL_chat) {
            peer = new TLRPC.TL_peerChat();
            peer.chat_id = -dialogId;
        } else {
            peer = new TLRPC.TL_peerChannel();
            peer.channel_id = -dialogId;
        }
        return peer;
    }

    public TLRPC.Message addMessage(long dialogId, long fromId, int date, String text) {
        TLRPC.Message message = new TLRPC.TL_message();
        message.id = ++lastMessageId;
        message.peer_id = peer(dialogId);
        message.from_id = peer(fromId);
        message.out = fromId == selfId;
        message.date = date;
        message.message = text;
        messages.computeIfAbsent(dialogId, k -> new ArrayList<>()).add(message);
        return message;
    }

    private void addPeer(long dialogId, ArrayList<TLRPC.User> outUsers, ArrayList<TLRPC.Chat> outChats) {
        if (DialogObject.isUserDialog(dialogId)) {
            TLRPC.User user = users.get(dialogId);
            if (user != null && !outUsers.contains(user)) outUsers.add(user);
        } else {
            TLRPC.Chat chat = chats.get(-dialogId);
            if (chat != null && !outChats.contains(chat)) outChats.add(chat);
        }
    }

    // The dialogs, newest top message first, with their top messages, users and chats.
    private TLObject getDialogs() {
        TLRPC.TL_messages_dialogs res = new TLRPC.TL_messages_dialogs();
        ArrayList<Map.Entry<Long, ArrayList<TLRPC.Message>>> entries = new ArrayList<>(messages.entrySet());
        entries.sort((a, b) -> Integer.compare(last(b.getValue()).date, last(a.getValue()).date));
        addPeer(selfId, res.users, res.chats);
        for (Map.Entry<Long, ArrayList<TLRPC.Message>> entry : entries) {
            TLRPC.Message top = last(entry.getValue());
            TLRPC.Dialog dialog = new TLRPC.TL_dialog();
            dialog.peer = peer(entry.getKey());
            dialog.top_message = top.id;
            res.dialogs.add(dialog);
            res.messages.add(top);
            addPeer(entry.getKey(), res.users, res.chats);
            addPeer(DialogObject.getPeerDialogId(top.from_id), res.users, res.chats);
        }
        return res;
    }

    public static long dialogId(TLRPC.InputPeer peer) {
        if (peer.user_id != 0) return peer.user_id;
        return -(peer.chat_id != 0 ? peer.chat_id : peer.channel_id);
    }

    // The dialog's messages, newest first, older than offset_id when it is set.
    private TLObject getHistory(TLRPC.TL_messages_getHistory req) {
        long dialogId = dialogId(req.peer);
        TLRPC.TL_messages_messages res = new TLRPC.TL_messages_messages();
        ArrayList<TLRPC.Message> list = messages.getOrDefault(dialogId, new ArrayList<>());
        for (int i = list.size() - 1; i >= 0 && res.messages.size() < (req.limit > 0 ? req.limit : 100); i--) {
            TLRPC.Message message = list.get(i);
            if (req.offset_id != 0 && message.id >= req.offset_id) continue;
            res.messages.add(message);
            addPeer(DialogObject.getPeerDialogId(message.from_id), res.users, res.chats);
        }
        addPeer(dialogId, res.users, res.chats);
        return res;
    }

    private TLObject sendMessage(TLRPC.TL_messages_sendMessage req) {
        long dialogId = dialogId(req.peer);
        if (DialogObject.isUserDialog(dialogId) ? !users.containsKey(dialogId) : !chats.containsKey(-dialogId)) {
            return error(400, "PEER_ID_INVALID");
        }
        if (req.message == null || req.message.trim().isEmpty()) {
            return error(400, "MESSAGE_EMPTY");
        }
        TLRPC.TL_updateNewMessage update = new TLRPC.TL_updateNewMessage();
        update.message = addMessage(dialogId, selfId, (int) (System.currentTimeMillis() / 1000), req.message);
        TLRPC.TL_updates updates = new TLRPC.TL_updates();
        updates.updates.add(update);
        updates.date = update.message.date;
        return updates;
    }

    private static TLRPC.Message last(ArrayList<TLRPC.Message> list) {
        return list.get(list.size() - 1);
    }

    private TLObject saveFilePart(TLRPC.TL_upload_saveFilePart req) {
        if (req.bytes == null || req.file_part < 0) {
            return error(400, "FILE_PART_INVALID");
        }
        uploads.computeIfAbsent(req.file_id, k -> new HashMap<>()).put(req.file_part, req.bytes);
        return new TLRPC.TL_boolTrue();
    }

    // Joins the uploaded parts into a document kept with the new message.
    private TLObject sendMedia(TLRPC.TL_messages_sendMedia req) {
        long dialogId = dialogId(req.peer);
        if (DialogObject.isUserDialog(dialogId) ? !users.containsKey(dialogId) : !chats.containsKey(-dialogId)) {
            return error(400, "PEER_ID_INVALID");
        }
        if (!(req.media instanceof TLRPC.TL_inputMediaUploadedDocument) || req.media.file == null) {
            return error(400, "MEDIA_INVALID");
        }
        HashMap<Integer, byte[]> parts = uploads.get(req.media.file.id);
        ByteArrayOutputStream file = new ByteArrayOutputStream();
        for (int i = 0; i < req.media.file.parts; i++) {
            if (parts == null || !parts.containsKey(i)) {
                return error(400, "FILE_PART_" + i + "_MISSING");
            }
            file.writeBytes(parts.get(i));
        }
        uploads.remove(req.media.file.id);
        TLRPC.TL_document document = new TLRPC.TL_document();
        document.id = ++lastDocumentId;
        document.mime_type = req.media.mime_type;
        document.size = file.size();
        document.attributes.addAll(req.media.attributes);
        files.put(document.id, file.toByteArray());
        TLRPC.TL_updateNewMessage update = new TLRPC.TL_updateNewMessage();
        update.message = addMessage(dialogId, selfId, (int) (System.currentTimeMillis() / 1000), req.message != null ? req.message : "");
        update.message.media = new TLRPC.TL_messageMediaDocument();
        update.message.media.document = document;
        TLRPC.TL_updates updates = new TLRPC.TL_updates();
        updates.updates.add(update);
        updates.date = update.message.date;
        return updates;
    }
}
