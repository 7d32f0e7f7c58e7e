/*
 * Builds a popup of options step by step and shows it in a full-screen Dialog. The builder methods
 * return this and add items, gaps and views to one ActionBarPopupWindowLayout. show wraps that
 * layout in a FrameLayout host placed under the anchor, dims the screen, and swaps the anchor's
 * background until the dialog is dismissed. Pages made by makeSwipeback are separate builders
 * whose layouts openSwipeback puts into the host in place of the main list, and closeSwipeback
 * takes them out again. Tapping an item runs its action and closes the dialog, unless that action
 * opened a page.
 */
package org.telegram.ui.Components;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.ui.ActionBar.ActionBarMenuSubItem;
import org.telegram.ui.ActionBar.ActionBarPopupWindow;
import org.telegram.ui.ActionBar.BaseFragment;
import org.telegram.ui.ActionBar.Theme;

// Popup menus of options.
public class ItemOptions {

    // Colours every gap between groups of options in the popup.
    public static void setGapBackgroundColor(ViewGroup popup, int color) {
        for (int i = 0; i < popup.getChildCount(); i++) {
            View child = popup.getChildAt(i);
            if (child instanceof ActionBarPopupWindow.GapView) {
                ((ActionBarPopupWindow.GapView) child).setColor(color);
            } else if (child instanceof ViewGroup) {
                // Recursing reaches gaps at any depth; a GapView's own children are not searched.
                setGapBackgroundColor((ViewGroup) child, color);
            }
        }
    }

    // A view the options' scrim draws in place of itself, over the dim, as progress goes to 1.
    public interface ScrimView {
        void drawScrim(android.graphics.Canvas canvas, float progress);
    }

    private final Context context;
    private final Theme.ResourcesProvider resourcesProvider;
    /**
     * Set by setScrimViewBackground; while it is null, show leaves the anchor's background alone.
     */
    private android.graphics.drawable.Drawable scrimViewBackground;
    private final View anchor;
    /**
     * The popup content. It is built once with the builder and placed in a new host on each show.
     */
    private final ActionBarPopupWindow.ActionBarPopupWindowLayout layout;
    /**
     * The item added most recently, for callers that want to adjust it after add.
     */
    private ActionBarMenuSubItem last;
    /**
     * Non-null exactly while the options are showing: show returns early when it is set, and the
     * dismiss listener clears it.
     */
    private Dialog dialog;
    /**
     * Created by show; until then openSwipeback and closeSwipeback do nothing.
     */
    private FrameLayout host;
    /**
     * Summed by translate and applied to the popup's margins in popupParams.
     */
    private float translateX, translateY;
    /**
     * The default 0x33 of 255 gives a dim amount of 0.2.
     */
    private int dimAlpha = 0x33;
    private int gravity = Gravity.LEFT;
    private Runnable onDismiss;

    private ItemOptions(Context context, Theme.ResourcesProvider resourcesProvider, View anchor) {
        this.context = context;
        this.resourcesProvider = resourcesProvider;
        this.anchor = anchor;
        layout = new ActionBarPopupWindow.ActionBarPopupWindowLayout(context, resourcesProvider);
    }

    // The options of the fragment's screen, shown at the anchor; swipeback: pages may open in it.
    public static ItemOptions makeOptions(BaseFragment fragment, View anchor, boolean swipeback) {
        return new ItemOptions(fragment.getContext(), fragment.getResourceProvider(), anchor);
    }

    public static ItemOptions makeOptions(BaseFragment fragment, View anchor) {
        return makeOptions(fragment, anchor, false);
    }

    public static ItemOptions makeOptions(ViewGroup container, Theme.ResourcesProvider resourcesProvider, View anchor) {
        return new ItemOptions(container.getContext(), resourcesProvider, anchor);
    }

    public ItemOptions translate(float x, float y) {
        // Offsets add up: calling translate(10, 0) twice shifts by 20.
        translateX += x;
        translateY += y;
        return this;
    }

    // How much the screen behind darkens, 0 to 255.
    public ItemOptions setDimAlpha(int alpha) {
        dimAlpha = alpha;
        return this;
    }

    // Which side of the anchor the popup lines up with (Gravity.LEFT or Gravity.RIGHT).
    public ItemOptions setGravity(int gravity) {
        this.gravity = gravity;
        return this;
    }

    // A page that can open in place of the options, with a way back.
    public ItemOptions makeSwipeback() {
        // The page shares context, theme and anchor but starts empty; fill it with add and pass it
        // to openSwipeback.
        return new ItemOptions(context, resourcesProvider, anchor);
    }

    public ItemOptions add(int iconResId, CharSequence text, Runnable onClick) {
        return add(iconResId, text, false, onClick);
    }

    // A red option is one that destroys something. A tap closes the options, then runs it.
    public ItemOptions add(int iconResId, CharSequence text, boolean red, Runnable onClick) {
        ActionBarMenuSubItem item = new ActionBarMenuSubItem(context, 0, false, false, resourcesProvider);
        item.setTextAndIcon(text, iconResId);
        if (red) {
            int color = Theme.getColor(Theme.key_text_RedRegular, resourcesProvider);
            item.setColors(color, color);
            // The pressed highlight is the same red at 12% of its alpha.
            item.setSelectorColor(Theme.multAlpha(color, .12f));
        }
        item.setOnClickListener(v -> {
            // Reset before the action runs, so only an openSwipeback call made during this action
            // keeps the options open.
            openedSwipeback = false;
            if (onClick != null) onClick.run();
            // An option that opened a page of the options keeps them open.
            if (!openedSwipeback) dismiss();
        });
        // Items stack in the order they were added.
        layout.addView(item);
        last = item;
        return this;
    }

