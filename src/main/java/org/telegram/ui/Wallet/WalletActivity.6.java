package org.telegram.ui.Wallet;

import static org.telegram.messenger.AndroidUtilities.dp;

import android.content.Context;
import android.graphics.PorterDuff;
import android.os.Build;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.LocaleController;
import org.telegram.messenger.MessagesController;
import org.telegram.messenger.NotificationCenter;
import org.telegram.messenger.R;
import org.telegram.messenger.browser.Browser;
import org.telegram.ui.ActionBar.BottomSheet;
import org.telegram.ui.ActionBar.Theme;
import org.telegram.ui.ActionBar.ThemeBind;
import org.telegram.ui.Components.BulletinFactory;
import org.telegram.ui.Components.ColoredImageSpan;
import org.telegram.ui.Components.LayoutHelper;
import org.telegram.ui.Components.LinkSpanDrawable;
import org.telegram.ui.Components.ScaleStateListAnimator;
import org.telegram.ui.Components.UniversalFragment;
import org.telegram.ui.Stories.recorder.ButtonWithCounterView;

public class WalletActivity extends UniversalFragment implements NotificationCenter.NotificationCenterDelegate {

    public static void openWalletQRAlert(Context context, int currentAccount, Theme.ResourcesProvider resourceProvider) {
        GramWallet wallet = GramWallet.getInstance(currentAccount);
        // Shows nothing when the wallet isn't ready or has no address, since the QR and the copy
        // action both need the address.
        if (!wallet.isReady()) return;
        String address = wallet.getAddress();
        if (TextUtils.isEmpty(address)) return;

        // The same colour feeds the builder, the navigation bar fix, the overlay and the bar
        // colour, so the sheet and the system bar match.
        final int color = 0xff45b8f7;

        BottomSheet.Builder builder = new BottomSheet.Builder(context, false, resourceProvider, color);

        FrameLayout frameLayout = new FrameLayout(context);
        frameLayout.setBackground(new WalletSheetGradientDrawable());

        LinearLayout linearLayout = new LinearLayout(context);
        linearLayout.setOrientation(LinearLayout.VERTICAL);
        linearLayout.setGravity(Gravity.CENTER_HORIZONTAL);
        // The bottom margin adds the navigation bar height because the sheet occupies the
        // navigation bar, and the content would otherwise sit under it.
        frameLayout.addView(linearLayout, LayoutHelper.createFrameMarginPx(-1, -2, Gravity.TOP | Gravity.FILL_HORIZONTAL, dp(12), dp(30), dp(12), dp(12) + AndroidUtilities.navigationBarHeight));

        WalletQrView qrView = new WalletQrView(context, address);
        // The view is 14 dp taller than it is wide.
        linearLayout.addView(qrView, LayoutHelper.createLinear(288, 288 + 14, Gravity.CENTER_HORIZONTAL));

        TextView textView = new TextView(context);
        textView.setText(LocaleController.getString(R.string.WalletReceiveInfo));
        textView.setTextColor(0xffFFFFFF);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
        textView.setGravity(Gravity.CENTER);
        textView.setLineSpacing(dp(1), 1f);
        linearLayout.addView(textView, LayoutHelper.createLinear(LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT, Gravity.CENTER_HORIZONTAL, 24, 0, 24, 20));

        ButtonWithCounterView button = new ButtonWithCounterView(context, null).setRound();
        button.setColor(0xffffffff);
        button.setTextColor(0xff129eea);
        SpannableStringBuilder buyButtonText = new SpannableStringBuilder();
        buyButtonText.append("$");
        // "$" is only a one-char slot for the icon span. The span is set before the label is
        // appended and is exclusive at both ends, so the appended text is not covered.
        buyButtonText.setSpan(new ColoredImageSpan(R.drawable.wallet_buy), 0, buyButtonText.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        buyButtonText.append(" ").append(LocaleController.getString(R.string.WalletBuyWithCashOrCrypto));
        button.setText(buyButtonText);
        linearLayout.addView(button, LayoutHelper.createLinear(LayoutHelper.MATCH_PARENT, 48, Gravity.CENTER_HORIZONTAL, 0, 0, 0, 0));

        ImageView closeImageView = new ImageView(context);
        closeImageView.setImageResource(R.drawable.ic_close_white);
        closeImageView.setPadding(dp(12), dp(12), dp(12), dp(12));
        closeImageView.setContentDescription(LocaleController.getString(R.string.Close));
        ScaleStateListAnimator.apply(closeImageView);
        frameLayout.addView(closeImageView, LayoutHelper.createFrame(48, 48, Gravity.TOP | Gravity.LEFT, 4, 2, 0, 0));

        builder.setCustomView(frameLayout);
        BottomSheet alert = builder.create();
        // With the default paddings off, the custom view and its gradient reach the sheet edges
        // and the bottom of the screen.
        alert.occupyNavigationBar = true;
        alert.setApplyTopPadding(false);
        alert.setApplyBottomPadding(false);
        alert.fixNavigationBar(color);
        closeImageView.setOnClickListener(v -> alert.dismiss());
        qrView.setOnCopyAddressListener(() -> {
            // Copies the same address that the QR encodes.
            AndroidUtilities.addToClipboard(address);
        });
        alert.show();
        alert.setOverlayNavBarColor(color);
        AndroidUtilities.setNavigationBarColor(alert, color, false);
        AndroidUtilities.setLightNavigationBar(alert, false);
        // The contrast setting exists from API 29 on. With it enabled, the system may draw a scrim
        // over the custom bar colour.
        if (Build.VERSION.SDK_INT >= 29 && alert.getWindow() != null) {
            alert.getWindow().setNavigationBarContrastEnforced(false);
        }

        button.setOnClickListener(v -> {
            // Ignores taps while a request is still pending, so only one request runs at a time.
            if (button.isLoading()) return;

            button.setLoading(true);

            // The callback treats a null or empty error as success and closes the sheet. Any other
            // text is shown in the sheet's own top bulletin container while the sheet stays open.
            // Loading is cleared on both paths.
            openOnramp(currentAccount, 0, error -> {
                button.setLoading(false);
                if (!TextUtils.isEmpty(error)) {
                    BulletinFactory.of(alert.topBulletinContainer, resourceProvider)
                            .showForError(error);
                } else {
                    alert.dismiss();
                }
            });
        });
    }

    public static void openWalletHowItWorksAlert(Context context, Theme.ResourcesProvider resourceProvider) {
        // The one-element array gives the click lambda an effectively final holder for the sheet,
        // which is only created further down.
        final BottomSheet[] alertRef = new BottomSheet[1];
        BottomSheet.Builder builder = new BottomSheet.Builder(context, false, resourceProvider);

        FrameLayout containerLayout = new FrameLayout(context);
        ThemeBind.fillBackground(containerLayout, Theme.createRoundRectDrawable(dp(16), Theme.getColor(Theme.key_dialogBackground, resourceProvider)), ThemeBind.of(Theme.key_dialogBackground), resourceProvider);
        containerLayout.setPadding(dp(36), 0, dp(36), dp(14));

        LinearLayout linearLayout = new LinearLayout(context);
        linearLayout.setOrientation(LinearLayout.VERTICAL);
        linearLayout.setGravity(Gravity.CENTER_HORIZONTAL);
        containerLayout.addView(linearLayout, LayoutHelper.createFrame(-1, -2f));

        WalletDiamondView diamondView = new WalletDiamondView(context, 160);
        // The negative top and bottom margins pull the diamond into the padding above and closer
        // to the title. The view size passed above matches these 160 dp.
        linearLayout.addView(diamondView, LayoutHelper.createLinear(160, 160, Gravity.CENTER_HORIZONTAL, 0, -12, 0, -8));

        TextView titleView = new TextView(context);
        titleView.setText(LocaleController.getString(R.string.WalletHowItWorks));
        ThemeBind.textColor(titleView, Theme.key_dialogTextBlack, resourceProvider);
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 17);
        titleView.setTypeface(AndroidUtilities.getTypeface("fonts/rmedium.ttf"));
        titleView.setGravity(Gravity.CENTER);
        linearLayout.addView(titleView, LayoutHelper.createLinear(-1, -2, Gravity.CENTER_HORIZONTAL, 0, 0, 0, 6));

        TextView messageTextView = new TextView(context);
        messageTextView.setText(LocaleController.getString(R.string.WalletHowItWorksInfo));
        ThemeBind.textColor(messageTextView, Theme.key_windowBackgroundWhiteGrayText2, resourceProvider);
        messageTextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
        messageTextView.setGravity(Gravity.CENTER);
        messageTextView.setLineSpacing(dp(1), 1f);
        linearLayout.addView(messageTextView, LayoutHelper.createLinear(-1, -2, Gravity.CENTER_HORIZONTAL, 0, 0, 0, 24));

        LearnCell cell;

        cell = new LearnCell(context, resourceProvider);
        cell.setPadding(dp(0), dp(8), dp(0), dp(8));
        cell.set(R.drawable.wallet_learn_instant, LocaleController.getString(R.string.WalletSendInstantly), LocaleController.getString(R.string.WalletSendInstantlyInfo));
        linearLayout.addView(cell, LayoutHelper.createLinear(-1, -2, 0, 0, 0, 0));

        cell = new LearnCell(context, resourceProvider);
        cell.setPadding(dp(0), dp(8), dp(0), dp(8));
        cell.set(R.drawable.wallet_learn_fees, LocaleController.getString(R.string.WalletNoFees), LocaleController.getString(R.string.WalletNoFeesInfo));
        linearLayout.addView(cell, LayoutHelper.createLinear(-1, -2, 0, 0, 0, 0));

        cell = new LearnCell(context, resourceProvider);
        cell.setPadding(dp(0), dp(8), dp(0), dp(8));
        cell.set(R.drawable.wallet_learn_verified, LocaleController.getString(R.string.WalletBlockchainVerified), LocaleController.getString(R.string.WalletBlockchainVerifiedInfo));
        // The last cell adds 14 dp of bottom margin to separate it from the button.
        linearLayout.addView(cell, LayoutHelper.createLinear(-1, -2, 0, 0, 0, 14));

        ButtonWithCounterView button = new ButtonWithCounterView(context, resourceProvider).setRound();
        button.setText(LocaleController.getString(R.string.WalletGotIt));
        linearLayout.addView(button, LayoutHelper.createLinear(-1, 48, Gravity.CENTER_HORIZONTAL, 0, 0, 0, 0));
        // A light press scale is applied to the button, matching the close icon in the QR sheet.
        ScaleStateListAnimator.apply(button, 0.02f, 1.1f);

        TextView textView = new LinkSpanDrawable.LinksTextView(context);
        ThemeBind.textColor(textView, Theme.key_windowBackgroundWhiteGrayText2, resourceProvider);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13);
        textView.setGravity(Gravity.CENTER);
        // The link opens the terms URL in the system browser rather than inside the app.
        textView.setText(themedSingleLink(
                LocaleController.getString(R.string.WalletTermsOfService), Theme.key_chat_messageLinkIn, resourceProvider,
                () -> Browser.openUrlInSystemBrowser(context, LocaleController.getString(R.string.TermsOfServiceUrl))
        ));
        linearLayout.addView(textView, LayoutHelper.createLinear(-1, -2, 0f, 12f, 0f, 6f));

