package org.telegram.utils.glass;

import java.util.Objects;

// How glass is drawn: over a blurred copy of what lies behind it, and with the clear (liquid)
// look where the device has it.
public final class GlassSettings {

    public final boolean isBlurEnabled;
    public final boolean isLiquidGlassEnabled;

    public GlassSettings(boolean isBlurEnabled, boolean isLiquidGlassEnabled) {
        this.isBlurEnabled = isBlurEnabled;
        this.isLiquidGlassEnabled = isLiquidGlassEnabled;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof GlassSettings)) {
            return false;
        }
        GlassSettings other = (GlassSettings) o;
        return isBlurEnabled == other.isBlurEnabled && isLiquidGlassEnabled == other.isLiquidGlassEnabled;
    }

    @Override
    public int hashCode() {
        return Objects.hash(isBlurEnabled, isLiquidGlassEnabled);
    }
}
