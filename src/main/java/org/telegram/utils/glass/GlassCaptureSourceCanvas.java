/*
 * Captures the screen content behind a set of rectangular regions and serves it back as blurred,
 * saturated glass layers and more strongly blurred frosted layers at reduced resolution. Callers
 * register regions with setPositions and set the root view, capture source, downsampling and
 * scroll offset; invalidate then re-records each region's chain of RenderNodes from the capture.
 * drawInline and drawDownsampled later paint a chosen layer scaled back into place, clipped to its
 * region. Each Position keeps grid-snapped rectangles that capture computes and the draw methods
 * read, so invalidate must run after any position, downsample or offset change before drawing
 * shows it.
 */
package org.telegram.utils.glass;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.RecordingCanvas;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.RenderEffect;
import android.graphics.RenderNode;
import android.graphics.Shader;
import android.view.View;

import androidx.annotation.Nullable;

import java.util.ArrayList;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.utils.RenderNodeEffects;
import org.telegram.ui.ActionBar.Theme;
import org.telegram.ui.Components.blur3.capture.IBlur3Capture;
import org.telegram.utils.glass.fade.GlassFadeBlurredDrawable;
import org.telegram.utils.glass.positions.GlassPositionsArray;
import org.telegram.utils.glass.source.GlassSource;

public class GlassCaptureSourceCanvas {

    /**
     * A filter built from a default ColorMatrix, which is the identity, so it leaves colors
     * unchanged; it stands in wherever a color filter effect is needed but no tint is set.
     */
    public static final ColorFilter IDENTITY_FILTER = new ColorMatrixColorFilter(new ColorMatrix());

    /**
     * Selects which layer of a region is drawn; isFrosted picks the frosted downsample, offsets
     * and rectangles, and the other values use the glass ones.
     */
    public enum SourceIndex {
        BLURRED,
        GLASS,
        FROSTED_GLASS,
        FROSTED_FILTERED;

        public boolean isFrosted() {
            return this == FROSTED_GLASS || this == FROSTED_FILTERED;
        }
    }

    public interface Source extends GlassSource, GlassFadeBlurredDrawable.GlassFadeDownsampledSource {
    }

    /**
     * A pool of regions that setPositions grows but never shrinks; only the first positionsCount
     * entries are live.
     */
    public final ArrayList<Position> positions = new ArrayList<>();
    public int positionsCount;

    public final RenderNode debugRenderNode = new RenderNode("debug");
    public View rootView;
    public IBlur3Capture capture;

    public boolean allowDownsample;

    /**
     * Set by getSource(FROSTED_FILTERED); while true, invalidate also records the filtered chain
     * for every region.
     */
    public boolean frostedFilteredRequested;
    @Nullable
    public ColorFilter frostedFilteredColorFilter;

    /**
     * Scroll offset from setOffset; drawing depends only on its remainder modulo each downsample,
     * through updateOffsets.
     */
    public int scrollOffsetX;
    public int scrollOffsetY;

    public GlassCaptureSourceCanvas() {
    }

    public void setRootView(View rootView) {
        this.rootView = rootView;
    }

    public void setCapture(IBlur3Capture capture) {
        this.capture = capture;
    }

    /**
     * Reuses pooled Position objects and adds new ones only when more regions are needed. It
     * pushes the current downsamples, filter and offsets into each live one so a fresh Position
     * matches the canvas; rectangles are snapped only at the next invalidate.
     */
    public void setPositions(GlassPositionsArray positions) {
        positionsCount = positions.size();
        while (positionsCount > this.positions.size()) {
            this.positions.add(new Position(this.positions.size()));
        }
        for (int i = 0; i < positionsCount; i++) {
            Position pos = this.positions.get(i);
            pos.set(positions.get(i));
            pos.setDownsamples(glassDownsample, frostedGlassDownsample, normalizationDownsample);
            pos.setFilteredColorFilter(frostedFilteredColorFilter);
            pos.setOffsets(glassDownsampleOffsetX, glassDownsampleOffsetY, frostedGlassDownsampleOffsetX, frostedGlassDownsampleOffsetY);
        }
    }

