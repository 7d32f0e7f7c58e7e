/*
 * Draws nothing. Its single instance is compared by identity, as GlassFadeBlurredDrawable does, to
 * mean no source.
 */
package org.telegram.utils.glass.source;

import android.graphics.Canvas;

// Shows nothing.
public final class GlassSourceEmpty implements GlassSource {

    public static final GlassSourceEmpty INSTANCE = new GlassSourceEmpty();

    private GlassSourceEmpty() {
    }

    @Override
    public void draw(Canvas canvas, float left, float top, float right, float bottom) {
    }
}
