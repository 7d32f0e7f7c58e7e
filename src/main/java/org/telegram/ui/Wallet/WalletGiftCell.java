/*
 * A gift grid cell that animates a drawn scale applied only while painting, separate from the
 * view's own scaleX and scaleY. Pressing shrinks it to 96% over 80 ms, and release returns it with
 * an overshoot over 350 ms. takeDrawnScale and releaseIntoDrawnScale move the factor between the
 * drawn scale and the view scale, so another animation can continue without a visible jump. The
 * cell registers with a shared WalletGiftStickers board while attached and bound, and paints the
 * board's hint overlay right after its card child. The nested Factory creates, binds and compares
 * these cells for the universal list adapter.
 */
package org.telegram.ui.Wallet;

import android.animation.TimeInterpolator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.text.TextUtils;
import android.view.View;
import android.view.animation.OvershootInterpolator;

import org.telegram.tgnet.tl.TL_stars;
import org.telegram.tgnet.tl.TL_wallet;
import org.telegram.ui.ActionBar.Theme;
import org.telegram.ui.Components.RecyclerListView;
import org.telegram.ui.Components.UItem;
import org.telegram.ui.Components.UniversalAdapter;
import org.telegram.ui.Components.UniversalRecyclerView;
import org.telegram.ui.Gifts.GiftSheet;

public class WalletGiftCell extends GiftSheet.GiftCell {

    /**
     * Last pressed state seen, so only real press and release transitions start an animation.
     */
    public boolean wasPressed;
    public ValueAnimator drawnScaleAnimator;
    public float drawnScale = 1f;
    public WalletGiftStickers board;
    public TL_wallet.nftItem nft;

    public WalletGiftCell(Context context, int currentAccount, Theme.ResourcesProvider resourcesProvider) {
        super(context, currentAccount, resourcesProvider);
        // Press feedback comes only from drawnScale; setWillNotDraw(false) makes sure draw is
        // called.
        setStateListAnimator(null);
        setWillNotDraw(false);
    }

    @Override
    public void drawableStateChanged() {
        super.drawableStateChanged();
        if (isPressed() != wasPressed) {
            final boolean isPressed = isPressed();
            wasPressed = isPressed;
            animateDrawnScale(isPressed ? .96f : 1f, isPressed ? 80 : 350, isPressed ? null : new OvershootInterpolator(1.5f));
        }
    }

    public void releaseIntoDrawnScale(long duration) {
        animate().cancel();
        // For example, a view scale of 1.2 with drawnScale 1 becomes drawnScale 1.2 with view
        // scale 1, which then animates back to 1; scaleX alone stands for both axes.
        setDrawnScale(getScaleX() * drawnScale);
        setScaleX(1f);
        setScaleY(1f);
        animateDrawnScale(1f, duration, null);
    }

    public void takeDrawnScale() {
        if (drawnScaleAnimator != null)
            drawnScaleAnimator.cancel();
        if (drawnScale == 1f) {
            return;
        }
        // Folds the drawn scale into the view scale, for example view 1 and drawn 0.96 become view
        // 0.96 and drawn 1, so the visible size does not change.
        setScaleX(getScaleX() * drawnScale);
        setScaleY(getScaleY() * drawnScale);
        setDrawnScale(1f);
    }

    public final void animateDrawnScale(float to, long duration, TimeInterpolator interpolator) {
        if (drawnScaleAnimator != null)
            drawnScaleAnimator.cancel();
        // Starts from the current value, so an interrupted animation continues without a jump.
        drawnScaleAnimator = ValueAnimator.ofFloat(drawnScale, to);
        drawnScaleAnimator.addUpdateListener(anm -> setDrawnScale((float) anm.getAnimatedValue()));
        if (interpolator != null)
            drawnScaleAnimator.setInterpolator(interpolator);
        drawnScaleAnimator.setDuration(duration);
        drawnScaleAnimator.start();
    }

