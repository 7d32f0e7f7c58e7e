/*
 * Static helpers that look up a theme colour by key and put it on a view, a drawable or text,
 * either from the global theme or through a screen's ResourcesProvider. Each setter reads the
 * colour once, at the moment of the call, so a later theme change shows only after the setter is
 * called again. ColorSource values instead defer the lookup to each get call, which lets composed
 * colours (a blend of two keys, a key with scaled alpha) be handed around and read later.
 * updateTree walks a view tree depth-first, asking each Theme.Colorable to refresh and
 * invalidating every view.
 */
package org.telegram.ui.ActionBar;

import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import org.telegram.ui.Components.EditTextBoldCursor;

// Applies theme colours, given by key, to views.
public class ThemeBind {

    // A colour taken from the theme when it is applied.
    public interface ColorSource {
        int get();

        // The colour as the screen's resources provider has it.
        default int get(Theme.ResourcesProvider resourcesProvider) {
            // Sources that do not override this answer the same colour for every provider.
            return get();
        }
    }

    public static ColorSource of(int key) {
        // The key is looked up again on every get call, so the source follows theme changes rather
        // than holding one colour.
        return new ColorSource() {
            @Override
            public int get() {
                return Theme.getColor(key);
            }

            @Override
            public int get(Theme.ResourcesProvider resourcesProvider) {
                return Theme.getColor(key, resourcesProvider);
            }
        };
    }

    public static void backgroundColor(View view, int key) {
        // Reads the global theme; the overload taking a ResourcesProvider is for screens with
        // their own colours.
        view.setBackgroundColor(Theme.getColor(key));
    }

    public static void colorFilter(ImageView view, int key, PorterDuff.Mode mode) {
        // The colour is fixed inside the filter object, so the view keeps it until this is called
        // again.
        view.setColorFilter(new PorterDuffColorFilter(Theme.getColor(key), mode));
    }

    // The selector drawn over a background of the given colour (none when null).
    public static void selectorBackground(View view, Drawable selector, ColorSource background, ColorSource selectorColor) {
        // Layers draw in array order, so the selector is painted on top of the plain colour fill.
        Drawable fill = background != null ? new ColorDrawable(background.get()) : null;
        view.setBackground(fill != null ? new LayerDrawable(new Drawable[]{fill, selector}) : selector);
    }

    // Every view of the tree that takes theme colours takes them again.
    public static void updateTree(View root, boolean animated) {
        // A parent refreshes before its children, and each view is invalidated only after its
        // whole subtree has refreshed.
        if (root instanceof Theme.Colorable) {
            ((Theme.Colorable) root).updateColors();
        }
        if (root instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) {
                updateTree(group.getChildAt(i), animated);
            }
        }
        // Every view is invalidated, whether it takes theme colours or not.
        root.invalidate();
    }

    public static void backgroundColor(View view, int key, Theme.ResourcesProvider resourcesProvider) {
        view.setBackgroundColor(Theme.getColor(key, resourcesProvider));
    }

    public static void colorFilter(ImageView view, int key, Theme.ResourcesProvider resourcesProvider, PorterDuff.Mode mode) {
        view.setColorFilter(new PorterDuffColorFilter(Theme.getColor(key, resourcesProvider), mode));
    }

    // The drawable, tinted by the key's colour, as the image.
    public static void drawableColorFilter(ImageView view, Drawable drawable, int key, Theme.ResourcesProvider resourcesProvider, PorterDuff.Mode mode) {
        // The filter is put on the drawable itself, not on the ImageView, so it goes wherever that
        // drawable object is used.
        drawable.setColorFilter(new PorterDuffColorFilter(Theme.getColor(key, resourcesProvider), mode));
        view.setImageDrawable(drawable);
    }

    public static void textColor(TextView view, int key, Theme.ResourcesProvider resourcesProvider) {
        view.setTextColor(Theme.getColor(key, resourcesProvider));
    }

    public static void hintTextColor(TextView view, int key, Theme.ResourcesProvider resourcesProvider) {
        view.setHintTextColor(Theme.getColor(key, resourcesProvider));
    }

    public static void hintTextColor(TextView view, ColorSource color, Theme.ResourcesProvider resourcesProvider) {
        view.setHintTextColor(color.get(resourcesProvider));
    }

    public static void cursorColor(EditTextBoldCursor view, int key, Theme.ResourcesProvider resourcesProvider) {
        view.setCursorColor(Theme.getColor(key, resourcesProvider));
    }

    public static void selectorBackground(View view, Drawable selector, ColorSource background, ColorSource selectorColor, Theme.ResourcesProvider resourcesProvider) {
        // Same as the overload without a provider, but the fill colour is read through the given
        // provider.
        Drawable fill = background != null ? new ColorDrawable(background.get(resourcesProvider)) : null;
        view.setBackground(fill != null ? new LayerDrawable(new Drawable[]{fill, selector}) : selector);
    }

    // The drawable as the background, filled with the colour.
    public static void fillBackground(View view, Drawable drawable, ColorSource color, Theme.ResourcesProvider resourcesProvider) {
        // SRC_IN keeps the drawable's alpha shape and replaces its colour, so the shape is filled
        // in a single flat colour.
        drawable.setColorFilter(new PorterDuffColorFilter(color.get(resourcesProvider), PorterDuff.Mode.SRC_IN));
        view.setBackground(drawable);
    }

    // The second key's colour laid over the first's.
    public static ColorSource blendOver(int key, int overKey) {
        return new ColorSource() {
            @Override
            public int get() {
                // Both keys are read afresh on each call, so the blend follows changes to either
                // colour.
                return Theme.blendOver(Theme.getColor(key), Theme.getColor(overKey));
            }

            @Override
            public int get(Theme.ResourcesProvider resourcesProvider) {
                return Theme.blendOver(Theme.getColor(key, resourcesProvider), Theme.getColor(overKey, resourcesProvider));
            }
        };
    }

    // The key's colour with its alpha multiplied.
    public static ColorSource multAlpha(int key, float alpha) {
        return new ColorSource() {
            @Override
            public int get() {
                // The scale factor is captured when the source is made, but the colour itself is
                // read on each call.
                return Theme.multAlpha(Theme.getColor(key), alpha);
            }

            @Override
            public int get(Theme.ResourcesProvider resourcesProvider) {
                return Theme.multAlpha(Theme.getColor(key, resourcesProvider), alpha);
            }
        };
    }

    public static void drawableColorFilter(org.telegram.ui.Components.BackupImageView view, Drawable drawable, int key, Theme.ResourcesProvider resourcesProvider, PorterDuff.Mode mode) {
        drawable.setColorFilter(new PorterDuffColorFilter(Theme.getColor(key, resourcesProvider), mode));
        view.setImageDrawable(drawable);
    }

    public static void linkTextColor(android.widget.TextView view, int key, Theme.ResourcesProvider resourcesProvider) {
        view.setLinkTextColor(Theme.getColor(key, resourcesProvider));
    }
}
