/*
 * Fills a bottom sheet with a unique gift's title and number plus up to two action buttons, one
 * per delegate. The delegates decide which label a button shows and what its tap does; the sheet
 * holds no card or colour state itself. The delegate setters must run before set(), which reads
 * the delegates while building the views.
 */
package org.telegram.ui.Stars;

import android.content.Context;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.LocaleController;
import org.telegram.messenger.R;
import org.telegram.tgnet.tl.TL_stars;
import org.telegram.tgnet.tl.TL_wallet;
import org.telegram.ui.ActionBar.BottomSheet;
import org.telegram.ui.ActionBar.Theme;
import org.telegram.ui.Components.LayoutHelper;
import org.telegram.ui.Stories.recorder.ButtonWithCounterView;

// A unique gift: its title and number, and for a wallet collectible the card actions that the
// wallet hands in through its delegates (put on the card, use the backdrop as the card colour).
public class StarGiftSheet extends BottomSheet {

    /**
     * isAllowed gates the colour button entirely; isApplied picks its label.
     */
    public interface WalletColorDelegate {
        boolean isAllowed();
        boolean isApplied();
        void toggle();
    }

    /**
     * isOnCard picks which of the two card labels is shown.
     */
    public interface WalletCardDelegate {
        boolean isOnCard();
        void toggle();
    }

    private final LinearLayout layout;
    private TL_wallet.nftItem walletCollectible;
    private TL_wallet.walletTransaction walletTransaction;
    private WalletColorDelegate colorDelegate;
    private WalletCardDelegate cardDelegate;

    public StarGiftSheet(Context context, int currentAccount, long dialogId, Theme.ResourcesProvider resourcesProvider) {
        super(context, false, resourcesProvider);
        layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(AndroidUtilities.dp(16), AndroidUtilities.dp(20), AndroidUtilities.dp(16), AndroidUtilities.dp(16));
        setCustomView(layout);
    }

    public StarGiftSheet setWalletCollectible(TL_wallet.nftItem nft) {
        walletCollectible = nft;
        return this;
    }

    public StarGiftSheet setWalletTransaction(TL_wallet.walletTransaction transaction) {
        walletTransaction = transaction;
        return this;
    }

    public void setWalletColorDelegate(WalletColorDelegate delegate) {
        colorDelegate = delegate;
    }

    public void setWalletCardDelegate(WalletCardDelegate delegate) {
        cardDelegate = delegate;
    }

    /**
     * Clears the layout first, so a second call replaces the views instead of stacking them.
     */
    public StarGiftSheet set(String slug, TL_stars.TL_starGiftUnique gift, Object savedGift) {
        layout.removeAllViews();
        TextView title = new TextView(getContext());
        // A gift titled "Plush" with number 12 reads "Plush #12".
        title.setText(gift.title + " #" + gift.num);
        title.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20);
        title.setTypeface(AndroidUtilities.bold());
        title.setGravity(Gravity.CENTER);
        title.setTextColor(getThemedColor(Theme.key_windowBackgroundWhiteBlackText));
        layout.addView(title, LayoutHelper.createLinear(LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT, 0, 0, 0, 16));
        if (cardDelegate != null) {
            // The label reflects the state at build time only; it is not refreshed after toggle.
            addButton(cardDelegate.isOnCard() ? R.string.WalletGiftRemoveFromCard : R.string.WalletGiftAddToCard, () -> cardDelegate.toggle());
        }
        // Both checks are needed: a colour delegate alone shows no button unless it allows the
        // action.
        if (colorDelegate != null && colorDelegate.isAllowed()) {
            addButton(colorDelegate.isApplied() ? R.string.WalletGiftRemoveColor : R.string.WalletGiftApplyColor, () -> colorDelegate.toggle());
        }
        return this;
    }

    private void addButton(int text, Runnable action) {
        ButtonWithCounterView button = new ButtonWithCounterView(getContext(), resourcesProvider).setRound();
        button.setText(LocaleController.getString(text));
        // Running the action and then dismissing means the sheet never shows a label left stale by
        // the toggle.
        button.setOnClickListener(v -> {
            action.run();
            dismiss();
        });
        // Full width, 48 dp tall, 8 dp below each button.
        layout.addView(button, LayoutHelper.createLinear(LayoutHelper.MATCH_PARENT, 48, 0, 0, 0, 8));
    }
}