    public void setAllowDownsample(boolean allowDownsample) {
        // An unchanged flag returns early, so blur effects and offsets are not rebuilt.
        if (this.allowDownsample == allowDownsample) return;
        this.allowDownsample = allowDownsample;
        // Glass layers use 1/5 resolution and frosted ones 1/10. Snapping to the larger factor,
        // 10, makes every snapped rectangle a whole multiple of both, so glassWidth divides
        // exactly.
        glassDownsample = allowDownsample ? 5 : 1;
        frostedGlassDownsample = allowDownsample ? 10 : 1;
        normalizationDownsample = Math.max(glassDownsample, frostedGlassDownsample);

        for (int i = 0; i < positionsCount; i++) {
            Position pos = positions.get(i);
            pos.setDownsamples(glassDownsample, frostedGlassDownsample, normalizationDownsample);
        }
        // Offsets are remainders of the scroll by the downsample, so they must be recomputed after
        // it changes.
        updateOffsets();
    }

    public Source getSource(SourceIndex index) {
        switch (index) {
            case BLURRED:
                return blurredSource;
            case GLASS:
                return glassSource;
            case FROSTED_GLASS:
                return frostedGlassSource;
            case FROSTED_FILTERED:
                // Asking for the filtered frosted layer has the side effect of turning on its
                // recording in invalidate.
                frostedFilteredRequested = true;
                return frostedFilteredSource;
            default:
                throw new IllegalArgumentException("Unknown source index: " + index);
        }
    }

    public void setFilteredColorFilter(ColorFilter colorFilter) {
        // Compared by reference; passing the same filter object again does nothing.
        if (frostedFilteredColorFilter == colorFilter) return;
        frostedFilteredColorFilter = colorFilter;
        for (int i = 0; i < positionsCount; i++) {
            Position pos = positions.get(i);
            pos.setFilteredColorFilter(colorFilter);
        }
    }

    public void setOffset(int x, int y) {
        scrollOffsetX = x;
        scrollOffsetY = y;
        updateOffsets();
    }

    /**
     * Current downsample factors and grid offsets, pushed to every Position and read live by the
     * SourceImpl getters; updateOffsets rewrites the offsets.
     */
    public int glassDownsample = 1;
    public int glassDownsampleOffsetX;
    public int glassDownsampleOffsetY;
    public int frostedGlassDownsample = 1;
    public int frostedGlassDownsampleOffsetX;
    public int frostedGlassDownsampleOffsetY;

    public int normalizationDownsample = 1;

    /**
     * Each offset is minus the centered remainder of the scroll, so scroll values that differ by
     * whole multiples of the downsample give the same offset. With downsample 5, scrolls 13 and 18
     * both leave remainder 3, shifted to -2, giving offset 2. With downsample 1 the offsets are
     * always 0.
     */
    public final void updateOffsets() {
        glassDownsampleOffsetX = -centeredRemainder(scrollOffsetX, glassDownsample);
        glassDownsampleOffsetY = -centeredRemainder(scrollOffsetY, glassDownsample);

        frostedGlassDownsampleOffsetX = -centeredRemainder(scrollOffsetX, frostedGlassDownsample);
        frostedGlassDownsampleOffsetY = -centeredRemainder(scrollOffsetY, frostedGlassDownsample);

        for (int i = 0; i < positionsCount; i++) {
            Position pos = positions.get(i);
            pos.setOffsets(glassDownsampleOffsetX, glassDownsampleOffsetY, frostedGlassDownsampleOffsetX, frostedGlassDownsampleOffsetY);
        }
    }

