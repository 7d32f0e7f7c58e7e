package org.telegram.ui.Wallet;
import static org.telegram.messenger.AndroidUtilities.dp;
import static org.telegram.messenger.AndroidUtilities.ilerp;
import static org.telegram.messenger.AndroidUtilities.lerp;
import static org.telegram.messenger.AndroidUtilities.lerpColor;
import static org.telegram.messenger.AndroidUtilities.removeFromParent;
import static org.telegram.ui.Wallet.WalletGiftPalette.clampLightness;
import static org.telegram.ui.Wallet.WalletGiftPalette.lightness;

import android.graphics.Matrix;
import android.graphics.Rect;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.style.CharacterStyle;
import android.text.style.UpdateAppearance;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.core.graphics.ColorUtils;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.NotificationCenter;
import org.telegram.messenger.Utilities;
import org.telegram.messenger.browser.Browser;
import org.telegram.tgnet.ConnectionsManager;
import org.telegram.tgnet.tl.TL_toncenter;
import org.telegram.ui.ActionBar.BaseFragment;
import org.telegram.ui.ActionBar.Theme;
import org.telegram.ui.Components.AnimatedTextView;
import org.telegram.ui.Components.BulletinFactory;
import org.telegram.ui.Components.ColoredImageSpan;
import org.telegram.ui.Components.UniversalFragment;
import org.telegram.ui.LaunchActivity;
import org.telegram.ui.Stories.recorder.ButtonWithCounterView;

public class WalletActivity extends UniversalFragment implements NotificationCenter.NotificationCenterDelegate {

    public FrameLayout cardLayer;
    public WalletCardComponent card;
    public FrameLayout actionBarBalance;
    public FrameLayout balanceOverlay;
    public android.view.View actionBarBalanceAnchor;
    public LinearLayout balanceLayout;
    public AnimatedTextView balanceView;
    public AnimatedTextView usdBalanceView;
    public ColoredImageSpan balanceGramIconSpan;
    public BalanceLabelSpan balanceGramLabelSpan;
    public View cardShadowView;
    public ButtonWithCounterView addFundsButton;
    public ButtonWithCounterView sendButton;

    public int buttonColor;
    public int cardItemPosition;
    public float cardCollapseProgress;
    public float cardFloat;
    public float cardFloatTarget;
    public boolean balanceInOverlay;
    public boolean balanceReturningToCard;
    public float balanceTransitionProgress;
    public final Rect balanceCardBounds;
    public final float[] balanceLocalCorners;
    public final float[] balanceProjectedCorners;
    public final float[] balanceTransitionCorners;
    public final Matrix balanceDrawTransform;
    public final Matrix nextBalanceDrawTransform;
    public final int[] cardListLocation;
    public final int[] cardLayerLocation;
    public final int[] balanceTargetLocation;
    public final int[] balanceOverlayLocation;

