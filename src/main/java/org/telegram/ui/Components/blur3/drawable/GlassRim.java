package org.telegram.ui.Components.blur3.drawable;

import androidx.core.graphics.ColorUtils;

/**
 * The rim drawn around a glass shape, as one immutable value object:
 *
 * <ul>
 *   <li>{@code topWidth/bottomWidth} are the top/bottom strips: the shape minus a copy of itself
 *       shifted along the light direction. Set a width to 0 to disable that strip.</li>
 *   <li>The {@code ring*} fields describe the ring around the outline. Its brightness goes from
 *       {@code ringTop}/{@code ringBottom} towards {@code ringSides}, shaped by {@code ringExp};
 *       when all three are equal the ring is even and drawn at that flat brightness.</li>
 *   <li>{@code strokeWidth/strokeColor} describe an optional inner stroke along the outline.</li>
 * </ul>
 *
 * In cache keys {@code ringExp} is quantized to 3 decimals and {@code lightAngle} to half degrees.
 *
 * @param lightAngle  light direction in degrees; rotates the strips' offset and the ring's sweep.
 * @param topWidth    top strip width (0 disables).
 * @param topColor    top strip ARGB.
 * @param bottomWidth bottom strip width (0 disables).
 * @param bottomColor bottom strip ARGB.
 * @param ringWidth   ring stroke width (0 disables the ring).
 * @param ringColor   ring ARGB.
 * @param ringTop     0..1 ring brightness near the top.
 * @param ringBottom  0..1 ring brightness near the bottom.
 * @param ringSides   0..1 ring brightness on the sides; with an even ring this is the whole
 *                    ring brightness.
 * @param ringExp     exponent shaping the blend between the sides and the top/bottom values.
 * @param strokeWidth inner stroke width (0 disables).
 * @param strokeColor inner stroke ARGB.
 */
public final class GlassRim {
    /**
     * Fields are never changed after construction; the renderer keys its bitmaps on quantized
     * copies of them, not on this object.
     */
    public final float lightAngle;
    public final float topWidth;
    public final int topColor;
    public final float bottomWidth;
    public final int bottomColor;
    public final float ringWidth;
    public final int ringColor;
    public final float ringTop;
    public final float ringBottom;
    public final float ringSides;
    public final float ringExp;
    public final float strokeWidth;
    public final int strokeColor;

    /**
     * No inner stroke: strokeWidth and strokeColor are 0, so hasStroke() is false.
     */
    public GlassRim(float lightAngle,
                    float topWidth, int topColor,
                    float bottomWidth, int bottomColor,
                    float ringWidth, int ringColor,
                    float ringTop, float ringBottom, float ringSides, float ringExp) {
        this(lightAngle, topWidth, topColor, bottomWidth, bottomColor,
                ringWidth, ringColor, ringTop, ringBottom, ringSides, ringExp, 0, 0);
    }

    public GlassRim(float lightAngle,
                    float topWidth, int topColor,
                    float bottomWidth, int bottomColor,
                    float ringWidth, int ringColor,
                    float ringTop, float ringBottom, float ringSides, float ringExp,
                    float strokeWidth, int strokeColor) {
        this.lightAngle = lightAngle;
        this.topWidth = topWidth;
        this.topColor = topColor;
        this.bottomWidth = bottomWidth;
        this.bottomColor = bottomColor;
        this.ringWidth = ringWidth;
        this.ringColor = ringColor;
        this.ringTop = ringTop;
        this.ringBottom = ringBottom;
        this.ringSides = ringSides;
        this.ringExp = ringExp;
        this.strokeWidth = strokeWidth;
        this.strokeColor = strokeColor;
    }

    /** Convenience: a rim with an even full-brightness ring and no inner stroke. */
    public static GlassRim of(float lightAngle,
                              float topWidth, int topColor,
                              float bottomWidth, int bottomColor,
                              float ringWidth, int ringColor) {
        // All three brightnesses are 1, so the ring is even and ringExp 0 is never used; the ring
        // draws at full brightness.
        return new GlassRim(lightAngle, topWidth, topColor, bottomWidth, bottomColor,
                ringWidth, ringColor, 1f, 1f, 1f, 0f);
    }

    /** A rim without strips: the ring plus an inner stroke averaging the two widths and colors. */
    public static GlassRim evenOf(float aWidth, int aColor, float bWidth, int bColor,
                                  float ringWidth, int ringColor) {
        // A light angle of 0 and zero strip widths disable both strips. Example: widths 1 and 2
        // give a 1.5 stroke, and the two colors are mixed half and half per channel, alpha
        // included.
        return new GlassRim(0, 0, 0, 0, 0, ringWidth, ringColor, 1f, 1f, 1f, 0f,
                (aWidth + bWidth) / 2f, ColorUtils.blendARGB(aColor, bColor, 0.5f));
    }

    /**
     * Each has*() needs a width above 0.05 and a nonzero alpha byte. The unsigned shift yields
     * 0..255, so tiny or invisible layers are skipped before any bitmap is baked.
     */
    public boolean hasStroke() { return strokeWidth > 0.05f && (strokeColor >>> 24) != 0; }
    public boolean hasTop()    { return topWidth    > 0.05f && (topColor    >>> 24) != 0; }
    public boolean hasBottom() { return bottomWidth > 0.05f && (bottomColor >>> 24) != 0; }
    /**
     * A ring whose three brightnesses are all 0 or below draws nothing, so it counts as absent.
     */
    public boolean hasRing()   { return ringWidth   > 0.05f && (ringColor   >>> 24) != 0
            && (ringTop > 0f || ringBottom > 0f || ringSides > 0f); }
    /**
     * Exact float comparison: values that differ only by rounding give a swept ring, which is also
     * keyed by angle and exponent.
     */
    public boolean isEvenRing() { return ringTop == ringSides && ringBottom == ringSides; }
}
