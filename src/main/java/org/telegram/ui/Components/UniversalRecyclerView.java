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
        this(fragment.getContext(), fragment.getCurrentAccount(), 0, fillItems, onClick, onLongClick, null);
    }

    public UniversalRecyclerView(Context context, int currentAccount, int classGuid, Utilities.Callback2<ArrayList<UItem>, UniversalAdapter> fillItems, Utilities.Callback5<UItem, View, Integer, Float, Float> onClick, Utilities.Callback5Return<UItem, View, Integer, Float, Float, Boolean> onLongClick, Theme.ResourcesProvider resourcesProvider) {
        super(context, resourcesProvider);
        setLayoutManager(layoutManager = new LinearLayoutManager(context));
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
                    UItem item = adapter.getItem(parent.getChildAdapterPosition(child));
                    if (item != null && !item.isShadow()) {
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
}
