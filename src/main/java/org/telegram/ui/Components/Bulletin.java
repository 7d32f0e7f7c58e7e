/*
 * Shows a view at the bottom of a FrameLayout for a set time. A static field tracks the bulletin
 * on screen: show hides the previous one, adds the layout with 8dp margins, and posts hideRunnable
 * on the UI thread after duration ms. hide cancels that post, detaches the layout if it is still
 * in this container, and clears the static field only if it still points here.
 */
package org.telegram.ui.Components;

import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;

import org.telegram.messenger.AndroidUtilities;

// A short message shown over the bottom of the screen for a while, one at a time.
public class Bulletin {

    public static final int DURATION_SHORT = 1500;

    /**
     * Shared across all containers, so showing in one replaces the bulletin shown in any other.
     */
    private static Bulletin visibleBulletin;

    private final FrameLayout containerLayout;
    private final View layout;
    private final int duration;
    /**
     * A single Runnable instance, so that cancelRunOnUIThread matches the posted hide.
     */
    private final Runnable hideRunnable = this::hide;

    private Bulletin(FrameLayout containerLayout, View layout, int duration) {
        this.containerLayout = containerLayout;
        this.layout = layout;
        this.duration = duration;
    }

    public static Bulletin make(FrameLayout containerLayout, View layout, int duration) {
        return new Bulletin(containerLayout, layout, duration);
    }

    public View getLayout() {
        return layout;
    }

    public Bulletin show() {
        // Without a container nothing is shown and no timer is posted.
        if (containerLayout == null) {
            return this;
        }
        if (visibleBulletin != null) {
            visibleBulletin.hide();
        }
        visibleBulletin = this;
        containerLayout.addView(layout, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT, Gravity.BOTTOM, 8, 0, 8, 8));
        AndroidUtilities.runOnUIThread(hideRunnable, duration);
        return this;
    }

    public void hide() {
        AndroidUtilities.cancelRunOnUIThread(hideRunnable);
        // Checking the parent leaves a layout that was already removed, or moved elsewhere,
        // untouched.
        if (layout.getParent() == containerLayout && containerLayout != null) {
            containerLayout.removeView(layout);
        }
        if (visibleBulletin == this) {
            visibleBulletin = null;
        }
    }

    public static Bulletin getVisibleBulletin() {
        return visibleBulletin;
    }

    public void hide(boolean animated, long delay) {
        if (delay > 0) {
            AndroidUtilities.cancelRunOnUIThread(hideRunnable);
            // Replaces the pending hide with one that runs after delay ms.
            AndroidUtilities.runOnUIThread(hideRunnable, delay);
        } else {
            hide();
        }
    }

    // top: at the top of the container rather than the bottom.
    public Bulletin show(boolean top) {
        Bulletin bulletin = show();
        // The gravity is changed after addView has created the layout params.
        if (top && layout.getLayoutParams() instanceof android.widget.FrameLayout.LayoutParams) {
            ((android.widget.FrameLayout.LayoutParams) layout.getLayoutParams()).gravity = Gravity.TOP;
        }
        return bulletin;
    }
}
