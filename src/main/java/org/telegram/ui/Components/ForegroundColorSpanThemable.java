/*
 * Stores a theme colour key and a resources provider, and resolves the colour only in
 * updateDrawState. Text spanned once therefore picks up a theme change on its next redraw.
 */
package org.telegram.ui.Components;

import android.text.TextPaint;
import android.text.style.CharacterStyle;
import android.text.style.UpdateAppearance;

import org.telegram.ui.ActionBar.Theme;

// Text in a theme colour, looked up each time the text draws.
public class ForegroundColorSpanThemable extends CharacterStyle implements UpdateAppearance {

    private final int colorKey;
    private final Theme.ResourcesProvider resourcesProvider;

    public ForegroundColorSpanThemable(int colorKey, Theme.ResourcesProvider resourcesProvider) {
        this.colorKey = colorKey;
        this.resourcesProvider = resourcesProvider;
    }

    @Override
    public void updateDrawState(TextPaint paint) {
        // As an UpdateAppearance span it changes only how the text looks, never its size, so a
        // redraw is enough to show a new colour.
        paint.setColor(Theme.getColor(colorKey, resourcesProvider));
    }
}
