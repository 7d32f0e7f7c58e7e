/*
 * Builds a fixed-height list row for one feed category and plugs it into the universal recycler
 * adapter through the nested Factory. Factory.of packs an id, the category and a toggle listener
 * into a UItem, and bindView later unpacks that item and calls set. set refreshes the title, icon,
 * toggle icon and dimming, and it stores needDivider, which both onMeasure and onDraw read. Child
 * views are mirrored once, at construction, for right-to-left locales, while the divider checks
 * the locale on every draw.
 */
package app.velmevel.feed.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import app.velmevel.feed.FeedConfig;

import java.util.Objects;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.LocaleController;
import org.telegram.messenger.R;
import org.telegram.ui.ActionBar.Theme;
import org.telegram.ui.Components.AnimatedEmojiDrawable;
import org.telegram.ui.Components.BackupImageView;
import org.telegram.ui.Components.LayoutHelper;
import org.telegram.ui.Components.RecyclerListView;
import org.telegram.ui.Components.UItem;
import org.telegram.ui.Components.UniversalAdapter;
import org.telegram.ui.Components.UniversalRecyclerView;

/**
 * A row for one feed category: icon, title, a visibility toggle and a reorder handle.
 * The visibility icon shows an eye when the category is shown and a crossed-out eye
 * (menu_hide_gift) when it is hidden; hidden rows are dimmed. set() updates the
 * icon, alpha and content description on every bind.
 */
public class FeedCategoryCell extends FrameLayout {

    public final int currentAccount;
    public final Theme.ResourcesProvider resourcesProvider;
    public final BackupImageView iconView;
    public final TextView titleView;
    public final ImageView visibilityView;
    public final ImageView reorderView;
    /**
     * Set on each bind. When true it adds one pixel to the measured height and turns on the bottom
     * line in onDraw.
     */
    public boolean needDivider;

    public FeedCategoryCell(Context context, int currentAccount, Theme.ResourcesProvider resourcesProvider) {
        super(context);
        this.currentAccount = currentAccount;
        this.resourcesProvider = resourcesProvider;
        // FrameLayout skips onDraw by default, so without this the divider would never be drawn.
        setWillNotDraw(false);

        final boolean rtl = LocaleController.isRTL;
        iconView = new BackupImageView(context);
        addView(iconView, LayoutHelper.createFrame(24, 24, Gravity.CENTER_VERTICAL | (rtl ? Gravity.RIGHT : Gravity.LEFT), 20, 0, 20, 0));

        titleView = new TextView(context);
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
        titleView.setTextColor(Theme.getColor(Theme.key_windowBackgroundWhiteBlackText, resourcesProvider));
        titleView.setLines(1);
        titleView.setSingleLine(true);
        titleView.setEllipsize(TextUtils.TruncateAt.END);
        titleView.setGravity((rtl ? Gravity.RIGHT : Gravity.LEFT));
        // Leave room for the visibility toggle and the reorder handle at the far end.
        addView(titleView, LayoutHelper.createFrame(
                LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT,
                Gravity.CENTER_VERTICAL | (rtl ? Gravity.RIGHT : Gravity.LEFT),
                rtl ? 104 : 64, 0, rtl ? 64 : 104, 0));

        visibilityView = new ImageView(context);
        visibilityView.setScaleType(ImageView.ScaleType.CENTER);
        visibilityView.setColorFilter(iconFilter());
        visibilityView.setBackground(Theme.createSelectorDrawable(Theme.getColor(Theme.key_listSelector, resourcesProvider), 1));
        // The 52 dp end margin clears the 40 dp reorder handle at 8 dp and leaves a 4 dp gap (8 +
        // 40 + 4). The title's 104 dp end margin clears both icons, which end 92 dp from the edge.
        addView(visibilityView, LayoutHelper.createFrame(40, 40, Gravity.CENTER_VERTICAL | (rtl ? Gravity.LEFT : Gravity.RIGHT), 52, 0, 52, 0));
        // Drag handle for reordering, at the far end of the row.
        reorderView = new ImageView(context);
        reorderView.setScaleType(ImageView.ScaleType.CENTER);
        reorderView.setImageResource(R.drawable.list_reorder);
        reorderView.setColorFilter(iconFilter());
        addView(reorderView, LayoutHelper.createFrame(40, 40, Gravity.CENTER_VERTICAL | (rtl ? Gravity.LEFT : Gravity.RIGHT), 8, 0, 8, 0));
    }

