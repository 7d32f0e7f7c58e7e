/*
 * Keeps at most two page views: slot 0 for the current page and slot 1 for the incoming one, each
 * reused while the view type matches and moved only by translationX. A tab tap (through
 * scrollToPosition) or a horizontal drag in handleTouch binds the target into slot 1 with
 * startSwitch, and layoutPages slides both slots. When the slide completes, finishSwitch swaps the
 * slots and reports onItemSelected and onTabPageSelected. A cancelled slide or a short drag ends
 * with slot 1 hidden at rest, while setPosition jumps with no slide at all.
 */
package org.telegram.ui.Components;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.ui.ActionBar.Theme;

// Pages shown side by side: the adapter makes and binds each page's view, a horizontal swipe or
// a tab moves to the next one. The position may be set before the adapter.
public class ViewPagerFixed extends FrameLayout {

    public abstract static class Adapter {
        public abstract int getItemCount();

        public abstract View createView(int viewType);

        public abstract void bindView(View view, int position, int viewType);

        /**
         * A slot keeps its view only when the new position returns the same type.
         */
        public int getItemViewType(int position) {
            return 0;
        }

        /**
         * Label of the page's tab.
         */
        public CharSequence getItemTitle(int position) {
            return "";
        }
    }

    protected final Theme.ResourcesProvider resourcesProvider;
    /**
     * Stored even before an adapter exists, and clamped into range once one is set.
     */
    protected int currentPosition;
    // [0] the page shown, [1] the one coming in while swiping or switching
    private final View[] viewPages = new View[2];
    /**
     * The type each slot's view was created for, compared in page() to decide reuse.
     */
    private final int[] viewTypes = new int[2];
    private Adapter adapter;
    private TabsView tabsView;
    private boolean allowDisallowInterceptTouch = true;
    private ValueAnimator animator;
    /**
     * Position bound in slot 1 during a switch, or -1; layoutPages moves slot 1 only while it is
     * set.
     */
    private int nextPosition = -1;
    /**
     * startX and startY mark the down point; lastX is the latest drag x, used on release to decide
     * whether to commit.
     */
    private float startX, startY, lastX;
    /**
     * maybeDragging means a down was seen and a swipe may still start; dragging means the swipe
     * has passed the slop and is moving the pages.
     */
    private boolean dragging, maybeDragging;
    /**
     * Horizontal travel needed before a swipe starts, taken from the system configuration.
     */
    private final int touchSlop;

    public ViewPagerFixed(Context context) {
        this(context, null);
    }

    public ViewPagerFixed(Context context, Theme.ResourcesProvider resourcesProvider) {
        super(context);
        this.resourcesProvider = resourcesProvider;
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void setAdapter(Adapter adapter) {
        this.adapter = adapter;
        // Every child is dropped, so both slots start empty and page() creates fresh views.
        removeAllViews();
        viewPages[0] = viewPages[1] = null;
        if (adapter.getItemCount() > 0) {
            // Clamps a position set earlier: 5 with 3 pages becomes 2; with no pages slot 0 stays
            // null.
            currentPosition = Math.max(0, Math.min(currentPosition, adapter.getItemCount() - 1));
            viewPages[0] = page(0, currentPosition);
        }
        fillTabs(false);
    }

    private View page(int slot, int position) {
        int type = adapter.getItemViewType(position);
        // A view whose type differs is replaced by a new one from the adapter, and the old view
        // leaves the layout.
        View view = viewPages[slot] != null && viewTypes[slot] == type ? viewPages[slot] : adapter.createView(type);
        if (viewPages[slot] != null && viewPages[slot] != view) {
            removeView(viewPages[slot]);
        }
        // A view attached to another parent is detached before being added here.
        if (view.getParent() != this) {
            if (view.getParent() instanceof android.view.ViewGroup) {
                ((android.view.ViewGroup) view.getParent()).removeView(view);
            }
            addView(view, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.MATCH_PARENT));
        }
        viewTypes[slot] = type;
        // Binding happens on every call, reused view or not, before the page is shown at rest.
        adapter.bindView(view, position, type);
        view.setVisibility(VISIBLE);
        setTranslationX(view, 0);
        return view;
    }

