/*
 * A bottom sheet whose body is a stack of pages in a scroll view, above a footer that does not
 * scroll. addPage hides the pages already in the stack and adds the new one on top, so the last
 * page added is the one shown. setFixedFooter replaces the footer's only view. The custom layout
 * measures the footer first, then gives the scroll view the height that remains.
 */
package org.telegram.ui.Wallet;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import org.telegram.ui.ActionBar.BottomSheet;
import org.telegram.ui.ActionBar.Theme;
import org.telegram.ui.Components.LayoutHelper;

// A sheet of pages over a footer that stays: the page added last shows, the footer stays under it.
public class NavBottomSheet extends BottomSheet {

    /**
     * Holds every page added. The earlier ones stay attached but are hidden.
     */
    private final FrameLayout pages;
    private final FrameLayout footer;

    public NavBottomSheet(Context context, Theme.ResourcesProvider resourcesProvider) {
        super(context, false, resourcesProvider);
        pages = new FrameLayout(context);
        footer = new FrameLayout(context);
        // The footer is measured first; the pages take what is left and scroll.
        ScrollView scroll = new ScrollView(context);
        LinearLayout layout = new LinearLayout(context) {
            @Override
            protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
                int height = MeasureSpec.getSize(heightMeasureSpec);
                // The footer is measured first, with up to the whole height, so its full size is
                // known.
                footer.measure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(height, MeasureSpec.AT_MOST));
                // The scroll view gets only what the footer leaves. With 800px available and a
                // 120px footer, it may use at most 680px.
                scroll.measure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(Math.max(0, height - footer.getMeasuredHeight()), MeasureSpec.AT_MOST));
                // Sets the sheet's height to the two children's heights added together.
                setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), scroll.getMeasuredHeight() + footer.getMeasuredHeight());
            }
        };
        layout.setOrientation(LinearLayout.VERTICAL);
        scroll.addView(pages);
        layout.addView(scroll, LayoutHelper.createLinear(LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT));
        layout.addView(footer, LayoutHelper.createLinear(LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT));
        setCustomView(layout);
    }

    public void setBackgroundOverride(int color) {
        setBackgroundColor(color);
    }

    public void addPage(Page page) {
        // Earlier pages are set to GONE, not removed, so they take no space in the measure.
        for (int i = 0; i < pages.getChildCount(); i++) pages.getChildAt(i).setVisibility(View.GONE);
        pages.addView(page, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT));
    }

    public void setFixedFooter(View view) {
        // Clears the old footer view first, so the footer holds only one view.
        footer.removeAllViews();
        footer.addView(view, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT));
    }

    public static class Page extends FrameLayout {
        private final FrameLayout content;

        public Page(Context context) {
            super(context);
            content = new FrameLayout(context);
            addView(content, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT));
        }

        public FrameLayout getContent() {
            return content;
        }
    }
}
