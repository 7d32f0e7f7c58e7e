package org.telegram.ui.Gifts;

import android.content.Context;
import android.util.TypedValue;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.LocaleController;
import org.telegram.messenger.R;
import org.telegram.tgnet.ConnectionsManager;
import org.telegram.tgnet.tl.TL_stars;
import org.telegram.ui.ActionBar.BottomSheet;
import org.telegram.ui.ActionBar.Theme;
import org.telegram.ui.Components.LayoutHelper;

// The gift store for a user: here, to browse the collectibles on offer (buying needs the store,
// which this client has not).
public class GiftSheet extends BottomSheet {

    private final int account;
    private final LinearLayout list;

    public GiftSheet(Context context, int currentAccount, long userId, Runnable closeParentSheet) {
        super(context, false);
        account = currentAccount;
        list = new LinearLayout(context);
        list.setOrientation(LinearLayout.VERTICAL);
        list.setPadding(0, AndroidUtilities.dp(16), 0, AndroidUtilities.dp(16));
        setCustomView(list);
    }

    public void setBrowseCollectibles() {
        list.removeAllViews();
        row(LocaleController.getString(R.string.QrCollectibles), 20, true);
        ConnectionsManager.getInstance(account).sendRequestTyped(new TL_stars.TL_payments_getResaleStarGifts(), AndroidUtilities::runOnUIThread, (res, err) -> {
            if (res == null) return;
            for (TL_stars.TL_savedStarGift saved : res.gifts) {
                if (saved.gift instanceof TL_stars.TL_starGiftUnique) {
                    TL_stars.TL_starGiftUnique gift = (TL_stars.TL_starGiftUnique) saved.gift;
                    row(gift.title + " #" + gift.num, 16, false);
                }
            }
        });
    }

    private void row(String text, int size, boolean bold) {
        TextView row = new TextView(getContext());
        row.setText(text);
        row.setTextSize(TypedValue.COMPLEX_UNIT_DIP, size);
        row.setTextColor(Theme.getColor(Theme.key_windowBackgroundWhiteBlackText));
        if (bold) row.setTypeface(AndroidUtilities.bold());
        row.setPadding(AndroidUtilities.dp(20), AndroidUtilities.dp(10), AndroidUtilities.dp(20), AndroidUtilities.dp(10));
        list.addView(row, LayoutHelper.createLinear(LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT));
    }
}
