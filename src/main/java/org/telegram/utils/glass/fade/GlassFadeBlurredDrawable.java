/*
 * Draws an edge fade in one of two ways, chosen by canDrawSource on each draw. When the source can
 * be drawn and a mask range is set, the source is painted into an alpha layer, shifted by the
 * source offset that GlassEngine supplies, and cut by a gradient mask; the overlay gradient then
 * goes on top. Otherwise only the overlay gradient is drawn. Every setter just stores its value
 * and redraws. The display-list methods keep only a flag, and they read GlassEngine's shared
 * settings rather than the drawable's own.
 */
package org.telegram.utils.glass.fade;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;

import org.telegram.utils.glass.GlassCaptureSourceCanvas;
import org.telegram.utils.glass.GlassDrawable;
import org.telegram.utils.glass.GlassEngine;
import org.telegram.utils.glass.GlassSettings;
import org.telegram.utils.glass.source.GlassSource;
import org.telegram.utils.glass.source.GlassSourceColor;
import org.telegram.utils.glass.source.GlassSourceEmpty;
import org.telegram.utils.glass.source.GlassSourceRenderNode;

/**
 * A fade from one edge: the blurred source, masked to vanish over the mask range, under the
 * overlay colour vanishing over the overlay range. Where no blurred source can be drawn, only the
 * overlay colour is drawn, at the overlay-only alpha over the overlay-only range.
 */
public class GlassFadeBlurredDrawable extends GlassDrawable {

    // A source that can also draw its capture at a lower resolution.
    public interface GlassFadeDownsampledSource {
        boolean isDownsampledSourceSupported();

        int getDownsample();

        int getDownsampleOffsetX();

        int getDownsampleOffsetY();

        void drawDownsampled(Canvas canvas, RectF rect, int n, float translateX, float translateY);
    }

    private final GlassSource source;
    private GlassFadeDirection direction = GlassFadeDirection.TOP;
    private GlassSourceColor overlayColorSource;
    /**
     * These alphas run from 0 to 255 and are scaled by the drawable's alpha in drawOverlay.
     */
    private int overlayAlpha = 255, overlayOnlyAlpha = 255;
    /**
     * A null range skips its layer. A null maskRange forces the overlay-only path.
     */
    private GlassFadeRangeParams maskRange, overlayRange, overlayOnlyRange;
    private final Paint maskPaint = new Paint();
    private final Paint overlayPaint = new Paint();
    private boolean displayList;

    public GlassFadeBlurredDrawable(GlassSource source) {
        this.source = source;
        // DST_IN keeps the layer's pixels only in proportion to the mask's alpha, so an
        // opaque-to-clear gradient fades the source out.
        maskPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
    }

    public void setDirection(GlassFadeDirection direction) {
        this.direction = direction;
        invalidateSelf();
    }

    public void setOverlayColorSource(GlassSourceColor overlayColorSource) {
        this.overlayColorSource = overlayColorSource;
        invalidateSelf();
    }

    public void setOverlayAlpha(int overlayAlpha) {
        this.overlayAlpha = overlayAlpha;
        invalidateSelf();
    }

    public void setOverlayOnlyAlpha(int overlayOnlyAlpha) {
        this.overlayOnlyAlpha = overlayOnlyAlpha;
        invalidateSelf();
    }

    public void setMaskRange(GlassFadeRangeParams maskRange) {
        this.maskRange = maskRange;
        invalidateSelf();
    }

    public void setOverlayRange(GlassFadeRangeParams overlayRange) {
        this.overlayRange = overlayRange;
        invalidateSelf();
    }

    public void setOverlayOnlyRange(GlassFadeRangeParams overlayOnlyRange) {
        this.overlayOnlyRange = overlayOnlyRange;
        invalidateSelf();
    }

    // Whether the blurred source can be drawn on this canvas.
    public boolean canDrawSource(Canvas canvas) {
        // An empty source, or blur turned off, leaves only the overlay path.
        if (source == GlassSourceEmpty.INSTANCE || !glassSettings.isBlurEnabled) {
            return false;
        }
        if (source instanceof GlassCaptureSourceCanvas.Source) {
            // Captures are render nodes, which only a hardware canvas draws.
            return canvas.isHardwareAccelerated();
        }
        // Sources other than render-node captures, such as a colour, a bitmap or a crossfade, are
        // always drawable.
        return !(source instanceof GlassSourceRenderNode) || ((GlassSourceRenderNode) source).canDrawCapture(canvas);
    }

