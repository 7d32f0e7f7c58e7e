/*
 * Lists the wallet's words kept on this device, numbered one per line, inside a scroll view. When
 * GramWallet gives no phrase, the same text view shows the import info instead, and tapping it
 * opens WalletImportFragment bound to this wallet's public key. The text is filled only in the
 * getSecretPhrase callback, so it stays empty until that answers.
 */
package org.telegram.ui.Wallet;

import android.content.Context;
import android.util.TypedValue;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import org.telegram.messenger.LocaleController;
import org.telegram.messenger.R;
import org.telegram.ui.ActionBar.BaseFragment;
import org.telegram.ui.ActionBar.Theme;
import org.telegram.ui.Components.LayoutHelper;

// Keys & backup: the wallet's secret words kept on this device, numbered, or how to restore them.
public class WalletKeysBackupFragment extends BaseFragment {

    @Override
    public View createView(Context context) {
        setUpActionBar(LocaleController.getString(R.string.WalletKeysAndBackup));
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        TextView text = new TextView(context);
        text.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
        text.setTextColor(Theme.getColor(Theme.key_windowBackgroundWhiteBlackText));
        layout.addView(text, LayoutHelper.createLinear(LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT, 20, 16, 20, 16));
        // The error is not read; any null phrase takes the import path.
        GramWallet.getInstance(currentAccount).getSecretPhrase(true, false, (phrase, error) -> {
            if (phrase == null) {
                text.setText(LocaleController.getString(R.string.WalletImportInfo));
                // The public key is read at tap time and passed so the words typed later must
                // belong to this same wallet.
                text.setOnClickListener(v -> presentFragment(new WalletImportFragment().setMatchPublicKey(GramWallet.getInstance(currentAccount).getPublicKey())));
                return;
            }
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < phrase.words.length; i++) {
                // Numbering starts at 1, giving lines like "1. word".
                sb.append(i + 1).append(". ").append(phrase.words[i]).append('\n');
            }
            text.setText(sb);
        });
        ScrollView scrollView = new ScrollView(context);
        scrollView.setBackgroundColor(Theme.getColor(Theme.key_windowBackgroundWhite));
        // The list sits in a scroll view so all the lines stay reachable on short screens.
        scrollView.addView(layout);
        return fragmentView = scrollView;
    }
}
