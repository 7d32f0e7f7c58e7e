package org.telegram.ui.Wallet;

import static org.telegram.messenger.AndroidUtilities.dp;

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
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;
import java.util.HashSet;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.LocaleController;
import org.telegram.messenger.NotificationCenter;
import org.telegram.messenger.R;
import org.telegram.messenger.UserObject;
import org.telegram.messenger.Utilities;
import org.telegram.messenger.browser.Browser;
import org.telegram.ui.ActionBar.ActionBarMenu;
import org.telegram.ui.ActionBar.ActionBarMenuSubItem;
import org.telegram.ui.ActionBar.Theme;
import org.telegram.ui.ActionBar.ThemeBind;
import org.telegram.ui.Components.AnimatedTextView;
import org.telegram.ui.Components.DialogsActivityTopPanelLayout;
import org.telegram.ui.Components.EdgeEffectTrackerFactory;
import org.telegram.ui.Components.IconBackgroundColors;
import org.telegram.ui.Components.ItemOptions;
import org.telegram.ui.Components.LayoutHelper;
import org.telegram.ui.Components.LinkSpanDrawable;
import org.telegram.ui.Components.LoadingSpan;
import org.telegram.ui.Components.ScaleStateListAnimator;
import org.telegram.ui.Components.UniversalFragment;
import org.telegram.ui.Components.UniversalRecyclerView;
import org.telegram.ui.Components.ViewPagerFixed;
import org.telegram.ui.Stories.recorder.ButtonWithCounterView;
import org.telegram.ui.TON.TONIntroActivity;
import org.telegram.ui.TwoStepVerificationSetupActivity;

public class WalletActivity extends UniversalFragment implements NotificationCenter.NotificationCenterDelegate {

    public WalletCardComponent card;
    public FrameLayout cardLayer;
    public View cardShadowView;
    public FrameLayout waltButton;
    public TextView waltButtonText;
    public FrameLayout oldWalletsButton;
    public TextView oldWalletsButtonText;
    public FrameLayout gramEarningsButton;
    public TextView gramEarningsButtonText;
    public LinkSpanDrawable.LinksTextView tosText;
    public View tosSpacer;
    public FrameLayout protectAccountContainer;
    public FrameLayout protectAccountButton;
    public boolean termsVisible;
    public ButtonWithCounterView addFundsButton, sendButton;
    public LinearLayout buttonsContainer;
    public FrameLayout actionBarBalance;
    // 1px anchor inside actionBarBalance.
    public View actionBarBalanceAnchor;
    public FrameLayout balanceOverlay;
    // Set while balanceLayout is drawn by balanceOverlay through balanceDrawTransform.
    public boolean balanceInOverlay;
    // Set while the balance is drawn by balanceOverlay on its way back onto the card.
    public boolean balanceReturningToCard;
    public final Rect balanceCardBounds;
    // Transform applied by balanceOverlay when drawing balanceLayout.
    public final Matrix balanceDrawTransform;
    public float balanceTransitionProgress;
    public final UniversalRecyclerView[] historyLists;

    public WalletHeaderSnapHelper headerSnapHelper;
    public float cardFloatTarget;
    public final Runnable hideCardFloat;
    // Edge effect listener added to the list in createView.
    public final EdgeEffectTrackerFactory.OnEdgeEffectListener cardOverscrollListener;
    public LinearLayout balanceLayout;
    public AnimatedTextView balanceView;
    public AnimatedTextView usdBalanceView;
    public int cardItemPosition;
    public int maxCardHeight;

    // 0 = buttons at full height, 1 = fully collapsed.
    public float searchButtonsCollapse;

    public WalletSearchTabs historySearchTabs;
    public ViewPagerFixed historyPager;
    public LinearLayout historyLayout;

    public View scanItem;

    public DialogsActivityTopPanelLayout walletTopPanel;
    public FrameLayout walletTopPanelContainer;

    public boolean hasCollectibles;
    public boolean pendingShowCollectibles;
    public int tab;
    public GramWallet.TransactionsList transactionsList;
    public GramWallet.CollectiblesList nftsList;
    public HashSet updateRunnables;
    public WalletGiftStickers giftStickers;

