/*
 * Holds, per account, the users, chats, dialogs, folders and full infos received from the server.
 * Each load method sends a request through ConnectionsManager; its callback runs through
 * AndroidUtilities.runOnUIThread, stores the users and chats the answer carries, then posts a
 * NotificationCenter event so views reload. loadDialogs rebuilds allDialogs, dialogsUsersOnly,
 * dialogs_dict and dialogMessage together, and isDialogMuted and MediaDataController.loadHints
 * read them. Dialog ids are positive for users and negated chat or channel ids otherwise.
 * loadAppConfig copies chosen app config keys into fields and the per-account AppGlobalConfig.
 */
package org.telegram.messenger;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.collection.LongSparseArray;

import java.util.ArrayList;
import java.util.concurrent.ConcurrentHashMap;

import org.telegram.tgnet.ConnectionsManager;
import org.telegram.tgnet.TLRPC;
import org.telegram.utils.twidget.WidgetMedia;

public class MessagesController {

    /**
     * One controller per account, created on first request; num must be below
     * UserConfig.MAX_ACCOUNT_COUNT.
     */
    private static final MessagesController[] Instance = new MessagesController[UserConfig.MAX_ACCOUNT_COUNT];

    public final int currentAccount;
    private final ConcurrentHashMap<Long, TLRPC.User> users = new ConcurrentHashMap<>();
    private final ConcurrentHashMap<Long, TLRPC.Chat> chats = new ConcurrentHashMap<>();

    public final ArrayList<TLRPC.Dialog> allDialogs = new ArrayList<>();
    public final LongSparseArray<TLRPC.Dialog> dialogs_dict = new LongSparseArray<>();
    public final LongSparseArray<ArrayList<MessageObject>> dialogMessage = new LongSparseArray<>();
    public final ArrayList<DialogFilter> dialogFilters = new ArrayList<>();
    public boolean loadingDialogs;

    // A folder: its id, its name and the dialogs it always shows.
    public static class DialogFilter {
        public int id;
        public String name;
        public ArrayList<Long> alwaysShow = new ArrayList<>();
    }

    public static MessagesController getInstance(int num) {
        synchronized (MessagesController.class) {
            if (Instance[num] == null) {
                Instance[num] = new MessagesController(num);
            }
            return Instance[num];
        }
    }

    public MessagesController(int num) {
        currentAccount = num;
        // The per-account config object that loadAppConfig writes the wallet and widget settings
        // into.
        config = AppGlobalConfig.getInstance(num);
    }

    public static SharedPreferences getMainSettings(int account) {
        // Each account has its own preferences file, e.g. "mainconfig0" for account 0, while
        // getGlobalMainSettings reads the shared "mainconfig" file.
        return ApplicationLoader.applicationContext.getSharedPreferences("mainconfig" + account, Context.MODE_PRIVATE);
    }

    public static SharedPreferences getGlobalMainSettings() {
        return ApplicationLoader.applicationContext.getSharedPreferences("mainconfig", Context.MODE_PRIVATE);
    }

    public TLRPC.User getUser(Long id) {
        // ConcurrentHashMap rejects null keys, so a null id is answered with null here instead of
        // throwing.
        return id == null ? null : users.get(id);
    }

    public TLRPC.Chat getChat(Long id) {
        return id == null ? null : chats.get(id);
    }

    public void putUsers(ArrayList<TLRPC.User> list) {
        for (TLRPC.User user : list) {
            // fromCache is false, so users from a server answer always replace stored ones.
            putUser(user, false);
        }
    }

    /**
     * Returns true only when the user was stored; the account's own user is also handed to
     * UserConfig as the current user.
     */
    public boolean putUser(TLRPC.User user, boolean fromCache) {
        // A cached copy never replaces what the server has sent in this run.
        if (user == null || fromCache && users.containsKey(user.id)) {
            return false;
        }
        users.put(user.id, user);
        if (user.self) {
            UserConfig.getInstance(currentAccount).setCurrentUser(user);
        }
        return true;
    }

