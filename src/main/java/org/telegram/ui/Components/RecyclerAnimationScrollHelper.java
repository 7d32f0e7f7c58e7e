/*
 * scrollToPosition places the target at once through the layout manager's
 * scrollToPositionWithOffset, then posts a runnable on the RecyclerView. That runnable clears the
 * scroll direction set by setScrollDirection and calls onEndAnimation. The callback therefore
 * never runs inside scrollToPosition but on a later turn of the UI thread's queue, and the
 * callback used is whichever was set by then.
 */
package org.telegram.ui.Components;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

// Jumps a list to a far position: it scrolls there at once, from the given direction, and tells
// its callback when done.
public class RecyclerAnimationScrollHelper {

    public static final int SCROLL_DIRECTION_UNSET = -1;
    public static final int SCROLL_DIRECTION_DOWN = 0;
    public static final int SCROLL_DIRECTION_UP = 1;

    private final RecyclerView recyclerView;
    private final LinearLayoutManager layoutManager;
    private int scrollDirection = SCROLL_DIRECTION_UNSET;
    private AnimationCallback animationCallback;

    /**
     * A class with an empty default method, so callers override only the hook they use.
     */
    public static class AnimationCallback {
        public void onEndAnimation() {
        }
    }

    public RecyclerAnimationScrollHelper(RecyclerView recyclerView, LinearLayoutManager layoutManager) {
        this.recyclerView = recyclerView;
        this.layoutManager = layoutManager;
    }

    public void setAnimationCallback(AnimationCallback callback) {
        animationCallback = callback;
    }

    public void setScrollDirection(int direction) {
        scrollDirection = direction;
    }

    public void scrollToPosition(int position, int offset, boolean bottom, boolean smooth) {
        layoutManager.scrollToPositionWithOffset(position, offset);
        recyclerView.post(() -> {
            scrollDirection = SCROLL_DIRECTION_UNSET;
            if (animationCallback != null) {
                animationCallback.onEndAnimation();
            }
        });
    }
}