    /**
     * Builds a new filter on each call from the current theme's gray icon color, multiplied into
     * the icon pixels.
     */
    public final PorterDuffColorFilter iconFilter() {
        return new PorterDuffColorFilter(Theme.getColor(Theme.key_windowBackgroundWhiteGrayIcon, resourcesProvider), PorterDuff.Mode.MULTIPLY);
    }

    public void set(FeedConfig.Category category, boolean divider, View.OnClickListener onVisibilityClick) {
        this.needDivider = divider;
        titleView.setText(category.getTitle());

        // A nonzero emoji id shows the animated emoji tinted with the text color, and the plain
        // color filter is cleared first so the two don't stack.
        if (category.getEmojiId() != 0) {
            iconView.setColorFilter(null);
            iconView.setAnimatedEmojiDrawable(AnimatedEmojiDrawable.make(currentAccount, 3, category.getEmojiId()));
            iconView.setEmojiColorFilter(new PorterDuffColorFilter(Theme.getColor(Theme.key_windowBackgroundWhiteBlackText, resourcesProvider), PorterDuff.Mode.SRC_IN));
        } else {
            // Clears any emoji left from an earlier bind, because the row may be recycled.
            iconView.setAnimatedEmojiDrawable(null);
            iconView.setImageResource(R.drawable.msg_folders);
            iconView.setColorFilter(iconFilter());
        }

        boolean hidden = category.isHidden();
        visibilityView.setImageResource(hidden ? R.drawable.menu_hide_gift : R.drawable.msg_view_file);
        // The description names the action a tap performs, so a hidden category is announced as
        // "show".
        visibilityView.setContentDescription(LocaleController.getString(hidden ? R.string.FeedCategoryShow : R.string.FeedCategoryHide));
        // The listener is replaced on every bind so a recycled row never toggles the category it
        // showed before.
        visibilityView.setOnClickListener(onVisibilityClick);

        // The reorder handle is left at full opacity, so a dimmed row can still be dragged.
        float alpha = hidden ? 0.5f : 1f;
        titleView.setAlpha(alpha);
        iconView.setAlpha(alpha);
        visibilityView.setAlpha(alpha);
        invalidate();
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The height is exactly 50 dp plus one pixel when a divider is needed, for example 101 px
        // at a density of 2.
        super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(AndroidUtilities.dp(50) + (needDivider ? 1 : 0), MeasureSpec.EXACTLY));
    }

    @Override
    public void onDraw(Canvas canvas) {
        if (needDivider) {
            // The line sits in the bottom pixel row added by onMeasure. It is inset 64 dp on the
            // start side so it lines up with the title text.
            canvas.drawLine(LocaleController.isRTL ? 0 : AndroidUtilities.dp(64), getHeight() - 1, getWidth() - (LocaleController.isRTL ? AndroidUtilities.dp(64) : 0), getHeight() - 1, Theme.dividerPaint);
        }
    }

    /**
     * Calling the static of method initializes this class, and its static block registers a
     * Factory instance through setup before the first item is built.
     */
    public static class Factory extends UItem.UItemFactory<FeedCategoryCell> {

        static { setup(new Factory()); }

        @Override
        public FeedCategoryCell createView(Context context, RecyclerListView listView, int currentAccount, int classGuid, Theme.ResourcesProvider resourcesProvider) {
            return new FeedCategoryCell(context, currentAccount, resourcesProvider);
        }

        @Override
        public void bindView(View view, UItem item, boolean divider, UniversalAdapter adapter, UniversalRecyclerView listView) {
            // Views or objects of any other type are skipped, and the row keeps its old contents.
            if (view instanceof FeedCategoryCell && item.object instanceof FeedConfig.Category) {
                ((FeedCategoryCell) view).set((FeedConfig.Category) item.object, divider, item.clickCallback);
            }
        }

        @Override
        public boolean equals(UItem a, UItem b) {
            // Rows are matched by id alone, so two items with the same id count as the same row.
            return a.id == b.id;
        }

        @Override
        public boolean contentsEquals(UItem a, UItem b) {
            // Whether a changed row is rebound depends on how Category defines equals.
            // Objects.equals also accepts null objects.
            return Objects.equals(a.object, b.object);
        }

        /**
         * The toggle listener is stored as the item's click callback and ends up on the visibility
         * icon, not on the whole row.
         */
        public static UItem of(int id, FeedConfig.Category category, View.OnClickListener toggle) {
            UItem item = UItem.ofFactory(Factory.class);
            item.id = id;
            item.object = category;
            item.clickCallback = toggle;
            return item;
        }
    }
}