    // Shows the page at once, without the page callbacks.
    public void setPosition(int position) {
        // Cancelling runs the end listener's cancelled branch, which hides slot 1 and clears
        // nextPosition before the jump.
        if (animator != null) animator.cancel();
        if (adapter == null) {
            // setAdapter picks up this stored position later.
            currentPosition = position;
            return;
        }
        // Out-of-range positions are ignored.
        if (position < 0 || position >= adapter.getItemCount()) return;
        int old = currentPosition;
        View oldPage = viewPages[0];
        currentPosition = position;
        if (viewPages[1] != null) {
            viewPages[1].setVisibility(GONE);
        }
        // For the same position with a page already shown, this only hides slot 1 and resyncs the
        // tab.
        if (old != position || viewPages[0] == null) {
            // The old view is dropped, so page() makes a new one, unless slot 1 holds a view and
            // the type matches; in that case page() rebinds it in place.
            if (oldPage != null && (viewPages[1] == null || viewTypes[0] != adapter.getItemViewType(position))) {
                removeView(oldPage);
                viewPages[0] = null;
            }
            viewPages[0] = page(0, position);
            // Only onItemSelected is reported here; onTabPageSelected is not.
            onItemSelected(viewPages[0], oldPage, position, old);
        }
        if (tabsView != null) tabsView.select(position, false);
    }

    public int getCurrentPosition() {
        return currentPosition;
    }

    public View getCurrentView() {
        return viewPages[0];
    }

    public View[] getViewPages() {
        return viewPages;
    }

    public void setAllowDisallowInterceptTouch(boolean allow) {
        allowDisallowInterceptTouch = allow;
    }

    /**
     * Maps pager state onto RecyclerView's scroll constants: a finger drag is DRAGGING and a
     * running slide is SETTLING.
     */
    public int getScrollState() {
        return dragging ? RecyclerView.SCROLL_STATE_DRAGGING : animator != null ? RecyclerView.SCROLL_STATE_SETTLING : RecyclerView.SCROLL_STATE_IDLE;
    }

    // The strip of tabs, one per page by the adapter's titles.
    public TabsView createTabsView(boolean hasStableIds, int selectorType) {
        // Replaces any earlier strip; only the latest one receives selection updates.
        tabsView = new TabsView(getContext(), this);
        fillTabs(false);
        return tabsView;
    }

    public void fillTabs(boolean animated) {
        if (tabsView != null && adapter != null) {
            // Rebuilds every tab from the adapter, so call it after the page count or titles
            // change.
            tabsView.fill(adapter);
            tabsView.select(currentPosition, animated);
        }
    }

    // Moves to the page with the slide, then reports it as selected.
    public void scrollToPosition(int position) {
        // Ignored with no adapter, for the current page, or for a position out of range.
        if (adapter == null || position == currentPosition || position < 0 || position >= adapter.getItemCount()) return;
        if (animator != null) animator.cancel();
        startSwitch(position);
        // A later page moves the current one left (-1) while the new one enters from the right.
        animateTo(position > currentPosition ? -1 : 1, true);
    }

    private void startSwitch(int position) {
        nextPosition = position;
        viewPages[1] = page(1, position);
    }