    public TLRPC.InputUser getInputUser(long userId) {
        TLRPC.User user = getUser(userId);
        TLRPC.InputUser inputUser = UserObject.isUserSelf(user) ? new TLRPC.TL_inputUserSelf() : new TLRPC.TL_inputUser();
        inputUser.user_id = userId;
        // An unknown user still yields an input user, with access hash 0.
        inputUser.access_hash = user != null ? user.access_hash : 0;
        return inputUser;
    }

    private UserNameResolver userNameResolver;

    public UserNameResolver getUserNameResolver() {
        // Created on first use and then reused.
        if (userNameResolver == null) {
            userNameResolver = new UserNameResolver();
        }
        return userNameResolver;
    }

    // Resolves a public username to its peer id through the server.
    public class UserNameResolver {
        public void resolve(String username, Utilities.Callback<Long> callback) {
            TLRPC.TL_contacts_resolveUsername req = new TLRPC.TL_contacts_resolveUsername();
            req.username = username;
            ConnectionsManager.getInstance(currentAccount).sendRequestTyped(req, AndroidUtilities::runOnUIThread, (res, error) -> {
                // Any failure reaches the callback as null; on success users and chats are stored
                // first, so the caller can look up the resolved peer at once.
                if (res == null) {
                    callback.run(null);
                    return;
                }
                putUsers(res.users);
                putChats(res.chats);
                callback.run(DialogObject.getPeerDialogId(res.peer));
            });
        }
    }

    public void putChats(ArrayList<TLRPC.Chat> list) {
        for (TLRPC.Chat chat : list) {
            // Keyed by the chat's own id, not by the negative dialog id.
            chats.put(chat.id, chat);
        }
    }

    public void loadDialogs() {
        // A second call is ignored while a request is out; the flag is cleared first in the
        // callback, even on failure, so a later call can retry.
        if (loadingDialogs) {
            return;
        }
        loadingDialogs = true;
        TLRPC.TL_messages_getDialogs req = new TLRPC.TL_messages_getDialogs();
        // Only the first 100 dialogs are asked for.
        req.limit = 100;
        ConnectionsManager.getInstance(currentAccount).sendRequest(req, (response, error) -> AndroidUtilities.runOnUIThread(() -> {
            loadingDialogs = false;
            if (!(response instanceof TLRPC.messages_Dialogs)) {
                return;
            }
            TLRPC.messages_Dialogs res = (TLRPC.messages_Dialogs) response;
            putUsers(res.users);
            putChats(res.chats);
            MessagesStorage.getInstance(currentAccount).putDialogs(res.users, res.dialogs);
            // The four collections are cleared and refilled together so they always describe the
            // same answer.
            allDialogs.clear();
            dialogsUsersOnly.clear();
            dialogs_dict.clear();
            dialogMessage.clear();
            for (TLRPC.Message message : res.messages) {
                ArrayList<MessageObject> list = new ArrayList<>();
                list.add(new MessageObject(currentAccount, message, false, false));
                // Keyed by dialog id derived from the message's peer; a second message for the
                // same dialog replaces the first list.
                dialogMessage.put(MessageObject.getDialogId(message), list);
            }
            for (TLRPC.Dialog dialog : res.dialogs) {
                // The id is derived from the peer and overwrites the dialog's own field; positive
                // ids are users, so only those go into dialogsUsersOnly.
                dialog.id = DialogObject.getPeerDialogId(dialog.peer);
                allDialogs.add(dialog);
                if (dialog.id > 0) dialogsUsersOnly.add(dialog);
                dialogs_dict.put(dialog.id, dialog);
            }
            NotificationCenter.getInstance(currentAccount).postNotificationName(NotificationCenter.dialogsNeedReload);
            // The dialogs' top messages and counters are new: views that show them update.
            NotificationCenter.getInstance(currentAccount).postNotificationName(NotificationCenter.updateInterfaces, 0);
        }));
    }

