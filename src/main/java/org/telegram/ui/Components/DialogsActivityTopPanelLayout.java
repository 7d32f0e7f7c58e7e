/*
 * Stacks rows vertically, each with a visibility fraction from 0 to 1 that scales both its alpha
 * and the height it takes up. setViewVisible cancels any running animation for a row and either
 * applies the target at once or starts a ValueAnimator. Each animation step goes through apply,
 * which stores the fraction, requests layout, refreshes the rounded outline and calls the height
 * listener. onLayout and Metadata read the same fractions, so the reported height and the row
 * positions move together.
 */
package org.telegram.ui.Components;

import android.animation.ValueAnimator;
import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;

import java.util.HashMap;

// A panel of notice rows above a list: each row shows or hides with its height animated, and
// the panel reports its animated height to whoever lays it out.
public class DialogsActivityTopPanelLayout extends LinearLayout {

    // The panel's animated height and how visible its rows are in all.
    public class Metadata {
        public float getTotalHeight() {
            float height = 0;
            for (int i = 0; i < getChildCount(); i++) {
                View child = getChildAt(i);
                // E.g. rows 100 and 60 px tall at fractions 1 and 0.5 give 130.
                height += child.getMeasuredHeight() * visibility(child);
            }
            return height;
        }

        // 1 while any row shows fully, 0 when none shows.
        public float getTotalVisibility() {
            float total = 0;
            for (int i = 0; i < getChildCount(); i++) {
                // Takes the largest fraction, not the sum: fractions 0.3 and 0.8 give 0.8.
                total = Math.max(total, visibility(getChildAt(i)));
            }
            return total;
        }
    }

    private final Metadata metadata = new Metadata();
    /**
     * Holds one fraction per row. A row missing from the map counts as 1 if VISIBLE and 0
     * otherwise, so rows added without setViewVisible still count.
     */
    private final HashMap<View, Float> visibilities = new HashMap<>();
    /**
     * Holds at most one running animator per row; setViewVisible removes and cancels the old one
     * before deciding anything else.
     */
    private final HashMap<View, ValueAnimator> animators = new HashMap<>();
    private Runnable onAnimatedHeightChanged;
    private int radius;

    public DialogsActivityTopPanelLayout(Context context) {
        super(context);
        setOrientation(VERTICAL);
        setClipChildren(true);
    }

    public Metadata getMetadata() {
        return metadata;
    }

    public void setDefaultRadiusDp(int radiusDp) {
        radius = org.telegram.messenger.AndroidUtilities.dp(radiusDp);
        // Clipping to the outline hides any part of the rows below the animated height, because
        // the outline tracks getTotalHeight.
        setClipToOutline(true);
        setOutlineProvider(new android.view.ViewOutlineProvider() {
            @Override
            public void getOutline(View view, android.graphics.Outline outline) {
                // The height is rounded up and kept at least 1px, so a partly shown row is not cut
                // short by a fraction of a pixel.
                outline.setRoundRect(0, 0, view.getWidth(), Math.max(1, (int) Math.ceil(metadata.getTotalHeight())), radius);
            }
        });
    }

    public void setOnAnimatedHeightChangedListener(Runnable listener) {
        onAnimatedHeightChanged = listener;
    }

    // The animated height, plus the padding when any row shows.
    public float getAnimatedHeightWithPadding(int padding) {
        float height = metadata.getTotalHeight();
        // E.g. height 80, padding 16 and total visibility 0.5 give 88; with no height at all the
        // padding is dropped too.
        return height <= 0 ? 0 : height + padding * metadata.getTotalVisibility();
    }

    private float visibility(View child) {
        Float value = visibilities.get(child);
        return value == null ? (child.getVisibility() == VISIBLE ? 1f : 0f) : value;
    }

    public void setViewVisible(View child, boolean visible, boolean animated) {
        float target = visible ? 1f : 0f;
        // Cancelling leaves the fraction where the last update put it, so an animation reversed
        // midway starts from there and not from its end.
        ValueAnimator running = animators.remove(child);
        if (running != null) running.cancel();
        // Nothing happens only when both the stored fraction and the real view visibility already
        // match the target.
        if (visibility(child) == target && (child.getVisibility() == VISIBLE) == visible) {
            return;
        }
        // The row must be VISIBLE to be measured and laid out while it animates; apply sets it
        // back to GONE once the fraction reaches 0.
        child.setVisibility(VISIBLE);
        if (!animated) {
            apply(child, target);
            return;
        }
        // Starts from the current fraction, so a row hidden at 0.4 fades back in from 0.4.
        ValueAnimator animator = ValueAnimator.ofFloat(visibility(child), target);
        animator.setDuration(250);
        animator.setInterpolator(CubicBezierInterpolator.EASE_OUT_QUINT);
        animator.addUpdateListener(a -> apply(child, (float) a.getAnimatedValue()));
        animators.put(child, animator);
        animator.start();
    }

    private void apply(View child, float value) {
        visibilities.put(child, value);
        child.setAlpha(value);
        // Setting GONE at 0 drops the row from measure and layout; any fraction above 0 keeps it
        // VISIBLE.
        child.setVisibility(value <= 0f ? GONE : VISIBLE);
        // requestLayout moves the rows below, invalidateOutline re-clips to the new height, and
        // the listener lets the parent move whatever sits under the panel.
        requestLayout();
        invalidateOutline();
        invalidate();
        if (onAnimatedHeightChanged != null) onAnimatedHeightChanged.run();
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // rows stack by their animated heights
        float top = getPaddingTop();
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == GONE) continue;
            // Each row is placed at its full height, but the next one starts only fraction ×
            // height lower. A shrinking row is therefore overlapped by the row after it, which
            // draws later, and the outline clips the rest.
            child.layout(getPaddingLeft(), Math.round(top), getPaddingLeft() + child.getMeasuredWidth(), Math.round(top) + child.getMeasuredHeight());
            top += child.getMeasuredHeight() * visibility(child);
        }
        // Row positions can change without any change in size, so the outline is refreshed here as
        // well.
        invalidateOutline();
    }
}
