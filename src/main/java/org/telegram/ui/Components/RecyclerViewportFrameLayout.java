/*
 * Sizes a FrameLayout to fill a viewport's inner height, taken from a view set by the caller or
 * else from the nearest RecyclerView ancestor, and always measures its width exactly at the size
 * offered.
 */
package org.telegram.ui.Components;

import android.content.Context;
import android.view.View;
import android.view.ViewParent;
import android.widget.FrameLayout;

import androidx.recyclerview.widget.RecyclerView;

public class RecyclerViewportFrameLayout extends FrameLayout {
    
    private View viewportView;
    
    public RecyclerViewportFrameLayout(Context context) {
        super(context);
    }
    
    public void setViewportView(View view) {
        if (viewportView == view) {
            return;
        }
        // Setting the same view returns early and skips a redundant layout pass.
        viewportView = view;
        requestLayout();
    }
    
    // Height is forced to the viewport's inner height (explicit view or enclosing RecyclerView), if known
    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        View view = viewportView != null ? viewportView : findRecyclerViewParent();
        // Example: 800 tall with padding 20 and 30 gives 750; a zero result keeps the parent's
        // height spec.
        int viewportHeight = view == null ? 0 : Math.max(0, view.getMeasuredHeight() - view.getPaddingTop() - view.getPaddingBottom());
        if (viewportHeight > 0) {
            heightMeasureSpec = MeasureSpec.makeMeasureSpec(viewportHeight, MeasureSpec.EXACTLY);
        }
        // Forcing EXACTLY turns an AT_MOST or UNSPECIFIED width into a fixed one.
        super.onMeasure(MeasureSpec.makeMeasureSpec(MeasureSpec.getSize(widthMeasureSpec), MeasureSpec.EXACTLY), heightMeasureSpec);
    }
    
    public final RecyclerView findRecyclerViewParent() {
        ViewParent parent = getParent();
        // The walk ends at the first parent that is not a View and then returns null.
        while (parent instanceof View) {
            if (parent instanceof RecyclerView) {
                return (RecyclerView) parent;
            }
            parent = parent.getParent();
        }
        return null;
    }
}
