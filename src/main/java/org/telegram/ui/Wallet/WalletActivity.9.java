package org.telegram.ui.Wallet;

import static org.telegram.messenger.AndroidUtilities.dp;

import android.content.Context;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.style.CharacterStyle;
import android.text.style.ClickableSpan;
import android.text.style.UpdateAppearance;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Locale;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.LocaleController;
import org.telegram.messenger.MessagesController;
import org.telegram.messenger.NotificationCenter;
import org.telegram.messenger.R;
import org.telegram.messenger.browser.Browser;
import org.telegram.tgnet.tl.TL_account;
import org.telegram.tgnet.tl.TL_wallet;
import org.telegram.ui.ActionBar.Theme;
import org.telegram.ui.ActionBar.ThemeBind;
import org.telegram.ui.Components.AnimatedTextView;
import org.telegram.ui.Components.ColoredImageSpan;
import org.telegram.ui.Components.DialogsActivityTopPanelLayout;
import org.telegram.ui.Components.ForegroundColorSpanThemable;
import org.telegram.ui.Components.LayoutHelper;
import org.telegram.ui.Components.LinkSpanDrawable;
import org.telegram.ui.Components.LoadingSpan;
import org.telegram.ui.Components.ScaleStateListAnimator;
import org.telegram.ui.Components.UItem;
import org.telegram.ui.Components.UniversalAdapter;
import org.telegram.ui.Components.UniversalFragment;
import org.telegram.ui.Stars.StarsController;
import org.telegram.ui.Stories.recorder.ButtonWithCounterView;

public class WalletActivity extends UniversalFragment implements NotificationCenter.NotificationCenterDelegate {

    public DialogsActivityTopPanelLayout walletTopPanel;
    public FrameLayout walletTopPanelContainer;
    public WalletCardComponent card;
    public View tosSpacer;
    public LinkSpanDrawable.LinksTextView tosText;
    public boolean loadedPassword, hasPassword;
    public LinearLayout buttonsContainer;
    public LinearLayout historyLayout;
    public AnimatedTextView balanceView, usdBalanceView;
    public ButtonWithCounterView sendButton;
    public CharSequence gramIcon;
    public float balanceTransitionProgress;
    public ColoredImageSpan balanceGramIconSpan;
    public BalanceLabelSpan balanceGramLabelSpan;

    public GramWallet.CollectiblesList nftsList;
    public GramWallet.TransactionsList transactionsList;
    public String collectibleQuery = "";

    public WalletGiftStickers giftStickers;

    public boolean termsVisible;
    public HashSet updateRunnables = new HashSet();

    public FrameLayout waltButton;
    public FrameLayout protectAccountContainer;
    public FrameLayout oldWalletsButton;
    public TextView oldWalletsButtonText;
    public FrameLayout gramEarningsButton;
    public TextView gramEarningsButtonText;

    public boolean showingLearnCells;
    public int cardItemPosition;

    public View cardShadowView;

    public static class BalanceLabelSpan extends CharacterStyle implements UpdateAppearance {
        public int color;
        public BalanceLabelSpan(int color) {
            this.color = color;
        }

        public void setColor(int color) {
            this.color = color;
        }

        @Override
        public void updateDrawState(TextPaint tp) {
            tp.setColor(color);
        }
    }

    public static void openTransactionInExplorer(Context context, int currentAccount, String hash) {
        if (TextUtils.isEmpty(hash)) {
            return;
        }
        // An empty configured explorer URL falls back to the default one, and a missing trailing
        // slash is added so that "transaction/" is always joined as a new path segment.
        String url = MessagesController.getInstance(currentAccount).tonBlockchainExplorerUrl;
        if (TextUtils.isEmpty(url)) {
            url = "https://tonviewer.com/";
        } else if (!url.endsWith("/")) {
            url = url + "/";
        }
        // The hash is URI-encoded, so any reserved characters in it stay inside a single path
        // segment.
        Browser.openUrlInSystemBrowser(context, url + "transaction/" + Uri.encode(hash));
    }

