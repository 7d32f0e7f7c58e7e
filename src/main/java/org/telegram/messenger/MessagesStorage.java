/*
 * Keeps a per-account SQLite cache of users, dialogs and the saved state of widget messages. Each
 * write method captures its arguments and posts a task to storageQueue. That task reaches the
 * database through getDatabase, which opens the file and creates the tables when needed, and any
 * exception is logged and dropped. Reads such as getUser and getWidgetState run synchronously on
 * the calling thread and are meant to run on the storage queue, next to the writes. Full user and
 * chat infos are not written to the database: they go to MessagesController, and loadChatInfo
 * fetches a chat's from the server.
 */
package org.telegram.messenger;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.io.File;
import java.util.ArrayList;

import org.telegram.tgnet.TLRPC;

// The account's local cache: the users and dialogs the server has sent, in SQLite.
public class MessagesStorage {

    /**
     * One lazily created instance per account index; an index outside 0 to MAX_ACCOUNT_COUNT - 1
     * makes getInstance throw ArrayIndexOutOfBoundsException.
     */
    private static final MessagesStorage[] Instance = new MessagesStorage[UserConfig.MAX_ACCOUNT_COUNT];

    private final int currentAccount;
    /**
     * Every posted write in this class and the hasBotConversation lookup run as tasks on this
     * queue.
     */
    private final DispatchQueue storageQueue;
    /**
     * Opened lazily by getDatabase and reused while it stays open on the expected path.
     */
    private SQLiteDatabase database;

    public static MessagesStorage getInstance(int num) {
        // Locking on the class makes concurrent first calls for the same index get the same
        // instance.
        synchronized (MessagesStorage.class) {
            if (Instance[num] == null) {
                Instance[num] = new MessagesStorage(num);
            }
            return Instance[num];
        }
    }

    public MessagesStorage(int instance) {
        currentAccount = instance;
        storageQueue = new DispatchQueue("storageQueue_" + instance);
    }

    public DispatchQueue getStorageQueue() {
        return storageQueue;
    }

    private SQLiteDatabase getDatabase() {
        // The file is named after the account index, so account 0 uses cache0.db in the app's
        // files directory.
        File file = new File(ApplicationLoader.applicationContext.getFilesDir(), "cache" + currentAccount + ".db");
        // Opens again when there is no handle yet, the handle was closed, or it points at another
        // path.
        if (database == null || !database.isOpen() || !file.getPath().equals(database.getPath())) {
            database = SQLiteDatabase.openOrCreateDatabase(file, null);
            // IF NOT EXISTS makes rerunning these statements on every reopen leave existing tables
            // and rows as they are.
            database.execSQL("CREATE TABLE IF NOT EXISTS users(uid INTEGER PRIMARY KEY, first_name TEXT, last_name TEXT, username TEXT, phone TEXT, bot INTEGER)");
            database.execSQL("CREATE TABLE IF NOT EXISTS dialogs(did INTEGER PRIMARY KEY, top_message INTEGER)");
            database.execSQL("CREATE TABLE IF NOT EXISTS widget_state(did INTEGER, mid INTEGER, local TEXT, public_data TEXT, public_data_hash INTEGER, chat_data TEXT, PRIMARY KEY(did, mid))");
            // width is part of the key, so a message keeps at most one height row per width.
            database.execSQL("CREATE TABLE IF NOT EXISTS widget_heights(did INTEGER, mid INTEGER, width INTEGER, height INTEGER, anchor INTEGER, seq INTEGER, PRIMARY KEY(did, mid, width))");
        }
        return database;
    }

    // Stores the users and dialogs of a dialogs answer, off the caller's thread.
    public void putDialogs(ArrayList<TLRPC.User> users, ArrayList<TLRPC.Dialog> dialogs) {
        // The lists are copied on the caller's thread so the queued task doesn't see later changes
        // to the caller's lists; the User and Dialog objects inside are shared, not copied.
        ArrayList<TLRPC.User> usersCopy = new ArrayList<>(users);
        ArrayList<TLRPC.Dialog> dialogsCopy = new ArrayList<>(dialogs);
        storageQueue.postRunnable(() -> {
            try {
                SQLiteDatabase db = getDatabase();
                for (TLRPC.User user : usersCopy) {
                    ContentValues values = new ContentValues();
                    values.put("uid", user.id);
                    values.put("first_name", user.first_name);
                    values.put("last_name", user.last_name);
                    values.put("username", user.username);
                    values.put("phone", user.phone);
                    values.put("bot", user.bot ? 1 : 0);
                    // CONFLICT_REPLACE overwrites any row with the same uid, so the latest answer
                    // wins.
                    db.insertWithOnConflict("users", null, values, SQLiteDatabase.CONFLICT_REPLACE);
                }
                for (TLRPC.Dialog dialog : dialogsCopy) {
                    ContentValues values = new ContentValues();
                    // Dialogs are keyed by the peer's dialog id, the same id hasBotConversation
                    // looks up.
                    values.put("did", DialogObject.getPeerDialogId(dialog.peer));
                    values.put("top_message", dialog.top_message);
                    db.insertWithOnConflict("dialogs", null, values, SQLiteDatabase.CONFLICT_REPLACE);
                }
            } catch (Exception e) {
                FileLog.e(e);
            }
        });
    }

