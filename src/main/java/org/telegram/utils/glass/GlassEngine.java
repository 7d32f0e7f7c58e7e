/*
 * Runs a per-frame cycle for glass on one screen. The constructor hooks onPreDraw into the root's
 * view tree and re-hooks it on each attach. registerDrawable pairs each drawable, weakly, with the
 * view it draws in. addScrolledView sums scroll deltas into shared offsets. Before each frame,
 * onPreDraw collects the root-relative areas of the shown glass, compares them with the previous
 * frame's, reports the flags to the invalidation listener, and redraws every registered view when
 * the areas changed. The scratch arrays and rects are reused by every call.
 */
package org.telegram.utils.glass;

import android.graphics.Rect;
import android.graphics.RectF;
import android.view.View;
import android.view.ViewTreeObserver;

import androidx.recyclerview.widget.RecyclerView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Map;
import java.util.WeakHashMap;

import org.telegram.messenger.Utilities;
import org.telegram.utils.glass.positions.GlassPositionsArray;
import org.telegram.utils.glass.positions.GlassPositionsMerger;
import org.telegram.utils.glass.source.GlassSourceColor;

/**
 * Keeps one screen's glass drawables and the views they are drawn in. Before each frame it works
 * out where, in the capture root, the visible glass lies, tells each drawable where its view
 * sits in the root (its source offset), and asks its listener to capture: flag 1 for content that
 * may have changed, 2 for moved glass, 4 for the first pass.
 */
public class GlassEngine implements ViewTreeObserver.OnPreDrawListener {

    /**
     * Supplies the colour that addColorSource reads once.
     */
    public interface ThemedColorDelegate {
        int getThemedColor();
    }

    /**
     * One instance shared by every engine, with blur and liquid glass both on. Nothing here
     * replaces it.
     */
    private static final GlassSettings currentGlassSettings = new GlassSettings(true, true);

    public static GlassSettings getCurrentGlassSettings() {
        return currentGlassSettings;
    }

    private final View rootView;
    /**
     * The keys are weak and the values are WeakReferences, so the engine keeps neither a drawable
     * nor its view alive. An entry disappears once its drawable is collected.
     */
    private final WeakHashMap<GlassDrawable, WeakReference<View>> drawables = new WeakHashMap<>();
    private Utilities.Callback<Integer> invalidationListener;
    private GlassPositionsMerger positionsMerger;
    private int scrollOffsetX, scrollOffsetY;
    private boolean scrolling;
    private boolean firstPass = true;
    private final GlassPositionsArray lastPositions = new GlassPositionsArray();
    private final int[] rootLocation = new int[2], viewLocation = new int[2];
    private final Rect rect = new Rect();
    private final RectF rectF = new RectF();

