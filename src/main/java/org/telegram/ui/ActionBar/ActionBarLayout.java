/*
 * Keeps a stack of fragments and attaches only the top one's view, rebuilding containerView
 * through showLastFragment after each push or pop. presentFragment lets the delegate veto, creates
 * the fragment, pauses the old top, pushes the new one and shows it, and can also drop the one
 * below. finishFragment and removeAllFragments mirror this by destroying fragments and detaching
 * them from the layout. Each fragment's view is wrapped once in a FragmentContainer, cached on the
 * fragment, that places its action bar above the content. WalletPluginFreeze.enterIfWallet on each
 * push is matched by a leave on every way out of the stack. When the stack empties through
 * finishFragment, the activity finishes.
 */
package org.telegram.ui.ActionBar;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

import org.telegram.ui.Components.LayoutHelper;

// The navigation layout: fragments stacked one over another, the last one shown.
public class ActionBarLayout extends FrameLayout implements INavigationLayout {

    private final Activity parentActivity;
    /**
     * Ordered bottom to top, with the last element shown and resumed. getFragmentStack returns
     * this live list.
     */
    private final ArrayList<BaseFragment> fragmentsStack = new ArrayList<>();
    private final FrameLayout containerView;
    /**
     * Added after containerView, so its children draw above every fragment.
     */
    private final FrameLayout overlayContainerView;
    private INavigationLayoutDelegate delegate;

