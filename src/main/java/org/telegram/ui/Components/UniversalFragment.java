/*
 * Builds a list screen whose rows, taps and long presses come from the subclass's fillItems,
 * onClick and onLongClick, all routed through one UniversalRecyclerView. createActionBar and
 * createView each ask useSimpleActionBar, so a subclass must give the same answer to both. True
 * drops the stock bar and builds a SimpleActionBar with glass over the list, with its menu overlay
 * hung in the navigation layout. Back goes to that bar first, and destroying the screen detaches
 * the overlay again.
 */
package org.telegram.ui.Components;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.R;
import org.telegram.ui.ActionBar.ActionBar;
import org.telegram.ui.ActionBar.BaseFragment;
import org.telegram.ui.ActionBar.SimpleActionBar;
import org.telegram.ui.ActionBar.SimpleActionBarMenuOverlay;
import org.telegram.ui.ActionBar.Theme;
import org.telegram.utils.glass.BaseFragmentSimpleGlass;
import org.telegram.utils.glass.GlassEngine;

import java.util.ArrayList;

// A screen that is one list of UItems under an action bar with a back button and a title. A
// screen that asks for the simple action bar gets it over its list, with glass buttons, its menus
// opening in an overlay of the navigation layout.
public abstract class UniversalFragment extends BaseFragment {

    public UniversalRecyclerView listView;
    public SimpleActionBar simpleActionBar;
    public BaseFragmentSimpleGlass simpleGlass;
    private SimpleActionBarMenuOverlay menuOverlay;

    @Override
    public ActionBar createActionBar(Context context) {
        // Returning null leaves actionBar unset, so createView skips its setup and builds the
        // simple bar instead.
        return useSimpleActionBar() ? null : super.createActionBar(context);
    }

    @Override
    public View createView(Context context) {
        // One handler serves whichever bar is built: id -1 closes the screen and any other id does
        // nothing here.
        ActionBar.ActionBarMenuOnItemClick onItemClick = new ActionBar.ActionBarMenuOnItemClick() {
            @Override
            public void onItemClick(int id) {
                if (id == -1) {
                    finishFragment();
                }
            }
        };
        if (actionBar != null) {
            actionBar.setBackButtonImage(R.drawable.ic_ab_back);
            actionBar.setTitle(getTitle());
            actionBar.setActionBarMenuOnItemClick(onItemClick);
        }

        FrameLayout frameLayout = new FrameLayout(context);
        frameLayout.setBackgroundColor(Theme.getColor(Theme.key_windowBackgroundGray));
        // The method references are bound at this point, so the list reaches the subclass's
        // overrides for rows, taps and long presses.
        listView = new UniversalRecyclerView(this, this::fillItems, this::onClick, this::onLongClick);
        frameLayout.addView(listView, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.MATCH_PARENT));
        fragmentView = frameLayout;
        if (isSupportEdgeToEdge()) {
            // Insets reach onInsetsInternal only when the fragment supports edge-to-edge drawing.
            androidx.core.view.ViewCompat.setOnApplyWindowInsetsListener(frameLayout, this::onInsetsInternal);
        }

        if (useSimpleActionBar()) {
            simpleActionBar = new SimpleActionBar(context, null);
            simpleActionBar.setBackButtonImage(R.drawable.ic_ab_back);
            simpleActionBar.setTitle(getTitle());
            simpleActionBar.setActionBarMenuOnItemClick(onItemClick);
            menuOverlay = new SimpleActionBarMenuOverlay(context);
            // The overlay is attached only when a navigation layout exists, and onFragmentDestroy
            // removes it again.
            if (parentLayout != null) {
                parentLayout.getOverlayContainerView().addView(menuOverlay, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.MATCH_PARENT));
            }
            simpleActionBar.setMenuOverlayProvider(() -> menuOverlay);

            // Glass uses the same gray as the frame's background, so the backdrop behind the bar
            // matches the screen.
            BaseFragmentSimpleGlass glass = simpleGlass = new BaseFragmentSimpleGlass(new GlassEngine(frameLayout), () -> Theme.getColor(Theme.key_windowBackgroundGray));
            RecyclerListView glassListView = getListViewForSimpleGlass();
            if (glassListView != null) {
                // With a list, glass captures the scrolled rows behind the bar; without one it
                // works from the frame alone.
                glass.setViews(frameLayout, glassListView, simpleActionBar, null);
                // The list runs under the bar, its first row starting below it.
                BaseFragmentSimpleGlass.setListViewParams(glassListView, ActionBar.getCurrentActionBarHeight() + AndroidUtilities.dp(6), 0, 0, 0);
            } else {
                glass.setViews(frameLayout, simpleActionBar, null);
            }
            simpleActionBar.setBackground(glass.createActionBarFadeDrawable(simpleActionBar));
        }
        return fragmentView;
    }

    // The simple action bar handles Back first: it closes its menu or its search.
    @Override
    public boolean onBackPressed() {
        // If the bar consumed Back, the base handling is skipped and the screen stays open.
        return (simpleActionBar == null || !simpleActionBar.onBackPressed()) && super.onBackPressed();
    }

    @Override
    public void onFragmentDestroy() {
        super.onFragmentDestroy();
        if (menuOverlay != null) {
            // The overlay sits in the navigation layout's container, not in fragmentView, so it
            // has to be removed here or it would outlive the screen.
            AndroidUtilities.removeFromParent(menuOverlay);
        }
    }

    /**
     * Override to return true for the simple bar.
     */
    public boolean useSimpleActionBar() {
        return false;
    }

    // The list that glass captures behind the simple action bar, or null for none.
    public RecyclerListView getListViewForSimpleGlass() {
        return null;
    }

    /**
     * Set as the title of whichever bar is built.
     */
    public abstract CharSequence getTitle();

    /**
     * Passed to the list's adapter as its source of rows, added to items in display order.
     */
    public abstract void fillItems(ArrayList<UItem> items, UniversalAdapter adapter);

    public abstract void onClick(UItem item, View view, int position, float x, float y);

    /**
     * Returning true marks the long press as handled.
     */
    public abstract boolean onLongClick(UItem item, View view, int position, float x, float y);
}