    // Call on the storage queue. The cached user, or null.
    public TLRPC.User getUser(long userId) {
        // A missing row makes moveToFirst fail, so the method returns null; a query error is
        // logged and also gives null.
        try (Cursor cursor = getDatabase().rawQuery("SELECT first_name, last_name, username, phone, bot FROM users WHERE uid = ?", new String[]{String.valueOf(userId)})) {
            if (!cursor.moveToFirst()) {
                return null;
            }
            // Only the cached columns are filled; every other field keeps the fresh TL_user's
            // default.
            TLRPC.User user = new TLRPC.TL_user();
            user.id = userId;
            user.first_name = cursor.getString(0);
            user.last_name = cursor.getString(1);
            user.username = cursor.getString(2);
            user.phone = cursor.getString(3);
            user.bot = cursor.getInt(4) != 0;
            return user;
        } catch (Exception e) {
            FileLog.e(e);
            return null;
        }
    }

    // Whether the cache holds a dialog with the bot: true, false, or null when it can't tell.
    public void hasBotConversation(long botId, Utilities.Callback<Boolean> callback) {
        storageQueue.postRunnable(() -> {
            Boolean result;
            try (Cursor cursor = getDatabase().rawQuery("SELECT top_message FROM dialogs WHERE did = ?", new String[]{String.valueOf(botId)})) {
                // False when there is no row or its top_message is 0; null is only set when the
                // query throws.
                result = cursor.moveToFirst() && cursor.getInt(0) != 0;
            } catch (Exception e) {
                FileLog.e(e);
                result = null;
            }
            // Copied into an effectively final local so the UI-thread lambda can capture it.
            Boolean answer = result;
            AndroidUtilities.runOnUIThread(() -> callback.run(answer));
        });
    }

    // Call on the storage queue. A widget message's saved state: {its local storage as JSON text or
    // null, its heights as {css width, css height, anchor} newest first}.
    public Object[] getWidgetState(long dialogId, int messageId) {
        String local = null;
        ArrayList<int[]> heights = new ArrayList<>();
        String[] args = {String.valueOf(dialogId), String.valueOf(messageId)};
        try {
            SQLiteDatabase db = getDatabase();
            try (Cursor cursor = db.rawQuery("SELECT local FROM widget_state WHERE did = ? AND mid = ?", args)) {
                // An empty string reads as null, which is how a clear from putWidgetStorage with
                // "" comes back.
                if (cursor.moveToFirst() && !cursor.isNull(0) && !cursor.getString(0).isEmpty()) {
                    local = cursor.getString(0);
                }
            }
            // seq DESC puts the height stored last first.
            try (Cursor cursor = db.rawQuery("SELECT width, height, anchor FROM widget_heights WHERE did = ? AND mid = ? ORDER BY seq DESC", args)) {
                while (cursor.moveToNext()) {
                    heights.add(new int[]{cursor.getInt(0), cursor.getInt(1), cursor.getInt(2)});
                }
            }
        } catch (Exception e) {
            FileLog.e(e);
        }
        // After a failure, whatever was read so far is still returned, so local may be null and
        // heights empty or partial.
        return new Object[]{local, heights};
    }

    // The widget's height at a width, keeping the newest keep widths.
    public void putWidgetHeight(long dialogId, int messageId, int width, int height, int anchor, int keep) {
        storageQueue.postRunnable(() -> {
            try {
                SQLiteDatabase db = getDatabase();
                String[] key = {String.valueOf(dialogId), String.valueOf(messageId)};
                long seq = 1;
                // The new row gets one more than the highest seq for this message; existing seqs 4
                // and 5 give 6.
                try (Cursor cursor = db.rawQuery("SELECT MAX(seq) FROM widget_heights WHERE did = ? AND mid = ?", key)) {
                    if (cursor.moveToFirst()) seq = cursor.getLong(0) + 1;
                }
                ContentValues values = new ContentValues();
                values.put("did", dialogId);
                values.put("mid", messageId);
                values.put("width", width);
                values.put("height", height);
                values.put("anchor", anchor);
                values.put("seq", seq);
                // A row at the same width is replaced and takes the new seq, so that width becomes
                // the newest.
                db.insertWithOnConflict("widget_heights", null, values, SQLiteDatabase.CONFLICT_REPLACE);
                // Deletes every row of this message outside the keep highest seqs: with keep 3 and
                // seqs 1 to 4, only seq 1 goes; keep 0 deletes all of them, the new row included.
                db.execSQL("DELETE FROM widget_heights WHERE did = ? AND mid = ? AND seq NOT IN (SELECT seq FROM widget_heights WHERE did = ? AND mid = ? ORDER BY seq DESC LIMIT ?)",
                        new Object[]{dialogId, messageId, dialogId, messageId, keep});
            } catch (Exception e) {
                FileLog.e(e);
            }
        });
    }