    // padding of three sigmas around the blurred area, in full-size pixels
    public static int blurPadding(float radius, int downsample) {
        // A non-positive radius needs no padding.
        if (radius <= 0f) return 0;
        // Converts the radius to sigma with the same linear formula as blurRadiusForDownsample.
        // The padding is three sigmas rounded up, then multiplied by downsample to turn
        // downsampled pixels into full-size ones: radius 10 at downsample 1 gives sigma 6.27,
        // three sigmas 18.82, padding 19.
        final float sigma = radius * 0.57735f + 0.5f;
        final int paddingInSigma = 3;
        return (int) Math.ceil(paddingInSigma * sigma) * downsample;
    }

    // remainder of value / n shifted into the range [-n / 2, n / 2]
    public static int centeredRemainder(int value, int n) {
        // Java % keeps the sign of value. With n 5: 13 gives 3, above 2, so -2; 12 stays 2; -13
        // gives -3, below -2, so 2. For even n both ends stay: with n 10, 5 stays 5 and -5 stays
        // -5.
        final int r = value % n;
        if (r > n / 2) return r - n;
        if (r < -n / 2) return r + n;
        return r;
    }

    /**
     * Turns a full-size blur radius into one that gives the same sigma when applied at
     * 1/downsample scale: the sigma is divided by downsample and converted back. Radius 20 at
     * downsample 5: sigma 12.05, then 2.41, then radius 3.31. When the divided sigma falls below
     * 0.5 the result is clamped to 0.
     */
    public static float blurRadiusForDownsample(float radius, int downsample) {
        if (radius <= 0f) return 0f;
        final float sigma = radius * 0.57735f + 0.5f;
        return Math.max(0f, (sigma / downsample - 0.5f) / 0.57735f);
    }

    /**
     * Snaps outward, flooring left and top and ceiling right and bottom to multiples of n, so the
     * snapped rect always contains the original. With n 10, (13.5, 7, 42.2, 50) becomes (10, 0,
     * 50, 50).
     */
    public static void normalizePosition(RectF originalPosition, Rect normalizedPosition, int n) {
        if (n <= 0) {
            throw new IllegalArgumentException("n must be positive");
        }
        normalizedPosition.left = (int) Math.floor(originalPosition.left / n) * n;
        normalizedPosition.top = (int) Math.floor(originalPosition.top / n) * n;
        normalizedPosition.right = (int) Math.ceil(originalPosition.right / n) * n;
        normalizedPosition.bottom = (int) Math.ceil(originalPosition.bottom / n) * n;
    }

    /**
     * Needs rootView and capture set. This first pass records every region's layers, and it must
     * come before the debug pass, which draws those nodes.
     */
    public void invalidate() {
        for (int i = 0; i < positionsCount; i++) {
            Position pos = positions.get(i);
            pos.capture(capture, frostedFilteredRequested, rootView.getWidth(), rootView.getHeight());
        }

        // The debug node shows, for each region, its BLURRED layer scaled back up inside the clip,
        // a green outline of the region and a red outline of the snapped glass rect.
        debugRenderNode.setPosition(0, 0, rootView.getWidth(), rootView.getHeight());
        final RecordingCanvas canvas = debugRenderNode.beginRecording();
        for (int i = 0; i < positionsCount; i++) {
            Position pos = positions.get(i);
            canvas.save();
            canvas.clipRect(pos.originalPosition);
            canvas.translate(pos.normalizedPositionGlassWithOffset.left, pos.normalizedPositionGlassWithOffset.top);
            canvas.scale(pos.glassDownsample, pos.glassDownsample);
            canvas.drawRenderNode(pos.renderNode);
            canvas.restore();
            canvas.drawRect(pos.originalPosition, Theme.DEBUG_GREEN_STROKE);
            canvas.drawRect(pos.normalizedPositionGlassWithOffset, Theme.DEBUG_RED_STROKE);
        }
        debugRenderNode.endRecording();
    }