    // A vertical gradient from color at the range's start to none at its end, seen from the edge.
    private LinearGradient gradient(Rect b, GlassFadeRangeParams range, int color) {
        // The fade is vertical only, so only the height matters.
        int length = b.height();
        float from = range.from(length), to = range.to(length);
        // The colour stays the same and only its alpha reaches zero, so the fade never darkens
        // toward transparent black. For example, 0x80ff0000 fades to 0x00ff0000.
        int none = color & 0x00ffffff;
        // Example: height 200 with a START range of size 40, offset 0 and extra 0. TOP fades from
        // top to top+40, and BOTTOM from bottom to bottom-40. CLAMP holds full colour before the
        // start and none after the end.
        if (direction == GlassFadeDirection.TOP) {
            return new LinearGradient(0, b.top + from, 0, b.top + to, color, none, Shader.TileMode.CLAMP);
        }
        return new LinearGradient(0, b.bottom - from, 0, b.bottom - to, color, none, Shader.TileMode.CLAMP);
    }

    @Override
    public void draw(Canvas canvas) {
        Rect b = getBounds();
        if (b.isEmpty() || alpha <= 0) {
            return;
        }
        // With no overlay colour source, the overlay is white.
        int color = overlayColorSource != null ? overlayColorSource.getColor() : 0xffffffff;
        if (canDrawSource(canvas) && maskRange != null) {
            // The layer applies the drawable's alpha once, after the source and mask have combined
            // inside it.
            int save = canvas.saveLayerAlpha(b.left, b.top, b.right, b.bottom, alpha);
            canvas.save();
            // The source draws in root coordinates. Shifting the requested area by +offset and the
            // canvas by -offset puts that root area exactly on the bounds. With offset (0,300) and
            // top 0, root area 300 and below lands at 0.
            canvas.translate(-sourceOffsetX, -sourceOffsetY);
            source.draw(canvas, b.left + sourceOffsetX, b.top + sourceOffsetY, b.right + sourceOffsetX, b.bottom + sourceOffsetY);
            canvas.restore();
            maskPaint.setShader(gradient(b, maskRange, 0xff000000));
            canvas.drawRect(b, maskPaint);
            // Composites the masked source onto the canvas.
            canvas.restoreToCount(save);
            // The overlay is drawn outside the layer, on top of the masked source.
            drawOverlay(canvas, b, overlayRange, color, overlayAlpha);
        } else {
            drawOverlay(canvas, b, overlayOnlyRange, color, overlayOnlyAlpha);
        }
    }

    private void drawOverlay(Canvas canvas, Rect b, GlassFadeRangeParams range, int color, int overlayAlpha) {
        if (range == null) {
            return;
        }
        // Example: overlayAlpha 200 and alpha 128 give 100.
        int a = overlayAlpha * alpha / 255;
        // The colour's own alpha is replaced by a.
        overlayPaint.setShader(gradient(b, range, (color & 0x00ffffff) | (a << 24)));
        canvas.drawRect(b, overlayPaint);
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }

    @Override
    public boolean shouldHaveDisplayList() {
        return source != GlassSourceEmpty.INSTANCE && alpha > 0 && !getBounds().isEmpty() && GlassEngine.getCurrentGlassSettings().isBlurEnabled;
    }

    @Override
    public void buildDisplayList() {
        // Only a flag is set; nothing is recorded.
        displayList = true;
    }

    @Override
    public boolean hasDisplayList() {
        return displayList;
    }

    @Override
    public void onGlassSettingsChanged(GlassSettings newGlassSettings) {
        invalidateSelf();
    }

    @Override
    public void onAlphaChanged(int oldAlpha, int newAlpha) {
        invalidateSelf();
    }

    @Override
    public void updateColors() {
        invalidateSelf();
    }
}
