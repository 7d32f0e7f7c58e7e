package org.telegram.ui.Wallet;

import static org.telegram.messenger.AndroidUtilities.dp;
import static org.telegram.messenger.AndroidUtilities.ilerp;
import static org.telegram.messenger.AndroidUtilities.lerp;
import static org.telegram.messenger.AndroidUtilities.lerpColor;
import static org.telegram.messenger.AndroidUtilities.removeFromParent;
import static org.telegram.ui.Wallet.WalletGiftPalette.clampLightness;
import static org.telegram.ui.Wallet.WalletGiftPalette.lightness;
import static org.telegram.messenger.AndroidUtilities.dpf2;

import android.animation.ValueAnimator;
import android.graphics.Typeface;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;
import java.util.HashSet;
import org.telegram.messenger.LocaleController;
import org.telegram.messenger.NotificationCenter;
import org.telegram.messenger.R;
import org.telegram.ui.Components.AnimatedTextView;
import org.telegram.ui.Components.ColoredImageSpan;
import org.telegram.ui.Components.DialogsActivityTopPanelLayout;
import org.telegram.ui.Components.EdgeEffectTrackerFactory;
import org.telegram.ui.Components.UniversalFragment;
import org.telegram.ui.Components.UniversalRecyclerView;
import org.telegram.ui.Components.ViewPagerFixed;
import org.telegram.ui.QrShare.QrScanOverlay;
import org.telegram.ui.Stories.recorder.ButtonWithCounterView;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;
import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.UserObject;
import org.telegram.messenger.Utilities;
import org.telegram.messenger.browser.Browser;
import org.telegram.ui.ActionBar.ActionBarMenu;
import org.telegram.ui.ActionBar.ActionBarMenuSubItem;
import org.telegram.ui.ActionBar.Theme;
import org.telegram.ui.ActionBar.ThemeBind;
import org.telegram.ui.Components.IconBackgroundColors;
import org.telegram.ui.Components.ItemOptions;
import org.telegram.ui.Components.LayoutHelper;
import org.telegram.ui.Components.LinkSpanDrawable;
import org.telegram.ui.Components.LoadingSpan;
import org.telegram.ui.Components.ScaleStateListAnimator;
import org.telegram.ui.TON.TONIntroActivity;
import org.telegram.ui.TwoStepVerificationSetupActivity;
import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import java.util.ArrayList;
import java.util.Locale;
import org.telegram.tgnet.tl.TL_wallet;
import org.telegram.ui.ActionBar.ActionBarPopupWindow;
import org.telegram.ui.Components.BulletinFactory;
import org.telegram.ui.Components.CubicBezierInterpolator;
import org.telegram.ui.Components.FlickerLoadingView;
import org.telegram.ui.PasscodeActivity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.view.ViewParent;
import java.util.List;
import org.telegram.messenger.ApplicationLoader;
import org.telegram.messenger.FileLog;
import org.telegram.messenger.MessagesController;
import org.telegram.tgnet.TLRPC;
import org.telegram.ui.ActionBar.AlertDialog;
import org.telegram.ui.Components.UItem;
import org.telegram.ui.LaunchActivity;
import org.telegram.ui.LinkManager;
import android.text.TextPaint;
import android.text.style.CharacterStyle;
import android.text.style.UpdateAppearance;
import androidx.core.graphics.ColorUtils;
import org.telegram.tgnet.ConnectionsManager;
import org.telegram.tgnet.tl.TL_toncenter;
import org.telegram.ui.ActionBar.BaseFragment;
import android.graphics.PorterDuff;
import android.os.Build;
import android.text.Spannable;
import org.telegram.ui.ActionBar.BottomSheet;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.InsetDrawable;
import android.view.MotionEvent;
import org.telegram.messenger.ImageLocation;
import org.telegram.tgnet.tl.TL_stars;
import org.telegram.ui.Components.BackupImageView;
import org.telegram.ui.Components.Bulletin;
import org.telegram.ui.Components.TableView;
import org.telegram.ui.Stars.StarGiftSheet;
import android.text.Editable;
import android.text.SpannableString;
import android.text.TextWatcher;
import android.text.style.DynamicDrawableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicBoolean;
import org.telegram.messenger.Emoji;
import org.telegram.tgnet.tl.TL_wallet.walletTransaction;
import org.telegram.ui.ActionBar.MessageDrawable;
import org.telegram.ui.ChatActivity;
import org.telegram.ui.Components.AnimatedColor;
import org.telegram.ui.Components.EditTextBoldCursor;
import org.telegram.ui.Components.TextStyleSpan;
import org.telegram.ui.Components.spoilers.SpoilersTextView;
import org.telegram.ui.Stories.UploadingDotsSpannable;
import org.telegram.ui.Stories.recorder.HintView2;
import android.text.style.ClickableSpan;
import java.math.BigDecimal;
import org.telegram.tgnet.tl.TL_account;
import org.telegram.ui.Components.ForegroundColorSpanThemable;
import org.telegram.ui.Components.UniversalAdapter;
import org.telegram.ui.Stars.StarsController;
import android.graphics.ColorFilter;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.RectF;
import android.graphics.drawable.ColorDrawable;
import androidx.annotation.Nullable;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;
import org.telegram.ui.QrShare.QrCodeLayer;
import android.graphics.PorterDuffColorFilter;
import android.os.SystemClock;
import androidx.core.view.NestedScrollingParent3;
import androidx.core.view.NestedScrollingParentHelper;
import androidx.core.view.ViewCompat;
import org.telegram.ui.Components.SizeNotifierFrameLayout;
import android.graphics.PathMeasure;
import android.view.ViewConfiguration;
import android.view.animation.LinearInterpolator;
import androidx.recyclerview.widget.SnapHelper;
import org.telegram.ui.Components.AnimatedFloat;
import org.telegram.ui.Components.RecyclerListView;

public class WalletActivity extends UniversalFragment implements NotificationCenter.NotificationCenterDelegate {
    /**
     * Static and built lazily by getWalletAddressTypeface, so every screen and sheet in the
     * process shares one typeface instance.
     */
    public static Typeface walletAddressTypeface;

    /**
     * Panel that stacks the notice rows; createWalletNoticeRow adds rows to it, so it must exist
     * before any row is created.
     */
    public DialogsActivityTopPanelLayout walletTopPanel;

    public ButtonWithCounterView sendButton;
    public ButtonWithCounterView addFundsButton;
    /**
     * The visible card lives in cardLayer, not in the list; the list only holds cardShadowView,
     * which is measured to the card's height so the rows below leave room for it.
     */
    public WalletCardComponent card;

    /**
     * Its only effect is the paint color. Because it implements UpdateAppearance, one instance can
     * be recolored in place and the view redrawn without relayout, which is how
     * updateBalanceTransitionColors fades the currency label.
     */
    public static class BalanceLabelSpan extends android.text.style.CharacterStyle implements android.text.style.UpdateAppearance {
        public int color;

        public BalanceLabelSpan(int color) {
            this.color = color;
        }

        /**
         * Only stores the color; the caller must invalidate the text view, as
         * updateBalanceTransitionColors does, for the change to show.
         */
        public void setColor(int color) {
            this.color = color;
        }

        @Override
        public void updateDrawState(android.text.TextPaint textPaint) {
            textPaint.setColor(color);
        }
    }
    /**
     * Single-character spannable that carries balanceGramIconSpan; updateBalance builds it once
     * and then reuses it for every balance text.
     */
    public CharSequence gramIcon;
    /**
     * Recolored by updateBalanceTransitionColors, from white on the card toward the theme's button
     * color in the action bar.
     */
    public ColoredImageSpan balanceGramIconSpan;
    /**
     * Span over the currency label after the amount; its alpha drops to zero as the balance
     * collapses into the action bar.
     */
    public BalanceLabelSpan balanceGramLabelSpan;
    public AnimatedTextView balanceView;
    /**
     * Obtained from the card in createView and reparented by setBalanceInOverlay between the card
     * and balanceOverlay.
     */
    public android.widget.LinearLayout balanceLayout;
    public AnimatedTextView usdBalanceView;
    public FrameLayout cardLayer;
    /**
     * Ranges from 0 to 1: how much of the card row has scrolled above the list's top padding, as a
     * fraction of the row height. It is 1 when the row has scrolled out above the list and 0 when
     * it is below.
     */
    public float cardCollapseProgress;
    /**
     * Animated progress from 0 to 1 of the card dropping down under the action bar while gift
     * stickers need it.
     */
    public float cardFloat;
    public ValueAnimator cardFloatAnimator;
    /**
     * Target of the float animation, 1 to show and 0 to hide; it changes at once, before cardFloat
     * starts moving, so checks on it see the new intent immediately.
     */
    public float cardFloatTarget;
    /**
     * Area of the action bar, 56dp tall with 64dp left and 96dp right insets, that marks where the
     * collapsed balance goes; its width limits the balance transition.
     */
    public FrameLayout actionBarBalance;
    // 1px anchor inside actionBarBalance.
    public android.view.View actionBarBalanceAnchor;
    /**
     * Full-size layer inside the action bar that draws balanceLayout through balanceDrawTransform
     * while the balance is between the card and the action bar.
     */
    public FrameLayout balanceOverlay;
    public WalletHeaderSnapHelper headerSnapHelper;

    public WalletGiftStickers giftStickers;
    public GramWallet.TransactionsList transactionsList;
    public GramWallet.CollectiblesList nftsList;
    public FrameLayout waltButton;
    public TextView waltButtonText;
    public FrameLayout gramEarningsButton;
    public TextView gramEarningsButtonText;
    public FrameLayout oldWalletsButton;
    public TextView oldWalletsButtonText;
    public android.widget.LinearLayout buttonsContainer;
    public int buttonColor;
    /**
     * Card height cap, set by WalletNestedLayout.onMeasure to 75% of the root height; 0 before the
     * first measure, which the card's onMeasure treats as no cap.
     */
    public int maxCardHeight;
    public android.widget.LinearLayout historyLayout;
    public FrameLayout historyTabsContainer;
    public WalletSearchTabs historySearchTabs;
    public ValueAnimator historyTabsAnimator;
    /**
     * Ranges from 0 to 1 and drives both the height and the alpha of historyTabsContainer through
     * setHistoryTabsVisibility.
     */
    public float historyTabsVisibility;
    // 0 = buttons at full height, 1 = fully collapsed.
    public float searchButtonsCollapse;
    public ViewPagerFixed historyPager;
    /**
     * Last list row while intro cells show; it reserves the height of the terms text pinned to the
     * screen bottom so the text never covers the last cell.
     */
    public View tosSpacer;
    public org.telegram.ui.Components.LinkSpanDrawable.LinksTextView tosText;
    /**
     * Placeholder row for the card inside the main list; the card is positioned over it rather
     * than drawn in it.
     */
    public android.view.View cardShadowView;
    public android.widget.FrameLayout walletTopPanelContainer;
    public FrameLayout protectAccountContainer;
    public FrameLayout protectAccountButton;
    // Set while balanceLayout is drawn by balanceOverlay through balanceDrawTransform.
    public boolean balanceInOverlay;
    /**
     * Same value as the title progress computed in updateBalancePosition: 0 means the balance sits
     * on the card, 1 means it is fully in the action bar.
     */
    public float balanceTransitionProgress;
    // Set while the balance is drawn by balanceOverlay on its way back onto the card.
    public boolean balanceReturningToCard;
    /**
     * balanceLayout's frame on the card, captured when it moves into the overlay; it is the source
     * rectangle of the projection and restores the layout when the balance goes back.
     */
    public final android.graphics.Rect balanceCardBounds = new android.graphics.Rect();
    /**
     * Maps card front-face coordinates into balanceOverlay coordinates, filled by
     * card.getFrontFaceTransform each time the projection is updated.
     */
    public final android.graphics.Matrix balanceFaceTransform = new android.graphics.Matrix();
    // Transform applied by balanceOverlay when drawing balanceLayout.
    public final android.graphics.Matrix balanceDrawTransform = new android.graphics.Matrix();
    /**
     * Scratch result of setPolyToPoly; it is copied into balanceDrawTransform only when it
     * differs, so unchanged frames trigger no redraw of the overlay.
     */
    public final android.graphics.Matrix nextBalanceDrawTransform = new android.graphics.Matrix();
    /**
     * Four corners as x,y pairs in the order top-left, top-right, bottom-right, bottom-left, in
     * balanceLayout's own coordinates.
     */
    public final float[] balanceLocalCorners = new float[8];
    /**
     * The same corners mapped through balanceFaceTransform onto the tilted card face.
     */
    public final float[] balanceProjectedCorners = new float[8];
    /**
     * The corners interpolated between the card face and the action-bar target by
     * balanceTransitionProgress.
     */
    public final float[] balanceTransitionCorners = new float[8];
    public final int[] balanceTargetLocation = new int[2];
    public final int[] balanceOverlayLocation = new int[2];

    /**
     * Cache of the two history pages by view type, 0 for transactions and 1 for collectibles; the
     * pager adapter returns these instances instead of building new lists.
     */
    public final UniversalRecyclerView[] historyLists = new UniversalRecyclerView[2];
    /**
     * Stop callback returned by wallet.listen(); onFragmentCreate runs any earlier one before
     * replacing it, and onFragmentDestroy runs and clears it.
     */
    public Runnable cancelListen;
    /**
     * Non-null while the QR scanner is open; openWalletQrScanner refuses to open a second scanner,
     * and back presses close this one first.
     */
    public QrScanOverlay scanOverlay;

    public View scanItem;

    /**
     * Subscribed to nftsList in onFragmentCreate; it keeps the stickers, the collectibles tab and
     * the history pages in step with the collectibles list.
     */
    public final Runnable onNftsChanged = () -> {
        if (giftStickers != null && nftsList != null) {
            giftStickers.sync(nftsList);
        }
        final boolean hasGifts = nftsList != null && !nftsList.collectibles.isEmpty();
        // The tabs are toggled only when emptiness actually changes, so repeated updates do not
        // restart the tabs animation.
        if (this.hasCollectibles != hasGifts) {
            setHasCollectibles(hasGifts);
        }
        // Honors a showCollectibles call made while there were no collectibles yet, as soon as the
        // first one arrives.
        if (hasGifts && this.pendingShowCollectibles) {
            showCollectibles();
        }
        // Guards against updates that arrive before createView has built the list and its adapter.
        if (listView != null && listView.adapter != null) {
            updateHistory(true);
        }
    };

    /**
     * Set once any password state has arrived; the protect-account row needs it so the row does
     * not appear before the server has answered.
     */
    public boolean loadedPassword;
    public boolean hasPassword;
    public boolean hasCollectibles;
    /**
     * While true, updateCardOverscrollTilt reposts itself every animation frame, so the tilt
     * follows the edge effect as it relaxes.
     */
    public boolean topOverscrollVisible;

    /**
     * Reposts itself each frame while topOverscrollVisible holds; once the flag clears it runs one
     * last time and stops, leaving the tilt at its settled value.
     */
    public final Runnable updateCardOverscrollTilt = new Runnable() {
        @Override
        public void run() {
            if (listView == null || card == null) {
                return;
            }
            updateCardTilt();
            if (topOverscrollVisible) {
                listView.postOnAnimation(this);
            }
        }
    };

    // Edge effect listener added to the list in createView.
    public final EdgeEffectTrackerFactory.OnEdgeEffectListener cardOverscrollListener = (direction, visible) -> _lambda$new$0(direction, visible);
    /**
     * Mirrors whether tosText is shown, so updateTermsVisibility starts the fade only on a real
     * change.
     */
    public boolean termsVisible;

    public final int[] cardListLocation = new int[2];
    public final int[] cardLayerLocation = new int[2];
    /**
     * Adapter position of cardShadowView, recorded by fillItems; every lookup of the card row uses
     * it.
     */
    public int cardItemPosition;
    public boolean pendingShowCollectibles;
    /**
     * Selected history page: 0 for transactions, 1 for collectibles. It is forced to 0 whenever
     * there are no collectibles.
     */
    public int tab = 0;
    /**
     * Search text for collectibles, already trimmed and lowercased with Locale.ROOT, matched
     * against lowercased names.
     */
    public String collectibleQuery = "";

    public final Runnable hideCardFloat = () -> hideCard();
    /**
     * Two cached loading placeholders: index 0 for the balance and index 1 for the fiat value;
     * loading(i) fills them on first use.
     */
    public CharSequence[] cachedLoading = new CharSequence[2];
    public ViewPagerFixed.TabsView historyTabs;

    public WalletActivity() {
    }

    // Only top-edge overscroll (directions 1 and 3) drives the card tilt
    public final void _lambda$new$0(int direction, boolean visible) {
        // Directions other than 1 and 3 are ignored, so bottom and side edge effects never start
        // the reposting loop.
        if (direction != 1 && direction != 3) {
            return;
        }
        if (listView == null) {
            return;
        }
        topOverscrollVisible = visible;
        // Dropping any queued run before running now keeps at most one self-reposting chain alive
        // when the listener fires repeatedly.
        listView.removeCallbacks(updateCardOverscrollTilt);
        updateCardOverscrollTilt.run();
    }

    @Override
    public boolean canBeginSlide() {
        // Swipe-back is refused while a gift sticker is being dragged, so the drag gesture cannot
        // turn into closing the screen.
        return (giftStickers == null || !giftStickers.isInteracting()) && super.canBeginSlide();
    }

    @Override
    public CharSequence getTitle() {
        return LocaleController.getString(R.string.WalletTitle);
    }

    /**
     * Callbacks run on every walletUpdate; the currency popup adds one while it is open and
     * removes it on dismiss through removeUpdateRunnable.
     */
    public HashSet<Runnable> updateRunnables = new HashSet<>();

