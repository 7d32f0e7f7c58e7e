package org.telegram.ui.Components.blur3.drawable;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.NinePatch;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Region;
import android.graphics.SweepGradient;
import android.os.Build;
import android.util.LruCache;

import org.telegram.ui.Components.blur3.utils.NinePatchBuilder;

/**
 * Draws the layers of a {@link GlassRim} (top strip, bottom strip, ring, inner stroke) in two forms:
 *
 * <ul>
 *   <li>around a rounded rect: each layer is baked once into a {@link NinePatch} and stretched
 *       to the target size;</li>
 *   <li>around a {@code Path}: each layer is baked into a full-size bitmap for that path and size.</li>
 * </ul>
 *
 * All layers are baked in white and tinted at draw time with {@code SRC_IN}, so one bitmap serves
 * every color.
 *
 * The shape values of {@link GlassRim} are quantized into the cache key: {@code lightAngle} to
 * half degrees, {@code ringExp} to 3 decimals, corner radii to quarters.
 *
 * <p>Cache: one static 4 MiB {@code LruCache} sized by bitmap bytes. The {@link Geometry} used to
 * build cache keys is the shared {@link #tmpGeometry}. Per-layer memo slots keep the last entry
 * and its key, so repeated draws of the same geometry skip the cache lookup.
 */
public final class GlassRimRenderer {
    /**
     * Layer ids index keys, entries, filterColors and filters, and they feed the cache key, so
     * each must stay distinct and below LAYERS.
     */
    private static final int GRADIENT_TOP = 0;
    private static final int GRADIENT_BOTTOM = 1;
    private static final int RING = 2;
    private static final int STROKE = 3;
    private static final int LAYERS = 4;

    /**
     * FNV-1a 64-bit offset basis. mix() and drawPathLayer use the matching FNV prime, taking one
     * whole int per step instead of one byte.
     */
    private static final long KEY_SEED = 0xcbf29ce484222325L;
    public static final float[] ZERO_RADII = new float[8];
    // Shared scratch geometry, refilled on every call; not thread-safe.
    public static final Geometry tmpGeometry = new Geometry();

    /**
     * Sized in bytes, so at most 4 MiB of baked layers stay cached across all renderers. At
     * ARGB_8888 that is 64 bitmaps of 128 x 128 px.
     */
    public static final LruCache<Long, Entry> cache = new LruCache<Long, Entry>(4 * 1024 * 1024) {
        @Override
        public int sizeOf(Long key, Entry value) {
            return value.bytes;
        }
    };

    /**
     * Last key and entry per layer for this renderer. An entry evicted from the cache stays usable
     * here until the key changes.
     */
    public final long[] keys = new long[LAYERS];
    public final Entry[] entries = new Entry[LAYERS];
    // Per-layer tint filters, recreated only when the layer's color changes.
    public final int[] filterColors = new int[LAYERS];
    public final PorterDuffColorFilter[] filters = new PorterDuffColorFilter[LAYERS];
    public final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
    public final float[] radii = new float[8];
    public final Rect dst = new Rect();

    /**
     * Draws a rim's layers over {@code (left, top, right, bottom)}: at most one draw per layer,
     * none for absent layers; everything fades with {@code alpha} — a fully transparent call
     * draws nothing.
     */
    public void draw(Canvas canvas, float left, float top, float right, float bottom,
                     float[] cornerRadii, GlassRim rim, float alpha) {
        float w = right - left;
        float h = bottom - top;
        // Boxes under 1 px on either side are skipped before any baking or cache lookup.
        if (w < 1f || h < 1f || alpha <= 0f) {
            return;
        }

        // Radii are fitted first, so every layer's key and slices use the same scaled corners.
        fitRadii(cornerRadii, w, h, radii);

        // Paint order: ring, top strip, bottom strip, inner stroke.
        if (rim.hasRing()) {
            drawLayer(canvas, RING, left, top, right, bottom, rim, rim.ringColor, alpha);
        }
        if (rim.hasTop()) {
            drawLayer(canvas, GRADIENT_TOP, left, top, right, bottom, rim, rim.topColor, alpha);
        }
        if (rim.hasBottom()) {
            drawLayer(canvas, GRADIENT_BOTTOM, left, top, right, bottom, rim, rim.bottomColor, alpha);
        }
        if (rim.hasStroke()) {
            drawLayer(canvas, STROKE, left, top, right, bottom, rim, rim.strokeColor, alpha);
        }
    }

