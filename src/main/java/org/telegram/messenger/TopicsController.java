package org.telegram.messenger;

import androidx.collection.LongSparseArray;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

import org.telegram.tgnet.ConnectionsManager;
import org.telegram.tgnet.TLRPC;

// The topics of the account's forums, by chat id: loaded from the server a page at a time, in the
// server's order, and searched there by title.
public class TopicsController {

    private static final int PAGE_SIZE = 20;

    private final int currentAccount;
    private final LongSparseArray<ArrayList<TLRPC.TL_forumTopic>> topicsByChat = new LongSparseArray<>();
    private final HashSet<Long> endReached = new HashSet<>();
    private final HashSet<Long> loading = new HashSet<>();
    // every topic the server has sent, loaded or found, by chat id and topic id
    private final HashMap<Long, HashMap<Integer, TLRPC.TL_forumTopic>> known = new HashMap<>();

    public TopicsController(int account) {
        currentAccount = account;
    }

    // The topics loaded so far, or null before the first page.
    public ArrayList<TLRPC.TL_forumTopic> getTopics(long chatId) {
        return topicsByChat.get(chatId);
    }

    // A topic the server has sent, in a page or a search; null if none.
    public TLRPC.TL_forumTopic findTopic(long chatId, long topicId) {
        HashMap<Integer, TLRPC.TL_forumTopic> topics = known.get(chatId);
        return topics != null ? topics.get((int) topicId) : null;
    }

    public boolean endIsReached(long chatId) {
        return endReached.contains(chatId);
    }

    // Asks for the page after the last loaded topic; one request per chat at a time.
    public void loadTopics(long chatId) {
        if (endReached.contains(chatId) || !loading.add(chatId)) {
            return;
        }
        ArrayList<TLRPC.TL_forumTopic> loaded = topicsByChat.get(chatId);
        TLRPC.TL_channels_getForumTopics req = request(chatId);
        if (loaded != null && !loaded.isEmpty()) {
            TLRPC.TL_forumTopic last = loaded.get(loaded.size() - 1);
            req.offset_topic = last.id;
            req.offset_id = last.top_message;
            req.offset_date = last.topMessage != null ? last.topMessage.date : last.date;
        }
        ConnectionsManager.getInstance(currentAccount).sendRequestTyped(req, AndroidUtilities::runOnUIThread, (res, error) -> {
            loading.remove(chatId);
            if (res == null) {
                return;
            }
            ArrayList<TLRPC.TL_forumTopic> topics = topicsByChat.get(chatId);
            if (topics == null) {
                topicsByChat.put(chatId, topics = new ArrayList<>());
            }
            HashSet<Integer> known = new HashSet<>();
            for (TLRPC.TL_forumTopic topic : topics) known.add(topic.id);
            for (TLRPC.TL_forumTopic topic : processTopics(chatId, res)) {
                if (known.add(topic.id)) topics.add(topic);
            }
            if (res.topics.size() < req.limit || topics.size() >= res.count) {
                endReached.add(chatId);
            }
            NotificationCenter.getInstance(currentAccount).postNotificationName(NotificationCenter.topicsDidLoaded, chatId, true);
        });
    }

    // Asks the server for the forum's topics whose title holds the query; the callback gets them
    // (none on an error). Returns the request's id, for cancelling.
    public int searchTopics(long chatId, String query, Utilities.Callback<ArrayList<TLRPC.TL_forumTopic>> callback) {
        TLRPC.TL_channels_getForumTopics req = request(chatId);
        req.q = query;
        return ConnectionsManager.getInstance(currentAccount).sendRequestTyped(req, AndroidUtilities::runOnUIThread, (res, error) ->
                callback.run(res != null ? processTopics(chatId, res) : new ArrayList<>()));
    }

