/*
 * Builds the connected-apps screen. createView titles the action bar, then adds one text row for
 * each TON Connect session of the current account's wallet, showing the app name above its
 * address. It wraps the rows in a white scroll view.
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
import org.telegram.tgnet.tl.TL_wallet;
import org.telegram.ui.ActionBar.BaseFragment;
import org.telegram.ui.ActionBar.Theme;
import org.telegram.ui.Components.LayoutHelper;

// Connected apps: the TON Connect sessions of the wallet, each app's name and address.
public class WalletTonConnectSessionsFragment extends BaseFragment {

    @Override
    public View createView(Context context) {
        setUpActionBar(LocaleController.getString(R.string.WalletConnectedApps));
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        // Rows are built from the sessions as they stand at this call, and nothing here updates
        // them later. With no sessions the screen is an empty scroll area.
        for (TL_wallet.tonConnectSession session : GramWallet.getInstance(currentAccount).tonConnect.sessions) {
            TextView row = new TextView(context);
            row.setText(session.app_name + "\n" + session.app_url);
            row.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
            row.setTextColor(Theme.getColor(Theme.key_windowBackgroundWhiteBlackText));
            // The margins are 20 at the sides, 12 above and none below, so each row is spaced only
            // from the one above it.
            layout.addView(row, LayoutHelper.createLinear(LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT, 20, 12, 20, 0));
        }
        ScrollView scrollView = new ScrollView(context);
        scrollView.setBackgroundColor(Theme.getColor(Theme.key_windowBackgroundWhite));
        scrollView.addView(layout);
        // The view is stored in fragmentView as well as being returned.
        return fragmentView = scrollView;
    }
}