    public final void setDrawnScale(float value) {
        this.drawnScale = value;
        invalidate();
        // The parent is invalidated as well, so drawing done through the parent, such as
        // customDraw, picks up the new scale.
        if (getParent() instanceof View)
            ((View) getParent()).invalidate();
    }

    @Override
    public void draw(Canvas canvas) {
        if (drawnScale == 1f) {
            super.draw(canvas);
            return;
        }
        canvas.save();
        // Scales around the centre so the cell shrinks in place.
        canvas.scale(drawnScale, drawnScale, getWidth() / 2f, getHeight() / 2f);
        super.draw(canvas);
        canvas.restore();
    }

    @Override
    public void customDraw(View parent, Canvas canvas, float width, float height, float alpha) {
        if (drawnScale == 1f) {
            super.customDraw(parent, canvas, width, height, alpha);
            return;
        }
        canvas.save();
        canvas.scale(drawnScale, drawnScale, width / 2f, height / 2f);
        super.customDraw(parent, canvas, width, height, alpha);
        canvas.restore();
    }

    /**
     * hide true makes imageView fully transparent; the cell is invalidated either way so the
     * board's hint redraws.
     */
    public void setHintDemo(boolean hide) {
        float alpha = hide ? 0.0f : 1.0f;
        if (imageView.getAlpha() != alpha) {
            imageView.setAlpha(alpha);
        }
        invalidate();
    }

    @Override
    public boolean drawChild(Canvas canvas, View child, long drawingTime) {
        final boolean r = super.drawChild(canvas, child, drawingTime);
        // The hint is painted directly after the card, above it but below any children drawn
        // later.
        if (child == card && board != null) {
            board.drawHintDemo(canvas, this);
        }
        return r;
    }


    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (board != null) {
            board.bind(this);
        }
    }

    @Override
    public void onDetachedFromWindow() {
        if (board != null) {
            board.unbind(this);
        }
        super.onDetachedFromWindow();
    }

    public static class Factory extends UItem.UItemFactory {
        static {
            // Registers one factory instance when the class is first loaded.
            setup(new Factory());
        }

        @Override
        public WalletGiftCell createView(Context context, RecyclerListView listView, int currentAccount, int classGuid, Theme.ResourcesProvider resourcesProvider) {
            return new WalletGiftCell(context, currentAccount, resourcesProvider);
        }

        @Override
        public void bindView(View view, UItem item, boolean divider, UniversalAdapter adapter, UniversalRecyclerView listView) {
            WalletGiftCell cell = (WalletGiftCell) view;
            // A recycled cell may still hold a previous board, animation or hidden image, so these
            // are cleared before the new item is bound.
            if (cell.board != null) {
                cell.board.unbind(cell);
            }
            if (cell.drawnScaleAnimator != null) {
                cell.drawnScaleAnimator.cancel();
            }
            cell.drawnScale = 1f;
            cell.imageView.setAlpha(1.0f);
            cell.nft = (TL_wallet.nftItem) item.object;
            cell.board = (WalletGiftStickers) item.object2;
            // The nft's gift is wrapped in a new SavedStarGift because setStarsGift takes that
            // type.
            TL_stars.SavedStarGift savedGift = new TL_stars.SavedStarGift();
            savedGift.gift = cell.nft.gift;
            cell.setWalletStickerState(0, false);
            cell.setStarsGift(savedGift, true, false);
            if (cell.board != null) {
                cell.board.bind(cell);
            }
        }

        public static UItem of(TL_wallet.nftItem nft, WalletGiftStickers board) {
            final UItem r = UItem.ofFactory(Factory.class).setSpanCount(1);
            r.object = nft;
            r.object2 = board;
            return r;
        }

        @Override
        public boolean equals(UItem a, UItem b) {
            // Two items count as the same when their nft addresses match; TextUtils.equals treats
            // two nulls as equal.
            return TextUtils.equals(((TL_wallet.nftItem) a.object).address, ((TL_wallet.nftItem) b.object).address);
        }

        @Override
        public boolean isClickable() {
            return true;
        }
    }
}