    // Asks the server for a new topic with the title; the callback gets it (null on an error). The
    // loaded list has it first after the pinned ones, as the most recently active.
    public void createTopic(long chatId, String title, Utilities.Callback<TLRPC.TL_forumTopic> callback) {
        TLRPC.TL_channels_createForumTopic req = new TLRPC.TL_channels_createForumTopic();
        req.channel = new TLRPC.TL_inputChannel();
        req.channel.channel_id = chatId;
        req.title = title;
        ConnectionsManager.getInstance(currentAccount).sendRequestTyped(req, AndroidUtilities::runOnUIThread, (updates, error) -> {
            TLRPC.TL_forumTopic topic = null;
            for (int i = 0; updates != null && i < updates.updates.size(); i++) {
                TLRPC.Update update = updates.updates.get(i);
                TLRPC.Message message = update instanceof TLRPC.TL_updateNewMessage ? ((TLRPC.TL_updateNewMessage) update).message : null;
                if (message != null && message.action instanceof TLRPC.TL_messageActionTopicCreate) {
                    topic = topicOf(chatId, message);
                }
            }
            callback.run(topic);
        });
    }

    // The topic that the creator's service message opens: its id is the message's.
    private TLRPC.TL_forumTopic topicOf(long chatId, TLRPC.Message message) {
        TLRPC.TL_messageActionTopicCreate action = (TLRPC.TL_messageActionTopicCreate) message.action;
        TLRPC.TL_forumTopic topic = new TLRPC.TL_forumTopic();
        topic.id = topic.top_message = message.id;
        topic.date = message.date;
        topic.title = action.title;
        topic.icon_color = action.icon_color;
        topic.from_id = message.from_id;
        topic.topMessage = message;
        known.computeIfAbsent(chatId, k -> new HashMap<>()).put(topic.id, topic);
        putFirst(chatId, topic);
        return topic;
    }

    // A message sent into a topic is its newest: the topic shows it and is the most recently active.
    public void onMessageSent(long chatId, int topicId, TLRPC.Message message) {
        TLRPC.TL_forumTopic topic = findTopic(chatId, topicId);
        if (topic == null) {
            return;
        }
        topic.top_message = message.id;
        topic.topMessage = message;
        putFirst(chatId, topic);
    }

    // The loaded list has the topic first after the pinned ones (a pinned one keeps its place).
    private void putFirst(long chatId, TLRPC.TL_forumTopic topic) {
        ArrayList<TLRPC.TL_forumTopic> topics = topicsByChat.get(chatId);
        if (topics == null) {
            return;
        }
        int at = -1;
        for (int i = 0; i < topics.size(); i++) {
            if (topics.get(i).id == topic.id) at = i;
        }
        if (at >= 0 && topics.get(at).pinned) {
            topics.set(at, topic);
        } else {
            if (at >= 0) topics.remove(at);
            int index = 0;
            while (index < topics.size() && topics.get(index).pinned) index++;
            topics.add(index, topic);
        }
        NotificationCenter.getInstance(currentAccount).postNotificationName(NotificationCenter.topicsDidLoaded, chatId, true);
    }

    private TLRPC.TL_channels_getForumTopics request(long chatId) {
        TLRPC.TL_channels_getForumTopics req = new TLRPC.TL_channels_getForumTopics();
        req.channel = new TLRPC.TL_inputChannel();
        req.channel.channel_id = chatId;
        req.limit = PAGE_SIZE;
        return req;
    }

    // Keeps the answer's peers and topics, and gives each topic its top message.
    private ArrayList<TLRPC.TL_forumTopic> processTopics(long chatId, TLRPC.TL_messages_forumTopics res) {
        MessagesController.getInstance(currentAccount).putUsers(res.users);
        MessagesController.getInstance(currentAccount).putChats(res.chats);
        HashMap<Integer, TLRPC.Message> messages = new HashMap<>();
        for (TLRPC.Message message : res.messages) messages.put(message.id, message);
        HashMap<Integer, TLRPC.TL_forumTopic> topics = known.computeIfAbsent(chatId, k -> new HashMap<>());
        for (TLRPC.TL_forumTopic topic : res.topics) {
            topic.topMessage = messages.get(topic.top_message);
            topics.put(topic.id, topic);
        }
        return res.topics;
    }
}
