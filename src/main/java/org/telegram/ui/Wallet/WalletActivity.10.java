package org.telegram.ui.Wallet;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.ApplicationLoader;
import org.telegram.messenger.FileLog;
import org.telegram.messenger.NotificationCenter;
import org.telegram.tgnet.tl.TL_stars;
import org.telegram.tgnet.tl.TL_wallet;
import org.telegram.ui.ActionBar.Theme;
import org.telegram.ui.Components.AnimatedTextView;
import org.telegram.ui.Components.DialogsActivityTopPanelLayout;
import org.telegram.ui.Components.LinkSpanDrawable;
import org.telegram.ui.Components.UItem;
import org.telegram.ui.Components.UniversalFragment;
import org.telegram.ui.QrShare.QrCodeLayer;
import org.telegram.ui.Stars.StarGiftSheet;
import org.telegram.ui.Stories.recorder.ButtonWithCounterView;

public class WalletActivity extends UniversalFragment implements NotificationCenter.NotificationCenterDelegate {
    @Nullable
    public GramWallet.CollectiblesList nftsList;
    @Nullable
    public GramWallet.TransactionsList transactionsList;

    public float balanceTransitionProgress;
    public Runnable cancelListen;
    public final Runnable onNftsChanged;
    public static Typeface walletAddressTypeface;

    public ButtonWithCounterView addFundsButton;
    public ButtonWithCounterView sendButton;
    public FrameLayout balanceOverlay;
    public AnimatedTextView balanceView;
    public AnimatedTextView usdBalanceView;
    public WalletCardComponent card;
    public WalletGiftStickers giftStickers;
    public TextView gramEarningsButtonText;
    public TextView oldWalletsButtonText;
    public WalletHeaderSnapHelper headerSnapHelper;
    public LinkSpanDrawable.LinksTextView tosText;
    public DialogsActivityTopPanelLayout walletTopPanel;

    public static class WalletSheetGradientDrawable extends android.graphics.drawable.Drawable {
        public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        public final Path path = new Path();
        public final RectF rect = new RectF();
        /**
         * Only the top two corners are rounded; the bottom edge stays square.
         */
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
            // The gradient uses absolute coordinates, so it is rebuilt on each bounds change. With
            // CLAMP, the top 15% is solid in the first colour and everything below 53% is solid in
            // the second.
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
            // The rounded corners leave transparent pixels, so the drawable is never opaque.
            return PixelFormat.TRANSLUCENT;
        }
    }

    public boolean balanceReturningToCard;
    public android.animation.ValueAnimator cardFloatAnimator;
    public final Runnable hideCardFloat;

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
            // The colour is looked up on every draw, so after a theme change a redraw is enough to
            // recolour the link. This is why onThemeColorsChanged invalidates the text views.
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
        // Posted so that the overlay is attached after the current frame, not during resume.
        if (actionBar != null) actionBar.post(this::attachBalanceOverlay);
        // Wallet state is refreshed on every resume. Collectibles are reloaded only once the
        // wallet reports it is ready.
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
        // Any earlier listener is stopped first so that only one stays active.
        if (cancelListen != null) cancelListen.run();
        // The returned Runnable stops listening; it is run and cleared in onFragmentDestroy.
        cancelListen = wallet.listen();
        requestPassword();
        return super.onFragmentCreate();
    }

    @Override
    public void onThemeColorsChanged() {
        super.onThemeColorsChanged();
        // Views may not exist yet, so each one is guarded, and any failure is logged instead of
        // being thrown.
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
        // Example: "Read **Terms** now" gives start 5 and end0 12; after the markers are removed
        // the text is "Read Terms now" and the span covers 5..10, "Terms". Every "**" is removed,
        // but only the first pair becomes a link.
        int start = text.indexOf("**");
        final int end0 = text.indexOf("**", start + 1);
        text = text.replace("**", "");
        int length;
        // Requiring more than 2 skips an empty pair ("****") and an overlapping "***". Without a
        // closing marker, no span is set.
        if (start >= 0 && end0 >= 0 && end0 - start > 2) {
            length = end0 - start - 2;
        } else {
            start = -1;
            length = 0;
        }
        SpannableStringBuilder res = new SpannableStringBuilder(text);
        if (start >= 0) {
            // The start index still holds after the markers are removed because no marker comes
            // before the first one.
            res.setSpan(new ThemedLinkSpan(colorKey, resourcesProvider, onClick), start, start + length, 0);
        }
        return res;
    }

    @Override
    public void onFragmentDestroy() {
        destroyScanOverlay();
        // Stops a pending hideCardFloat from running after the fragment is gone.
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
        // The overlay is removed from whatever parent it was attached to by attachBalanceOverlay.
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

    public void openWalletCollectible(TL_wallet.nftItem nft) {
        if (nft.gift instanceof TL_stars.TL_starGiftUnique) {
            TL_stars.TL_starGiftUnique gift = (TL_stars.TL_starGiftUnique) nft.gift;
            StarGiftSheet sheet = new StarGiftSheet(getContext(), currentAccount, 0L, getResourceProvider()).setWalletCollectible(nft);
            if (giftStickers != null) {
                // Each delegate checks giftStickers again when the sheet calls it, not only when
                // the sheet is built.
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
        // Returning true consumes the long press, so no other handling follows.
        if (view instanceof WalletGiftCell && giftStickers != null) {
            giftStickers.showMenu((WalletGiftCell) view);
            return true;
        }
        return false;
    }

    public static Typeface getWalletAddressTypeface(Context context) {
        // The typeface is created once and cached for the whole process; later calls ignore their
        // context.
        if (walletAddressTypeface == null) {
            if (Build.VERSION.SDK_INT >= 26) {
                // On API 26 and later, the variable font is pinned to weight 500. Older versions
                // use the static font file.
                walletAddressTypeface = new Typeface.Builder(context.getAssets(), "fonts/rmono_var.ttf").setFontVariationSettings("'wght' 500").setWeight(500).build();
            } else {
                walletAddressTypeface = AndroidUtilities.getTypeface("fonts/rmono.ttf");
            }
        }
        return walletAddressTypeface;
    }

    public static QrCodeLayer.Code createWalletQrCode(String value) {
        return QrCodeLayer.build("ton://transfer/" + value, 768, ErrorCorrectionLevel.H, 1, new ColorDrawable(0));
    }

    @Override
    public void onInsets(int left, int top, int right, int bottom) {
        // The bottom inset becomes list padding. With clipping off, rows still scroll under the
        // system bar.
        listView.setPadding(0, 0, 0, bottom);
        listView.setClipToPadding(false);
        if (tosText != null) {
            FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) tosText.getLayoutParams();
            // The terms text keeps a 24dp gap above the bottom inset.
            lp.bottomMargin = AndroidUtilities.dp(24) + bottom;
            tosText.setLayoutParams(lp);
        }
    }


    @Override
    public boolean isSupportEdgeToEdge() {
        return true;
    }
}