    @Override
    public View createView(Context context) {
        // createView can run again on a live fragment. The previous view's animations, overscroll
        // tracking, snap helper and history references are released before anything is rebuilt, so
        // none of them keep pointing at the old list.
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

        // With no collectibles the collectibles tab cannot exist, so tab 0 is forced. A pending
        // request picks tab 1, and otherwise the previous tab is kept.
        hasCollectibles = nftsList != null && !nftsList.collectibles.isEmpty();
        if (!hasCollectibles) {
            tab = 0;
        } else if (pendingShowCollectibles) {
            tab = 1;
        }
        // Gift stickers are bound to the previous card, so they are disposed and built again
        // further down.
        if (giftStickers != null) giftStickers.dispose();
        giftStickers = null;
        View contentView = super.createView(context);

        // The universal content is wrapped so that the card layer and the sticker layer can be
        // stacked above the list in the same root.
        WalletNestedLayout nestedRoot = new WalletNestedLayout(context);
        nestedRoot.addView(contentView, LayoutHelper.createFrame(-1, -1));
        fragmentView = nestedRoot;

        ThemeBind.backgroundColor(actionBar, Theme.key_windowBackgroundGray, getResourceProvider());
        actionBar.setCastShadows(false);
        actionBar.setBackButtonImage(R.drawable.ic_ab_back);
        actionBar.setClipChildren(false);
        actionBar.setClipToPadding(false);

        ActionBarMenu menu = actionBar.createMenu();
        scanItem = menu.addItem(2, R.drawable.scan_qr);
        scanItem.setOnClickListener(v -> openWalletQrScanner());
        menu.addItem(1, R.drawable.ic_ab_other).setOnClickListener(view -> {
            final GramWallet gramWallet = GramWallet.getInstance(currentAccount);

            ItemOptions popupOptions = ItemOptions.makeOptions(this, view, true);
            // The popup is shifted up 48dp from the anchor.
            popupOptions.translate(0, -AndroidUtilities.dp(48));
            popupOptions.setDimAlpha(0);
            popupOptions.setGravity(Gravity.RIGHT);

            ItemOptions swipeback = popupOptions.makeSwipeback();
            swipeback.add(R.drawable.ic_ab_back, LocaleController.getString(R.string.WalletBack), popupOptions::closeSwipeback);
            swipeback.addGap();

            final ScrollView scrollView = new ScrollView(context);
            final LinearLayout layout = new LinearLayout(context);
            layout.setOrientation(LinearLayout.VERTICAL);
            scrollView.addView(layout);
            // Fills the currency list inside the swipeback page.
            final Runnable refresh = () -> _lambda$createView$5(layout, gramWallet, popupOptions);
            swipeback.addView(scrollView, LayoutHelper.createLinear(ViewGroup.LayoutParams.MATCH_PARENT, 350));

            final ActionBarMenuSubItem currencyItem = popupOptions.add(R.drawable.wallet_globe, LocaleController.getString(R.string.WalletCurrency), () -> {
                refresh.run();
                popupOptions.openSwipeback(swipeback);
            }).getLast();
            CharSequence currencyTitle = gramWallet.currencies.getCurrencyTitle();
            // With no currency title yet, the subtitle shows a shimmering Loading placeholder
            // until onRefresh replaces it.
            if (TextUtils.isEmpty(currencyTitle)) {
                currencyItem.setSubtext("USD");
                currencyTitle = new SpannableStringBuilder(LocaleController.getString(R.string.Loading));
                ((SpannableStringBuilder) currencyTitle).setSpan(new LoadingSpan(currencyItem.subtextView, AndroidUtilities.dp(75)), 0, currencyTitle.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            currencyItem.setSubtext(currencyTitle);
            // A one-element array lets the lambda flip the flag. The subtitle and the list are
            // refreshed only once, the first time currencies arrive after being missing.
            final boolean[] currencyWasLoaded = new boolean[] { gramWallet.currencies.getCurrencies() != null };
            Runnable onRefresh = () -> {
                if (gramWallet.currencies.getCurrencies() != null && !currencyWasLoaded[0]) {
                    currencyItem.setSubtext(gramWallet.currencies.getCurrencyTitle());
                    refresh.run();
                    currencyWasLoaded[0] = true;
                }
            };
            updateRunnables.add(onRefresh);
            refresh.run();

            popupOptions
                .add(R.drawable.wallet_lock, LocaleController.getString(R.string.Passcode),
                    () -> _lambda$createView$8(popupOptions))
                .add(R.drawable.wallet_key, LocaleController.getString(R.string.WalletKeysAndBackup),
                    () -> _lambda$createView$9(popupOptions))
                .addIf(!gramWallet.tonConnect.sessions.isEmpty(), R.drawable.wallet_apps, LocaleController.getString(R.string.WalletConnectedApps),
                    () -> _lambda$createView$10(popupOptions))
                .addGap()
                .add(R.drawable.wallet_help, LocaleController.getString(R.string.WalletWhatIsWallet),
                    () -> _lambda$createView$11(popupOptions));
            popupOptions.setOnDismiss(() -> _lambda$createView$12(onRefresh));
            popupOptions.show();
        });

        walletTopPanelContainer = new FrameLayout(context) {
            @Override
            protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                // The container height follows the panel's animated height plus 4dp of bottom
                // padding, rounded up so a fractional height never clips the last pixel row.
                setMeasuredDimension(getMeasuredWidth(), (int) Math.ceil(walletTopPanel.getAnimatedHeightWithPadding(dp(4))));
            }
        };
        walletTopPanelContainer.setClipToPadding(false);
        walletTopPanelContainer.setClipChildren(false);
        walletTopPanelContainer.setPadding(dp(16), 0, dp(16), dp(4));
        walletTopPanel = new DialogsActivityTopPanelLayout(context) {
            private final ShapeDrawable solidBackground = Theme.createRoundRectDrawable(dp(22), WalletActivity.this.getThemedColor(Theme.key_windowBackgroundWhite));
            @Override
            protected void dispatchDraw(Canvas canvas) {
                int totalHeight = (int) Math.ceil(getMetadata().getTotalHeight());
                // The rounded background is drawn only when the panel has height. Its alpha
                // follows total visibility; for example, 0.5 gives 127.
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
        walletTopPanel.setOnAnimatedHeightChangedListener(() -> {
            // Posted so the relayout happens outside the current animation callback, and skipped
            // if the view was detached in the meantime. When the list sits at its top, it is
            // pinned to item 0 so a growing panel does not leave it scrolled part way.
            walletTopPanelContainer.post(() -> {
                if (!walletTopPanelContainer.isAttachedToWindow()) return;
                if (!listView.canScrollVertically(-1)) {
                    listView.layoutManager.scrollToPositionWithOffset(0, 0);
                }
                walletTopPanelContainer.requestLayout();
            });
        });
        waltButtonText = new TextView(context);
        waltButtonText.setText(LocaleController.getString(R.string.WalletWaltFunds));
        waltButton = createWalletNoticeRow(waltButtonText, () -> {
            Browser.openUrl(getContext(), GramWallet.getInstance(currentAccount).getWaltUrl());
        });
        oldWalletsButtonText = new TextView(context);
        oldWalletsButton = createWalletNoticeRow(oldWalletsButtonText, () -> _lambda$createView$17());
        gramEarningsButtonText = new TextView(context);
        gramEarningsButton = createWalletNoticeRow(gramEarningsButtonText, () -> {
            presentFragment(new TONIntroActivity());
        });
        walletTopPanelContainer.addView(walletTopPanel, LayoutHelper.createFrame(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT));
        // Terms of service footer, pinned to the bottom of the content view.
        tosText = new LinkSpanDrawable.LinksTextView(context);
        // The terms start hidden and fully transparent; termsVisible records that state for later
        // updates.
        termsVisible = false;
        tosText.setAlpha(0);
        ThemeBind.textColor(tosText, Theme.key_windowBackgroundWhiteGrayText2, resourceProvider);
        tosText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13);
        tosText.setGravity(Gravity.CENTER);
        tosText.setText(themedSingleLink(LocaleController.getString(R.string.WalletTermsOfService), Theme.key_chat_messageLinkIn, resourceProvider, () -> Browser.openUrlInSystemBrowser(context, LocaleController.getString(R.string.TermsOfServiceUrl))));
        tosText.setVisibility(View.INVISIBLE);
        // The terms footer is only added when the universal content is a FrameLayout.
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
                setMeasuredDimension(width, tosText.getMeasuredHeight() + dp(36));
            }
        };
        tosSpacer.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        protectAccountContainer = new FrameLayout(context);
        protectAccountButton = new FrameLayout(context);
        ThemeBind.selectorBackground(protectAccountButton,
                Theme.createRadSelectorDrawable(getThemedColor(Theme.key_windowBackgroundWhite), Theme.blendOver(getThemedColor(Theme.key_windowBackgroundWhite), getThemedColor(Theme.key_listSelector)), 16, 16),
                ThemeBind.of(Theme.key_windowBackgroundWhite),
                ThemeBind.blendOver(Theme.key_windowBackgroundWhite, Theme.key_listSelector), getResourceProvider());
        protectAccountContainer.addView(protectAccountButton, LayoutHelper.createFrame(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.FILL_HORIZONTAL, 12, 0, 12, 12));
        ImageView protectAccountIcon = new ImageView(context);
        float iconRadius = AndroidUtilities.dpf2(10);
        // The eight values are the x and y radii of the four corners, so all corners share the
        // same 10dp rounding.
        ShapeDrawable protectAccountIconBackground = new ShapeDrawable(new RoundRectShape(new float[]{iconRadius, iconRadius, iconRadius, iconRadius, iconRadius, iconRadius, iconRadius, iconRadius}, null, null));
        protectAccountIconBackground.setShaderFactory(new ShapeDrawable.ShaderFactory() {
            @Override
            public Shader resize(int width, int height) {
                IconBackgroundColors colors = IconBackgroundColors.RED;
                // A vertical gradient from top colour to bottom colour across the icon's full
                // height.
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
        protectAccountButton.setOnClickListener(v -> presentFragment(new TwoStepVerificationSetupActivity(6, null)));
        ScaleStateListAnimator.apply(protectAccountButton, 0.02f, 1.2f);

        actionBarBalance = new FrameLayout(context);
        actionBarBalance.setClipChildren(false);
        actionBarBalance.setClipToPadding(false);
        // The balance strip in the action bar is 56dp tall, inset 64dp from the left and 96dp from
        // the right.
        actionBar.addView(actionBarBalance, LayoutHelper.createFrame(
            LayoutHelper.MATCH_PARENT, 56,
            Gravity.BOTTOM | Gravity.FILL_HORIZONTAL, 64, 0, 96, 0));
        actionBarBalanceAnchor = new View(context);
        actionBarBalance.addView(actionBarBalanceAnchor, LayoutHelper.createFrame(1, 1, Gravity.LEFT | Gravity.CENTER_VERTICAL));

        // The projection state is reset so a transform left over from an earlier view is never
        // applied to the new balanceLayout.
        balanceInOverlay = false;
        balanceReturningToCard = false;
        balanceCardBounds.setEmpty();
        balanceDrawTransform.reset();
        // Recomputes the overlay transform before every frame while the balance is projected.
        balanceOverlay = new FrameLayout(context) {
            // The listener is kept in a field so the same instance that was added on attach is the
            // one removed on detach.
            private final ViewTreeObserver.OnPreDrawListener updateProjection = this::projectBalanceOnPreDraw;

            private boolean projectBalanceOnPreDraw() {
                // The transform is recomputed before each frame in either projection state. While
                // returning, invalidate keeps frames coming so the copy drawn in dispatchDraw
                // follows the card.
                if (balanceInOverlay || balanceReturningToCard) updateBalanceOverlayTransform();
                if (balanceReturningToCard) invalidate();
                // Returning true lets the frame draw; returning false would cancel it.
                return true;
            }

            @Override
            protected void onAttachedToWindow() {
                super.onAttachedToWindow();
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
                    // The copy follows the card's fade, and nothing is drawn while the card is
                    // hidden or fully transparent.
                    float alpha = (card.getVisibility() == VISIBLE) ? card.getAlpha() : 0f;
                    if (alpha <= 0) return;
                    // An offscreen alpha layer is only paid for when the card is partly faded; at
                    // full opacity a plain save is enough.
                    int saveCount = alpha < 1f
                            ? canvas.saveLayerAlpha(0, 0, getWidth(), getHeight(), (int) (255 * alpha))
                            : canvas.save();
                    canvas.concat(balanceDrawTransform);
                    // drawChild applies the child's own left/top offset, so that offset is
                    // cancelled here first. That way balanceDrawTransform maps from
                    // balanceLayout's own origin, the same as in the drawChild override below.
                    canvas.translate(-balanceLayout.getLeft(), -balanceLayout.getTop());
                    super.drawChild(canvas, balanceLayout, getDrawingTime());
                    canvas.restoreToCount(saveCount);
                }
            }

            @Override
            protected boolean drawChild(Canvas canvas, View child, long drawingTime) {
                // balanceLayout goes through balanceDrawTransform only while balanceInOverlay is
                // set; otherwise it draws like any other child.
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
                WalletActivity.this.updateBalanceTransitionColors(WalletActivity.this.balanceTransitionProgress);
                WalletActivity.this.updateButtonColors(hsv);
            }
            @Override
            protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
                // Measure at natural height; if taller than maxCardHeight, shrink the
                // content width proportionally so the card fits.
                int measureH = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
                super.onMeasure(widthMeasureSpec, measureH);
                // The card is measured at its natural height first. If that exceeds maxCardHeight,
                // the content width is scaled so the height fits. For example, maxCardHeight 400,
                // natural height 500, vertical padding 40 and width 1000 with horizontal padding
                // 32 give scale 360/460 ≈ 0.78, so the card is measured again at 32 + 757 = 789 px
                // wide. A maxCardHeight of 0 or less turns this off.
                if (maxCardHeight > 0 && getMeasuredHeight() > maxCardHeight) {
                    int hPad = getPaddingLeft() + getPaddingRight();
                    int vPad = getPaddingTop() + getPaddingBottom();
                    // Math.max(1, …) keeps the divisor above zero when the padding takes the whole
                    // height, and Math.max(0, …) keeps the scale from going negative.
                    float scale = (float) Math.max(0, maxCardHeight - vPad) / Math.max(1, getMeasuredHeight() - vPad);
                    int scaledW = hPad + (int) ((getMeasuredWidth() - hPad) * scale);
                    super.onMeasure(MeasureSpec.makeMeasureSpec(scaledW, MeasureSpec.EXACTLY), measureH);
                }
            }
        };
        card.setDiamondOnCard(true);
        card.setCardOnClickListener(v -> openWalletQRAlert(getContext(), currentAccount, getResourceProvider()));
        listView.addEdgeEffectListener(cardOverscrollListener);
        cardShadowView = new View(context) {
            @Override
            protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
                // The shadow measures the card at the same width so that the list item reserves
                // exactly the card's height.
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

            private boolean updateCardPositionOnPreDraw() {
                // Terms visibility is re-evaluated every frame, before the change check, because
                // it does not depend on the card item moving.
                updateTermsVisibility();
                View item = listView.layoutManager.findViewByPosition(cardItemPosition);
                float y = item == null ? 0 : item.getY();
                int h = item == null ? 0 : item.getHeight();
                // The balance is only repositioned when the card item, its y or its height
                // changed. When the item is scrolled out, null/0/0 counts as one change and then
                // stays quiet.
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
                // A layout pass can move the card without changing the item's values, so the
                // balance is repositioned here too.
                updateBalancePosition();
            }
        };
        cardLayer.setClipChildren(false);
        cardLayer.setClipToPadding(false);
        cardLayer.addView(card, LayoutHelper.createFrame(
                LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT));
        nestedRoot.addView(cardLayer, LayoutHelper.createFrame(-1, -1));
        listView.setClipChildren(false);
        listView.setClipToPadding(false);
        balanceLayout = card.getBalanceLayout();
        balanceView = card.getBalanceView();
        usdBalanceView = card.getUsdBalanceView();
        String cardholderName = UserObject.getUserName(getUserConfig().getCurrentUser()).toUpperCase();
        card.setCardHolder(cardholderName);
        searchButtonsCollapse = 0f;
        buttonsContainer = new LinearLayout(context) {
            @Override
            protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                // The buttons shrink with searchButtonsCollapse. For example, a natural height of
                // 120 px at collapse 0.25 gives 90 px, and at 1 they take no height.
                int h = Math.round(getMeasuredHeight() * (1f - searchButtonsCollapse));
                setMeasuredDimension(getMeasuredWidth(), h);
            }
        };
        buttonsContainer.setOrientation(LinearLayout.HORIZONTAL);
        buttonsContainer.setPadding(dp(16), 0, dp(16), dp(12));
        addFundsButton = new ButtonWithCounterView(context, resourceProvider).setRound();
        addFundsButton.setText(LocaleController.getString(R.string.WalletAddFunds));
        buttonsContainer.addView(addFundsButton, LayoutHelper.createLinear(0, 48, 1f, 0, 0, 4, 0));
        addFundsButton.setOnClickListener(v -> _lambda$createView$22(v));
        sendButton = new ButtonWithCounterView(context, resourceProvider).setRound();
        sendButton.setText(LocaleController.getString(R.string.WalletSend));
        // The enabled state is read once here from canSend.
        sendButton.setEnabled(GramWallet.getInstance(currentAccount).canSend());
        sendButton.setOnClickListener(v -> {
            final GramWallet gramWallet = GramWallet.getInstance(currentAccount);
            // The loading state doubles as a guard, so repeated taps cannot start a second backup
            // check.
            if (sendButton.isLoading()) return;
            sendButton.setLoading(true);
            gramWallet.makeSureSecretPhraseBackedUpLocally(false, false,
                    (Utilities.Callback<String>) secretPhrase -> _lambda$createView$23(gramWallet, secretPhrase));
        });
        buttonsContainer.addView(sendButton, LayoutHelper.createLinear(0, 48, 1f, 4, 0, 0, 0));
        updateButtonColors(card.getStickerStyle());
        transactionsList = GramWallet.getInstance(currentAccount).getTransactions();

        listView.setDescendantFocusability(ViewGroup.FOCUS_BEFORE_DESCENDANTS);

        // Gift stickers layer spanning the whole screen, above the list and the card.
        giftStickers = new WalletGiftStickers(this, card, new WalletGiftStickers.Host() {
            @Override public void bringCard() { showCardForStickers(0); }
            @Override public void showCardFor(long documentId) { showCardForStickers(documentId); }
            @Override public boolean isCardShown() {
                // The card counts as shown either while it is floated for stickers or while its
                // list item is on screen.
                return cardFloatTarget > 0f || WalletActivity.this.isCardOnScreen();
            }
            @Override public void onDragFinished() {
                // A card shown for the stickers hides again shortly after the drag ends.
                if (cardFloatTarget > 0f) {
                    AndroidUtilities.cancelRunOnUIThread(hideCardFloat);
                    AndroidUtilities.runOnUIThread(hideCardFloat, 1650);
                }
            }
            @Override public void cancelChildTouches() { nestedRoot.cancelChildTouches(); }
        });
        nestedRoot.addView(giftStickers, LayoutHelper.createFrame(-1, -1));
        createHistoryLayout(context);
        listView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                if (newState == RecyclerView.SCROLL_STATE_DRAGGING && historySearchTabs != null) {
                    historySearchTabs.dismissKeyboard();
                }
            }
            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                // Only finger drags that actually moved the list count as user scrolls for the
                // snap helper; flings and programmatic scrolls do not.
                if (dy != 0 && recyclerView.getScrollState() == RecyclerView.SCROLL_STATE_DRAGGING && headerSnapHelper != null)
                    headerSnapHelper.onUserScroll();
                // Any scroll can move the card item, so the balance position is updated on every
                // callback.
                updateBalancePosition();
            }
        });
        listView.adapter.setApplyBackground(false);
        listView.adapter.update(false);
        // The snap helper is attached only after the adapter has its first items.
        headerSnapHelper = new WalletHeaderSnapHelper();
        headerSnapHelper.attachToRecyclerView(listView);
        update();
        transactionsList.load();
        // Posted so the overlay is attached and the balance positioned after the first layout,
        // once views have sizes and positions.
        actionBar.post(() -> attachBalanceOverlay());
        listView.post(() -> updateBalancePosition());
        return fragmentView;
    }

}