    // direction: -1 the next page comes from the right, 1 from the left; 0 returns.
    private void animateTo(int direction, boolean manual) {
        // The slide starts wherever a drag left slot 0: with width 1000, a release at -400 and
        // direction -1, slot 0 goes from -400 to -1000 and slot 1 from 600 to 0.
        final float width = getAvailableTranslationX();
        final float from = viewPages[0].getTranslationX();
        final float to = direction * width;
        // The animator runs from 0 to 1 and the translation is interpolated between the captured
        // ends, so a slide begun mid-drag continues without a jump.
        animator = ValueAnimator.ofFloat(0, 1);
        animator.setDuration(220);
        animator.setInterpolator(CubicBezierInterpolator.EASE_OUT_QUINT);
        animator.addUpdateListener(a -> {
            layoutPages(from + (to - from) * (float) a.getAnimatedValue());
            onTabAnimationUpdate(manual);
        });
        animator.addListener(new AnimatorListenerAdapter() {
            // cancel() sets this and then also fires onAnimationEnd, so a cancelled slide never
            // commits.
            boolean cancelled;

            @Override
            public void onAnimationCancel(Animator animation) {
                cancelled = true;
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                animator = null;
                if (direction != 0 && !cancelled) {
                    finishSwitch();
                } else if (viewPages[1] != null) {
                    // Puts slot 0 back at 0 and slot 1 one width off to the side before hiding it.
                    layoutPages(0);
                    viewPages[1].setVisibility(GONE);
                    nextPosition = -1;
                }
                onTabAnimationUpdate(manual);
            }
        });
        animator.start();
    }

    private void layoutPages(float translation) {
        if (viewPages[0] != null) setTranslationX(viewPages[0], translation);
        if (viewPages[1] != null && nextPosition >= 0) {
            float width = getAvailableTranslationX();
            // Slot 1 sits one width beyond slot 0, on the right for a later page and on the left
            // for an earlier one.
            setTranslationX(viewPages[1], translation + (nextPosition > currentPosition ? width : -width));
        }
    }

    private void finishSwitch() {
        int old = currentPosition;
        View oldPage = viewPages[0];
        View page = viewPages[1];
        int type = viewTypes[1];
        // Slots swap together with their types, so the old page waits hidden in slot 1 and can be
        // reused by the next switch if its type matches.
        viewPages[1] = oldPage;
        viewTypes[1] = viewTypes[0];
        viewPages[0] = page;
        viewTypes[0] = type;
        currentPosition = nextPosition;
        nextPosition = -1;
        setTranslationX(page, 0);
        if (oldPage != null) oldPage.setVisibility(GONE);
        if (tabsView != null) tabsView.select(currentPosition, true);
        onItemSelected(page, oldPage, currentPosition, old);
        onTabPageSelected(currentPosition);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Once handleTouch starts a drag it returns true, taking the gesture from the child page.
        return handleTouch(ev, true) || super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // Claiming the events while maybeDragging keeps the gesture coming after a down that no
        // child consumed.
        return handleTouch(ev, false) || maybeDragging;
    }