    /**
     * createView can run more than once for the same fragment, so it first tears down what the
     * previous view tree left behind: the tabs animator, the overscroll tracking, the snap helper
     * and the view references. Only then does it rebuild the list, the card layers and the history
     * pager. Balance placement is posted until the tree is attached.
     */
    @Override
    public View createView(Context context) {
        cancelHistoryTabsAnimation();
        stopCardOverscrollTracking();
        if (headerSnapHelper != null) {
            headerSnapHelper.attachToRecyclerView(null);
        }
        cardShadowView = null;
        walletTopPanel = null;
        walletTopPanelContainer = null;
        historyLayout = null;
        historyPager = null;
        historyLists[0] = null;
        historyLists[1] = null;

        // The starting tab is settled before the history pager is built, so the pager never opens
        // on a collectibles page that does not exist.
        hasCollectibles = nftsList != null && !nftsList.collectibles.isEmpty();
        if (!hasCollectibles) {
            tab = 0;
        } else if (pendingShowCollectibles) {
            tab = 1;
        }
        // The previous sticker layer is disposed; a new one is built further down, bound to the
        // new card.
        if (giftStickers != null) giftStickers.dispose();
        giftStickers = null;
        // super.createView builds the list; the result is wrapped in WalletNestedLayout so nested
        // scroll events from the list and the history pages reach that layout.
        View contentView = super.createView(context);

        WalletNestedLayout nestedRoot = new WalletNestedLayout(context);
        nestedRoot.addView(contentView, LayoutHelper.createFrame(-1, -1));
        fragmentView = nestedRoot;

        ThemeBind.backgroundColor(actionBar, Theme.key_windowBackgroundGray, getResourceProvider());
        actionBar.setItemsColor(getThemedColor(Theme.key_windowBackgroundWhiteBlackText), false);
        actionBar.setCastShadows(false);
        actionBar.setBackButtonImage(R.drawable.ic_ab_back);
        actionBar.setClipChildren(false);
        actionBar.setClipToPadding(false);

        ActionBarMenu menu = actionBar.createMenu();
        // QR scan item, menu id 2; it is kept in scanItem because the scanner overlay opens from
        // it.
        scanItem = menu.addItem(2, R.drawable.scan_qr);
        scanItem.setOnClickListener(v -> openWalletQrScanner());
        menu.addItem(1, R.drawable.ic_ab_other).setOnClickListener(view -> {
            final GramWallet gramWallet = GramWallet.getInstance(currentAccount);

            // The popup is rebuilt on each tap, so the connected-apps entry and the currency title
            // reflect the current state every time.
            ItemOptions popupOptions = ItemOptions.makeOptions(this, view, true);
            popupOptions.translate(0, -AndroidUtilities.dp(48));
            popupOptions.setDimAlpha(0);
            popupOptions.setGravity(Gravity.RIGHT);

            // The second page of the popup, opened by the currency entry; its first row returns to
            // the main page.
            ItemOptions swipeback = popupOptions.makeSwipeback();
            swipeback.add(R.drawable.ic_ab_back, LocaleController.getString(R.string.WalletBack), popupOptions::closeSwipeback);
            swipeback.addGap();

            final ScrollView scrollView = new ScrollView(context);
            final LinearLayout layout = new LinearLayout(context);
            layout.setOrientation(LinearLayout.VERTICAL);
            scrollView.addView(layout);
            // Fills the currency list inside the swipeback page.
            final Runnable refresh = () -> fillCurrencyMenu(layout, gramWallet, popupOptions);
            // A fixed 350dp scroll area, so long currency lists scroll inside the popup.
            swipeback.addView(scrollView, LayoutHelper.createLinear(ViewGroup.LayoutParams.MATCH_PARENT, 350));

            final ActionBarMenuSubItem currencyItem = popupOptions.add(R.drawable.wallet_globe, LocaleController.getString(R.string.WalletCurrency), () -> {
                refresh.run();
                popupOptions.openSwipeback(swipeback);
            }).getLast();
            CharSequence currencyTitle = gramWallet.currencies.getCurrencyTitle();
            // Until currency titles load, the subtitle shows the word Loading under a 75dp
            // shimmering LoadingSpan.
            if (TextUtils.isEmpty(currencyTitle)) {
                currencyItem.setSubtext("USD");
                currencyTitle = new SpannableStringBuilder(LocaleController.getString(R.string.Loading));
                ((SpannableStringBuilder) currencyTitle).setSpan(new LoadingSpan(currencyItem.subtextView, AndroidUtilities.dp(75)), 0, currencyTitle.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            currencyItem.setSubtext(currencyTitle);
            // Single-element array so the lambda can flip it; the currency list is rebuilt once
            // when rates first arrive, not on every later wallet update.
            final boolean[] currencyWasLoaded = new boolean[] { gramWallet.currencies.getCurrencies() != null };
            Runnable onRefresh = () -> {
                if (gramWallet.currencies.getCurrencies() != null && !currencyWasLoaded[0]) {
                    currencyItem.setSubtext(gramWallet.currencies.getCurrencyTitle());
                    refresh.run();
                    currencyWasLoaded[0] = true;
                }
            };
            // Registered so didReceivedNotification runs it on each walletUpdate while the popup
            // is open; the popup's dismiss callback removes it again.
            updateRunnables.add(onRefresh);
            refresh.run();

            popupOptions
                .add(R.drawable.wallet_lock, LocaleController.getString(R.string.Passcode),
                    () -> openPasscodeFromMenu(popupOptions))
                .add(R.drawable.wallet_key, LocaleController.getString(R.string.WalletKeysAndBackup),
                    () -> openKeysBackupFromMenu(popupOptions))
                .addIf(!gramWallet.tonConnect.sessions.isEmpty(), R.drawable.wallet_apps, LocaleController.getString(R.string.WalletConnectedApps),
                    () -> openTonConnectSessionsFromMenu(popupOptions))
                .addGap()
                .add(R.drawable.wallet_help, LocaleController.getString(R.string.WalletWhatIsWallet),
                    () -> openHowItWorksFromMenu(popupOptions));
            popupOptions.setOnDismiss(() -> removeUpdateRunnable(onRefresh));
            popupOptions.show();
        });

        // Its height is the panel's animated height plus 4dp bottom padding instead of the
        // measured one, so the list row grows and shrinks with the notices as they animate.
        walletTopPanelContainer = new FrameLayout(context) {
            @Override
            protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                // walletTopPanel is assigned just below; measuring happens later, once the view is
                // in the list, so it is set by then.
                setMeasuredDimension(getMeasuredWidth(), (int) Math.ceil(walletTopPanel.getAnimatedHeightWithPadding(dp(4))));
            }
        };
        walletTopPanelContainer.setClipToPadding(false);
        walletTopPanelContainer.setClipChildren(false);
        walletTopPanelContainer.setPadding(dp(16), 0, dp(16), dp(4));
        // Draws one rounded white background behind all rows, as tall as the panel's total content
        // height, with alpha from its total visibility, so the background fades out as the last
        // notice hides.
        walletTopPanel = new DialogsActivityTopPanelLayout(context) {
            private final ShapeDrawable solidBackground = Theme.createRoundRectDrawable(dp(22), WalletActivity.this.getThemedColor(Theme.key_windowBackgroundWhite));
            @Override
            protected void dispatchDraw(Canvas canvas) {
                int totalHeight = (int) Math.ceil(getMetadata().getTotalHeight());
                if (totalHeight > 0) {
                    Paint bg = solidBackground.getPaint();
                    bg.setColor(WalletActivity.this.getThemedColor(Theme.key_windowBackgroundWhite));
                    solidBackground.setBounds(0, 0, getWidth(), totalHeight);
                    solidBackground.setAlpha((int) (255 * getMetadata().getTotalVisibility()));
                    solidBackground.draw(canvas);
                }
                super.dispatchDraw(canvas);
            }
        };
        walletTopPanel.setDefaultRadiusDp(22);
        // When the panel's height changes and the list is at its very top, the list is pinned back
        // to offset 0, so the growing panel pushes content down instead of being partly scrolled
        // off.
        walletTopPanel.setOnAnimatedHeightChangedListener(() -> {
            walletTopPanelContainer.post(() -> {
                // The post may run after the view tree has been torn down, so detached containers
                // are skipped.
                if (!walletTopPanelContainer.isAttachedToWindow()) return;
                if (!listView.canScrollVertically(-1)) {
                    listView.layoutManager.scrollToPositionWithOffset(0, 0);
                }
                walletTopPanelContainer.requestLayout();
            });
        });
        waltButtonText = new TextView(context);
        waltButtonText.setText(LocaleController.getString(R.string.WalletWaltFunds));
        // createWalletNoticeRow adds each row to walletTopPanel, so the three rows stack in
        // creation order: walt funds, old wallets, then gram earnings.
        waltButton = createWalletNoticeRow(waltButtonText, () -> {
            Browser.openUrl(getContext(), GramWallet.getInstance(currentAccount).getWaltUrl());
        });
        oldWalletsButtonText = new TextView(context);
        oldWalletsButton = createWalletNoticeRow(oldWalletsButtonText, () -> openKeysBackup());
        gramEarningsButtonText = new TextView(context);
        gramEarningsButton = createWalletNoticeRow(gramEarningsButtonText, () -> {
            presentFragment(new TONIntroActivity());
        });
        walletTopPanelContainer.addView(walletTopPanel, LayoutHelper.createFrame(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT));
        // Terms of service footer, pinned to the bottom of the content view.
        tosText = new LinkSpanDrawable.LinksTextView(context);
        // The terms text starts hidden and transparent; updateTermsVisibility fades it in only
        // when intro cells show and the list is at its bottom.
        termsVisible = false;
        tosText.setAlpha(0);
        ThemeBind.textColor(tosText, Theme.key_windowBackgroundWhiteGrayText2, resourceProvider);
        tosText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13);
        tosText.setGravity(Gravity.CENTER);
        tosText.setText(themedSingleLink(LocaleController.getString(R.string.WalletTermsOfService), Theme.key_chat_messageLinkIn, resourceProvider, () -> Browser.openUrlInSystemBrowser(context, LocaleController.getString(R.string.TermsOfServiceUrl))));
        tosText.setVisibility(View.INVISIBLE);
        // The footer is attached only when super's content view is a FrameLayout; otherwise no
        // terms text is shown on screen.
        if (contentView instanceof FrameLayout)
            ((FrameLayout) contentView).addView(tosText, LayoutHelper.createFrame(
                    FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT,
                    Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 12, 0, 12, 24));
        // Spacer as tall as the wrapped terms text plus its margins.
        tosSpacer = new View(context) {
            @Override
            protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
                int width = MeasureSpec.getSize(widthMeasureSpec);
                // Mirror the real tosText's available text width (it reserves 12dp side margins)
                // so its measured wrapped height matches.
                tosText.measure(MeasureSpec.makeMeasureSpec(Math.max(0, width - dp(24)), MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
                // The spacer is the text's wrapped height plus 36dp; because it measures tosText
                // itself, it works even while the text is invisible.
                setMeasuredDimension(width, tosText.getMeasuredHeight() + dp(36));
            }
        };
        // The spacer is only blank room, so it is kept out of the accessibility tree.
        tosSpacer.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        protectAccountContainer = new FrameLayout(context);
        protectAccountButton = new FrameLayout(context);
        // The pressed color is the white background blended with the list selector; ThemeBind
        // reapplies both colors on theme change.
        ThemeBind.selectorBackground(protectAccountButton,
                Theme.createRadSelectorDrawable(getThemedColor(Theme.key_windowBackgroundWhite), Theme.blendOver(getThemedColor(Theme.key_windowBackgroundWhite), getThemedColor(Theme.key_listSelector)), 16, 16),
                ThemeBind.of(Theme.key_windowBackgroundWhite),
                ThemeBind.blendOver(Theme.key_windowBackgroundWhite, Theme.key_listSelector), getResourceProvider());
        protectAccountContainer.addView(protectAccountButton, LayoutHelper.createFrame(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.FILL_HORIZONTAL, 12, 0, 12, 12));
        ImageView protectAccountIcon = new ImageView(context);
        float iconRadius = AndroidUtilities.dpf2(10);
        ShapeDrawable protectAccountIconBackground = new ShapeDrawable(new RoundRectShape(new float[]{iconRadius, iconRadius, iconRadius, iconRadius, iconRadius, iconRadius, iconRadius, iconRadius}, null, null));
        // The gradient is rebuilt on each resize, so it always spans the icon's actual height.
        protectAccountIconBackground.setShaderFactory(new ShapeDrawable.ShaderFactory() {
            @Override
            public Shader resize(int width, int height) {
                IconBackgroundColors colors = IconBackgroundColors.RED;
                return new LinearGradient(0, 0, 0, height, colors.top, colors.bottom, Shader.TileMode.CLAMP);
            }
        });
        protectAccountIcon.setBackground(protectAccountIconBackground);
        protectAccountIcon.setScaleType(ImageView.ScaleType.CENTER);
        protectAccountIcon.setImageResource(R.drawable.wallet_protect);
        protectAccountButton.addView(protectAccountIcon, LayoutHelper.createFrame(28, 28, Gravity.LEFT | Gravity.CENTER_VERTICAL, 14, 11, 16, 11));
        TextView protectAccountText = new TextView(context);
        ThemeBind.textColor(protectAccountText, Theme.key_text_RedBold, resourceProvider);
        protectAccountText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
        protectAccountText.setText(LocaleController.getString(R.string.WalletProtectAccount));
        protectAccountButton.addView(protectAccountText, LayoutHelper.createFrame(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.LEFT | Gravity.CENTER_VERTICAL, 58, 0, 32, 0));
        // Opens two-step verification setup; password changes come back through
        // didSetOrRemoveTwoStepPassword, which hides this row once a password exists.
        protectAccountButton.setOnClickListener(v -> presentFragment(new TwoStepVerificationSetupActivity(6, null)));
        ScaleStateListAnimator.apply(protectAccountButton, 0.02f, 1.2f);

        actionBarBalance = new FrameLayout(context);
        actionBarBalance.setClipChildren(false);
        actionBarBalance.setClipToPadding(false);
        actionBar.addView(actionBarBalance, LayoutHelper.createFrame(
            LayoutHelper.MATCH_PARENT, 56,
            Gravity.BOTTOM | Gravity.FILL_HORIZONTAL, 64, 0, 96, 0));
        // A 1px view at the left edge and vertical center of actionBarBalance; its window location
        // gives the left edge and the vertical center used by the balance projection.
        actionBarBalanceAnchor = new View(context);
        actionBarBalance.addView(actionBarBalanceAnchor, LayoutHelper.createFrame(1, 1, Gravity.LEFT | Gravity.CENTER_VERTICAL));

        // Resets the state a previous view tree may have left, so the new overlay starts with the
        // balance on the card.
        balanceInOverlay = false;
        balanceReturningToCard = false;
        balanceCardBounds.setEmpty();
        balanceDrawTransform.reset();
        // Recomputes the overlay transform before every frame while the balance is projected.
        balanceOverlay = new FrameLayout(context) {
            private final ViewTreeObserver.OnPreDrawListener updateProjection = this::projectBalanceOnPreDraw;

            private boolean projectBalanceOnPreDraw() {
                // Recomputing before each draw keeps the projection in step with the card's tilt
                // and gyroscope motion, which change without any scroll.
                if (balanceInOverlay || balanceReturningToCard) updateBalanceOverlayTransform();
                // While the balance returns to the card, the overlay redraws every frame until the
                // card reports its front content presented.
                if (balanceReturningToCard) invalidate();
                return true;
            }

            @Override
            protected void onAttachedToWindow() {
                super.onAttachedToWindow();
                // The pre-draw listener is tied to attachment, so a detached overlay stops
                // recomputing.
                getViewTreeObserver().addOnPreDrawListener(updateProjection);
            }

            @Override
            protected void onDetachedFromWindow() {
                getViewTreeObserver().removeOnPreDrawListener(updateProjection);
                super.onDetachedFromWindow();
            }

            @Override
            protected void dispatchDraw(Canvas canvas) {
                super.dispatchDraw(canvas);
                // While returning to the card, draw balanceLayout on top with the
                // overlay transform, faded by the card's alpha.
                if (balanceReturningToCard) {
                    // A hidden card gives alpha 0, so nothing is drawn for it.
                    float alpha = (card.getVisibility() == VISIBLE) ? card.getAlpha() : 0f;
                    if (alpha <= 0) return;
                    // An offscreen alpha layer is used only when partly transparent; at full
                    // opacity a plain save is enough.
                    int saveCount = alpha < 1f
                            ? canvas.saveLayerAlpha(0, 0, getWidth(), getHeight(), (int) (255 * alpha))
                            : canvas.save();
                    canvas.concat(balanceDrawTransform);
                    // balanceLayout has been laid back out at its card position, so it is shifted
                    // back to the origin first; the matrix maps the rectangle from (0,0) to its
                    // width and height.
                    canvas.translate(-balanceLayout.getLeft(), -balanceLayout.getTop());
                    // Draws balanceLayout, which now belongs to the card again, once more on top
                    // of the overlay through the last transform.
                    super.drawChild(canvas, balanceLayout, getDrawingTime());
                    canvas.restoreToCount(saveCount);
                }
            }

            @Override
            protected boolean drawChild(Canvas canvas, View child, long drawingTime) {
                // In the overlay, balanceLayout is laid out at (0,0) with its card size, so the
                // matrix alone places and distorts it.
                if (child == balanceLayout && balanceInOverlay) {
                    int saveCount = canvas.save();
                    canvas.concat(balanceDrawTransform);
                    boolean result = super.drawChild(canvas, child, drawingTime);
                    canvas.restoreToCount(saveCount);
                    return result;
                }
                return super.drawChild(canvas, child, drawingTime);
            }
        };
        balanceOverlay.setClipChildren(false);
        balanceOverlay.setClipToPadding(false);

        card = new WalletCardComponent(context) {
            @Override
            public void setStickerStyle(float[] hsv) {
                super.setStickerStyle(hsv);
                // A new sticker style changes the card's colors, so the balance colors at the
                // current progress and the button tones are derived again.
                WalletActivity.this.updateBalanceTransitionColors(WalletActivity.this.balanceTransitionProgress);
                WalletActivity.this.updateButtonColors(hsv);
            }
            @Override
            protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
                // Measure at natural height; if taller than maxCardHeight, shrink the
                // content width proportionally so the card fits.
                int measureH = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
                // Example: with maxCardHeight 600 and a natural height of 800, vertical padding 40
                // and horizontal padding 32 at width 400, the scale is 560/760 ≈ 0.737 and the
                // second measure uses 32 + 368 × 0.737 ≈ 303 for the width.
                super.onMeasure(widthMeasureSpec, measureH);
                if (maxCardHeight > 0 && getMeasuredHeight() > maxCardHeight) {
                    int hPad = getPaddingLeft() + getPaddingRight();
                    int vPad = getPaddingTop() + getPaddingBottom();
                    // The max calls keep the scale at or above 0 and the divisor at least 1 even
                    // when the padding exceeds the height.
                    float scale = (float) Math.max(0, maxCardHeight - vPad) / Math.max(1, getMeasuredHeight() - vPad);
                    int scaledW = hPad + (int) ((getMeasuredWidth() - hPad) * scale);
                    super.onMeasure(MeasureSpec.makeMeasureSpec(scaledW, MeasureSpec.EXACTLY), measureH);
                }
            }
        };
        card.setDiamondOnCard(true);
        // Tapping the card opens the receive sheet with the QR code.
        card.setCardOnClickListener(v -> openWalletQRAlert(getContext(), currentAccount, getResourceProvider()));
        // The edge-effect listener drives card tilt from overscroll; stopCardOverscrollTracking
        // removes it.
        listView.addEdgeEffectListener(cardOverscrollListener);
        // Measures the real card at the width offered and with unconstrained height, so the
        // placeholder row reserves exactly the card's height, including any shrink from
        // maxCardHeight.
        cardShadowView = new View(context) {
            @Override
            protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
                card.measure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
                setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), card.getMeasuredHeight());
            }
        };
        cardShadowView.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        // Hosts the card; re-positions the balance whenever the card's list item moves or resizes.
        cardLayer = new FrameLayout(context) {
            private float lastCardY;
            private int lastCardHeight;
            private View lastCardItem;
            private final ViewTreeObserver.OnPreDrawListener updateCardPosition = this::updateCardPositionOnPreDraw;

            @Override
            protected void onAttachedToWindow() {
                super.onAttachedToWindow();
                // onPreDraw runs after layout and scroll, so the card item's position is current here.
                getViewTreeObserver().addOnPreDrawListener(updateCardPosition);
            }

            @Override
            protected void onDetachedFromWindow() {
                getViewTreeObserver().removeOnPreDrawListener(updateCardPosition);
                super.onDetachedFromWindow();
            }

            // Runs on every frame; it also updates the terms footer, and repositions the balance
            // only when the card row, its y or its height has changed since the last frame.
            private boolean updateCardPositionOnPreDraw() {
                updateTermsVisibility();
                View item = listView.layoutManager.findViewByPosition(cardItemPosition);
                // When the card row is recycled away, y and height count as 0, so the first frame
                // after it disappears still repositions the card once.
                float y = item == null ? 0 : item.getY();
                int h = item == null ? 0 : item.getHeight();
                if (item != lastCardItem || y != lastCardY || h != lastCardHeight) {
                    lastCardItem = item;
                    lastCardY = y;
                    lastCardHeight = h;
                    updateBalancePosition();
                }
                return true;
            }
            @Override
            protected void onLayout(boolean changed, int l, int t, int r, int b) {
                super.onLayout(changed, l, t, r, b);
                // Size changes of the layer itself also move the card, since its translation is
                // computed relative to cardLayer.
                updateBalancePosition();
            }
        };
        cardLayer.setClipChildren(false);
        cardLayer.setClipToPadding(false);
        cardLayer.addView(card, LayoutHelper.createFrame(
                LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT));
        // Added after the list, so the card draws above the rows while its placeholder scrolls
        // underneath.
        nestedRoot.addView(cardLayer, LayoutHelper.createFrame(-1, -1));
        listView.setClipChildren(false);
        listView.setClipToPadding(false);
        balanceLayout = card.getBalanceLayout();
        balanceView = card.getBalanceView();
        usdBalanceView = card.getUsdBalanceView();
        // The cardholder line shows the current user's name in upper case.
        String cardholderName = UserObject.getUserName(getUserConfig().getCurrentUser()).toUpperCase();
        card.setCardHolder(cardholderName);
        searchButtonsCollapse = 0f;
        buttonsContainer = new LinearLayout(context) {
            @Override
            protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                // The container shrinks with the search collapse; for example, a measured 60px at
                // collapse 0.5 becomes 30px.
                int h = Math.round(getMeasuredHeight() * (1f - searchButtonsCollapse));
                setMeasuredDimension(getMeasuredWidth(), h);
            }
        };
        buttonsContainer.setOrientation(LinearLayout.HORIZONTAL);
        // 16dp side padding and 12dp below; the two buttons split the width equally with 4dp on
        // each side of the gap.
        buttonsContainer.setPadding(dp(16), 0, dp(16), dp(12));
        addFundsButton = new ButtonWithCounterView(context, resourceProvider).setRound();
        addFundsButton.setText(LocaleController.getString(R.string.WalletAddFunds));
        buttonsContainer.addView(addFundsButton, LayoutHelper.createLinear(0, 48, 1f, 0, 0, 4, 0));
        addFundsButton.setOnClickListener(v -> openQrAlert(v));
        sendButton = new ButtonWithCounterView(context, resourceProvider).setRound();
        sendButton.setText(LocaleController.getString(R.string.WalletSend));
        // Initial state only; update() sets it again from isReady and canSend whenever the wallet
        // changes.
        sendButton.setEnabled(GramWallet.getInstance(currentAccount).canSend());
        sendButton.setOnClickListener(v -> {
            final GramWallet gramWallet = GramWallet.getInstance(currentAccount);
            // The loading state doubles as a guard, so repeated taps during the backup check start
            // only one request.
            if (sendButton.isLoading()) return;
            sendButton.setLoading(true);
            // The wallet first checks that the secret phrase is backed up locally; onSendResult
            // decides where to go from the returned error.
            gramWallet.makeSureSecretPhraseBackedUpLocally(false, false,
                    (Utilities.Callback<String>) error -> onSendResult(gramWallet, error));
        });
        buttonsContainer.addView(sendButton, LayoutHelper.createLinear(0, 48, 1f, 4, 0, 0, 0));
        // Initial tones come from the card's current sticker style; later changes arrive through
        // setStickerStyle.
        updateButtonColors(card.getStickerStyle());
        transactionsList = GramWallet.getInstance(currentAccount).getTransactions();

        listView.setDescendantFocusability(ViewGroup.FOCUS_BEFORE_DESCENDANTS);

        // Gift stickers layer spanning the whole screen, above the list and the card.
        giftStickers = new WalletGiftStickers(this, card, new WalletGiftStickers.Host() {
            // A 0 duration keeps the floating card up until the drag ends; onDragFinished then
            // schedules the hide.
            @Override public void bringCard() { showCardForStickers(0); }
            @Override public void showCardFor(long documentId) { showCardForStickers(documentId); }
            // The stickers see the card as shown when it is floating or when its row is visible
            // and less than half collapsed.
            @Override public boolean isCardShown() {
                return cardFloatTarget > 0f || WalletActivity.this.isCardOnScreen();
            }
            @Override public void onDragFinished() {
                // A card shown for the stickers hides again shortly after the drag ends.
                if (cardFloatTarget > 0f) {
                    AndroidUtilities.cancelRunOnUIThread(hideCardFloat);
                    // The hide runs 1650ms after the drag ends; any earlier scheduled hide is
                    // cancelled first.
                    AndroidUtilities.runOnUIThread(hideCardFloat, 1650);
                }
            }
            @Override public void cancelChildTouches() { nestedRoot.cancelChildTouches(); }
        });
        // Added last, so the sticker layer covers the list and the card and sees touches first
        // through WalletNestedLayout.
        nestedRoot.addView(giftStickers, LayoutHelper.createFrame(-1, -1));
        createHistoryLayout(context);
        listView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                // Any drag of the main list closes the search keyboard.
                if (newState == RecyclerView.SCROLL_STATE_DRAGGING && historySearchTabs != null) {
                    historySearchTabs.dismissKeyboard();
                }
            }
            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                // Only real user drags that move mark a snap as pending; programmatic scrolls do
                // not.
                if (dy != 0 && recyclerView.getScrollState() == RecyclerView.SCROLL_STATE_DRAGGING && headerSnapHelper != null)
                    headerSnapHelper.onUserScroll();
                // Each scroll step moves the card, since the card is not inside the list.
                updateBalancePosition();
            }
        });
        listView.adapter.setApplyBackground(false);
        listView.adapter.update(false);
        // The new snap helper attaches to the new list; the old one was detached at the start of
        // createView.
        headerSnapHelper = new WalletHeaderSnapHelper();
        headerSnapHelper.attachToRecyclerView(listView);
        update();
        // Starts fetching the first page of transactions; results arrive as
        // walletTransactionsUpdate.
        transactionsList.load();
        // The overlay attaches to the action bar only after posting, when the action bar sits in
        // its parent container.
        actionBar.post(() -> attachBalanceOverlay());
        listView.post(() -> updateBalancePosition());
        return fragmentView;
    }
    private static final int CARD_FLOAT_IN_DURATION = 260;
    private static final int CARD_FLOAT_OUT_DURATION = 120;

    /**
     * Rebuilds the currency list from scratch each time; until rates exist it shows three skeleton
     * rows, and callers run it again once rates load.
     */
    public final void fillCurrencyMenu(LinearLayout items, GramWallet wallet, ItemOptions options) {
        items.removeAllViews();
        String currency = wallet.currencies.getCurrency();
        TL_wallet.currencyRates currencies = wallet.currencies.getCurrencies();
        if (currencies == null) {
            for (int i = 0; i < 3; ++i) {
                FlickerLoadingView skeleton = new FlickerLoadingView(getContext(), getResourceProvider());
                skeleton.setIsSingleCell(true);
                skeleton.setViewType(31);
                items.addView(skeleton, LayoutHelper.createLinear(200, -2));
            }
        } else {
            Utilities.Callback<TL_wallet.currencyRate> fill = rate -> {
                if (rate == null)
                    return;
                ActionBarMenuSubItem i = new ActionBarMenuSubItem(getContext(), 2, false, false, resourceProvider);
                i.setPadding(AndroidUtilities.dp(18), 0, AndroidUtilities.dp(18), 0);
                i.setText(rate.currency);
                // A translated title is shown when present, otherwise the plain one.
                i.setSubtext(!TextUtils.isEmpty(rate.translatedTitle) ? rate.translatedTitle : rate.title);
                boolean checked = TextUtils.equals(currency, rate.currency);
                // The checked row gets 42dp right padding so its subtitle does not run under the
                // check mark.
                i.subtextView.setPadding(0, 0, AndroidUtilities.dp(checked ? 42 : 0), 0);
                i.setChecked(checked);
                // Choosing a currency stores it and closes the whole popup, including the main
                // page.
                i.setOnClickListener(v -> {
                    wallet.currencies.setCurrency(rate.currency);
                    options.dismiss();
                });
                items.addView(i, LayoutHelper.createLinear(200, -2));
            };

            // suggested currencies first, then the remaining rates
            ArrayList<TL_wallet.currencyRate> hintCurrencies = wallet.currencies.getHintCurrencies();
            // Suggested currencies are listed first; the set drops duplicates and makes the full
            // list skip them. Example: hints USD and EUR with rates USD, EUR and GBP give USD,
            // EUR, a gap, then GBP.
            HashSet<String> set = new HashSet<>();
            for (int i = 0; i < hintCurrencies.size(); ++i) {
                TL_wallet.currencyRate rate = hintCurrencies.get(i);
                if (rate == null || !set.add(rate.currency))
                    continue;
                fill.run(rate);
            }
            // The gap is added when any suggestion was listed and the rate list is not empty.
            if (!set.isEmpty() && !currencies.rates.isEmpty()) {
                ActionBarPopupWindow.GapView gap = new ActionBarPopupWindow.GapView(getContext(), resourceProvider);
                items.addView(gap, LayoutHelper.createLinear(-1, 8));
            }

            for (int i = 0; i < currencies.rates.size(); ++i) {
                TL_wallet.currencyRate rate = currencies.rates.get(i);
                if (rate == null || set.contains(rate.currency))
                    continue;
                fill.run(rate);
            }
        }
    }

    public final void openPasscodeFromMenu(ItemOptions menu) {
        // The popup is dismissed before the new screen is pushed, so it is not left floating over
        // it.
        menu.dismiss();
        presentFragment(PasscodeActivity.determineOpenFragment());
    }

    public final void openKeysBackupFromMenu(ItemOptions menu) {
        menu.dismiss();
        presentFragment(new WalletKeysBackupFragment());
    }

    public final void openTonConnectSessionsFromMenu(ItemOptions menu) {
        menu.dismiss();
        presentFragment(new WalletTonConnectSessionsFragment());
    }

    public final void openHowItWorksFromMenu(ItemOptions menu) {
        menu.dismiss();
        openWalletHowItWorksAlert(getContext(), getResourceProvider());
    }

    public final void removeUpdateRunnable(Runnable runnable) {
        updateRunnables.remove(runnable);
    }

    public final void openKeysBackup() {
        presentFragment(new WalletKeysBackupFragment());
    }

    public final void openQrAlert(View view) {
        openWalletQRAlert(getContext(), currentAccount, getResourceProvider());
    }

    /**
     * "NO_LOCAL_BACKUP" leads to importing the phrase, matched against this wallet's public key;
     * any other error is shown as a bulletin, and no error opens the send flow.
     */
    public final void onSendResult(GramWallet wallet, String error) {
        sendButton.setLoading(false);
        if ("NO_LOCAL_BACKUP".equalsIgnoreCase(error)) {
            presentFragment(new WalletImportFragment().setMatchPublicKey(wallet.getPublicKey()));
            return;
        }
        if (error != null) {
            BulletinFactory.of(this).showForError(error);
        } else {
            presentFragment(new WalletSendSelectSender());
        }
    }

    public final void hideCard() {
        animateCardFloat(false);
    }

    /**
     * The card counts as on screen when its row is laid out, less than half collapsed and its
     * bottom is below the list's top padding.
     */
    public final boolean isCardOnScreen() {
        if (listView == null)
            return false;
        View v = listView.layoutManager.findViewByPosition(cardItemPosition);
        return v != null && cardCollapseProgress < 0.5f && v.getBottom() > listView.getPaddingTop();
    }

    /**
     * Either floats the card under the action bar, when it is already floating or off screen, or
     * scrolls the list so its row is fully visible. A positive duration schedules the hide for
     * that duration plus the 260ms entry time; for example, 1000 hides it after 1260ms.
     */
    public final void showCardForStickers(long durationOnOtherPagesMs) {
        if (listView == null)
            return;

        if (historySearchTabs != null) {
            historySearchTabs.dismissKeyboard();
        }

        if (cardFloatTarget > 0f || !isCardOnScreen()) {
            listView.stopScroll();
            animateCardFloat(true);
            AndroidUtilities.cancelRunOnUIThread(hideCardFloat);
            if (durationOnOtherPagesMs > 0) {
                AndroidUtilities.runOnUIThread(hideCardFloat, durationOnOtherPagesMs + CARD_FLOAT_IN_DURATION);
            }
            return;
        }

        View v = listView.layoutManager.findViewByPosition(cardItemPosition);
        // A negative value means the row's top is above the padding, so the list scrolls back up
        // by exactly that much; a row already fully visible is left alone.
        int scrollY = Math.round(v.getTop() - listView.getPaddingTop());
        listView.stopScroll();
        if (scrollY < 0) {
            listView.smoothScrollBy(0, scrollY, CubicBezierInterpolator.EASE_OUT_QUINT);
        }
    }

    /**
     * Does nothing when the target is unchanged, and starts from the current cardFloat, so
     * reversing mid-animation does not jump. Each frame calls updateBalancePosition, which does
     * the actual placement.
     */
    public final void animateCardFloat(boolean in) {
        AndroidUtilities.cancelRunOnUIThread(hideCardFloat);
        float target = in ? 1f : 0f;
        if (cardFloatTarget == target)
            return;

        cardFloatTarget = target;
        if (cardFloatAnimator != null) {
            cardFloatAnimator.cancel();
        }
        // Runs before the animator starts, so the new target affects placement immediately;
        // titleProgress reads cardFloatTarget.
        updateBalancePosition();
        cardFloatAnimator = ValueAnimator.ofFloat(cardFloat, target);
        cardFloatAnimator.setDuration(in ? CARD_FLOAT_IN_DURATION : CARD_FLOAT_OUT_DURATION);
        cardFloatAnimator.setInterpolator(in ? new CubicBezierInterpolator(.05, .7, .1, 1.0) : new CubicBezierInterpolator(.4, 0.0, .2, 1.0));
        cardFloatAnimator.addUpdateListener(a -> {
            cardFloat = (float) a.getAnimatedValue();
            updateBalancePosition();
        });
        cardFloatAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // Only the animator that is still current clears the field; a replaced animator's
                // late end is ignored.
                if (cardFloatAnimator == animation) {
                    cardFloatAnimator = null;
                }
            }
        });
        cardFloatAnimator.start();
    }

    /**
     * Ends floating at once. The field is nulled before cancel so the end listener's identity
     * check leaves it alone, and both values drop to 0 so the next placement follows the list
     * again.
     */
    public final void finishCardFloat() {
        AndroidUtilities.cancelRunOnUIThread(hideCardFloat);
        if (cardFloatAnimator != null) {
            ValueAnimator a = cardFloatAnimator;
            cardFloatAnimator = null;
            a.cancel();
        }
        cardFloat = 0f;
        cardFloatTarget = 0f;
    }

    /**
     * Each edge-effect distance is scaled by 40 and capped at 10 degrees, top negative and bottom
     * positive. Example: a top distance of 0.1 gives -4. The transition adds max(0, -10 + 90·√p +
     * 10·p), which is 0 at p = 0, 37.5 at p = 0.25 and 90 at p = 1.
     */
    public final void updateCardTilt() {
        if (listView == null || card == null)
            return;

        float topOverscroll = listView.getEdgeEffectDistance(1) * 40f;
        float bottomOverscroll = listView.getEdgeEffectDistance(3) * 40f;
        float tilt = -Math.min(10f, topOverscroll) + Math.min(10f, bottomOverscroll);
        tilt += Math.max(0f, -10f + (float) Math.sqrt(Utilities.clamp01(balanceTransitionProgress)) * 90f + balanceTransitionProgress * 10f);
        card.setAdditionalTilt(tilt);
        // The gyroscope weight falls as 1 − p^0.33; for example p = 0.125 gives 0.5, so the card
        // stops following the device as it collapses.
        card.setUseGyroscope(1f - (float) Math.pow(balanceTransitionProgress, .33f));
    }

    /**
     * Clears the flag first, so a queued tilt run stops reposting itself, then resets the tilt to
     * flat.
     */
    public final void stopCardOverscrollTracking() {
        topOverscrollVisible = false;
        if (listView != null) {
            listView.removeEdgeEffectListener(cardOverscrollListener);
            listView.removeCallbacks(updateCardOverscrollTilt);
        }
        if (card != null) {
            card.setAdditionalTilt(0f);
        }
    }

    /**
     * Builds the history area: a tabs strip with search above a pager of up to two cached lists.
     * The collectibles page exists only while hasCollectibles is true.
     */
    public final void createHistoryLayout(Context context) {
        collectibleQuery = "";

        historyLayout = new LinearLayout(context) {
            @Override
            public void dispatchSetPressed(boolean pressed) {}
        };
        historyLayout.setOrientation(LinearLayout.VERTICAL);

        ThemeBind.backgroundColor(historyLayout, Theme.key_windowBackgroundGray, getResourceProvider());

        historyPager = new ViewPagerFixed(context, resourceProvider) {
            @Override
            public void onTabPageSelected(int position) {
                WalletActivity.this.tab = position;
                if (position != 1 && historySearchTabs != null) {
                    historySearchTabs.setOpen(false);
                }
                if (position == 1) {
                    historyPager.post(() -> loadMoreNfts());
                }
            }

            @Override
            public void onTabAnimationUpdate(boolean manual) {
                // Each tab animation step reapplies the search button state and wakes the sticker
                // hint.
                updateSearchButtonVisibility();
                if (giftStickers != null) {
                    giftStickers.wakeHint();
                }
            }

            @Override
            public int tabMarginDp() {
                return 12;
            }
        };
        historyPager.setAllowDisallowInterceptTouch(false);
        historyPager.setAdapter(new ViewPagerFixed.Adapter() {
            @Override
            public int getItemCount() {
                // Without collectibles the pager has only the transactions page.
                return hasCollectibles ? 2 : 1;
            }

            @Override
            public CharSequence getItemTitle(int position) {
                return LocaleController.getString(position == 0 ? R.string.WalletTransactions : R.string.WalletCollectibles);
            }

            @Override
            public View createView(int viewType) {
                // View type equals position (see getItemViewType), so each page reuses its cached
                // list instead of creating another.
                if (historyLists[viewType] != null)
                    return historyLists[viewType];

                // Span count 3 gives the collectibles page a grid, while -1 leaves the
                // transactions page a plain list; both pages share this screen's click handlers.
                UniversalRecyclerView list = new UniversalRecyclerView(context, currentAccount, classGuid, false,
                    (items, adapter) -> {
                        if (viewType == 0) {
                            fillTransactions(items, adapter);
                        } else {
                            fillCollectibles(items, adapter);
                        }
                    },
                    WalletActivity.this::onClick,
                    WalletActivity.this::onLongClick,
                    resourceProvider,
                    viewType == 1 ? 3 : -1,
                    1
                ) {
                    @Override
                    public boolean shouldClipChildToSection(View view) {
                        // A raised TransactionCell is allowed to draw outside its section's clip;
                        // all other cells stay clipped.
                        return !(view instanceof TransactionCell) || !((TransactionCell) view).isRaised();
                    }
                };
                if (viewType == 1) {
                    list.setPadding(AndroidUtilities.dp(9), AndroidUtilities.dp(4), AndroidUtilities.dp(9), AndroidUtilities.dp(12));
                }
                list.setFocusableInTouchMode(false);
                list.setClipChildren(false);
                list.setClipToPadding(false);
                if (viewType == 0) {
                    list.setSections();
                } else {
                    list.setSelectorType(9);
                    list.setSelectorDrawableColor(0);
                }
                list.adapter.setApplyBackground(false);
                list.addOnScrollListener(new androidx.recyclerview.widget.RecyclerView.OnScrollListener() {
                    @Override
                    public void onScrollStateChanged(androidx.recyclerview.widget.RecyclerView rv, int newState) {
                        if (newState == androidx.recyclerview.widget.RecyclerView.SCROLL_STATE_DRAGGING && historySearchTabs != null) {
                            historySearchTabs.dismissKeyboard();
                        }
                    }

                    @Override
                    public void onScrolled(androidx.recyclerview.widget.RecyclerView rv, int dx, int dy) {
                        // Any scroll of a page triggers its pagination check; the collectibles
                        // check is posted so it sees the laid-out state.
                        if (viewType == 0) {
                            loadMoreTransactions();
                        } else {
                            rv.post(() -> loadMoreNfts());
                        }
                    }
                });
                historyLists[viewType] = list;
                return list;
            }

            @Override
            public void bindView(View view, int position, int viewType) {
                // Binding refreshes the page without animation and keeps it at the top if it was
                // not scrolled.
                updateHistoryPage((UniversalRecyclerView) view, false);
            }

            @Override
            public int getItemViewType(int position) {
                return position;
            }
        });

        historyTabs = historyPager.createTabsView(true, -2);
        historyTabs.setColors(
            Theme.key_windowBackgroundWhiteGrayText2,
            Theme.key_windowBackgroundWhiteBlackText,
            Theme.key_windowBackgroundWhiteGrayText2,
            Theme.key_listSelector,
            Theme.key_windowBackgroundWhite
        );
        ThemeBind.fillBackground(
            historyTabs,
            Theme.createRoundRectDrawable(AndroidUtilities.dp(20), getThemedColor(Theme.key_windowBackgroundWhite)),
            ThemeBind.of(Theme.key_windowBackgroundWhite),
            getResourceProvider()
        );

        historyTabsContainer = new FrameLayout(context);
        historySearchTabs = new WalletSearchTabs(
            context,
            historyTabs,
            resourceProvider,
            opening -> {
                // The main buttons stop taking taps while search is open.
                addFundsButton.setClickable(!opening);
                sendButton.setClickable(!opening);

                if (opening) {
                    // Opening search always switches to the collectibles page and checks for more
                    // items to load.
                    tab = 1;
                    historyPager.setPosition(1);
                    historyPager.post(() -> loadMoreNfts());
                }
            },
            query -> {
                // The query is normalized once here; fillCollectibles compares it with names
                // lowercased the same way.
                collectibleQuery = query.trim().toLowerCase(Locale.ROOT);
                UniversalRecyclerView list = historyLists[1];
                if (list != null) {
                    updateHistoryPage(list, true);
                    historyLists[1].scrollToPosition(0);
                    historyLists[1].post(() -> loadMoreNfts());
                }
            },
            this::setSearchButtonsCollapse
        );
        historyTabsContainer.addView(historySearchTabs, LayoutHelper.createFrame(-1, 40, Gravity.TOP, 16, 0, 16, 0));

        historyPager.setPosition(tab);
        updateSearchButtonVisibility();

        // The -6dp bottom margin overlaps the tabs strip slightly with the pager below it.
        historyLayout.addView(historyTabsContainer, LayoutHelper.createLinear(-1, 52, 0f, 0f, 0f, -6f));
        historyLayout.addView(historyPager, LayoutHelper.createLinear(-1, 0, 1f));

        // Applies the current collectibles state to the new tabs without animation, since the
        // layout is not yet attached.
        setHasCollectibles(hasCollectibles);
        if (nftsList != null) {
            giftStickers.sync(nftsList);
        }
    }

    public final void updateSearchButtonVisibility() {
        if (historySearchTabs == null || historyPager == null)
            return;

        historySearchTabs.setButtonVisibility(0f);
    }

    /**
     * The buttons fade out by 60% collapse, while their height keeps shrinking to the end.
     * Example: progress 0.3 gives alpha 0.5 and scaleY 0.7 from the top edge. Any collapse above 0
     * hides them from accessibility.
     */
    public final void setSearchButtonsCollapse(float progress) {
        if (searchButtonsCollapse == progress)
            return;

        searchButtonsCollapse = progress;
        float buttonsAlpha = Math.max(0f, 1f - progress / 0.6f);
        for (int i = 0; i < buttonsContainer.getChildCount(); i++) {
            View child = buttonsContainer.getChildAt(i);
            child.setAlpha(buttonsAlpha);
            child.setPivotY(0f);
            child.setScaleY(1f - progress);
        }
        buttonsContainer.setImportantForAccessibility(progress == 0f ? View.IMPORTANT_FOR_ACCESSIBILITY_AUTO : View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS);
        // Triggers buttonsContainer.onMeasure, which shrinks the reported height by the same
        // progress.
        buttonsContainer.requestLayout();
    }

    @Override
    public boolean onBackPressed(boolean invoked) {
        if (scanOverlay != null) {
            if (invoked) {
                scanOverlay.close();
            }
            return false;
        } else if (historySearchTabs != null && historySearchTabs.isOpen()) {
            if (invoked) {
                historySearchTabs.setOpen(false);
            }
            return false;
        } else {
            return super.onBackPressed(invoked);
        }
    }

    /**
     * With no collectibles yet the request is stored, and onNftsChanged or the next createView
     * honors it once any arrive.
     */
    public void showCollectibles() {
        if (historySearchTabs != null) {
            historySearchTabs.setOpen(false);
        }
        if (!hasCollectibles) {
            pendingShowCollectibles = true;
            return;
        }

        pendingShowCollectibles = false;
        tab = 1;
        if (historyPager != null) {
            historyPager.setPosition(1);
        }
    }

    public void showTransactions() {
        pendingShowCollectibles = false;
        if (historySearchTabs != null) {
            historySearchTabs.setOpen(false);
        }
        tab = 0;
        if (historyPager != null) {
            historyPager.setPosition(0);
        }
    }
    /**
     * Whether the main list currently holds intro cells instead of the history area; fillItems
     * sets it, and comparing it with shouldShowLearnCells detects when the list must be rebuilt.
     */
    public boolean showingLearnCells;

    /**
     * Prepares the screen for a just-sent transaction. It shows the transactions page, scrolls the
     * main list to the top, rebuilds the page at once and scrolls to the row whose transaction or
     * its source matches tx.
     */
    public void prepareSendLanding(TL_wallet.walletTransaction tx) {
        showTransactions();
        updateHistory(false);

        if (listView != null) {
            listView.stopScroll();
            listView.layoutManager.scrollToPositionWithOffset(0, 0);
            UniversalRecyclerView list = historyLists[0];
            if (list != null) {
                list.stopScroll();
                list.adapter.update(false);
                for (int i = 0; i < list.adapter.getItemCount(); i++) {
                    UItem item = list.adapter.getItem(i);
                    if (item != null && item.object instanceof TL_wallet.walletTransaction) {
                        TL_wallet.walletTransaction t = (TL_wallet.walletTransaction) item.object;
                        if (
                                TransactionCell.Factory.sourceOf(t) == tx ||
                                GramWallet.transactionMatches(t, tx)
                        ) {
                            list.layoutManager.scrollToPositionWithOffset(i, 0);
                            break;
                        }
                    }
                }
            }
        }
    }

    /**
     * Only looks at rows currently laid out, so it returns null when the matching row is scrolled
     * off or not yet bound.
     */
    public TransactionCell findSendLanding(TL_wallet.walletTransaction tx) {
        ViewGroup list = historyLists[0];
        if (list == null) return null;
        for (int i = 0; i < list.getChildCount(); ++i) {
            View child = list.getChildAt(i);
            if (child instanceof TransactionCell) {
                final TransactionCell cell = (TransactionCell) child;
                if (cell.matches(tx)) return cell;
            }
        }
        return null;
    }

    /**
     * Stores the flag at once. When the history views exist, it grows or shrinks the tabs strip
     * over 250ms if the layout is attached and laid out, and otherwise jumps straight to the end
     * state. The main list is rebuilt when intro cells need to appear or go.
     */
    public final void setHasCollectibles(boolean hasCollectibles) {
        this.hasCollectibles = hasCollectibles;
        if (!hasCollectibles) {
            tab = 0;
        }
        if (historyPager == null || historyTabsContainer == null) {
            return;
        }
        if (!hasCollectibles) {
            historySearchTabs.setOpen(false);
            historyPager.setPosition(0);
        }
        updateSearchButtonVisibility();
        cancelHistoryTabsAnimation();
        final float targetVisibility = hasCollectibles ? 1f : 0f;
        final boolean canAnimate = historyLayout.isAttachedToWindow() && historyLayout.isLaidOut();
        if (hasCollectibles) {
            // Tabs are filled before the strip grows so they are present during the animation;
            // they are filled again once it ends.
            historyPager.fillTabs(false);
        }
        if (canAnimate && historyTabsVisibility != targetVisibility) {
            historyTabsContainer.setVisibility(View.VISIBLE);
            historyTabsAnimator = ValueAnimator.ofFloat(historyTabsVisibility, targetVisibility);
            historyTabsAnimator.setDuration(250);
            historyTabsAnimator.setInterpolator(CubicBezierInterpolator.EASE_OUT_QUINT);
            historyTabsAnimator.addUpdateListener(a -> setHistoryTabsVisibility((float) a.getAnimatedValue()));
            historyTabsAnimator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    // ignore the end of an animation that was replaced or cancelled
                    if (historyTabsAnimator != animation) {
                        return;
                    }
                    historyTabsAnimator = null;
                    setHistoryTabsVisibility(targetVisibility);
                    historyPager.fillTabs(false);
                }
            });
            historyTabsAnimator.start();
        } else {
            setHistoryTabsVisibility(targetVisibility);
            historyPager.fillTabs(false);
        }
        if (listView != null && showingLearnCells != shouldShowLearnCells()) {
            updateHistory(false);
        }
    }

    /**
     * The strip's height is 52dp times the visibility and its negative bottom margin is 6dp times
     * the visibility; at 0.5 that is 26dp and -3dp. It becomes GONE only at 0 with no animator
     * running.
     */
    public final void setHistoryTabsVisibility(float historyTabsVisibility) {
        this.historyTabsVisibility = historyTabsVisibility;
        historyTabsContainer.setVisibility(!(historyTabsVisibility > 0f) && historyTabsAnimator == null ? View.GONE : View.VISIBLE);
        historyTabsContainer.setAlpha(historyTabsVisibility);
        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) historyTabsContainer.getLayoutParams();
        layoutParams.height = Math.round(AndroidUtilities.dp(52) * historyTabsVisibility);
        layoutParams.bottomMargin = -Math.round(AndroidUtilities.dp(6) * historyTabsVisibility);
        historyTabsContainer.setLayoutParams(layoutParams);
    }

    /**
     * The field is nulled before cancel, so the animator's end listener sees a mismatch and does
     * not apply its final state.
     */
    public final void cancelHistoryTabsAnimation() {
        ValueAnimator animator = historyTabsAnimator;
        if (animator == null) {
            return;
        }
        historyTabsAnimator = null;
        animator.cancel();
    }

    /**
     * Intro cells show only when there are no collectibles and the transactions list has finished
     * loading, reached its end and found nothing.
     */
    public final boolean shouldShowLearnCells() {
        return !hasCollectibles && transactionsList != null && transactionsList.allTransactions.isEmpty()
                && !transactionsList.isLoading() && transactionsList.isEndReached();
    }

    /**
     * When the main list must switch between intro cells and the history area, every list stops
     * scrolling and the main list is rebuilt at its top. While history shows, both pages are
     * refreshed and their pagination checked.
     */
    public final void updateHistory(boolean animated) {
        final boolean shouldShowLearnCells = shouldShowLearnCells();
        if (listView != null && showingLearnCells != shouldShowLearnCells) {
            showingLearnCells = shouldShowLearnCells;
            listView.stopScroll();
            for (UniversalRecyclerView list : historyLists) {
                if (list != null) {
                    list.stopScroll();
                }
            }
            listView.adapter.update(false);
            listView.layoutManager.scrollToPositionWithOffset(0, 0);
            // Posted because the card row's position is only valid after the rebuilt list has been
            // laid out.
            listView.post(this::updateBalancePosition);
        }
        if (!shouldShowLearnCells) {
            for (UniversalRecyclerView list : historyLists) {
                if (list != null) {
                    updateHistoryPage(list, animated);
                }
            }
            if (historyLayout != null) {
                // Posted so the checks run after the refreshed rows are laid out, when
                // findLastVisibleItemPosition reflects the new items.
                historyLayout.post(this::loadMoreTransactions);
                historyLayout.post(this::loadMoreNfts);
            }
        }
    }

    public final void updateHistoryPage(UniversalRecyclerView list, boolean animated) {
        // Measured before the update; a page that was at its top is pinned back there after its
        // items change.
        final boolean wasScrolled = list.canScrollVertically(-1);
        list.adapter.update(animated);
        list.invalidateItemDecorations();
        if (!wasScrolled) {
            list.layoutManager.scrollToPositionWithOffset(0, 0);
        }
    }

    /**
     * Loads the next page when the last visible row is within 3 rows of the end; for example, with
     * 20 items a last visible position of 17 triggers it. Nothing happens while loading or after
     * the end is reached.
     */
    public final void loadMoreTransactions() {
        UniversalRecyclerView list = historyLists[0];
        if (list == null || !list.isAttachedToWindow()) {
            return;
        }
        if (transactionsList != null && !transactionsList.isLoading() && !transactionsList.isEndReached()
                && list.layoutManager.findLastVisibleItemPosition() >= list.adapter.getItemCount() - 3) {
            transactionsList.load();
        }
    }

    /**
     * The same 3-row rule as for transactions, but only while the collectibles page is selected
     * and the list has no error; the Retry row handles failed loads.
     */
    public final void loadMoreNfts() {
        UniversalRecyclerView list = historyLists[1];
        if (tab != 1 || list == null || !list.isAttachedToWindow()) {
            return;
        }
        if (nftsList != null && !nftsList.isLoading() && !nftsList.isEndReached() && nftsList.getError() == null
                && list.layoutManager.findLastVisibleItemPosition() >= list.adapter.getItemCount() - 3) {
            nftsList.load();
        }
    }

    /**
     * The history area sits in the last row of the main list, so it counts only when that row is
     * laid out and intro cells are not shown.
     */
    public final boolean hasAttachedHistoryPager() {
        if (showingLearnCells || historyLayout == null || !historyLayout.isAttachedToWindow()) {
            return false;
        }
        // the history pager is hosted by the last row of the main list
        ViewParent parent = historyLayout.getParent();
        return parent == listView.layoutManager.findViewByPosition(listView.adapter.getItemCount() - 1);
    }

    /**
     * Returns the visible page of the history pager, or null when the pager is not on screen;
     * nested scroll and snapping use it.
     */
    public final UniversalRecyclerView getCurrentHistoryList() {
        if (!hasAttachedHistoryPager()) {
            return null;
        }
        View view = historyPager == null ? null : historyPager.getCurrentView();
        if (view instanceof UniversalRecyclerView) {
            return (UniversalRecyclerView) view;
        }
        return null;
    }

    @Override
    public void onBeginSlide() {
        if (headerSnapHelper != null) {
            headerSnapHelper.cancelGesture();
        }
        if (listView != null) {
            listView.stopScroll();
        }
        UniversalRecyclerView currentHistoryList = getCurrentHistoryList();
        if (currentHistoryList != null) {
            currentHistoryList.stopScroll();
        }
        super.onBeginSlide();
    }

    /**
     * Opens the QR scanner only with a parent activity, no scanner already open and the scan item
     * present. Without camera permission it requests it with code 44, which
     * onRequestPermissionsResultFragment answers by calling this method again.
     */
    public final void openWalletQrScanner() {
        if (getParentActivity() == null || scanOverlay != null || scanItem == null) {
            return;
        }
        if (getParentActivity().checkSelfPermission("android.permission.CAMERA") != PackageManager.PERMISSION_GRANTED) {
            getParentActivity().requestPermissions(new String[]{"android.permission.CAMERA"}, 44);
            return;
        }
        // The first callback decides whether scanned text is a wallet link, the second handles an
        // accepted link, and the third clears scanOverlay when the scanner closes.
        scanOverlay = QrScanOverlay.open(this, scanItem,
                text -> isWalletQrLink(walletQrUri(text)),
                text -> {
                    Uri uri = walletQrUri(text);
                    String username = walletQrUsername(uri);
                    // A username link resolves to a user and opens amount entry for them; an
                    // unknown user shows the error bulletin.
                    if (username != null) {
                        resolveWalletQrUser(currentAccount, username, user -> {
                            // Resolution is asynchronous, so a screen closed in the meantime
                            // ignores the result.
                            if (isFinished) {
                                return;
                            }
                            if (user == null) {
                                showInvalidWalletQr();
                                return;
                            }
                            presentFragment(new WalletSendEnterAmount(user));
                        });
                        return;
                    }
                    // Other accepted links go to LinkManager; if it does not handle them, the
                    // error bulletin is shown.
                    if (getParentActivity() instanceof LaunchActivity
                            && new LinkManager((LaunchActivity) getParentActivity(), currentAccount, null, false).handle(uri)) {
                        return;
                    }
                    showInvalidWalletQr();
                },
                () -> scanOverlay = null);
    }

    /**
     * Matches the three host names case-insensitively; null gives false.
     */
    public static boolean isTelegramHost(String host) {
        return host != null && (
            "t.me".equalsIgnoreCase(host) ||
                "telegram.me".equalsIgnoreCase(host) ||
                "telegram.dog".equalsIgnoreCase(host)
        );
    }

    public static Uri walletQrUri(String text) {
        Uri uri = Uri.parse(text.trim());
        if (uri.getScheme() == null) {
            uri = Uri.parse("https://" + text.trim());
            if (!isTelegramHost(uri.getHost())) {
                uri = Uri.parse(text.trim());
            }
        }
        return uri;
    }

    /**
     * The ton and tc schemes are accepted outright. Http and https count only on a Telegram host
     * with exactly one path segment that is "sendgrams" or a valid username.
     */
    public static boolean isWalletQrLink(Uri uri) {
        String scheme = uri.getScheme();
        if ("ton".equalsIgnoreCase(scheme) || "tc".equalsIgnoreCase(scheme)) {
            return true;
        }
        if (!("https".equalsIgnoreCase(scheme) || "http".equalsIgnoreCase(scheme)) || !isTelegramHost(uri.getHost())) {
            return false;
        }
        List<String> path = uri.getPathSegments();
        return path.size() == 1 && ("sendgrams".equalsIgnoreCase(path.get(0)) || walletQrUsername(uri) != null);
    }

    /**
     * A username starts with a letter followed by 3 to 31 letters, digits or underscores, so 4 to
     * 32 characters in all; "sendgrams" is excluded.
     */
    public static String walletQrUsername(Uri uri) {
        if (!isTelegramHost(uri.getHost())) {
            return null;
        }
        List<String> path = uri.getPathSegments();
        if (path.size() != 1) {
            return null;
        }
        String username = path.get(0);
        if ("sendgrams".equalsIgnoreCase(username) || !username.matches("[a-zA-Z][a-zA-Z0-9_]{3,31}")) {
            return null;
        }
        return username;
    }

    /**
     * Only positive ids other than Long.MAX_VALUE are looked up as users; any other result,
     * including null, passes null to onDone.
     */
    public static void resolveWalletQrUser(int accountNum, String username, Utilities.Callback<TLRPC.User> onDone) {
        MessagesController.getInstance(accountNum).getUserNameResolver().resolve(username, resolvedDialogId -> {
            TLRPC.User resolvedUser = resolvedDialogId != null && resolvedDialogId > 0 && resolvedDialogId != Long.MAX_VALUE ? MessagesController.getInstance(accountNum).getUser(resolvedDialogId) : null;
            onDone.run(resolvedUser);
        });
    }

    @Override
    public void onPause() {
        super.onPause();
        // The scanner is closed and removed whenever the screen pauses, so the camera is not held
        // in the background.
        destroyScanOverlay();
    }

    public final void destroyScanOverlay() {
        if (scanOverlay != null) {
            scanOverlay.destroy();
            AndroidUtilities.removeFromParent(scanOverlay);
            scanOverlay = null;
        }
    }

    @Override
    public void onRequestPermissionsResultFragment(int requestCode, String[] permissions, int[] grantResults) {
        // Request code 44 matches the camera request in openWalletQrScanner. A grant reopens the
        // scanner; a denial offers the app's system settings page.
        if (requestCode == 44) {
            if (getParentActivity() == null) {
                return;
            }
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                openWalletQrScanner();
            } else {
                new AlertDialog.Builder(getParentActivity())
                        .setMessage(AndroidUtilities.replaceTags(LocaleController.getString(R.string.QRCodePermissionNoCameraWithHint)))
                        .setPositiveButton(LocaleController.getString(R.string.PermissionOpenSettings), (dialog, which) -> {
                            try {
                                Intent intent = new Intent("android.settings.APPLICATION_DETAILS_SETTINGS");
                                intent.setData(Uri.parse("package:" + ApplicationLoader.applicationContext.getPackageName()));
                                getParentActivity().startActivity(intent);
                            } catch (Exception e) {
                                FileLog.e(e);
                            }
                        })
                        .setNegativeButton(LocaleController.getString(R.string.ContactsPermissionAlertNotNow), null)
                        .setTopAnimation(R.raw.permission_request_camera, 72, false, Theme.getColor(Theme.key_dialogTopBackground))
                        .setTopBackgroundColorKey(Theme.key_dialogTopBackground, null)
                        .show();
            }
        }
    }

    public final void showInvalidWalletQr() {
        // Always posts to the UI thread before showing, so it can be called from the scanner's
        // callbacks.
        AndroidUtilities.runOnUIThread(() -> {
            BulletinFactory.of(this)
                    .createSimpleBulletin(LocaleController.getString(R.string.ScanQrCode), LocaleController.getString(R.string.ErrorOccurred))
                    .show();
        });
    }

    /**
     * Places balanceOverlay inside the action bar and turns off clipping on the action bar's
     * parent, so the balance can be drawn outside the bar while it moves. Both views are raised to
     * the top, then the balance is repositioned after a post.
     */
    public final void attachBalanceOverlay() {
        if (balanceOverlay == null) {
            return;
        }
        if (actionBar == null || !(actionBar.getParent() instanceof ViewGroup)) {
            return;
        }
        ViewGroup window = (ViewGroup) actionBar.getParent();
        window.setClipChildren(false);
        window.setClipToPadding(false);
        // Re-adds the overlay only when it is missing from the action bar, so repeated calls from
        // onResume do not stack copies.
        if (balanceOverlay.getParent() != actionBar) {
            AndroidUtilities.removeFromParent(balanceOverlay);
            actionBar.addView(balanceOverlay, LayoutHelper.createFrame(
                LayoutHelper.MATCH_PARENT,
                LayoutHelper.MATCH_PARENT
            ));
        }
        balanceOverlay.bringToFront();
        actionBar.bringToFront();
        balanceOverlay.post(this::updateBalancePosition);
    }

    public final void updateTermsVisibility() {
        if (tosText == null || listView == null) {
            return;
        }
        // The footer shows only while intro cells are shown and the list cannot scroll further
        // down. Showing fades it in over 180ms; hiding is instant.
        final boolean shouldShow = showingLearnCells && !listView.canScrollVertically(1);
        if (termsVisible == shouldShow) {
            return;
        }
        termsVisible = shouldShow;
        tosText.animate().cancel();
        if (shouldShow) {
            tosText.setVisibility(View.VISIBLE);
            tosText.animate().alpha(1f).setDuration(180).setInterpolator(CubicBezierInterpolator.EASE_OUT).start();
        } else {
            tosText.setAlpha(0f);
            tosText.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Places the card and the balance for the current scroll and float state. It computes the
     * collapse progress from the card row, applies scale, alpha and translation to the card, and
     * overrides them with the floating placement while floating. It then moves the balance between
     * card and overlay and crossfades the action-bar title.
     */
    public final void updateBalancePosition() {
        if (listView == null || card == null || balanceLayout == null || actionBarBalanceAnchor == null || balanceOverlay == null || actionBar == null) {
            return;
        }
        // Raises the overlay on every call, so later additions to the action bar do not cover the
        // moving balance.
        balanceOverlay.bringToFront();
        android.view.View cardView = listView.layoutManager.findViewByPosition(cardItemPosition);
        if (cardView == null) {
            // When the card row is not laid out, the card is assumed fully collapsed if the list
            // has scrolled past it, and not collapsed if it is further down.
            cardCollapseProgress = listView.layoutManager.findFirstVisibleItemPosition() > cardItemPosition ? 1f : 0f;
        } else {
            // Example: with top padding 0, a card row top of -150 and a height of 300, the
            // progress is 0.5.
            cardCollapseProgress = Utilities.clamp((float) (listView.getPaddingTop() - cardView.getTop()) / cardView.getHeight(), 1f, 0f);
        }
        boolean floating = cardFloatTarget > 0f || cardFloat > 0f;
        // While floating in, the progress is 0 and the balance is fully on the card. While
        // floating out, the scroll progress is scaled by 1 − cardFloat; for example, collapse 1
        // with cardFloat 0.4 gives 0.6.
        float titleProgress = floating ?
            (cardFloatTarget > 0f ? 0f : cardCollapseProgress * (1f - cardFloat)) :
            cardCollapseProgress;
        balanceTransitionProgress = titleProgress;

        updateCardTilt();

        float cardListOffset = 0;
        // As it collapses, the card lags below its row by up to half its height plus 24dp at full
        // progress.
        if (cardView != null)
            cardListOffset = titleProgress * Math.max(0, cardView.getHeight() / 2f + dp(24));

        // The card shrinks from 1 to 0.8 around its top center.
        float scale = lerp(1f, 0.8f, titleProgress);
        card.setPivotX(card.getWidth() * 0.5f);
        card.setPivotY(0);
        card.setScaleX(scale);
        card.setScaleY(scale);
        // The card fades only in the last quarter; for example, progress 0.875 gives alpha 0.5.
        card.setAlpha(1f - Utilities.clamp01(ilerp(titleProgress, 0.75f, 1f)));
        // The card is shown while floating, or while its row overlaps the list's visible area and
        // is not fully collapsed.
        card.setVisibility(
            floating || (cardView != null && titleProgress < 1 && cardView.getBottom() > listView.getPaddingTop() && cardView.getTop() < listView.getHeight() - listView.getPaddingBottom()) ?
                View.VISIBLE : View.INVISIBLE
        );
        if (cardView != null) {
            listView.getLocationInWindow(cardListLocation);
            cardLayer.getLocationInWindow(cardLayerLocation);
            // Converts the row's position from list coordinates into cardLayer coordinates through
            // both window locations, adds the placeholder's offset and centers the card over it
            // horizontally.
            card.setTranslationX(
                cardListLocation[0] - cardLayerLocation[0] + cardView.getX() + cardShadowView.getX() + (cardShadowView.getWidth() - card.getWidth()) / 2f
            );
            card.setTranslationY(cardListLocation[1] - cardLayerLocation[1] + cardView.getY() + cardShadowView.getY() + cardListOffset);
        }
        // Floating placement sits 4dp below the action bar. The entry scale reaches 0.9 at about p
        // = 0.556 and the alpha reaches 1 at p = 0.5, while the card slides down from 35% of its
        // height above. The exit scale runs from 0.6 to 0.9, with alpha equal to p.
        if (floating) {
            final boolean returning = cardFloatTarget == 0;
            final float p = cardFloat;
            float finalScale = returning ? 0.6f + p * 0.3f : 0.84f + Math.min(1f, p * 1.8f) * 0.06f;
            actionBar.getLocationInWindow(cardListLocation);
            cardLayer.getLocationInWindow(cardLayerLocation);
            float y = cardListLocation[1] - cardLayerLocation[1] + actionBar.getHeight() + dp(4);
            float x = (cardLayer.getWidth() - card.getWidth()) / 2f;
            float a = returning ? p : Math.min(1f, p * 2f);
            y -= (1f - p) * (returning ? 0 : card.getHeight() * 0.35f);
            if (returning)
                y += card.getHeight() * (0.9f - finalScale) / 2f;

            if (cardView != null) {
                listView.getLocationInWindow(cardListLocation);
                float listX = cardListLocation[0] - cardLayerLocation[0] + cardView.getX() + cardShadowView.getX() + (cardShadowView.getWidth() - card.getWidth()) / 2f;
                float listY = cardListLocation[1] - cardLayerLocation[1] + cardView.getY() + cardShadowView.getY();
                // Blends toward the card row once the row is within half a card height of the
                // float position. Example: y = 200, listY = 100 and height 400 give 1 − 100/200 =
                // 0.5. Reaching 1 means the row has caught up, so floating ends.
                float iy = 1f - (y - listY) / (card.getHeight() * 0.5f);
                iy = Utilities.clamp01(iy);
                if (iy == 1) {
                    finishCardFloat();
                    // finishCardFloat has cleared both float values, so this second pass takes the
                    // non-floating path and places the card on its row.
                    updateBalancePosition();
                    return;
                }
                y = lerp(y, listY, iy);
                x = lerp(x, listX, iy);
                finalScale = lerp(finalScale, 1f, iy);
                a = lerp(a, 1f, iy);
            }

            card.setPivotX(card.getWidth() * 0.5f);
            card.setPivotY(0);
            card.setScaleX(finalScale);
            card.setScaleY(finalScale);
            card.setTranslationX(x);
            card.setTranslationY(y);
            card.setAlpha(a);
        }
        // The balance moves into the overlay at any progress above 0 and returns to the card at
        // exactly 0.
        setBalanceInOverlay(titleProgress > 0f);
        updateBalanceTransitionColors(titleProgress);
        if (balanceInOverlay)
            updateBalanceOverlayTransform();

        // At full progress the title is invisible and raised by 8dp; at 0 it is fully shown in
        // place.
        float crossFade = 1f - titleProgress;
        float slideOut = -dp(8) * (1f - crossFade);
        if (actionBar.getTitleTextView() != null) {
            actionBar.getTitleTextView().setAlpha(crossFade);
            actionBar.getTitleTextView().setTranslationY(slideOut);
        }
        if (actionBar.getTitleTextView2() != null) {
            actionBar.getTitleTextView2().setAlpha(crossFade);
            actionBar.getTitleTextView2().setTranslationY(slideOut);
        }
    }

    /**
     * Builds a perspective matrix from four corner pairs. Each corner of the balance rectangle
     * goes from its projected spot on the tilted card face to its spot in the action-bar target,
     * by balanceTransitionProgress. setPolyToPoly then turns those four pairs into the draw
     * transform.
     */
    public final void updateBalanceOverlayTransform() {
        // Nothing is updated without captured bounds, without an attached anchor, or when the card
        // cannot supply its face transform.
        if (balanceCardBounds.isEmpty() || !actionBarBalanceAnchor.isAttachedToWindow() || !card.getFrontFaceTransform(
            balanceOverlay,
            balanceFaceTransform
        )) {
            return;
        }

        float width = balanceCardBounds.width(), height = balanceCardBounds.height();
        for (int corner = 0; corner < 4; corner++) {
            float localX = corner == 1 || corner == 2 ? width : 0, localY = corner >= 2 ? height : 0;
            balanceLocalCorners[corner * 2] = localX;
            balanceLocalCorners[corner * 2 + 1] = localY;
            balanceProjectedCorners[corner * 2] = balanceCardBounds.left + localX;
            balanceProjectedCorners[corner * 2 + 1] = balanceCardBounds.top + localY;
        }
        balanceFaceTransform.mapPoints(balanceProjectedCorners);

        balanceOverlay.getLocationInWindow(balanceOverlayLocation);
        actionBarBalanceAnchor.getLocationInWindow(balanceTargetLocation);
        // the collapsed balance is drawn at a fixed fraction of its size on the card
        float collapsedScale = 0.7826087f;
        float collapsedContentHeight = height * collapsedScale;
        // The collapsed balance starts at the anchor's left edge and is centered vertically on the
        // anchor, relative to the overlay.
        float targetLeft = balanceTargetLocation[0] - balanceOverlayLocation[0];
        float targetCenterY = balanceTargetLocation[1] - balanceOverlayLocation[1];
        float targetTop = targetCenterY - collapsedContentHeight * 0.5f;
        // The width given is the action-bar area divided by the collapse scale, so after scaling
        // it matches the area's real width.
        card.setBalanceTransition(balanceTransitionProgress, (float) actionBarBalance.getWidth() / 0.7826087f);
        for (int corner = 0; corner < 4; corner++) {
            balanceTransitionCorners[corner * 2] = lerp(
                balanceProjectedCorners[corner * 2],
                targetLeft + balanceLocalCorners[corner * 2] * collapsedScale,
                balanceTransitionProgress
            );
            balanceTransitionCorners[corner * 2 + 1] = lerp(
                balanceProjectedCorners[corner * 2 + 1],
                targetTop + balanceLocalCorners[corner * 2 + 1] * collapsedScale,
                balanceTransitionProgress
            );
        }
        // When the four points are degenerate setPolyToPoly fails and the previous matrix is kept;
        // an equal matrix causes no redraw.
        if (nextBalanceDrawTransform.setPolyToPoly(balanceLocalCorners, 0, balanceTransitionCorners, 0, 4) &&
            !balanceDrawTransform.equals(nextBalanceDrawTransform)) {
            balanceDrawTransform.set(nextBalanceDrawTransform);
            balanceOverlay.invalidate();
        }
        card.setBalanceDiamondTransform(balanceFaceTransform, balanceDrawTransform);
        // The fiat line grows from 1 toward 1.0952381 around its top-left corner as the balance
        // collapses.
        float scale = lerp(1f, 1.0952381f, balanceTransitionProgress);
        usdBalanceView.setPivotX(0);
        usdBalanceView.setPivotY(0);
        usdBalanceView.setScaleX(scale);
        usdBalanceView.setScaleY(scale);
    }

    /**
     * Moves balanceLayout between the card and the overlay. Entering needs a non-zero size so its
     * card frame can be captured. Leaving reattaches it to the card at exactly that frame, and in
     * 3D mode keeps drawing a copy in the overlay until the card reports its front content
     * presented.
     */
    public final void setBalanceInOverlay(boolean inOverlay) {
        if (balanceInOverlay == inOverlay || balanceLayout == null) {
            return;
        }
        if (inOverlay && (balanceLayout.getWidth() == 0 || balanceLayout.getHeight() == 0)) {
            return;
        }

        if (inOverlay) {
            balanceCardBounds.set(
                balanceLayout.getLeft(), balanceLayout.getTop(),
                balanceLayout.getRight(), balanceLayout.getBottom()
            );
        }
        // Any earlier presented callback is cleared, so a stale return cannot clear the flag after
        // a new move.
        card.setOnFrontContentPresented(null);
        balanceReturningToCard = false;
        removeFromParent(balanceLayout);
        balanceInOverlay = inOverlay;
        if (inOverlay) {
            balanceOverlay.addView(balanceLayout, new FrameLayout.LayoutParams(
                balanceCardBounds.width(), balanceCardBounds.height(),
                Gravity.LEFT | Gravity.TOP
            ));
            // Laid out by hand at the origin, so the overlay can draw it correctly before its own
            // next layout pass; the matrix supplies the position.
            balanceLayout.layout(0,0, balanceCardBounds.width(), balanceCardBounds.height());
            updateBalanceOverlayTransform();
        } else {
            card.attachBalanceToCard();
            balanceLayout.layout(
                balanceCardBounds.left, balanceCardBounds.top,
                balanceCardBounds.right, balanceCardBounds.bottom
            );
            // A card drawn in 2D needs no return copy, so only the 3D card keeps drawing the
            // overlay copy.
            balanceReturningToCard = !card.isUse2D();
            updateBalanceOverlayTransform();
            if (balanceReturningToCard) {
                card.setOnFrontContentPresented(() -> {
                    balanceReturningToCard = false;
                    balanceOverlay.invalidate();
                });
            }
        }
        balanceOverlay.invalidate();
    }

    /**
     * A background lightness under 0.6 counts as dark. There the button tone is clamped to at
     * least the background lightness plus 0.25; on light backgrounds it is clamped to at most the
     * background lightness minus 0.2. Text turns black when the button's luminance exceeds 0.55;
     * buttons are only recolored when the tone changes.
     */
    public final void updateButtonColors(float[] tones) {
        if (addFundsButton == null || sendButton == null) {
            return;
        }
        float surface = lightness(getThemedColor(Theme.key_windowBackgroundGray));
        boolean useLightButtons = surface < 0.6f;
        int strongSurfaceTone = clampLightness(
            WalletGiftPalette.cardTone(getThemedColor(Theme.key_featuredStickers_addButton), tones),
            useLightButtons ? surface + 0.25f : 0f,
            useLightButtons ? 1f : surface - 0.2f
        );
        if (strongSurfaceTone != buttonColor) {
            buttonColor = strongSurfaceTone;
            int textColor = ColorUtils.calculateLuminance(buttonColor) > 0.55f
                ? 0xFF000000
                : getThemedColor(Theme.key_featuredStickers_buttonText);
            for (ButtonWithCounterView button : new ButtonWithCounterView[] { addFundsButton, sendButton }) {
                button.setColor(buttonColor);
                button.setTextColor(textColor);
            }
        }
    }

    /**
     * Each color moves from its card shade toward the list theme by progress. The fiat line's
     * target is the text color at 56% alpha, and the label's alpha falls as 1 − progress, so 0.5
     * gives 128.
     */
    public final void updateBalanceTransitionColors(float progress) {
        int listColor = getThemedColor(Theme.key_windowBackgroundWhiteBlackText);
        balanceView.setTextColor(lerpColor(0xFFFFFFFF, listColor, progress));
        usdBalanceView.setTextColor(lerpColor(card.stickerColor(0xFF87EFFF), ColorUtils.setAlphaComponent(listColor, Math.round(255 * 0.56f)), progress));
        if (balanceGramIconSpan != null) {
            balanceGramIconSpan.setOverrideColor(lerpColor(0xFFFFFFFF, getThemedColor(Theme.key_featuredStickers_addButton), progress));
        }
        if (balanceGramLabelSpan != null)
            balanceGramLabelSpan.setColor(ColorUtils.setAlphaComponent(card.stickerColor(0xFF6DDCFF), Math.round(255 * (1f - progress))));
        balanceView.invalidate();
    }

    /**
     * Waits for the wallet to be ready, fetches the onramp providers and picks the first that
     * supports base currencies and lists GRAM or gram. It then opens a purchase session in the
     * browser. The callback gets null on success or an error code such as "NO_PROVIDERS",
     * "NO_SUITABLE_PROVIDER" or "NO_SESSION"; the first three failures also show a global error
     * bulletin.
     */
    public static void openOnramp(int currentAccount, long gasPrice, Utilities.Callback<String> callback) {
        GramWallet gramWallet = GramWallet.getInstance(currentAccount);
        gramWallet.whenReady(() -> {
            TL_toncenter.getOnrampProviders getOnrampProviders = new TL_toncenter.getOnrampProviders();
            ConnectionsManager.getInstance(currentAccount).sendRequestTyped(getOnrampProviders, AndroidUtilities::runOnUIThread, (result, error) -> {
                if (result == null) {
                    callback.run(error != null && error.text != null ? error.text : "NULL_ERROR");
                    BulletinFactory.showError(error != null && error.text != null ? error.text : "NULL_ERROR");
                    return;
                }
                if (result.objects.size() <= 0) {
                    callback.run("NO_PROVIDERS");
                    BulletinFactory.showError("NO_PROVIDERS");
                    return;
                }
                TL_toncenter.onrampProviderInfo suitable = null;
                for (int i = 0; i < result.objects.size(); ++i) {
                    TL_toncenter.onrampProviderInfo o = (TL_toncenter.onrampProviderInfo) result.objects.get(i);
                    if (o.supports_base_currencies && (o.crypto_currencies.contains("GRAM") || o.crypto_currencies.contains("gram"))) {
                        suitable = o;
                        break;
                    }
                }
                if (suitable == null) {
                    callback.run("NO_SUITABLE_PROVIDER");
                    BulletinFactory.showError("NO_SUITABLE_PROVIDER");
                    return;
                }

                TL_toncenter.createOnrampSession req = new TL_toncenter.createOnrampSession();
                req.address = gramWallet.getAddress();
                req.crypto_currency = "gram";
                req.base_currency = gramWallet.currencies.getCurrency();
                req.provider = suitable.id;
                // The amount to buy: the shortfall a caller needs covered, when it names one.
                req.amount = gasPrice;
                ConnectionsManager.getInstance(currentAccount).sendRequestTyped(req, AndroidUtilities::runOnUIThread, (session, err) -> {
                    // Success needs a non-empty session URL; the callback runs before the browser
                    // opens, and the URL is dropped if there is no last fragment to open it from.
                    if (session != null && !TextUtils.isEmpty(session.url)) {
                        callback.run(null);
                        BaseFragment fragment = LaunchActivity.getSafeLastFragment();
                        if (fragment == null) return;
                        Browser.openUrl(
                            fragment.getContext(),
                            session.url
                        );
                    } else {
                        callback.run(err != null && err.text != null ? err.text : "NO_SESSION");
                    }
                });
            });
        });
    }

    /**
     * Shows the receive sheet with the address QR code and a buy button; it returns silently when
     * the wallet is not ready or has no address.
     */
    public static void openWalletQRAlert(Context context, int currentAccount, Theme.ResourcesProvider resourceProvider) {
        GramWallet wallet = GramWallet.getInstance(currentAccount);
        if (!wallet.isReady()) return;
        String address = wallet.getAddress();
        if (TextUtils.isEmpty(address)) return;

        final int color = 0xff45b8f7;

        BottomSheet.Builder builder = new BottomSheet.Builder(context, false, resourceProvider, color);

        FrameLayout frameLayout = new FrameLayout(context);
        frameLayout.setBackground(new WalletSheetGradientDrawable());

        LinearLayout linearLayout = new LinearLayout(context);
        linearLayout.setOrientation(LinearLayout.VERTICAL);
        linearLayout.setGravity(Gravity.CENTER_HORIZONTAL);
        frameLayout.addView(linearLayout, LayoutHelper.createFrameMarginPx(-1, -2, Gravity.TOP | Gravity.FILL_HORIZONTAL, dp(12), dp(30), dp(12), dp(12) + AndroidUtilities.navigationBarHeight));

        WalletQrView qrView = new WalletQrView(context, address);
        // The QR view is 288dp wide and 302dp tall, to fit the address ring drawn around the card.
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
        // The "$" character is only a carrier that the buy icon span replaces.
        SpannableStringBuilder buyButtonText = new SpannableStringBuilder();
        buyButtonText.append("$");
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
        alert.occupyNavigationBar = true;
        alert.setApplyTopPadding(false);
        alert.setApplyBottomPadding(false);
        alert.fixNavigationBar(color);
        closeImageView.setOnClickListener(v -> alert.dismiss());
        // The QR view calls this when the user taps the code or the copy button, just before it
        // flips to the address.
        qrView.setOnCopyAddressListener(() -> {
            AndroidUtilities.addToClipboard(address);
        });
        alert.show();
        alert.setOverlayNavBarColor(color);
        AndroidUtilities.setNavigationBarColor(alert, color, false);
        AndroidUtilities.setLightNavigationBar(alert, false);
        // From API 29 the system's contrast scrim over the navigation bar is turned off, so the
        // sheet's color reaches the screen edge.
        if (Build.VERSION.SDK_INT >= 29 && alert.getWindow() != null) {
            alert.getWindow().setNavigationBarContrastEnforced(false);
        }

        // Amount 0 is passed to openOnramp. An error shows inside the sheet's own bulletin area,
        // success closes the sheet, and the loading state blocks repeated taps.
        button.setOnClickListener(v -> {
            if (button.isLoading()) return;

            button.setLoading(true);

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
        // A one-element array, so the button's listener can reach the sheet that is only created
        // further down.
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
        linearLayout.addView(cell, LayoutHelper.createLinear(-1, -2, 0, 0, 0, 14));

        ButtonWithCounterView button = new ButtonWithCounterView(context, resourceProvider).setRound();
        button.setText(LocaleController.getString(R.string.WalletGotIt));
        linearLayout.addView(button, LayoutHelper.createLinear(-1, 48, Gravity.CENTER_HORIZONTAL, 0, 0, 0, 0));
        ScaleStateListAnimator.apply(button, 0.02f, 1.1f);

        TextView textView = new LinkSpanDrawable.LinksTextView(context);
        ThemeBind.textColor(textView, Theme.key_windowBackgroundWhiteGrayText2, resourceProvider);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13);
        textView.setGravity(Gravity.CENTER);
        textView.setText(themedSingleLink(
                LocaleController.getString(R.string.WalletTermsOfService), Theme.key_chat_messageLinkIn, resourceProvider,
                () -> Browser.openUrlInSystemBrowser(context, LocaleController.getString(R.string.TermsOfServiceUrl))
        ));
        linearLayout.addView(textView, LayoutHelper.createLinear(-1, -2, 0f, 12f, 0f, 6f));

        builder.setCustomView(containerLayout);
        alertRef[0] = builder.create();
        alertRef[0].setAllowNestedScroll(true);
        alertRef[0].fixNavigationBar();
        button.setOnClickListener(v -> {
            alertRef[0].dismiss();
        });
        alertRef[0].show();
    }

    /**
     * Builds the same kind of sheet with send, trade and store tips, shows it and returns it to
     * the caller.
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
        // The rate line is used only for a positive, finite rate; otherwise the actions text is
        // shown instead.
        if (tonToUsdRate > 0 && !Double.isNaN(tonToUsdRate) && !Double.isInfinite(tonToUsdRate)) {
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
        // The localized text is expected to contain each placeholder symbol. The paperclip and
        // speech-balloon emoji take two UTF-16 chars, so their spans cover two, while the arrow
        // and the vertical ellipsis take one.
        final int attachmentIndex = sendText.toString().indexOf("📎");
        sendText.setSpan(attachmentSpan, attachmentIndex, attachmentIndex + 2, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        final int arrowIndex = sendText.toString().indexOf("→");
        sendText.setSpan(new ColoredImageSpan(R.drawable.wallet_intro_arrow, 2), arrowIndex, arrowIndex + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        cell.setPadding(dp(0), dp(8), dp(0), dp(8));
        cell.set(R.drawable.wallet_intro_telegram, LocaleController.getString(R.string.WalletSend), sendText);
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
        final int chatsSpanIndex = storeText.toString().indexOf("💬");
        storeText.setSpan(chatsSpan, chatsSpanIndex, chatsSpanIndex + 2, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        final int optionsSpanIndex = storeText.toString().indexOf("⋮");
        storeText.setSpan(new ColoredImageSpan(R.drawable.wallet_intro_options, 2), optionsSpanIndex, optionsSpanIndex + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        // Every arrow in the store text is replaced, while in the send text only the first one is.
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

    /**
     * Shows a generic collectible sheet with image, name, description, transfer and sell actions
     * and an attributes table; it does nothing for a null context or item.
     */
    public static void openCollectibleSheet(Context context, TL_wallet.nftItem nft, final Theme.ResourcesProvider resourcesProvider) {
        if (context == null || nft == null) return;
        final int windowBackgroundColor = Theme.getColor(Theme.key_windowBackgroundGray, resourcesProvider);
        final int textColor = Theme.getColor(Theme.key_windowBackgroundWhiteBlackText, resourcesProvider);

        final BottomSheet sheet = new BottomSheet(context, false, resourcesProvider) {
            {
                behindKeyboardColorKey = Theme.key_windowBackgroundGray;
            }
            @Override
            protected void onThemeColorsChanged() {
                super.onThemeColorsChanged();

                // On a theme change the background and the navigation bar color are reapplied;
                // failures are only logged.
                try {
                    final int navBarColor = getThemedColor(Theme.key_windowBackgroundGray);
                    setBackgroundColor(navBarColor);
                    if (this.navBarColor != navBarColor) {
                        fixNavigationBar(navBarColor);
                    }
                } catch (Exception e) {
                    FileLog.e(e);
                }
            }
        };
        sheet.setBackgroundColor(windowBackgroundColor);
        sheet.fixNavigationBar(windowBackgroundColor);

        ScrollView scrollView = new ScrollView(context);
        scrollView.setFillViewport(true);
        scrollView.setVerticalScrollBarEnabled(false);

        LinearLayout contentLayout = new LinearLayout(context);
        contentLayout.setOrientation(LinearLayout.VERTICAL);
        contentLayout.setGravity(Gravity.CENTER_HORIZONTAL);
        contentLayout.setPadding(dp(12), dp(28), dp(12), dp(12));
        scrollView.addView(contentLayout, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT));

        BackupImageView imageView = new BackupImageView(context);
        imageView.setRoundRadius(dp(12));
        imageView.setContentDescription(nft.name);
        // mutate() gives this sheet its own copy of the placeholder, so the color filter does not
        // tint every other use of the resource.
        final Drawable placeholder = context.getResources().getDrawable(R.drawable.wallet_nft_placeholder).mutate();
        ThemeBind.drawableColorFilter(imageView,
            placeholder,
            Theme.key_windowBackgroundWhiteGrayText2, resourcesProvider, PorterDuff.Mode.SRC_IN
        );
        ImageLocation loc = CollectibleCell.getImage(nft, false);
        if (loc != null) {
            imageView.setImage(loc, "120_120", placeholder, nft);
        } else {
            imageView.setImageDrawable(placeholder);
        }
        contentLayout.addView(imageView, LayoutHelper.createLinear(120, 120, Gravity.CENTER_HORIZONTAL));

        TextView nameText = new TextView(context);
        nameText.setText(TextUtils.isEmpty(nft.name) ? LocaleController.getString(R.string.WalletCollectible) : nft.name);
        ThemeBind.textColor(nameText, Theme.key_windowBackgroundWhiteBlackText, resourcesProvider);
        nameText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 17f);
        nameText.setTypeface(AndroidUtilities.bold());
        nameText.setGravity(Gravity.CENTER);
        contentLayout.addView(nameText, LayoutHelper.createLinear(LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT, 12, 16, 12, 0));

        TextView descText = new TextView(context);
        descText.setText(nft.description);
        ThemeBind.textColor(descText, Theme.key_windowBackgroundWhiteGrayText2, resourcesProvider);
        descText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14f);
        descText.setGravity(Gravity.CENTER);
        descText.setVisibility(TextUtils.isEmpty(nft.description) ? View.GONE : View.VISIBLE);
        contentLayout.addView(descText, LayoutHelper.createLinear(LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT, 12, 4, 12, 0));

        LinearLayout linearLayout = new LinearLayout(context);
        linearLayout.setOrientation(LinearLayout.HORIZONTAL);
        contentLayout.addView(linearLayout, LayoutHelper.createLinear(LayoutHelper.MATCH_PARENT, 54, 0, 20, 0, 16));

        // Two equal-width actions with 4dp on each side of the gap: index 0 is transfer and index
        // 1 is sell; the listeners below find them by index.
        for (int i = 0; i < 2; ++i) {
            LinearLayout action = new LinearLayout(context);
            action.setOrientation(LinearLayout.VERTICAL);
            action.setGravity(Gravity.CENTER);
            ThemeBind.selectorBackground(action,
                Theme.createSimpleSelectorRoundRectDrawable(
                    dp(16),
                    Theme.getColor(Theme.key_windowBackgroundWhite, resourcesProvider),
                    Theme.getColor(Theme.key_listSelector, resourcesProvider)
                ),
                ThemeBind.of(Theme.key_windowBackgroundWhite), ThemeBind.of(Theme.key_listSelector), resourcesProvider
            );
            action.setClickable(true);
            action.setFocusable(true);

            final String actionText = LocaleController.getString(i == 0 ? R.string.WalletTransfer : R.string.WalletSell);
            action.setContentDescription(actionText);

            ImageView actionImage = new ImageView(context);
            actionImage.setImageResource(i == 0 ? R.drawable.wallet_transfer : R.drawable.wallet_sell);
            actionImage.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
            ThemeBind.colorFilter(actionImage, Theme.key_windowBackgroundWhiteBlackText, resourcesProvider, PorterDuff.Mode.SRC_IN);
            action.addView(actionImage, LayoutHelper.createLinear(24, 24));

            TextView actionButtonText = new TextView(context);
            actionButtonText.setText(actionText);
            ThemeBind.textColor(actionButtonText, Theme.key_windowBackgroundWhiteBlackText, resourcesProvider);
            actionButtonText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12f);
            actionButtonText.setTypeface(AndroidUtilities.bold());
            actionButtonText.setGravity(Gravity.CENTER);
            action.addView(actionButtonText, LayoutHelper.createLinear(LayoutHelper.WRAP_CONTENT, LayoutHelper.WRAP_CONTENT, 0, 2, 0, 0));

            linearLayout.addView(action, LayoutHelper.createLinear(0, LayoutHelper.MATCH_PARENT, 1f, i == 0 ? 0 : 4, 0, i == 0 ? 4 : 0, 0));
        }

        // The table appears only when the item has attributes.
        if (nft.attributes != null && !nft.attributes.isEmpty()) {
            TableView tableView = new TableView(context, resourcesProvider);
            ThemeBind.fillBackground(tableView, Theme.createRoundRectDrawable(dp(10), Theme.getColor(Theme.key_windowBackgroundWhite, resourcesProvider)), ThemeBind.of(Theme.key_windowBackgroundWhite), resourcesProvider);
            for (TL_wallet.nftAttribute a : nft.attributes) {
                tableView.addRow(a.trait_type, a.value);
            }
            contentLayout.addView(tableView, LayoutHelper.createLinear(LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT, 0, 0, 0, 14));
        }

        ButtonWithCounterView buttonContainerView = new ButtonWithCounterView(context, resourcesProvider).setRound();
        buttonContainerView.setText(LocaleController.getString(R.string.WalletOK));
        contentLayout.addView(buttonContainerView, LayoutHelper.createLinear(LayoutHelper.MATCH_PARENT, 48));

        sheet.setCustomView(scrollView);
        sheet.useBackgroundTopPadding = false;

        // Transfer closes the sheet and opens the send flow for this collectible on the topmost
        // fragment; nothing happens if there is none.
        linearLayout.getChildAt(0).setOnClickListener(e -> {
            BaseFragment lastFragment = LaunchActivity.getSafeLastFragment();
            if (lastFragment == null) return;
            sheet.dismiss();
            lastFragment.presentFragment(new WalletSendSelectSender().setCollectible(nft));
        });
        linearLayout.getChildAt(1).setOnClickListener(e -> {
            Browser.openUrlInSystemBrowser(context, "https://fragment.com/");
        });

        buttonContainerView.setOnClickListener(e -> sheet.dismiss());

        sheet.show();
        sheet.fixNavigationBar(windowBackgroundColor);
        AndroidUtilities.setNavigationBarColor(sheet, windowBackgroundColor, false);
    }

    public static void openTransactionSheet(Context context, int currentAccount, TL_wallet.walletTransaction transaction, Utilities.Callback3<String, Boolean, Utilities.Callback<String>> sendComment, Utilities.Callback2<String, Boolean> onLoad, Theme.ResourcesProvider resourcesProvider) {
        openTransactionSheet(context, currentAccount, transaction, sendComment, onLoad, null, null, resourcesProvider);
    }
    /**
     * A transaction for a unique star gift opens the gift sheet instead. Otherwise the sheet is a
     * single page when it confirms a send, carries an extra action or its transaction is not in
     * the loaded list. Else it is a pager over a copy of all loaded transactions, starting at this
     * one.
     */
    public static void openTransactionSheet(Context context, int currentAccount, TL_wallet.walletTransaction transaction, Utilities.Callback3<String, Boolean, Utilities.Callback<String>> sendComment, Utilities.Callback2<String, Boolean> onLoad, byte[] backupDecryptedStateHash, Runnable additionalCall, Theme.ResourcesProvider resourcesProvider) {
        if (context == null) return;

        if (transaction.peer instanceof TL_wallet.walletTransactionPeerTelegramGift) {
            TL_wallet.nftItem gift = transaction.nft;
            if (gift != null && gift.gift instanceof TL_stars.TL_starGiftUnique) {
                new StarGiftSheet(context, currentAccount, 0, resourcesProvider)
                    .setWalletTransaction(transaction)
                    .set(((TL_stars.TL_starGiftUnique) gift.gift).slug, ((TL_stars.TL_starGiftUnique) gift.gift), null)
                    .show();
                return;
            }
        }

        boolean showAsSlider;
        boolean clearableTransaction = sendComment != null;
        ViewGroup content;
        final NewBottomSheet[] inSheet = new NewBottomSheet[1];
        final View[] ourBackgroundViews = new View[1];
        final GramWallet.TransactionsList txn_list = GramWallet.getInstance(currentAccount).getTransactions();
        // A copy, so the pager's item count changes only when the listener merges newly loaded
        // transactions into it.
        final ArrayList<TL_wallet.walletTransaction> transactions = new ArrayList<>(txn_list.allTransactions);
        int selectionIndex = -1;
        for (int i = 0; i < transactions.size(); ++i) {
            // Matches by identity first and then by transactionMatches, so a newer object for the
            // same transaction is still found.
            if (transactions.get(i) == transaction || GramWallet.transactionMatches(transaction, transactions.get(i))) {
                selectionIndex = i;
                break;
            }
        }

        if (clearableTransaction || additionalCall != null || selectionIndex < 0) {
            showAsSlider = false;
            content = createTransactionSheetContent(context, currentAccount, transaction, sendComment, onLoad, backupDecryptedStateHash, additionalCall, resourcesProvider, inSheet, showAsSlider);
        } else {
            showAsSlider = true;
            Rect pageTransitionRect = new Rect();
            Drawable sheetShadowDrawable = context.getResources().getDrawable(R.drawable.sheet_shadow_round);
            sheetShadowDrawable.getPadding(pageTransitionRect);
            ViewPagerFixed viewPagerFixed = new ViewPagerFixed(context, resourcesProvider) {

                boolean swipeTouchActive;
                @Override
                public boolean dispatchTouchEvent(MotionEvent ev) {
                    int action = ev.getActionMasked();
                    if (action == MotionEvent.ACTION_DOWN) {
                        // Tracks whether a finger is down, so the diamond can tell a dragged swipe
                        // from a settling animation.
                        swipeTouchActive = true;
                    } else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
                        swipeTouchActive = false;
                    }
                    return super.dispatchTouchEvent(ev);
                }

                private void loadMore() {
                    // Requests the next page when the pager is within 2 items of the end; for
                    // example, position 8 of 10 triggers it.
                    if (currentPosition >= transactions.size() - 2) {
                        if (!txn_list.isLoading() && !txn_list.isEndReached()) {
                            txn_list.load();
                        }
                    }
                }

                @Override
                protected void onAttachedToWindow() {
                    super.onAttachedToWindow();

                    // The pager listens for transaction updates only while attached.
                    NotificationCenter.getInstance(currentAccount).addWeakObserver(listener, NotificationCenter.walletTransactionsUpdate);

                    loadMore();
                }

                @Override
                protected void onDetachedFromWindow() {
                    super.onDetachedFromWindow();
                    NotificationCenter.getInstance(currentAccount).removeObserver(listener, NotificationCenter.walletTransactionsUpdate);
                }

                @Override
                protected void onItemSelected(View currentPage, View oldPage, int newPosition, int oldPosition) {
                    requestLayout();

                    // Each page's content view keeps its refresh runnable as its tag; running it
                    // on selection re-renders the page, which retitles the sheet for the new top
                    // page.
                    View currentContentView = ((FrameLayout) currentPage).getChildAt(0);
                    if (currentContentView != null) {
                        if (currentContentView.getTag() instanceof Runnable) ((Runnable) currentContentView.getTag()).run();
                    }

                    loadMore();

                    // A bulletin from the previous page is hidden so it does not linger over the
                    // new one.
                    if (Bulletin.getVisibleBulletin() != null)
                        Bulletin.getVisibleBulletin().hide(false, 0);
                }

                @Override
                protected float getAvailableTranslationX() {
                    // The swipe distance excludes the shadow insets and is at least 1, so progress
                    // divisions never divide by zero.
                    return Math.max(1, getMeasuredWidth() - pageTransitionRect.left - pageTransitionRect.right);
                }

                @Override
                protected void setTranslationX(View child, float translationX) {
                    child.setTranslationX(translationX);
                    if (getMeasuredWidth() > 0) {
                        // The normalized offset runs from -1 to 1. Pages are pushed out past the
                        // shadow inset, pivot on the edge facing the center, shrink by a quarter
                        // of the offset and turn 10 degrees per unit; at 0.5 that is scaleX 0.875
                        // and a 5 degree turn.
                        float val = Utilities.clamp(translationX / getMeasuredWidth(), 1, -1);
                        child.setTranslationX(translationX - 2 * val * pageTransitionRect.left);
                        child.setPivotX(val > 0 ? 0 : child.getMeasuredWidth());
                        child.setCameraDistance(child.getMeasuredHeight() * 3.4f);
                        child.setScaleX(1.0f - Math.abs(val * 0.25f));
                        child.setRotationY(val * 10f);
                        WalletDiamondView diamondView = (WalletDiamondView) child.findViewWithTag(WalletDiamondView.class);
                        if (diamondView != null) {
                            diamondView.setSwipeProgress(val, swipeTouchActive);
                        }
                    }
                }

                @Override
                protected void dispatchDraw(Canvas canvas) {
                    canvas.save();
                    // Clips only horizontally, to the area inside the shadow insets; the vertical
                    // bounds are loose so tall content is not cut.
                    canvas.clipRect(pageTransitionRect.left, -getHeight(), getWidth() - pageTransitionRect.right, getHeight() * 2);
                    super.dispatchDraw(canvas);
                    canvas.restore();
                }

                @Override
                protected void onTabAnimationUpdate(boolean manual) {
                    requestLayout();
                    if (ourBackgroundViews[0] != null) {
                        ourBackgroundViews[0].invalidate();
                    }
                }

                @Override
                protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
                    View currentPage = getViewPages()[0];
                    if (currentPage != null) {
                        currentPage.measure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
                        int totalHeight = currentPage.getMeasuredHeight();
                        View nextPage = getViewPages()[1];
                        if (nextPage != null && nextPage.getVisibility() == View.VISIBLE && getMeasuredWidth() > 0) {
                            nextPage.measure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
                            float progress = Utilities.clamp(Math.abs(currentPage.getTranslationX()) / (float) getAvailableTranslationX(), 1, 0);
                            totalHeight = (int) AndroidUtilities.lerp(totalHeight, nextPage.getMeasuredHeight(), progress);
                        }
                        heightMeasureSpec = MeasureSpec.makeMeasureSpec(totalHeight, MeasureSpec.EXACTLY);
                    }
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }

                private final NotificationCenter.NotificationCenterDelegate listener = (id, account, args) -> {
                    GramWallet.mergeTransactions(transactions, txn_list.allTransactions);
                };
            };
            viewPagerFixed.setPosition(selectionIndex);
            final boolean finalShowAsSlider = showAsSlider;
            final NewBottomSheet[] finalInSheet = inSheet;
            viewPagerFixed.setAdapter(new ViewPagerFixed.Adapter() {
                @Override
                public int getItemCount() {
                    return transactions.size();
                }

                @Override
                public View createView(int viewType) {
                    FrameLayout layout = new FrameLayout(context);
                    // Each page gets a rounded white background inset by the shadow padding, so
                    // pages line up with the clip in dispatchDraw.
                    ThemeBind.fillBackground(layout, new InsetDrawable(Theme.createRoundRectDrawable(AndroidUtilities.dp(20), 0, Theme.getColor(Theme.key_windowBackgroundWhite, resourcesProvider)), pageTransitionRect.left, 0, pageTransitionRect.right, 0), ThemeBind.of(Theme.key_windowBackgroundWhite), resourcesProvider);
                    return layout;
                }

                @Override
                public void bindView(View view, int position, int viewType) {
                    FrameLayout frameLayout = (FrameLayout) view;
                    // Pager pages are built without send or dismiss callbacks, so they only
                    // display the transaction.
                    final ViewGroup currentContentView = createTransactionSheetContent(context, currentAccount, transactions.get(position), null, null, null, null, resourcesProvider, finalInSheet, finalShowAsSlider);
                    frameLayout.removeAllViews();
                    frameLayout.addView(currentContentView, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT));
                }
            });
            content = viewPagerFixed;
        }

        // In pager mode the sheet skips its own background; the pages and the view added in show()
        // paint it instead.
        inSheet[0] = new NewBottomSheet(context, content, resourcesProvider) {
            @Override
            protected boolean shouldDrawBackground() {
                return !showAsSlider;
            }

            @Override
            protected void onSheetTop(float top) {
                super.onSheetTop(top);
                if (showAsSlider) {
                    // In pager mode the shadow follows the sheet's top edge.
                    shadowDrawable.setBounds(0, (int) top, containerView.getWidth(), containerView.getHeight());
                }
            }

            @Override
            public void show() {
                super.show();
                if (showAsSlider) {
                    // Created once, on the first show, and inserted at index 0 so it stays behind
                    // the pager.
                    if (ourBackgroundViews[0] == null) {
                        // paints the sheet background behind each visible page, following its transform
                        ourBackgroundViews[0] = new View(context) {
                            final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
                            final int[] pagerLocation = new int[2], backgroundLocation = new int[2];
                            @Override
                            protected void onDraw(@NonNull Canvas canvas) {
                                // It follows each visible page's matrix, so the painted rectangle
                                // matches pages that are scaled and rotated during a swipe.
                                paint.setColor(getSheetBackgroundColor());

                                content.getLocationInWindow(pagerLocation);

                                this.getLocationInWindow(backgroundLocation);

                                float x = pagerLocation[0] - backgroundLocation[0];

                                View firstPage = ((ViewPagerFixed) content).getViewPages()[0];
                                int paddingLeft = firstPage != null ? firstPage.getPaddingLeft() : 0;
                                int paddingRight = firstPage != null ? firstPage.getPaddingRight() : 0;

                                canvas.save();
                                canvas.clipRect(x + paddingLeft, 0, x + content.getWidth() - paddingRight, getHeight());

                                for (View view : ((ViewPagerFixed) content).getViewPages()) {
                                    if (view != null && view.getVisibility() == View.VISIBLE) {
                                        canvas.save();
                                        canvas.translate(pagerLocation[0] - backgroundLocation[0] + view.getLeft(), pagerLocation[1] - backgroundLocation[1] + view.getTop());
                                        canvas.concat(view.getMatrix());
                                        canvas.drawRect(
                                            view.getPaddingLeft(), 0,
                                            view.getWidth() - view.getPaddingRight(), view.getHeight() + AndroidUtilities.dp(100),
                                            paint
                                        );
                                        canvas.restore();
                                    }
                                }

                                canvas.restore();
                            }
                        };
                        containerView.addView(ourBackgroundViews[0], 0, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, 50, Gravity.BOTTOM));
                    }

                    // In pager mode the container's background and padding are removed, since the
                    // pages bring their own.
                    containerView.setBackground(null);
                    containerView.setPadding(0, 0, 0, 0);
                    recyclerListView.setPadding(0, 0, 0, 0);
                }
            }

            @Override
            public int getSheetBackgroundColor() {
                return getThemedColor(Theme.key_windowBackgroundWhite);
            }
        };

        // In pager mode onLoad receives the transaction's comment and its encryption flag when the
        // sheet is dismissed.
        if (content instanceof ViewPagerFixed && onLoad != null) {
            inSheet[0].setOnDismissListener(() -> {
                onLoad.run(transaction.comment, transaction.comment_encrypted);
            });
        }
        // The sheet is focusable only when confirming a send, which is the only case with a
        // comment editor.
        inSheet[0].setFocusable(sendComment != null);
        inSheet[0].useBackgroundTopPadding = false;
        inSheet[0].show();
    }

    /**
     * Builds one transaction page: header buttons, an amount or item header, an optional comment,
     * a details table, an optional comment editor and an action button. A sendCallback turns the
     * page into a send confirmation. The refresh callback, also stored as the layout's tag,
     * re-renders it, and it listens for transaction updates only while attached.
     */
    public static LinearLayout createTransactionSheetContent(
            Context context, int currentAccount,
            walletTransaction initial_transaction,
            Utilities.Callback3<String, Boolean, Utilities.Callback<String>> sendCallback,
            Utilities.Callback2<String, Boolean> dismissCallback,
            byte[] encryptionKey,
            Runnable openWallet,
            Theme.ResourcesProvider resourcesProvider,
            NewBottomSheet[] sheet,
            boolean transitionFromLeft
    ) {
        final boolean confirmationOnly = sendCallback != null;

        final LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);

        FrameLayout topLayout = new FrameLayout(context);
        layout.addView(topLayout, LayoutHelper.createLinear(LayoutHelper.MATCH_PARENT, 56));

        Theme.getColor(Theme.key_windowBackgroundWhiteBlackText, resourcesProvider);
        int colorWhiteBlackSelector = Theme.getColor(Theme.key_listSelector, resourcesProvider);

        ImageView closeView = new ImageView(context);
        closeView.setScaleType(ImageView.ScaleType.CENTER);
        closeView.setImageResource(R.drawable.ic_ab_close);
        ThemeBind.colorFilter(closeView, Theme.key_windowBackgroundWhiteBlackText, resourcesProvider, PorterDuff.Mode.SRC_IN);
        ThemeBind.selectorBackground(closeView, Theme.createSelectorDrawable(colorWhiteBlackSelector, 1), null, ThemeBind.of(Theme.key_listSelector), resourcesProvider);
        closeView.setContentDescription(LocaleController.getString(R.string.Close));
        topLayout.addView(closeView, LayoutHelper.createFrame(48, 48, Gravity.LEFT | Gravity.CENTER_VERTICAL, 4, -2, 0, 0));

        ImageView moreView = new ImageView(context);
        moreView.setScaleType(ImageView.ScaleType.CENTER);
        moreView.setImageResource(R.drawable.ic_ab_other);
        ThemeBind.colorFilter(moreView, Theme.key_windowBackgroundWhiteBlackText, resourcesProvider, PorterDuff.Mode.SRC_IN);
        ThemeBind.selectorBackground(moreView, Theme.createSelectorDrawable(colorWhiteBlackSelector, 1), null, ThemeBind.of(Theme.key_listSelector), resourcesProvider);
        moreView.setContentDescription(LocaleController.getString(R.string.AccDescrMoreOptions));
        moreView.setVisibility(confirmationOnly ? View.GONE : View.VISIBLE);
        topLayout.addView(moreView, LayoutHelper.createFrame(44, 48, Gravity.RIGHT | Gravity.CENTER_VERTICAL, 0, 2, 4, 0));


        LinearLayout contentLayout = new LinearLayout(context);
        contentLayout.setOrientation(LinearLayout.VERTICAL);
        contentLayout.setGravity(Gravity.CENTER_HORIZONTAL);
        // The negative top margin pulls the content up under the 56dp header row: 40dp, or 20dp
        // for a key change.
        layout.addView(contentLayout, LayoutHelper.createLinear(LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT, 14, (initial_transaction.key_change ? -20 : -40), 14, 24));

        WalletDiamondView diamond = new WalletDiamondView(context, 120, transitionFromLeft);
        // The tag lets the pager find the diamond with findViewWithTag and pass it the swipe
        // progress.
        diamond.setTag(WalletDiamondView.class);
        contentLayout.addView(diamond, LayoutHelper.createLinear(120, 120, Gravity.CENTER_HORIZONTAL, 0, 0, 0, -8));

        TextView amountView = new TextView(context) {
            @Override
            public boolean canScrollHorizontally(int direction) {
                return false;
            }
        };
        amountView.setSingleLine(true);
        amountView.setGravity(Gravity.CENTER);
        amountView.setIncludeFontPadding(false);
        amountView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 40);
        amountView.setTypeface(AndroidUtilities.bold());
        contentLayout.addView(amountView, LayoutHelper.createLinear(LayoutHelper.MATCH_PARENT, 50, Gravity.CENTER_HORIZONTAL));

        TextView amountUsdView = new TextView(context);
        amountUsdView.setGravity(Gravity.CENTER);
        amountUsdView.setIncludeFontPadding(false);
        amountUsdView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
        ThemeBind.textColor(amountUsdView, Theme.key_windowBackgroundWhiteGrayText2, resourcesProvider);
        contentLayout.addView(amountUsdView, LayoutHelper.createLinear(LayoutHelper.MATCH_PARENT, 20, Gravity.CENTER_HORIZONTAL, 0, 3, 0, 0));

        // A key change replaces the diamond and amount with a key icon and title, and an item
        // transfer replaces them with the item's image and name; refresh then only updates the
        // sheet title for these.
        if (initial_transaction.key_change) {
            contentLayout.removeAllViews();

            FrameLayout diamondBackground = new FrameLayout(context);
            diamondBackground.setBackground(Theme.createCircleDrawable(AndroidUtilities.dp(76), IconBackgroundColors.GRAY.top, IconBackgroundColors.GRAY.bottom));
            ImageView diamondView = new ImageView(context);
            diamondView.setImageResource(R.drawable.wallet_transaction_key);
            diamondView.setScaleType(ImageView.ScaleType.FIT_CENTER);
            diamondBackground.addView(diamondView, LayoutHelper.createFrame(44, 44, Gravity.CENTER));
            contentLayout.addView(diamondBackground, LayoutHelper.createLinear(76, 76, Gravity.CENTER_HORIZONTAL));

            TextView keyUpdateTextView = new TextView(context);
            keyUpdateTextView.setText(LocaleController.getString(R.string.WalletKeyUpdate));
            ThemeBind.textColor(keyUpdateTextView, Theme.key_windowBackgroundWhiteBlackText, resourcesProvider);
            keyUpdateTextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
            keyUpdateTextView.setTypeface(AndroidUtilities.bold());
            keyUpdateTextView.setGravity(Gravity.CENTER);
            keyUpdateTextView.setIncludeFontPadding(false);
            contentLayout.addView(keyUpdateTextView, LayoutHelper.createLinear(LayoutHelper.MATCH_PARENT, 24, Gravity.CENTER_HORIZONTAL, 12, 12, 12, 0));
        } else if (initial_transaction.nft != null) {
            contentLayout.removeAllViews();

            walletTransaction tx_ = initial_transaction;
            TL_wallet.nftItem nft = tx_.nft;

            BackupImageView nftImage = new BackupImageView(context);
            nftImage.setRoundRadius(AndroidUtilities.dp(12));
            nftImage.setContentDescription(nft.name);
            Drawable nftPlaceholder = context.getResources().getDrawable(R.drawable.wallet_nft_placeholder).mutate();
            ThemeBind.drawableColorFilter(nftImage, nftPlaceholder, Theme.key_windowBackgroundWhiteGrayText2, resourcesProvider, PorterDuff.Mode.SRC_IN);
            ImageLocation imageLocation = CollectibleCell.getImage(nft, false);
            if (imageLocation != null) {
                nftImage.setImage(imageLocation, "120_120", nftPlaceholder, nft);
            } else {
                nftImage.setImageDrawable(nftPlaceholder);
            }
            contentLayout.addView(nftImage, LayoutHelper.createLinear(120, 120, Gravity.CENTER_HORIZONTAL));

            TextView nftTitleView = new TextView(context);
            nftTitleView.setText(TextUtils.isEmpty(nft.name) ? LocaleController.getString(R.string.WalletCollectible) : nft.name);
            ThemeBind.textColor(nftTitleView, Theme.key_windowBackgroundWhiteBlackText, resourcesProvider);
            nftTitleView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 17);
            nftTitleView.setTypeface(AndroidUtilities.bold());
            nftTitleView.setGravity(Gravity.CENTER);
            contentLayout.addView(nftTitleView, LayoutHelper.createLinear(LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT, 12, 16, 12, 0));
        }

        final String walletAddress;
        // The address used to decrypt the comment is the peer's for incoming transactions and this
        // wallet's own for outgoing ones.
        if (initial_transaction.incoming) {
            walletAddress = initial_transaction.peer != null ? initial_transaction.peer.address : null;
        } else {
            walletAddress = GramWallet.getInstance(currentAccount).getAddress();
        }

        if (!confirmationOnly) {
            if (initial_transaction.comment_encrypted || initial_transaction.comment_encrypted_preparing) {
                // An encrypted comment shows as a 25-character spoiler until tapped; it needs an
                // address to decrypt, unless it is still being prepared and already holds plain
                // text.
                if (initial_transaction.comment_encrypted_preparing || !TextUtils.isEmpty(walletAddress)) {
                    final SpoilersTextView encryptedTextView = new SpoilersTextView(context, false, resourcesProvider);
                    encryptedTextView.allowClickSpoilers = false;
                    encryptedTextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
                    ThemeBind.textColor(encryptedTextView, Theme.key_windowBackgroundWhiteBlackText, resourcesProvider);
                    SpannableString spannableString = new SpannableString("a".repeat(25));
                    TextStyleSpan.TextStyleRun run = new TextStyleSpan.TextStyleRun();
                    run.flags |= TextStyleSpan.FLAG_STYLE_SPOILER;
                    spannableString.setSpan(new TextStyleSpan(run), 0, spannableString.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    encryptedTextView.setText(spannableString);
                    MessageDrawable background = new MessageDrawable(0, false, false);
                    background.shadow = false;
                    background.overrideColor = Theme.getColor(Theme.key_wallet_comment, resourcesProvider);
                    encryptedTextView.setBackground(background);
                    encryptedTextView.setPadding(dp(19), dp(6), dp(15), dp(11));
                    contentLayout.addView(encryptedTextView, LayoutHelper.createLinear(LayoutHelper.WRAP_CONTENT, LayoutHelper.WRAP_CONTENT, Gravity.CENTER_HORIZONTAL, 32, 15, 32, 0));

                    ScaleStateListAnimator.apply(encryptedTextView);
                    // Blocks a second decryption while one is running; it is cleared when the
                    // result arrives.
                    final boolean revealing[] = new boolean[1];
                    encryptedTextView.setOnClickListener(v -> {
                        if (revealing[0]) return;
                        revealing[0] = true;
                        Utilities.Callback2<String, String> updateText = (text, error) -> {
                            revealing[0] = false;
                            // Decryption errors show in the sheet's bulletin area and leave the
                            // spoiler in place.
                            if (error != null) {
                                BulletinFactory.of(sheet[0].topBulletinContainer, resourcesProvider).showForError(error);
                                return;
                            }
                            encryptedTextView.setPadding(dp(19), dp(9), dp(15), dp(8));
                            SpannableString revealedSpannableString = new SpannableString(text);
                            TextStyleSpan.TextStyleRun run1 = new TextStyleSpan.TextStyleRun();
                            run1.flags |= TextStyleSpan.FLAG_STYLE_SPOILER;
                            revealedSpannableString.setSpan(new TextStyleSpan(run1), 0, revealedSpannableString.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                            encryptedTextView.setText(revealedSpannableString);
                            // Once revealed, the text becomes selectable and tapping no longer
                            // decrypts.
                            encryptedTextView.setTextIsSelectable(true);
                            encryptedTextView.setOnClickListener(null);
                            ScaleStateListAnimator.reset(encryptedTextView);
                            encryptedTextView.reveal();
                        };
                        if (initial_transaction.comment_encrypted_preparing) {
                            updateText.run(initial_transaction.comment, null);
                            return;
                        }
                        GramWallet.getInstance(currentAccount).decryptTransactionComment(initial_transaction.comment, walletAddress, updateText);
                    });
                }
            } else if (!TextUtils.isEmpty(initial_transaction.comment)) {
                final SpoilersTextView commentView = new SpoilersTextView(context);
                commentView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
                ThemeBind.textColor(commentView, Theme.key_windowBackgroundWhiteBlackText, resourcesProvider);
                commentView.setText(Emoji.replaceEmoji(initial_transaction.comment, commentView.getPaint().getFontMetricsInt(), false));
                commentView.setTextIsSelectable(true);
                MessageDrawable background = new MessageDrawable(0, false, false);
                background.shadow = false;
                background.overrideColor = Theme.getColor(Theme.key_wallet_comment, resourcesProvider);
                commentView.setBackground(background);
                commentView.setPadding(dp(19), dp(9), dp(15), dp(8));
                contentLayout.addView(commentView, LayoutHelper.createLinear(LayoutHelper.WRAP_CONTENT, LayoutHelper.WRAP_CONTENT, Gravity.CENTER_HORIZONTAL, 32, 16, 32, 0));
            }
        }

        // Single-element holders: the fee view is created by refresh, and the loading text is
        // built once and reused each time the fee is refetched.
        final SpannableString[] feeTextRef = new SpannableString[1];
        final TextView[] feeViewRef = new TextView[1];
        final TableView tableView = new TableView(context, resourcesProvider);
        layout.addView(tableView, LayoutHelper.createLinear(LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT, 14, 0, 14, 0));

        final String[] mutableComment = new String[] { initial_transaction.comment };
        // Encryption starts on only when the transaction's comment is marked encrypted and the
        // page is not a confirmation or has an encryption key.
        final boolean[] mutableEncrypted = new boolean[] { initial_transaction.comment_encrypted && (!confirmationOnly || encryptionKey != null) };

        final EditTextBoldCursor editTextBoldCursor;
        if (confirmationOnly) {
            FrameLayout editTextContainer = new FrameLayout(context);
            ThemeBind.fillBackground(editTextContainer, Theme.createRoundRectDrawable(AndroidUtilities.dp(22), AndroidUtilities.dp(22), Theme.getColor(Theme.key_windowBackgroundGray, resourcesProvider)), ThemeBind.of(Theme.key_windowBackgroundGray), resourcesProvider);

            Runnable onSetFeeLoading = () -> {
                if (feeViewRef[0] == null) return;
                if (feeTextRef[0] == null) {
                    feeTextRef[0] = new SpannableString(LocaleController.getString(R.string.Loading));
                    feeTextRef[0].setSpan(new LoadingSpan(feeViewRef[0], dp(150)), 0, feeTextRef[0].length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
                feeViewRef[0].setText(feeTextRef[0]);
            };
            // Holds the cancel action of the fee request in flight, so a newer edit can abort it.
            final Runnable[] cancelFetchFee = new Runnable[1];
            // re-estimates the fee for the current comment and encryption choice
            final Runnable fetchFee = () -> {
                cancelFetchFee[0] = GramWallet.getInstance(currentAccount).getTransactionFee(initial_transaction, mutableComment[0], mutableEncrypted[0], encryptionKey, fee -> {
                    cancelFetchFee[0] = null;
                    if (feeViewRef[0] == null || fee == null) return;
                    feeViewRef[0].setText(formatTransactionFee(currentAccount, fee, resourcesProvider));
                });
            };

            editTextBoldCursor = new EditTextBoldCursor(context) {
                // Comments are capped at 960 UTF-8 bytes; the counter appears when 100 or fewer
                // remain and turns red at 0 or below.
                public int remaining = 960;
                public final AnimatedColor limitColor = new AnimatedColor(this);
                public final AnimatedTextView.AnimatedTextDrawable limit = new AnimatedTextView.AnimatedTextDrawable(false, true, true);

                {
                    limit.setAnimationProperties(.2f, 0, 160, CubicBezierInterpolator.EASE_OUT_QUINT);
                    limit.setTextSize(AndroidUtilities.dp(15.33f));
                    limit.setGravity(Gravity.RIGHT);
                    limit.setCallback(this);
                }

                @Override
                protected boolean verifyDrawable(@NonNull Drawable who) {
                    return who == limit || super.verifyDrawable(who);
                }

                @Override
                protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
                    super.onTextChanged(text, start, lengthBefore, lengthAfter);
                    // called from the super constructor before the fields are set
                    if (limit == null) return;
                    // Bytes, not characters, are counted; for example, "héllo" takes 6 bytes and
                    // leaves 954.
                    remaining = 960 - text.toString().getBytes(StandardCharsets.UTF_8).length;
                    limit.cancelAnimation();
                    limit.setText(remaining <= 100 ? Integer.toString(remaining) : "", isAttachedToWindow());
                    invalidate();
                }

                @Override
                protected void onDraw(Canvas canvas) {
                    canvas.save();
                    // Text is clipped inside the padding so it never runs under the counter or the
                    // lock toggle.
                    canvas.clipRect(
                        getScrollX() + getPaddingLeft(), getScrollY(), getScrollX() + getWidth() - getPaddingRight(), getScrollY() + getHeight()
                    );
                    super.onDraw(canvas);
                    canvas.restore();
                }

                @Override
                protected void dispatchDraw(Canvas canvas) {
                    super.dispatchDraw(canvas);

                    limit.setTextColor(limitColor.set(Theme.getColor(remaining <= 0 ? Theme.key_text_RedRegular : Theme.key_dialogSearchHint, resourcesProvider)));
                    // The counter box is 48dp wide, starting at the right padding edge, and up to
                    // 44dp tall at the bottom of the field.
                    final int x = getScrollX() + getWidth() - getPaddingRight() + AndroidUtilities.dp(48f);
                    final int y = getScrollY() + getHeight();
                    limit.setBounds(x - AndroidUtilities.dp(48), y - Math.min(AndroidUtilities.dp(44), getHeight()), x, y);
                    limit.draw(canvas);
                }
            };
            editTextBoldCursor.setHint(LocaleController.getString(R.string.WalletOptionalComment));
            editTextBoldCursor.setText(mutableComment[0]);
            editTextBoldCursor.setPadding(AndroidUtilities.dp(16), AndroidUtilities.dp(11), AndroidUtilities.dp(64), AndroidUtilities.dp(12));
            ThemeBind.textColor(editTextBoldCursor, Theme.key_windowBackgroundWhiteBlackText, resourcesProvider);
            ThemeBind.hintTextColor(editTextBoldCursor, ThemeBind.multAlpha(Theme.key_windowBackgroundWhiteBlackText, .65f), resourcesProvider);
            editTextBoldCursor.setMaxLines(4);

            // A 44dp right margin leaves room for the lock toggle when it is shown.
            editTextContainer.addView(editTextBoldCursor, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT, Gravity.FILL, 0, 0, initial_transaction.nft == null && encryptionKey != null ? 44 : 0, 0));

            editTextBoldCursor.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {}
                @Override
                public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {}
                @Override
                public void afterTextChanged(Editable editable) {
                    // Each edit shows the fee as loading, cancels the request in flight and
                    // schedules a new estimate 1 second later, so typing produces one request
                    // after it stops.
                    mutableComment[0] = editable.toString();
                    onSetFeeLoading.run();
                    if (cancelFetchFee[0] != null) {
                        cancelFetchFee[0].run();
                        cancelFetchFee[0] = null;
                    }
                    AndroidUtilities.cancelRunOnUIThread(fetchFee);
                    AndroidUtilities.runOnUIThread(fetchFee, 1000);
                }
            });

            // The lock toggle exists only for non-item sends when an encryption key was given.
            if (initial_transaction.nft == null && encryptionKey != null) {
                FrameLayout encryptionSwitchContainer = new FrameLayout(context);
                ScaleStateListAnimator.apply(encryptionSwitchContainer);
                ImageView encryptionSwitchView = new ImageView(context);
                encryptionSwitchContainer.addView(encryptionSwitchView, LayoutHelper.createFrame(-1, -1));
                encryptionSwitchView.setScaleType(ImageView.ScaleType.CENTER);
                ThemeBind.colorFilter(encryptionSwitchView, mutableEncrypted[0] ? Theme.key_featuredStickers_addButton : Theme.key_windowBackgroundWhiteGrayText2, resourcesProvider, PorterDuff.Mode.SRC_IN);
                encryptionSwitchView.setImageResource(mutableEncrypted[0] ? R.drawable.wallet_comment_locked : R.drawable.wallet_comment_unlocked);
                ThemeBind.selectorBackground(encryptionSwitchView, Theme.createSelectorDrawable(Theme.getColor(Theme.key_listSelector, resourcesProvider), 1), null, ThemeBind.of(Theme.key_listSelector), resourcesProvider);

                final HintView2[] encryptionHint = new HintView2[1];
                encryptionSwitchContainer.setOnClickListener(v -> {
                    mutableEncrypted[0] = !mutableEncrypted[0];
                    // The icon shrinks to 0.75 at the midpoint and grows back, and swaps its image
                    // and color once at halfway; the threshold flag keeps the swap from repeating.
                    ValueAnimator animator = ValueAnimator.ofFloat(0, 1).setDuration(150);
                    AtomicBoolean threshold = new AtomicBoolean();
                    animator.addUpdateListener(a -> {
                        float f = (float) a.getAnimatedValue();
                        final float t = Math.abs(f - .5f) / .5f;
                        final float s = .75f + t * .25f;
                        encryptionSwitchView.setScaleX(s);
                        encryptionSwitchView.setScaleY(s);
                        if (f >= .5f && !threshold.get()) {
                            threshold.set(true);
                            ThemeBind.colorFilter(encryptionSwitchView, mutableEncrypted[0] ? Theme.key_featuredStickers_addButton : Theme.key_windowBackgroundWhiteGrayText2, resourcesProvider, PorterDuff.Mode.SRC_IN);
                            encryptionSwitchView.setImageResource(mutableEncrypted[0] ? R.drawable.wallet_comment_locked : R.drawable.wallet_comment_unlocked);
                        }
                    });
                    animator.setInterpolator(CubicBezierInterpolator.EASE_OUT_QUINT);
                    animator.setDuration(420);
                    animator.start();
                    if (encryptionHint[0] != null) {
                        encryptionHint[0].hide();
                        encryptionHint[0] = null;
                    }

                    // The hint is added to the sheet container and lifted above the editor by the
                    // distance from the editor's bottom to the layout's bottom plus 44dp.
                    if (layout.getParent() instanceof FrameLayout) {
                        FrameLayout sheetContainer = (FrameLayout) layout.getParent();
                        HintView2 hint = new HintView2(context, 3);
                        encryptionHint[0] = hint;
                        hint.setRoundingWithCornerEffect(false);
                        hint.setPadding(dp(10), 0, dp(10), 0);
                        hint.setText(LocaleController.getString(mutableEncrypted[0] ? R.string.WalletPrivateCommentInfo : R.string.WalletPublicCommentInfo));
                        hint.setTranslationY(-((layout.getHeight() - editTextContainer.getBottom()) + AndroidUtilities.dp(44)));
                        hint.setJointPx(1f, -AndroidUtilities.dp(26));
                        hint.setRounding(20f);
                        hint.setShadow(AndroidUtilities.dp(12), 0, AndroidUtilities.dp(4), Theme.multAlpha(0xff000000, .25f));
                        sheetContainer.addView(hint, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, 200, Gravity.BOTTOM | Gravity.FILL_HORIZONTAL));
                        hint.show();
                        hint.setOnHiddenListener(() -> AndroidUtilities.removeFromParent(hint));
                    }
                    // The fee is re-estimated only when there is a comment, the only case where
                    // encryption can change it.
                    if (!TextUtils.isEmpty(mutableComment[0])) {
                        onSetFeeLoading.run();
                        if (cancelFetchFee[0] != null) {
                            cancelFetchFee[0].run();
                            cancelFetchFee[0] = null;
                        }
                        AndroidUtilities.cancelRunOnUIThread(fetchFee);
                        AndroidUtilities.runOnUIThread(fetchFee, 1000);
                    }
                });

                editTextContainer.addView(encryptionSwitchContainer, LayoutHelper.createFrame(44, 44, Gravity.BOTTOM | Gravity.RIGHT));
            }
            layout.addView(editTextContainer, LayoutHelper.createLinear(LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT, 14, 12, 14, 8));
        } else {
            editTextBoldCursor = null;
        }

        final ButtonWithCounterView actionButton = new ButtonWithCounterView(context, resourcesProvider).setRound();
        actionButton.setText(LocaleController.getString(R.string.OK));
        layout.addView(actionButton, LayoutHelper.createLinear(LayoutHelper.MATCH_PARENT, 48, 14, 14, 14, 14));

        // Holds the newest copy of the transaction; update notifications and preview loading
        // replace it, and the menu and confirm button read it.
        final walletTransaction[] transactionRef = new walletTransaction[] {
            initial_transaction
        };

        final Utilities.Callback<walletTransaction> refresh = tx -> {
            final boolean incoming = tx.incoming;
            final long amount = Math.abs(tx.amount);
            final long fee = Math.abs(tx.fee);
            // Failed transactions share the pending grey styling and status line.
            final boolean pending = tx.pending || tx.failed;
            final boolean topPage[] = new boolean[] { true };
            // Inside a pager only the page shown first, the current one, may set the sheet title.
            if (layout.getParent() instanceof View && layout.getParent().getParent() instanceof ViewPagerFixed) {
                topPage[0] = ((ViewPagerFixed) layout.getParent().getParent()).getViewPages()[0] == layout.getParent();
            }
            if (tx.key_change || tx.nft != null) {
                if (tx.key_change) {
                    if (topPage[0] && sheet[0] != null && sheet[0].actionBar != null) {
                        sheet[0].actionBar.setTitle(GramWallet.formatGramsWithUnit(GramWallet.formatGramsScaled(amount, .75f)));
                    }
                } else if (tx.nft != null) {
                    if (topPage[0] && sheet[0] != null && sheet[0].actionBar != null) {
                        sheet[0].actionBar.setTitle(TextUtils.isEmpty(tx.nft.name) ? LocaleController.getString(R.string.WalletCollectible) : tx.nft.name);
                    }
                }
            } else {
                ThemeBind.textColor(amountView, pending ? Theme.key_windowBackgroundWhiteGrayText2 : Theme.key_featuredStickers_addButton, resourcesProvider);
                SpannableStringBuilder amountSpanned = GramWallet.formatGramsScaled(amount, .75f);
                // Incoming amounts get "+" and outgoing ones an en dash.
                amountSpanned.insert(0, (incoming ? "+" : "\u2013"));
                if (!pending) {
                    amountSpanned.setSpan(new ForegroundColorSpan(Theme.getColor(incoming ? Theme.key_color_green : Theme.key_windowBackgroundWhiteBlackText, resourcesProvider)), 0, amountSpanned.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
                SpannableStringBuilder valueFormatted = new SpannableStringBuilder();
                valueFormatted.append(GramWallet.formatGramsWithUnit(amountSpanned));
                // Any unit text before or after the amount is drawn at 0.75 size, so the number
                // stands out.
                int start = TextUtils.indexOf(valueFormatted, amountSpanned), end = start + amountSpanned.length();
                if (start > 0) {
                    valueFormatted.setSpan(new RelativeSizeSpan(.75f), 0, start, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
                if (start >= 0 && end < valueFormatted.length()) {
                    valueFormatted.setSpan(new RelativeSizeSpan(.75f), end, valueFormatted.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
                amountView.setText(valueFormatted);
                CharSequence usdFormatted = GramWallet.getInstance(currentAccount).formatCurrency(amount);
                if (pending) {
                    // The status follows the fiat value: a failed label in red, or a sending label
                    // with animated dots.
                    SpannableStringBuilder pendingString = new SpannableStringBuilder(tx.failed ? LocaleController.getString(R.string.WalletFailed) : UploadingDotsSpannable.replace(LocaleController.getString(R.string.WalletSending), amountUsdView));
                    pendingString.setSpan(new ForegroundColorSpan(Theme.getColor(tx.failed ? Theme.key_text_RedRegular : Theme.key_windowBackgroundWhiteBlueText, resourcesProvider)), 0, pendingString.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    amountUsdView.setText(LocaleController.formatSpannable(R.string.WalletTransactionAmountStatus, usdFormatted, pendingString));
                } else {
                    amountUsdView.setText(usdFormatted);
                }
                if (topPage[0] && sheet[0] != null && sheet[0].actionBar != null) {
                    sheet[0].actionBar.setTitle(GramWallet.formatGramsWithUnit(amountSpanned));
                }
            }

            // The details table is rebuilt from scratch on each refresh.
            tableView.clear();

            if (tx.peer instanceof TL_wallet.walletTransactionPeerUser) {
                final TL_wallet.walletTransactionPeerUser peer = (TL_wallet.walletTransactionPeerUser) tx.peer;
                final TLRPC.User user = MessagesController.getInstance(currentAccount).getUser(peer.user_id);
                // Users missing from the cache and service users get no sender or recipient row.
                if (user != null && !UserObject.isService(user.id)) {
                    tableView.addRowUser(LocaleController.getString(incoming ? R.string.WalletSender : R.string.WalletRecipient), currentAccount, peer.user_id, () -> {
                        if (confirmationOnly) return;
                        if (sheet[0] != null) {
                            sheet[0].dismiss();
                        }
                        BaseFragment fragment = LaunchActivity.getSafeLastFragment();
                        if (fragment != null) {
                            fragment.presentFragment(ChatActivity.of(peer.user_id));
                        }
                    }, LocaleController.getString(R.string.WalletSend), confirmationOnly ? null : () -> {
                        sheet[0].setOnDismissListener(d -> {
                            BaseFragment fragment = LaunchActivity.getSafeLastFragment();
                            if (fragment == null) return;
                            fragment.presentFragment(new WalletSendEnterAmount(user));
                        });
                        sheet[0].dismiss();
                    });
                }
                if (!TextUtils.isEmpty(peer.domain) && !TextUtils.isEmpty(peer.address)) {
                    tableView.addRowLink(LocaleController.getString(R.string.WalletDomain), peer.domain, () -> {
                        sheet[0].setOnDismissListener(d -> {
                            BaseFragment fragment = LaunchActivity.getSafeLastFragment();
                            if (fragment == null) return;
                            fragment.presentFragment(user != null ? new WalletSendEnterAmount(user) : new WalletSendEnterAmount(peer.address).setRecipientDomain(peer.domain));
                        });
                        sheet[0].dismiss();
                    });
                }
            } else if (tx.peer instanceof TL_wallet.walletTransactionPeerChannel) {
                final TL_wallet.walletTransactionPeerChannel peer = (TL_wallet.walletTransactionPeerChannel) tx.peer;
                if (MessagesController.getInstance(currentAccount).getChat(peer.channel_id) != null) {
                    // Channels are passed as negative dialog ids.
                    tableView.addRowUser(LocaleController.getString(incoming ? R.string.WalletSender : R.string.WalletRecipient), currentAccount, -peer.channel_id, () -> {
                        if (confirmationOnly) return;
                        if (sheet[0] != null) {
                            sheet[0].dismiss();
                        }
                        BaseFragment fragment = LaunchActivity.getSafeLastFragment();
                        if (fragment != null) {
                            fragment.presentFragment(ChatActivity.of(-peer.channel_id));
                        }
                    });
                }
                if (!TextUtils.isEmpty(peer.domain) && !TextUtils.isEmpty(peer.address)) {
                    tableView.addRowLink(LocaleController.getString(R.string.WalletDomain), peer.domain, () -> {
                        sheet[0].setOnDismissListener(d -> {
                            BaseFragment fragment = LaunchActivity.getSafeLastFragment();
                            if (fragment == null) return;
                            fragment.presentFragment(new WalletSendEnterAmount(peer.address).setRecipientDomain(peer.domain));
                        });
                        sheet[0].dismiss();
                    });
                }
            } else if (tx.peer instanceof TL_wallet.walletTransactionPeerAddress) {
                final TL_wallet.walletTransactionPeerAddress peerAddress = (TL_wallet.walletTransactionPeerAddress) tx.peer;
                if (!TextUtils.isEmpty(peerAddress.domain)) {
                    if (!TextUtils.isEmpty(peerAddress.address)) {
                        tableView.addRowLink(LocaleController.getString(incoming ? R.string.WalletSender : R.string.WalletRecipient), peerAddress.domain, () -> {
                            sheet[0].setOnDismissListener(d -> {
                                BaseFragment fragment = LaunchActivity.getSafeLastFragment();
                                if (fragment == null) return;
                                fragment.presentFragment(new WalletSendEnterAmount(peerAddress.address).setRecipientDomain(peerAddress.domain));
                            });
                            sheet[0].dismiss();
                        }, LocaleController.getString(R.string.WalletSend), confirmationOnly ? null : () -> {
                            sheet[0].setOnDismissListener(d -> {
                                BaseFragment fragment = LaunchActivity.getSafeLastFragment();
                                if (fragment == null) return;
                                fragment.presentFragment(new WalletSendEnterAmount(peerAddress.address).setRecipientDomain(peerAddress.domain));
                            });
                            sheet[0].dismiss();
                        });
                    } else {
                        // A domain without an address is shown but does nothing when tapped.
                        tableView.addRowLink(LocaleController.getString(incoming ? R.string.WalletSender : R.string.WalletRecipient), peerAddress.domain, () -> {});
                    }
                }
            }
            if (
                tx.peer instanceof TL_wallet.walletTransactionPeerUser ||
                tx.peer instanceof TL_wallet.walletTransactionPeerChannel ||
                tx.peer instanceof TL_wallet.walletTransactionPeerAddress
            ) {
                final String address = tx.peer.address;
                final boolean showPeerUser = tx.peer instanceof TL_wallet.walletTransactionPeerUser && MessagesController.getInstance(currentAccount).getUser(tx.peer.user_id) != null && !UserObject.isService(tx.peer.user_id);
                // The Send action on the address row is offered only outside confirmation, when no
                // user row or domain row already offers one.
                final boolean showRecipientDomain = !confirmationOnly && !showPeerUser && TextUtils.isEmpty(tx.peer.domain) && !TextUtils.isEmpty(address);

                tableView.addRowMonospaced(LocaleController.getString(R.string.WalletAddress), formatTransactionAddress(tx.peer.address, () -> BulletinFactory.of(sheet[0].topBulletinContainer, resourcesProvider).createSimpleBulletin(R.raw.copy, LocaleController.getString(R.string.WalletAddressCopiedBulletin)).show(false)), 14, null, showRecipientDomain ? LocaleController.getString(R.string.WalletSend) : null, () -> {
                    sheet[0].setOnDismissListener(d -> {
                        BaseFragment fragment = LaunchActivity.getSafeLastFragment();
                        if (fragment == null) return;
                        fragment.presentFragment(new WalletSendEnterAmount(tx.peer.address));
                    });
                    sheet[0].dismiss();
                });
            }

            // A gasless fee shows as paid by Telegram; the "x" placeholder becomes the icon, and
            // "?" opens an explanation with the fee in fiat.
            if (fee > 0 && tx.gasless) {
                SpannableStringBuilder gasString = new SpannableStringBuilder("x ");
                ColoredImageSpan gasStar = new ColoredImageSpan(R.drawable.wallet_gram_small, DynamicDrawableSpan.ALIGN_CENTER);
                gasStar.recolorDrawable = false;
                gasStar.setSize(dp(16));
                gasStar.translate(0, AndroidUtilities.dp(1));
                gasString.setSpan(gasStar, 0, 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                gasString.append(LocaleController.getString(R.string.WalletFeePaidByTelegram));
                tableView.addRow(LocaleController.getString(R.string.WalletFee), gasString, "?", () -> {
                    new AlertDialog.Builder(context, resourcesProvider)
                        .setTitle(LocaleController.getString(R.string.WalletNetworkFee))
                        .setMessage(AndroidUtilities.replaceTags(LocaleController.formatSpannable(R.string.WalletNetworkFeeInfo, GramWallet.getInstance(currentAccount).formatCurrency(fee, true))))
                        .setPositiveButton(LocaleController.getString(R.string.WalletOK), null)
                        .show();
                });
            } else if (fee > 0 || tx.nft != null || tx.preview) {
                feeViewRef[0] = new TextView(context);
                feeViewRef[0].setGravity(Gravity.CENTER_VERTICAL);
                feeViewRef[0].setIncludeFontPadding(false);
                feeViewRef[0].setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
                ThemeBind.textColor(feeViewRef[0], pending ? Theme.key_windowBackgroundWhiteGrayText2 : Theme.key_windowBackgroundWhiteBlackText, resourcesProvider);
                if (tx.preview && fee <= 0) {
                    if (feeTextRef[0] == null) {
                        feeTextRef[0] = new SpannableString(LocaleController.getString(R.string.Loading));
                        feeTextRef[0].setSpan(new LoadingSpan(feeViewRef[0], dp(150)), 0, feeTextRef[0].length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    }
                    feeViewRef[0].setText(feeTextRef[0]);
                } else {
                    feeViewRef[0].setText(formatTransactionFee(currentAccount, fee, resourcesProvider));
                }
                tableView.addRow(LocaleController.getString(R.string.WalletFee), feeViewRef[0]);
            }
            // Dates are shown only when set.
            if (tx.date != 0) {
                tableView.addRow(LocaleController.getString(R.string.WalletDate), LocaleController.formatShortDateTime(tx.date));
            }
        };
        // The pager runs this tag when a page becomes current.
        layout.setTag((Runnable) () -> {
            refresh.run(transactionRef[0]);
        });
        refresh.run(initial_transaction);

        final NotificationCenter.NotificationCenterDelegate delegate;
        if (!confirmationOnly) {
            // Updates replace the shown transaction with the matching copy from the refreshed
            // list.
            delegate = new NotificationCenter.NotificationCenterDelegate() {
                @Override
                public void didReceivedNotification(int id, int account, Object... args) {
                    if (id == NotificationCenter.walletUpdate || id == NotificationCenter.walletTransactionsUpdate) {
                        ArrayList<TL_wallet.walletTransaction> transactions = GramWallet.getInstance(currentAccount).getTransactions().allTransactions;
                        TL_wallet.walletTransaction found = null;
                        for (TL_wallet.walletTransaction tx : transactions) {
                            if (tx == transactionRef[0] || GramWallet.transactionMatches(transactionRef[0], tx)) {
                                found = tx;
                                break;
                            }
                        }
                        if (found != null) {
                            refresh.run(transactionRef[0] = found);
                        }
                    }
                }
            };
            // A preview fetches the full transaction by id and re-renders with it.
            if (initial_transaction.preview) {
                GramWallet.getInstance(currentAccount).getTransaction(initial_transaction.id, tx -> {
                    if (tx == null) return;
                    transactionRef[0] = tx;
                    refresh.run(tx);
                });
            }
        } else delegate = null;

        final boolean[] mutableEncrypted_ = mutableEncrypted;
        final String[] mutableComment_ = mutableComment;
        layout.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(View view) {
                // Attaching re-renders with the latest transaction and starts listening; detaching
                // stops it.
                refresh.run(transactionRef[0]);
                if (delegate != null) {
                    NotificationCenter.getInstance(currentAccount).addWeakObserver(delegate, NotificationCenter.walletUpdate);
                    NotificationCenter.getInstance(currentAccount).addWeakObserver(delegate, NotificationCenter.walletTransactionsUpdate);
                }
                if (dismissCallback != null) {
                    // The dismiss callback receives the comment and encryption choice as they are
                    // when the sheet closes.
                    sheet[0].setOnDismissListener(() -> {
                        dismissCallback.run(mutableComment_[0], mutableEncrypted_[0]);
                    });
                }
            }

            @Override
            public void onViewDetachedFromWindow(View view) {
                if (delegate != null) {
                    NotificationCenter.getInstance(currentAccount).removeObserver(delegate, NotificationCenter.walletUpdate);
                    NotificationCenter.getInstance(currentAccount).removeObserver(delegate, NotificationCenter.walletTransactionsUpdate);
                }
            }
        });

        if (confirmationOnly) {
            // The confirm button names the item or the amount being sent.
            actionButton.setText(LocaleController.formatSpannable(R.string.WalletSendAmount,
                transactionRef[0].nft != null ?
                    (TextUtils.isEmpty(transactionRef[0].nft.name) ? LocaleController.getString(R.string.WalletCollectible) : transactionRef[0].nft.name)
                    : GramWallet.formatGramsWithUnit(Math.abs(transactionRef[0].amount))
            ));
            actionButton.setOnClickListener(v -> {
                if (actionButton.isLoading()) return;
                // Comments over 960 bytes shake the field instead of sending.
                if (editTextBoldCursor != null && editTextBoldCursor.getText().toString().getBytes(StandardCharsets.UTF_8).length > 960) {
                    AndroidUtilities.shakeViewSpring(editTextBoldCursor);
                    return;
                }
                actionButton.setLoading(true);
                // An error keeps the sheet open with a bulletin; success dismisses it.
                sendCallback.run(mutableComment_[0], mutableEncrypted_[0], err -> {
                    actionButton.setLoading(false);
                    if (!TextUtils.isEmpty(err)) {
                        BulletinFactory.of(sheet[0].topBulletinContainer, resourcesProvider).showForError(err);
                        return;
                    }
                    sheet[0].dismiss();
                });
            });
        } else if (openWallet != null) {
            actionButton.setText(LocaleController.getString(R.string.WalletOpenMyWallet));
            actionButton.setOnClickListener(v -> {
                openWallet.run();
                sheet[0].dismiss();
            });
        } else {
            actionButton.setOnClickListener(v -> {
                sheet[0].dismiss();
            });
        }
        closeView.setOnClickListener(v -> sheet[0].dismiss());
        moreView.setOnClickListener(v -> {
            ItemOptions i = ItemOptions.makeOptions(sheet[0].getContainer(), resourcesProvider, moreView);
            // The explorer entry appears only when the transaction has a hash.
            if (!TextUtils.isEmpty(transactionRef[0].tx_hash)) {
                i.add(R.drawable.msg_search, LocaleController.getString(R.string.WalletViewInExplorer), () -> {
                    openTransactionInExplorer(context, currentAccount, transactionRef[0].tx_hash);
                });
            }
            i.add(R.drawable.wallet_help, LocaleController.getString(R.string.WalletWhatIsGram), () -> {
                openWalletHowItWorksAlert(context, resourcesProvider);
            });
            i.translate(0, -dp(48));
            i.show();
        });

        return layout;
    }

    /**
     * Uses the configured explorer base, or a default when none is set, makes sure it ends with
     * "/", and appends "transaction/" and the URL-encoded hash.
     */
    public static void openTransactionInExplorer(Context context, int currentAccount, String hash) {
        if (TextUtils.isEmpty(hash)) {
            return;
        }
        String url = MessagesController.getInstance(currentAccount).tonBlockchainExplorerUrl;
        if (TextUtils.isEmpty(url)) {
            url = "https://tonviewer.com/";
        } else if (!url.endsWith("/")) {
            url = url + "/";
        }
        Browser.openUrlInSystemBrowser(context, url + "transaction/" + Uri.encode(hash));
    }

    public static CharSequence formatTransactionFee(int currentAccount, long fee, Theme.ResourcesProvider resourcesProvider) {
        // The "G" character is a carrier that the icon span replaces.
        SpannableStringBuilder sb = new SpannableStringBuilder("G ");
        ColoredImageSpan span = new ColoredImageSpan(R.drawable.wallet_gram_small, 2);
        span.recolorDrawable = false;
        span.setSize(dp(16));
        sb.setSpan(span, 0, 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        // fee is in nano units
        sb.append(new BigDecimal(fee).movePointLeft(9).stripTrailingZeros().toPlainString());
        final CharSequence currency = GramWallet.getInstance(currentAccount).formatCurrency(fee, true);
        if (!TextUtils.isEmpty(currency)) {
            int start = sb.length();
            // The fiat value follows after two spaces, a tilde and a thin space, in the grey text
            // color.
            sb.append("  ~\u2009").append(currency);
            sb.setSpan(new ForegroundColorSpanThemable(Theme.key_windowBackgroundWhiteGrayText2, resourcesProvider), start, sb.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        return sb;
    }

    /**
     * Splits the address into groups of 4 with 4 groups per line, so a break falls before every
     * 16th character; for example, a 48-character address fills three lines. Tapping anywhere
     * copies the ungrouped address and runs onCopy. An empty address shows the unknown label.
     */
    public static CharSequence formatTransactionAddress(String address, Runnable onCopy) {
        if (TextUtils.isEmpty(address)) {
            return LocaleController.getString(R.string.WalletUnknown);
        }
        SpannableStringBuilder sb = new SpannableStringBuilder();
        // groups of 4 characters, 4 groups per line
        for (int i = 0; i < address.length(); ++i) {
            if (i > 0 && i % 4 == 0) {
                sb.append(i % 16 == 0 ? '\n' : ' ');
            }
            sb.append(address.charAt(i));
        }
        if (onCopy != null) {
            sb.setSpan(new ClickableSpan() {
                @Override
                public void onClick(View widget) {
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
    /**
     * Builds each placeholder once: a shimmering span 100dp wide for the balance or 50dp for the
     * fiat line, in translucent white for the card.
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

    /**
     * Refreshes the notices and the Send button. A wallet that is not ready shows loading
     * placeholders; a ready one shows the balance and the address on the card, and starts loading
     * collectibles if they were never loaded.
     */
    private void update() {
        GramWallet wallet = GramWallet.getInstance(currentAccount);
        updateWalletTopPanel();
        sendButton.setEnabled(wallet.isReady() && wallet.canSend());
        if (!wallet.isReady()) {
            balanceView.setText(loading(0));
            usdBalanceView.setText(loading(1));
        } else {
            updateBalance(wallet.getBalance());
            if (nftsList != null && !nftsList.isLoaded() && !nftsList.isLoading() && nftsList.getError() == null) {
                nftsList.load();
            }
            String account = wallet.getAddress();
            if (!TextUtils.isEmpty(account)) {
                // The card shows the address in upper case in groups of four.
                account = formatAddress(account.toUpperCase());
                card.setCardNumber(account);
            }
        }
    }

    @Override
    public void didReceivedNotification(int id, int currentAccount, Object... args) {
        // Notifications for other accounts are ignored.
        if (currentAccount != this.currentAccount) return;
        // balanceView exists only after createView, so earlier wallet updates are skipped; the
        // currency popup's callbacks run with each update.
        if (id == NotificationCenter.walletUpdate && balanceView != null) {
            update();
            for (Runnable r : updateRunnables)
                r.run();
        } else if (id == NotificationCenter.starBalanceUpdated) {
            updateWalletTopPanel();
        } else if (id == NotificationCenter.didSetOrRemoveTwoStepPassword) {
            // A password object sent with the notification is used directly; otherwise the state
            // is fetched again.
            if (args.length > 0 && args[0] instanceof TL_account.Password) {
                updatePasswordState((TL_account.Password) args[0]);
            } else {
                requestPassword();
            }
        } else if (id == NotificationCenter.walletTransactionsUpdate && args.length > 0 && args[0] == transactionsList) {
            if (listView != null && listView.adapter != null) {
                if (transactionsList.allTransactions.isEmpty() && !transactionsList.isEndReached()) {
                    transactionsList.load();
                }
                updateHistory(true);
            }
        }
    }

    /**
     * Builds the balance text as icon, amount and currency label. The icon and label spans are
     * created once and reused, so recoloring them later affects the shown text; missing fiat text
     * shows the loading placeholder.
     */
    public final void updateBalance(long nanoTon) {
        SpannableStringBuilder sb = new SpannableStringBuilder();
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
            usdBalanceView.setText(loading(1));
        } else {
            usdBalanceView.setText(usd);
        }
        updateBalanceTransitionColors(balanceTransitionProgress);
    }

    /**
     * Inserts a space before every fourth character after the first; for example, "ABCDEFGH"
     * becomes "ABCD EFGH".
     */
    private static String formatAddress(String address) {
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
     * Builds one notice row with bold text and a right arrow, adds it to walletTopPanel and
     * returns it so its visibility can be toggled; the 42dp right margin keeps the text clear of
     * the arrow.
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
        container.addView(textView, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT, Gravity.LEFT, 0, 0, 42, 0));

        ImageView arrowView = new ImageView(context);
        arrowView.setImageResource(R.drawable.attach_arrow_right);
        ThemeBind.colorFilter(arrowView, Theme.key_windowBackgroundWhiteGrayText2, getResourceProvider(), PorterDuff.Mode.SRC_IN);
        container.addView(arrowView, LayoutHelper.createFrame(LayoutHelper.WRAP_CONTENT, LayoutHelper.WRAP_CONTENT, Gravity.RIGHT | Gravity.CENTER_VERTICAL));

        container.setOnClickListener(v -> clickListener.run());
        textView.setDuplicateParentStateEnabled(true);
        ScaleStateListAnimator.apply(textView, .02f, 1.2f);

        walletTopPanel.addView(container, LayoutHelper.createLinear(-1, -2));
        return container;
    }

    /**
     * U+FFFC is the object replacement character the icon span draws over; the amount is colored
     * with the theme button color before being placed into the localized format.
     */
    public final CharSequence formatWalletNoticeBalance(long balance, int formatStringId) {
        SpannableStringBuilder text = new SpannableStringBuilder();
        {
            int start = text.length();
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
        // Notices animate only once the panel is attached and laid out; otherwise they switch at
        // once.
        final boolean attached = walletTopPanel.isAttachedToWindow() && walletTopPanel.isLaidOut();

        boolean showWaltButton = wallet.hasWaltBalance();
        walletTopPanel.setViewVisible(waltButton, showWaltButton, attached);

        // notices are shown only for balances above 0.5 (in nano units)
        long oldBalance = wallet.getBalanceOfPreviousWallets();
        // A notice's text is set only when the notice is shown.
        boolean showOldWalletsButton = oldBalance > 500000000L;
        if (showOldWalletsButton) {
            oldWalletsButtonText.setText(formatWalletNoticeBalance(oldBalance, R.string.WalletOldWalletsBalance));
        }
        walletTopPanel.setViewVisible(oldWalletsButton, showOldWalletsButton, attached);

        long gramBalance = StarsController.getTonInstance(currentAccount).getBalance().amount;
        boolean showGramEarnings = gramBalance > 500000000L;
        if (showGramEarnings) {
            gramEarningsButtonText.setText(formatWalletNoticeBalance(gramBalance, R.string.WalletGramEarningsBalance));
        }
        walletTopPanel.setViewVisible(gramEarningsButton, showGramEarnings, attached);
    }

    /**
     * Builds the main list in a fixed order: notice panel, card placeholder (its position recorded
     * in cardItemPosition), buttons, then either intro cells with the terms spacer or the history
     * area. The terms footer is reset because the rebuilt list may no longer be at its bottom.
     */
    @Override
    public void fillItems(ArrayList<UItem> items, UniversalAdapter adapter) {
        GramWallet wallet = GramWallet.getInstance(currentAccount);

        updateWalletTopPanel();

        items.add(UItem.asCustomShadow(walletTopPanelContainer));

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
                // The protect-account row appears only once the password state is known to have no
                // password and the balance exceeds 500,000,000 nano units.
                if (loadedPassword && !hasPassword && wallet.getBalance() > 500000000L) {
                    items.add(UItem.asCustom(protectAccountContainer));
                }
                // The history area is always the last row, which hasAttachedHistoryPager and the
                // snap helper rely on.
                items.add(UItem.asFullscreenCustom(historyLayout, 0, true));
            }
        }

        if (tosText != null) {
            termsVisible = false;
            tosText.animate().cancel();
            tosText.setAlpha(0f);
            tosText.setVisibility(View.INVISIBLE);
        }
    }

    private void requestPassword() {
        // The result is applied on the UI thread; a failed request leaves the state as it was.
        getConnectionsManager().sendRequestTyped(new TL_account.getPassword(), AndroidUtilities::runOnUIThread, (res, err) -> {
            if (res != null) {
                updatePasswordState(res);
            }
        });
    }

    public final void updatePasswordState(TL_account.Password password) {
        loadedPassword = true;
        hasPassword = password.has_password;

        // A change of password state rebuilds the main list with animation, so the protect-account
        // row can appear or disappear.
        if (listView != null && listView.adapter != null) {
            listView.adapter.update(true);
        }
    }

    /**
     * Lists collectibles whose names contain the query; an empty query keeps all, and gift items
     * use the gift cell. "No results" appears only while searching after the list is fully loaded
     * with no match. Three placeholder cells show while loading, and a Retry button with id -10001
     * shows after an error.
     */
    public final void fillCollectibles(ArrayList<UItem> items, UniversalAdapter adapter) {
        if (nftsList != null) {
            for (int i = 0; i < nftsList.collectibles.size(); ++i) {
                final TL_wallet.nftItem collectible = (TL_wallet.nftItem) nftsList.collectibles.get(i);
                if (!(collectibleQuery.isEmpty() || collectible.name != null && collectible.name.toLowerCase(Locale.ROOT).contains(collectibleQuery))) {
                    continue;
                }
                if (collectible.gift != null) {
                    items.add(WalletGiftCell.Factory.of(collectible, giftStickers));
                } else {
                    items.add(CollectibleCell.Factory.of(collectible).setSpanCount(1));
                }
            }
            if (items.isEmpty() && !collectibleQuery.isEmpty() && !nftsList.isLoading() && nftsList.isEndReached()) {
                items.add(UItem.asGraySection(LocaleController.getString(R.string.NoResult)));
            }
            if (nftsList.isLoading()) {
                for (int i = 0; i < 3; ++i) {
                    items.add(UItem.asFlicker(-1 - i, 35).setSpanCount(1));
                }
            } else if (nftsList.getError() != null) {
                items.add(UItem.asButton(-10001, LocaleController.getString(R.string.Retry)));
            }
        }
    }

    /**
     * Transactions sit in one white section. Three placeholder rows follow while loading or until
     * the end is reached, and a note about hidden small transfers appears when a minimum amount is
     * configured.
     */
    public final void fillTransactions(ArrayList<UItem> items, UniversalAdapter adapter) {
        adapter.whiteSectionStart();
        boolean hasTransactions = transactionsList != null && !transactionsList.allTransactions.isEmpty();
        if (hasTransactions) {
            for (int i = 0; i < transactionsList.allTransactions.size(); ++i) {
                items.add(TransactionCell.Factory.of((TL_wallet.walletTransaction) transactionsList.allTransactions.get(i), transactionsList.addressFormatter));
            }
        }
        if (transactionsList != null && ((transactionsList.isLoading() || !transactionsList.isEndReached()))) {
            items.add(UItem.asFlicker(-1, 37));
            items.add(UItem.asFlicker(-2, 37));
            items.add(UItem.asFlicker(-3, 37));
        }
        adapter.whiteSectionEnd();
        if (hasTransactions) {
            long minTransactionAmount = getMessagesController().config.walletTransferMinNanos.get();
            if (minTransactionAmount > 0) {
                items.add(UItem.asShadow(
                    LocaleController.formatSpannable(R.string.WalletHiddenTransactions, GramWallet.formatGramsWithUnit(minTransactionAmount))
                ));
            }
        }
    }

    /**
     * Background of the receive sheet: a vertical gradient between two blues with stops at 15% and
     * 53%, with only the top corners rounded by 24dp.
     */
    public static class WalletSheetGradientDrawable extends android.graphics.drawable.Drawable {
        public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        public final Path path = new Path();
        public final RectF rect = new RectF();
        public final float[] cornerRadii = new float[] {
            AndroidUtilities.dp(24), AndroidUtilities.dp(24),
            AndroidUtilities.dp(24), AndroidUtilities.dp(24),
            0f, 0f, 0f, 0f
        };

        @Override
        public void onBoundsChange(android.graphics.Rect bounds) {
            super.onBoundsChange(bounds);
            rect.set(bounds);
            path.reset();
            path.addRoundRect(rect, cornerRadii, Path.Direction.CW);
            // Path and shader are rebuilt on each bounds change, so the gradient always spans the
            // current height.
            paint.setShader(new LinearGradient(0, bounds.top, 0, bounds.bottom, new int[]{ 0xff088fee, 0xff45b8f7 }, new float[]{0.15f, 0.53f }, Shader.TileMode.CLAMP));
        }

        @Override
        public void draw(@NonNull Canvas canvas) {
            canvas.drawPath(path, paint);
        }

        @Override
        public void setAlpha(int alpha) {
            paint.setAlpha(alpha);
            invalidateSelf();
        }

        @Override
        public void setColorFilter(@Nullable ColorFilter colorFilter) {
            paint.setColorFilter(colorFilter);
            invalidateSelf();
        }

        @Override
        public int getOpacity() {
            return PixelFormat.TRANSLUCENT;
        }
    }

    /**
     * The link color is read from the theme at each draw, so theme changes apply on the next
     * redraw; the underline is removed.
     */
    public static class ThemedLinkSpan extends ClickableSpan {
        public final int colorKey;
        public final Theme.ResourcesProvider resourcesProvider;
        public final Runnable onClick;

        public ThemedLinkSpan(int colorKey, Theme.ResourcesProvider resourcesProvider, Runnable onClick) {
            this.colorKey = colorKey;
            this.resourcesProvider = resourcesProvider;
            this.onClick = onClick;
        }

        @Override
        public void updateDrawState(@NonNull TextPaint ds) {
            super.updateDrawState(ds);
            ds.setUnderlineText(false);
            ds.setColor(Theme.getColor(colorKey, resourcesProvider));
        }

        @Override
        public void onClick(@NonNull View view) {
            if (onClick != null) onClick.run();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (actionBar != null) actionBar.post(this::attachBalanceOverlay);
        GramWallet.getInstance(currentAccount).invalidateState();
        if (nftsList != null && GramWallet.getInstance(currentAccount).isReady()) {
            nftsList.invalidate();
        }
        update();
        if (listView != null) updateHistory(true);
    }

    @Override
    public boolean onFragmentCreate() {
        WalletCard2DMaterial.prewarm(ApplicationLoader.applicationContext);
        getNotificationCenter().addWeakObserver(this, NotificationCenter.walletUpdate);
        getNotificationCenter().addWeakObserver(this, NotificationCenter.starBalanceUpdated);
        getNotificationCenter().addWeakObserver(this, NotificationCenter.walletTransactionsUpdate);
        getNotificationCenter().addWeakObserver(this, NotificationCenter.didSetOrRemoveTwoStepPassword);
        GramWallet wallet = GramWallet.getInstance(currentAccount);
        nftsList = wallet.getCollectibles();
        nftsList.subscribe(onNftsChanged);
        if (cancelListen != null) cancelListen.run();
        cancelListen = wallet.listen();
        requestPassword();
        return super.onFragmentCreate();
    }

    @Override
    public void onThemeColorsChanged() {
        super.onThemeColorsChanged();
        try {
            if (balanceView != null && usdBalanceView != null && card != null) {
                updateBalanceTransitionColors(balanceTransitionProgress);
            }
            if (card != null && addFundsButton != null && sendButton != null) {
                updateButtonColors(card.getStickerStyle());
            }
            if (tosText != null) {
                tosText.invalidate();
            }
            if (oldWalletsButtonText != null) {
                oldWalletsButtonText.invalidate();
            }
            if (gramEarningsButtonText != null) {
                gramEarningsButtonText.invalidate();
            }
            if (walletTopPanel != null) {
                walletTopPanel.invalidate();
            }
        } catch (Exception e) {
            FileLog.e(e);
        }
    }

    // Removes the "**" markers and turns the first marked segment into a themed link
    @NonNull
    public static SpannableStringBuilder themedSingleLink(@NonNull String text, int colorKey, Theme.ResourcesProvider resourcesProvider, Runnable onClick) {
        int start = text.indexOf("**");
        final int end0 = text.indexOf("**", start + 1);
        text = text.replace("**", "");
        int length;
        if (start >= 0 && end0 >= 0 && end0 - start > 2) {
            length = end0 - start - 2;
        } else {
            start = -1;
            length = 0;
        }
        SpannableStringBuilder res = new SpannableStringBuilder(text);
        if (start >= 0) {
            res.setSpan(new ThemedLinkSpan(colorKey, resourcesProvider, onClick), start, start + length, 0);
        }
        return res;
    }

    @Override
    public void onFragmentDestroy() {
        destroyScanOverlay();
        AndroidUtilities.cancelRunOnUIThread(hideCardFloat);
        if (cardFloatAnimator != null) cardFloatAnimator.cancel();
        if (giftStickers != null) giftStickers.dispose();
        if (card != null) card.setOnFrontContentPresented(null);
        balanceReturningToCard = false;
        cancelHistoryTabsAnimation();
        if (nftsList != null) nftsList.unsubscribe(onNftsChanged);
        stopCardOverscrollTracking();
        if (headerSnapHelper != null) headerSnapHelper.attachToRecyclerView(null);
        getNotificationCenter().removeObserver(this, NotificationCenter.walletUpdate);
        getNotificationCenter().removeObserver(this, NotificationCenter.starBalanceUpdated);
        getNotificationCenter().removeObserver(this, NotificationCenter.walletTransactionsUpdate);
        getNotificationCenter().removeObserver(this, NotificationCenter.didSetOrRemoveTwoStepPassword);
        AndroidUtilities.removeFromParent(balanceOverlay);
        if (transactionsList != null) transactionsList.cancel();
        super.onFragmentDestroy();
        if (cancelListen != null) {
            cancelListen.run();
            cancelListen = null;
        }
    }

    @Override
    public void onClick(UItem item, View view, int position, float x, float y) {
        // Collectible items open their sheet, the -10001 Retry button reloads collectibles, and
        // transaction rows open the transaction sheet in view-only mode.
        if (item.object instanceof TL_wallet.nftItem) {
            openWalletCollectible((TL_wallet.nftItem) item.object);
            return;
        }
        // -10001 is the item that loads more collectibles
        if (item.id == -10001 && nftsList != null) {
            nftsList.load();
        } else if (item.object instanceof TL_wallet.walletTransaction) {
            openTransactionSheet(getContext(), currentAccount, (TL_wallet.walletTransaction) item.object, null, null, getResourceProvider());
        }
    }

    /**
     * Unique star gifts open the gift sheet; when the sticker layer exists, the sheet can apply
     * the gift's color or put it on the card through delegates that query and toggle giftStickers.
     * Other items use the generic collectible sheet.
     */
    public void openWalletCollectible(TL_wallet.nftItem nft) {
        if (nft.gift instanceof TL_stars.TL_starGiftUnique) {
            TL_stars.TL_starGiftUnique gift = (TL_stars.TL_starGiftUnique) nft.gift;
            StarGiftSheet sheet = new StarGiftSheet(getContext(), currentAccount, 0L, getResourceProvider()).setWalletCollectible(nft);
            if (giftStickers != null) {
                sheet.setWalletColorDelegate(new StarGiftSheet.WalletColorDelegate() {
                    @Override
                    public boolean isAllowed() {
                        return WalletGiftStickers.isCardBgGift(currentAccount, gift.slug);
                    }
                    @Override
                    public boolean isApplied() {
                        return giftStickers != null && giftStickers.isColorApplied(nft);
                    }
                    @Override
                    public void toggle() {
                        if (giftStickers != null) giftStickers.toggleColor(nft);
                    }
                });
                sheet.setWalletCardDelegate(new StarGiftSheet.WalletCardDelegate() {
                    @Override
                    public boolean isOnCard() {
                        return giftStickers != null && giftStickers.isOnCard(nft);
                    }
                    @Override
                    public void toggle() {
                        if (giftStickers != null) giftStickers.toggle(nft);
                    }
                });
            }
            showDialog(sheet.set(gift.slug, gift, null));
            return;
        }
        openCollectibleSheet(getContext(), nft, getResourceProvider());
    }

    @Override
    public boolean onLongClick(UItem item, View view, int position, float x, float y) {
        // Long-pressing a gift cell opens the sticker menu and consumes the press; other rows fall
        // through.
        if (view instanceof WalletGiftCell && giftStickers != null) {
            giftStickers.showMenu((WalletGiftCell) view);
            return true;
        }
        return false;
    }

    /**
     * From API 26 a variable font is set to weight 500; older versions load a fixed monospace font
     * file.
     */
    public static Typeface getWalletAddressTypeface(Context context) {
        if (walletAddressTypeface == null) {
            if (Build.VERSION.SDK_INT >= 26) {
                walletAddressTypeface = new Typeface.Builder(context.getAssets(), "fonts/rmono_var.ttf").setFontVariationSettings("'wght' 500").setWeight(500).build();
            } else {
                walletAddressTypeface = AndroidUtilities.getTypeface("fonts/rmono.ttf");
            }
        }
        return walletAddressTypeface;
    }

    public static QrCodeLayer.Code createWalletQrCode(String value) {
        // Encodes the address as a transfer URI at highest error correction, which leaves room for
        // the logo drawn over the code's center.
        return QrCodeLayer.build("ton://transfer/" + value, 768, ErrorCorrectionLevel.H, 1, new ColorDrawable(0));
    }

    /**
     * The bottom inset becomes list padding, and the terms footer is lifted by the same amount
     * above its 24dp margin.
     */
    @Override
    public void onInsets(int left, int top, int right, int bottom) {
        listView.setPadding(0, 0, 0, bottom);
        listView.setClipToPadding(false);
        if (tosText != null) {
            FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) tosText.getLayoutParams();
            lp.bottomMargin = AndroidUtilities.dp(24) + bottom;
            tosText.setLayoutParams(lp);
        }
    }


    @Override
    public boolean isSupportEdgeToEdge() {
        return true;
    }

    /**
     * Receive card that flips between the QR code and the grouped address. Tapping the code or the
     * copy button copies the address and flips, and the show-QR button flips back. A scrolling
     * address ring is drawn behind the card.
     */
    public static class WalletQrView extends FrameLayout {

        public final FrameLayout qrCard;
        public final FrameLayout frontFace;
        public final FrameLayout backFace;
        public final TextView showQrButton;
        public final TextView copyButton;

        public boolean showingAddress;
        public boolean flipInProgress;
        public ValueAnimator flipAnimator;

        public Runnable onCopyAddressListener;

        public WalletQrView(Context context, String address) {
            super(context);

            // address ring, drawn behind the QR card and centered on it
            addView(
                new AddressRingView(context, address),
                LayoutHelper.createFrame(
                    LayoutHelper.MATCH_PARENT,
                    LayoutHelper.MATCH_PARENT,
                    Gravity.CENTER
                )
            );

            qrCard = new FrameLayout(context);
            qrCard.setBackground(Theme.createRoundRectDrawable(dp(20), 0xffffffff));
            // A large camera distance keeps the flip's perspective mild, so the card does not
            // appear to bulge toward the viewer.
            qrCard.setCameraDistance(dp(8000));
            addView(qrCard, LayoutHelper.createFrame(212, 244, Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 22, 0, 0));

            frontFace = new FrameLayout(context);
            qrCard.addView(frontFace, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.MATCH_PARENT));

            // qr code with the logo placed over its center
            FrameLayout qrFrame = new FrameLayout(context);
            frontFace.addView(qrFrame, LayoutHelper.createFrame(164, 164, Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 24, 0, 0));
            QrCodeLayer.Code qrCode = createWalletQrCode(address);
            qrFrame.addView(new WalletQrCodeView(context, qrCode), LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.MATCH_PARENT));
            final float logoShare = QrCodeLayer.logoShare(qrCode);
            // The logo is drawn only when the code leaves room for it: a static image at the logo
            // share of 164dp, or the animated diamond at 1.35 times that size.
            if (logoShare > 0) {
                if (WalletQrDiamond.isStatic(context)) {
                    ImageView diamond = new ImageView(context);
                    diamond.setScaleType(ImageView.ScaleType.FIT_XY);
                    diamond.setImageResource(R.drawable.mini_gram_72);
                    final int size = Math.round(164 * logoShare);
                    qrFrame.addView(diamond, LayoutHelper.createFrame(size, size, Gravity.CENTER));
                } else {
                    final int extraSize = Math.round(164 * logoShare * 1.35f);
                    qrFrame.addView(new WalletQrDiamond(context), LayoutHelper.createFrame(extraSize, extraSize, Gravity.CENTER));
                }
            }

            copyButton = new TextView(context);
            copyButton.setText(LocaleController.getString(R.string.WalletCopyAddress));
            copyButton.setTextColor(0xff129eea);
            copyButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
            copyButton.setGravity(Gravity.CENTER);
            copyButton.setCompoundDrawablePadding(dp(4));
            copyButton.setTypeface(AndroidUtilities.getTypeface("fonts/rmedium.ttf"));
            copyButton.setPadding(dp(10), 0, dp(12), 0);
            copyButton.setBackground(Theme.createSimpleSelectorRoundRectDrawable(dp(18), 0xfff0f9fe, 0xffe2f3fc));
            Drawable copyIcon = context.getResources().getDrawable(R.drawable.wallet_copy).mutate();
            copyIcon.setColorFilter(new PorterDuffColorFilter(0xff129eea, PorterDuff.Mode.SRC_IN));
            copyIcon.setBounds(0, 0, dp(14), dp(14));
            copyButton.setCompoundDrawables(copyIcon, null, null, null);
            ScaleStateListAnimator.apply(copyButton);
            frontFace.addView(copyButton, LayoutHelper.createFrame(LayoutHelper.WRAP_CONTENT, 28, Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 202, 0, 0));

            backFace = new FrameLayout(context);
            backFace.setVisibility(View.INVISIBLE);
            // The back face starts rotated 180 degrees, so it reads correctly when the card has
            // turned halfway round.
            backFace.setRotationY(180f);
            qrCard.addView(backFace, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.MATCH_PARENT));

            TextView addressTextView = new TextView(context);
            addressTextView.setText(createAddressText(address));
            addressTextView.setTextColor(0xff000000);
            addressTextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
            addressTextView.setTypeface(getWalletAddressTypeface(context));
            addressTextView.setGravity(Gravity.CENTER);
            addressTextView.setIncludeFontPadding(false);
            addressTextView.setMaxLines(4);
            addressTextView.setLineSpacing(0, 1f);
            backFace.addView(addressTextView, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, 112, Gravity.TOP | Gravity.FILL_HORIZONTAL, 8, 32, 8, 0));

            TextView copiedTextView = new TextView(context);
            copiedTextView.setText(LocaleController.getString(R.string.WalletAddressCopiedShort));
            copiedTextView.setTextColor(0xff129eea);
            copiedTextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
            copiedTextView.setTypeface(AndroidUtilities.getTypeface("fonts/rmedium.ttf"));
            copiedTextView.setGravity(Gravity.CENTER);
            copiedTextView.setCompoundDrawablePadding(dp(3));
            Drawable checkDrawable = context.getResources().getDrawable(R.drawable.msg_text_check).mutate();
            checkDrawable.setColorFilter(new PorterDuffColorFilter(0xff129eea, PorterDuff.Mode.SRC_IN));
            checkDrawable.setBounds(0, 0, dp(16), dp(16));
            copiedTextView.setCompoundDrawables(checkDrawable, null, null, null);
            backFace.addView(copiedTextView, LayoutHelper.createFrame(LayoutHelper.WRAP_CONTENT, 28, Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 149, 0, 0));

            showQrButton = new TextView(context);
            showQrButton.setText(LocaleController.getString(R.string.WalletShowMyQR));
            showQrButton.setTextColor(0xff129eea);
            showQrButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
            showQrButton.setTypeface(AndroidUtilities.getTypeface("fonts/rmedium.ttf"));
            showQrButton.setGravity(Gravity.CENTER);
            showQrButton.setPadding(dp(12), 0, dp(12), 0);
            showQrButton.setBackground(Theme.createSimpleSelectorRoundRectDrawable(dp(18), 0xfff0f9fe, 0xffe2f3fc));
            ScaleStateListAnimator.apply(showQrButton);
            backFace.addView(showQrButton, LayoutHelper.createFrame(LayoutHelper.WRAP_CONTENT, 28, Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 202, 0, 0));

            final View.OnClickListener flipToAddress = v -> {
                // Ignored while already showing the address or during a flip.
                if (showingAddress || flipInProgress) return;
                if (onCopyAddressListener != null) {
                    onCopyAddressListener.run();
                }
                setShowingAddress(true);
            };
            qrFrame.setOnClickListener(flipToAddress);
            copyButton.setOnClickListener(flipToAddress);
            showQrButton.setOnClickListener(v -> setShowingAddress(false));
        }

        public void setOnCopyAddressListener(Runnable onCopyAddressListener) {
            this.onCopyAddressListener = onCopyAddressListener;
        }

        /**
         * Turns the card toward 180 or 0 degrees over 420ms on a hardware layer, swapping which
         * face is visible once the turn passes 90 degrees; a flip in progress blocks another.
         */
        public final void setShowingAddress(boolean show) {
            if (showingAddress == show || flipInProgress) return;
            flipInProgress = true;
            showingAddress = show;

            qrCard.setLayerType(View.LAYER_TYPE_HARDWARE, null);
            flipAnimator = ValueAnimator.ofFloat(qrCard.getRotationY(), show ? 180f : 0f);
            flipAnimator.setDuration(420);
            flipAnimator.setInterpolator(CubicBezierInterpolator.EASE_OUT_QUINT);
            flipAnimator.addUpdateListener(animation -> {
                final float rotationY = (float) animation.getAnimatedValue();
                qrCard.setRotationY(rotationY);
                final boolean backVisible = rotationY > 90f;
                frontFace.setVisibility(backVisible ? View.INVISIBLE : View.VISIBLE);
                backFace.setVisibility(backVisible ? View.VISIBLE : View.INVISIBLE);
            });
            flipAnimator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    flipInProgress = false;
                    flipAnimator = null;
                    qrCard.setLayerType(View.LAYER_TYPE_NONE, null);
                }
            });
            flipAnimator.start();
        }

        /**
         * Spaces are removed, then the address is split into groups of 4 with 3 groups per line
         * and every second group grey; for example, 48 characters make 12 groups on 4 lines.
         */
        public static CharSequence createAddressText(String address) {
            address = address.replace(" ", "");
            SpannableStringBuilder builder = new SpannableStringBuilder();
            for (int i = 0, part = 0; i < address.length(); i += 4, part++) {
                if (part > 0) {
                    builder.append(part % 3 == 0 ? '\n' : ' ');
                }
                final int start = builder.length();
                builder.append(address, i, Math.min(i + 4, address.length()));
                if ((part & 1) != 0) {
                    builder.setSpan(new ForegroundColorSpan(0xff8e8e93), start, builder.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
            }
            return builder;
        }
    }

    /**
     * Draws the QR code and starts its build-in animation 200ms after attaching; detaching runs
     * the start immediately, so the code is assembled even if the delay never fired.
     */
    public static class WalletQrCodeView extends View {

        public final QrCodeLayer layer = new QrCodeLayer();

        public WalletQrCodeView(Context context, QrCodeLayer.Code code) {
            super(context);
            layer.setColor(0xff000000);
            pendingCode = code;
        }

        public QrCodeLayer.Code pendingCode;
        public final Runnable startIntro = () -> {
            if (pendingCode == null) return;
            layer.assemble(pendingCode);
            layer.setBuildOverride(0f);
            pendingCode = null;
            invalidate();
        };

        @Override
        public void onAttachedToWindow() {
            super.onAttachedToWindow();
            if (pendingCode != null) {
                postDelayed(startIntro, 200);
            }
        }

        @Override
        public void onDetachedFromWindow() {
            super.onDetachedFromWindow();
            removeCallbacks(startIntro);
            startIntro.run();
        }

        @Override
        public void onDraw(Canvas canvas) {
            layer.draw(canvas, 0, 0, getWidth());
            // Keeps redrawing only while the layer animates.
            if (layer.isAnimating()) {
                invalidate();
            }
        }
    }

    /**
     * Root of the screen. It gives gift stickers first claim on touches, feeds every touch to the
     * snap helper and passes vertical nested scroll between the main list and the current history
     * list.
     */
    public class WalletNestedLayout extends SizeNotifierFrameLayout implements NestedScrollingParent3 {

        public final NestedScrollingParentHelper nestedHelper = new NestedScrollingParentHelper(this);
        public boolean forwardingScroll;

        public WalletNestedLayout(Context context) {
            super(context);
        }

        /**
         * Sends a synthetic cancel to the snap helper and to all children, so a gesture taken over
         * by the stickers ends cleanly.
         */
        public void cancelChildTouches() {
            final long now = SystemClock.uptimeMillis();
            final MotionEvent cancel = MotionEvent.obtain(now, now, MotionEvent.ACTION_CANCEL, 0, 0, 0);
            if (headerSnapHelper != null) {
                headerSnapHelper.onTouchEvent(cancel);
            }
            super.dispatchTouchEvent(cancel);
            cancel.recycle();
        }

        @Override
        public boolean dispatchTouchEvent(MotionEvent ev) {
            if (giftStickers != null && giftStickers.touch(ev)) {
                return true;
            }
            if (headerSnapHelper != null) {
                headerSnapHelper.onTouchEvent(ev);
            }
            final boolean wasConsumed = super.dispatchTouchEvent(ev);
            if (ev.getActionMasked() == MotionEvent.ACTION_UP && headerSnapHelper != null) {
                headerSnapHelper.onNestedScrollStopped();
            }
            return wasConsumed;
        }

        @Override
        public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            // Updates the card height cap to 75% of the offered height, and remeasures the card
            // and its placeholder only when the cap changes.
            final int newMaxCardHeight = (int) (MeasureSpec.getSize(heightMeasureSpec) * .75f);
            if (maxCardHeight != newMaxCardHeight) {
                maxCardHeight = newMaxCardHeight;
                if (card != null) {
                    card.requestLayout();
                }
                if (cardShadowView != null) {
                    cardShadowView.requestLayout();
                }
            }
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }

        /**
         * The history area counts as pinned once its row's top has reached the main list's top
         * padding.
         */
        public final boolean historyPinned() {
            return historyLayout != null &&
                historyLayout.getParent() instanceof View &&
                ((View) historyLayout.getParent()).getTop() <= listView.getPaddingTop();
        }

        /**
         * Scrolls the given list by dy and returns what it actually moved, as reported by a
         * temporary scroll listener; forwardingScroll stops the nested callbacks from forwarding
         * this scroll again.
         */
        public final int scrollList(RecyclerView recyclerView, int dy) {
            final int[] consumed = new int[] {0};
            final RecyclerView.OnScrollListener listener = new RecyclerView.OnScrollListener() {
                @Override
                public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                    consumed[0] += dy;
                }
            };
            forwardingScroll = true;
            recyclerView.addOnScrollListener(listener);
            try {
                recyclerView.scrollBy(0, dy);
            } finally {
                recyclerView.removeOnScrollListener(listener);
                forwardingScroll = false;
            }
            return consumed[0];
        }

        @Override
        public boolean onNestedPreFling(@NonNull View target, float velocityX, float velocityY) {
            // Flings of the current history list go to the snap helper.
            if (target == getCurrentHistoryList() && headerSnapHelper != null) {
                return headerSnapHelper.onFling((int) velocityX, (int) velocityY);
            }
            return false;
        }

        @Override
        public void onNestedPreScroll(@NonNull View target, int dx, int dy, @NonNull int[] consumed, int type) {
            if (forwardingScroll) return;
            final UniversalRecyclerView currentHistoryList = getCurrentHistoryList();
            if (currentHistoryList == null) return;
            if (dy != 0 && type == ViewCompat.TYPE_TOUCH && (target == listView || target == currentHistoryList) && headerSnapHelper != null) {
                headerSnapHelper.onUserScroll();
            }
            // Scrolling toward the top with the history pinned lets the history list scroll back
            // first; scrolling the history list down collapses the header in the main list first.
            if (target == listView && dy < 0 && historyPinned()) {
                consumed[1] += scrollList(currentHistoryList, dy);
            } else if (target == currentHistoryList && dy > 0) {
                consumed[1] += scrollList(listView, dy);
            }
        }

        @Override
        public void onNestedScroll(@NonNull View target, int dxConsumed, int dyConsumed, int dxUnconsumed, int dyUnconsumed, int type, @NonNull int[] consumed) {
            // Leftover scroll is passed on the same way: the pinned main list hands extra movement
            // to the history list, and the history list hands upward leftovers back to the main
            // list.
            if (forwardingScroll || dyUnconsumed == 0) return;
            final UniversalRecyclerView currentHistoryList = getCurrentHistoryList();
            if (currentHistoryList == null) return;
            if (target == listView && historyPinned()) {
                consumed[1] += scrollList(currentHistoryList, dyUnconsumed);
            } else if (target == currentHistoryList && dyUnconsumed < 0) {
                consumed[1] += scrollList(listView, dyUnconsumed);
            }
        }

        @Override
        public void onNestedScroll(@NonNull View target, int dxConsumed, int dyConsumed, int dxUnconsumed, int dyUnconsumed, int type) {
            // The older callback forwards to the newer one with a throwaway consumed array.
            onNestedScroll(target, dxConsumed, dyConsumed, dxUnconsumed, dyUnconsumed, type, new int[] {0, 0});
        }

        @Override
        public void onNestedScrollAccepted(@NonNull View child, @NonNull View target, int axes, int type) {
            nestedHelper.onNestedScrollAccepted(child, target, axes, type);
        }

        @Override
        public void onStopNestedScroll(@NonNull View target, int type) {
            nestedHelper.onStopNestedScroll(target, type);
            if (headerSnapHelper != null) {
                headerSnapHelper.onNestedScrollStopped();
            }
        }

        @Override
        public int getNestedScrollAxes() {
            return nestedHelper.getNestedScrollAxes();
        }

        @Override
        public boolean onStartNestedScroll(@NonNull View child, @NonNull View target, int axes, int type) {
            // Any vertical nested scroll is accepted.
            return (axes & ViewCompat.SCROLL_AXIS_VERTICAL) != 0;
        }
    }

    /** Views */

    public static class AddressRingView extends View {
        public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        public final Path path = new Path();
        public final PathMeasure pathMeasure = new PathMeasure();

        public String ringText;
        public float[] characterAdvances;
        public float addressWidth;
        public float perimeter;
        public float advanceScale;
        public float textOffset;
        public ValueAnimator scrollAnimator;

        public final RectF oval = new RectF();
        public final float[] position = new float[2];
        public final float[] tangent = new float[2];

        public final String address;

        public AddressRingView(Context context, String address) {
            super(context);
            // Underscores and hyphens become spaces and the address is grouped by four; a dot
            // separator joins copies around the ring.
            this.address = formatAddress(address
                .toUpperCase()
                .replace('_', ' ')
                .replace('-', ' ')
            ) + "   ·   ";
            paint.setColor(0xFF0072CE);
            paint.setTextSize(dp(12));
            paint.setTypeface(AndroidUtilities.getTypeface("fonts/rmono.ttf"));
        }

        @Override
        public void onSizeChanged(int w, int h, int oldw, int oldh) {
            super.onSizeChanged(w, h, oldw, oldh);
            final float radius = dp(32), padding = dp(12);
            final float width = dp(200 + 6 + 6);

            // The rectangle matches the QR card's 212×244dp frame at its 22dp top offset, enlarged
            // by 12dp on every side.
            oval.set(
                (w - width) / 2.f - padding,
                dp(10 + 12) - padding,
                (w + width) / 2f + padding,
                dp(10 + 12 + 244) + padding
            );

            path.reset();
            path.addRoundRect(oval, radius, radius, Path.Direction.CW);

            pathMeasure.setPath(path, true);
            perimeter = pathMeasure.getLength();

            // repeat the address so that it roughly fills the whole ring
            final float textWidth = paint.measureText(address);
            // Copies are repeated so the text roughly fills the perimeter. advanceScale then
            // stretches or squeezes the spacing to fill it exactly; for example, a 1000px
            // perimeter with 960px of text gives about 1.042.
            final int repeats = Math.max(1, Math.round(perimeter / textWidth));

            StringBuilder sb = new StringBuilder(address.length() * repeats);
            for (int i = 0; i < repeats; ++i)
                sb.append(address);

            ringText = sb.toString();
            characterAdvances = new float[ringText.length()];
            float sum = 0f;
            for (int i = 0; i < ringText.length(); ++i) {
                characterAdvances[i] = paint.measureText(ringText, i, i + 1);
                sum += characterAdvances[i];
            }

            advanceScale = perimeter / sum;
            // One copy's scaled length; the animator loops over it, and because the copies repeat,
            // each loop joins the next without a jump.
            addressWidth = perimeter / repeats;
            restartScrollAnimator();
        }

        @Override
        public void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            if (characterAdvances == null || perimeter <= 0 || addressWidth <= 0) return;

            float distance = 0;
            for (int i = 0; i < ringText.length(); i++) {
                float width = characterAdvances[i] * advanceScale;
                // Each character is placed at the center of its scaled advance, shifted back by
                // the scroll offset and wrapped into the perimeter.
                float pos = distance + width / 2f - textOffset;
                pos %= perimeter;
                if (pos < 0) pos += perimeter;

                // Spaces are not drawn but still take up their share of the ring.
                if (ringText.charAt(i) != ' ') {
                    if (pathMeasure.getPosTan(pos, position, tangent)) {
                        float angle = (float) Math.atan2(tangent[1], tangent[0]);

                        canvas.save();
                        canvas.translate(position[0], position[1]);
                        canvas.rotate((float) Math.toDegrees(angle));
                        // Each character is centered on its point with its baseline 3dp below the
                        // path, rotated to the path's direction.
                        canvas.drawText(ringText, i, i + 1, -characterAdvances[i] / 2f, dp(3), paint);
                        canvas.restore();
                    }
                }

                distance += width;
            }
        }

        @Override
        public void onAttachedToWindow() {
            super.onAttachedToWindow();
            restartScrollAnimator();
        }

        @Override
        public void onDetachedFromWindow() {
            if (scrollAnimator != null) {
                scrollAnimator.cancel();
                scrollAnimator = null;
            }
            super.onDetachedFromWindow();
        }

        public final void restartScrollAnimator() {
            // Starts only while attached and once a copy length exists; any running animator is
            // replaced.
            if (!isAttachedToWindow() || addressWidth <= 0) return;
            if (scrollAnimator != null) {
                scrollAnimator.cancel();
            }
            scrollAnimator = ValueAnimator.ofFloat(0f, addressWidth);
            // The duration is set for a speed of 24dp per second and is at least 1ms.
            scrollAnimator.setDuration(Math.max(1, (long) (addressWidth / dp(24) * 1000)));
            scrollAnimator.setInterpolator(new LinearInterpolator());
            scrollAnimator.setRepeatCount(ValueAnimator.INFINITE);
            scrollAnimator.addUpdateListener(this::onScrollUpdate);
            scrollAnimator.start();
        }

        private void onScrollUpdate(ValueAnimator animator) {
            textOffset = (float) animator.getAnimatedValue();
            invalidate();
        }
    }

    /**
     * Intro row with an icon on the left and a bold title above a grey description, colored from
     * the theme.
     */
    public static class LearnCell extends FrameLayout implements Theme.Colorable {

        public final ImageView icon;
        public final LinearLayout layout;
        public final TextView header;
        public final TextView text;
        public final Theme.ResourcesProvider resourcesProvider;

        public LearnCell(Context context, Theme.ResourcesProvider resourcesProvider) {
            super(context);

            this.resourcesProvider = resourcesProvider;

            // Default 36dp side padding; the sheets above replace it with zero side padding.
            setPadding(dp(36), dp(8), dp(36), dp(8));

            icon = new ImageView(context);
            addView(icon, LayoutHelper.createFrame(28, 28, Gravity.LEFT | Gravity.TOP, 0, 2, 0, 0));

            layout = new LinearLayout(context);
            layout.setOrientation(LinearLayout.VERTICAL);
            addView(layout, LayoutHelper.createFrame(-1, -2, Gravity.FILL_HORIZONTAL | Gravity.TOP, 42, 0, 0, 0));

            header = new TextView(context);
            header.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
            header.setTypeface(AndroidUtilities.bold());
            layout.addView(header, LayoutHelper.createLinear(-1, -2, Gravity.FILL_HORIZONTAL | Gravity.TOP, 0, 0, 0, 2));

            text = new TextView(context);
            text.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
            layout.addView(text, LayoutHelper.createLinear(-1, -2, Gravity.FILL_HORIZONTAL | Gravity.TOP, 0, 0, 0, 2));

            updateColors();
        }

        public void set(int iconResId, CharSequence title, CharSequence text) {
            icon.setImageResource(iconResId);
            header.setText(title);
            this.text.setText(text);
        }

        @Override
        public void updateColors() {
            icon.setColorFilter(new PorterDuffColorFilter(Theme.getColor(Theme.key_windowBackgroundWhiteBlackText, resourcesProvider), PorterDuff.Mode.SRC_IN));
            header.setTextColor(Theme.getColor(Theme.key_windowBackgroundWhiteBlackText, resourcesProvider));
            text.setTextColor(Theme.getColor(Theme.key_windowBackgroundWhiteGrayText2, resourcesProvider));
        }

        @Override
        public void addColorKeys(HashSet<Integer> keys) {
            keys.add(Theme.key_windowBackgroundWhiteBlackText);
            keys.add(Theme.key_windowBackgroundWhiteGrayText2);
        }

        public static class Factory extends UItem.UItemFactory {
            static { setup(new Factory()); }

            @Override
            public LearnCell createView(Context context, RecyclerListView listView, int currentAccount, int classGuid, Theme.ResourcesProvider resourcesProvider) {
                return new LearnCell(context, resourcesProvider);
            }

            @Override
            public void bindView(View view, UItem item, boolean divider, UniversalAdapter adapter, UniversalRecyclerView listView) {
                ((LearnCell) view).set(item.iconResId, item.text, item.subtext);
            }

            public static UItem of(int resId, CharSequence title, CharSequence text) {
                UItem item = UItem.ofFactory(Factory.class);
                item.iconResId = resId;
                item.text = title;
                item.subtext = text;
                return item;
            }

            @Override
            public boolean isShadow() {
                return true;
            }

            @Override
            public boolean isClickable() {
                return false;
            }
        }

    }

    /**
     * Row of text tabs with a highlight pill that slides between them while the selected index
     * animates.
     */
    public static class TabsView extends FrameLayout implements Theme.Colorable {

        public final LinearLayout layout;
        public final Paint shadowPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        public final TextView[] tabs;
        public final Theme.ResourcesProvider resourcesProvider;

        public int selected = 0;
        public boolean shadowed = false;
        public final AnimatedFloat animatedSelected;

        public TabsView(Context context, CharSequence[] texts, Utilities.Callback<Integer> callback, Theme.ResourcesProvider resourcesProvider) {
            super(context);

            this.resourcesProvider = resourcesProvider;

            // The animated value reports changes by posting stepAnimation to the UI thread, which
            // recolors the tabs and redraws the pill.
            animatedSelected = new AnimatedFloat(() -> AndroidUtilities.runOnUIThread(this::stepAnimation), 420, CubicBezierInterpolator.EASE_OUT_QUINT);

            this.layout = new LinearLayout(context) {

                public final RectF lowRect = new RectF(), highRect = new RectF(), rect = new RectF();
                public final Paint backgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

                public final void set(TextView tv, RectF out) {
                    out.set(tv.getX(), tv.getY(), tv.getX() + tv.getWidth(), tv.getY() + tv.getHeight());
                }

                @Override
                public void dispatchDraw(Canvas canvas) {
                    final float selected = animatedSelected.set(TabsView.this.selected);
                    // The animated index is split into the tabs on either side; the pill rectangle
                    // is interpolated between them. Example: 0.3 puts it 30% of the way from tab 0
                    // to tab 1.
                    final int lowIndex = Utilities.clamp((int) Math.floor(selected), tabs.length, 0);
                    final int highIndex = Utilities.clamp((int) Math.ceil(selected), tabs.length, 0);

                    if (lowIndex >= 0 && lowIndex < tabs.length) {
                        set(tabs[lowIndex], lowRect);
                    }
                    if (highIndex >= 0 && highIndex < tabs.length) {
                        set(tabs[highIndex], highRect);
                    }
                    AndroidUtilities.lerp(lowRect, highRect, selected - lowIndex, rect);
                    backgroundPaint.setColor(Theme.multAlpha(Theme.getColor(Theme.key_featuredStickers_addButton, resourcesProvider), 0.1f));
                    canvas.drawRoundRect(rect, dp(14), dp(14), backgroundPaint);

                    super.dispatchDraw(canvas);
                }
            };
            layout.setOrientation(LinearLayout.HORIZONTAL);
            layout.setPadding(dp(3), dp(3), dp(3), dp(3));
            tabs = new TextView[texts.length];
            for (int i = 0; i < texts.length; ++i) {
                final TextView tab = new TextView(context);
                tab.setPadding(dp(12), dp(6), dp(12), dp(6));
                tab.setTypeface(AndroidUtilities.bold());
                tab.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
                tab.setText(texts[i]);
                final int finalI = i;
                tab.setOnClickListener(e -> {
                    if (callback != null) {
                        callback.run(finalI);
                    }
                    setSelected(finalI);
                });
                ScaleStateListAnimator.apply(tab);
                layout.addView(tab, LayoutHelper.createLinear(-2, -2, 0, Gravity.LEFT | Gravity.CENTER_VERTICAL, i == 0 ? 0 : 3, 0, 0, 0));
                tabs[i] = tab;
            }
            addView(layout, LayoutHelper.createFrame(-2, -2, Gravity.CENTER));

            updateColors();
        }

        public void setSelected(int i) {
            if (selected == i) return;
            this.selected = i;
            stepAnimation();
        }

        @Override
        public boolean drawChild(Canvas canvas, View child, long drawingTime) {
            // In shadowed mode a rounded white pill with a soft shadow is drawn under the tab row
            // instead of a plain background.
            if (shadowed && child == layout) {
                shadowPaint.setShadowLayer(dpf2(1.67f), 0, dpf2(.67f), 0x1f000000);
                shadowPaint.setColor(Theme.getColor(Theme.key_windowBackgroundWhite, resourcesProvider));
                RectF rect = AndroidUtilities.rectTmp;
                rect.set(
                        layout.getX(), layout.getY(),
                        layout.getX() + layout.getWidth(), layout.getY() + layout.getHeight()
                );
                canvas.drawRoundRect(rect, dp(18), dp(18), shadowPaint);
            }
            return super.drawChild(canvas, child, drawingTime);
        }

        /**
         * A tab's color blends from grey to the accent color by its closeness to the animated
         * index; any tab a full step or more away is fully grey.
         */
        public final void stepAnimation() {
            final float selected = animatedSelected.set(this.selected);
            for (int i = 0; i < tabs.length; ++i) {
                float t = Utilities.clamp01(1f - Math.abs(selected - i));
                tabs[i].setTextColor(ColorUtils.blendARGB(
                    Theme.getColor(Theme.key_windowBackgroundWhiteGrayText2, resourcesProvider),
                    Theme.getColor(Theme.key_featuredStickers_addButton, resourcesProvider),
                    t
                ));
            }
            layout.invalidate();
        }

        @Override
        public void updateColors() {
            stepAnimation();
            layout.setBackground(!shadowed ? Theme.createRoundRectDrawable(dp(18), Theme.getColor(Theme.key_windowBackgroundWhite, resourcesProvider)) : null);
        }

        @Override
        public void addColorKeys(HashSet<Integer> keys) {
            keys.add(Theme.key_windowBackgroundWhiteGrayText2);
            keys.add(Theme.key_featuredStickers_addButton);
            keys.add(Theme.key_windowBackgroundWhite);
        }
    }

    /**
     * After a vertical user gesture in the main list, snaps it to either its first item, with the
     * header open, or its last item, with the history pinned. It acts only while the history pager
     * is attached.
     */
    public class WalletHeaderSnapHelper extends SnapHelper {

        public UniversalRecyclerView recyclerView;
        public boolean touchInProgress;
        public boolean verticalGesture;
        public boolean userSnapPending;
        public float touchStartX;
        public float touchStartY;
        public final Runnable snapWhenIdle = this::snapIfIdle;

        public void cancelGesture() {
            touchInProgress = false;
            verticalGesture = false;
            userSnapPending = false;
            if (recyclerView != null) {
                recyclerView.removeCallbacks(snapWhenIdle);
            }
        }

        public void onTouchEvent(MotionEvent event) {
            final int action = event.getActionMasked();
            // A new touch cancels any pending snap and records where the gesture starts.
            if (action == MotionEvent.ACTION_DOWN) {
                cancelGesture();
                touchInProgress = true;
                touchStartX = event.getX();
                touchStartY = event.getY();
            } else if (action == MotionEvent.ACTION_CANCEL) {
                cancelGesture();
            } else if (action == MotionEvent.ACTION_MOVE || action == MotionEvent.ACTION_UP) {
                final float deltaX = Math.abs(event.getX() - touchStartX);
                final float deltaY = Math.abs(event.getY() - touchStartY);
                final int touchSlop = ViewConfiguration.get(recyclerView.getContext()).getScaledTouchSlop();
                // A gesture counts as vertical once it moves past the touch slop and vertically
                // more than 1.5 times horizontally. Example: slop 24, dx 20 and dy 40 give 40 >
                // 30, so it is vertical. A non-vertical gesture drops any pending snap.
                verticalGesture = deltaY > touchSlop && deltaY > deltaX * 1.5f;
                if (!verticalGesture) {
                    userSnapPending = false;
                }
                if (action == MotionEvent.ACTION_UP) {
                    touchInProgress = false;
                }
            }
        }
        public void onUserScroll() {
            if (verticalGesture) {
                userSnapPending = true;
            }
        }

        @Override
        public boolean onFling(int velocityX, int velocityY) {
            // Flings after non-vertical gestures are left to the list's normal behavior.
            if (!verticalGesture) return false;
            onUserScroll();
            return super.onFling(velocityX, velocityY);
        }

        /**
         * The snap runs after a post, once the scroll has had a chance to settle, and only if it
         * is idle by then.
         */
        public void onNestedScrollStopped() {
            if (recyclerView == null) return;
            recyclerView.removeCallbacks(snapWhenIdle);
            recyclerView.post(snapWhenIdle);
        }

        @Override
        public void attachToRecyclerView(RecyclerView recyclerView) {
            if (this.recyclerView != null) {
                this.recyclerView.removeCallbacks(snapWhenIdle);
            }
            this.recyclerView = (UniversalRecyclerView) recyclerView;
            super.attachToRecyclerView(recyclerView);
        }

        /**
         * Idle means the main list and the current history list both have no scroll in progress.
         */
        public final boolean isIdle() {
            if (recyclerView == null || recyclerView.getScrollState() != RecyclerView.SCROLL_STATE_IDLE) return false;
            final UniversalRecyclerView historyPager = getCurrentHistoryList();
            return historyPager == null || historyPager.getScrollState() == RecyclerView.SCROLL_STATE_IDLE;
        }

        @Override
        public int[] calculateDistanceToFinalSnap(RecyclerView.LayoutManager layoutManager, View targetView) {
            // The distance needed to bring the target's top to the list's top padding.
            return new int[] {0, layoutManager.getDecoratedTop(targetView) - layoutManager.getPaddingTop()};
        }

        @Override
        public View findSnapView(RecyclerView.LayoutManager layoutManager) {
            // Consumes the pending flag and picks whichever of the first and last items is closer
            // to its snap position; when only one is laid out, that one is used.
            if (touchInProgress || !isIdle()) return null;
            if (!userSnapPending) return null;
            userSnapPending = false;
            if (!hasAttachedHistoryPager()) return null;
            final View firstView = layoutManager.findViewByPosition(0);
            final View lastView = layoutManager.findViewByPosition(layoutManager.getItemCount() - 1);
            if (firstView == null) return lastView;
            if (lastView == null) return firstView;
            if (Math.abs(calculateDistanceToFinalSnap(layoutManager, firstView)[1]) < Math.abs(calculateDistanceToFinalSnap(layoutManager, lastView)[1])) return firstView;
            return lastView;
        }

        @Override
        public int findTargetSnapPosition(RecyclerView.LayoutManager layoutManager, int velocityX, int velocityY) {
            // Flings slower than 600dp per second, or after non-vertical gestures, do not snap. An
            // upward fling does not snap while the history list can still scroll up on its own.
            if (recyclerView == null || !verticalGesture || Math.abs(velocityY) < dp(600) || !hasAttachedHistoryPager()) {
                return RecyclerView.NO_POSITION;
            }
            final int direction = velocityY > 0 ? 1 : -1;
            final UniversalRecyclerView historyPager = getCurrentHistoryList();
            if (!recyclerView.canScrollVertically(direction)
                || (direction < 0 && historyPager != null && historyPager.canScrollVertically(-1))) {
                return RecyclerView.NO_POSITION;
            }
            return direction > 0 ? layoutManager.getItemCount() - 1 : 0;
        }

        /**
         * Performs the snap chosen by findSnapView with a smooth scroll, skipping it when the
         * distance is already zero.
         */
        private void snapIfIdle() {
            if (!isIdle()) return;
            final View snapView = findSnapView(recyclerView.layoutManager);
            if (snapView != null) {
                final int distance = calculateDistanceToFinalSnap(recyclerView.layoutManager, snapView)[1];
                if (distance != 0) {
                    recyclerView.smoothScrollBy(0, distance);
                }
            }
        }
    }
}