    /**
     * Draws a rim's layers around {@code path}. Each layer is baked once per (layer geometry,
     * {@code pathKey}, size) into a white bitmap and tinted at draw time. {@code pathKey} is the
     * caller's key for the path's shape. At most one bitmap draw per layer; a fully transparent
     * call draws nothing.
     */
    public void drawPath(Canvas canvas, Path path, long pathKey,
                         float left, float top, float right, float bottom,
                         GlassRim rim, float alpha) {
        float w = right - left;
        float h = bottom - top;
        if (w < 1f || h < 1f || alpha <= 0f) {
            return;
        }
        // Same paint order as the rrect draw().
        if (rim.hasRing()) {
            drawPathLayer(canvas, RING, path, pathKey, left, top, right, bottom, rim, rim.ringColor, alpha);
        }
        if (rim.hasTop()) {
            drawPathLayer(canvas, GRADIENT_TOP, path, pathKey, left, top, right, bottom, rim, rim.topColor, alpha);
        }
        if (rim.hasBottom()) {
            drawPathLayer(canvas, GRADIENT_BOTTOM, path, pathKey, left, top, right, bottom, rim, rim.bottomColor, alpha);
        }
        if (rim.hasStroke()) {
            drawPathLayer(canvas, STROKE, path, pathKey, left, top, right, bottom, rim, rim.strokeColor, alpha);
        }
    }

    public final void drawPathLayer(Canvas canvas, int layer, Path path, long pathKey,
                                    float left, float top, float right, float bottom,
                                    GlassRim rim, int color, float alpha) {
        // Sizes are rounded to whole pixels, so sub-pixel size changes reuse one bitmap.
        int w = Math.round(right - left);
        int h = Math.round(bottom - top);
        // Radii are irrelevant for a baked path: the path is the geometry.
        Geometry g = geometry(layer, rim, ZERO_RADII, w, h);
        // Read the key at once: g is the shared scratch Geometry and is refilled by the next
        // geometry() call.
        long key = g.key();
        // With zero radii the corners are tiny, so g is usually sliced and its key omits the size.
        // pathKey, w and h are mixed in here so each path and size gets its own bitmap. The box
        // position is not in the key, so pathKey must change whenever the path moves relative to
        // the box's top-left.
        key = (key ^ pathKey) * 0x100000001b3L;
        key = (key ^ w) * 0x100000001b3L;
        key = (key ^ h) * 0x100000001b3L;

        Entry bakedEntry = entries[layer];
        if (bakedEntry == null || keys[layer] != key) {
            bakedEntry = cache.get(key);
            if (bakedEntry == null) {
                bakedEntry = bakePath(layer, rim, g, path, Math.round(left), Math.round(top), w, h);
                cache.put(key, bakedEntry);
            }
            keys[layer] = key;
            entries[layer] = bakedEntry;
        }

        // Baking comes before the alpha check, so a layer whose alpha rounds to 0 is still cached
        // but not drawn.
        if (!setLayerPaint(layer, color, alpha)) {
            return;
        }
        // The baked bitmap includes padding around the box: offset by it.
        canvas.drawBitmap(bakedEntry.bitmap,
                Math.round(left) - bakedEntry.pad, Math.round(top) - bakedEntry.pad, paint);
    }

    /** Selects this layer's shared SRC_IN tint and global alpha; returns false when fully transparent. */
    public final boolean setLayerPaint(int layer, int color, float alpha) {
        // The filter tints with the opaque color and the color's own alpha goes into the paint.
        // Example: color alpha 128 and alpha 0.5 give paint alpha 64; alpha above 1 is capped.
        int opaque = color | 0xFF000000;
        if (filters[layer] == null || filterColors[layer] != opaque) {
            filterColors[layer] = opaque;
            filters[layer] = new PorterDuffColorFilter(opaque, PorterDuff.Mode.SRC_IN);
        }
        paint.setColorFilter(filters[layer]);
        paint.setAlpha(Math.round(Color.alpha(color) * Math.min(1f, alpha)));
        return paint.getAlpha() > 0;
    }