    private boolean handleTouch(MotionEvent ev, boolean intercepting) {
        // No swiping with fewer than two pages, or while a slide is running.
        if (adapter == null || adapter.getItemCount() < 2 || animator != null) return false;
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                startX = lastX = ev.getX();
                startY = ev.getY();
                maybeDragging = true;
                dragging = false;
                return false;
            case MotionEvent.ACTION_MOVE:
                float dx = ev.getX() - startX;
                // A swipe starts only when horizontal travel beats both the slop and the vertical
                // travel: dx -30 and dy 10 with a slop of 16 heads to the next page.
                if (!dragging && maybeDragging && Math.abs(dx) > touchSlop && Math.abs(dx) > Math.abs(ev.getY() - startY)) {
                    int target = currentPosition + (dx < 0 ? 1 : -1);
                    // A swipe past the first or last page is refused for the rest of the gesture.
                    if (target < 0 || target >= adapter.getItemCount()) {
                        maybeDragging = false;
                        return false;
                    }
                    dragging = true;
                    if (allowDisallowInterceptTouch && getParent() != null) {
                        // Stops parents from taking the swipe, unless turned off with
                        // setAllowDisallowInterceptTouch.
                        getParent().requestDisallowInterceptTouchEvent(true);
                    }
                    startSwitch(target);
                }
                if (dragging) {
                    lastX = ev.getX();
                    float width = getAvailableTranslationX();
                    // The offset is clamped to one width and to the target's side, so the pages
                    // can't be pulled the other way.
                    float t = Math.max(-width, Math.min(width, lastX - startX));
                    if (nextPosition > currentPosition) t = Math.min(0, t); else t = Math.max(0, t);
                    layoutPages(t);
                    onTabAnimationUpdate(true);
                    return true;
                }
                return false;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                maybeDragging = false;
                if (dragging) {
                    dragging = false;
                    float moved = Math.abs(lastX - startX);
                    // Commits only on UP past a third of the width, such as 350 of 1000; CANCEL or
                    // a shorter drag slides back.
                    boolean commit = ev.getActionMasked() == MotionEvent.ACTION_UP && moved > getAvailableTranslationX() / 3f;
                    animateTo(commit ? (nextPosition > currentPosition ? -1 : 1) : 0, true);
                    return true;
                }
                return false;
        }
        return false;
    }

    protected void onTabPageSelected(int position) {
    }

    protected void onTabAnimationUpdate(boolean manual) {
    }

    protected void onItemSelected(View currentPage, View oldPage, int newPosition, int oldPosition) {
    }

    // The distance a page moves to leave.
    protected float getAvailableTranslationX() {
        // At least 1, so an unmeasured pager still has a nonzero slide distance.
        return Math.max(1, getMeasuredWidth());
    }

    /**
     * Every page move goes through here, so a subclass can change how pages are moved.
     */
    protected void setTranslationX(View child, float translationX) {
        child.setTranslationX(translationX);
    }

    // Space around the tabs' labels, in dp.
    public int tabMarginDp() {
        // Used as each tab label's left and right padding.
        return 16;
    }

    // The pager's tabs: a label per page; a tap moves to that page.
    public static class TabsView extends LinearLayout {
        private final ViewPagerFixed pager;
        private int textKey = Theme.key_windowBackgroundWhiteGrayText, selectedTextKey = Theme.key_windowBackgroundWhiteBlackText;
        /**
         * -1 until a tab is selected; fill() applies it again after rebuilding.
         */
        private int selected = -1;

        public TabsView(Context context, ViewPagerFixed pager) {
            super(context);
            this.pager = pager;
            setOrientation(HORIZONTAL);
            setGravity(Gravity.CENTER_VERTICAL);
        }

        // The keys of the label colour, the selected label's, the indicator's, the selector's and
        // the background's.
        public void setColors(int textKey, int selectedTextKey, int indicatorKey, int selectorKey, int backgroundKey) {
            this.textKey = textKey;
            this.selectedTextKey = selectedTextKey;
            // Recolours the labels at once with the new keys.
            select(selected, false);
        }

        void fill(Adapter adapter) {
            removeAllViews();
            for (int i = 0; i < adapter.getItemCount(); i++) {
                final int position = i;
                TextView tab = new TextView(getContext());
                tab.setText(adapter.getItemTitle(i));
                tab.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
                tab.setTypeface(AndroidUtilities.bold());
                tab.setSingleLine();
                tab.setEllipsize(TextUtils.TruncateAt.END);
                tab.setGravity(Gravity.CENTER);
                int margin = AndroidUtilities.dp(pager.tabMarginDp());
                tab.setPadding(margin, 0, margin, 0);
                tab.setOnClickListener(v -> pager.scrollToPosition(position));
                // Every tab gets weight 1, so the tabs share the width equally.
                addView(tab, new LayoutParams(0, LayoutParams.MATCH_PARENT, 1f));
            }
            // Carries the selection across the rebuild.
            int keep = selected;
            selected = -1;
            select(keep, false);
        }

        void select(int position, boolean animated) {
            // Only colours change: the selected label gets selectedTextKey and the others get
            // textKey, so a position out of range leaves every label unselected.
            selected = position;
            for (int i = 0; i < getChildCount(); i++) {
                ((TextView) getChildAt(i)).setTextColor(Theme.getColor(i == position ? selectedTextKey : textKey, pager.resourcesProvider));
            }
        }
    }
}
