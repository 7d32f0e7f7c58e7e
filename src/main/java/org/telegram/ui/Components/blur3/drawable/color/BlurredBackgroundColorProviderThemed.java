/*
 * Takes the tint from a theme key at a chosen alpha, resolved through the resources provider. The
 * shadow, stroke and outline colours are fixed constants that do not follow the theme.
 */
package org.telegram.ui.Components.blur3.drawable.color;

import org.telegram.ui.ActionBar.Theme;

// Glass colours taken from the theme: the tint is the given background key at the given alpha.
public class BlurredBackgroundColorProviderThemed implements BlurredBackgroundColorProvider {

    protected final Theme.ResourcesProvider resourcesProvider;
    private final int backgroundKey;
    private final float backgroundAlpha;

    public BlurredBackgroundColorProviderThemed(Theme.ResourcesProvider resourcesProvider, int backgroundKey, float backgroundAlpha) {
        this.resourcesProvider = resourcesProvider;
        this.backgroundKey = backgroundKey;
        this.backgroundAlpha = backgroundAlpha;
    }

    /**
     * Colours are resolved through the given resources provider, so subclasses can look up other
     * keys the same way.
     */
    protected int getThemedColor(int key) {
        return Theme.getColor(key, resourcesProvider);
    }

    @Override
    public int getShadowColor() {
        return 0x1a000000;
    }

    @Override
    public int getBackgroundColor() {
        // The themed colour's alpha is scaled by backgroundAlpha, which the shorter constructor
        // sets to 0.7.
        return Theme.multAlpha(getThemedColor(backgroundKey), backgroundAlpha);
    }

    @Override
    public int getStrokeColorTop() {
        return 0x80ffffff;
    }

    @Override
    public int getStrokeColorBottom() {
        return 0x14000000;
    }

    @Override
    public int getOutlineColor() {
        return 0x14000000;
    }

    @Override
    public float getOutlineWidth() {
        return 1f;
    }

    @Override
    public int getOutlineShadowColor() {
        return 0;
    }

    @Override
    public float getShadowRadiusOverride() {
        return -1f;
    }

    /**
     * Returning -1 for both overrides leaves the drawable's defaults of dp(3) radius and dp(1)
     * offset.
     */
    @Override
    public float getShadowDyOverride() {
        return -1f;
    }

    public BlurredBackgroundColorProviderThemed(Theme.ResourcesProvider resourcesProvider, int backgroundKey) {
        this(resourcesProvider, backgroundKey, 0.7f);
    }
}