    /** White, padded bitmap of one layer drawn around the path, relative to the box's top-left. */
    public static Entry bakePath(int layer, GlassRim rim, Geometry g, Path path,
                                 int boxLeft, int boxTop, int w, int h) {
        // The ring's outer half reaches ringWidth beyond the shape, plus 2 px for antialiasing.
        // Other layers stay within the shape and need only 1 px.
        int pad = layer == RING ? (int) Math.ceil(rim.ringWidth) + 2 : 1;
        Bitmap bitmap = Bitmap.createBitmap(w + 2 * pad, h + 2 * pad, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(bitmap);
        // The path is in canvas space; shift it to box-local space.
        Path local = new Path(path);
        // Example: a box at (100, 40) with pad 3 shifts the path by (-97, -37), so the box corner
        // lands at (3, 3).
        local.offset(pad - boxLeft, pad - boxTop);
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        p.setColor(0xFFFFFFFF); // single-hue layer: tinted at draw time
        c.save();
        if (layer == RING) {
            // The sweep is fitted to the box, not to the path's own bounds.
            RectF oval = new RectF(pad, pad, pad + w, pad + h);
            p.setStyle(Paint.Style.STROKE);
            p.setStrokeWidth(rim.ringWidth * 2f);
            p.setStrokeJoin(Paint.Join.ROUND);
            if (!rim.isEvenRing()) {
                p.setShader(ringSweep(rim, oval));
            } else {
                p.setAlpha(Math.round(255f * Math.min(1f, rim.ringSides)));
            }
            // Stroke at double width and clip out the shape, so only the outer half remains.
            clipOut(c, local);
            c.drawPath(local, p);
        } else if (layer == STROKE) {
            drawInnerStroke(c, local, rim.strokeWidth, p);
        } else {
            Path inner = new Path(local);
            // The shape minus itself shifted by the quantized offset leaves a band on the side
            // facing away from the shift.
            inner.offset(g.offsetX, g.offsetY);
            clipOut(c, inner);
            c.drawPath(local, p);
        }
        c.restore();
        bitmap.prepareToDraw();
        return new Entry(null, bitmap, pad, bitmap.getByteCount());
    }

    /**
     * Clips to the shape and strokes it at double width, so only the inner half of the centered
     * stroke remains.
     */
    public static void drawInnerStroke(Canvas canvas, Path shape, float widthDp, Paint paint) {
        // save/restore keeps the clip from reaching later drawing on this canvas. The paint's
        // style, width and join stay changed for the caller.
        canvas.save();
        canvas.clipPath(shape);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(widthDp * 2f);
        paint.setStrokeJoin(Paint.Join.ROUND);
        canvas.drawPath(shape, paint);
        canvas.restore();
    }

    public static void clipOut(Canvas canvas, Path path) {
        // clipOutPath is the API 26+ form; older versions get the same result from the DIFFERENCE
        // region op.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            canvas.clipOutPath(path);
        } else {
            canvas.clipPath(path, Region.Op.DIFFERENCE);
        }
    }

    public final void drawLayer(Canvas canvas, int layer,
                                float left, float top, float right, float bottom,
                                GlassRim rim, int color, float alpha) {
        int w = Math.round(right - left);
        int h = Math.round(bottom - top);
        Geometry g = geometry(layer, rim, radii, w, h);
        long key = g.key();

        Entry bakedEntry = entries[layer];
        if (bakedEntry == null || keys[layer] != key) {
            bakedEntry = cache.get(key);
            if (bakedEntry == null) {
                bakedEntry = bake(layer, rim, g);
                cache.put(key, bakedEntry);
            }
            keys[layer] = key;
            entries[layer] = bakedEntry;
        }

        // Tint the white layer with the opaque color (filter re-made only on a color change) and
        // apply the color's alpha times the global alpha.
        int opaque = color | 0xFF000000;
        if (filters[layer] == null || filterColors[layer] != opaque) {
            filterColors[layer] = opaque;
            filters[layer] = new PorterDuffColorFilter(opaque, PorterDuff.Mode.SRC_IN);
        }
        paint.setColorFilter(filters[layer]);
        paint.setAlpha(Math.round(Color.alpha(color) * Math.min(1f, alpha)));
        // dst includes the pad on every side, matching the padded bitmap, so the shape itself
        // lands on (left, top, right, bottom).
        dst.set(Math.round(left) - bakedEntry.pad, Math.round(top) - bakedEntry.pad,
                Math.round(right) + bakedEntry.pad, Math.round(bottom) + bakedEntry.pad);
        bakedEntry.patch.draw(canvas, dst, paint);
    }

