/*
 * Shows feed categories as a horizontal row of pill-shaped tabs: an "all" tab, one tab per visible
 * category from FeedConfig, and an add tab at the end. The adapter rebuilds the items through
 * fillItems. Taps and long-press menu choices go to the Delegate, and update() then rereads the
 * selected id, refreshes the items and scrolls to the selected tab. The list subclass draws a
 * translucent highlight behind the selected tab, which slides from the previously drawn tab when
 * the selection changes. It also fades either edge while more tabs can scroll that way.
 */
package app.velmevel.feed.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import androidx.core.graphics.ColorUtils;

import app.velmevel.feed.FeedConfig;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.LocaleController;
import org.telegram.messenger.R;
import org.telegram.tgnet.TLRPC;
import org.telegram.ui.ActionBar.BaseFragment;
import org.telegram.ui.ActionBar.Theme;
import org.telegram.ui.Components.AnimatedFloat;
import org.telegram.ui.Components.ChatSearchTabs;
import org.telegram.ui.Components.CubicBezierInterpolator;
import org.telegram.ui.Components.ItemOptions;
import org.telegram.ui.Components.LayoutHelper;
import org.telegram.ui.Components.TopicsTabsView;
import org.telegram.ui.Components.UItem;
import org.telegram.ui.Components.UniversalAdapter;
import org.telegram.ui.Components.UniversalRecyclerView;
import org.telegram.ui.GradientClip;

public class FeedCategoryTabsView extends FrameLayout {

    /**
     * The view never writes FeedConfig itself; a tap only reports the id here, and the highlight
     * moves only after update() rereads the selected id.
     */
    public interface Delegate {
        void onCategorySelected(int categoryId);
        void onCreateCategory();
        void onEditCategory(FeedConfig.Category category);
        void onHideCategory(FeedConfig.Category category);
        void onDeleteCategory(FeedConfig.Category category);
    }

    public final UniversalRecyclerView listView;
    public final Theme.ResourcesProvider resourcesProvider;
    public final BaseFragment fragment;
    public final int currentAccount;
    public final Delegate delegate;
    /**
     * A value of 0 marks the "all" tab as checked in fillItems.
     */
    public int selectedCategoryId;
    /**
     * animateFromCategoryId is the tab the highlight slides away from; drawnSelectedCategoryId is
     * the id seen by the last drawSelection, compared each frame to detect a change.
     */
    public int animateFromCategoryId, drawnSelectedCategoryId;

