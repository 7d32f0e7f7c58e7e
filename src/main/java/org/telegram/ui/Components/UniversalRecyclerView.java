package org.telegram.ui.Components;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import org.telegram.messenger.Utilities;
import org.telegram.ui.ActionBar.BaseFragment;
import org.telegram.ui.ActionBar.Theme;

import java.util.ArrayList;

// A list whose rows are UItems listed by fillItems, with the taps and long presses on them
// reported as items.
public class UniversalRecyclerView extends RecyclerListView {

    public final LinearLayoutManager layoutManager;
    public final UniversalAdapter adapter;

    public UniversalRecyclerView(BaseFragment fragment, Utilities.Callback2<ArrayList<UItem>, UniversalAdapter> fillItems, Utilities.Callback5<UItem, View, Integer, Float, Float> onClick, Utilities.Callback5Return<UItem, View, Integer, Float, Float, Boolean> onLongClick) {
        this(fragment.getContext(), fragment.getCurrentAccount(), 0, fillItems, onClick, onLongClick, fragment.getResourceProvider());
    }

    public UniversalRecyclerView(Context context, int currentAccount, int classGuid, Utilities.Callback2<ArrayList<UItem>, UniversalAdapter> fillItems, Utilities.Callback5<UItem, View, Integer, Float, Float> onClick, Utilities.Callback5Return<UItem, View, Integer, Float, Float, Boolean> onLongClick, Theme.ResourcesProvider resourcesProvider) {
        this(context, currentAccount, classGuid, false, fillItems, onClick, onLongClick, resourcesProvider, -1, LinearLayoutManager.VERTICAL);
    }

    // spanCount above 0 lays the rows out in a grid of that many columns (a row's UItem.spanCount
    // columns each, else the whole width); dialog: the list is in a dialog or sheet.
    public UniversalRecyclerView(Context context, int currentAccount, int classGuid, boolean dialog, Utilities.Callback2<ArrayList<UItem>, UniversalAdapter> fillItems, Utilities.Callback5<UItem, View, Integer, Float, Float> onClick, Utilities.Callback5Return<UItem, View, Integer, Float, Float, Boolean> onLongClick, Theme.ResourcesProvider resourcesProvider, int spanCount, int orientation) {
        super(context, resourcesProvider);
        if (spanCount > 0) {
            androidx.recyclerview.widget.GridLayoutManager grid = new androidx.recyclerview.widget.GridLayoutManager(context, spanCount, orientation, false);
            grid.setSpanSizeLookup(new androidx.recyclerview.widget.GridLayoutManager.SpanSizeLookup() {
                @Override
                public int getSpanSize(int position) {
                    UItem item = adapter.getItem(position);
                    return item != null && item.spanCount > 0 ? Math.min(item.spanCount, spanCount) : spanCount;
                }
            });
            layoutManager = grid;
        } else {
            layoutManager = new LinearLayoutManager(context, orientation, false);
        }
        setLayoutManager(layoutManager);
        setEdgeEffectFactory(edgeEffects);
        setAdapter(adapter = new UniversalAdapter(this, context, currentAccount, classGuid, fillItems, resourcesProvider));
        setOnItemClickListener((view, position, x, y) -> {
            UItem item = adapter.getItem(position);
            if (item != null && onClick != null) {
                onClick.run(item, view, position, x, y);
            }
        });
        setOnItemLongClickListener((view, position, x, y) -> {
            UItem item = adapter.getItem(position);
            return item != null && onLongClick != null && Boolean.TRUE.equals(onLongClick.run(item, view, position, x, y));
        });
    }

    // The list paints the white background of its sections, the rows between two gaps.
    public void setSections() {
        Paint paint = new Paint();
        paint.setColor(Theme.getColor(Theme.key_windowBackgroundWhite, resourcesProvider));
        addItemDecoration(new ItemDecoration() {
            @Override
            public void onDraw(Canvas canvas, RecyclerView parent, State state) {
                if (org.telegram.ui.Components.blur3.utils.Blur3Utils.capturing && !captureSectionsDecoratorAllowed) {
                    return;
                }
                for (int i = 0; i < parent.getChildCount(); i++) {
                    View child = parent.getChildAt(i);
                    int position = parent.getChildAdapterPosition(child);
                    UItem item = adapter.getItem(position);
                    // Where the rows were listed in white sections, only those are white.
                    boolean white = adapter.whiteSections.isEmpty() ? item != null && !item.isShadow() : adapter.whiteSectionOf(position) != null;
                    if (white) {
                        canvas.drawRect(0, child.getTop() + child.getTranslationY(), parent.getWidth(), child.getBottom() + child.getTranslationY(), paint);
                    }
                }
            }
        });
    }

    // True: the sections paint the rows' white background, so the rows paint none.
    public void setSectionsDrawBackground(boolean value) {
        adapter.setApplyBackground(!value);
    }

    // Lays the rows out in a row, each as wide as it measures itself.
    public void makeHorizontal() {
        layoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
    }

    // The shown row of the item with the id, or null.
    public View findViewByItemId(int id) {
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            UItem item = adapter.getItem(getChildAdapterPosition(child));
            if (item != null && item.id == id) {
                return child;
            }
        }
        return null;
    }

    private final EdgeEffectTrackerFactory edgeEffects = new EdgeEffectTrackerFactory();

    public void addEdgeEffectListener(EdgeEffectTrackerFactory.OnEdgeEffectListener listener) {
        edgeEffects.addListener(listener);
    }

    public void removeEdgeEffectListener(EdgeEffectTrackerFactory.OnEdgeEffectListener listener) {
        edgeEffects.removeListener(listener);
    }

    // How far the overscroll glow of the edge (RecyclerView.EdgeEffectFactory.DIRECTION_*) is pulled.
    public float getEdgeEffectDistance(int direction) {
        return edgeEffects.getDistance(direction);
    }

    // Whether a row is clipped to its white section's bounds when drawn.
    public boolean shouldClipChildToSection(View view) {
        return true;
    }

    @Override
    public boolean drawChild(Canvas canvas, View child, long drawingTime) {
        int[] section = adapter.whiteSections.isEmpty() ? null : adapter.whiteSectionOf(getChildAdapterPosition(child));
        if (section == null || !shouldClipChildToSection(child)) {
            return super.drawChild(canvas, child, drawingTime);
        }
        View first = layoutManager.findViewByPosition(section[0]);
        View last = layoutManager.findViewByPosition(section[1]);
        int save = canvas.save();
        canvas.clipRect(0, first == null ? 0 : first.getTop() + first.getTranslationY(), getWidth(), last == null ? getHeight() : last.getBottom() + last.getTranslationY());
        boolean result = super.drawChild(canvas, child, drawingTime);
        canvas.restoreToCount(save);
        return result;
    }
}
