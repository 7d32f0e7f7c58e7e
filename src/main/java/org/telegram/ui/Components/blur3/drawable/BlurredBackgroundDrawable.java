/*
 * Draws rounded glass with its corners, padding and strokes held in fields. Colours come from the
 * provider through updateColors, which also rebuilds the rim through updateRim. Stroke widths set
 * here take priority over the provider's. Every draw builds the path again from the current
 * bounds. A shadow is drawn under the path, the source is drawn clipped to it with the tint on
 * top, and the rim is drawn over both. shouldHaveDisplayList and buildDisplayList report whether a
 * captured copy is needed behind this glass.
 */
package org.telegram.ui.Components.blur3.drawable;

import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.ui.Components.blur3.drawable.color.BlurredBackgroundColorProvider;
import org.telegram.ui.Components.blur3.drawable.color.BlurredBackgroundProvider;
import org.telegram.utils.glass.GlassDrawable;
import org.telegram.utils.glass.GlassEngine;
import org.telegram.utils.glass.GlassSettings;
import org.telegram.utils.glass.source.GlassSource;
import org.telegram.utils.glass.source.GlassSourceColor;
import org.telegram.utils.glass.source.GlassSourceEmpty;

/**
 * A glass shape: a rounded rect inset by the padding from the bounds, filled with its source (a
 * copy of what lies behind it, placed by the source offset) under the provider's tint, with a soft
 * shadow below and the rim (top and bottom strokes, outline) drawn by GlassRimRenderer.
 */
public class BlurredBackgroundDrawable extends GlassDrawable {

    private final GlassSource source;
    private BlurredBackgroundColorProvider colorProvider;
    /**
     * Eight values, an x and y radius for each corner, clockwise from top-left, in the layout
     * Path.addRoundRect takes.
     */
    private final float[] radii = new float[8];
    private int padding;
    /**
     * -1 means not set, and updateRim then uses the provider's width or the default.
     */
    private float strokeWidthTop = -1, strokeWidthBottom = -1;
    private int backgroundColor, shadowColor, strokeColorTop, strokeColorBottom, outlineColor;
    private float outlineWidth, shadowRadius, shadowDy;
    private GlassRim rim;
    /**
     * Becomes true once buildDisplayList is called, and is returned by hasDisplayList.
     */
    private boolean displayList;

    private final GlassRimRenderer rimRenderer = new GlassRimRenderer();
    private final RectF shape = new RectF();
    private final Path path = new Path();
    private final Paint backgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint shadowPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public BlurredBackgroundDrawable(GlassSource source) {
        this.source = source;
    }

    /**
     * Reads the colours at once, so the change shows without waiting for a colour update. A null
     * provider gives transparent colours and no outline.
     */
    public BlurredBackgroundDrawable setColorProvider(BlurredBackgroundColorProvider colorProvider) {
        this.colorProvider = colorProvider;
        updateColors();
        return this;
    }

    public BlurredBackgroundDrawable setRadius(float radius) {
        // All eight values get the same radius; returns this so calls can be chained.
        java.util.Arrays.fill(radii, radius);
        invalidateSelf();
        return this;
    }

    /**
     * The invalidate flag lets a caller change the corners without scheduling a redraw, for
     * example when it is about to redraw anyway.
     */
    public void setRadius(float topLeft, float topRight, float bottomRight, float bottomLeft, boolean invalidate) {
        radii[0] = radii[1] = topLeft;
        radii[2] = radii[3] = topRight;
        radii[4] = radii[5] = bottomRight;
        radii[6] = radii[7] = bottomLeft;
        if (invalidate) {
            invalidateSelf();
        }
    }

    public BlurredBackgroundDrawable setPadding(int padding) {
        this.padding = padding;
        invalidateSelf();
        return this;
    }

    // Widths of the top and bottom strokes, in place of the provider's.
    public void setStrokeWidth(float top, float bottom) {
        // Rebuilds the rim only when a width really changes, which avoids an extra invalidate.
        if (strokeWidthTop != top || strokeWidthBottom != bottom) {
            strokeWidthTop = top;
            strokeWidthBottom = bottom;
            updateRim();
        }
    }

    @Override
    public void getBoundsWithPaddingInset(Rect rect) {
        rect.set(getBounds());
        rect.inset(padding, padding);
    }

    @Override
    public void updateColors() {
        BlurredBackgroundColorProvider p = colorProvider;
        backgroundColor = p != null ? p.getBackgroundColor() : 0;
        shadowColor = p != null ? p.getShadowColor() : 0;
        strokeColorTop = p != null ? p.getStrokeColorTop() : 0;
        strokeColorBottom = p != null ? p.getStrokeColorBottom() : 0;
        outlineColor = p != null ? p.getOutlineColor() : 0;
        outlineWidth = p != null ? p.getOutlineWidth() : 0;
        float radiusOverride = p != null ? p.getShadowRadiusOverride() : -1;
        float dyOverride = p != null ? p.getShadowDyOverride() : -1;
        shadowRadius = radiusOverride >= 0 ? radiusOverride : AndroidUtilities.dp(3);
        shadowDy = dyOverride >= 0 ? dyOverride : AndroidUtilities.dp(1);
        updateRim();
    }

