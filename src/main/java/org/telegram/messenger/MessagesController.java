package org.telegram.messenger;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.collection.LongSparseArray;

import java.util.ArrayList;
import java.util.concurrent.ConcurrentHashMap;

import org.telegram.tgnet.ConnectionsManager;
import org.telegram.tgnet.TLRPC;

public class MessagesController {

    private static final MessagesController[] Instance = new MessagesController[UserConfig.MAX_ACCOUNT_COUNT];

    public final int currentAccount;
    private final ConcurrentHashMap<Long, TLRPC.User> users = new ConcurrentHashMap<>();
    private final ConcurrentHashMap<Long, TLRPC.Chat> chats = new ConcurrentHashMap<>();

    public final ArrayList<TLRPC.Dialog> allDialogs = new ArrayList<>();
    public final LongSparseArray<TLRPC.Dialog> dialogs_dict = new LongSparseArray<>();
    public final LongSparseArray<ArrayList<MessageObject>> dialogMessage = new LongSparseArray<>();
    public boolean loadingDialogs;

    public static class DialogFilter {
        public int id;
        public String name;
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
    }

    public static SharedPreferences getMainSettings(int account) {
        return ApplicationLoader.applicationContext.getSharedPreferences("mainconfig" + account, Context.MODE_PRIVATE);
    }

    public static SharedPreferences getGlobalMainSettings() {
        return ApplicationLoader.applicationContext.getSharedPreferences("mainconfig", Context.MODE_PRIVATE);
    }

    public TLRPC.User getUser(Long id) {
        return id == null ? null : users.get(id);
    }

    public TLRPC.Chat getChat(Long id) {
        return id == null ? null : chats.get(id);
    }

    public void putUsers(ArrayList<TLRPC.User> list) {
        for (TLRPC.User user : list) {
            users.put(user.id, user);
            if (user.self) {
                UserConfig.getInstance(currentAccount).setCurrentUser(user);
            }
        }
    }

    public void putChats(ArrayList<TLRPC.Chat> list) {
        for (TLRPC.Chat chat : list) {
            chats.put(chat.id, chat);
        }
    }

    public void loadDialogs() {
        if (loadingDialogs) {
            return;
        }
        loadingDialogs = true;
        TLRPC.TL_messages_getDialogs req = new TLRPC.TL_messages_getDialogs();
        req.limit = 100;
        ConnectionsManager.getInstance(currentAccount).sendRequest(req, (response, error) -> AndroidUtilities.runOnUIThread(() -> {
            loadingDialogs = false;
            if (!(response instanceof TLRPC.messages_Dialogs)) {
                return;
            }
            TLRPC.messages_Dialogs res = (TLRPC.messages_Dialogs) response;
            putUsers(res.users);
            putChats(res.chats);
            allDialogs.clear();
            dialogs_dict.clear();
            dialogMessage.clear();
            for (TLRPC.Message message : res.messages) {
                ArrayList<MessageObject> list = new ArrayList<>();
                list.add(new MessageObject(currentAccount, message, false, false));
                dialogMessage.put(MessageObject.getDialogId(message), list);
            }
            for (TLRPC.Dialog dialog : res.dialogs) {
                dialog.id = DialogObject.getPeerDialogId(dialog.peer);
                allDialogs.add(dialog);
                dialogs_dict.put(dialog.id, dialog);
            }
            NotificationCenter.getInstance(currentAccount).postNotificationName(NotificationCenter.dialogsNeedReload);
        }));
    }

    // What 1000 Stars sell for, in US cents; 0 while unknown. From the server's app config.
    public float starsUsdSellRate1000;

    public void loadAppConfig() {
        TLRPC.TL_help_getAppConfig req = new TLRPC.TL_help_getAppConfig();
        ConnectionsManager.getInstance(currentAccount).sendRequest(req, (response, error) -> AndroidUtilities.runOnUIThread(() -> {
            if (!(response instanceof TLRPC.TL_help_appConfig) || !(((TLRPC.TL_help_appConfig) response).config instanceof TLRPC.TL_jsonObject)) {
                return;
            }
            for (TLRPC.TL_jsonObjectValue entry : ((TLRPC.TL_jsonObject) ((TLRPC.TL_help_appConfig) response).config).value) {
                if ("stars_usd_sell_rate_x1000".equals(entry.key) && entry.value instanceof TLRPC.TL_jsonNumber) {
                    starsUsdSellRate1000 = (float) ((TLRPC.TL_jsonNumber) entry.value).value;
                }
            }
        }));
    }
}
