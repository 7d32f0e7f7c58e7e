/*
 * Stand-in for the messenger's server, which can't be had here: it runs in-process, keeps its state
 * (users, chats, messages) seeded from server.json beside this file, and answers each request type
 * that ConnectionsManager hands it by computing from that state, as seen by the account's user (the
 * device's sessions: account slot -> user). Unknown requests get a TL_error.
 */
package org.telegram.server;

import android.os.SystemClock;

import org.json.JSONArray;
import org.json.JSONObject;
import org.telegram.messenger.DialogObject;
import org.telegram.tgnet.TLObject;
import org.telegram.tgnet.TLRPC;
import org.telegram.tgnet.tl.TL_account;
import org.telegram.tgnet.tl.TL_update;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.BiFunction;

public class Server {

    private static Server instance;

    // account slot -> user id of the session this device holds
    public final ArrayList<Long> sessions = new ArrayList<>();
    public final LinkedHashMap<Long, TLRPC.User> users = new LinkedHashMap<>();
    public final LinkedHashMap<Long, TLRPC.Chat> chats = new LinkedHashMap<>();
    public final HashMap<Long, HashSet<Long>> members = new HashMap<>();
    // every message, oldest first; to is a user id or -chat id
    public final ArrayList<Stored> messages = new ArrayList<>();
    // scheduled messages; each enters the index that getScheduledHistory reads only after the lag
    public final ArrayList<Stored> scheduled = new ArrayList<>();
    public final long scheduledIndexLag;
    // user id -> that user's folders
    public final HashMap<Long, ArrayList<TLRPC.TL_dialogFilter>> folders = new HashMap<>();
    // bot id -> its web apps
    public final HashMap<Long, ArrayList<TLRPC.BotApp>> botApps = new HashMap<>();
    private final HashMap<Class<?>, BiFunction<Long, TLObject, TLObject>> handlers = new HashMap<>();
    private int lastMessageId;
    // uploads: file id -> part number -> bytes; files: document id -> the file's bytes
    private final HashMap<Long, HashMap<Integer, byte[]>> uploads = new HashMap<>();
    public final HashMap<Long, byte[]> files = new HashMap<>();
    private long lastDocumentId;
    // the wallets, their transfers and collectibles
    public final WalletLedger wallet;

