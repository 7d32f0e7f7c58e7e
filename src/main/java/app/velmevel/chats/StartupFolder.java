/*
 * Stores each account's choice of which dialog filter to open at startup in that account's main
 * settings, and resolves the choice to a position in a filter list. The stored mode is a filter
 * id, ALL or LAST. Under LAST, rememberLast keeps the last opened folder id under a second key,
 * and targetIndex reads that id instead.
 */
package app.velmevel.chats;

import android.content.SharedPreferences;

import java.util.List;

import org.telegram.messenger.MessagesController;

public abstract class StartupFolder {

    /**
     * ALL is also the default when no mode has been stored.
     */
    public static final int ALL = -1;

    public static final int LAST = -2;

    public static SharedPreferences preferences(int account) {
        return MessagesController.getMainSettings(account);
    }

    public static int getMode(int account) {
        return preferences(account).getInt("oe_startup_folder", ALL);
    }

    public static void setMode(int account, int mode) {
        preferences(account).edit().putInt("oe_startup_folder", mode).apply();
    }

    public static void rememberLast(int account, int fid) {
        SharedPreferences sp = preferences(account);
        // The last folder is only tracked while the mode is LAST.
        if (sp.getInt("oe_startup_folder", ALL) != LAST) return;
        // Skips the write when the id is unchanged.
        if (sp.getInt("oe_startup_last_folder", ALL) == fid) return;
        sp.edit().putInt("oe_startup_last_folder", fid).apply();
    }

    public static int targetIndex(int account, List filters) {
        int mode = getMode(account);
        if (mode == LAST) mode = preferences(account).getInt("oe_startup_last_folder", ALL);
        // A negative mode (ALL, or LAST with no remembered folder) gives -1, as does an id missing
        // from filters.
        if (mode < 0) return -1;
        for (int i = 0; i < filters.size(); i++) {
            // Matches by filter id, not by position, e.g. mode 7 with filter ids [3, 7] returns 1.
            if (((MessagesController.DialogFilter) filters.get(i)).id == mode) return i;
        }
        return -1;
    }

}
