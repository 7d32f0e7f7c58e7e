package org.telegram.ui.Wallet;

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

public class WalletActivity extends UniversalFragment implements NotificationCenter.NotificationCenterDelegate {
    public static Typeface walletAddressTypeface;

    public DialogsActivityTopPanelLayout walletTopPanel;

    public ButtonWithCounterView sendButton;
    public ButtonWithCounterView addFundsButton;
    public WalletCardComponent card;

    /**
     * Changes only the paint color, never the metrics, so a color change needs just a redraw, not
     * a relayout. setColor only stores the value; the host view must be redrawn to show it.
     */
    public static class BalanceLabelSpan extends android.text.style.CharacterStyle implements android.text.style.UpdateAppearance {
        public int color;

        public BalanceLabelSpan(int color) {
            this.color = color;
        }

        public void setColor(int color) {
            this.color = color;
        }

        @Override
        public void updateDrawState(android.text.TextPaint textPaint) {
            textPaint.setColor(color);
        }
    }
    public CharSequence gramIcon;
    public ColoredImageSpan balanceGramIconSpan;
    public BalanceLabelSpan balanceGramLabelSpan;
    public AnimatedTextView balanceView;
    public android.widget.LinearLayout balanceLayout;
    public AnimatedTextView usdBalanceView;
    public FrameLayout cardLayer;
    public float cardCollapseProgress;
    public float cardFloat;
    public ValueAnimator cardFloatAnimator;
    public float cardFloatTarget;
    public FrameLayout actionBarBalance;
    public android.view.View actionBarBalanceAnchor;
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
    public int maxCardHeight;
    public android.widget.LinearLayout historyLayout;
    public FrameLayout historyTabsContainer;
    public WalletSearchTabs historySearchTabs;
    public ValueAnimator historyTabsAnimator;
    public float historyTabsVisibility;
    public float searchButtonsCollapse;
    public ViewPagerFixed historyPager;
    public View tosSpacer;
    public org.telegram.ui.Components.LinkSpanDrawable.LinksTextView tosText;
    public android.view.View cardShadowView;
    public android.widget.FrameLayout walletTopPanelContainer;
    public FrameLayout protectAccountContainer;
    public FrameLayout protectAccountButton;
    public boolean balanceInOverlay;
    public float balanceTransitionProgress;
    public boolean balanceReturningToCard;
    public final android.graphics.Rect balanceCardBounds = new android.graphics.Rect();
    public final android.graphics.Matrix balanceFaceTransform = new android.graphics.Matrix();
    public final android.graphics.Matrix balanceDrawTransform = new android.graphics.Matrix();
    public final android.graphics.Matrix nextBalanceDrawTransform = new android.graphics.Matrix();
    /**
     * Each of these arrays holds four corners as consecutive x, y pairs.
     */
    public final float[] balanceLocalCorners = new float[8];
    public final float[] balanceProjectedCorners = new float[8];
    public final float[] balanceTransitionCorners = new float[8];
    public final int[] balanceTargetLocation = new int[2];
    public final int[] balanceOverlayLocation = new int[2];

    public final UniversalRecyclerView[] historyLists = new UniversalRecyclerView[2];
    public Runnable cancelListen;
    public QrScanOverlay scanOverlay;

    public View scanItem;

    /**
     * Runs whenever the collectibles list changes. The sticker sync comes first, and the history
     * list is refreshed only once its adapter exists.
     */
    public final Runnable onNftsChanged = () -> {
        if (giftStickers != null && nftsList != null) {
            giftStickers.sync(nftsList);
        }
        final boolean hasGifts = nftsList != null && !nftsList.collectibles.isEmpty();
        // setHasCollectibles is called only on an actual change, not on every update.
        if (this.hasCollectibles != hasGifts) {
            setHasCollectibles(hasGifts);
        }
        // A request to show collectibles made while the list was still empty is acted on here,
        // once gifts are present.
        if (hasGifts && this.pendingShowCollectibles) {
            showCollectibles();
        }
        if (listView != null && listView.adapter != null) {
            updateHistory(true);
        }
    };

    public boolean loadedPassword;
    public boolean hasPassword;
    public boolean hasCollectibles;
    public boolean topOverscrollVisible;

    /**
     * Reposts itself on every animation frame while the top overscroll glow is visible, so the
     * tilt follows the glow. Once topOverscrollVisible is false, one more pass updates the tilt
     * and the loop stops. Returning early on a null listView or card also ends the loop.
     */
    public final Runnable updateCardOverscrollTilt = new Runnable() {
        @Override
        public void run() {
            if (listView == null || card == null) {
                return;
            }
            _$$Nest$mupdateCardTilt(WalletActivity.this);
            if (topOverscrollVisible) {
                listView.postOnAnimation(this);
            }
        }
    };

    public final EdgeEffectTrackerFactory.OnEdgeEffectListener cardOverscrollListener = (direction, visible) -> _lambda$new$0(direction, visible);
    public boolean termsVisible;

    public final int[] cardListLocation = new int[2];
    public final int[] cardLayerLocation = new int[2];
    public int cardItemPosition;
    public boolean pendingShowCollectibles;
    public int tab = 0;
    public String collectibleQuery = "";

    public final Runnable hideCardFloat = () -> _lambda$new$25();
    public CharSequence[] cachedLoading = new CharSequence[2];
    public ViewPagerFixed.TabsView historyTabs;

    public WalletActivity() {
    }

    // Only top-edge overscroll (directions 1 and 3) drives the card tilt
    public final void _lambda$new$0(int direction, boolean visible) {
        if (direction != 1 && direction != 3) {
            return;
        }
        if (listView == null) {
            return;
        }
        topOverscrollVisible = visible;
        // Drop any queued frame first so two tilt loops never run at once. The direct run also
        // applies the resting tilt when the glow hides.
        listView.removeCallbacks(updateCardOverscrollTilt);
        updateCardOverscrollTilt.run();
    }

    @Override
    public boolean canBeginSlide() {
        // Blocks the swipe-back gesture while the user is interacting with the gift stickers.
        return (giftStickers == null || !giftStickers.isInteracting()) && super.canBeginSlide();
    }

    @Override
    public CharSequence getTitle() {
        return LocaleController.getString(R.string.WalletTitle);
    }

    public HashSet updateRunnables = new HashSet<>();

}
