package tw.nekomimi.nekogram.helpers;

import android.content.Context;

import org.telegram.messenger.ApplicationLoader;

public class PasscodeHelper {

    // Whether the account's slot is hidden behind a passcode of its own.
    public static boolean isAccountHidden(int account) {
        return ApplicationLoader.applicationContext.getSharedPreferences("passcode", Context.MODE_PRIVATE)
                .getBoolean("hidden" + account, false);
    }
}