    public GlassEngine(View rootView) {
        this.rootView = rootView;
        rootView.getViewTreeObserver().addOnPreDrawListener(this);
        rootView.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(View v) {
                // Removing first keeps the engine from being registered twice when the observer
                // already holds it.
                v.getViewTreeObserver().removeOnPreDrawListener(GlassEngine.this);
                v.getViewTreeObserver().addOnPreDrawListener(GlassEngine.this);
            }

            @Override
            public void onViewDetachedFromWindow(View v) {
                // No per-frame work runs while the root is detached.
                v.getViewTreeObserver().removeOnPreDrawListener(GlassEngine.this);
            }
        });
    }

    public void setGlassInvalidationListener(Utilities.Callback<Integer> listener) {
        invalidationListener = listener;
    }

    public void setPositionsMerger(GlassPositionsMerger merger) {
        positionsMerger = merger;
    }

    public void addColorSource(GlassSourceColor source, ThemedColorDelegate delegate) {
        // The colour is copied once, so later theme changes are not followed here.
        source.setColor(delegate.getThemedColor());
    }

    public void registerDrawable(View view, GlassDrawable drawable) {
        drawables.put(drawable, new WeakReference<>(view));
        // Invalidating schedules a frame, so the next onPreDraw sees the new drawable.
        view.invalidate();
    }

    // A view whose content moves under the glass; its scrolling is followed.
    public void addScrolledView(View view) {
        if (view instanceof RecyclerView) {
            ((RecyclerView) view).addOnScrollListener(new RecyclerView.OnScrollListener() {
                @Override
                public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                    // Any non-idle state, such as dragging or settling, counts as scrolling.
                    scrolling = newState != RecyclerView.SCROLL_STATE_IDLE;
                }

                @Override
                public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                    // The deltas accumulate. Scrolling 30 and then -10 leaves 20. Several scrolled
                    // views all add into the same totals.
                    scrollOffsetX += dx;
                    scrollOffsetY += dy;
                }
            });
        } else {
            // A View holds a single scroll-change listener, so this replaces any the view had. A
            // move from y 40 to 100 adds 60.
            view.setOnScrollChangeListener((v, x, y, oldX, oldY) -> {
                scrollOffsetX += x - oldX;
                scrollOffsetY += y - oldY;
            });
        }
    }

    public int getScrollOffsetX() {
        return scrollOffsetX;
    }

    public int getScrollOffsetY() {
        return scrollOffsetY;
    }

    // True while the content is being scrolled.
    public boolean hasScrollEdges() {
        // Only the RecyclerView branch of addScrolledView ever sets this.
        return scrolling;
    }

    // Where a view's top left lies in the capture root, or false when either is not in a window.
    public boolean getViewOffset(View view, int[] out) {
        // Window locations mean nothing for a view that is not attached.
        if (!view.isAttachedToWindow() || !rootView.isAttachedToWindow()) {
            return false;
        }
        rootView.getLocationInWindow(rootLocation);
        view.getLocationInWindow(viewLocation);
        // Example: the root is at (0,200) and the view at (16,260), giving (16,60).
        out[0] = viewLocation[0] - rootLocation[0];
        out[1] = viewLocation[1] - rootLocation[1];
        return true;
    }

    // The areas of the visible glass that shows captured content, in the root's coordinates,
    // joined by the positions merger.
    public GlassPositionsArray getAllVisibleDrawablesWithDisplayListPositionsMerged() {
        GlassPositionsArray positions = new GlassPositionsArray();
        int[] offset = new int[2];
        // Iterating a copy keeps the loop apart from changes to the map while it runs.
        for (Map.Entry<GlassDrawable, WeakReference<View>> entry : new ArrayList<>(drawables.entrySet())) {
            GlassDrawable drawable = entry.getKey();
            View view = entry.getValue().get();
            // Cleared references, hidden views and detached views are skipped, and get no new
            // source offset.
            if (drawable == null || view == null || !view.isShown() || !getViewOffset(view, offset)) {
                continue;
            }
            // The offset is set before the display-list check, so every shown drawable learns
            // where it sits, even one that adds no area.
            drawable.setSourceOffset(offset[0], offset[1]);
            if (!drawable.shouldHaveDisplayList()) {
                continue;
            }
            if (!drawable.hasDisplayList()) {
                drawable.buildDisplayList();
            }
            // Reserved bounds take priority. The rect is in the view's coordinates and is then
            // shifted into the root's: bounds (0,0,100,40) at offset (16,60) become
            // (16,60,116,100).
            if (!drawable.getReservedBounds(rect)) {
                drawable.getBoundsWithPaddingInset(rect);
            }
            rectF.set(rect);
            rectF.offset(offset[0], offset[1]);
            // add copies the rect, so reusing rectF is harmless.
            positions.add(rectF);
        }
        if (positionsMerger != null) {
            // With no merger, every area stays separate.
            positionsMerger.merge(positions);
        }
        return positions;
    }

    /**
     * Compares the areas exactly and in order, so the same rects in another order count as moved.
     */
    private boolean samePositions(GlassPositionsArray positions) {
        if (positions.size() != lastPositions.size()) {
            return false;
        }
        for (int i = 0; i < positions.size(); i++) {
            if (!positions.get(i).equals(lastPositions.get(i))) {
                return false;
            }
        }
        return true;
    }

    @Override
    public boolean onPreDraw() {
        GlassPositionsArray positions = getAllVisibleDrawablesWithDisplayListPositionsMerged();
        boolean moved = !samePositions(positions);
        if (moved) {
            // This replaces the stored areas with copies of this frame's.
            while (lastPositions.size() > 0) {
                lastPositions.remove(0);
            }
            for (int i = 0; i < positions.size(); i++) {
                lastPositions.add(positions.get(i));
            }
        }
        // Flag 1 is always set. The first frame with glass reports 1|2|4 = 7, and an unchanged
        // later frame reports 1.
        int flags = 1 | (moved ? 2 : 0) | (firstPass ? 4 : 0);
        // This is cleared even when no listener is set, so flag 4 is reported at most once.
        firstPass = false;
        if (invalidationListener != null) {
            invalidationListener.run(flags);
        }
        if (moved) {
            // The glass was drawn before its capture moved with it: draw it again.
            for (WeakReference<View> ref : new ArrayList<>(drawables.values())) {
                View view = ref.get();
                if (view != null) {
                    view.invalidate();
                }
            }
        }
        // Returning true lets the frame proceed.
        return true;
    }
}
