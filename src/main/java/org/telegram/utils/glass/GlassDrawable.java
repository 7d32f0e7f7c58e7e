/*
 * Base class for glass drawables. It holds alpha, glass settings, reserved bounds and a source
 * offset, and each final setter calls its hook (onAlphaChanged, onGlassSettingsChanged,
 * onSourceOffsetChange) only when the value actually changes. Subclasses supply the display-list
 * logic and color updates.
 */
package org.telegram.utils.glass;

import android.graphics.Rect;
import android.graphics.drawable.Drawable;

import java.util.Objects;

public abstract class GlassDrawable extends Drawable {

    /**
     * An empty rect means nothing is reserved. getReservedBounds copies the rect into the caller's
     * Rect and reports whether it is non-empty.
     */
    public final Rect reservedBounds = new Rect();

    public GlassDrawable() {
    }

    // if we need to exit away from bounds
    public void getBoundsWithPaddingInset(Rect rect) {
        rect.set(getBounds());
    }

    public final void setReservedBounds(int left, int top, int right, int bottom) {
        reservedBounds.set(left, top, right, bottom);
    }
    public final void clearReservedBounds() {
        reservedBounds.setEmpty();
    }

    public final boolean getReservedBounds(Rect rect) {
        rect.set(reservedBounds);
        return !reservedBounds.isEmpty();
    }


    /**
     * Starts from the global settings current at construction. Because the comparison uses
     * Objects.equals, null is accepted, and an equal settings object does not fire the hook.
     */
    public GlassSettings glassSettings = GlassEngine.getCurrentGlassSettings();
    public final void setGlassSettings(GlassSettings settings) {
        if (!Objects.equals(this.glassSettings, settings)) {
            this.glassSettings = settings;
            onGlassSettingsChanged(settings);
        }
    }
    public final GlassSettings getGlassSettings() {
        return glassSettings;
    }

    /**
     * Starts fully opaque at 0xFF. The hook receives both the old and the new value, and setting
     * the same alpha again is ignored.
     */
    public int alpha = 0xFF;
    @Override
    public final void setAlpha(int alpha) {
        if (this.alpha != alpha) {
            int oldAlpha = this.alpha;
            this.alpha = alpha;
            onAlphaChanged(oldAlpha, alpha);
        }
    }


    @Override
    public final int getAlpha() {
        return alpha;
    }
    /**
     * Both outsets default to zero; subclasses override them.
     */
    public int getOutsetX() { return 0; }
    public int getOutsetY() { return 0; }

    public abstract boolean shouldHaveDisplayList();
    public abstract void buildDisplayList();


    // changes

    public abstract void onGlassSettingsChanged(GlassSettings newGlassSettings);
    public abstract void onAlphaChanged(int oldAlpha, int newAlpha);
    public abstract void updateColors();
    public abstract boolean hasDisplayList();



    public float sourceOffsetX, sourceOffsetY;

    /**
     * The floats are compared exactly, so only a bit-for-bit repeat of the same offset skips the
     * hook.
     */
    public final void setSourceOffset(float x, float y) {
        if (this.sourceOffsetX == x && this.sourceOffsetY == y)
            return;
        this.sourceOffsetX = x;
        this.sourceOffsetY = y;
        onSourceOffsetChange(x, y);
    }

    public final float getSourceOffsetX() {
        return sourceOffsetX;
    }

    public final float getSourceOffsetY() {
        return sourceOffsetY;
    }

    public void onSourceOffsetChange(float x, float y) { }
}