    /**
     * Scales all radii by one factor so that the corners along each edge fit the size; negative
     * radii become 0.
     */
    public static void fitRadii(float[] src, float w, float h, float[] out) {
        float scale = 1f;
        // Edge pairs are 0+2 top and 6+4 bottom (x radii), 1+7 left and 3+5 right (y radii).
        // Example: w 100 with top radii 80 and 60 gives scale 100/140 ≈ 0.714 for all eight radii,
        // so 57.1 and 42.9.
        scale = fit(scale, w, src[0] + src[2]);
        scale = fit(scale, w, src[6] + src[4]);
        scale = fit(scale, h, src[1] + src[7]);
        scale = fit(scale, h, src[3] + src[5]);
        for (int i = 0; i < 8; i++) {
            out[i] = Math.max(0f, src[i]) * scale;
        }
    }

    public static float fit(float scale, float size, float sum) {
        // Only shrinks: a pair that already fits leaves scale unchanged, and the smallest ratio
        // over all edges wins.
        return (sum > size && sum > 0f) ? Math.min(scale, size / sum) : scale;
    }

    // ---- geometry: the GlassRim values quantized for one layer, plus its nine-patch slices ----

    public static final class Geometry {
        public int layer;
        public final int[] radii = new int[8]; // quarter units
        public int width;
        public int height;
        public float offsetX;           // strip offset, rounded to 1/8
        public float offsetY;
        public int cornerL;
        public int cornerR;
        public int cornerT;
        public int cornerB;
        public boolean sliceX;
        public boolean sliceY;
        public int ringWidth;           // 1/16 units
        public int angle;               // half degrees
        public int ringTop;             // milli units
        public int ringBottom;
        public int ringSides;
        public int ringExp;             // milli units

        // Cache key: a hash of every field that affects the baked bitmap.
        public long key() {
            long k = KEY_SEED;
            k = mix(k, layer);
            for (int r : radii) {
                k = mix(k, r);
            }
            k = mix(k, Float.floatToIntBits(offsetX));
            k = mix(k, Float.floatToIntBits(offsetY));
            if (sliceX) {
                k = mix(k, -1); // sliced: the width follows from the corners
            } else {
                k = mix(k, width);
            }
            if (sliceY) {
                k = mix(k, -1);
            } else {
                k = mix(k, height);
            }
            k = mix(k, ringWidth);
            k = mix(k, angle);
            k = mix(k, ringTop);
            k = mix(k, ringBottom);
            k = mix(k, ringSides);
            return mix(k, ringExp);
        }

        public static long mix(long h, int v) {
            return (h ^ v) * 0x100000001b3L;
        }
    }

