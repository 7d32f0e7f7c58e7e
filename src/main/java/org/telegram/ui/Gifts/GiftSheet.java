/*
 * Shows a bottom sheet whose single vertical list is filled with plain text rows: a bold heading,
 * then one row per collectible returned by the resale gifts request. The request answers on the UI
 * thread, so its rows are appended to the same list the heading went into. GiftCell is a separate
 * grid cell with a square card in the gift's backdrop colour, an 80 dp sticker image, a corner
 * ribbon and a one-line title below the card. The cell can fade its sticker and show the ribbon by
 * state, and can be drawn into another view's canvas at a given alpha.
 */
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

    /**
     * Picks the ConnectionsManager instance that the resale gifts request is sent through.
     */
    private final int account;
    /**
     * Padded container set as the sheet's custom view; every row is added to it, and
     * setBrowseCollectibles clears it first.
     */
    private final LinearLayout list;

    /**
     * Neither userId nor closeParentSheet is read here; the sheet stays empty until
     * setBrowseCollectibles fills it.
     */
    public GiftSheet(Context context, int currentAccount, long userId, Runnable closeParentSheet) {
        super(context, false);
        account = currentAccount;
        list = new LinearLayout(context);
        list.setOrientation(LinearLayout.VERTICAL);
        list.setPadding(0, AndroidUtilities.dp(16), 0, AndroidUtilities.dp(16));
        setCustomView(list);
    }

    public void setBrowseCollectibles() {
        // Clearing first means a repeated call starts again from the heading rather than stacking
        // a second one.
        list.removeAllViews();
        row(LocaleController.getString(R.string.QrCollectibles), 20, true);
        // Passing AndroidUtilities::runOnUIThread makes the callback run on the UI thread, so it
        // can add views directly.
        ConnectionsManager.getInstance(account).sendRequestTyped(new TL_stars.TL_payments_getResaleStarGifts(), AndroidUtilities::runOnUIThread, (res, err) -> {
            // With no response only the heading stays shown; the error is not displayed.
            if (res == null) return;
            for (TL_stars.TL_savedStarGift saved : res.gifts) {
                // Only unique gifts get a row, labelled as title and number, for example "NAME
                // #12"; other gift kinds in the response are skipped.
                if (saved.gift instanceof TL_stars.TL_starGiftUnique) {
                    TL_stars.TL_starGiftUnique gift = (TL_stars.TL_starGiftUnique) saved.gift;
                    row(gift.title + " #" + gift.num, 16, false);
                }
            }
        });
    }

    /**
     * Adds one full-width text row with 20 dp side and 10 dp vertical padding; size is in dp and
     * bold picks the app's bold typeface.
     */
    private void row(String text, int size, boolean bold) {
        TextView row = new TextView(getContext());
        row.setText(text);
        row.setTextSize(TypedValue.COMPLEX_UNIT_DIP, size);
        row.setTextColor(Theme.getColor(Theme.key_windowBackgroundWhiteBlackText));
        if (bold) row.setTypeface(AndroidUtilities.bold());
        row.setPadding(AndroidUtilities.dp(20), AndroidUtilities.dp(10), AndroidUtilities.dp(20), AndroidUtilities.dp(10));
        list.addView(row, LayoutHelper.createLinear(LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT));
    }

    // A gift in a grid, laid out as the grid's other collectibles: its sticker on a square rounded
    // card in the gift's backdrop colour, its title below, and a ribbon while the gift is placed
    // as a wallet card sticker.
    public static class GiftCell extends android.widget.FrameLayout {

        public final android.widget.FrameLayout card;
        public final org.telegram.ui.Components.BackupImageView imageView;
        private final TextView ribbon;
        private final TextView title;
        private final android.graphics.drawable.GradientDrawable cardBackground = new android.graphics.drawable.GradientDrawable();

        public GiftCell(Context context, int currentAccount, Theme.ResourcesProvider resourcesProvider) {
            super(context);
            // Passing the width spec as the height spec makes the card exactly as tall as it is
            // wide.
            card = new android.widget.FrameLayout(context) {
                @Override
                protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
                    super.onMeasure(widthMeasureSpec, widthMeasureSpec);
                }
            };
            cardBackground.setCornerRadius(AndroidUtilities.dp(11));
            cardBackground.setColor(Theme.getColor(Theme.key_windowBackgroundGray, resourcesProvider));
            card.setBackground(cardBackground);
            // The card has 4 dp margins at the top and sides and none at the bottom, so its square
            // side is the cell width less 8 dp.
            addView(card, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT, android.view.Gravity.TOP, 4, 4, 4, 0));
            imageView = new org.telegram.ui.Components.BackupImageView(context);
            card.addView(imageView, LayoutHelper.createFrame(80, 80, android.view.Gravity.CENTER));
            ribbon = new TextView(context);
            ribbon.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 10);
            ribbon.setTextColor(0xffffffff);
            ribbon.setTypeface(AndroidUtilities.bold());
            ribbon.setBackgroundColor(0xff3e88f7);
            ribbon.setPadding(AndroidUtilities.dp(4), 0, AndroidUtilities.dp(4), 0);
            ribbon.setText(LocaleController.getString(R.string.WalletGiftOnCard));
            ribbon.setVisibility(GONE);
            // The ribbon sits in the card's top-right corner and stays GONE until
            // setWalletStickerState shows it.
            card.addView(ribbon, LayoutHelper.createFrame(LayoutHelper.WRAP_CONTENT, LayoutHelper.WRAP_CONTENT, android.view.Gravity.TOP | android.view.Gravity.RIGHT));
            title = new TextView(context);
            title.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
            title.setTypeface(AndroidUtilities.bold());
            title.setSingleLine();
            title.setEllipsize(android.text.TextUtils.TruncateAt.END);
            title.setGravity(android.view.Gravity.CENTER_HORIZONTAL);
            title.setTextColor(Theme.getColor(Theme.key_windowBackgroundWhiteBlackText, resourcesProvider));
            // The top margin set here is replaced in onMeasure on every measure pass.
            addView(title, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT, android.view.Gravity.TOP, 4, 0, 4, 8));
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            // The title goes under the square card: 4 dp above it, the card as wide as the cell
            // less its sides, and 6 dp between.
            ((LayoutParams) title.getLayoutParams()).topMargin = MeasureSpec.getSize(widthMeasureSpec) + AndroidUtilities.dp(2);
            // The margin must be set before super.onMeasure so this pass lays out with it; with a
            // 100 dp cell the card is 92 dp from 4 to 96 dp and the title starts at 102 dp.
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }

        // The gift shown: its backdrop colours the card, its title (and number) names it.
        public void setStarsGift(TL_stars.SavedStarGift gift, boolean animated, boolean withRibbon) {
            // Resetting to grey first keeps a reused cell from holding the previous gift's
            // backdrop when the new one has none.
            cardBackground.setColor(Theme.getColor(Theme.key_windowBackgroundGray));
            // A gift that is not unique, or is null, leaves the title empty.
            title.setText(gift != null && gift.gift instanceof TL_stars.TL_starGiftUnique ? ((TL_stars.TL_starGiftUnique) gift.gift).title + " #" + ((TL_stars.TL_starGiftUnique) gift.gift).num : null);
            // For a null gift only the grey card and empty title are applied; the image is left as
            // it was.
            if (gift == null || gift.gift == null) return;
            for (TL_stars.StarGiftAttribute attribute : gift.gift.attributes) {
                if (attribute instanceof TL_stars.starGiftAttributeBackdrop) {
                    // OR-ing with 0xff000000 forces full opacity onto the colour; if several
                    // backdrop attributes are present, the last one wins.
                    cardBackground.setColor(0xff000000 | ((TL_stars.starGiftAttributeBackdrop) attribute).center_color);
                }
            }
            imageView.setImage(org.telegram.messenger.ImageLocation.getForDocument(gift.gift.getDocument()), "80_80", null, gift.gift);
        }

        // state 0: in the grid; 1: on the wallet card (the cell fades and shows its ribbon).
        public void setWalletStickerState(float state, boolean ribbon) {
            setWalletStickerState(state, ribbon, true);
        }

        public void setWalletStickerState(float state, boolean ribbon, boolean animated) {
            // State 0 gives alpha 1, state 0.5 gives 0.7 and state 1 gives 0.4; only the sticker
            // fades, not the card or the title.
            imageView.setAlpha(1f - 0.6f * state);
            // The ribbon shows only when it is asked for and state is above 0, so state 0 always
            // hides it.
            this.ribbon.setVisibility(ribbon && state > 0 ? VISIBLE : GONE);
        }

        // Draws the cell into another view's canvas, at the origin and size given.
        public void customDraw(android.view.View parent, android.graphics.Canvas canvas, float width, float height, float alpha) {
            // The layer alpha is 255 times alpha, truncated, so alpha 0.5 gives 127; the layer
            // spans from 0,0, so the caller places the cell by translating the canvas first.
            canvas.saveLayerAlpha(0, 0, width, height, (int) (255 * alpha));
            // dispatchDraw draws only the children, the card and the title, into the layer.
            dispatchDraw(canvas);
            canvas.restore();
        }
    }
}