    /**
     * Paints the layer of each region overlapping the given bounds. The node's content starts at
     * the snapped origin at 1/downsample scale, so translating to that origin and scaling up by
     * downsample maps it back to full size. The clip hides the padding captured outside the
     * region.
     */
    public final void drawInline(Canvas canvas, SourceIndex index, float left, float top, float right, float bottom) {
        for (int i = 0; i < positionsCount; i++) {
            Position position = positions.get(i);
            if (!position.originalPosition.intersects(left, top, right, bottom)) continue;
            RectF normalizedPositionGlassWithOffset = position.getNormalizedPositionWithOffset(index);
            int downsample = position.getDownsample(index);
            RenderNode renderNode = position.getRenderNode(index);
            canvas.save();
            canvas.clipRect(position.originalPosition);
            canvas.translate(normalizedPositionGlassWithOffset.left, normalizedPositionGlassWithOffset.top);
            canvas.scale(downsample, downsample);
            canvas.drawRenderNode(renderNode);
            canvas.restore();
        }
    }

    /**
     * Works like drawInline, but into a canvas n times smaller and shifted by translateX/Y, so
     * each full-size coordinate becomes (coord - translate) / n. The layer is scaled by
     * downsample/n, for example 5/10 = 0.5. The clip is widened by 2n full pixels, two target
     * pixels, on each side.
     */
    public final void drawDownsampled(SourceIndex index, Canvas canvas, RectF rect, int n, float translateX, float translateY) {
        for (int i = 0; i < positionsCount; i++) {
            Position position = positions.get(i);
            if (!RectF.intersects(position.originalPosition, rect)) continue;
            RectF normalizedPositionGlassWithOffset = position.getNormalizedPositionWithOffset(index);
            int downsample = position.getDownsample(index);
            canvas.save();
            float pad = n * 2f;
            canvas.clipRect(
                    (position.originalPosition.left - pad - translateX) / n,
                    (position.originalPosition.top - pad - translateY) / n,
                    (position.originalPosition.right + pad - translateX) / n,
                    (position.originalPosition.bottom + pad - translateY) / n
            );
            canvas.translate((normalizedPositionGlassWithOffset.left - translateX) / n, (normalizedPositionGlassWithOffset.top - translateY) / n);
            if (downsample != n) {
                canvas.scale(downsample / (float) n, downsample / (float) n);
            }
            canvas.drawRenderNode(position.getRenderNode(index));
            canvas.restore();
        }
    }

    /**
     * One Source per layer, created once; getSource hands out these instances.
     */
    public final Source blurredSource = new SourceImpl(SourceIndex.BLURRED);
    public final Source glassSource = new SourceImpl(SourceIndex.GLASS);
    public final Source frostedGlassSource = new SourceImpl(SourceIndex.FROSTED_GLASS);
    public final Source frostedFilteredSource = new SourceImpl(SourceIndex.FROSTED_FILTERED);

    /**
     * Binds a layer index to this canvas. Its getters read the canvas's current downsample and
     * offsets, so they follow setAllowDownsample and setOffset without being re-created.
     */
    public final class SourceImpl implements Source {
        public final SourceIndex index;

        public SourceImpl(SourceIndex index) {
            this.index = index;
        }

        @Override
        public void draw(Canvas canvas, float left, float top, float right, float bottom) {
            drawInline(canvas, index, left, top, right, bottom);
        }

        @Override
        public boolean isDownsampledSourceSupported() {
            return true;
        }

        @Override
        public int getDownsample() {
            return index.isFrosted() ? frostedGlassDownsample : glassDownsample;
        }

        @Override
        public int getDownsampleOffsetX() {
            return index.isFrosted() ? frostedGlassDownsampleOffsetX : glassDownsampleOffsetX;
        }

        @Override
        public int getDownsampleOffsetY() {
            return index.isFrosted() ? frostedGlassDownsampleOffsetY : glassDownsampleOffsetY;
        }

        @Override
        public void drawDownsampled(Canvas canvas, RectF rect, int n, float translateX, float translateY) {
            GlassCaptureSourceCanvas.this.drawDownsampled(index, canvas, rect, n, translateX, translateY);
        }
    }

