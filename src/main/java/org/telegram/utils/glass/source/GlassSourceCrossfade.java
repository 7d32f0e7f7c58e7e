/*
 * Blends two sources by drawing the first and then the second through a layer whose alpha follows
 * the progress.
 */
package org.telegram.utils.glass.source;

import android.graphics.Canvas;

// The first source fading into the second as the progress goes from 0 to 1.
public class GlassSourceCrossfade implements GlassSource {

    private final GlassSource from;
    private final GlassSource to;
    private float progress;

    public GlassSourceCrossfade(GlassSource from, GlassSource to) {
        this.from = from;
        this.to = to;
    }

    public void setProgress(float progress) {
        // Out-of-range values act as the nearest end. The default of 0 shows only the first
        // source.
        this.progress = Math.max(0f, Math.min(1f, progress));
    }

    @Override
    public void draw(Canvas canvas, float left, float top, float right, float bottom) {
        if (progress < 1f) {
            from.draw(canvas, left, top, right, bottom);
        }
        if (progress >= 1f) {
            to.draw(canvas, left, top, right, bottom);
        } else if (progress > 0f) {
            // Progress 0.25 gives layer alpha 63, truncated. At 1 the first source is skipped and
            // the second is drawn fully.
            canvas.saveLayerAlpha(left, top, right, bottom, (int) (progress * 255));
            to.draw(canvas, left, top, right, bottom);
            canvas.restore();
        }
    }
}
