/*
 * Builds a colour-filter render effect that boosts saturation, creating it on first use and
 * handing back the same object afterwards.
 */
package org.telegram.messenger.utils;

import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.RenderEffect;

public final class RenderNodeEffects {

    private RenderNodeEffects() {
    }

    private static RenderEffect saturationX3;

    // Colours three times as saturated.
    public static RenderEffect getSaturationX3RenderEffect() {
        if (saturationX3 == null) {
            ColorMatrix matrix = new ColorMatrix();
            // With this matrix, 1 leaves colours unchanged and 0 turns them grey.
            matrix.setSaturation(3f);
            saturationX3 = RenderEffect.createColorFilterEffect(new ColorMatrixColorFilter(matrix));
        }
        return saturationX3;
    }
}
