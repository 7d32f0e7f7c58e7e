/*
 * Abstracts the container that keeps a stack of BaseFragment screens. Fragments ask it to present
 * or finish screens, and it receives back presses, resume and pause. The last element of the stack
 * list is the screen on top.
 */
package org.telegram.ui.ActionBar;

import android.app.Activity;
import android.widget.FrameLayout;

import java.util.List;

public interface INavigationLayout {

    boolean presentFragment(NavigationParams params);

    default boolean presentFragment(BaseFragment fragment) {
        // A bare fragment is wrapped in NavigationParams with removeLast left at Java's default,
        // false.
        return presentFragment(new NavigationParams(fragment));
    }

    void finishFragment(BaseFragment fragment);

    List<BaseFragment> getFragmentStack();

    default BaseFragment getLastFragment() {
        List<BaseFragment> stack = getFragmentStack();
        // The top of the stack is the list's last element; an empty stack gives null rather than
        // throwing.
        return stack.isEmpty() ? null : stack.get(stack.size() - 1);
    }

    Activity getParentActivity();

    FrameLayout getOverlayContainerView();

    boolean isTransitionAnimationInProgress();

    boolean onBackPressed();

    void onResume();

    void onPause();

    void setDelegate(INavigationLayoutDelegate delegate);

    interface INavigationLayoutDelegate {
        // False keeps the fragment from being presented.
        boolean needPresentFragment(INavigationLayout layout, NavigationParams params);
    }

    class NavigationParams {
        public BaseFragment fragment;
        /**
         * Set by BaseFragment.presentFragment(fragment, removeLast); it stays false unless set.
         */
        public boolean removeLast;

        public NavigationParams(BaseFragment fragment) {
            this.fragment = fragment;
        }
    }
}
