package org.telegram.utils.glass.source;

import android.graphics.Canvas;

import org.telegram.utils.glass.GlassCaptureSourceCanvas;

/**
 * The captured (blurred) copy of what lies behind the glass, drawn from the render nodes of a
 * GlassCaptureSourceCanvas over its under source. Render nodes are drawn only by a hardware
 * canvas; on any other canvas the fallback colour is drawn instead.
 */
public class GlassSourceRenderNode implements GlassSource {

    private final GlassSourceColor fallback;
    private GlassSource underSource;
    private GlassCaptureSourceCanvas captureSourceCanvas;
    private GlassCaptureSourceCanvas.SourceIndex index;

    public GlassSourceRenderNode(GlassSourceColor fallback) {
        this.fallback = fallback;
    }

    public void setUnderSource(GlassSource underSource) {
        this.underSource = underSource;
    }

    public void setGlassCaptureSourceCanvas(GlassCaptureSourceCanvas captureSourceCanvas, GlassCaptureSourceCanvas.SourceIndex index) {
        this.captureSourceCanvas = captureSourceCanvas;
        this.index = index;
    }

    public boolean canDrawCapture(Canvas canvas) {
        return captureSourceCanvas != null && captureSourceCanvas.positionsCount > 0 && canvas.isHardwareAccelerated();
    }

    @Override
    public void draw(Canvas canvas, float left, float top, float right, float bottom) {
        if (!canDrawCapture(canvas)) {
            fallback.draw(canvas, left, top, right, bottom);
            return;
        }
        if (underSource != null) {
            underSource.draw(canvas, left, top, right, bottom);
        }
        captureSourceCanvas.getSource(index).draw(canvas, left, top, right, bottom);
    }
}