    public FeedCategoryTabsView(Context context, BaseFragment fragment, int currentAccount, Theme.ResourcesProvider resourcesProvider, Delegate delegate) {
        super(context);
        this.fragment = fragment;
        this.currentAccount = currentAccount;
        this.resourcesProvider = resourcesProvider;
        this.delegate = delegate;
        // Both start equal so the first frame draws the highlight in place without sliding.
        this.drawnSelectedCategoryId = this.selectedCategoryId = FeedConfig.getInstance(currentAccount).getSelectedCategoryId();

        listView = new UniversalRecyclerView(
            context,
            currentAccount,
            0,
            this::fillItems,
            this::onItemClick,
            this::onItemLongClick,
            resourcesProvider
        ) {
            // clipLeft and clipRight ease toward 1 while the list can scroll that way and toward 0
            // otherwise, over 320 ms.
            public final AnimatedFloat clipLeft = new AnimatedFloat(this, 320, CubicBezierInterpolator.EASE_OUT_QUINT);
            public final AnimatedFloat clipRight = new AnimatedFloat(this, 320, CubicBezierInterpolator.EASE_OUT_QUINT);
            // Runs from 0 to 1 over 420 ms after each selection change and drives the highlight
            // slide.
            public final AnimatedFloat tabProgress = new AnimatedFloat(this, 420, CubicBezierInterpolator.EASE_OUT_QUINT);
            public final GradientClip clip = new GradientClip();
            public final RectF selectionRect = new RectF();
            public final Paint selectionPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

            @Override
            public Integer getSelectorColor(int position) {
                // The default press selector is made transparent; the selected state is shown by
                // drawSelection instead.
                return 0;
            }

            @Override
            public void dispatchDraw(Canvas canvas) {
                final float clipLeft = this.clipLeft.set(canScrollHorizontally(-1));
                final float clipRight = this.clipRight.set(canScrollHorizontally(1));
                boolean needRestore = clipLeft > 0 || clipRight > 0;
                // The offscreen layer keeps the edge gradients from clip applied to this list's
                // own drawing; it is skipped when neither edge fades.
                if (needRestore) canvas.saveLayerAlpha(0, 0, getWidth(), getHeight(), 0xFF);
                super.dispatchDraw(canvas);
                // Drawn after the children, so the translucent pill lies over the tab content.
                drawSelection(canvas);
                if (needRestore) {
                    canvas.save();
                    if (clipLeft > 0) {
                        final RectF rect = AndroidUtilities.rectTmp;
                        rect.set(0, 0, AndroidUtilities.dp(12), getHeight());
                        // A 12 dp strip at the left edge, faded by the current clipLeft value.
                        clip.draw(canvas, rect, 0, clipLeft);
                    }
                    if (clipRight > 0) {
                        final RectF rect = AndroidUtilities.rectTmp;
                        rect.set(getWidth() - AndroidUtilities.dp(12), 0, getWidth(), getHeight());
                        clip.draw(canvas, rect, 2, clipRight);
                    }
                    canvas.restore();
                    // Two restores are needed, one for save() and one for saveLayerAlpha().
                    canvas.restore();
                }
            }

            public final void drawSelection(Canvas canvas) {
                // On a new selection, remember the old tab and reset progress to 0 so that
                // tabProgress.set(1f) below animates from it.
                if (drawnSelectedCategoryId != selectedCategoryId) {
                    animateFromCategoryId = drawnSelectedCategoryId;
                    tabProgress.force(0f);
                }
                drawnSelectedCategoryId = selectedCategoryId;

                View selectedView = null;
                View animateFromView = null;
                for (int i = 0; i < getChildCount(); ++i) {
                    final View child = getChildAt(i);
                    final UItem item = adapter.getItem(getChildAdapterPosition(child));
                    // Null items and the add tab (id -2) never take the highlight.
                    if (item == null || item.id == -2) continue;
                    if (item.id == selectedCategoryId) {
                        selectedView = child;
                    }
                    if (item.id == animateFromCategoryId) {
                        animateFromView = child;
                    }
                }
                // Nothing is drawn while the selected tab is scrolled off screen; if only the old
                // tab is off screen, the pill appears directly on the new one.
                if (selectedView == null) return;

                setTabRect(selectionRect, selectedView);
                if (animateFromView != null) {
                    final RectF previous = AndroidUtilities.rectTmp;
                    setTabRect(previous, animateFromView);
                    // tabProgress.set returns the current animated value; at 0.5 the pill sits
                    // halfway between the old and new tab rects, written back into selectionRect.
                    AndroidUtilities.lerp(previous, selectionRect, tabProgress.set(1f), selectionRect);
                }

                // Alpha 31 of 255 gives roughly 12% opacity of the theme's add-button color.
                selectionPaint.setColor(ColorUtils.setAlphaComponent(Theme.getColor(Theme.key_featuredStickers_addButton, FeedCategoryTabsView.this.resourcesProvider), 31));
                canvas.drawRoundRect(selectionRect, AndroidUtilities.dp(14), AndroidUtilities.dp(14), selectionPaint);
            }

            public final void setTabRect(RectF rect, View view) {
                // Insets 1 dp horizontally and 4 dp vertically. The list's own height is used
                // rather than the child's, so the 36 dp list gives a 28 dp pill whose 14 dp radius
                // rounds its ends fully.
                rect.set(
                    view.getX() + AndroidUtilities.dp(1),
                    view.getY() + AndroidUtilities.dp(4),
                    view.getX() + view.getWidth() - AndroidUtilities.dp(1),
                    view.getY() + getHeight() - AndroidUtilities.dp(4)
                );
            }
        };
        listView.setWillNotDraw(false);
        listView.adapter.setApplyBackground(false);
        listView.makeHorizontal();
        // With clipToPadding off, tabs stay visible while scrolling through the 3 dp side padding.
        listView.setPadding(AndroidUtilities.dp(3), 0, AndroidUtilities.dp(3), 0);
        listView.setClipToPadding(false);
        addView(listView, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, 36, Gravity.CENTER_VERTICAL));
    }

    /**
     * Hides the host's own tab row and fills the host with this view, 7 dp margins at the sides
     * and 7 dp padding above and below.
     */
    public void attachTo(ChatSearchTabs searchTabs) {
        if (searchTabs.tabs != null) {
            searchTabs.tabs.setVisibility(GONE);
        }
        searchTabs.setPadding(0, AndroidUtilities.dp(7), 0, AndroidUtilities.dp(7));
        searchTabs.addView(this, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.MATCH_PARENT, Gravity.FILL, 7, 0, 7, 0));
    }

    public final int[] location = new int[2];
    /**
     * Compares raw screen coordinates with the on-screen bounds, right and bottom edges excluded;
     * null events and hidden views give false.
     */
    public boolean isTouchInside(MotionEvent event) {
        if (event == null || !isShown()) return false;
        getLocationOnScreen(location);
        return event.getRawX() >= location[0] && event.getRawX() < location[0] + getWidth() &&
            event.getRawY() >= location[1] && event.getRawY() < location[1] + getHeight();
    }

    public boolean hasCategories() {
        return !FeedConfig.getInstance(currentAccount)
            .getVisibleCategories()
            .isEmpty();
    }

    /**
     * The selected id is read before the adapter update so fillItems checks the right tab. The
     * scroll index adds 1 for the "all" tab at position 0. For example, the third visible category
     * scrolls to position 3, and an id matching no category scrolls to 0.
     */
    public void update() {
        this.selectedCategoryId = FeedConfig.getInstance(currentAccount).getSelectedCategoryId();
        listView.adapter.update(true);
        listView.invalidate();
        List<FeedConfig.Category> categories = FeedConfig.getInstance(currentAccount).getVisibleCategories();
        int index = 0;
        for (int i = 0; i < categories.size(); ++i) {
            if (categories.get(i).getId() == selectedCategoryId) {
                index = 1 + i;
                break;
            }
        }
        listView.smoothScrollToPosition(index);
    }

    public HashMap<Integer, TLRPC.TL_forumTopic> topics = new HashMap<>();
    /**
     * Items are built in the order "all" tab, categories, add tab. Topic objects from the previous
     * fill are reused by category id and refreshed with the current id, title and emoji. Replacing
     * the map drops categories that are no longer visible.
     */
    public final void fillItems(ArrayList<UItem> items, UniversalAdapter adapter) {
        HashMap<Integer, TLRPC.TL_forumTopic> prevTopics = topics;
        topics = new HashMap<>();
        items.add(TopicsTabsView.HorizontalTabView.Factory.asAll(false, false).setChecked(selectedCategoryId == 0));
        for (FeedConfig.Category category : FeedConfig.getInstance(currentAccount).getVisibleCategories()) {
            TLRPC.TL_forumTopic topic = prevTopics.get(category.getId());
            if (topic == null) {
                topic = new TLRPC.TL_forumTopic();
            }
            topic.id = category.getId();
            topic.title = category.getTitle();
            topic.icon_emoji_id = category.getEmojiId();
            topics.put(category.getId(), topic);
            items.add(TopicsTabsView.HorizontalTabView.Factory.asTab(0, topic, false).setChecked(category.getId() == selectedCategoryId));
        }
        items.add(TopicsTabsView.HorizontalTabView.Factory.asAdd());
    }

    /**
     * The add tab asks for a new category, and a tap on the already selected tab does nothing. Any
     * other tab reports its item id.
     */
    public final void onItemClick(UItem item, View view, int position, float x, float y) {
        if (item.id == -2) {
            delegate.onCreateCategory();
            return;
        }
        if (item.id == selectedCategoryId) {
            return;
        }
        delegate.onCategorySelected(item.id);
    }

    /**
     * Only a positive id that still resolves to a category opens the menu. Otherwise false is
     * returned and the long press is not consumed.
     */
    public final boolean onItemLongClick(UItem item, View view, int position, float x, float y) {
        final FeedConfig.Category category = item.id > 0
            ? FeedConfig.getInstance(currentAccount).getCategory(item.id)
            : null;
        if (category == null) return false;

        ItemOptions.makeOptions(fragment, view)
            .add(R.drawable.msg_edit, LocaleController.getString(R.string.FeedCategoryEdit), () -> delegate.onEditCategory(category))
            .add(R.drawable.msg_view_file, LocaleController.getString(R.string.FeedCategoryHide), () -> delegate.onHideCategory(category))
            .add(R.drawable.msg_delete, LocaleController.getString(R.string.FeedCategoryDelete), true, () -> delegate.onDeleteCategory(category))
            .setScrimViewBackground(new TabScrimDrawable(Theme.getColor(Theme.key_actionBarDefaultSubmenuBackground, resourcesProvider)))
            .setGravity(Gravity.CENTER_HORIZONTAL)
            .show();
        return true;
    }

    /**
     * Fills a 28 dp tall, vertically centred pill inset 1 dp from the sides of its bounds, in one
     * solid color.
     */
    public static final class TabScrimDrawable extends Drawable {
        public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        public final RectF bounds = new RectF();

        public TabScrimDrawable(int color) {
            paint.setColor(color);
        }

        @Override
        public void draw(Canvas canvas) {
            bounds.set(getBounds());
            // The vertical inset centres the pill; for bounds 36 dp high it is (36 − 28) / 2 = 4
            // dp top and bottom.
            bounds.inset(AndroidUtilities.dp(1), (bounds.height() - AndroidUtilities.dp(28)) / 2f);
            canvas.drawRoundRect(bounds, AndroidUtilities.dp(14), AndroidUtilities.dp(14), paint);
        }

        @Override
        public void setAlpha(int alpha) {
            paint.setAlpha(alpha);
        }

        @Override
        public void setColorFilter(ColorFilter colorFilter) {

        }

        @Override
        public int getOpacity() {
            // Translucent because the rounded corners and the area outside the pill stay
            // transparent.
            return PixelFormat.TRANSLUCENT;
        }
    }
}
