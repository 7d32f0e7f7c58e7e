/*
 * fillItems turns each FeedConfig category into a row with an eye callback, then adds a
 * new-category button and an info shadow. Dragging uses an ItemTouchHelper with long-press
 * dragging off. A touch listener starts the drag when a finger goes down on a row's handle, and
 * onMove saves each step to FeedConfig before moving the adapter item. onClick ignores taps that
 * land on the eye or the handle, and onResume rebuilds the rows when the edit screen returns.
 */
package org.telegram.ui;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import app.velmevel.feed.FeedConfig;
import app.velmevel.feed.ui.FeedCategoryCell;
import app.velmevel.feed.ui.FeedCategoryEditActivity;

import org.telegram.messenger.LocaleController;
import org.telegram.messenger.R;
import org.telegram.ui.Components.UItem;
import org.telegram.ui.Components.UniversalAdapter;
import org.telegram.ui.Components.UniversalFragment;

// The account's feed categories, hidden ones too: a tap edits one, its eye hides or shows it, and
// its handle drags it to another place.
public class FeedCategoriesActivity extends UniversalFragment {

    private static final int ID_NEW = -1;

    // A row dragged by its handle moves its category, saved at once; the tab strip follows the order.
    private final ItemTouchHelper reorder = new ItemTouchHelper(new ItemTouchHelper.Callback() {
        @Override
        public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder holder) {
            // Only category rows can move, up or down. The button and shadow rows get no flags,
            // and no swipe direction is allowed.
            return makeMovementFlags(holder.itemView instanceof FeedCategoryCell ? ItemTouchHelper.UP | ItemTouchHelper.DOWN : 0, 0);
        }

        @Override
        public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder holder, RecyclerView.ViewHolder target) {
            // Refusing targets that are not categories keeps the categories above the new-category
            // button and the info row.
            if (!(target.itemView instanceof FeedCategoryCell)) {
                return false;
            }
            int from = holder.getAdapterPosition(), to = target.getAdapterPosition();
            // Runs for each row crossed, so a long drag is saved as a series of one-step moves.
            // The config changes before the adapter, so both hold the same order.
            FeedConfig.getInstance(currentAccount).moveCategory(listView.adapter.getItem(from).id, listView.adapter.getItem(to).id);
            listView.adapter.moveItem(from, to);
            return true;
        }

        @Override
        public void onSwiped(RecyclerView.ViewHolder holder, int direction) {
        }

        @Override
        public boolean isLongPressDragEnabled() {
            // Drags start only from the handle, through the touch listener below.
            return false;
        }
    });

    @Override
    public View createView(Context context) {
        View view = super.createView(context);
        reorder.attachToRecyclerView(listView);
        // A finger put on a row's handle starts its drag.
        listView.addOnItemTouchListener(new RecyclerView.SimpleOnItemTouchListener() {
            @Override
            public boolean onInterceptTouchEvent(RecyclerView recyclerView, MotionEvent e) {
                // Only ACTION_DOWN is checked, so a drag can begin only at the first touch of a
                // gesture.
                View row = e.getActionMasked() == MotionEvent.ACTION_DOWN ? recyclerView.findChildViewUnder(e.getX(), e.getY()) : null;
                // x is turned into row coordinates by subtracting the row's left edge. y is not
                // checked, so the handle's whole column counts.
                if (row instanceof FeedCategoryCell && isOn(((FeedCategoryCell) row).reorderView, e.getX() - row.getLeft())) {
                    // The list's press is cancelled before startDrag takes over the gesture.
                    listView.cancelPress();
                    reorder.startDrag(recyclerView.getChildViewHolder(row));
                }
                // Returning false leaves the events with the list; the ItemTouchHelper follows the
                // drag from here.
                return false;
            }
        });
        return view;
    }

    // Whether x (in the row) is over the view, across its width.
    private static boolean isOn(View view, float x) {
        // The left edge counts and the right edge does not: a handle from 300 to 348 takes x = 300
        // but not x = 348.
        return x >= view.getLeft() && x < view.getRight();
    }

    @Override
    public CharSequence getTitle() {
        return LocaleController.getString(R.string.FeedCategories);
    }

    @Override
    public void fillItems(ArrayList<UItem> items, UniversalAdapter adapter) {
        FeedConfig config = FeedConfig.getInstance(currentAccount);
        for (FeedConfig.Category category : config.getCategories()) {
            items.add(FeedCategoryCell.Factory.of(category.getId(), category, v -> {
                // Flips the category's current hidden flag, then rebuilds the rows so the eye
                // shows the new state.
                config.setCategoryHidden(category.getId(), !category.isHidden());
                listView.adapter.update(true);
            }));
        }
        items.add(UItem.asButton(ID_NEW, LocaleController.getString(R.string.FeedCategoryNew)));
        items.add(UItem.asShadow(LocaleController.getString(R.string.FeedCategoriesInfo)));
    }

    @Override
    public void onClick(UItem item, View view, int position, float x, float y) {
        if (item.id == ID_NEW) {
            // Id 0 opens the edit screen for a new category.
            presentFragment(new FeedCategoryEditActivity(0, false));
        } else if (item.object instanceof FeedConfig.Category) {
            // A tap on the eye is the eye's own, and one on the handle only starts a drag.
            if (view instanceof FeedCategoryCell && (isOn(((FeedCategoryCell) view).visibilityView, x) || isOn(((FeedCategoryCell) view).reorderView, x))) {
                return;
            }
            presentFragment(new FeedCategoryEditActivity(((FeedConfig.Category) item.object).getId(), false));
        }
    }

    @Override
    public boolean onLongClick(UItem item, View view, int position, float x, float y) {
        return false;
    }

    @Override
    public void onResume() {
        super.onResume();
        if (listView != null) {
            // Rebuilds the rows on return, so categories added, renamed or deleted on the edit
            // screen show here.
            listView.adapter.update(true);
        }
    }
}