    public ActionBarLayout(Activity activity) {
        super(activity);
        parentActivity = activity;
        containerView = new FrameLayout(activity);
        addView(containerView, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.MATCH_PARENT));
        overlayContainerView = new FrameLayout(activity);
        addView(overlayContainerView, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.MATCH_PARENT));
    }

    @Override
    public boolean presentFragment(NavigationParams params) {
        BaseFragment fragment = params.fragment;
        // The delegate's veto comes before anything changes, so a refusal leaves the stack and the
        // views untouched.
        if (delegate != null && !delegate.needPresentFragment(this, params)) {
            return false;
        }
        // The parent is set before onFragmentCreate so that creation can reach the layout. If
        // creation fails it is unset again, and nothing is pushed.
        fragment.setParentLayout(this);
        if (!fragment.onFragmentCreate()) {
            fragment.setParentLayout(null);
            return false;
        }
        BaseFragment previous = getLastFragment();
        if (previous != null) {
            previous.onPause();
        }
        fragmentsStack.add(fragment);
        org.telegram.ui.Wallet.WalletPluginFreeze.enterIfWallet(fragment);
        showLastFragment();
        // With removeLast, the old top leaves only after the new one is shown: [A,B] becomes
        // [A,B,C] and then [A,C]. B was already paused above, so here it is only destroyed.
        if (params.removeLast && previous != null) {
            fragmentsStack.remove(previous);
            previous.isFinished = true;
            previous.onFragmentDestroy();
            org.telegram.ui.Wallet.WalletPluginFreeze.leave(previous);
        }
        // A fragment with an open animation of its own runs it and reports its end; others end at once.
        if (fragment.onCustomTransitionAnimation(true, () -> fragment.onTransitionAnimationEnd(true, false)) == null) {
            fragment.onTransitionAnimationEnd(true, false);
        }
        return true;
    }

    /**
     * Builds the fragment's views on the first call, caching them in fragment.fragmentView and
     * fragment.container. Later calls reuse them.
     */
    private View containerFor(BaseFragment fragment) {
        if (fragment.fragmentView == null) {
            Context context = getContext();
            // The bar is created before createView, so createView can already use
            // fragment.actionBar.
            if (fragment.actionBar == null) {
                fragment.actionBar = fragment.createActionBar(context);
            }
            fragment.fragmentView = fragment.createView(context);
        }
        View view = fragment.fragmentView;
        // addView throws if a child still has another parent, so the view is first taken out of
        // any parent other than its own container.
        if (view.getParent() instanceof ViewGroup && view.getParent() != fragment.container) {
            ((ViewGroup) view.getParent()).removeView(view);
        }
        if (fragment.container == null) {
            FragmentContainer container = new FragmentContainer(getContext());
            if (!fragment.hasOwnBackground) {
                container.setBackgroundColor(Theme.getColor(Theme.key_windowBackgroundWhite));
            }
            container.addView(view, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.MATCH_PARENT));
            // Added after the content, so the bar draws on top. When addToContainer is false, the
            // fragment places its bar itself.
            if (fragment.actionBar != null && fragment.actionBar.addToContainer) {
                container.actionBar = fragment.actionBar;
                container.addView(fragment.actionBar, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT));
            }
            fragment.container = container;
        }
        return fragment.container;
    }

    // The action bar at the top and the fragment's views below it, whatever their order among the
    // children (a fragment may bring its bar to the front).
    private static class FragmentContainer extends FrameLayout {

        ActionBar actionBar;

        FragmentContainer(Context context) {
            super(context);
        }

        private int barHeight() {
            // The bar counts only while it is this container's child and not GONE. Otherwise the
            // content gets the full height.
            return actionBar != null && actionBar.getParent() == this && actionBar.getVisibility() != GONE ? actionBar.getMeasuredHeight() : 0;
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            int width = MeasureSpec.getSize(widthMeasureSpec);
            int height = MeasureSpec.getSize(heightMeasureSpec);
            if (actionBar != null && actionBar.getParent() == this) {
                // The bar is measured with the parent's specs, so its own onMeasure sets its
                // height.
                measureChild(actionBar, widthMeasureSpec, heightMeasureSpec);
            }
            // For example, a height of 2000 with a 168 px bar leaves 1832 for the content. max
            // keeps it from going negative.
            int below = Math.max(0, height - barHeight());
            for (int i = 0; i < getChildCount(); i++) {
                View child = getChildAt(i);
                if (child != actionBar && child.getVisibility() != GONE) {
                    child.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(below, MeasureSpec.EXACTLY));
                }
            }
            setMeasuredDimension(width, height);
        }

        @Override
        protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
            int barHeight = barHeight();
            for (int i = 0; i < getChildCount(); i++) {
                View child = getChildAt(i);
                if (child == actionBar) {
                    child.layout(0, 0, child.getMeasuredWidth(), barHeight);
                } else if (child.getVisibility() != GONE) {
                    // Every other visible child starts just below the bar.
                    child.layout(0, barHeight, child.getMeasuredWidth(), barHeight + child.getMeasuredHeight());
                }
            }
        }
    }

    private void showLastFragment() {
        // Everything is removed first, so only one fragment's view is ever attached.
        containerView.removeAllViews();
        BaseFragment fragment = getLastFragment();
        if (fragment == null) {
            return;
        }
        containerView.addView(containerFor(fragment), LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.MATCH_PARENT));
        fragment.onResume();
    }

    @Override
    public void finishFragment(BaseFragment fragment) {
        int index = fragmentsStack.indexOf(fragment);
        if (index < 0) {
            return;
        }
        // Only removing the top fragment pauses it and changes what is shown. Removing one lower
        // down leaves the screen as it is.
        boolean wasLast = index == fragmentsStack.size() - 1;
        if (wasLast) {
            fragment.onPause();
        }
        fragmentsStack.remove(index);
        fragment.isFinished = true;
        fragment.onFragmentDestroy();
        org.telegram.ui.Wallet.WalletPluginFreeze.leave(fragment);
        fragment.setParentLayout(null);
        if (wasLast) {
            showLastFragment();
        }
        // Finishing the only fragment, for example, closes the activity.
        if (fragmentsStack.isEmpty()) {
            parentActivity.finish();
        }
    }

    @Override
    public boolean onBackPressed() {
        BaseFragment fragment = getLastFragment();
        if (fragment == null) {
            return false;
        }
        // A fragment returning false has used the back press itself, so the press counts as
        // handled.
        if (!fragment.onBackPressed()) {
            return true;
        }
        // The last fragment is never closed by back. Returning false leaves the press to the
        // caller.
        if (fragmentsStack.size() <= 1) {
            return false;
        }
        finishFragment(fragment);
        return true;
    }

    @Override
    public void onResume() {
        BaseFragment fragment = getLastFragment();
        if (fragment != null) {
            fragment.onResume();
        }
    }

    @Override
    public void onPause() {
        BaseFragment fragment = getLastFragment();
        if (fragment != null) {
            fragment.onPause();
        }
    }

    @Override
    public void setDelegate(INavigationLayoutDelegate delegate) {
        this.delegate = delegate;
    }

    // Closes every fragment, as when the app switches to another account.
    public void removeAllFragments() {
        // Pops from the top down and pauses each fragment before destroying it. Unlike
        // finishFragment, it does not finish the activity.
        while (!fragmentsStack.isEmpty()) {
            BaseFragment fragment = fragmentsStack.remove(fragmentsStack.size() - 1);
            fragment.onPause();
            fragment.isFinished = true;
            fragment.onFragmentDestroy();
            org.telegram.ui.Wallet.WalletPluginFreeze.leave(fragment);
            fragment.setParentLayout(null);
        }
        containerView.removeAllViews();
    }

    @Override
    public List<BaseFragment> getFragmentStack() {
        return fragmentsStack;
    }

    @Override
    public Activity getParentActivity() {
        return parentActivity;
    }

    @Override
    public FrameLayout getOverlayContainerView() {
        return overlayContainerView;
    }

    @Override
    public boolean isTransitionAnimationInProgress() {
        // Fragments switch without animation here, so no transition is ever running.
        return false;
    }
}