    /**
     * One region holds its rectangles and a chain of nodes. renderNode holds the captured content
     * blurred at glass resolution, renderNodeGlass adds a saturation effect, and
     * renderNodeGlassFrosted resamples that to frosted resolution with a stronger blur. The two
     * filtered nodes repeat the chain from renderNode through the color filter.
     */
    public static class Position {
        public final RectF originalPosition = new RectF();
        public final Rect normalizedPosition = new Rect();
        public final RectF normalizedPositionGlassWithOffset = new RectF();
        public final RectF normalizedPositionFrostedGlassWithOffset = new RectF();
        public final RenderNode renderNode;
        public final RenderNode renderNodeGlass;
        /**
         * Node sizes in downsampled pixels, computed in capture.
         */
        public int glassWidth, glassHeight;
        public final RenderNode renderNodeGlassFrosted;
        public int frostedGlassWidth, frostedGlassHeight;
        public final RenderNode renderNodeFiltered;
        public final RenderNode renderNodeFrostedFiltered;
        @Nullable
        public ColorFilter filteredColorFilter;

        public int normalizationDownsample = 1;
        /**
         * Scratch rect holding the original rect grown by the blur padding before snapping.
         */
        public final RectF paddedPosition = new RectF();

        public Position(int index) {
            renderNode = new RenderNode("cap-" + index);
            renderNode.setUseCompositingLayer(true, null);

            renderNodeGlass = new RenderNode("glass-" + index);
            renderNodeGlass.setRenderEffect(RenderNodeEffects.getSaturationX3RenderEffect());

            renderNodeGlassFrosted = new RenderNode("glass-frosted-" + index);

            renderNodeFiltered = new RenderNode("filtered-" + index);
            renderNodeFiltered.setRenderEffect(RenderEffect.createColorFilterEffect(IDENTITY_FILTER));

            renderNodeFrostedFiltered = new RenderNode("frosted-filtered-" + index);

        }

        public RenderNode getRenderNode(SourceIndex index) {
            switch (index) {
                case BLURRED:
                    return renderNode;
                case GLASS:
                    return renderNodeGlass;
                case FROSTED_GLASS:
                    return renderNodeGlassFrosted;
                case FROSTED_FILTERED:
                    return renderNodeFrostedFiltered;
                default:
                    throw new IllegalArgumentException("Unknown source index: " + index);
            }
        }

        public int getDownsample(SourceIndex index) {
            return index.isFrosted() ? frostedGlassDownsample : glassDownsample;
        }

        public RectF getNormalizedPositionWithOffset(SourceIndex index) {
            return index.isFrosted() ? normalizedPositionFrostedGlassWithOffset : normalizedPositionGlassWithOffset;
        }

        /**
         * Zero until the first setDownsamples call, which therefore always creates the blur
         * effects, since the canvas passes at least 1.
         */
        public int glassDownsample, frostedGlassDownsample;
        public float glassRadius, frostedGlassRadius;

        public void setDownsamples(int glassDownsample, int frostedGlassDownsample, int normalizationDownsample) {
            if (this.glassDownsample != glassDownsample) {
                this.glassDownsample = glassDownsample;
                // Blur radii of 7dp for glass and 36dp for frosted, converted for the downsample;
                // each effect is rebuilt only when its downsample changes.
                this.glassRadius = blurRadiusForDownsample(AndroidUtilities.dpf2(7.0f), glassDownsample);
                renderNode.setRenderEffect(RenderEffect.createBlurEffect(glassRadius, glassRadius, Shader.TileMode.CLAMP));
            }
            if (this.frostedGlassDownsample != frostedGlassDownsample) {
                this.frostedGlassDownsample = frostedGlassDownsample;
                this.frostedGlassRadius = blurRadiusForDownsample(AndroidUtilities.dpf2(36f), frostedGlassDownsample);
                renderNodeGlassFrosted.setRenderEffect(RenderEffect.createBlurEffect(frostedGlassRadius, frostedGlassRadius, Shader.TileMode.CLAMP));
                // The filtered frosted node uses the same blur radius as the plain frosted one.
                renderNodeFrostedFiltered.setRenderEffect(RenderEffect.createBlurEffect(frostedGlassRadius, frostedGlassRadius, Shader.TileMode.CLAMP));
            }
            this.normalizationDownsample = normalizationDownsample;
        }

