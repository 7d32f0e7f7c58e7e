package org.telegram.messenger;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.io.File;
import java.util.ArrayList;

import org.telegram.tgnet.TLRPC;

// The account's local cache: the users and dialogs the server has sent, in SQLite.
public class MessagesStorage {

    private static final MessagesStorage[] Instance = new MessagesStorage[UserConfig.MAX_ACCOUNT_COUNT];

    private final int currentAccount;
    private final DispatchQueue storageQueue;
    private SQLiteDatabase database;

    public static MessagesStorage getInstance(int num) {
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
        File file = new File(ApplicationLoader.applicationContext.getFilesDir(), "cache" + currentAccount + ".db");
        if (database == null || !database.isOpen() || !file.getPath().equals(database.getPath())) {
            database = SQLiteDatabase.openOrCreateDatabase(file, null);
            database.execSQL("CREATE TABLE IF NOT EXISTS users(uid INTEGER PRIMARY KEY, first_name TEXT, last_name TEXT, username TEXT, phone TEXT, bot INTEGER)");
            database.execSQL("CREATE TABLE IF NOT EXISTS dialogs(did INTEGER PRIMARY KEY, top_message INTEGER)");
        }
        return database;
    }

    // Stores the users and dialogs of a dialogs answer, off the caller's thread.
    public void putDialogs(ArrayList<TLRPC.User> users, ArrayList<TLRPC.Dialog> dialogs) {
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
                    db.insertWithOnConflict("users", null, values, SQLiteDatabase.CONFLICT_REPLACE);
                }
                for (TLRPC.Dialog dialog : dialogsCopy) {
                    ContentValues values = new ContentValues();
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
        try (Cursor cursor = getDatabase().rawQuery("SELECT first_name, last_name, username, phone, bot FROM users WHERE uid = ?", new String[]{String.valueOf(userId)})) {
            if (!cursor.moveToFirst()) {
                return null;
            }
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
                result = cursor.moveToFirst() && cursor.getInt(0) != 0;
            } catch (Exception e) {
                FileLog.e(e);
                result = null;
            }
            Boolean answer = result;
            AndroidUtilities.runOnUIThread(() -> callback.run(answer));
        });
    }
}