    /** The shared scratch Geometry, refilled and returned — single-threaded rendering only. */
    public static Geometry geometry(int layer, GlassRim rim, float[] src, int w, int h) {
        Geometry g = tmpGeometry;
        g.layer = layer;
        for (int i = 0; i < 8; i++) {
            // Example: a radius of 6.3 becomes 25, which bakes as 6.25.
            g.radii[i] = Math.round(src[i] * 4f);
        }
        double rad = Math.toRadians(rim.lightAngle);
        float sin = (float) Math.sin(rad);
        float cos = (float) Math.cos(rad);
        if (layer == STROKE) {
            g.offsetX = 0f;
            g.offsetY = 0f;
            // For the stroke, ringWidth holds the stroke width in 1/16 units. The other ring
            // values are zeroed, so rims that differ only there share one bitmap.
            g.ringWidth = Math.round(rim.strokeWidth * 16f);
            g.angle = 0;
            g.ringTop = 0;
            g.ringBottom = 0;
            g.ringSides = 0;
            g.ringExp = 0;
        } else if (layer == RING) {
            g.offsetX = 0f;
            g.offsetY = 0f;
            g.ringWidth = Math.round(rim.ringWidth * 16f);
            // Even rings are drawn without the sweep, so angle and exponent don't affect them.
            g.angle = rim.isEvenRing() ? 0 : Math.round(rim.lightAngle * 2f);
            g.ringTop = Math.round(rim.ringTop * 1000f);
            g.ringBottom = Math.round(rim.ringBottom * 1000f);
            g.ringSides = Math.round(rim.ringSides * 1000f);
            g.ringExp = rim.isEvenRing() ? 0 : Math.round(rim.ringExp * 1000f);
        } else {
            // The bottom width is negated so its strip lies on the side opposite the top's.
            float width = layer == GRADIENT_TOP ? rim.topWidth : -rim.bottomWidth;
            // Light angle 0 points the offset straight down: top (0, topWidth), bottom (0,
            // -bottomWidth). Eighths: topWidth 1.3 gives 10.4, which rounds to 10, so 1.25.
            g.offsetX = Math.round(sin * width * 8f) / 8f;
            g.offsetY = Math.round(cos * width * 8f) / 8f;
            g.ringWidth = g.ringExp = g.ringSides = g.ringBottom = g.ringTop = g.angle = 0;
        }

        // Corner slices cover the radius plus the strip offset, with a 1 px margin.
        float absX = Math.abs(g.offsetX);
        float absY = Math.abs(g.offsetY);
        // Example: radius 12 and offset 1.5 give a 15 px slice. The axis is sliced only from 32 px
        // (15 + 15 + 2) up, and the baked width is then 32 whatever the target size.
        g.cornerL = (int) Math.ceil(Math.max(src[0], src[6]) + absX) + 1;
        g.cornerR = (int) Math.ceil(Math.max(src[2], src[4]) + absX) + 1;
        g.cornerT = (int) Math.ceil(Math.max(src[1], src[3]) + absY) + 1;
        g.cornerB = (int) Math.ceil(Math.max(src[5], src[7]) + absY) + 1;
        g.sliceX = w >= g.cornerL + g.cornerR + 2;
        g.sliceY = h >= g.cornerT + g.cornerB + 2;
        g.width = g.sliceX ? g.cornerL + g.cornerR + 2 : w;
        g.height = g.sliceY ? g.cornerT + g.cornerB + 2 : h;
        return g;
    }

    // ---- bake: one white 9-patch per bucket ----

    public static Entry bake(int layer, GlassRim rim, Geometry g) {
        int pad = layer == RING ? (int) Math.ceil(rim.ringWidth) + 2 : 1;
        // Unsliced axes are baked at full target size and keyed by it, so each such size gets its
        // own bitmap.
        Bitmap bitmap = Bitmap.createBitmap(g.width + 2 * pad, g.height + 2 * pad, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(bitmap);
        RectF rect = new RectF(pad, pad, pad + g.width, pad + g.height);
        float[] layerRadii = new float[8]; // quarter units back to full units
        for (int i = 0; i < 8; i++) {
            layerRadii[i] = g.radii[i] / 4f;
        }

        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        p.setColor(0xFFFFFFFF); // single-hue layer: tinted at draw time
        if (layer == RING) {
            float widthDp = rim.ringWidth;
            // Outline grown by half the width, each rounded corner grown by half the width, so the
            // stroke lies just outside the shape.
            RectF rectRing = new RectF(rect);
            rectRing.inset(-widthDp * 0.5f, -widthDp * 0.5f);
            float[] ringRadii = new float[8];
            for (int i = 0; i < 8; i++) {
                // Square corners stay square; only rounded ones grow with the outline.
                ringRadii[i] = layerRadii[i] > 0f ? layerRadii[i] + widthDp * 0.5f : 0f;
            }
            Path outer = new Path();
            outer.addRoundRect(rectRing, ringRadii, Path.Direction.CW);
            p.setStyle(Paint.Style.STROKE);
            p.setStrokeWidth(widthDp);
            if (!rim.isEvenRing()) {
                // The sweep is fitted to the unpadded shape rect, not to the grown ring outline.
                p.setShader(ringSweep(rim, rect));
            } else {
                p.setAlpha(Math.round(255f * Math.min(1f, rim.ringSides)));
            }
            c.drawPath(outer, p);
        } else if (layer == STROKE) {
            Path border = new Path();
            border.addRoundRect(rect, layerRadii, Path.Direction.CW);
            drawInnerStroke(c, border, rim.strokeWidth, p);
        } else {
            Path box = new Path();
            box.addRoundRect(rect, layerRadii, Path.Direction.CW);
            Path inner = new Path();
            inner.addRoundRect(rect.left + g.offsetX, rect.top + g.offsetY,
                    rect.right + g.offsetX, rect.bottom + g.offsetY, layerRadii, Path.Direction.CW);
            c.save();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                c.clipOutPath(inner);
            } else {
                c.clipPath(inner, Region.Op.DIFFERENCE);
            }
            c.drawPath(box, p);
            c.restore();
        }
        bitmap.prepareToDraw(); // move the pixel upload to bake time, off the draw path

        // Stretchable region: 2 px right after the left/top corner slice, or 1 px at the center
        // when that axis isn't sliced.
        int x = pad + (g.sliceX ? g.cornerL : g.width / 2);
        // Example: pad 1 and a sliced cornerL of 15 stretch columns 16 and 17, exactly the two px
        // between the corner slices.
        int y = pad + (g.sliceY ? g.cornerT : g.height / 2);
        byte[] chunk = NinePatchBuilder.createNinePatchChunk(x, x + (g.sliceX ? 2 : 1),
                y, y + (g.sliceY ? 2 : 1), 0, 0, 0, 0, 1).array();
        return new Entry(new NinePatch(bitmap, chunk, null), null, pad, bitmap.getByteCount());
    }