    public TLRPC.InputPeer getInputPeer(long dialogId) {
        TLRPC.InputPeer peer;
        // A known basic group (TL_chat) gets a chat peer; every other negative id, including chats
        // not yet stored, gets a channel peer, e.g. -123 unknown becomes channel_id 123.
        if (DialogObject.isUserDialog(dialogId)) {
            peer = new TLRPC.TL_inputPeerUser();
            peer.user_id = dialogId;
        } else if (getChat(-dialogId) instanceof TLRPC.TL_chat) {
            peer = new TLRPC.TL_inputPeerChat();
            peer.chat_id = -dialogId;
        } else {
            peer = new TLRPC.TL_inputPeerChannel();
            peer.channel_id = -dialogId;
        }
        return peer;
    }

    // Asks the server for the user of this account's session; an account without one stays inactive.
    public void loadCurrentUser() {
        TLRPC.TL_users_getUsers req = new TLRPC.TL_users_getUsers();
        // TL_inputUserSelf asks for the session's own user; putUsers then passes a self user on to
        // UserConfig.
        req.id.add(new TLRPC.TL_inputUserSelf());
        ConnectionsManager.getInstance(currentAccount).sendRequestTyped(req, AndroidUtilities::runOnUIThread, (res, error) -> {
            if (res == null) {
                return;
            }
            ArrayList<TLRPC.User> list = new ArrayList<>();
            for (Object object : res.objects) {
                // Each returned object is cast to a user.
                list.add((TLRPC.User) object);
            }
            putUsers(list);
        });
    }

    public void loadDialogFilters() {
        ConnectionsManager.getInstance(currentAccount).sendRequestTyped(new TLRPC.TL_messages_getDialogFilters(), AndroidUtilities::runOnUIThread, (res, error) -> {
            if (res == null) {
                return;
            }
            // Cleared only after a successful answer, so a failure keeps the previous folders.
            dialogFilters.clear();
            for (Object object : res.objects) {
                if (!(object instanceof TLRPC.TL_dialogFilter)) {
                    continue;
                }
                TLRPC.TL_dialogFilter tl = (TLRPC.TL_dialogFilter) object;
                DialogFilter filter = new DialogFilter();
                filter.id = tl.id;
                filter.name = tl.title;
                for (TLRPC.InputPeer peer : tl.include_peers) {
                    // An included peer becomes a dialog id: a user id stays positive, otherwise
                    // the chat or channel id is negated, e.g. channel_id 500 becomes -500.
                    filter.alwaysShow.add(peer.user_id != 0 ? peer.user_id : -(peer.chat_id != 0 ? peer.chat_id : peer.channel_id));
                }
                dialogFilters.add(filter);
            }
            NotificationCenter.getInstance(currentAccount).postNotificationName(NotificationCenter.dialogFiltersUpdated);
        });
    }

    // What 1000 Stars sell for, in US cents; 0 while unknown. From the server's app config.
    public float starsUsdSellRate1000;