        builder.setCustomView(containerLayout);
        alertRef[0] = builder.create();
        // Nested scrolling lets the content scroll inside the sheet when it is taller than the
        // screen.
        alertRef[0].setAllowNestedScroll(true);
        alertRef[0].fixNavigationBar();
        button.setOnClickListener(v -> {
            alertRef[0].dismiss();
        });
        alertRef[0].show();
    }

    /**
     * Returns the sheet after show(), so the caller can keep it and dismiss it later.
     */
    public static BottomSheet openWalletFirstGramsAlert(Context context, int currentAccount, Theme.ResourcesProvider resourceProvider) {
        BottomSheet.Builder builder = new BottomSheet.Builder(context, false, resourceProvider);

        FrameLayout containerLayout = new FrameLayout(context);
        ThemeBind.fillBackground(containerLayout, Theme.createRoundRectDrawable(dp(16), Theme.getColor(Theme.key_dialogBackground, resourceProvider)), ThemeBind.of(Theme.key_dialogBackground), resourceProvider);
        containerLayout.setPadding(dp(36), 0, dp(36), dp(14));

        LinearLayout linearLayout = new LinearLayout(context);
        linearLayout.setOrientation(LinearLayout.VERTICAL);
        linearLayout.setGravity(Gravity.CENTER_HORIZONTAL);
        containerLayout.addView(linearLayout, LayoutHelper.createFrame(-1, -2f));

        WalletDiamondView diamondView = new WalletDiamondView(context, 120);
        // Same as the other sheet, at 120 dp. Only the bottom margin is negative here.
        linearLayout.addView(diamondView, LayoutHelper.createLinear(120, 120, Gravity.CENTER_HORIZONTAL, 0, 0, 0, -8));

        TextView titleView = new TextView(context);
        titleView.setText(LocaleController.getString(R.string.WalletFirstGrams));
        ThemeBind.textColor(titleView, Theme.key_dialogTextBlack, resourceProvider);
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 17);
        titleView.setTypeface(AndroidUtilities.getTypeface("fonts/rmedium.ttf"));
        titleView.setGravity(Gravity.CENTER);
        linearLayout.addView(titleView, LayoutHelper.createLinear(-1, -2, Gravity.CENTER_HORIZONTAL, 0, 0, 0, 6));

        TextView messageTextView = new TextView(context);
        double tonToUsdRate = MessagesController.getInstance(currentAccount).config.tonUsdRate.get();
        // Only a finite, positive rate is shown; zero, negative, NaN or infinite values fall back
        // to the text without a rate.
        if (tonToUsdRate > 0 && !Double.isNaN(tonToUsdRate) && !Double.isInfinite(tonToUsdRate)) {
            // The rate is printed with two decimals in the current locale, so 3.456 shows as 3.46
            // and may use a comma as the separator.
            messageTextView.setText(LocaleController.formatString(
                R.string.WalletFirstGramsRate,
                GramWallet.formatGramsWithUnit(1_000_000_000L),
                String.format(LocaleController.getInstance().getCurrentLocale(), "%.2f", tonToUsdRate)
            ));
        } else {
            messageTextView.setText(LocaleController.getString(R.string.WalletFirstGramsActions));
        }
        ThemeBind.textColor(messageTextView, Theme.key_dialogTextGray3, resourceProvider);
        messageTextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
        messageTextView.setGravity(Gravity.CENTER);
        messageTextView.setLineSpacing(dp(1), 1f);
        linearLayout.addView(messageTextView, LayoutHelper.createLinear(-1, -2, Gravity.CENTER_HORIZONTAL, 0, 0, 0, 24));

        LearnCell cell;
        cell = new LearnCell(context, resourceProvider);
        // placeholder symbols in the text are replaced with icons
        SpannableStringBuilder sendText = new SpannableStringBuilder(LocaleController.getString(R.string.WalletFirstGramsSendInfo));
        ColoredImageSpan attachmentSpan = new ColoredImageSpan(R.drawable.mini_attach, 2);
        attachmentSpan.setSize(dp(14));
        // The paperclip is a surrogate pair in UTF-16, so the span covers two chars. Every
        // translation of this string must contain the symbol; otherwise indexOf returns -1 and
        // setSpan rejects the range. Only the first occurrence becomes an icon.
        final int attachmentIndex = sendText.toString().indexOf("📎");
        sendText.setSpan(attachmentSpan, attachmentIndex, attachmentIndex + 2, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        // The arrow is a single UTF-16 char, hence the span length of 1. Only the first arrow in
        // this text is replaced, and it must be present.
        final int arrowIndex = sendText.toString().indexOf("→");
        sendText.setSpan(new ColoredImageSpan(R.drawable.wallet_intro_arrow, 2), arrowIndex, arrowIndex + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        cell.setPadding(dp(0), dp(8), dp(0), dp(8));
        cell.set(R.drawable.wallet_intro_telegram, LocaleController.getString(R.string.WalletSend), sendText);
        // The icon is tinted with SRC_IN, so only its shape is kept and it takes the theme's blue
        // text colour.
        ThemeBind.colorFilter(cell.icon, Theme.key_windowBackgroundWhiteBlueText, resourceProvider, PorterDuff.Mode.SRC_IN);
        linearLayout.addView(cell, LayoutHelper.createLinear(-1, -2, 0, 0, 0, 0));

        cell = new LearnCell(context, resourceProvider);
        cell.setPadding(dp(0), dp(8), dp(0), dp(8));
        cell.set(R.drawable.wallet_intro_trade, LocaleController.getString(R.string.WalletTrade), LocaleController.getString(R.string.WalletFirstGramsTradeInfo));
        ThemeBind.colorFilter(cell.icon, Theme.key_windowBackgroundWhiteBlueText, resourceProvider, PorterDuff.Mode.SRC_IN);
        linearLayout.addView(cell, LayoutHelper.createLinear(-1, -2, 0, 0, 0, 0));

        cell = new LearnCell(context, resourceProvider);
        SpannableStringBuilder storeText = new SpannableStringBuilder(LocaleController.getString(R.string.WalletFirstGramsStoreInfo));
        ColoredImageSpan chatsSpan = new ColoredImageSpan(R.drawable.wallet_intro_chats, 2);
        // Like the paperclip, the speech balloon takes two UTF-16 chars and must appear in every
        // translation.
        final int chatsSpanIndex = storeText.toString().indexOf("💬");
        storeText.setSpan(chatsSpan, chatsSpanIndex, chatsSpanIndex + 2, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        // The vertical ellipsis is one UTF-16 char and must be present.
        final int optionsSpanIndex = storeText.toString().indexOf("⋮");
        storeText.setSpan(new ColoredImageSpan(R.drawable.wallet_intro_options, 2), optionsSpanIndex, optionsSpanIndex + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        // Unlike the send text, every arrow here becomes an icon. Each search resumes one char
        // past the last match, and the loop ends when indexOf returns -1.
        int arrowIndex2 = TextUtils.indexOf(storeText, "→");
        while (arrowIndex2 >= 0) {
            ColoredImageSpan arrowSpan = new ColoredImageSpan(R.drawable.wallet_intro_arrow, 2);
            storeText.setSpan(arrowSpan, arrowIndex2, arrowIndex2 + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            arrowIndex2 = TextUtils.indexOf(storeText, "→", arrowIndex2 + 1);
        }
        cell.setPadding(dp(0), dp(8), dp(0), dp(8));
        cell.set(R.drawable.wallet_intro_store, LocaleController.getString(R.string.WalletStore), storeText);
        ThemeBind.colorFilter(cell.icon, Theme.key_windowBackgroundWhiteBlueText, resourceProvider, PorterDuff.Mode.SRC_IN);
        linearLayout.addView(cell, LayoutHelper.createLinear(-1, -2, 0, 0, 0, 14));

        ButtonWithCounterView button = new ButtonWithCounterView(context, resourceProvider).setRound();
        button.setText(LocaleController.getString(R.string.WalletGotIt));
        linearLayout.addView(button, LayoutHelper.createLinear(-1, 48, Gravity.CENTER_HORIZONTAL, 0, 0, 0, 0));
        ScaleStateListAnimator.apply(button, 0.02f, 1.1f);

        builder.setCustomView(containerLayout);
        final BottomSheet[] alertRef = new BottomSheet[1];
        alertRef[0] = builder.create();
        alertRef[0].setAllowNestedScroll(true);
        alertRef[0].fixNavigationBar();
        button.setOnClickListener(v -> {
            alertRef[0].dismiss();
        });
        alertRef[0].show();

        return alertRef[0];
    }

}