        public void setFilteredColorFilter(@Nullable ColorFilter colorFilter) {
            if (filteredColorFilter == colorFilter) return;
            filteredColorFilter = colorFilter;
            // Null means no tint; the identity filter keeps a color filter effect on the node
            // anyway.
            renderNodeFiltered.setRenderEffect(RenderEffect.createColorFilterEffect(colorFilter == null ? IDENTITY_FILTER : colorFilter));
        }

        public int glassOffsetX, glassOffsetY;
        public int frostedGlassOffsetX, frostedGlassOffsetY;

        public void setOffsets(int glassDownsampleOffsetX, int glassDownsampleOffsetY, int frostedGlassDownsampleOffsetX, int frostedGlassDownsampleOffsetY) {
            glassOffsetX = glassDownsampleOffsetX;
            glassOffsetY = glassDownsampleOffsetY;
            frostedGlassOffsetX = frostedGlassDownsampleOffsetX;
            frostedGlassOffsetY = frostedGlassDownsampleOffsetY;
        }

        public void set(RectF originalPosition) {
            this.originalPosition.set(originalPosition);
        }

        public void capture(IBlur3Capture capture, boolean withFilteredDownsample, int rootWidth, int rootHeight) {
            // The padding covers the reach of both blurs in full pixels, plus half a grid step and
            // one pixel for snapping. This way the blurs near the region's edge sample captured
            // content rather than the clamped border.
            final int blurPad =
                    blurPadding(glassRadius, glassDownsample) +
                    blurPadding(frostedGlassRadius, frostedGlassDownsample) +
                    normalizationDownsample / 2 + 1;
            paddedPosition.set(originalPosition);
            paddedPosition.inset(-blurPad, -blurPad);
            // Snapped to normalizationDownsample once, then copied and shifted by each layer's own
            // grid offset.
            normalizePosition(paddedPosition, normalizedPosition, normalizationDownsample);
            normalizedPositionGlassWithOffset.set(normalizedPosition);
            normalizedPositionGlassWithOffset.offset(glassOffsetX, glassOffsetY);
            normalizedPositionFrostedGlassWithOffset.set(normalizedPosition);
            normalizedPositionFrostedGlassWithOffset.offset(frostedGlassOffsetX, frostedGlassOffsetY);
            // Only the frosted rect is clipped to the root, and only in whole frosted steps, so it
            // stays on the frosted grid; the glass rect keeps its full size.
            Position.clipToRoot(normalizedPositionFrostedGlassWithOffset, frostedGlassDownsample, rootWidth, rootHeight);
            glassWidth = normalizedPosition.width() / glassDownsample;
            glassHeight = normalizedPosition.height() / glassDownsample;
            // Rounded and kept at least 1, since clipping can shrink the frosted rect to nothing
            // or less.
            frostedGlassWidth = Math.max(1, Math.round(normalizedPositionFrostedGlassWithOffset.width() / frostedGlassDownsample));
            frostedGlassHeight = Math.max(1, Math.round(normalizedPositionFrostedGlassWithOffset.height() / frostedGlassDownsample));

            renderNode.setPosition(0, 0, glassWidth, glassHeight);
            final RecordingCanvas progressiveCanvas = renderNode.beginRecording();
            progressiveCanvas.save();
            // Scaling and then translating maps the snapped glass origin to (0,0) and full pixels
            // to 1/glassDownsample, so the capture draws the region into the node at reduced
            // resolution.
            progressiveCanvas.scale(1f / glassDownsample, 1f / glassDownsample, 0, 0);
            progressiveCanvas.translate(-normalizedPositionGlassWithOffset.left, -normalizedPositionGlassWithOffset.top);
            capture.capture(progressiveCanvas, normalizedPositionGlassWithOffset);
            progressiveCanvas.restore();
            renderNode.endRecording();

            renderNodeGlass.setPosition(0, 0, glassWidth, glassHeight);
            final RecordingCanvas glassCanvas = renderNodeGlass.beginRecording();
            glassCanvas.drawRenderNode(renderNode);
            renderNodeGlass.endRecording();

            renderNodeGlassFrosted.setPosition(0, 0, frostedGlassWidth, frostedGlassHeight);
            final RecordingCanvas frostedCanvas = renderNodeGlassFrosted.beginRecording();
            // Places the glass content relative to the possibly clipped frosted origin, in frosted
            // pixels. The scale, 5/10 = 0.5 when downsampling is on, resamples glass pixels to
            // frosted ones.
            frostedCanvas.translate(
                    (normalizedPositionGlassWithOffset.left - normalizedPositionFrostedGlassWithOffset.left) / frostedGlassDownsample,
                    (normalizedPositionGlassWithOffset.top - normalizedPositionFrostedGlassWithOffset.top) / frostedGlassDownsample
            );
            if (glassDownsample != frostedGlassDownsample)
                frostedCanvas.scale(glassDownsample / (float) frostedGlassDownsample, glassDownsample / (float) frostedGlassDownsample);
            frostedCanvas.drawRenderNode(renderNodeGlass);
            renderNodeGlassFrosted.endRecording();

            // Filtered layers are recorded only once requested; otherwise these nodes keep their
            // previous recording.
            if (withFilteredDownsample) {
                renderNodeFiltered.setPosition(0, 0, glassWidth, glassHeight);
                final RecordingCanvas filteredCanvas = renderNodeFiltered.beginRecording();
                filteredCanvas.drawRenderNode(renderNode);
                renderNodeFiltered.endRecording();

                renderNodeFrostedFiltered.setPosition(0, 0, frostedGlassWidth, frostedGlassHeight);
                final RecordingCanvas frostedFilteredCanvas = renderNodeFrostedFiltered.beginRecording();
                frostedFilteredCanvas.translate(
                        (normalizedPositionGlassWithOffset.left - normalizedPositionFrostedGlassWithOffset.left) / frostedGlassDownsample,
                        (normalizedPositionGlassWithOffset.top - normalizedPositionFrostedGlassWithOffset.top) / frostedGlassDownsample
                );
                if (glassDownsample != frostedGlassDownsample)
                    frostedFilteredCanvas.scale(glassDownsample / (float) frostedGlassDownsample, glassDownsample / (float) frostedGlassDownsample);
                frostedFilteredCanvas.drawRenderNode(renderNodeFiltered);
                renderNodeFrostedFiltered.endRecording();
            }
        }

        // shrinks the rect in whole downsample steps until it fits inside the root bounds
        public static void clipToRoot(RectF normalizedPosition, int downsample, int widthLimit, int heightLimit) {
            // Moves each edge inward by its overshoot rounded up to whole downsample steps: left
            // -7 with downsample 10 needs ceil(0.7) = 1 step, so left becomes 3. A limit of 0 or
            // less skips the right or bottom edge.
            if (normalizedPosition.left < 0) {
                normalizedPosition.left += (float) Math.ceil((-normalizedPosition.left) / downsample) * downsample;
            }
            if (normalizedPosition.top < 0) {
                normalizedPosition.top += (float) Math.ceil((-normalizedPosition.top) / downsample) * downsample;
            }
            if (widthLimit > 0 && normalizedPosition.right > widthLimit) {
                normalizedPosition.right -= (float) Math.ceil((normalizedPosition.right - widthLimit) / downsample) * downsample;
            }
            if (heightLimit > 0 && normalizedPosition.bottom > heightLimit) {
                normalizedPosition.bottom -= (float) Math.ceil((normalizedPosition.bottom - heightLimit) / downsample) * downsample;
            }
        }
    }
}
