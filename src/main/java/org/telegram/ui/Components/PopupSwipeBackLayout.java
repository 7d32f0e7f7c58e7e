package org.telegram.ui.Components;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;

import java.util.ArrayList;

/**
 * A popup's pages: the main one (child 0) and foreground pages over it. closeForeground slides
 * the open foreground away; listeners hear the progress (1 while a foreground is open, 0 when not).
 */
public class PopupSwipeBackLayout extends FrameLayout {

    public interface OnSwipeBackProgressListener {
        void onSwipeBackProgress(PopupSwipeBackLayout layout, float toProgress, float progress);
    }

    public boolean stickToRight;
    private boolean foregroundOnGlass;
    private int openForeground = -1;
    private float progress;
    private final ArrayList<OnSwipeBackProgressListener> listeners = new ArrayList<>();

    public PopupSwipeBackLayout(Context context) {
        super(context);
    }

    // On glass, the foreground pages draw no background of their own.
    public void setForegroundOnGlass(boolean onGlass) {
        foregroundOnGlass = onGlass;
        for (int i = 1; onGlass && i < getChildCount(); i++) {
            getChildAt(i).setBackground(null);
        }
        invalidate();
    }

    public void addOnSwipeBackProgressListener(OnSwipeBackProgressListener listener) {
        listeners.add(listener);
    }

    // The open foreground is the topmost page over the main one that shows.
    public void closeForeground(boolean animated) {
        for (int i = getChildCount() - 1; openForeground < 0 && i > 0; i--) {
            if (getChildAt(i).getVisibility() == VISIBLE) openForeground = i;
        }
        if (openForeground < 0) {
            return;
        }
        View page = getChildAt(openForeground);
        openForeground = -1;
        if (page == null) {
            return;
        }
        if (animated) {
            page.animate().translationX(getWidth()).setDuration(200).withEndAction(() -> page.setVisibility(GONE)).setUpdateListener(a -> notifyProgress(1f - a.getAnimatedFraction())).start();
        } else {
            page.setVisibility(GONE);
            notifyProgress(0f);
        }
        getChildAt(0).setVisibility(VISIBLE);
    }

    private void notifyProgress(float progress) {
        this.progress = progress;
        for (OnSwipeBackProgressListener listener : listeners) {
            listener.onSwipeBackProgress(this, openForeground >= 0 ? 1f : 0f, progress);
        }
    }
}
