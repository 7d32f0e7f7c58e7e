package org.telegram.ui.Components;

import android.view.View;
import android.view.ViewGroup;

import org.telegram.ui.ActionBar.ActionBarPopupWindow;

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
}