    public void loadAppConfig() {
        TLRPC.TL_help_getAppConfig req = new TLRPC.TL_help_getAppConfig();
        ConnectionsManager.getInstance(currentAccount).sendRequest(req, (response, error) -> AndroidUtilities.runOnUIThread(() -> {
            // Only a config that is a JSON object is read; anything else leaves every value as it
            // was.
            if (!(response instanceof TLRPC.TL_help_appConfig) || !(((TLRPC.TL_help_appConfig) response).config instanceof TLRPC.TL_jsonObject)) {
                return;
            }
            // Each entry is matched against the known keys and its JSON type; keys that are absent
            // or of another type leave earlier values in place.
            for (TLRPC.TL_jsonObjectValue entry : ((TLRPC.TL_jsonObject) ((TLRPC.TL_help_appConfig) response).config).value) {
                if ("stars_usd_sell_rate_x1000".equals(entry.key) && entry.value instanceof TLRPC.TL_jsonNumber) {
                    starsUsdSellRate1000 = (float) ((TLRPC.TL_jsonNumber) entry.value).value;
                }
                if ("widgets_disabled".equals(entry.key) && entry.value instanceof TLRPC.TL_jsonBool) {
                    config.widgetsDisabled.set(((TLRPC.TL_jsonBool) entry.value).value);
                    // Called every time the key appears, after the new flag has been stored.
                    WidgetMedia.onKillSwitch();
                }
                if ("wallet_available".equals(entry.key) && entry.value instanceof TLRPC.TL_jsonBool) {
                    config.walletAvailable.set(((TLRPC.TL_jsonBool) entry.value).value);
                }
                if ("ton_usd_rate".equals(entry.key) && entry.value instanceof TLRPC.TL_jsonNumber) {
                    config.tonUsdRate.set(((TLRPC.TL_jsonNumber) entry.value).value);
                }
                if ("wallet_transfer_min_nanos".equals(entry.key) && entry.value instanceof TLRPC.TL_jsonNumber) {
                    // The JSON number is cast to long, dropping any fraction.
                    config.walletTransferMinNanos.set((long) ((TLRPC.TL_jsonNumber) entry.value).value);
                }
                if ("ton_blockchain_explorer_url".equals(entry.key) && entry.value instanceof TLRPC.TL_jsonString) {
                    tonBlockchainExplorerUrl = ((TLRPC.TL_jsonString) entry.value).value;
                }
                if ("wallet_card_bg_gifts".equals(entry.key) && entry.value instanceof TLRPC.TL_jsonString) {
                    config.walletCardBgGifts.set(((TLRPC.TL_jsonString) entry.value).value);
                }
            }
        }));
    }

    private TopicsController topicsController;
    private SavedMessagesController savedMessagesController;
    private final ConcurrentHashMap<Long, TLRPC.ChatFull> fullChats = new ConcurrentHashMap<>();

    public TopicsController getTopicsController() {
        // Created on first use for this account and reused afterwards.
        if (topicsController == null) {
            topicsController = new TopicsController(currentAccount);
        }
        return topicsController;
    }

    public SavedMessagesController getSavedMessagesController() {
        if (savedMessagesController == null) {
            savedMessagesController = new SavedMessagesController(currentAccount);
        }
        return savedMessagesController;
    }

    // The chat's full info, once loaded; null until then.
    public TLRPC.ChatFull getChatFull(long chatId) {
        // Filled only through putChatFull.
        return fullChats.get(chatId);
    }

    // Whether the dialog (with topicId 0) or the forum topic has its notifications muted now.
    public boolean isDialogMuted(long dialogId, long topicId) {
        TLRPC.PeerNotifySettings settings;
        if (topicId != 0) {
            // A topic is looked up under the chat id, which is the negated dialog id; a missing
            // topic or dialog counts as not muted.
            TLRPC.TL_forumTopic topic = getTopicsController().findTopic(-dialogId, topicId);
            settings = topic != null ? topic.notify_settings : null;
        } else {
            TLRPC.Dialog dialog = dialogs_dict.get(dialogId);
            settings = dialog != null ? dialog.notify_settings : null;
        }
        // Muted while mute_until lies after the connection's current time.
        return settings != null && settings.mute_until > ConnectionsManager.getInstance(currentAccount).getCurrentTime();
    }

    // The server's app config values kept for this account.
    public final AppGlobalConfig config;

    // Where transactions are shown on the blockchain; empty for the default explorer.
    public String tonBlockchainExplorerUrl = "";
    // The host of the app's public links.
    public String linkPrefix = "t.me";

    private final ConcurrentHashMap<Long, TLRPC.UserFull> fullUsers = new ConcurrentHashMap<>();

    public TLRPC.UserFull getUserFull(long userId) {
        return fullUsers.get(userId);
    }

    public void putUserFull(TLRPC.UserFull full) {
        // Keyed by user id; a later full info for the same user replaces the earlier one.
        fullUsers.put(full.id, full);
    }