    public final void updateBalancePosition() {
        if (listView == null || card == null || balanceLayout == null || actionBarBalanceAnchor == null || balanceOverlay == null || actionBar == null) {
            return;
        }
        // Keeps the overlay above its siblings so the lifted balance is never drawn under the
        // card.
        balanceOverlay.bringToFront();
        android.view.View cardView = listView.layoutManager.findViewByPosition(cardItemPosition);
        if (cardView == null) {
            // The card row is off screen, so it counts as fully collapsed when the list has
            // scrolled past it and fully expanded otherwise.
            cardCollapseProgress = listView.layoutManager.findFirstVisibleItemPosition() > cardItemPosition ? 1f : 0f;
        } else {
            // Fraction of the card scrolled above the top padding. For example, padding 100, top
            // -50 and height 300 give 0.5.
            cardCollapseProgress = Utilities.clamp((float) (listView.getPaddingTop() - cardView.getTop()) / cardView.getHeight(), 1f, 0f);
        }
        // Still floating while the float value animates back to 0 after the target is cleared.
        boolean floating = cardFloatTarget > 0f || cardFloat > 0f;
        // The title and balance stay expanded while the card floats toward its target, and fade
        // back in with the collapse progress as the float returns.
        float titleProgress = floating ?
            (cardFloatTarget > 0f ? 0f : cardCollapseProgress * (1f - cardFloat)) :
            cardCollapseProgress;
        balanceTransitionProgress = titleProgress;

        updateCardTilt();

        float cardListOffset = 0;
        if (cardView != null)
            cardListOffset = titleProgress * Math.max(0, cardView.getHeight() / 2f + dp(24));

        float scale = lerp(1f, 0.8f, titleProgress);
        card.setPivotX(card.getWidth() * 0.5f);
        card.setPivotY(0);
        card.setScaleX(scale);
        card.setScaleY(scale);
        // Fades the card over the last quarter of the collapse. At 0.875 the alpha is 0.5.
        card.setAlpha(1f - Utilities.clamp01(ilerp(titleProgress, 0.75f, 1f)));
        card.setVisibility(
            floating || (cardView != null && titleProgress < 1 && cardView.getBottom() > listView.getPaddingTop() && cardView.getTop() < listView.getHeight() - listView.getPaddingBottom()) ?
                View.VISIBLE : View.INVISIBLE
        );
        if (cardView != null) {
            listView.getLocationInWindow(cardListLocation);
            cardLayer.getLocationInWindow(cardLayerLocation);
            card.setTranslationX(
                cardListLocation[0] - cardLayerLocation[0] + cardView.getX() + cardShadowView.getX() + (cardShadowView.getWidth() - card.getWidth()) / 2f
            );
            card.setTranslationY(cardListLocation[1] - cardLayerLocation[1] + cardView.getY() + cardShadowView.getY() + cardListOffset);
        }
        if (floating) {
            final boolean returning = cardFloatTarget == 0;
            final float p = cardFloat;
            // Returning grows from 0.6 to 0.9. Otherwise it starts at 0.84 and reaches 0.9 once p
            // is about 0.56.
            float finalScale = returning ? 0.6f + p * 0.3f : 0.84f + Math.min(1f, p * 1.8f) * 0.06f;
            // cardListLocation is reused here as scratch for the action bar position.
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
                // Blend toward the list slot: 0 when the card is half its height below the slot, 1
                // at or above it. With height 400 and a 100px gap, iy is 0.5.
                float iy = 1f - (y - listY) / (card.getHeight() * 0.5f);
                iy = Utilities.clamp01(iy);
                if (iy == 1) {
                    // The card has reached its slot, so the float ends and the whole layout is
                    // recomputed from the start.
                    finishCardFloat();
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
        setBalanceInOverlay(titleProgress > 0f);
        updateBalanceTransitionColors(titleProgress);
        if (balanceInOverlay)
            updateBalanceOverlayTransform();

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

    public final void updateBalanceOverlayTransform() {
        // Keeps the previous draw matrix when the balance was never captured, the anchor is
        // detached, or the card has no front-face transform.
        if (balanceCardBounds.isEmpty() || !actionBarBalanceAnchor.isAttachedToWindow() || !card.getFrontFaceTransform(
            balanceOverlay,
            balanceFaceTransform
        )) {
            return;
        }

        float width = balanceCardBounds.width(), height = balanceCardBounds.height();
        // Corners run in the order top-left, top-right, bottom-right, bottom-left. Both arrays use
        // the same order, which setPolyToPoly requires.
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
        float targetLeft = balanceTargetLocation[0] - balanceOverlayLocation[0];
        float targetCenterY = balanceTargetLocation[1] - balanceOverlayLocation[1];
        float targetTop = targetCenterY - collapsedContentHeight * 0.5f;
        // Card-side width that maps to the action bar width after collapsed scaling. For example,
        // 180px gives about 230.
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
        // Invalidates only when a valid matrix actually changed, which avoids a redraw on every
        // scroll frame.
        if (nextBalanceDrawTransform.setPolyToPoly(balanceLocalCorners, 0, balanceTransitionCorners, 0, 4) &&
            !balanceDrawTransform.equals(nextBalanceDrawTransform)) {
            balanceDrawTransform.set(nextBalanceDrawTransform);
            balanceOverlay.invalidate();
        }
        card.setBalanceDiamondTransform(balanceFaceTransform, balanceDrawTransform);
        float scale = lerp(1f, 1.0952381f, balanceTransitionProgress);
        usdBalanceView.setPivotX(0);
        usdBalanceView.setPivotY(0);
        usdBalanceView.setScaleX(scale);
        usdBalanceView.setScaleY(scale);
    }

    public final Matrix balanceFaceTransform;

    public final void setBalanceInOverlay(boolean inOverlay) {
        if (balanceInOverlay == inOverlay || balanceLayout == null) {
            return;
        }
        // The layout is not measured yet. The flag stays unchanged, so a later call retries the
        // move.
        if (inOverlay && (balanceLayout.getWidth() == 0 || balanceLayout.getHeight() == 0)) {
            return;
        }

        if (inOverlay) {
            // Bounds are captured while the layout is still a child of the card, and are reused to
            // place it back when it returns.
            balanceCardBounds.set(
                balanceLayout.getLeft(), balanceLayout.getTop(),
                balanceLayout.getRight(), balanceLayout.getBottom()
            );
        }
        // Drops any pending callback from an earlier return so it cannot clear the flag after this
        // move.
        card.setOnFrontContentPresented(null);
        balanceReturningToCard = false;
        removeFromParent(balanceLayout);
        balanceInOverlay = inOverlay;
        if (inOverlay) {
            balanceOverlay.addView(balanceLayout, new FrameLayout.LayoutParams(
                balanceCardBounds.width(), balanceCardBounds.height(),
                Gravity.LEFT | Gravity.TOP
            ));
            // Laid out by hand so the overlay can draw it in this frame without waiting for a
            // layout pass.
            balanceLayout.layout(0,0, balanceCardBounds.width(), balanceCardBounds.height());
            updateBalanceOverlayTransform();
        } else {
            card.attachBalanceToCard();
            balanceLayout.layout(
                balanceCardBounds.left, balanceCardBounds.top,
                balanceCardBounds.right, balanceCardBounds.bottom
            );
            // In 3D mode the overlay keeps the balance flagged as returning until the card reports
            // that its front content is shown.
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

    public final void updateButtonColors(float[] tones) {
        if (addFundsButton == null || sendButton == null) {
            return;
        }
        float surface = lightness(getThemedColor(Theme.key_windowBackgroundGray));
        // On dark surfaces the button is forced at least 0.25 lighter than the surface. On light
        // surfaces it is forced at least 0.2 darker, so a surface of 0.9 caps it at 0.7.
        boolean useLightButtons = surface < 0.6f;
        int strongSurfaceTone = clampLightness(
            WalletGiftPalette.cardTone(getThemedColor(Theme.key_featuredStickers_addButton), tones),
            useLightButtons ? surface + 0.25f : 0f,
            useLightButtons ? 1f : surface - 0.2f
        );
        // The buttons are only recoloured when the clamped tone changes.
        if (strongSurfaceTone != buttonColor) {
            buttonColor = strongSurfaceTone;
            // Pale buttons get black text. Darker ones keep the theme button text colour.
            int textColor = ColorUtils.calculateLuminance(buttonColor) > 0.55f
                ? 0xFF000000
                : getThemedColor(Theme.key_featuredStickers_buttonText);
            for (ButtonWithCounterView button : new ButtonWithCounterView[] { addFundsButton, sendButton }) {
                button.setColor(buttonColor);
                button.setTextColor(textColor);
            }
        }
    }

    public final void updateBalanceTransitionColors(float progress) {
        int listColor = getThemedColor(Theme.key_windowBackgroundWhiteBlackText);
        // Progress 0 uses the card colours and progress 1 uses the list colours.
        balanceView.setTextColor(lerpColor(0xFFFFFFFF, listColor, progress));
        // At full collapse the USD line uses the list text colour at 56% alpha (143 of 255).
        usdBalanceView.setTextColor(lerpColor(card.stickerColor(0xFF87EFFF), ColorUtils.setAlphaComponent(listColor, Math.round(255 * 0.56f)), progress));
        if (balanceGramIconSpan != null) {
            balanceGramIconSpan.setOverrideColor(lerpColor(0xFFFFFFFF, getThemedColor(Theme.key_featuredStickers_addButton), progress));
        }
        if (balanceGramLabelSpan != null)
            balanceGramLabelSpan.setColor(ColorUtils.setAlphaComponent(card.stickerColor(0xFF6DDCFF), Math.round(255 * (1f - progress))));
        // The spans change colour without a relayout, so the text needs an explicit redraw.
        balanceView.invalidate();
    }

    /**
     * The callback gets null on success, or an error code string otherwise. All responses are
     * handled on the UI thread.
     */
    public static void openOnramp(int currentAccount, long gasPrice, Utilities.Callback callback) {
        GramWallet gramWallet = GramWallet.getInstance(currentAccount);
        gramWallet.whenReady(() -> {
            TL_toncenter.getOnrampProviders getOnrampProviders = new TL_toncenter.getOnrampProviders();
            // Provider lookup only starts once the wallet reports it is ready.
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
                // The first provider in response order that supports base currencies and lists
                // GRAM in either case is used.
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
                ConnectionsManager.getInstance(currentAccount).sendRequestTyped(req, AndroidUtilities::runOnUIThread, (session, err) -> {
                    if (session != null && !TextUtils.isEmpty(session.url)) {
                        // Success is reported before the browser opens. If there is no fragment,
                        // the URL is not opened even though success was already reported.
                        callback.run(null);
                        BaseFragment fragment = LaunchActivity.getSafeLastFragment();
                        if (fragment == null) return;
                        Browser.openUrl(
                            fragment.getContext(),
                            session.url
                        );
                    } else {
                        // A session failure reaches only the callback, with no error bulletin.
                        callback.run(err != null && err.text != null ? err.text : "NO_SESSION");
                    }
                });
            });
        });
    }

    /**
     * Implements UpdateAppearance so a colour change takes effect on redraw without re-measuring
     * the text.
     */
    public static class BalanceLabelSpan extends CharacterStyle implements UpdateAppearance {

        public int color;

        public BalanceLabelSpan(int color) {
            this.color = color;
        }

        public void setColor(int color) {
            this.color = color;
        }

        @Override
        public void updateDrawState(TextPaint p) {
            p.setColor(color);
        }

    }

}