    public static CharSequence formatTransactionFee(int currentAccount, long fee, Theme.ResourcesProvider resourcesProvider) {
        // The "G" at index 0 is only a placeholder that the icon span draws over, and the space
        // keeps the icon apart from the amount.
        SpannableStringBuilder sb = new SpannableStringBuilder("G ");
        ColoredImageSpan span = new ColoredImageSpan(R.drawable.wallet_gram_small, 2);
        span.recolorDrawable = false;
        span.setSize(dp(16));
        sb.setSpan(span, 0, 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        // fee is in nano units
        sb.append(new BigDecimal(fee).movePointLeft(9).stripTrailingZeros().toPlainString());
        final CharSequence currency = GramWallet.getInstance(currentAccount).formatCurrency(fee, true);
        // The grey approximate fiat part is added only when a currency value is available;
        // otherwise the fee shows alone.
        if (!TextUtils.isEmpty(currency)) {
            int start = sb.length();
            sb.append("  ~\u2009").append(currency);
            sb.setSpan(new ForegroundColorSpanThemable(Theme.key_windowBackgroundWhiteGrayText2, resourcesProvider), start, sb.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        return sb;
    }

    public static CharSequence formatTransactionAddress(String address, Runnable onCopy) {
        if (TextUtils.isEmpty(address)) {
            return LocaleController.getString(R.string.WalletUnknown);
        }
        SpannableStringBuilder sb = new SpannableStringBuilder();
        // groups of 4 characters, 4 groups per line
        for (int i = 0; i < address.length(); ++i) {
            // A separator goes before index i and never after the last character. A 48-character
            // address gives three lines of four groups each.
            if (i > 0 && i % 4 == 0) {
                sb.append(i % 16 == 0 ? '\n' : ' ');
            }
            sb.append(address.charAt(i));
        }
        if (onCopy != null) {
            sb.setSpan(new ClickableSpan() {
                @Override
                public void onClick(View widget) {
                    // The original address is copied, not the text with spaces and line breaks.
                    AndroidUtilities.addToClipboard(address);
                    onCopy.run();
                }

                @Override
                public void updateDrawState(TextPaint ds) {
                    ds.setUnderlineText(false);
                }
            }, 0, sb.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        return sb;
    }

    public CharSequence[] cachedLoading = new CharSequence[2];
    /**
     * i must be 0 (balance) or 1 (fiat balance), since the cache holds two entries. Each
     * placeholder is built once and stays bound to the view that existed on the first call.
     */
    public final CharSequence loading(int i) {
        if (this.cachedLoading[i] != null)
            return cachedLoading[i];
        cachedLoading[i] = new SpannableString("l");
        LoadingSpan span = new LoadingSpan(i == 0 ? balanceView : usdBalanceView, i == 0 ? dp(100) : dp(50));
        span.setColors(
            Theme.multAlpha(0xffffffff, .45f),
            Theme.multAlpha(0xffffffff, .20f)
        );
        ((SpannableString) cachedLoading[i]).setSpan(span, 0, cachedLoading[i].length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return cachedLoading[i];
    }

    private void update() {
        GramWallet wallet = GramWallet.getInstance(currentAccount);
        updateWalletTopPanel();
        // Sending is allowed only when the wallet is ready and reports that it can send.
        sendButton.setEnabled(wallet.isReady() && wallet.canSend());
        if (!wallet.isReady()) {
            balanceView.setText(loading(0));
            usdBalanceView.setText(loading(1));
        } else {
            updateBalance(wallet.getBalance());
            // Collectibles start loading only once here. A list that failed keeps its error and is
            // retried through the Retry item, not on every wallet update.
            if (nftsList != null && !nftsList.isLoaded() && !nftsList.isLoading() && nftsList.getError() == null) {
                nftsList.load();
            }
            String account = wallet.getAddress();
            if (!TextUtils.isEmpty(account)) {
                // The address is upper-cased before it is grouped into blocks of four for the
                // card.
                account = formatAddress(account.toUpperCase());
                card.setCardNumber(account);
            }
        }
    }

    @Override
    public void didReceivedNotification(int id, int currentAccount, Object... args) {
        // Notifications for other accounts are ignored, because every account shares the same
        // NotificationCenter ids.
        if (currentAccount != this.currentAccount) return;
        // balanceView is null until the views are built, so updates that arrive earlier are
        // dropped.
        if (id == NotificationCenter.walletUpdate && balanceView != null) {
            update();
            for (Runnable r : (HashSet<Runnable>) updateRunnables)
                r.run();
        } else if (id == NotificationCenter.starBalanceUpdated) {
            updateWalletTopPanel();
        } else if (id == NotificationCenter.didSetOrRemoveTwoStepPassword) {
            // When the notification carries no password object, the state is fetched again from
            // the server.
            if (args.length > 0 && args[0] instanceof TL_account.Password) {
                updatePasswordState((TL_account.Password) args[0]);
            } else {
                requestPassword();
            }
        } else if (id == NotificationCenter.walletTransactionsUpdate && args.length > 0 && args[0] == transactionsList) {
            if (listView != null && listView.adapter != null) {
                // An empty list that has not reached its end needs its first page requested here.
                if (transactionsList.transactions.isEmpty() && !transactionsList.isEndReached()) {
                    transactionsList.load();
                }
                updateHistory(true);
            }
        }
    }

    public final void updateBalance(long nanoTon) {
        SpannableStringBuilder sb = new SpannableStringBuilder();
        // The icon and label spans are created once and reused, so the balance transition can
        // recolor the same instances. The text reads as icon, space, amount, space, currency
        // label.
        if (gramIcon == null) {
            gramIcon = new SpannableString("G");
            balanceGramIconSpan = card.createBalanceDiamondSpan();
            ((SpannableString) gramIcon).setSpan(balanceGramIconSpan, 0, gramIcon.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        sb.append(gramIcon).append(" ");
        sb.append(WalletCardComponent.formatBalance(nanoTon));
        sb.append(" ");
        int start = sb.length();
        sb.append(LocaleController.getString(R.string.GramCurrency));
        if (balanceGramLabelSpan == null) {
            balanceGramLabelSpan = new BalanceLabelSpan(0xff6DDCFF);
        }
        sb.setSpan(balanceGramLabelSpan, start, sb.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        balanceView.setText(sb);
        final CharSequence usd = GramWallet.getInstance(currentAccount).formatCurrency(nanoTon);
        if (TextUtils.isEmpty(usd)) {
            // When there is no fiat rate yet, the fiat line shows the loading placeholder instead
            // of an empty string.
            usdBalanceView.setText(loading(1));
        } else {
            usdBalanceView.setText(usd);
        }
        updateBalanceTransitionColors(balanceTransitionProgress);
    }

    private static String formatAddress(String address) {
        // The capacity is the length plus one space per four characters. For 48 characters that is
        // 60, which is enough for the 11 spaces.
        StringBuilder sb = new StringBuilder(address.length() + address.length() / 4);
        for (int i = 0; i < address.length(); ++i) {
            if (i > 0 && i % 4 == 0) {
                sb.append(' ');
            }
            sb.append(address.charAt(i));
        }
        return sb.toString();
    }

    /**
     * This adds the row to walletTopPanel as a side effect, so walletTopPanel must already exist.
     */
    public final FrameLayout createWalletNoticeRow(TextView textView, Runnable clickListener) {
        Context context = textView.getContext();
        FrameLayout container = new FrameLayout(context);
        container.setPadding(dp(16), dp(14), dp(16), dp(14));
        ThemeBind.selectorBackground(container, Theme.createSelectorDrawable(getThemedColor(Theme.key_listSelector), Theme.RIPPLE_MASK_ALL), null, ThemeBind.of(Theme.key_listSelector), getResourceProvider());

        ThemeBind.textColor(textView, Theme.key_windowBackgroundWhiteBlackText, getResourceProvider());
        textView.setTextSize(1, 14);
        textView.setTypeface(AndroidUtilities.bold());
        textView.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
        // The 42dp right margin keeps the text clear of the arrow on the right edge.
        container.addView(textView, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT, Gravity.LEFT, 0, 0, 42, 0));

        ImageView arrowView = new ImageView(context);
        arrowView.setImageResource(R.drawable.attach_arrow_right);
        ThemeBind.colorFilter(arrowView, Theme.key_windowBackgroundWhiteGrayText2, getResourceProvider(), PorterDuff.Mode.SRC_IN);
        container.addView(arrowView, LayoutHelper.createFrame(LayoutHelper.WRAP_CONTENT, LayoutHelper.WRAP_CONTENT, Gravity.RIGHT | Gravity.CENTER_VERTICAL));

        container.setOnClickListener(v -> clickListener.run());
        // The text view takes its pressed state from the container, so the scale animation follows
        // touches anywhere on the row.
        textView.setDuplicateParentStateEnabled(true);
        ScaleStateListAnimator.apply(textView, .02f, 1.2f);

        walletTopPanel.addView(container, LayoutHelper.createLinear(-1, -2));
        return container;
    }

    public final CharSequence formatWalletNoticeBalance(long balance, int formatStringId) {
        SpannableStringBuilder text = new SpannableStringBuilder();
        {
            int start = text.length();
            // U+FFFC is a placeholder character that the image span draws as the icon.
            text.append('\ufffc');
            ColoredImageSpan span = new ColoredImageSpan(R.drawable.mini_gram_16);
            span.recolorDrawable = false;
            text.setSpan(span, start, text.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            text.append(" ");
            start = text.length();
            text.append(GramWallet.formatGrams(balance));
            ForegroundColorSpanThemable colorSpan = new ForegroundColorSpanThemable(Theme.key_featuredStickers_addButton, getResourceProvider());
            text.setSpan(colorSpan, start, text.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        return LocaleController.formatSpannable(formatStringId, text);
    }

    public final void updateWalletTopPanel() {
        if (walletTopPanel == null) return;

        final GramWallet wallet = GramWallet.getInstance(currentAccount);
        // Visibility changes are animated only when the panel is attached and laid out; otherwise
        // they are applied at once.
        final boolean attached = walletTopPanel.isAttachedToWindow() && walletTopPanel.isLaidOut();

        boolean showWaltButton = wallet.hasWaltBalance();
        walletTopPanel.setViewVisible(waltButton, showWaltButton, attached);

        // notices are shown only for balances above 0.5 (in nano units)
        long oldBalance = wallet.getBalanceOfPreviousWallets();
        boolean showOldWalletsButton = oldBalance > 500000000L;
        // The notice text is refreshed only while the notice is shown.
        if (showOldWalletsButton) {
            oldWalletsButtonText.setText(formatWalletNoticeBalance(oldBalance, R.string.WalletOldWalletsBalance));
        }
        walletTopPanel.setViewVisible(oldWalletsButton, showOldWalletsButton, attached);

        // Earnings use the same 0.5 threshold (500000000 nano) as the balance of previous wallets.
        long gramBalance = StarsController.getTonInstance(currentAccount).getBalance().amount;
        boolean showGramEarnings = gramBalance > 500000000L;
        if (showGramEarnings) {
            gramEarningsButtonText.setText(formatWalletNoticeBalance(gramBalance, R.string.WalletGramEarningsBalance));
        }
        walletTopPanel.setViewVisible(gramEarningsButton, showGramEarnings, attached);
    }

    @Override
    public void fillItems(ArrayList<UItem> items, UniversalAdapter adapter) {
        GramWallet wallet = GramWallet.getInstance(currentAccount);

        updateWalletTopPanel();

        items.add(UItem.asCustomShadow(walletTopPanelContainer));

        // This records the adapter index of the card's shadow item.
        this.cardItemPosition = items.size();
        items.add(UItem.asCustomShadow(cardShadowView, true));

        items.add(UItem.asCustomShadow(buttonsContainer));

        showingLearnCells = shouldShowLearnCells();
        if (showingLearnCells) {
            items.add(LearnCell.Factory.of(R.drawable.wallet_learn_instant, LocaleController.getString(R.string.WalletSendInstantly), LocaleController.getString(R.string.WalletSendInstantlyInfo)));
            items.add(LearnCell.Factory.of(R.drawable.wallet_learn_fees, LocaleController.getString(R.string.WalletNoFees), LocaleController.getString(R.string.WalletNoFeesInfo)));
            items.add(LearnCell.Factory.of(R.drawable.wallet_learn_verified, LocaleController.getString(R.string.WalletBlockchainVerified), LocaleController.getString(R.string.WalletBlockchainVerifiedInfo)));
            items.add(UItem.asCustomShadow(tosSpacer));
        } else {
            if (historyLayout != null) {
                // The prompt to protect the account appears only after the password state is
                // known, when no password is set, and when the balance is above 0.5.
                if (loadedPassword && !hasPassword && wallet.getBalance() > 500000000L) {
                    items.add(UItem.asCustom(protectAccountContainer));
                }
                items.add(UItem.asFullscreenCustom(historyLayout, 0, true));
            }
        }

        if (tosText != null) {
            // Every rebuild hides the terms text. The running animation is cancelled first so it
            // cannot bring the alpha back.
            termsVisible = false;
            tosText.animate().cancel();
            tosText.setAlpha(0f);
            tosText.setVisibility(View.INVISIBLE);
        }
    }

    private void requestPassword() {
        // Errors are ignored, so the password state stays unloaded until a later request succeeds.
        getConnectionsManager().sendRequestTyped(new TL_account.getPassword(), AndroidUtilities::runOnUIThread, (res, err) -> {
            if (res != null) {
                updatePasswordState(res);
            }
        });
    }

    public final void updatePasswordState(TL_account.Password password) {
        loadedPassword = true;
        hasPassword = password.has_password;

        if (listView != null && listView.adapter != null) {
            // Rebuilding the list applies the new password state to the protect-account item.
            listView.adapter.update(true);
        }
    }

    public final void fillCollectibles(ArrayList<UItem> items, UniversalAdapter adapter) {
        if (nftsList != null) {
            for (int i = 0; i < nftsList.collectibles.size(); ++i) {
                final TL_wallet.nftItem collectible = (TL_wallet.nftItem) nftsList.collectibles.get(i);
                // The name is lower-cased before matching, so collectibleQuery must already be
                // lower case. Items with no name are dropped whenever a query is set.
                if (!(collectibleQuery.isEmpty() || collectible.name != null && collectible.name.toLowerCase(Locale.ROOT).contains(collectibleQuery))) {
                    continue;
                }
                if (collectible.gift != null) {
                    items.add(WalletGiftCell.Factory.of(collectible, giftStickers));
                } else {
                    items.add(CollectibleCell.Factory.of(collectible).setSpanCount(1));
                }
            }
            // "No result" is shown only after loading has finished and the end was reached, so a
            // partial list never claims that nothing matched.
            if (items.isEmpty() && !collectibleQuery.isEmpty() && !nftsList.isLoading() && nftsList.isEndReached()) {
                items.add(UItem.asGraySection(LocaleController.getString(R.string.NoResult)));
            }
            if (nftsList.isLoading()) {
                for (int i = 0; i < 3; ++i) {
                    // Negative ids keep the loading placeholders from clashing with real item ids.
                    items.add(UItem.asFlicker(-1 - i, 35).setSpanCount(1));
                }
            } else if (nftsList.getError() != null) {
                // -10001 is the id of the Retry button that is shown when loading failed.
                items.add(UItem.asButton(-10001, LocaleController.getString(R.string.Retry)));
            }
        }
    }

    public final void fillTransactions(ArrayList<UItem> items, UniversalAdapter adapter) {
        adapter.whiteSectionStart();
        boolean hasTransactions = transactionsList != null && !transactionsList.allTransactions.isEmpty();
        if (hasTransactions) {
            for (int i = 0; i < transactionsList.allTransactions.size(); ++i) {
                items.add(TransactionCell.Factory.of((TL_wallet.walletTransaction) transactionsList.allTransactions.get(i), transactionsList.addressFormatter));
            }
        }
        // Three loading rows are shown while a page is loading or more pages remain.
        if (transactionsList != null && ((transactionsList.isLoading() || !transactionsList.hasEndReached()))) {
            items.add(UItem.asFlicker(-1, 37));
            items.add(UItem.asFlicker(-2, 37));
            items.add(UItem.asFlicker(-3, 37));
        }
        adapter.whiteSectionEnd();
        if (hasTransactions) {
            long minTransactionAmount = getMessagesController().config.walletTransferMinNanos.get();
            // The note about hidden small transfers is added only when there are transactions and
            // a positive minimum is configured.
            if (minTransactionAmount > 0) {
                items.add(UItem.asShadow(
                    LocaleController.formatSpannable(R.string.WalletHiddenTransactions, GramWallet.formatGramsWithUnit(minTransactionAmount))
                ));
            }
        }
    }
}