    public void putChatFull(TLRPC.ChatFull full) {
        fullChats.put(full.id, full);
    }

    // Asks the server for the user's full info; userInfoDidLoad(userId, full) tells it has come.
    public void loadUserInfo(TLRPC.User user, boolean force, int classGuid) {
        if (user == null) {
            return;
        }
        TLRPC.TL_users_getFullUser req = new TLRPC.TL_users_getFullUser();
        req.id = getInputUser(user.id);
        ConnectionsManager.getInstance(currentAccount).sendRequestTyped(req, AndroidUtilities::runOnUIThread, (res, error) -> {
            // A failed request posts nothing; on success users and the full info are stored before
            // userInfoDidLoad is posted.
            if (res == null) {
                return;
            }
            putUsers(res.users);
            putUserFull(res.full_user);
            NotificationCenter.getInstance(currentAccount).postNotificationName(NotificationCenter.userInfoDidLoad, user.id, res.full_user);
        });
    }

    private TLRPC.TL_exportedContactToken contactToken;

    // The account's contact link while it has not expired.
    public TLRPC.TL_exportedContactToken getCachedContactToken() {
        // An expired token stays in the field but is reported as null, so callers must request a
        // new one.
        return contactToken != null && contactToken.expires > ConnectionsManager.getInstance(currentAccount).getCurrentTime() ? contactToken : null;
    }

    public void requestContactToken(Utilities.Callback<TLRPC.TL_exportedContactToken> callback) {
        ConnectionsManager.getInstance(currentAccount).sendRequestTyped(new TLRPC.TL_contacts_exportContactToken(), AndroidUtilities::runOnUIThread, (res, error) -> {
            // A failed request keeps any earlier token, and the callback gets null.
            if (res != null) {
                contactToken = res;
            }
            callback.run(res);
        });
    }

    // The user's full info from the server, to the callback (null on failure).
    public void loadFullUser(TLRPC.User user, int classGuid, boolean force, Utilities.Callback<TLRPC.UserFull> onDone) {
        if (user == null) {
            // A null user reaches the callback at once, on the calling thread.
            onDone.run(null);
            return;
        }
        TLRPC.TL_users_getFullUser req = new TLRPC.TL_users_getFullUser();
        req.id = getInputUser(user.id);
        ConnectionsManager.getInstance(currentAccount).sendRequestTyped(req, AndroidUtilities::runOnUIThread, (res, error) -> {
            if (res != null) {
                putUsers(res.users);
                putUserFull(res.full_user);
            }
            // The full info is stored before the callback runs, so getUserFull already returns it
            // there.
            onDone.run(res == null ? null : res.full_user);
        });
    }

    // The dialogs with users, in the order of allDialogs.
    public final ArrayList<TLRPC.Dialog> dialogsUsersOnly = new ArrayList<>();

    // Applies the updates an answer carries, on the main thread: its users and chats, and the
    // wallet's sent transfers.
    public void processUpdates(TLRPC.Updates updates, boolean fromQueue) {
        // The whole answer is applied on the main thread, where the maps and other per-account
        // state are read.
        AndroidUtilities.runOnUIThread(() -> {
            putUsers(updates.users);
            putChats(updates.chats);
            // The list of updates and the single update are merged into one list so both take the
            // same path.
            ArrayList<TLRPC.Update> list = new ArrayList<>(updates.updates);
            if (updates.update != null) list.add(updates.update);
            for (TLRPC.Update update : list) {
                // Only sent wallet transfers are acted on; they go to the account's GramWallet.
                if (update instanceof org.telegram.tgnet.tl.TL_update.TL_updateSentWalletTransaction) {
                    org.telegram.ui.Wallet.GramWallet.getInstance(currentAccount).onSentTransaction(((org.telegram.tgnet.tl.TL_update.TL_updateSentWalletTransaction) update).transaction);
                }
            }
        });
    }
}
