/*
 * Takes the wallet's words typed into one field and, on Continue, splits them into a list,
 * requires exactly WORDS entries that GramWallet confirms belong to the public key given through
 * setMatchPublicKey, and only then stores them under "secret_phrase" in this account's "wallet"
 * preferences and closes the screen. On a wrong count or a mismatch the field shakes, a bulletin
 * shows and nothing is stored. formatAddressTwoLines stands apart from the screen as a static text
 * helper.
 */
package org.telegram.ui.Wallet;

import android.content.Context;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.ApplicationLoader;
import org.telegram.messenger.LocaleController;
import org.telegram.messenger.R;
import org.telegram.ui.ActionBar.BaseFragment;
import org.telegram.ui.ActionBar.Theme;
import org.telegram.ui.Components.BulletinFactory;
import org.telegram.ui.Components.LayoutHelper;
import org.telegram.ui.Stories.recorder.ButtonWithCounterView;

// Restores the wallet's 24 secret words on this device, so that it can send.
public class WalletImportFragment extends BaseFragment {

    /**
     * The typed list must have exactly this many entries; the count is checked before the words
     * are matched against the key.
     */
    public static final int WORDS = 24;
    /**
     * Stays null until setMatchPublicKey is called, and is handed as it is to matchesPublicKey on
     * each Continue.
     */
    private byte[] matchPublicKey;

    // The wallet the words must belong to.
    public WalletImportFragment setMatchPublicKey(byte[] publicKey) {
        matchPublicKey = publicKey;
        // Returns this so the call chains onto the constructor, as the keys screen does.
        return this;
    }

    // An address in two halves, one per line.
    public static CharSequence formatAddressTwoLines(String address) {
        // A null or empty address comes back unchanged.
        if (TextUtils.isEmpty(address)) return address;
        // The first line takes the extra character on odd lengths: 7 characters give half = 4, so
        // 4 then 3; 48 give 24 and 24.
        int half = (address.length() + 1) / 2;
        return address.substring(0, half) + "\n" + address.substring(half);
    }

    @Override
    public View createView(Context context) {
        setUpActionBar(LocaleController.getString(R.string.WalletImportTitle));
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setBackgroundColor(Theme.getColor(Theme.key_windowBackgroundWhite));
        TextView info = new TextView(context);
        info.setText(LocaleController.getString(R.string.WalletImportInfo));
        info.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
        info.setTextColor(Theme.getColor(Theme.key_windowBackgroundWhiteBlackText));
        layout.addView(info, LayoutHelper.createLinear(LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT, 20, 16, 20, 12));
        EditText words = new EditText(context);
        words.setHint(LocaleController.getString(R.string.WalletImportHint));
        words.setMinLines(3);
        layout.addView(words, LayoutHelper.createLinear(LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT, 16, 0, 16, 12));
        ButtonWithCounterView button = new ButtonWithCounterView(context, getResourceProvider()).setRound();
        button.setText(LocaleController.getString(R.string.WalletContinue));
        button.setOnClickListener(v -> {
            // Input like "  Abc\n  def " becomes ["abc", "def"]; a blank field trims to "" and
            // splits to one empty entry, which fails the count check.
            String[] list = words.getText().toString().trim().toLowerCase().split("\\s+");
            if (list.length != WORDS || !GramWallet.getInstance(currentAccount).matchesPublicKey(list, matchPublicKey)) {
                AndroidUtilities.shakeViewSpring(words);
                BulletinFactory.of(this).createSimpleBulletin(LocaleController.getString(R.string.WalletImportWrongWords)).show();
                return;
            }
            // Stored joined by single spaces, so whatever spacing or case was typed, the saved
            // phrase is one normalised line; apply() writes in the background.
            ApplicationLoader.applicationContext.getSharedPreferences("wallet" + currentAccount, Context.MODE_PRIVATE).edit().putString("secret_phrase", TextUtils.join(" ", list)).apply();
            finishFragment();
        });
        layout.addView(button, LayoutHelper.createLinear(LayoutHelper.MATCH_PARENT, 48, 16, 0, 16, 0));
        return fragmentView = layout;
    }
}
