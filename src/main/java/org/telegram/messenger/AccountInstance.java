/*
 * Keeps one AccountInstance per account slot, created on first request and reused after that.
 * getInstance is synchronized, so two threads asking for the same slot get the same object. The
 * slot must lie from 0 to MAX_ACCOUNT_COUNT - 1, or the array access throws.
 */
package org.telegram.messenger;

public class AccountInstance {

    private static final AccountInstance[] Instance = new AccountInstance[UserConfig.MAX_ACCOUNT_COUNT];

    private final int currentAccount;

    public static synchronized AccountInstance getInstance(int num) {
        if (Instance[num] == null) {
            Instance[num] = new AccountInstance(num);
        }
        return Instance[num];
    }

    public AccountInstance(int instance) {
        currentAccount = instance;
    }

    public int getCurrentAccount() {
        return currentAccount;
    }
}