    private void updateRim() {
        // Width order: the explicit width first, then the width a BlurredBackgroundProvider gives,
        // then the built-in default.
        float top = strokeWidthTop >= 0 ? strokeWidthTop : colorProvider instanceof BlurredBackgroundProvider ? ((BlurredBackgroundProvider) colorProvider).getStrokeWidthTop() : AndroidUtilities.dpf2(1f);
        float bottom = strokeWidthBottom >= 0 ? strokeWidthBottom : colorProvider instanceof BlurredBackgroundProvider ? ((BlurredBackgroundProvider) colorProvider).getStrokeWidthBottom() : AndroidUtilities.dpf2(.6666667f);
        rim = GlassRim.of(0, top, strokeColorTop, bottom, strokeColorBottom, outlineWidth, outlineColor);
        invalidateSelf();
    }

    @Override
    public void draw(Canvas canvas) {
        Rect b = getBounds();
        shape.set(b.left + padding, b.top + padding, b.right - padding, b.bottom - padding);
        // Fully transparent glass, or a shape under 1 px in either direction after padding, draws
        // nothing.
        if (alpha <= 0 || shape.width() < 1 || shape.height() < 1) {
            return;
        }
        // Partial alpha draws everything into one layer faded as a whole, so overlaps do not add
        // up. The layer reaches padding beyond the bounds, leaving room for the shadow.
        // restoreToCount at the end undoes this save and any left inside it.
        int save = alpha < 255 ? canvas.saveLayerAlpha(b.left - padding, b.top - padding, b.right + padding, b.bottom + padding, alpha) : canvas.save();
        path.rewind();
        path.addRoundRect(shape, radii, Path.Direction.CW);
        // The shadow is drawn only when the colour's alpha byte is nonzero and the radius is
        // positive. It is blurred and moved down by shadowDy.
        if ((shadowColor >>> 24) != 0 && shadowRadius > 0) {
            shadowPaint.setColor(shadowColor);
            shadowPaint.setMaskFilter(new BlurMaskFilter(shadowRadius, BlurMaskFilter.Blur.NORMAL));
            canvas.save();
            canvas.translate(0, shadowDy);
            canvas.drawPath(path, shadowPaint);
            canvas.restore();
        }
        canvas.save();
        canvas.clipPath(path);
        // The source works in its own coordinates. The canvas is moved back by the offset and the
        // rect forward by it, so the content lands on the shape. With an offset of (0, 200) and
        // the shape top at 10, the source draws at 210 and shows at 10.
        canvas.translate(-sourceOffsetX, -sourceOffsetY);
        source.draw(canvas, shape.left + sourceOffsetX, shape.top + sourceOffsetY, shape.right + sourceOffsetX, shape.bottom + sourceOffsetY);
        // Undoes the shift, so the tint fills the shape in the drawable's own coordinates while
        // the clip is still active.
        canvas.translate(sourceOffsetX, sourceOffsetY);
        if ((backgroundColor >>> 24) != 0) {
            backgroundPaint.setColor(backgroundColor);
            canvas.drawRect(shape, backgroundPaint);
        }
        canvas.restore();
        // Drawn after the clip is restored, so strokes on the edge are not cut off by the path.
        if (rim != null) {
            rimRenderer.draw(canvas, shape.left, shape.top, shape.right, shape.bottom, radii, rim, 1f);
        }
        canvas.restoreToCount(save);
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }

    // Only glass that shows a captured copy needs one taken behind it.
    @Override
    public boolean shouldHaveDisplayList() {
        // Only glass that is visible, has non-empty bounds, uses a source that is not a plain
        // colour or empty, and has blur turned on asks for a copy of what lies behind it.
        return !(source instanceof GlassSourceColor) && source != GlassSourceEmpty.INSTANCE
                && alpha > 0 && !getBounds().isEmpty() && GlassEngine.getCurrentGlassSettings().isBlurEnabled;
    }

    @Override
    public void buildDisplayList() {
        displayList = true;
    }

    @Override
    public boolean hasDisplayList() {
        return displayList;
    }

    @Override
    public void onGlassSettingsChanged(GlassSettings newGlassSettings) {
        // Both settings and alpha changes only trigger a redraw, because draw and
        // shouldHaveDisplayList read them again each time.
        invalidateSelf();
    }

    @Override
    public void onAlphaChanged(int oldAlpha, int newAlpha) {
        invalidateSelf();
    }
}