    // The widget's local storage as JSON text; empty clears it.
    public void putWidgetStorage(long dialogId, int messageId, String local) {
        storageQueue.postRunnable(() -> {
            try {
                SQLiteDatabase db = getDatabase();
                // The row has to exist first, otherwise the UPDATE below would match nothing.
                ensureWidgetState(db, dialogId, messageId);
                db.execSQL("UPDATE widget_state SET local = ? WHERE did = ? AND mid = ?", new Object[]{local, dialogId, messageId});
            } catch (Exception e) {
                FileLog.e(e);
            }
        });
    }

    // A sent message's widget state moves from its temporary id to the one the server gave it.
    public void moveWidgetState(long dialogId, int fromMessageId, int toMessageId) {
        storageQueue.postRunnable(() -> {
            try {
                SQLiteDatabase db = getDatabase();
                // OR REPLACE deletes rows already stored under the target id when the key clashes,
                // so the moved state wins; height rows keep their seq and therefore their order.
                db.execSQL("UPDATE OR REPLACE widget_state SET mid = ? WHERE did = ? AND mid = ?", new Object[]{toMessageId, dialogId, fromMessageId});
                db.execSQL("UPDATE OR REPLACE widget_heights SET mid = ? WHERE did = ? AND mid = ?", new Object[]{toMessageId, dialogId, fromMessageId});
            } catch (Exception e) {
                FileLog.e(e);
            }
        });
    }

    // The cached widget message's public data and its hash, and its chat data unless null.
    public void updateMessageWidgetData(long dialogId, int messageId, String publicData, long publicDataHash, String chatData) {
        storageQueue.postRunnable(() -> {
            try {
                SQLiteDatabase db = getDatabase();
                ensureWidgetState(db, dialogId, messageId);
                // Public data and its hash are always overwritten, even with null.
                db.execSQL("UPDATE widget_state SET public_data = ?, public_data_hash = ? WHERE did = ? AND mid = ?", new Object[]{publicData, publicDataHash, dialogId, messageId});
                // A null chatData keeps whatever chat_data was stored before.
                if (chatData != null) {
                    db.execSQL("UPDATE widget_state SET chat_data = ? WHERE did = ? AND mid = ?", new Object[]{chatData, dialogId, messageId});
                }
            } catch (Exception e) {
                FileLog.e(e);
            }
        });
    }

    private static void ensureWidgetState(SQLiteDatabase db, long dialogId, int messageId) {
        // OR IGNORE leaves an existing row and its columns untouched.
        db.execSQL("INSERT OR IGNORE INTO widget_state(did, mid) VALUES(?, ?)", new Object[]{dialogId, messageId});
    }

    // Full infos are kept for the run, in the controller.
    public void updateUserInfo(TLRPC.UserFull info, boolean ifExist) {
        MessagesController.getInstance(currentAccount).putUserFull(info);
    }

    public void updateChatInfo(TLRPC.ChatFull info, boolean ifExist) {
        MessagesController.getInstance(currentAccount).putChatFull(info);
    }

    // The chat's full info from the server; chatInfoDidLoad(full) tells it has come.
    public void loadChatInfo(long chatId, boolean isChannel, java.util.concurrent.CountDownLatch countDownLatch, boolean force, boolean byChannelUsers) {
        TLRPC.TL_messages_getFullChat req = new TLRPC.TL_messages_getFullChat();
        req.chat_id = chatId;
        // The callback runs on the UI thread; on an error or empty answer nothing is stored or
        // posted, so a listener waiting for chatInfoDidLoad is not called.
        org.telegram.tgnet.ConnectionsManager.getInstance(currentAccount).sendRequestTyped(req, AndroidUtilities::runOnUIThread, (res, error) -> {
            if (res == null) {
                return;
            }
            // The chats are stored before the info and the notification so observers can already
            // look the chat up.
            MessagesController.getInstance(currentAccount).putChats(res.chats);
            updateChatInfo(res.full_chat, false);
            NotificationCenter.getInstance(currentAccount).postNotificationName(NotificationCenter.chatInfoDidLoad, res.full_chat);
        });
    }
}
