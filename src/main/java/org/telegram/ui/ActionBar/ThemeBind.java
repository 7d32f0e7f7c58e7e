package org.telegram.ui.ActionBar;

import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.view.View;
import android.widget.ImageView;

// Applies theme colours, given by key, to views.
public class ThemeBind {

    // A colour taken from the theme when it is applied.
    public interface ColorSource {
        int get();
    }

    public static ColorSource of(int key) {
        return () -> Theme.getColor(key);
    }

    public static void backgroundColor(View view, int key) {
        view.setBackgroundColor(Theme.getColor(key));
    }

    public static void colorFilter(ImageView view, int key, PorterDuff.Mode mode) {
        view.setColorFilter(new PorterDuffColorFilter(Theme.getColor(key), mode));
    }

    // The selector drawn over a background of the given colour (none when null).
    public static void selectorBackground(View view, Drawable selector, ColorSource background, ColorSource selectorColor) {
        Drawable fill = background != null ? new ColorDrawable(background.get()) : null;
        view.setBackground(fill != null ? new LayerDrawable(new Drawable[]{fill, selector}) : selector);
    }

    // Every view of the tree that takes theme colours takes them again.
    public static void updateTree(View root, boolean animated) {
        if (root instanceof Theme.Colorable) {
            ((Theme.Colorable) root).updateColors();
        }
        if (root instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) {
                updateTree(group.getChildAt(i), animated);
            }
        }
        root.invalidate();
    }
}
