/*
 * Draws one collectible as a vertical card: a square rounded tile, a bold one-line name and a gray
 * one-line collection name under it. The nested factory links the card to the universal list.
 * Factory.of wraps an nftItem in a UItem, createView builds an empty card, and bindView casts the
 * item's object back and passes it to set. set fills the texts and puts a tinted placeholder in
 * the tile on every bind.
 */
package org.telegram.ui.Wallet;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.ImageLocation;
import org.telegram.messenger.R;
import org.telegram.tgnet.tl.TL_wallet;
import org.telegram.ui.ActionBar.Theme;
import org.telegram.ui.Components.LayoutHelper;
import org.telegram.ui.Components.RecyclerListView;
import org.telegram.ui.Components.UItem;
import org.telegram.ui.Components.UniversalAdapter;
import org.telegram.ui.Components.UniversalRecyclerView;

// A collectible in the wallet's grid: its picture, name and collection.
public class CollectibleCell extends LinearLayout {

    private final ImageView imageView;
    private final TextView nameView, collectionView;
    private final Theme.ResourcesProvider resourcesProvider;

    public CollectibleCell(Context context, Theme.ResourcesProvider resourcesProvider) {
        super(context);
        this.resourcesProvider = resourcesProvider;
        setOrientation(VERTICAL);
        // The bottom padding is 8dp against 4dp on the other sides, leaving extra space under the
        // collection line before the next grid row.
        setPadding(AndroidUtilities.dp(4), AndroidUtilities.dp(4), AndroidUtilities.dp(4), AndroidUtilities.dp(8));
        imageView = new ImageView(context) {
            @Override
            protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
                // Passing the width spec as the height spec makes the tile as tall as it is wide.
                // In a column 100dp wide, the tile is 100dp by 100dp, whatever the drawable's own
                // size.
                super.onMeasure(widthMeasureSpec, widthMeasureSpec);
            }
        };
        // CENTER_INSIDE never enlarges the drawable; it only shrinks it when it is bigger than the
        // square, so a small placeholder sits centred on the rounded background.
        imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        imageView.setBackground(Theme.createRoundRectDrawable(AndroidUtilities.dp(12), Theme.getColor(Theme.key_windowBackgroundWhite, resourcesProvider)));
        addView(imageView, LayoutHelper.createLinear(LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT));
        nameView = new TextView(context);
        nameView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
        nameView.setTypeface(AndroidUtilities.bold());
        // One line with an end ellipsis keeps every card the same height, so rows of the grid stay
        // aligned when names differ in length.
        nameView.setSingleLine();
        nameView.setEllipsize(TextUtils.TruncateAt.END);
        nameView.setGravity(Gravity.CENTER_HORIZONTAL);
        addView(nameView, LayoutHelper.createLinear(LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT, 0, 6, 0, 0));
        collectionView = new TextView(context);
        collectionView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
        collectionView.setSingleLine();
        collectionView.setEllipsize(TextUtils.TruncateAt.END);
        collectionView.setGravity(Gravity.CENTER_HORIZONTAL);
        addView(collectionView, LayoutHelper.createLinear(LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT));
    }

    public void set(TL_wallet.nftItem nft) {
        // mutate gives this drawable its own state, so the color filter set next does not tint
        // other drawables loaded from the same resource.
        Drawable placeholder = getContext().getResources().getDrawable(R.drawable.wallet_nft_placeholder).mutate();
        // SRC_IN keeps the placeholder's shape and fills it with the gray text color.
        placeholder.setColorFilter(new PorterDuffColorFilter(Theme.getColor(Theme.key_windowBackgroundWhiteGrayText2, resourcesProvider), PorterDuff.Mode.SRC_IN));
        imageView.setImageDrawable(placeholder);
        imageView.setContentDescription(nft.name);
        nameView.setText(nft.name);
        // Text colors are read from the provider at each bind rather than once in the constructor,
        // so a rebind picks up the current theme colors.
        nameView.setTextColor(Theme.getColor(Theme.key_windowBackgroundWhiteBlackText, resourcesProvider));
        collectionView.setText(nft.collection);
        collectionView.setTextColor(Theme.getColor(Theme.key_windowBackgroundWhiteGrayText2, resourcesProvider));
    }

    // Where the collectible's picture loads from; the ledger's collectibles carry none.
    public static ImageLocation getImage(TL_wallet.nftItem nft, boolean thumb) {
        return null;
    }

    public static class Factory extends UItem.UItemFactory<CollectibleCell> {
        static {
            // This static block runs when Factory is initialized, at the latest on the first call
            // to of, so the factory is registered before any item made by of is bound.
            setup(new Factory());
        }

        public static UItem of(TL_wallet.nftItem nft) {
            UItem item = UItem.ofFactory(Factory.class);
            // bindView casts this object back to nftItem, so an item carrying any other object
            // would fail there.
            item.object = nft;
            return item;
        }

        @Override
        public CollectibleCell createView(Context context, RecyclerListView listView, int currentAccount, int classGuid, Theme.ResourcesProvider resourcesProvider) {
            return new CollectibleCell(context, resourcesProvider);
        }

        @Override
        public void bindView(View view, UItem item, boolean divider, UniversalAdapter adapter, UniversalRecyclerView listView) {
            ((CollectibleCell) view).set((TL_wallet.nftItem) item.object);
        }
    }
}