    /**
     * The ring's brightness sweep: 73 stops every 5 degrees over the full circle, blending
     * {@code ringTop}/{@code ringBottom} towards {@code ringSides} by |cos(theta)|^ringExp. Stops
     * are white with varying alpha; the color comes from the tint at draw time. The sweep is
     * rotated by the light angle, stretched to the rect's aspect ratio and centered on it.
     */
    public static SweepGradient ringSweep(GlassRim rim, RectF rect) {
        // The 73 stops include both 0 and 360 degrees, so the first and last colors match and the
        // sweep has no seam.
        final int bins = 73;
        int[] colors = new int[bins];
        float[] positions = new float[bins];
        for (int i = 0; i < bins; i++) {
            double theta = Math.toRadians(i * 5);
            // With ringExp 0 the power is 1 everywhere, pow(0, 0) included, so the whole ring
            // takes ringSides.
            float exp = (float) Math.pow(Math.abs(Math.cos(theta)), rim.ringExp);
            // On the y-down canvas a negative sine points up, so 180..360 degrees use ringTop
            // before rotation.
            float desired = Math.sin(theta) < 0 ? rim.ringTop : rim.ringBottom;
            // Example: ringTop 1, ringSides 0.2 and ringExp 2 at 225 degrees give a power of 0.5,
            // brightness 1 - 0.8 * 0.5 = 0.6, alpha 153.
            float bright = Math.max(0f, Math.min(1f, desired + (rim.ringSides - desired) * exp));
            colors[i] = (Math.round(bright * 255f) << 24) | 0x00FFFFFF;
            positions[i] = i / (float) (bins - 1);
        }
        SweepGradient shader = new SweepGradient(0, 0, colors, positions);
        Matrix m = new Matrix();
        // Order matters: rotate about the origin, stretch x to the aspect ratio, then move the
        // origin to the rect's center.
        m.setRotate(-rim.lightAngle);
        m.postScale(rect.width() / Math.max(1f, rect.height()), 1f);
        m.postTranslate(rect.centerX(), rect.centerY());
        shader.setLocalMatrix(m);
        return shader;
    }

    /** Baked layer: a 9-patch (rrect rims) or a bitmap (path rims); exactly one set. */
    public static final class Entry {
        public final NinePatch patch;
        public final Bitmap bitmap;
        public final int pad;
        public final int bytes;

        /**
         * bytes is what the cache measures, so it must match the byte count of the bitmap held.
         */
        public Entry(NinePatch patch, Bitmap bitmap, int pad, int bytes) {
            this.patch = patch;
            this.bitmap = bitmap;
            this.pad = pad;
            this.bytes = bytes;
        }
    }
}
