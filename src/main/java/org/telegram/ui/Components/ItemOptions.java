package org.telegram.ui.Components;

import android.view.View;
import android.view.ViewGroup;

import android.graphics.drawable.Drawable;
import android.view.Gravity;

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
                setGapBackgroundColor((ViewGroup) child, color);
            }
        }
    }

    // A view the options' scrim draws in place of itself, over the dim, as progress goes to 1.
    public interface ScrimView {
        void drawScrim(android.graphics.Canvas canvas, float progress);
    }

    private final BaseFragment fragment;
    private final View anchor;
    private final ActionBarPopupWindow.ActionBarPopupWindowLayout layout;
    private Drawable scrimViewBackground;
    private int gravity = Gravity.LEFT;
    private ActionBarPopupWindow window;

    private ItemOptions(BaseFragment fragment, View anchor) {
        this.fragment = fragment;
        this.anchor = anchor;
        layout = new ActionBarPopupWindow.ActionBarPopupWindowLayout(anchor.getContext(), fragment.getResourceProvider());
    }

    // Options for the view, in a popup under it.
    public static ItemOptions makeOptions(BaseFragment fragment, View anchor) {
        return new ItemOptions(fragment, anchor);
    }

    public ItemOptions add(int icon, CharSequence text, Runnable onClick) {
        return add(icon, text, false, onClick);
    }

    // A red option is one that destroys something.
    public ItemOptions add(int icon, CharSequence text, boolean red, Runnable onClick) {
        ActionBarMenuSubItem item = new ActionBarMenuSubItem(anchor.getContext(), 0, false, false, fragment.getResourceProvider());
        item.setTextAndIcon(text, icon);
        if (red) {
            int color = Theme.getColor(Theme.key_text_RedRegular, fragment.getResourceProvider());
            item.setColors(color, color);
            item.setSelectorColor(Theme.multAlpha(color, .12f));
        }
        item.setOnClickListener(v -> {
            if (window != null) {
                window.dismiss();
            }
            onClick.run();
        });
        layout.addView(item);
        return this;
    }

    // What the view shows behind itself while its options are open.
    public ItemOptions setScrimViewBackground(Drawable drawable) {
        scrimViewBackground = drawable;
        return this;
    }

    // Where the popup lines up with the view: its left, right or centre.
    public ItemOptions setGravity(int gravity) {
        this.gravity = gravity;
        return this;
    }

    public void show() {
        if (fragment.getParentActivity() == null) {
            return;
        }
        layout.updateRadialSelectors();
        Drawable background = anchor.getBackground();
        if (scrimViewBackground != null) {
            anchor.setBackground(scrimViewBackground);
        }
        window = new ActionBarPopupWindow(layout, LayoutHelper.WRAP_CONTENT, LayoutHelper.WRAP_CONTENT);
        window.setOnDismissListener(() -> {
            if (scrimViewBackground != null) {
                anchor.setBackground(background);
            }
        });
        layout.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        int x = 0;
        if (gravity == Gravity.CENTER_HORIZONTAL) {
            x = (anchor.getWidth() - layout.getMeasuredWidth()) / 2;
        } else if (gravity == Gravity.RIGHT) {
            x = anchor.getWidth() - layout.getMeasuredWidth();
        }
        window.showAsDropDown(anchor, x, 0);
    }
}
