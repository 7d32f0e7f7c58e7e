/*
 * Extends the themed glass colour provider, which takes a resources provider, a theme colour key
 * and an alpha, with two stroke widths. The getters hand the widths back unchanged, and
 * simpleActionBar is a ready preset built on the list's background colour.
 */
package org.telegram.ui.Components.blur3.drawable.color.impl;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.ui.ActionBar.Theme;
import org.telegram.ui.Components.blur3.drawable.color.BlurredBackgroundColorProviderThemed;
import org.telegram.ui.Components.blur3.drawable.color.BlurredBackgroundProvider;

// Themed glass colours with stroke widths.
public class BlurredBackgroundProviderImpl extends BlurredBackgroundColorProviderThemed implements BlurredBackgroundProvider {

    /**
     * Fixed at construction and used as given. The preset passes values already converted from dp
     * to pixels by dpf2.
     */
    private final float strokeWidthTop, strokeWidthBottom;

    public BlurredBackgroundProviderImpl(Theme.ResourcesProvider resourcesProvider, int backgroundKey, float backgroundAlpha, float strokeWidthTop, float strokeWidthBottom) {
        super(resourcesProvider, backgroundKey, backgroundAlpha);
        this.strokeWidthTop = strokeWidthTop;
        this.strokeWidthBottom = strokeWidthBottom;
    }

    // The glass of the simple action bar's buttons: the list's white, mostly opaque.
    public static BlurredBackgroundProviderImpl simpleActionBar(Theme.ResourcesProvider resourcesProvider) {
        // Alpha .72 keeps 72% of the colour. The top stroke is 1dp and the bottom one two thirds
        // of a dp, so on a density-3 screen they come to 3 and about 2 pixels.
        return new BlurredBackgroundProviderImpl(resourcesProvider, Theme.key_windowBackgroundWhite, .72f, AndroidUtilities.dpf2(1f), AndroidUtilities.dpf2(.6666667f));
    }

    @Override
    public float getStrokeWidthTop() {
        return strokeWidthTop;
    }

    @Override
    public float getStrokeWidthBottom() {
        return strokeWidthBottom;
    }
}
