package org.telegram.ui;

import android.content.Context;
import android.util.TypedValue;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.LocaleController;
import org.telegram.messenger.R;
import org.telegram.ui.ActionBar.BaseFragment;
import org.telegram.ui.ActionBar.Theme;

// Plain stand-in for the Premium offer, a billing service: what Premium offers, opened from the
// feature (source) that asked for it. This client has no store: there is nothing to buy here.
public class PremiumPreviewFragment extends BaseFragment {

    public final String source;

    public PremiumPreviewFragment(String source) {
        this.source = source;
    }

    @Override
    public View createView(Context context) {
        setUpActionBar(LocaleController.getString(R.string.TelegramPremium));
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(AndroidUtilities.dp(20), AndroidUtilities.dp(20), AndroidUtilities.dp(20), AndroidUtilities.dp(20));
        TextView text = new TextView(context);
        text.setText(LocaleController.getString("qr_emoji".equals(source) ? R.string.PremiumQrEmoji : R.string.PremiumFeatures));
        text.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
        text.setTextColor(Theme.getColor(Theme.key_windowBackgroundWhiteBlackText));
        layout.addView(text);
        fragmentView = layout;
        return layout;
    }
}
