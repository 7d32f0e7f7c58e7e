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
        JSONObject appConfig = seed.optJSONObject("app_config");
        handlers.put(TLRPC.TL_help_getAppConfig.class, (account, req) -> appConfig(appConfig));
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

    private static TLRPC.Message last(ArrayList<TLRPC.Message> list) {
        return list.get(list.size() - 1);
    }

    // The app config: each seeded key as a JSON value of its type.
    private TLObject appConfig(JSONObject seed) {
        TLRPC.TL_help_appConfig res = new TLRPC.TL_help_appConfig();
        TLRPC.TL_jsonObject config = new TLRPC.TL_jsonObject();
        for (java.util.Iterator<String> keys = seed == null ? java.util.Collections.emptyIterator() : seed.keys(); keys.hasNext(); ) {
            String key = keys.next();
            Object value = seed.opt(key);
            TLRPC.TL_jsonObjectValue entry = new TLRPC.TL_jsonObjectValue();
            entry.key = key;
            if (value instanceof Number) {
                TLRPC.TL_jsonNumber number = new TLRPC.TL_jsonNumber();
                number.value = ((Number) value).doubleValue();
                entry.value = number;
            } else if (value instanceof Boolean) {
                TLRPC.TL_jsonBool bool = new TLRPC.TL_jsonBool();
                bool.value = (Boolean) value;
                entry.value = bool;
            } else {
                TLRPC.TL_jsonString string = new TLRPC.TL_jsonString();
                string.value = String.valueOf(value);
                entry.value = string;
            }
            config.value.add(entry);
        }
        res.config = config;
        return res;
    }
}