    public ItemOptions addIf(boolean condition, int iconResId, CharSequence text, Runnable onClick) {
        // A false condition adds nothing and leaves getLast unchanged.
        return condition ? add(iconResId, text, onClick) : this;
    }

    public ActionBarMenuSubItem getLast() {
        return last;
    }

    public ItemOptions addGap() {
        // Gaps are 8dp tall and as wide as the popup; setGapBackgroundColor can recolour them
        // later.
        layout.addView(new ActionBarPopupWindow.GapView(context, resourcesProvider), LayoutHelper.createLinear(LayoutHelper.MATCH_PARENT, 8));
        return this;
    }

    public ItemOptions addView(View view, LinearLayout.LayoutParams params) {
        layout.addView(view, params);
        return this;
    }

    // Shows the page in place of the options.
    private boolean openedSwipeback;

    public void openSwipeback(ItemOptions page) {
        // With no dialog shown there is no host to hold the page.
        if (host == null) return;
        openedSwipeback = true;
        // The main list is hidden, not removed, so closeSwipeback can show it again.
        layout.setVisibility(View.GONE);
        // Detaching first lets the same page open again, since addView throws for a view that
        // already has a parent.
        AndroidUtilities.removeFromParent(page.layout);
        page.layout.updateRadialSelectors();
        // The page takes the main list's position, computed from this builder's anchor and
        // offsets.
        host.addView(page.layout, popupParams());
    }

    public void closeSwipeback() {
        if (host == null) return;
        // Goes backwards so removeViewAt does not shift the children still to visit; every child
        // except the main list is removed.
        for (int i = host.getChildCount() - 1; i >= 0; i--) {
            if (host.getChildAt(i) != layout) host.removeViewAt(i);
        }
        layout.setVisibility(View.VISIBLE);
    }

    public ItemOptions setOnDismiss(Runnable onDismiss) {
        this.onDismiss = onDismiss;
        return this;
    }

    private FrameLayout.LayoutParams popupParams() {
        // With no anchor, at stays 0,0, so the popup sits at the top-left corner plus the offsets.
        int[] at = new int[2];
        int left = 0, top = 0;
        if (anchor != null) {
            anchor.getLocationInWindow(at);
            // The top is measured from the anchor's bottom edge in window coordinates. E.g. an
            // anchor at y 300, 100 tall, with translateY -20 gives a topMargin of 380.
            top = at[1] + anchor.getHeight();
            left = at[0];
        }
        top += (int) translateY;
        // The width is fixed at 240dp and the height wraps the items.
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(AndroidUtilities.dp(240), ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP | gravity);
        // Margins are clamped at 0, so negative offsets stop at the window's edge.
        params.topMargin = Math.max(0, top);
        if (gravity == Gravity.RIGHT) {
            // The distance from the anchor's right edge to the root view's right edge. E.g. root
            // 1080, anchor x 900 and width 100 give 80; translateX 30 then gives a rightMargin of
            // 50, moving the popup right just as it does on the left side.
            int right = anchor == null ? 0 : anchor.getRootView().getWidth() - at[0] - anchor.getWidth();
            params.rightMargin = Math.max(0, right - (int) translateX);
        } else {
            params.leftMargin = Math.max(0, left + (int) translateX);
        }
        return params;
    }

    // What the anchor shows behind itself while its options are open.
    public ItemOptions setScrimViewBackground(android.graphics.drawable.Drawable drawable) {
        scrimViewBackground = drawable;
        return this;
    }

    // The options in a window over the screen; a tap outside them closes it.
    public void show() {
        // Calling show again while the options are showing does nothing.
        if (dialog != null) return;
        // The anchor's own background is captured before the swap, so the dismiss listener can put
        // it back.
        android.graphics.drawable.Drawable anchorBackground = anchor != null ? anchor.getBackground() : null;
        if (scrimViewBackground != null && anchor != null) {
            anchor.setBackground(scrimViewBackground);
        }
        layout.updateRadialSelectors();
        // A new host is made on each show. Taps that reach the host itself, outside any clickable
        // child, dismiss the options.
        host = new FrameLayout(context);
        host.setOnClickListener(v -> dismiss());
        host.addView(layout, popupParams());
        dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(host);
        Window window = dialog.getWindow();
        // A transparent window background means only the host and the dim are seen.
        window.setBackgroundDrawable(new ColorDrawable(0));
        window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
        // E.g. 0x33 gives 51 / 255 = 0.2.
        window.setDimAmount(dimAlpha / 255f);
        // At 0 the dim flag is cleared, which turns dimming off entirely instead of dimming by
        // zero.
        if (dimAlpha <= 0) {
            window.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        }
        dialog.setOnDismissListener(d -> {
            // Cleared so a later show builds a new dialog instead of returning early.
            dialog = null;
            if (scrimViewBackground != null && anchor != null) {
                anchor.setBackground(anchorBackground);
            }
            // Runs after the anchor's background is restored, for every way the dialog closes,
            // including the back key.
            if (onDismiss != null) onDismiss.run();
        });
        dialog.show();
    }

    public void dismiss() {
        // Does nothing when the options are not showing.
        if (dialog != null) dialog.dismiss();
    }
}