    public static final class Stored {
        public int id;
        public long from;
        public long to;
        public int date;
        public String text;
        public long indexedAt;
        public TLRPC.MessageMedia media;
        // what a service message tells of, in place of text
        public TLRPC.MessageAction action;
        // the forum topic (0: General) and, in Saved Messages, the peer it was saved from (0: self)
        public int topic;
        public long savedPeer;
    }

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
        scheduledIndexLag = seed.optLong("scheduled_index_lag_ms");
        JSONArray list = seed.optJSONArray("sessions");
        for (int i = 0; list != null && i < list.length(); i++) {
            sessions.add(list.optLong(i));
        }
        list = seed.optJSONArray("users");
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
            if (!u.optBoolean("widget_answers", true)) {
                silentBots.add(user.id);
            }
            users.put(user.id, user);
            JSONArray apps = u.optJSONArray("apps");
            for (int j = 0; apps != null && j < apps.length(); j++) {
                TLRPC.BotApp app = new TLRPC.BotApp();
                app.id = apps.optJSONObject(j).optLong("id");
                app.short_name = apps.optJSONObject(j).optString("short_name");
                app.title = apps.optJSONObject(j).optString("title");
                botApps.computeIfAbsent(user.id, k -> new ArrayList<>()).add(app);
            }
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
            HashSet<Long> ids = new HashSet<>();
            JSONArray memberList = c.optJSONArray("members");
            for (int j = 0; memberList != null && j < memberList.length(); j++) {
                ids.add(memberList.optLong(j));
            }
            chat.participants_count = ids.size();
            members.put(chat.id, ids);
            chats.put(chat.id, chat);
        }
        list = seed.optJSONArray("folders");
        for (int i = 0; list != null && i < list.length(); i++) {
            JSONObject f = list.optJSONObject(i);
            TLRPC.TL_dialogFilter filter = new TLRPC.TL_dialogFilter();
            filter.id = f.optInt("id");
            filter.title = f.optString("title");
            JSONArray peers = f.optJSONArray("peers");
            for (int j = 0; peers != null && j < peers.length(); j++) {
                filter.include_peers.add(inputPeer(peers.optLong(j)));
            }
            folders.computeIfAbsent(f.optLong("owner"), k -> new ArrayList<>()).add(filter);
        }
        list = seed.optJSONArray("messages");
        for (int i = 0; list != null && i < list.length(); i++) {
            JSONObject m = list.optJSONObject(i);
            Stored stored = addMessage(m.optLong("from"), m.optLong("to"), m.optInt("date"), m.optString("text"));
            if (m.has("document")) {
                stored.media = seedDocument(m.optJSONObject("document"));
            }
            if (m.optJSONObject("widget") != null) {
                stored.media = widgetMedia(m.optJSONObject("widget"));
            }
        }
        list = seed.optJSONArray("music");
        for (int i = 0; list != null && i < list.length(); i++) {
            JSONObject m = list.optJSONObject(i);
            addMessage(m.optLong("from"), m.optLong("to"), m.optInt("date"), "").media = music(m);
        }
        handlers.put(TLRPC.TL_users_getUsers.class, (self, req) -> getUsers(self, (TLRPC.TL_users_getUsers) req));
        handlers.put(TLRPC.TL_messages_getDialogFilters.class, (self, req) -> {
            TLRPC.Vector res = new TLRPC.Vector();
            res.objects.addAll(folders.getOrDefault(self, new ArrayList<>()));
            return res;
        });
        handlers.put(TLRPC.TL_messages_getPeerDialogs.class, (self, req) -> getPeerDialogs(self, (TLRPC.TL_messages_getPeerDialogs) req));
        handlers.put(TLRPC.TL_contacts_resolveUsername.class, (self, req) -> resolveUsername(self, (TLRPC.TL_contacts_resolveUsername) req));
        handlers.put(TLRPC.TL_contacts_search.class, (self, req) -> searchContacts(self, (TLRPC.TL_contacts_search) req));
        handlers.put(TLRPC.TL_messages_getBotApp.class, (self, req) -> getBotApp(self, (TLRPC.TL_messages_getBotApp) req));
        handlers.put(TLRPC.TL_messages_getDialogs.class, (self, req) -> getDialogs(self));
        handlers.put(TLRPC.TL_messages_getScheduledHistory.class, (self, req) -> getScheduledHistory(self, (TLRPC.TL_messages_getScheduledHistory) req));
        handlers.put(TLRPC.TL_messages_getHistory.class, (self, req) -> getHistory(self, (TLRPC.TL_messages_getHistory) req));
        handlers.put(TLRPC.TL_messages_sendMessage.class, (self, req) -> sendMessage(self, (TLRPC.TL_messages_sendMessage) req));
        JSONObject appConfig = seed.optJSONObject("app_config");
        handlers.put(TLRPC.TL_help_getAppConfig.class, (self, req) -> appConfig(appConfig));
        list = seed.optJSONArray("calls");
        for (int i = 0; list != null && i < list.length(); i++) {
            addCall(list.optJSONObject(i));
        }
        handlers.put(TLRPC.TL_phone_getGroupCall.class, (self, req) -> getGroupCall(self, (TLRPC.TL_phone_getGroupCall) req));
        handlers.put(TLRPC.TL_upload_saveFilePart.class, (self, req) -> saveFilePart((TLRPC.TL_upload_saveFilePart) req));
        handlers.put(TLRPC.TL_messages_sendMedia.class, (self, req) -> sendMedia(self, (TLRPC.TL_messages_sendMedia) req));
        handlers.put(TLRPC.TL_upload_getFile.class, (self, req) -> getFile(self, (TLRPC.TL_upload_getFile) req));
        handlers.put(TLRPC.TL_messages_getBotWidgetQueryAnswer.class, (self, req) -> getBotWidgetQueryAnswer(self, (TLRPC.TL_messages_getBotWidgetQueryAnswer) req));
        handlers.put(TLRPC.TL_messages_getBotWidgetQueryAnswer_layer233.class, (self, req) -> getBotWidgetQueryAnswer(self, (TLRPC.TL_messages_getBotWidgetQueryAnswer) req));
        handlers.put(TLRPC.TL_messages_getWidgetPublicData.class, (self, req) -> getWidgetPublicData(self, (TLRPC.TL_messages_getWidgetPublicData) req));
        seedTopics(seed);
        topicIcons = seed.optJSONArray("topic_icons");
        wallet = new WalletLedger(seed.optJSONObject("wallet"));
        wallet.register(handlers);
        // users who have set a two-step verification password
        JSONArray twoStep = seed.optJSONArray("two_step");
        handlers.put(TL_account.getPassword.class, (self, req) -> {
            TL_account.Password password = new TL_account.Password();
            for (int i = 0; twoStep != null && i < twoStep.length(); i++) {
                password.has_password |= twoStep.optLong(i) == self;
            }
            return password;
        });
        qrSeed(seed);
    }

    // The user whose session the account slot holds, or 0.
    public long self(int account) {
        return account >= 0 && account < sessions.size() ? sessions.get(account) : 0;
    }

    public synchronized TLObject handle(int account, TLObject request) {
        long self = self(account);
        if (self == 0) {
            return error(401, "AUTH_KEY_UNREGISTERED");
        }
        BiFunction<Long, TLObject, TLObject> handler = handlers.get(request.getClass());
        if (handler == null) {
            return error(400, "METHOD_INVALID");
        }
        return handler.apply(self, request);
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

    public TLRPC.InputPeer inputPeer(long dialogId) {
        TLRPC.Peer peer = peer(dialogId);
        TLRPC.InputPeer input = peer instanceof TLRPC.TL_peerUser ? new TLRPC.TL_inputPeerUser()
                : peer instanceof TLRPC.TL_peerChat ? new TLRPC.TL_inputPeerChat() : new TLRPC.TL_inputPeerChannel();
        input.user_id = peer.user_id;
        input.chat_id = peer.chat_id;
        input.channel_id = peer.channel_id;
        return input;
    }

    public Stored addMessage(long from, long to, int date, String text) {
        Stored message = new Stored();
        message.id = ++lastMessageId;
        message.from = from;
        message.to = to;
        message.date = date;
        message.text = text;
        messages.add(message);
        return message;
    }

    public boolean isMember(long self, long chatId) {
        HashSet<Long> ids = members.get(chatId);
        return ids != null && ids.contains(self);
    }

    // The dialog the message belongs to as self sees it, or 0 when self can't see it.
    public long dialogOf(Stored message, long self) {
        if (message.to < 0) {
            return isMember(self, -message.to) ? message.to : 0;
        }
        if (message.from == self) {
            return message.to;
        }
        return message.to == self ? message.from : 0;
    }

    // The message as self receives it.
    public TLRPC.Message view(Stored stored, long self) {
        TLRPC.Message message = stored.action != null ? new TLRPC.TL_messageService() : new TLRPC.TL_message();
        message.id = stored.id;
        message.peer_id = peer(dialogOf(stored, self));
        message.from_id = peer(stored.from);
        message.out = stored.from == self;
        message.date = stored.date;
        message.message = stored.text;
        message.media = stored.media instanceof TLRPC.TL_messageMediaWidget ? widgetCopy((TLRPC.TL_messageMediaWidget) stored.media) : stored.media;
        message.action = stored.action;
        return message;
    }

    public void addPeer(long dialogId, ArrayList<TLRPC.User> outUsers, ArrayList<TLRPC.Chat> outChats) {
        if (DialogObject.isUserDialog(dialogId)) {
            TLRPC.User user = users.get(dialogId);
            if (user != null && !outUsers.contains(user)) outUsers.add(user);
        } else {
            TLRPC.Chat chat = chats.get(-dialogId);
            if (chat != null && !outChats.contains(chat)) outChats.add(chat);
        }
    }

    // Users are sent as self sees them: only its own user carries the self flag.
    public ArrayList<TLRPC.User> seenBy(ArrayList<TLRPC.User> list, long self) {
        ArrayList<TLRPC.User> out = new ArrayList<>();
        for (TLRPC.User user : list) {
            TLRPC.User copy = new TLRPC.TL_user();
            copy.id = user.id;
            copy.first_name = user.first_name;
            copy.last_name = user.last_name;
            copy.username = user.username;
            copy.phone = user.phone;
            copy.bot = user.bot;
            copy.premium = user.premium;
            copy.self = user.id == self;
            // The hash each user gets to address another, stable per pair.
            copy.access_hash = user.id * 1000003L ^ self;
            out.add(copy);
        }
        return out;
    }

    // The top message of each of self's dialogs, newest first.
    public LinkedHashMap<Long, Stored> topMessages(long self) {
        LinkedHashMap<Long, Stored> top = new LinkedHashMap<>();
        ArrayList<Stored> sorted = new ArrayList<>(messages);
        sorted.sort((a, b) -> a.date != b.date ? Integer.compare(b.date, a.date) : Integer.compare(b.id, a.id));
        for (Stored message : sorted) {
            long dialogId = dialogOf(message, self);
            if (dialogId != 0 && !top.containsKey(dialogId)) top.put(dialogId, message);
        }
        return top;
    }

    /**
     * Every dialog of self comes back in one answer with no paging, because the request's offset
     * and limit fields are never read. The Telegram API's messages.getDialogs returns at most
     * limit dialogs per call and pages from the given offset.
     */
    private TLObject getDialogs(long self) {
        TLRPC.TL_messages_dialogs res = new TLRPC.TL_messages_dialogs();
        addPeer(self, res.users, res.chats);
        for (Map.Entry<Long, Stored> entry : topMessages(self).entrySet()) {
            TLRPC.Dialog dialog = new TLRPC.TL_dialog();
            dialog.peer = peer(entry.getKey());
            dialog.top_message = entry.getValue().id;
            res.dialogs.add(dialog);
            res.messages.add(view(entry.getValue(), self));
            addPeer(entry.getKey(), res.users, res.chats);
            addPeer(entry.getValue().from, res.users, res.chats);
        }
        res.users = seenBy(res.users, self);
        return res;
    }

    public static long dialogId(TLRPC.InputPeer peer) {
        if (peer.user_id != 0) return peer.user_id;
        return -(peer.chat_id != 0 ? peer.chat_id : peer.channel_id);
    }

    // The dialog's messages, newest first, older than offset_id when it is set.
    private TLObject getHistory(long self, TLRPC.TL_messages_getHistory req) {
        // Only offset_id and limit narrow the result here. add_offset, offset_date, max_id, min_id
        // and hash are not read. In the Telegram API, messages.getHistory applies all of them when
        // it picks the page.
        long dialogId = dialogId(req.peer);
        TLRPC.TL_messages_messages res = new TLRPC.TL_messages_messages();
        int limit = req.limit > 0 ? req.limit : 100;
        for (int i = messages.size() - 1; i >= 0 && res.messages.size() < limit; i--) {
            Stored message = messages.get(i);
            if (dialogOf(message, self) != dialogId || req.offset_id != 0 && message.id >= req.offset_id) continue;
            res.messages.add(view(message, self));
            addPeer(message.from, res.users, res.chats);
        }
        addPeer(dialogId, res.users, res.chats);
        res.users = seenBy(res.users, self);
        return res;
    }

    /**
     * The request's random_id is ignored, so sending the same request twice stores two messages.
     * The Telegram API uses random_id to recognise a resent request and posts the message only
     * once.
     */
    private TLObject sendMessage(long self, TLRPC.TL_messages_sendMessage req) {
        long dialogId = dialogId(req.peer);
        if (DialogObject.isUserDialog(dialogId) ? !users.containsKey(dialogId) : !isMember(self, -dialogId)) {
            return error(400, "PEER_ID_INVALID");
        }
        if (req.message == null || req.message.trim().isEmpty()) {
            return error(400, "MESSAGE_EMPTY");
        }
        TLRPC.TL_updates updates = new TLRPC.TL_updates();
        updates.date = (int) (System.currentTimeMillis() / 1000);
        if (req.schedule_date > 0) {
            Stored stored = new Stored();
            stored.id = ++lastMessageId;
            stored.from = self;
            stored.to = dialogId;
            stored.date = req.schedule_date;
            stored.text = req.message;
            stored.indexedAt = SystemClock.elapsedRealtime() + scheduledIndexLag;
            scheduled.add(stored);
            TL_update.TL_updateNewScheduledMessage update = new TL_update.TL_updateNewScheduledMessage();
            update.message = view(stored, self);
            updates.updates.add(update);
        } else {
            TLRPC.TL_updateNewMessage update = new TLRPC.TL_updateNewMessage();
            Stored stored = addMessage(self, dialogId, updates.date, req.message);
            stored.topic = req.reply_to != null ? req.reply_to.top_msg_id : 0;
            update.message = view(stored, self);
            updates.updates.add(update);
        }
        return updates;
    }

    private TLObject getUsers(long self, TLRPC.TL_users_getUsers req) {
        ArrayList<TLRPC.User> found = new ArrayList<>();
        for (TLRPC.InputUser input : req.id) {
            TLRPC.User user = users.get(input instanceof TLRPC.TL_inputUserSelf ? self : input.user_id);
            if (user != null) found.add(user);
        }
        TLRPC.Vector res = new TLRPC.Vector();
        res.objects.addAll(seenBy(found, self));
        return res;
    }

    // The dialog's scheduled messages that have reached the index, soonest first.
    private TLObject getScheduledHistory(long self, TLRPC.TL_messages_getScheduledHistory req) {
        long dialogId = dialogId(req.peer);
        long now = SystemClock.elapsedRealtime();
        TLRPC.TL_messages_messages res = new TLRPC.TL_messages_messages();
        for (Stored message : scheduled) {
            if (message.indexedAt <= now && dialogOf(message, self) == dialogId) {
                res.messages.add(view(message, self));
            }
        }
        res.messages.sort((a, b) -> Integer.compare(a.date, b.date));
        addPeer(dialogId, res.users, res.chats);
        res.users = seenBy(res.users, self);
        return res;
    }

    // Self's dialogs with the given peers; a peer without messages has an empty dialog.
    private TLObject getPeerDialogs(long self, TLRPC.TL_messages_getPeerDialogs req) {
        TLRPC.TL_messages_peerDialogs res = new TLRPC.TL_messages_peerDialogs();
        LinkedHashMap<Long, Stored> top = topMessages(self);
        for (TLRPC.TL_inputDialogPeer input : req.peers) {
            long dialogId = dialogId(input.peer);
            TLRPC.Dialog dialog = new TLRPC.TL_dialog();
            dialog.peer = peer(dialogId);
            Stored message = top.get(dialogId);
            if (message != null) {
                dialog.top_message = message.id;
                dialog.read_inbox_max_id = message.id;
                dialog.read_outbox_max_id = message.id;
                res.messages.add(view(message, self));
            }
            res.dialogs.add(dialog);
            addPeer(dialogId, res.users, res.chats);
        }
        res.users = seenBy(res.users, self);
        return res;
    }

    // Users whose first or last name or username starts with the query, any case.
    private TLObject searchContacts(long self, TLRPC.TL_contacts_search req) {
        TLRPC.TL_contacts_found res = new TLRPC.TL_contacts_found();
        String q = req.q == null ? "" : req.q.toLowerCase();
        for (TLRPC.User user : users.values()) {
            if (q.isEmpty() || res.users.size() >= Math.max(1, req.limit)) break;
            for (String name : new String[]{user.first_name, user.last_name, user.username}) {
                if (name != null && name.toLowerCase().startsWith(q)) {
                    res.users.add(user);
                    break;
                }
            }
        }
        res.users = seenBy(res.users, self);
        return res;
    }

    private TLObject resolveUsername(long self, TLRPC.TL_contacts_resolveUsername req) {
        TLRPC.TL_contacts_resolvedPeer res = new TLRPC.TL_contacts_resolvedPeer();
        for (TLRPC.User user : users.values()) {
            if (user.username != null && user.username.equalsIgnoreCase(req.username)) {
                res.peer = peer(user.id);
                res.users.add(user);
            }
        }
        for (TLRPC.Chat chat : chats.values()) {
            if (res.peer == null && chat.username != null && chat.username.equalsIgnoreCase(req.username)) {
                res.peer = peer(-chat.id);
                res.chats.add(chat);
            }
        }
        if (res.peer == null) {
            return error(400, "USERNAME_NOT_OCCUPIED");
        }
        res.users = seenBy(res.users, self);
        return res;
    }

    private TLObject getBotApp(long self, TLRPC.TL_messages_getBotApp req) {
        long botId = req.app.bot_id.user_id;
        TLRPC.User bot = users.get(botId);
        // The hash must be the one this user was given for the bot.
        if (bot == null || req.app.bot_id.access_hash != (botId * 1000003L ^ self)) {
            return error(400, "BOT_INVALID");
        }
        for (TLRPC.BotApp app : botApps.getOrDefault(botId, new ArrayList<>())) {
            if (app.short_name.equals(req.app.short_name)) {
                TLRPC.TL_messages_botApp res = new TLRPC.TL_messages_botApp();
                res.app = app;
                return res;
            }
        }
        return error(400, "BOT_APP_INVALID");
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

    // Group calls and live streams by chat id, with their participants, and the still picture each
    // video endpoint streams: {width, height, colour}.
    public final LinkedHashMap<Long, TLRPC.TL_phone_groupCall> calls = new LinkedHashMap<>();
    public final HashMap<String, int[]> streams = new HashMap<>();

    private void addCall(JSONObject c) {
        TLRPC.TL_phone_groupCall res = new TLRPC.TL_phone_groupCall();
        res.call = new TLRPC.TL_groupCall();
        res.call.id = c.optLong("id");
        res.call.title = c.optString("title", null);
        res.call.rtmp_stream = c.optBoolean("rtmp");
        JSONArray list = c.optJSONArray("participants");
        for (int i = 0; list != null && i < list.length(); i++) {
            JSONObject p = list.optJSONObject(i);
            TLRPC.GroupCallParticipant participant = new TLRPC.TL_groupCallParticipant();
            participant.peer = peer(p.optLong("peer"));
            participant.muted = p.optBoolean("muted");
            participant.amplitude = (float) p.optDouble("amplitude", 0);
            JSONObject video = p.optJSONObject("video");
            if (video != null) {
                participant.video = new TLRPC.TL_groupCallParticipantVideo();
                participant.video.endpoint = video.optString("endpoint");
                streams.put(participant.video.endpoint, new int[]{video.optInt("width"), video.optInt("height"), (int) Long.parseLong(video.optString("color").substring(1), 16)});
            }
            res.participants.add(participant);
        }
        res.call.participants_count = res.participants.size();
        long chatId = c.optLong("chat");
        calls.put(chatId, res);
        if (chats.get(chatId) != null) {
            chats.get(chatId).call_active = true;
        }
    }

    private TLObject getGroupCall(long self, TLRPC.TL_phone_getGroupCall req) {
        long dialogId = dialogId(req.peer);
        TLRPC.TL_phone_groupCall call = calls.get(-dialogId);
        if (call == null) {
            return error(400, "GROUPCALL_INVALID");
        }
        TLRPC.TL_phone_groupCall res = new TLRPC.TL_phone_groupCall();
        res.call = call.call;
        res.participants.addAll(call.participants);
        for (TLRPC.GroupCallParticipant participant : call.participants) {
            participant.self = DialogObject.getPeerDialogId(participant.peer) == self;
            addPeer(DialogObject.getPeerDialogId(participant.peer), res.users, res.chats);
        }
        addPeer(dialogId, res.users, res.chats);
        res.users = seenBy(res.users, self);
        return res;
    }

    // The media a video endpoint sends, as the call engine receives it: {width, height, colour}.
    public synchronized int[] streamOf(String endpoint) {
        return streams.get(endpoint);
    }

    private TLObject saveFilePart(TLRPC.TL_upload_saveFilePart req) {
        // This stub accepts any non-negative part number and a part of any size. The Telegram
        // API's upload.saveFilePart caps each part's size and requires sizes that are multiples of
        // 1024 bytes.
        if (req.bytes == null || req.file_part < 0) {
            return error(400, "FILE_PART_INVALID");
        }
        uploads.computeIfAbsent(req.file_id, k -> new HashMap<>()).put(req.file_part, req.bytes);
        return new TLRPC.TL_boolTrue();
    }

    // Joins the uploaded parts into a document kept with the new message.
    private TLObject sendMedia(long self, TLRPC.TL_messages_sendMedia req) {
        long dialogId = dialogId(req.peer);
        if (DialogObject.isUserDialog(dialogId) ? !users.containsKey(dialogId) : !isMember(self, -dialogId)) {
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
        Stored stored = addMessage(self, dialogId, (int) (System.currentTimeMillis() / 1000), req.message != null ? req.message : "");
        stored.media = new TLRPC.TL_messageMediaDocument();
        stored.media.document = document;
        update.message = view(stored, self);
        TLRPC.TL_updates updates = new TLRPC.TL_updates();
        updates.updates.add(update);
        updates.date = update.message.date;
        return updates;
    }

    // A music message's media: an audio document with its performer, title and length.
    private TLRPC.MessageMedia music(JSONObject m) {
        TLRPC.TL_documentAttributeAudio attribute = new TLRPC.TL_documentAttributeAudio();
        attribute.performer = m.optString("performer");
        attribute.title = m.optString("title");
        attribute.duration = m.optInt("duration");
        TLRPC.TL_document document = new TLRPC.TL_document();
        document.id = ++lastDocumentId;
        document.mime_type = "audio/mpeg";
        document.attributes.add(attribute);
        TLRPC.MessageMedia media = new TLRPC.TL_messageMediaDocument();
        media.document = document;
        return media;
    }

    // Forum topics by chat id, in the order they were created.
    public final HashMap<Long, ArrayList<Topic>> topics = new HashMap<>();

    public static final class Topic {
        public int id;
        public int date;
        public String title;
        public int iconColor;
        public long iconEmojiId;
        public boolean pinned;
        public boolean muted;
        public long creator;
        // messages dated after it are unread
        public int readDate = Integer.MAX_VALUE;
    }

    // The seed's forum topics with their messages, and the accounts' Saved Messages (each with the
    // peer it was saved from).
    private void seedTopics(JSONObject seed) {
        JSONArray list = seed.optJSONArray("topics");
        for (int i = 0; list != null && i < list.length(); i++) {
            JSONObject t = list.optJSONObject(i);
            Topic topic = new Topic();
            topic.id = t.optInt("id");
            topic.date = t.optInt("date");
            topic.title = t.optString("title");
            topic.iconColor = t.optInt("icon_color", 0x6fb9f0);
            topic.iconEmojiId = t.optLong("icon_emoji_id");
            topic.pinned = t.optBoolean("pinned");
            topic.muted = t.optBoolean("muted");
            topic.creator = t.optLong("creator");
            topic.readDate = t.optInt("read_date", Integer.MAX_VALUE);
            long chatId = t.optLong("chat");
            topics.computeIfAbsent(chatId, k -> new ArrayList<>()).add(topic);
            JSONArray messageList = t.optJSONArray("messages");
            for (int j = 0; messageList != null && j < messageList.length(); j++) {
                JSONObject m = messageList.optJSONObject(j);
                addMessage(m.optLong("from"), -chatId, m.optInt("date"), m.optString("text")).topic = topic.id;
            }
        }
        list = seed.optJSONArray("saved");
        for (int i = 0; list != null && i < list.length(); i++) {
            JSONObject m = list.optJSONObject(i);
            long owner = m.optLong("owner");
            addMessage(owner, owner, m.optInt("date"), m.optString("text")).savedPeer = m.optLong("peer");
        }
        handlers.put(TLRPC.TL_channels_getForumTopics.class, (self, req) -> getForumTopics(self, (TLRPC.TL_channels_getForumTopics) req));
        handlers.put(TLRPC.TL_channels_createForumTopic.class, (self, req) -> createForumTopic(self, (TLRPC.TL_channels_createForumTopic) req));
        handlers.put(TLRPC.TL_messages_getReplies.class, (self, req) -> {
            TLRPC.TL_messages_getReplies r = (TLRPC.TL_messages_getReplies) req;
            return history(self, dialogId(r.peer), r.offset_id, r.limit, m -> topicOf(m) == r.msg_id);
        });
        handlers.put(TLRPC.TL_messages_getSavedDialogs.class, (self, req) -> getSavedDialogs(self, (TLRPC.TL_messages_getSavedDialogs) req));
        handlers.put(TLRPC.TL_messages_getSavedHistory.class, (self, req) -> {
            TLRPC.TL_messages_getSavedHistory r = (TLRPC.TL_messages_getSavedHistory) req;
            return history(self, self, r.offset_id, r.limit, m -> savedPeerOf(m, self) == dialogId(r.peer));
        });
    }

    public int topicOf(Stored message) {
        return message.topic != 0 ? message.topic : 1;
    }

    private long savedPeerOf(Stored message, long self) {
        return message.savedPeer != 0 ? message.savedPeer : self;
    }

    // The dialog's messages that pass the filter, newest first, older than offsetId when it is set.
    private TLObject history(long self, long dialogId, int offsetId, int limit, java.util.function.Predicate<Stored> filter) {
        TLRPC.TL_messages_messages res = new TLRPC.TL_messages_messages();
        for (int i = messages.size() - 1; i >= 0 && res.messages.size() < (limit > 0 ? limit : 100); i--) {
            Stored message = messages.get(i);
            if (dialogOf(message, self) != dialogId || offsetId != 0 && message.id >= offsetId || !filter.test(message)) continue;
            res.messages.add(view(message, self));
            addPeer(message.from, res.users, res.chats);
        }
        addPeer(dialogId, res.users, res.chats);
        res.users = seenBy(res.users, self);
        return res;
    }

    // The forum's topics whose title holds q (all without q): pinned ones first, then the most
    // recently active; the page after offset_topic.
    private TLObject getForumTopics(long self, TLRPC.TL_channels_getForumTopics req) {
        long chatId = req.channel.channel_id;
        TLRPC.TL_error error = forumError(self, chatId);
        if (error != null) {
            return error;
        }
        HashMap<Integer, Stored> top = new HashMap<>();
        HashMap<Integer, Integer> unread = new HashMap<>();
        ArrayList<Topic> list = new ArrayList<>();
        for (Topic topic : topics.getOrDefault(chatId, new ArrayList<>())) {
            if (req.q == null || req.q.isEmpty() || topic.title.toLowerCase().contains(req.q.toLowerCase())) list.add(topic);
        }
        for (Stored message : messages) {
            if (message.to != -chatId) continue;
            int topic = topicOf(message);
            Stored last = top.get(topic);
            if (last == null || message.date > last.date || message.date == last.date && message.id > last.id) top.put(topic, message);
            for (Topic t : list) {
                if (t.id == topic && message.from != self && message.date > t.readDate) unread.merge(topic, 1, Integer::sum);
            }
        }
        list.sort((a, b) -> a.pinned != b.pinned ? (a.pinned ? -1 : 1) : a.pinned ? 0
                : Integer.compare(top.containsKey(b.id) ? top.get(b.id).date : b.date, top.containsKey(a.id) ? top.get(a.id).date : a.date));
        TLRPC.TL_messages_forumTopics res = new TLRPC.TL_messages_forumTopics();
        res.count = list.size();
        int start = 0;
        for (int i = 0; req.offset_topic != 0 && i < list.size(); i++) {
            if (list.get(i).id == req.offset_topic) start = i + 1;
        }
        for (int i = start; i < list.size() && res.topics.size() < (req.limit > 0 ? req.limit : 100); i++) {
            Topic topic = list.get(i);
            TLRPC.TL_forumTopic tl = new TLRPC.TL_forumTopic();
            tl.id = topic.id;
            tl.date = topic.date;
            tl.title = topic.title;
            tl.icon_color = topic.iconColor;
            tl.icon_emoji_id = topic.iconEmojiId;
            tl.pinned = topic.pinned;
            tl.from_id = peer(topic.creator != 0 ? topic.creator : -chatId);
            tl.unread_count = unread.getOrDefault(topic.id, 0);
            tl.notify_settings = new TLRPC.TL_peerNotifySettings();
            tl.notify_settings.mute_until = topic.muted ? Integer.MAX_VALUE : 0;
            Stored last = top.get(topic.id);
            if (last != null) {
                tl.top_message = last.id;
                res.messages.add(view(last, self));
                addPeer(last.from, res.users, res.chats);
            }
            res.topics.add(tl);
        }
        addPeer(-chatId, res.users, res.chats);
        res.users = seenBy(res.users, self);
        return res;
    }

    // Why self can't reach the chat's topics, or null.
    private TLRPC.TL_error forumError(long self, long chatId) {
        TLRPC.Chat chat = chats.get(chatId);
        if (chat == null || !isMember(self, chatId)) {
            return error(400, "CHANNEL_PRIVATE");
        }
        return chat.forum ? null : error(400, "CHANNEL_FORUM_MISSING");
    }

    // The colours a new topic's icon takes, in turn.
    private static final int[] TOPIC_COLORS = {0x6fb9f0, 0xffd67e, 0xcb86db, 0x8eee98, 0xff93b2, 0xfb6f5f};

    // A new topic by self, opened by self's service message: the topic's id is the message's (the
    // server's next), its colour the next of TOPIC_COLORS.
    private TLObject createForumTopic(long self, TLRPC.TL_channels_createForumTopic req) {
        long chatId = req.channel.channel_id;
        TLRPC.TL_error error = forumError(self, chatId);
        if (error != null) {
            return error;
        }
        if (req.title == null || req.title.trim().isEmpty()) {
            return error(400, "TOPIC_TITLE_EMPTY");
        }
        ArrayList<Topic> list = topics.computeIfAbsent(chatId, k -> new ArrayList<>());
        TLRPC.TL_updates updates = new TLRPC.TL_updates();
        updates.date = (int) (System.currentTimeMillis() / 1000);
        Stored stored = addMessage(self, -chatId, updates.date, null);
        Topic topic = new Topic();
        topic.id = stored.topic = stored.id;
        topic.date = stored.date;
        topic.title = req.title.trim();
        topic.iconColor = TOPIC_COLORS[list.size() % TOPIC_COLORS.length];
        topic.creator = self;
        list.add(topic);
        TLRPC.TL_messageActionTopicCreate action = new TLRPC.TL_messageActionTopicCreate();
        action.title = topic.title;
        action.icon_color = topic.iconColor;
        stored.action = action;
        TLRPC.TL_updateNewMessage update = new TLRPC.TL_updateNewMessage();
        update.message = view(stored, self);
        updates.updates.add(update);
        return updates;
    }

    // Self's Saved Messages grouped by the peer each was saved from, the most recent first; the
    // page after offset_peer.
    private TLObject getSavedDialogs(long self, TLRPC.TL_messages_getSavedDialogs req) {
        LinkedHashMap<Long, Stored> top = topMessagesOf(self);
        TLRPC.TL_messages_savedDialogs res = new TLRPC.TL_messages_savedDialogs();
        res.count = top.size();
        boolean past = req.offset_peer == null;
        for (Map.Entry<Long, Stored> entry : top.entrySet()) {
            if (!past) {
                past = entry.getKey() == dialogId(req.offset_peer);
                continue;
            }
            if (res.dialogs.size() >= (req.limit > 0 ? req.limit : 100)) break;
            TLRPC.TL_savedDialog dialog = new TLRPC.TL_savedDialog();
            dialog.peer = peer(entry.getKey());
            dialog.top_message = entry.getValue().id;
            res.dialogs.add(dialog);
            res.messages.add(view(entry.getValue(), self));
            addPeer(entry.getKey(), res.users, res.chats);
        }
        res.users = seenBy(res.users, self);
        return res;
    }

    // The newest saved message from each peer, newest first.
    private LinkedHashMap<Long, Stored> topMessagesOf(long self) {
        LinkedHashMap<Long, Stored> top = new LinkedHashMap<>();
        ArrayList<Stored> sorted = new ArrayList<>(messages);
        sorted.sort((a, b) -> a.date != b.date ? Integer.compare(b.date, a.date) : Integer.compare(b.id, a.id));
        for (Stored message : sorted) {
            if (dialogOf(message, self) == self && !top.containsKey(savedPeerOf(message, self))) top.put(savedPeerOf(message, self), message);
        }
        return top;
    }

    // A document of the seed: its file name, type and text content.
    private TLRPC.MessageMedia seedDocument(JSONObject seed) {
        byte[] bytes = seed.optString("content").getBytes(StandardCharsets.UTF_8);
        TLRPC.TL_document document = new TLRPC.TL_document();
        document.id = ++lastDocumentId;
        document.mime_type = seed.optString("mime_type", "application/octet-stream");
        document.size = bytes.length;
        TLRPC.TL_documentAttributeFilename name = new TLRPC.TL_documentAttributeFilename();
        name.file_name = seed.optString("file_name");
        document.attributes.add(name);
        files.put(document.id, bytes);
        TLRPC.MessageMedia media = new TLRPC.TL_messageMediaDocument();
        media.document = document;
        return media;
    }

    // A part of a document that is in a message self can see.
    private TLObject getFile(long self, TLRPC.TL_upload_getFile req) {
        byte[] bytes = req.location != null ? files.get(req.location.id) : null;
        boolean seen = false;
        for (Stored stored : messages) {
            if (stored.media != null && stored.media.document != null && bytes != null
                    && stored.media.document.id == req.location.id && dialogOf(stored, self) != 0) {
                seen = true;
                break;
            }
        }
        // This stub accepts any non-negative offset and any positive limit. The Telegram API's
        // upload.getFile also requires both to be aligned to fixed block sizes and rejects
        // unaligned values.
        if (!seen || req.offset < 0 || req.limit <= 0) {
            return error(400, "LOCATION_INVALID");
        }
        TLRPC.TL_upload_file file = new TLRPC.TL_upload_file();
        int from = (int) Math.min(req.offset, bytes.length);
        file.bytes = java.util.Arrays.copyOfRange(bytes, from, Math.min(bytes.length, from + req.limit));
        return file;
    }

    // Live widgets. A widget's bot is played by the server: it tallies the queries each widget
    // message gets, answers a query with its new count, and publishes the tallies as the widget's
    // public data. Bots marked "widget_answers": false never answer. Each user may query at most
    // WIDGET_QUERY_LIMIT times per WIDGET_QUERY_WINDOW_MS.
    public static final int WIDGET_QUERY_LIMIT = 5;
    public static final long WIDGET_QUERY_WINDOW_MS = 10_000;
    public final HashSet<Long> silentBots = new HashSet<>();
    private final HashMap<Long, java.util.ArrayDeque<Long>> widgetQueries = new HashMap<>();
    private final HashMap<Integer, JSONObject> widgetTallies = new HashMap<>();
    private int widgetPeriod = 30;

    // The widget as the bot sent it: its HTML compressed with gzip or zlib, as the seed names.
    private TLRPC.TL_messageMediaWidget widgetMedia(JSONObject w) {
        TLRPC.TL_messageMediaWidget media = new TLRPC.TL_messageMediaWidget();
        byte[] html = w.optString("html").getBytes(StandardCharsets.UTF_8);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (java.io.OutputStream zip = "zlib".equals(w.optString("compression")) ? new java.util.zip.DeflaterOutputStream(out) : new java.util.zip.GZIPOutputStream(out)) {
            zip.write(html);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        media.payload = out.toByteArray();
        media.width = w.optInt("width");
        media.height = w.optInt("height");
        media.widget_id = w.optLong("widget_id");
        media.can_query = w.optBoolean("can_query");
        media.background_query = w.optBoolean("background_query");
        media.chat_data = w.optString("chat_data", null);
        media.public_data = w.optString("public_data", null);
        media.public_data_hash = media.public_data == null ? 0 : media.public_data.hashCode();
        widgetPeriod = w.optInt("period", widgetPeriod);
        return media;
    }

    private static TLRPC.TL_messageMediaWidget widgetCopy(TLRPC.TL_messageMediaWidget from) {
        TLRPC.TL_messageMediaWidget media = new TLRPC.TL_messageMediaWidget();
        media.payload = from.payload;
        media.width = from.width;
        media.height = from.height;
        media.widget_id = from.widget_id;
        media.can_query = from.can_query;
        media.background_query = from.background_query;
        media.chat_data = from.chat_data;
        media.public_data = from.public_data;
        media.public_data_hash = from.public_data_hash;
        return media;
    }

    // The widget message self sees in the dialog, or null.
    private Stored widgetMessage(long self, TLRPC.InputPeer peer, int id) {
        long dialogId = dialogId(peer);
        for (Stored message : messages) {
            if (message.id == id && dialogOf(message, self) == dialogId && message.media instanceof TLRPC.TL_messageMediaWidget) return message;
        }
        return null;
    }

    private TLObject getBotWidgetQueryAnswer(long self, TLRPC.TL_messages_getBotWidgetQueryAnswer req) {
        Stored message = widgetMessage(self, req.peer, req.msg_id);
        TLRPC.TL_messageMediaWidget media = message == null ? null : (TLRPC.TL_messageMediaWidget) message.media;
        if (media != null && media.can_query && (req.query_type instanceof TLRPC.TL_widgetQueryTypeSignData || req.query_type instanceof TLRPC.TL_widgetQueryTypeSentTransaction)) {
            return walletOutcome(self, req.query_type);
        }
        if (media == null || !media.can_query || !(req.query_type instanceof TLRPC.TL_widgetQueryTypeData) || ((TLRPC.TL_widgetQueryTypeData) req.query_type).with_wallet) {
            return error(400, "WIDGET_QUERY_INVALID");
        }
        long now = SystemClock.elapsedRealtime();
        java.util.ArrayDeque<Long> times = widgetQueries.computeIfAbsent(self, k -> new java.util.ArrayDeque<>());
        while (!times.isEmpty() && now - times.peekFirst() >= WIDGET_QUERY_WINDOW_MS) times.pollFirst();
        if (times.size() >= WIDGET_QUERY_LIMIT) {
            return error(420, "FLOOD_WAIT_" + (WIDGET_QUERY_WINDOW_MS - (now - times.peekFirst()) + 999) / 1000);
        }
        times.addLast(now);
        if (silentBots.contains(message.from)) {
            return error(400, "WIDGET_RESPONSE_TIMEOUT");
        }
        String data = req.data == null ? "" : new String(req.data, StandardCharsets.UTF_8);
        JSONObject tally = widgetTallies.computeIfAbsent(message.id, k -> media.public_data != null ? parse(media.public_data) : new JSONObject());
        int count = tally.optInt(data) + 1;
        try {
            tally.put(data, count);
        } catch (org.json.JSONException e) {
            return error(400, "WIDGET_QUERY_INVALID");
        }
        media.public_data = tally.toString();
        media.public_data_hash = media.public_data.hashCode();
        TLRPC.TL_messages_botWidgetQueryAnswer res = new TLRPC.TL_messages_botWidgetQueryAnswer();
        res.result = String.valueOf(count);
        return res;
    }

    // The bot's answer to a wallet outcome: a signature checked against the sender's key in the
    // ledger, or the hash of a sent transfer.
    private TLObject walletOutcome(long self, TLRPC.WidgetQueryType outcome) {
        TLRPC.TL_messages_botWidgetQueryAnswer res = new TLRPC.TL_messages_botWidgetQueryAnswer();
        WalletLedger.Wallet sender = wallet.wallets.get(self);
        if (outcome instanceof TLRPC.TL_widgetQueryTypeSentTransaction) {
            String hash = ((TLRPC.TL_widgetQueryTypeSentTransaction) outcome).msg_hash;
            res.result = "Tip received, message " + (hash == null || hash.length() < 8 ? hash : hash.substring(0, 8));
            return res;
        }
        JSONObject signed = parse(((TLRPC.TL_widgetQueryTypeSignData) outcome).sign_data.data);
        byte[] raw = org.telegram.ui.Wallet.GramWallet.rawAddress(signed.optString("address"));
        boolean valid = false;
        try {
            byte[] message = org.telegram.ui.Wallet.WalletEngine2.signDataMessage(raw, signed.getString("domain"), signed.getInt("timestamp"), signed.getJSONObject("payload"));
            valid = sender != null && org.telegram.ui.Wallet.WalletEngine2.verify(sender.publicKey, java.security.MessageDigest.getInstance("SHA-256").digest(message), android.util.Base64.decode(signed.getString("signature"), android.util.Base64.NO_WRAP));
        } catch (Exception ignored) {
        }
        res.result = valid ? "Signed by " + new org.telegram.ui.Wallet.GramWallet.AddressFormatter().format(sender.address) : "Signature invalid";
        return res;
    }

    private static JSONObject parse(String json) {
        try {
            return new JSONObject(json);
        } catch (org.json.JSONException e) {
            return new JSONObject();
        }
    }

    // The widget's public data, or only the period when the caller's hash is current.
    private TLObject getWidgetPublicData(long self, TLRPC.TL_messages_getWidgetPublicData req) {
        Stored message = widgetMessage(self, req.peer, req.msg_id);
        if (message == null) {
            return error(400, "MESSAGE_ID_INVALID");
        }
        TLRPC.TL_messageMediaWidget media = (TLRPC.TL_messageMediaWidget) message.media;
        if (req.hash == media.public_data_hash) {
            TLRPC.messages_WidgetPublicData res = new TLRPC.messages_WidgetPublicData();
            res.period = widgetPeriod;
            return res;
        }
        TLRPC.TL_messages_widgetPublicData res = new TLRPC.TL_messages_widgetPublicData();
        res.period = widgetPeriod;
        res.hash = media.public_data_hash;
        res.data = media.public_data;
        return res;
    }

    private JSONArray topicIcons;

    // The default topic icons, a custom emoji document per id of the seed's topic_icons.
    private TLObject getTopicIcons() {
        if (topicIcons == null) {
            return error(400, "STICKERSET_INVALID");
        }
        TLRPC.TL_messages_stickerSet res = new TLRPC.TL_messages_stickerSet();
        for (int i = 0; i < topicIcons.length(); i++) {
            TLRPC.Document document = new TLRPC.TL_document();
            document.id = topicIcons.optLong(i);
            document.mime_type = "application/x-tgsticker";
            res.documents.add(document);
        }
        return res;
    }

    // QR sharing: share themes of peers, the privacy that decides the phone link, the contact and
    // no-paid-messages tokens, emoji sticker sets, collectible gifts and their backdrops.
    public final HashMap<Long, TLRPC.ShareTheme> shareThemes = new HashMap<>();
    public final HashMap<Long, Long> paidStars = new HashMap<>();
    // user id -> privacy key ("phone", "added_by_phone") -> "everybody", "contacts" or "nobody"
    public final HashMap<Long, JSONObject> privacy = new HashMap<>();
    public final HashMap<Long, Long> chatCreators = new HashMap<>();
    public final HashMap<Long, TLRPC.TL_messages_stickerSet> stickerSets = new HashMap<>();
    public final HashMap<Long, HashSet<Long>> installedSets = new HashMap<>();
    public final LinkedHashMap<Long, org.telegram.tgnet.tl.TL_stars.TL_starGiftAttributeBackdrop> backdrops = new LinkedHashMap<>();
    // every collectible; owner 0: offered for resale
    public final ArrayList<Object[]> gifts = new ArrayList<>();
    // user id -> its permanent no-paid-messages token; token -> its user; contact tokens -> user
    public final HashMap<Long, String> freeTokens = new HashMap<>();
    public final HashMap<String, Long> tokenOwners = new HashMap<>();
    public static final int CONTACT_TOKEN_TTL = 600, TEMPORARY_TOKEN_TTL = 60;

    private void qrSeed(JSONObject seed) {
        JSONArray list = seed.optJSONArray("users");
        for (int i = 0; list != null && i < list.length(); i++) {
            JSONObject u = list.optJSONObject(i);
            paidStars.put(u.optLong("id"), u.optLong("paid_stars"));
            if (u.optJSONObject("privacy") != null) privacy.put(u.optLong("id"), u.optJSONObject("privacy"));
        }
        list = seed.optJSONArray("chats");
        for (int i = 0; list != null && i < list.length(); i++) {
            chatCreators.put(list.optJSONObject(i).optLong("id"), list.optJSONObject(i).optLong("creator"));
        }
        list = seed.optJSONArray("sticker_sets");
        for (int i = 0; list != null && i < list.length(); i++) {
            JSONObject o = list.optJSONObject(i);
            TLRPC.TL_messages_stickerSet set = new TLRPC.TL_messages_stickerSet();
            set.set = new TLRPC.StickerSet();
            set.set.id = o.optLong("id");
            set.set.title = o.optString("title");
            set.set.short_name = o.optString("short_name");
            set.set.emojis = true;
            JSONArray docs = o.optJSONArray("documents");
            for (int j = 0; docs != null && j < docs.length(); j++) {
                JSONArray d = docs.optJSONArray(j);
                TLRPC.TL_document document = new TLRPC.TL_document();
                document.id = d.optLong(0);
                document.mime_type = "application/x-tgsticker";
                TLRPC.TL_documentAttributeCustomEmoji alt = new TLRPC.TL_documentAttributeCustomEmoji();
                alt.alt = d.optString(1);
                document.attributes.add(alt);
                set.documents.add(document);
                TLRPC.TL_stickerPack pack = null;
                for (TLRPC.TL_stickerPack p : set.packs) {
                    if (p.emoticon.equals(alt.alt)) pack = p;
                }
                if (pack == null) {
                    pack = new TLRPC.TL_stickerPack();
                    pack.emoticon = alt.alt;
                    set.packs.add(pack);
                }
                pack.documents.add(document.id);
            }
            stickerSets.put(set.set.id, set);
            JSONArray by = o.optJSONArray("installed_by");
            for (int j = 0; by != null && j < by.length(); j++) {
                installedSets.computeIfAbsent(by.optLong(j), k -> new HashSet<>()).add(set.set.id);
            }
        }
        list = seed.optJSONArray("backdrops");
        for (int i = 0; list != null && i < list.length(); i++) {
            JSONObject o = list.optJSONObject(i);
            org.telegram.tgnet.tl.TL_stars.TL_starGiftAttributeBackdrop b = new org.telegram.tgnet.tl.TL_stars.TL_starGiftAttributeBackdrop();
            b.backdrop_id = o.optInt("id");
            b.name = o.optString("name");
            b.center_color = color(o.optString("center"));
            b.edge_color = color(o.optString("edge"));
            b.pattern_color = color(o.optString("pattern"));
            b.text_color = color(o.optString("text"));
            backdrops.put((long) b.backdrop_id, b);
        }
        list = seed.optJSONArray("gifts");
        for (int i = 0; list != null && i < list.length(); i++) {
            JSONObject o = list.optJSONObject(i);
            org.telegram.tgnet.tl.TL_stars.TL_starGiftUnique gift = new org.telegram.tgnet.tl.TL_stars.TL_starGiftUnique();
            gift.id = o.optLong("id");
            gift.slug = o.optString("slug");
            gift.title = o.optString("title");
            gift.num = o.optInt("num");
            if (backdrops.containsKey(o.optLong("backdrop"))) gift.attributes.add(backdrops.get(o.optLong("backdrop")));
            gifts.add(new Object[]{o.optLong("owner"), o.optLong("saved_id"), gift});
        }
        handlers.put(TLRPC.TL_users_getFullUser.class, (self, req) -> {
            long id = ((TLRPC.TL_users_getFullUser) req).id instanceof TLRPC.TL_inputUserSelf ? self : ((TLRPC.TL_users_getFullUser) req).id.user_id;
            if (!users.containsKey(id)) return error(400, "USER_ID_INVALID");
            TLRPC.TL_users_userFull res = new TLRPC.TL_users_userFull();
            res.full_user = new TLRPC.UserFull();
            res.full_user.id = id;
            res.full_user.share_theme = shareThemes.get(id);
            res.full_user.wallet_card = wallet.card(id);
            ArrayList<TLRPC.User> list1 = new ArrayList<>();
            list1.add(users.get(id));
            res.users = seenBy(list1, self);
            return res;
        });
        handlers.put(TLRPC.TL_messages_getFullChat.class, (self, req) -> {
            long id = ((TLRPC.TL_messages_getFullChat) req).chat_id;
            TLRPC.Chat chat = chats.get(id);
            if (chat == null) return error(400, "CHAT_ID_INVALID");
            TLRPC.TL_messages_chatFull res = new TLRPC.TL_messages_chatFull();
            res.full_chat = new TLRPC.ChatFull();
            res.full_chat.id = id;
            res.full_chat.participants_count = chat.participants_count;
            res.full_chat.share_theme = shareThemes.get(-id);
            res.chats.add(chatSeenBy(chat, self));
            return res;
        });
        handlers.put(TLRPC.TL_messages_setShareTheme.class, (self, req) -> setShareTheme(self, (TLRPC.TL_messages_setShareTheme) req));
        handlers.put(TLRPC.TL_account_getGlobalPrivacySettings.class, (self, req) -> {
            TLRPC.GlobalPrivacySettings res = new TLRPC.GlobalPrivacySettings();
            res.noncontact_peers_paid_stars = paidStars.getOrDefault(self, 0L);
            return res;
        });
        handlers.put(TLRPC.TL_account_getPrivacy.class, (self, req) -> {
            TLRPC.InputPrivacyKey key = ((TLRPC.TL_account_getPrivacy) req).key;
            JSONObject p = privacy.getOrDefault(self, new JSONObject());
            String value = p.optString(key instanceof TLRPC.TL_inputPrivacyKeyAddedByPhone ? "added_by_phone" : "phone", "contacts");
            TLRPC.TL_account_privacyRules res = new TLRPC.TL_account_privacyRules();
            res.rules.add("everybody".equals(value) ? new TLRPC.TL_privacyValueAllowAll() : "nobody".equals(value) ? new TLRPC.TL_privacyValueDisallowAll() : new TLRPC.TL_privacyValueAllowContacts());
            return res;
        });
        handlers.put(TLRPC.TL_contacts_exportContactToken.class, (self, req) -> {
            TLRPC.TL_exportedContactToken res = new TLRPC.TL_exportedContactToken();
            String token = newToken(self);
            res.url = "tg://contact?token=" + token;
            res.expires = now() + CONTACT_TOKEN_TTL;
            return res;
        });
        handlers.put(TLRPC.TL_contacts_exportNoPaidMessagesToken.class, (self, req) -> {
            TLRPC.TL_contacts_exportNoPaidMessagesToken r = (TLRPC.TL_contacts_exportNoPaidMessagesToken) req;
            if (paidStars.getOrDefault(self, 0L) <= 0) return error(400, "PAID_MESSAGES_DISABLED");
            TLRPC.TL_exportedNoPaidMessagesToken res = new TLRPC.TL_exportedNoPaidMessagesToken();
            if (r.temporary) {
                res.token = newToken(self);
                res.expires = now() + TEMPORARY_TOKEN_TTL;
            } else {
                if (r.revoke || !freeTokens.containsKey(self)) {
                    if (freeTokens.containsKey(self)) tokenOwners.remove(freeTokens.get(self));
                    freeTokens.put(self, newToken(self));
                }
                res.token = freeTokens.get(self);
            }
            // A user with a public link gets the token alone (the client adds it to the link).
            res.url = users.get(self).username != null ? "" : "tg://resolve?phone=" + users.get(self).phone + "&free=" + res.token;
            return res;
        });
        handlers.put(TLRPC.TL_messages_getStickerSet.class, (self, req) -> {
            TLRPC.InputStickerSet input = ((TLRPC.TL_messages_getStickerSet) req).stickerset;
            if (input instanceof TLRPC.TL_inputStickerSetEmojiDefaultTopicIcons) {
                return getTopicIcons();
            }
            for (TLRPC.TL_messages_stickerSet set : stickerSets.values()) {
                if (input instanceof TLRPC.TL_inputStickerSetID && set.set.id == ((TLRPC.TL_inputStickerSetID) input).id
                        || input instanceof TLRPC.TL_inputStickerSetShortName && set.set.short_name.equalsIgnoreCase(((TLRPC.TL_inputStickerSetShortName) input).short_name)) {
                    return set;
                }
            }
            return error(400, "STICKERSET_INVALID");
        });
        handlers.put(TLRPC.TL_messages_getEmojiStickers.class, (self, req) -> {
            TLRPC.TL_messages_allStickers res = new TLRPC.TL_messages_allStickers();
            for (long id : installedSets.getOrDefault(self, new HashSet<>())) res.sets.add(stickerSets.get(id).set);
            return res;
        });
        handlers.put(TLRPC.TL_messages_getCustomEmojiDocuments.class, (self, req) -> {
            TLRPC.Vector res = new TLRPC.Vector();
            for (long id : ((TLRPC.TL_messages_getCustomEmojiDocuments) req).document_id) {
                for (TLRPC.TL_messages_stickerSet set : stickerSets.values()) {
                    for (TLRPC.Document d : set.documents) if (d.id == id && !res.objects.contains(d)) res.objects.add(d);
                }
            }
            return res;
        });
        handlers.put(org.telegram.tgnet.tl.TL_stars.TL_payments_getSavedStarGifts.class, (self, req) -> {
            TLRPC.InputPeer peer = ((org.telegram.tgnet.tl.TL_stars.TL_payments_getSavedStarGifts) req).peer;
            return giftsOf(peer instanceof TLRPC.TL_inputPeerSelf ? self : dialogId(peer));
        });
        handlers.put(org.telegram.tgnet.tl.TL_stars.TL_payments_getResaleStarGifts.class, (self, req) -> giftsOf(0));
        handlers.put(org.telegram.tgnet.tl.TL_stars.TL_payments_getStarGiftBackdrops.class, (self, req) -> {
            org.telegram.tgnet.tl.TL_stars.TL_payments_starGiftBackdrops res = new org.telegram.tgnet.tl.TL_stars.TL_payments_starGiftBackdrops();
            res.backdrops.addAll(backdrops.values());
            return res;
        });
    }

    private static int color(String hex) {
        return hex.isEmpty() ? 0xFFFFFFFF : 0xFF000000 | Integer.parseInt(hex.substring(1), 16);
    }

    private static int now() {
        return (int) (System.currentTimeMillis() / 1000);
    }

    private String newToken(long owner) {
        String token;
        do {
            token = Long.toString(Math.abs(new java.util.Random().nextLong()), 36).substring(0, 8);
        } while (tokenOwners.containsKey(token));
        tokenOwners.put(token, owner);
        return token;
    }

    // The chat as self sees it: its creator flag is self's.
    private TLRPC.Chat chatSeenBy(TLRPC.Chat chat, long self) {
        TLRPC.Chat copy = chat instanceof TLRPC.TL_chat ? new TLRPC.TL_chat() : new TLRPC.TL_channel();
        copy.id = chat.id;
        copy.title = chat.title;
        copy.username = chat.username;
        copy.megagroup = chat.megagroup;
        copy.broadcast = chat.broadcast;
        copy.forum = chat.forum;
        copy.participants_count = chat.participants_count;
        copy.call_active = chat.call_active;
        copy.creator = chatCreators.getOrDefault(chat.id, 0L) == self;
        return copy;
    }

    private org.telegram.tgnet.tl.TL_stars.TL_payments_savedStarGifts giftsOf(long owner) {
        org.telegram.tgnet.tl.TL_stars.TL_payments_savedStarGifts res = new org.telegram.tgnet.tl.TL_stars.TL_payments_savedStarGifts();
        for (Object[] g : gifts) {
            if ((long) g[0] != owner) continue;
            org.telegram.tgnet.tl.TL_stars.TL_savedStarGift saved = new org.telegram.tgnet.tl.TL_stars.TL_savedStarGift();
            saved.saved_id = (long) g[1];
            saved.gift = (org.telegram.tgnet.tl.TL_stars.StarGift) g[2];
            res.gifts.add(saved);
        }
        return res;
    }

    // Self may theme its own QR and those of chats it created; a gift theme names a gift the peer owns.
    private TLObject setShareTheme(long self, TLRPC.TL_messages_setShareTheme req) {
        long peerId = req.peer instanceof TLRPC.TL_inputPeerSelf ? self : dialogId(req.peer);
        if (peerId > 0 ? peerId != self : chatCreators.getOrDefault(-peerId, 0L) != self) {
            return error(403, peerId > 0 ? "PEER_ID_INVALID" : "CHAT_ADMIN_REQUIRED");
        }
        TLRPC.ShareTheme theme = req.theme;
        if (theme instanceof TLRPC.TL_inputShareThemeGift) {
            org.telegram.tgnet.tl.TL_stars.InputSavedStarGift input = ((TLRPC.TL_inputShareThemeGift) theme).stargift;
            TLRPC.TL_shareThemeGift stored = new TLRPC.TL_shareThemeGift();
            for (Object[] g : gifts) {
                org.telegram.tgnet.tl.TL_stars.TL_starGiftUnique gift = (org.telegram.tgnet.tl.TL_stars.TL_starGiftUnique) g[2];
                boolean bySlug = input instanceof org.telegram.tgnet.tl.TL_stars.TL_inputSavedStarGiftSlug && gift.slug.equals(((org.telegram.tgnet.tl.TL_stars.TL_inputSavedStarGiftSlug) input).slug);
                boolean bySaved = input instanceof org.telegram.tgnet.tl.TL_stars.TL_inputSavedStarGiftChat && (long) g[1] == ((org.telegram.tgnet.tl.TL_stars.TL_inputSavedStarGiftChat) input).saved_id;
                if ((bySlug || bySaved) && (long) g[0] == peerId) stored.stargift = gift;
            }
            if (stored.stargift == null) return error(400, "STARGIFT_INVALID");
            theme = stored;
        } else if (theme instanceof TLRPC.TL_shareThemeEmojiBackdrop) {
            TLRPC.TL_shareThemeEmojiBackdrop t = (TLRPC.TL_shareThemeEmojiBackdrop) theme;
            if ((t.flags & 1) != 0 && !backdrops.containsKey(t.backdrop_id)) return error(400, "BACKDROP_INVALID");
        } else if (!(theme instanceof TLRPC.TL_shareThemeDefault)) {
            return error(400, "THEME_INVALID");
        }
        if (theme instanceof TLRPC.TL_shareThemeDefault) {
            shareThemes.remove(peerId);
        } else {
            shareThemes.put(peerId, theme);
        }
        return new TLRPC.TL_boolTrue();
    }
}
