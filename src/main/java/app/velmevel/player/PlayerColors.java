package app.velmevel.player;

import androidx.core.graphics.ColorUtils;

// The player's colour roles, made from one seed colour (the cover's or the theme's) over a surface.
public class PlayerColors {

    public final int primary;
    public final int secondaryContainer;
    public final int onSecondaryContainer;
    public final int surfaceContainer;
    public final int surfaceHigh;
    public final int onSurface;
    public final int onSurfaceVariant;
    public final int outlineVariant;

    public PlayerColors(int seed, int surface, int onSurface) {
        this.primary = seed;
        this.onSurface = onSurface;
        secondaryContainer = ColorUtils.blendARGB(surface, seed, 0.28f);
        onSecondaryContainer = ColorUtils.blendARGB(onSurface, seed, 0.35f);
        surfaceContainer = ColorUtils.blendARGB(surface, seed, 0.06f);
        surfaceHigh = ColorUtils.blendARGB(surface, seed, 0.12f);
        onSurfaceVariant = ColorUtils.blendARGB(onSurface, surface, 0.3f);
        outlineVariant = ColorUtils.blendARGB(surface, onSurface, 0.25f);
    }

    // The pressed-state overlay: the text colour at 12% opacity.
    public int ripple() {
        return ColorUtils.setAlphaComponent(onSurface, 0x1F);
    }
}
