/*
 * Keeps one config per account slot, made on first request; the signed-in user it holds marks the
 * account activated and supplies the client id and premium flag.
 */
package org.telegram.messenger;

import org.telegram.tgnet.TLRPC;

public class UserConfig {

    public static final int MAX_ACCOUNT_COUNT = 10;
    public static int selectedAccount;

    private static final UserConfig[] Instance = new UserConfig[MAX_ACCOUNT_COUNT];

    public final int currentAccount;
    private TLRPC.User currentUser;

    /**
     * Lookup and creation share the class lock, so there is one object per slot; a num outside 0
     * to 9 throws.
     */
    public static UserConfig getInstance(int num) {
        synchronized (UserConfig.class) {
            if (Instance[num] == null) {
                Instance[num] = new UserConfig(num);
            }
            return Instance[num];
        }
    }

    public UserConfig(int instance) {
        currentAccount = instance;
    }

    public synchronized void setCurrentUser(TLRPC.User user) {
        currentUser = user;
    }

    public synchronized TLRPC.User getCurrentUser() {
        return currentUser;
    }

    /**
     * 0 when no user is set.
     */
    public synchronized long getClientUserId() {
        return currentUser != null ? currentUser.id : 0;
    }

    public boolean isPremium() {
        TLRPC.User user = getCurrentUser();
        return user != null && user.premium;
    }

    public boolean isClientActivated() {
        return getCurrentUser() != null;
    }

    /**
     * The range is tested first, so a bad num gives false rather than throwing.
     */
    public static boolean isValidAccount(int num) {
        return num >= 0 && num < MAX_ACCOUNT_COUNT && getInstance(num).isClientActivated();
    }
}
