/*
 * Draws a flat wallet card face on a Canvas, in a 336 by 205 card coordinate space, and makes it
 * respond to tilt. The layers are a colored face built from tinted mask bitmaps, a rotating
 * screen-blended reflection, grain or finish textures, groove highlights, sparkle stars, a QR
 * badge with pre-lit icon frames, a projected edge thickness and a layered rim. Shared textures
 * and face masks are decoded once into static fields, and icon bitmap sets are cached per resource
 * id and loaded off the UI thread. setRotation derives the light vector, the half vector, the
 * sweep and shine angles and the QR gradient from pitch and yaw, and every draw method reads these
 * results. updateDepthProjection fills the contour arrays that drawDepth reads, and drawSurface
 * sets the rim colors that drawRim uses afterwards.
 */
package org.telegram.ui.Wallet;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.BlendMode;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ComposeShader;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.SweepGradient;
import android.os.Build;
import android.util.LruCache;

import androidx.core.graphics.ColorUtils;

import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import java.util.concurrent.atomic.AtomicBoolean;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.DispatchQueue;
import org.telegram.messenger.FileLog;
import org.telegram.messenger.R;

/**
 * Draw calls share the paint, screenPaint, stroke, matrix and path fields, and each method puts
 * back the paint state it changes before returning.
 */
public final class WalletCard2DMaterial {

    /**
     * Two rows of eight masks: row 0 is used for the stock finish and row 1 for a gift finish.
     * Each mask is tinted through the matching faceFilters entry.
     */
    public static Bitmap[][] faceMasks;
    /**
     * Set to true at the end of the constructor; volatile so a write made on the asset queue
     * thread is visible to other threads.
     */
    public static volatile boolean prepared;
    /**
     * Seven slots in a fixed order: finish light, finish dark, groove along, groove across, QR
     * brush light, QR brush dark, grain. A slot stays null when decoding fails, and each use
     * either checks for null or goes through bitmap(), which ignores null.
     */
    public static Bitmap[] textures;
    /**
     * Lets only the first prewarm call schedule the warm-up construction.
     */
    public static final AtomicBoolean preparing = new AtomicBoolean();
    public static final DispatchQueue ASSET_QUEUE = new DispatchQueue("walletCardAssets", true, 10);
    /**
     * Used when there is no gift finish. Index 0 fills the face background, and indices 1 to 8
     * tint the eight face masks.
     */
    public static final int[] STOCK_FACE_COLORS = {
        0xff006edb, 0xff0072df, 0xff0076e3, 0xff007ae6,
        0xff007ee8, 0xff0081ed, 0xff0084f1, 0xff0087f4,
        0xff008af5
    };
    /**
     * Keeps up to two icon sets, keyed by drawable id. Each set holds 17 bitmaps: a mask, eight
     * light frames and eight dark frames.
     */
    public static final LruCache<Integer, Bitmap[]> ICON_CACHE = new LruCache<>(2);

    /**
     * The contour has 76 points, four corner arcs of 19 points each. The uv, normal, front and
     * back arrays hold x,y pairs for these points, while depthZ holds one value per point.
     */
    public final float[] depthUv = new float[152];
    public final float[] depthNormals = new float[152];
    public final float[] depthFront = new float[152];
    public final float[] depthBack = new float[152];
    public final float[] depthZ = new float[76];
    /**
     * stripZ holds the mean depth of the strip from point i to point i+1, wrapping at the end.
     * depthOrder holds strip indices sorted by descending stripZ.
     */
    public final float[] stripZ = new float[76];
    public final int[] depthOrder = new int[76];
    public final Path depthPath = new Path();
    public final Path clip = new Path();
    public final Path star = new Path();
    public final Path reveal = new Path();
    /**
     * The two finish bitmaps, each masked by finishMask; a slot stays null when its texture is
     * missing.
     */
    public final Shader[] finishes = new Shader[2];
    /**
     * Reflection tints for face slot 0 (source) and slot 1 (target), recomputed together with
     * faceColors.
     */
    public final int[] reflectionTints = new int[2];
    public final Shader[] grooves = new Shader[2];
    public final SweepGradient[] grooveMasks = new SweepGradient[2];
    /**
     * Per-face-slot cache keys and results. drawSurface rebuilds faceColors, faceFilters and
     * reflectionTints only when the edge colors or the gift-finish flag change.
     */
    public final boolean[] surfaceGifts = new boolean[2];
    public final int[] darks = {0, 0};
    public final int[] lights = {0, 0};
    public final int[][] faceColors = new int[2][];
    public final PorterDuffColorFilter[][] faceFilters = new PorterDuffColorFilter[2][8];

    /**
     * Each star is {x, y, size, nx, ny, nz}, where the last three form a unit normal tilted away
     * from +z.
     */
    public final float[][] stars = new float[22][6];
    /**
     * 65 stops, so that stop 0 and stop 64 both sit at angle 0 and the sweep closes without a
     * seam.
     */
    public final int[] qrColors = new int[65];
    public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    public final Paint screenPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    public final Paint stroke = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Matrix matrix = new Matrix();
    public final Context context;
    public final Runnable invalidate;
    /**
     * These gradients are centered on the card or the QR rect, and setRotation turns them by the
     * shine angle through their local matrices.
     */
    public final SweepGradient reflection, finishMask, qrBrushMask;
    public SweepGradient qrGradient;
    public Shader grainFinish, qrBrush;
    public final RectF qr;
    public final RectF inset = new RectF();
    public final RectF face = new RectF(0f, 0f, 336f, 205f);
    /**
     * A 420 by 420 square centered on the card center (168, 102.5). Its half-side of 210 exceeds
     * the card's half-diagonal of about 196.8, so the face still covers the card at any sweep
     * rotation.
     */
    public final RectF faceTextureBounds = new RectF(-42f, -107.5f, 378f, 312.5f);

    /**
     * Filled by installIcon from slots 1 to 8 and 9 to 16 of a cached icon set.
     */
    public final Bitmap[] iconLight = new Bitmap[8], iconDark = new Bitmap[8];
    public Bitmap iconMask;
    public PorterDuffColorFilter reflectionColorFilter, grooveColorFilter;
    public int reflectionTint, grooveTint;
    public int iconRes;
    /**
     * pitch and yaw are in degrees; sweep and shine are in radians.
     */
    public float yaw, pitch, sweep, shine;
    /**
     * (lx, ly, lz) is the unit light direction and (hx, hy, hz) is the unit half vector between
     * the light and the view direction. Both point along +z until setRotation runs.
     */
    public float lx, ly, lz = 1f, hx, hy, hz = 1f;
    /**
     * hasRotation makes the first setRotation call compute everything, even when the angles match
     * the zero defaults.
     */
    public boolean hasRotation, depthBackFacing;
    public float depthScale;
    /**
     * Written by drawSurface and read by drawRim; the starting values equal the stock edge colors.
     */
    public int rimDark = 0xff2368d5, rimLight = 0xff278ff7;

    /**
     * True only after some instance has finished construction and the icon set is still present in
     * the two-entry LRU cache, which can evict it.
     */
    public static boolean isPrepared(int icon) {
        return prepared && ICON_CACHE.get(icon) != null;
    }

    /**
     * Builds a throwaway instance on the asset queue to fill the static textures, the face masks
     * and the qr icon cache. It uses the application context, so the queued task holds no
     * Activity.
     */
    public static void prewarm(Context context) {
        if (!preparing.compareAndSet(false, true)) return;
        ASSET_QUEUE.postRunnable(() -> new WalletCard2DMaterial(context.getApplicationContext(), R.drawable.wallet_card_qr, 46, () -> {}));
    }

    /**
     * Decodes the static assets on the calling thread when they are not loaded yet. setRotation is
     * called near the end because qrGradient stays null until it runs, and drawQr uses it.
     */
    public WalletCard2DMaterial(Context context, int iconRes, int qrMargin, Runnable invalidate) {
        this.invalidate = invalidate;
        this.context = context;
        // Card outline as four corner arcs of 19 points each, with UVs and outward normals
        float offset = WalletCardGeometry.radiusY(205f);
        for (int side = 0; side < 4; side++) {
            float cx = side < 2 ? 310.8f : 25.2f;
            float cy = side == 0 || side == 3 ? offset : 205f - offset;
            for (int i = 0; i <= 18; i++) {
                // Each side covers a 90 degree quadrant in 5 degree steps. Side 0 runs from -90 to
                // 0 at the top-right, side 1 covers the bottom-right, side 2 the bottom-left and
                // side 3 the top-left, so the contour goes clockwise on screen. The straight edges
                // are the gaps between consecutive arcs.
                double angle = Math.toRadians(side * 90 - 90 + i * 5);
                float x = (float) Math.cos(angle), y = (float) Math.sin(angle);
                int base = (side * 19 + i) * 2;
                // Example: side 0 with i = 0 gives angle -90, so x = 0 and y = -1. Then u =
                // 310.8/336 ≈ 0.925 and v = 0, a point on the top edge.
                depthUv[base] = (cx + x * 25.2f) / 336f;
                depthUv[base + 1] = (cy + offset * y) / 205f;
                depthNormals[base] = x;
                depthNormals[base + 1] = y;
            }
        }
        // The QR rect is 48 by 36, and its right edge sits qrMargin in from the card's right edge.
        // With margin 46 it spans x 242 to 290.
        qr = new RectF(336f - qrMargin - 48f, 74f, 336f - qrMargin, 110f);

        // Loaded only once: a failed decode is logged and its slot stays null, and because
        // textures then becomes non-null it is not retried.
        if (textures == null) {
            String[] names = {"finish_light", "finish_dark", "groove_along", "groove_across", "qr_brush_light", "qr_brush_dark", "grain"};
            Bitmap[] loaded = new Bitmap[7];
            for (int i = 0; i < 7; i++) {
                try (InputStream is = context.getAssets().open("wallet_card_2d/" + names[i] + ".webp")) {
                    loaded[i] = BitmapFactory.decodeStream(is);
                    if (loaded[i] != null) loaded[i].prepareToDraw();
                } catch (Exception e) {
                    FileLog.e(e);
                }
            }
            textures = loaded;
        }
        if (faceMasks == null) {
            Bitmap[][] masks = new Bitmap[2][8];
            for (int side = 0; side < 2; side++) {
                for (int i = 0; i < 8; i++) {
                    try (InputStream is = context.getAssets().open("wallet_card_2d/face_" + side + "_" + i + ".webp")) {
                        masks[side][i] = BitmapFactory.decodeStream(is);
                        if (masks[side][i] != null) masks[side][i].prepareToDraw();
                    } catch (Exception e) {
                        FileLog.e(e);
                    }
                }
            }
            faceMasks = masks;
        }
        // 129 stops so the last stop repeats angle 2π. The alpha is secondary(angle) × 64: 64 at
        // angles 0 and π, and 16 where |sin| = 0.64.
        int[] reflectionStops = new int[129];
        int[] finishStops = new int[129];
        for (int i = 0; i <= 128; i++) {
            double angle = i * Math.PI * 2.0 / 128.0;
            reflectionStops[i] = Color.argb(Math.round(secondary(angle) * 64f), 255, 255, 255);
            // Measures the angle on a circle squashed vertically by half. For example, angle 45°
            // gives atan2(0.354, 0.707) ≈ 26.6° and a cosine of 0.894, which is above 0.88 and so
            // fully opaque, while angle 90° gives 0 and full transparency.
            float x = (float) Math.abs(Math.cos(Math.atan2(Math.sin(angle) / 2.0, Math.cos(angle))));
            finishStops[i] = Color.argb(Math.round(smooth(0.18f, 0.88f, x) * 255f), 255, 255, 255);
        }
        reflection = new SweepGradient(168f, 102.5f, reflectionStops, null);
        finishMask = new SweepGradient(168f, 102.5f, finishStops, null);
        // Grain is stretched over the face, and DST_IN keeps it only where finishMask has alpha.
        if (textures[6] != null) {
            Shader grain = new BitmapShader(textures[6], Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
            matrix.setScale(336f / textures[6].getWidth(), 205f / textures[6].getHeight());
            grain.setLocalMatrix(matrix);
            grainFinish = new ComposeShader(grain, finishMask, PorterDuff.Mode.DST_IN);
        }
        for (int side = 0; side < 2; side++) {
            if (textures[side] != null) {
                Shader finish = new BitmapShader(textures[side], Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
                matrix.setScale(336f / textures[side].getWidth(), 205f / textures[side].getHeight());
                finish.setLocalMatrix(matrix);
                finishes[side] = new ComposeShader(finish, finishMask, PorterDuff.Mode.DST_IN);
            }
            if (textures[side + 2] != null) {
                Shader groove = new BitmapShader(textures[side + 2], Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
                matrix.setScale(336f / textures[side + 2].getWidth(), 205f / textures[side + 2].getHeight());
                groove.setLocalMatrix(matrix);
                int[] stops = new int[129];
                for (int i = 0; i <= 128; i++) {
                    double angle = i * Math.PI * 2.0 / 128.0;
                    float radial = (float) Math.abs(Math.cos(Math.atan2(Math.sin(angle) / 2.0, Math.cos(angle))));
                    // along ramps from 0 to 1 as radial rises between the cosines of two fixed
                    // angles. Groove 0 is then weighted by radial², which is strongest near
                    // horizontal, and groove 1 by 1 − radial².
                    float along = smooth((float) Math.cos(1.350884841043611), (float) Math.cos(0.3782477554922111), radial);
                    float across = radial * radial;
                    stops[i] = alpha(0xffffffff, along * (side == 0 ? across : 1f - across));
                }
                grooveMasks[side] = new SweepGradient(168f, 102.5f, stops, null);
                grooves[side] = new ComposeShader(groove, grooveMasks[side], PorterDuff.Mode.DST_IN);
            }
        }
        // SCREEN mode can only lighten, so the reflection and groove passes brighten the face
        // without darkening it.
        screenPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SCREEN));
        stroke.setStyle(Paint.Style.STROKE);
        // Best-candidate sampling with wraparound distance keeps the stars evenly spread
        Random random = new Random(24560118926758988L);
        for (int i = 0; i < stars.length; i++) {
            float best = -1f;
            // The first star takes one candidate; its nearest distance stays Float.MAX_VALUE,
            // which beats -1. Each later star keeps, out of 32 candidates, the one farthest from
            // all placed stars.
            for (int j = 0; j < (i == 0 ? 1 : 32); j++) {
                float x = random.nextFloat() * 336f, y = random.nextFloat() * 205f, nearest = Float.MAX_VALUE;
                for (int k = 0; k < i; k++) {
                    float dx = Math.abs(x - stars[k][0]), dy = Math.abs(y - stars[k][1]);
                    // Distances wrap across the card. For example, x = 10 and x = 330 give dx =
                    // min(320, 16) = 16.
                    dx = Math.min(dx, 336f - dx);
                    dy = Math.min(dy, 205f - dy);
                    nearest = Math.min(nearest, dx * dx + dy * dy);
                }
                if (nearest > best) {
                    stars[i][0] = x;
                    stars[i][1] = y;
                    best = nearest;
                }
            }
            // Size is 1 to 7 scaled by 336/512, so about 0.66 to 4.59 card units.
            stars[i][2] = (random.nextFloat() * 6f + 1f) * 336f / 512f;
            double angle = random.nextFloat() * Math.PI * 2.0;
            float spread = random.nextFloat() * 0.45f + 0.05f;
            // Normalizes (s·cos, s·sin, 1). For example, spread 0.45 gives length 1/√1.2025 ≈
            // 0.912, which is also the z component.
            float length = 1f / (float) Math.sqrt(spread * spread + 1f);
            stars[i][3] = (float) Math.cos(angle) * spread * length;
            stars[i][4] = (float) Math.sin(angle) * spread * length;
            stars[i][5] = length;
        }
        int[] brushStops = new int[65];
        for (int i = 0; i <= 64; i++) {
            // Alpha is |cos|^8 × 0.88 + 0.12: 1.0 along the horizontal and a floor of 0.12 at 90°.
            brushStops[i] = alpha(0xffffffff, (float) Math.pow(Math.abs(Math.cos(i * Math.PI * 2.0 / 64.0)), 8.0) * 0.88f + 0.12f);
        }
        qrBrushMask = new SweepGradient(qr.centerX(), qr.centerY(), brushStops, null);
        if (textures[4] != null) {
            Shader brush = new BitmapShader(textures[4], Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
            // Stretches the brush bitmap onto the QR rect, then moves it to the rect's corner.
            matrix.setScale(qr.width() / textures[4].getWidth(), qr.height() / textures[4].getHeight());
            matrix.postTranslate(qr.left, qr.top);
            brush.setLocalMatrix(matrix);
            qrBrush = new ComposeShader(brush, qrBrushMask, PorterDuff.Mode.DST_IN);
        }
        // A null icon set leaves iconMask null, and drawQr then skips the icon layers.
        installIcon(loadIcon(context, iconRes));
        this.iconRes = iconRes;
        setRotation(0f, 0f);
        prepared = true;
    }

    /**
     * gift layout as read here: [6] and [7] are the reveal center in 0..1, [8] is the blend
     * progress from face slot 0 to slot 1, and [9] above 0.5 selects a fade instead of a circular
     * reveal. When the length is at least 18, [10]/[11] and [14]/[15] hold per-slot finish
     * parameters, and a negative value means none.
     */
    public void drawSurface(Canvas canvas, float[] gift) {
        // Without gift there is one pass with the stock colors; with gift, slot 0 is drawn first
        // and slot 1 over it, which is why gift is never null when f is 1.
        for (int f = 0; f < (gift == null ? 1 : 2); f++) {
            int edge = 0xff2368d5, edgeLight = 0xff278ff7;
            if (gift != null) {
                // Offsets 0 and 4 select gift entries 10/11 for slot 0 and 14/15 for slot 1. The
                // packed tint path uses offsets 0 and 3 instead.
                int color = f * 4;
                if (gift.length >= 18 && gift[color + 10] >= 0) {
                    edge = WalletGiftPalette.surface2DEdge(0xff088fee, (int) gift[color + 10], (int) gift[color + 11]);
                    edgeLight = WalletGiftPalette.surface2DEdge(0xff16abf9, (int) gift[color + 10], (int) gift[color + 11]);
                } else {
                    int packed = f * 3;
                    edge = WalletGiftPalette.tint(0xff2368d5, gift, packed);
                    edgeLight = WalletGiftPalette.tint(0xff278ff7, gift, packed);
                }
            }
            boolean giftFinish = gift != null && gift.length >= 18 && gift[f * 4 + 10] >= 0;
            // Rebuilding only on change avoids allocating eight color filters on every frame.
            if (faceColors[f] == null || darks[f] != edge || lights[f] != edgeLight || surfaceGifts[f] != giftFinish) {
                darks[f] = edge;
                lights[f] = edgeLight;
                surfaceGifts[f] = giftFinish;
                faceColors[f] = faceStops(edge, edgeLight, giftFinish);
                for (int i = 0; i < 8; i++) faceFilters[f][i] = new PorterDuffColorFilter(faceColors[f][i + 1],
                    PorterDuff.Mode.SRC_IN);
                reflectionTints[f] = materialReflectionTint(edge, edgeLight);
            }
            // Skips a slot that is fully hidden: slot 0 once the progress reaches 1, and slot 1
            // while it is still 0.
            if (gift != null && (f == 0 && gift[8] >= 1f || f == 1 && gift[8] <= 0)) continue;
            int layer = canvas.save();
            // In reveal mode the circle radius is 1.2 × progress × 336; progress 0.5 gives a
            // radius of 201.6.
            if (f == 1 && gift[9] < 0.5f && gift[8] < 1) {
                reveal.rewind();
                reveal.addCircle(gift[6] * 336f, gift[7] * 205f, 1.2f * (gift[8] * 336f), Path.Direction.CW);
                canvas.clipPath(reveal);
            }
            // Rotating the face by sweep moves the baked mask shading as the card tilts.
            canvas.rotate((float) Math.toDegrees(sweep), 168f, 102.5f);
            int alpha = f == 1 && gift[9] > 0.5f ? Math.round(gift[8] * 255) : 255;
            // In fade mode the offscreen layer is used only when alpha is below 255, for example
            // progress 0.5 gives alpha 128.
            int rasterSurface = alpha < 255
                ? canvas.saveLayerAlpha(faceTextureBounds, alpha)
                : -1;
            paint.setShader(null);
            paint.setColorFilter(null);
            // The base fill uses stop 0, then each mask is drawn SRC_IN-tinted with stops 1 to 8.
            paint.setColor(faceColors[f][0]);
            canvas.drawRect(faceTextureBounds, paint);
            for (int i = 0; i < 8; i++) {
                Bitmap part = faceMasks[giftFinish ? 1 : 0][i];
                if (part == null) continue;
                paint.setColorFilter(faceFilters[f][i]);
                canvas.drawBitmap(part, null, faceTextureBounds, paint);
            }
            paint.setColorFilter(null);
            if (rasterSurface != -1) canvas.restoreToCount(rasterSurface);
            paint.setAlpha(255);
            canvas.restoreToCount(layer);
        }
        // drawRim draws with these colors, blended by the transition progress.
        rimDark = gift == null ? darks[0] : ColorUtils.blendARGB(darks[0], darks[1], gift[8]);
        rimLight = gift == null ? lights[0] : ColorUtils.blendARGB(lights[0], lights[1], gift[8]);
        // The stock tint 0xff54acff applies to any side without a gift finish; giftWeight is 0
        // unless the full 18-entry gift array is present.
        boolean sourceGiftFinish = gift != null && gift.length >= 18 && gift[10] >= 0;
        boolean targetGiftFinish = gift != null && gift.length >= 18 && gift[14] >= 0;
        float giftWeight = gift != null && gift.length >= 18 ? clamp(gift[8]) : 0;
        int reflectionTintValue = ColorUtils.blendARGB(
            sourceGiftFinish ? reflectionTints[0] : 0xff54acff,
            targetGiftFinish ? reflectionTints[1] : 0xff54acff,
            giftWeight
        );
        if (reflectionColorFilter == null || reflectionTint != reflectionTintValue) {
            reflectionTint = reflectionTintValue;
            reflectionColorFilter = new PorterDuffColorFilter(reflectionTintValue, PorterDuff.Mode.SRC_IN);
        }
        // The base is 0.25 for stock and 0.18 for a gift finish. Dividing by 0.25 makes the stock
        // factor 1: with lz = 1 the alpha is 255, and with 0.18 it is about 184.
        float materialReflectionBase = mix(
            sourceGiftFinish ? 0.18f : 0.25f,
            targetGiftFinish ? 0.18f : 0.25f,
            giftWeight
        );
        screenPaint.setColorFilter(reflectionColorFilter);
        screenPaint.setShader(reflection);
        screenPaint.setAlpha(Math.round((clamp(lz) * 0.28f + 0.72f) * 255f * materialReflectionBase / 0.25f));
        canvas.drawRect(face, screenPaint);
        screenPaint.setColorFilter(null);
        screenPaint.setShader(null);
        paint.setShader(null);
        // BlendMode needs API 29. Older devices instead layer both finish bitmaps at alpha 5 and
        // the masked finishes at alpha 25.
        if (Build.VERSION.SDK_INT >= 29 && grainFinish != null) {
            paint.setBlendMode(BlendMode.SOFT_LIGHT);
            bitmap(canvas, textures[6], face, 10);
            paint.setShader(grainFinish);
            paint.setAlpha(54);
            canvas.drawRect(face, paint);
            paint.setShader(null);
            paint.setAlpha(255);
            paint.setBlendMode(BlendMode.SRC_OVER);
        } else {
            bitmap(canvas, textures[0], face, 5);
            bitmap(canvas, textures[1], face, 5);
            for (Shader finish : finishes) {
                if (finish == null) continue;
                paint.setShader(finish);
                paint.setAlpha(25);
                canvas.drawRect(face, paint);
            }
            paint.setShader(null);
            paint.setAlpha(255);
        }
        // With a gift, the rim light color is brightened by 12% and capped, so a channel of 240
        // gives 268.8, which becomes 255.
        int grooveTintValue = gift == null ? 0xff3995ff : Color.rgb(
            Math.min(255, Math.round(Color.red(rimLight) * 1.12f)),
            Math.min(255, Math.round(Color.green(rimLight) * 1.12f)),
            Math.min(255, Math.round(Color.blue(rimLight) * 1.12f))
        );
        if (grooveColorFilter == null || grooveTint != grooveTintValue) {
            grooveTint = grooveTintValue;
            grooveColorFilter = new PorterDuffColorFilter(grooveTintValue, PorterDuff.Mode.SRC_IN);
        }
        screenPaint.setColorFilter(grooveColorFilter);
        for (Shader groove : grooves) {
            if (groove == null) continue;
            screenPaint.setShader(groove);
            screenPaint.setAlpha(41);
            canvas.drawRect(face, screenPaint);
        }
        screenPaint.setColorFilter(null);
        screenPaint.setShader(null);
        screenPaint.setAlpha(255);
    }

    /**
     * Stretches the bitmap into rect at the given alpha with whatever shader and color filter
     * paint currently has, then resets the alpha. A null bitmap draws nothing.
     */
    public final void bitmap(Canvas canvas, Bitmap bitmap, RectF rect, int alpha) {
        if (bitmap == null) return;
        paint.setAlpha(alpha);
        canvas.drawBitmap(bitmap, null, rect, paint);
        paint.setAlpha(255);
    }

    /**
     * Averages the two colors in linear light and divides by the largest channel, so the brightest
     * channel maps to 255 after the square root, which acts as an approximate gamma. Two black
     * inputs hit the 1e-6 floor and give black.
     */
    public static int materialReflectionTint(int edge, int edgeLight) {
        float r = (linearChannel(Color.red(edge)) + linearChannel(Color.red(edgeLight))) * 0.5f;
        float g = (linearChannel(Color.green(edge)) + linearChannel(Color.green(edgeLight))) * 0.5f;
        float b = (linearChannel(Color.blue(edge)) + linearChannel(Color.blue(edgeLight))) * 0.5f;
        float max = Math.max(1e-6f, Math.max(r, Math.max(g, b)));
        return Color.rgb(
            Math.round((float) Math.sqrt(r / max) * 255f),
            Math.round((float) Math.sqrt(g / max) * 255f),
            Math.round((float) Math.sqrt(b / max) * 255f)
        );
    }

    /**
     * Standard sRGB decode from an 8-bit channel to linear 0..1.
     */
    public static float linearChannel(int channel) {
        float value = channel / 255f;
        return value <= 0.04045f
            ? value / 12.92f
            : (float) Math.pow((value + 0.055f) / 1.055f, 2.4);
    }

    /**
     * Standard sRGB encode from linear 0..1; it is the inverse of linearChannel.
     */
    public static float encodeSrgb(float value) {
        return value <= 0.0031308f
            ? value * 12.92f
            : 1.055f * (float) Math.pow(value, 1f / 2.4f) - 0.055f;
    }

    /**
     * Without a gift finish it returns the shared static array, which callers must not modify.
     * Otherwise it builds nine stops from darkened copies of both edge colors. fill and exposure
     * depend only on constants, so they are the same on every call.
     */
    public static int[] faceStops(int edge, int edgeLight, boolean gift) {
        if (!gift) return STOCK_FACE_COLORS;
        float[] low = new float[3];
        float[] high = new float[3];
        for (int channel = 0; channel < 3; channel++) {
            // Shift 16, 8 and 0 selects red, green and blue.
            int shift = 16 - channel * 8;
            low[channel] = encodeSrgb(linearChannel((edge >> shift) & 0xff) * 0.73f);
            high[channel] = encodeSrgb(linearChannel((edgeLight >> shift) & 0xff) * 0.73f);
        }
        float fill = (mix(0.061f, 0.356f, smooth(-0.45f, 0.72f, 0f))
            + (float) Math.pow(0.9757, mix(3.6f, 1.25f, 0.1066f)) * 0.2556f
            + (float) Math.pow(0.571, mix(5f, 1.5f, 0.1066f)) * 0.1133f
            + (float) Math.pow(0.72, mix(18f, 3.5f, 0.1066f)) * 2.5191f
            + (float) Math.pow(0.68, mix(34f, 5.5f, 0.1066f)) * 0.7832f) * 0.82f * mix(0.92f, 0.6f, 0.1066f)
            * 1.1f * 1.45f;
        float exposure = (mix(0.91f, 1.06f, 0.825f) * fill + 0.136598f) * 1.0760401f * 1.02925f;
        int[] stops = new int[9];
        for (int step = 0; step <= 8; step++) {
            float t = step / 8f;
            int color = 0xff000000;
            for (int channel = 0; channel < 3; channel++) {
                // Moves from the low color to the high color, scaled from 0.8 at step 0 up to 1.0
                // at step 8.
                float value = mix(low[channel], high[channel], t) * (0.2f * t + 0.8f);
                float linear = (value <= 0.04045f ? value / 12.92f : (float) Math.pow((value + 0.055f) / 1.055f, 2.4))
                    * (1.3f * exposure * 1.765f);
                // Blends 35% of a rational tone curve with 65% of the plain clamped value, then
                // re-encodes with a gamma of about 1/2.2.
                float toned = mix(clamp((2.51f * linear + 0.03f) * linear / ((2.43f * linear + 0.59f) * linear + 0.14f)),
                    clamp(linear), 0.65f);
                color |= Math.round((float) Math.pow(toned, 0.45454543828964233) * 255f) << (16 - channel * 8);
            }
            stops[step] = color;
        }
        return stops;
    }

    /**
     * iconRes is updated at once, so when an older load finishes the UI-thread check drops it. The
     * previous bitmaps keep drawing until the new set arrives, and invalidate still runs when the
     * load returned null.
     */
    public void setIcon(int icon) {
        if (icon == iconRes) return;
        iconRes = icon;
        Bitmap[] cached = ICON_CACHE.get(icon);
        if (cached != null) {
            installIcon(cached);
            return;
        }
        ASSET_QUEUE.postRunnable(() -> {
            Bitmap[] textures = loadIcon(context, icon);
            AndroidUtilities.runOnUIThread(() -> {
                if (iconRes != icon) return;
                installIcon(textures);
                invalidate.run();
            });
        });
    }

    /**
     * Set layout: [0] is the mask, [1..8] are the light frames and [9..16] are the dark frames.
     * Only references are copied, so the cache and this instance share the bitmaps.
     */
    public final void installIcon(Bitmap[] textures) {
        if (textures == null) return;
        iconMask = textures[0];
        System.arraycopy(textures, 1, iconLight, 0, 8);
        System.arraycopy(textures, 9, iconDark, 0, 8);
    }

    /**
     * Only the qr and info drawables have packaged textures, and any other id returns null. A set
     * is cached only after all 17 bitmaps decode; on IOException nothing is cached, so a later
     * call retries.
     */
    public static Bitmap[] loadIcon(Context context, int icon) {
        Bitmap[] cached = ICON_CACHE.get(icon);
        if (cached != null) return cached;
        String name;
        if (icon == R.drawable.wallet_card_qr) name = "qr";
        else if (icon == R.drawable.wallet_card_info) name = "info";
        else {
            FileLog.e("Missing packaged wallet icon: " + icon);
            return null;
        }
        try {
            Bitmap[] textures = new Bitmap[17];
            for (int i = 0; i < textures.length; i++) {
                // Index 0 is "mask", 1 to 8 are "light_0" to "light_7", and 9 to 16 are "dark_0"
                // to "dark_7".
                String variant = i == 0 ? "mask" : i <= 8 ? "light_" + (i - 1) : "dark_" + (i - 9);
                try (InputStream is = context.getAssets().open("wallet_card_2d/icon_" + name + "_" + variant + ".webp")) {
                    textures[i] = BitmapFactory.decodeStream(is);
                    if (textures[i] == null) throw new IllegalStateException("Invalid wallet icon texture");
                    textures[i].prepareToDraw();
                }
            }
            ICON_CACHE.put(icon, textures);
            return textures;
        } catch (IOException e) {
            FileLog.e("Missing wallet icon texture", e);
            return null;
        }
    }

    /**
     * Stars inside the QR rect are never drawn, and with front set, stars whose horizontal extent
     * touches x 298 to 328 are skipped as well.
     */
    public void drawStars(Canvas canvas, boolean front) {
        paint.setShader(null);
        paint.setColor(0xffffffff);
        for (float[] item : stars) {
            if (qr.contains(item[0], item[1])) continue;
            if (front && item[0] + item[2] >= 298f && item[0] - item[2] <= 328f) continue;
            double angle = Math.atan2(item[1] - 102.5f, item[0] - 168f);
            // broad follows the sweep and sharp follows shine.
            float broad = smooth(0.25f, 0.85f, broad(angle - sweep));
            float sharp = smooth(0.12f, 0.85f, secondary(angle - shine));
            float normal = Math.max(0, item[3] * lx + item[4] * ly + item[5] * lz);
            float highlight = (float) Math.pow(Math.max(0, item[3] * hx + item[4] * hy + item[5] * hz), 10.0);
            // Combines the two terms like a screen blend: broad 0.5 and sharp 0.5 give 0.75. A
            // Phong-style power of 10 on the half vector then scales the alpha between 16% and
            // 96%.
            float flash = 1 - (1 - broad) * (1 - sharp);
            paint.setAlpha(Math.round(flash * 255f * mix(0.16f, 0.96f, normal * highlight)));
            // Each star is a four-pointed shape: tips at distance size, and inner corners at 0.15
            // × size on the diagonals.
            float x = item[0], y = item[1], size = item[2], wide = size, thin = size * 0.15f;
            star.rewind();
            star.moveTo(x - wide, y);
            star.lineTo(x - thin, y - thin);
            star.lineTo(x, y - size);
            star.lineTo(x + thin, y - thin);
            star.lineTo(x + wide, y);
            star.lineTo(x + thin, y + thin);
            star.lineTo(x, y + size);
            star.lineTo(x - thin, y + thin);
            star.close();
            canvas.drawPath(star, paint);
        }
        paint.setAlpha(255);
    }

    /**
     * Layers are drawn in order under a rounded clip: a lit gradient, two brush bitmaps, the
     * masked brush, the icon shadow, the icon frames, and an edge stroke.
     */
    public void drawQr(Canvas canvas) {
        int layer = canvas.save();
        clip.rewind();
        clip.addRoundRect(qr, 8, 8, Path.Direction.CW);
        canvas.clipPath(clip);
        paint.setShader(qrGradient);
        canvas.drawRect(qr, paint);
        paint.setShader(null);
        bitmap(canvas, textures[4], qr, 55);
        bitmap(canvas, textures[5], qr, 95);
        if (qrBrush != null) {
            paint.setShader(qrBrush);
            paint.setAlpha(95);
            canvas.drawRect(qr, paint);
            paint.setShader(null);
            paint.setAlpha(255);
        }
        if (iconMask != null) {
            // This local value goes from 0.35 to 1 as the card pitches, so the dark mask alpha
            // runs from about 70 up to 152.
            float prepared = smooth(0.05f, 0.42f, -(float) Math.sin(Math.toRadians(pitch))) * 0.65f + 0.35f;
            paint.setColorFilter(new PorterDuffColorFilter(0xff24313c, PorterDuff.Mode.SRC_IN));
            bitmap(canvas, iconMask, qr, Math.round((prepared * 0.495f + 0.1f) * 255f));
            paint.setColorFilter(null);
            // Cross-fade between the two nearest of the eight pre-lit icon frames
            float position = (float) ((shine / (Math.PI * 2) % 1.0 + 1.0) % 1.0 * 8.0);
            int frame = (int) position;
            float fraction = position - frame;
            for (int layerIndex = 0; layerIndex < 2; layerIndex++) {
                float opacity = layerIndex == 0 ? 1 - fraction : fraction;
                int index = (frame + layerIndex) % 8;
                bitmap(canvas, iconDark[index], qr, Math.round(204f * opacity));
                bitmap(canvas, iconLight[index], qr, Math.round(opacity * 248f));
            }
        }
        // The edge gradient turns with shine, 0.7 rad behind it, and is rebuilt on every draw.
        float cx = (float) Math.cos(shine - 0.7), cy = (float) Math.sin(shine - 0.7);
        stroke.setShader(new LinearGradient(
            qr.centerX() - cx * 24f, qr.centerY() - cy * 18f,
            qr.centerX() + cx * 24f, qr.centerY() + cy * 18f,
            new int[]{0x6c101926, 0x0fffffff, 0xa6ffffff},
            new float[]{0, 0.45f, 1}, Shader.TileMode.CLAMP
        ));
        stroke.setStrokeWidth(0.7f);
        // Insetting by half the 0.7 stroke width keeps the stroke inside the clip, and the radius
        // shrinks to match (8 − 0.35).
        inset.set(qr.left + 0.35f, qr.top + 0.35f, qr.right - 0.35f, qr.bottom - 0.35f);
        canvas.drawRoundRect(inset, 7.65f, 7.65f, stroke);
        canvas.restoreToCount(layer);
    }

    /**
     * When depthBackFacing is set, the front and back arrays swap places in the projection call.
     * depthScale turns card units into pixels; for example, a width of 672 gives 2.
     */
    public void updateDepthProjection(WalletCardProjection projection, int width, int height, boolean depthBackFacing) {
        this.depthBackFacing = depthBackFacing;
        projection.projectDepthContour(width, height, depthUv, depthBackFacing ? depthBack : depthFront, depthBackFacing ? depthFront : depthBack, depthZ);
        depthScale = width / 336f;
        for (int i = 0; i < stripZ.length; i++) {
            // The modulo lets strip 75 join point 75 back to point 0.
            stripZ[i] = (depthZ[i] + depthZ[(i + 1) % stripZ.length]) * 0.5f;
            depthOrder[i] = i;
        }
        // Insertion sort of the strips from farthest to nearest
        for (int i = 1; i < stripZ.length; i++) {
            int key = depthOrder[i], cursor = i - 1;
            while (cursor >= 0 && stripZ[depthOrder[cursor]] < stripZ[key]) {
                depthOrder[cursor + 1] = depthOrder[cursor];
                cursor--;
            }
            depthOrder[cursor + 1] = key;
        }
    }

    /**
     * Returns before the first projection, when depthScale is 0, or when the card is within about
     * 0.57° of face-on on both axes, where |sin| is below 0.01.
     */
    public void drawDepth(Canvas canvas, float[] gift) {
        if (depthScale == 0 || Math.abs(Math.sin(Math.toRadians(pitch))) < 0.01f
            && Math.abs(Math.sin(Math.toRadians(yaw))) < 0.01f) return;
        int cool = WalletGiftPalette.card2DEdgeTone(0xff088fee, gift);
        int warm = WalletGiftPalette.card2DEdgeTone(0xff16abf9, gift);
        paint.setShader(null);
        paint.setAlpha(255);
        // The back contour is filled first with the cool tone at 82.5%, then strips are drawn in
        // depthOrder so later strips cover earlier ones.
        paint.setColor(depthColor(cool, warm, 0.82500005f, 0f, 0f));
        depthPath.rewind();
        depthPath.moveTo(depthBack[0], depthBack[1]);
        for (int i = 1; i < 76; i++) depthPath.lineTo(depthBack[i * 2], depthBack[i * 2 + 1]);
        depthPath.close();
        canvas.drawPath(depthPath, paint);
        stroke.setShader(null);
        stroke.setAlpha(255);
        stroke.setStrokeWidth(depthScale * 0.6f);
        for (int i : depthOrder) {
            int j = (i + 1) % 76;
            float nx = (depthNormals[i * 2] + depthNormals[j * 2]) * 0.5f;
            float ny = (depthNormals[i * 2 + 1] + depthNormals[j * 2 + 1]) * 0.5f;
            // The 0.0144 term is 0.12², the squared z tilt, so the normal (nx, ny, ±0.12) comes
            // out unit length.
            float normalLength = 1f / (float) Math.sqrt(nx * nx + ny * ny + 0.0144f);
            nx *= normalLength;
            ny *= normalLength;
            float nz = (depthBackFacing ? -0.12f : 0.12f) * normalLength;
            float side = clamp(lx * nx + ly * ny + lz * nz);
            float edgeSheen = (float) Math.pow(clamp(nx * hx + ny * hy + nz * hz), 24.0);
            // A fully lit side gives (0.38 + 0.36) × 1.5 = 1.11 on the cool tone, and a side
            // facing away keeps 0.54.
            float brightness = (side * 0.38f + 0.36f) * 1.5f;
            float gleam = edgeSheen * 0.1f * 1.5f;
            int rim = depthColor(cool, warm, brightness, 0.089999996f, gleam);
            paint.setColor(rim);
            stroke.setColor(rim);
            depthPath.rewind();
            depthPath.moveTo(depthFront[i * 2], depthFront[i * 2 + 1]);
            depthPath.lineTo(depthFront[j * 2], depthFront[j * 2 + 1]);
            depthPath.lineTo(depthBack[j * 2], depthBack[j * 2 + 1]);
            depthPath.lineTo(depthBack[i * 2], depthBack[i * 2 + 1]);
            depthPath.close();
            stroke.setStrokeWidth(depthScale * 0.6f);
            canvas.drawPath(depthPath, paint);
            canvas.drawPath(depthPath, stroke);
            // The back edge line uses 75% of the strip color and a slightly wider stroke.
            stroke.setColor(depthColor(cool, warm, brightness * 0.75f, 0.067499995f, gleam * 0.75f));
            stroke.setStrokeWidth(depthScale * 0.7f);
            canvas.drawLine(depthBack[i * 2], depthBack[i * 2 + 1], depthBack[j * 2], depthBack[j * 2 + 1], stroke);
        }
    }

    /**
     * Adds gleam × 255 to every channel and caps each channel at 255. For example, 100 × 1.11 +
     * 200 × 0.09 + 0.05 × 255 = 141.75, which rounds to 142.
     */
    public static int depthColor(int cool, int warm, float coolWeight, float warmWeight, float gleam) {
        float addedGleam = gleam * 255f;
        return Color.rgb(
            Math.min(255, Math.round(Color.red(cool) * coolWeight + Color.red(warm) * warmWeight + addedGleam)),
            Math.min(255, Math.round(Color.green(cool) * coolWeight + Color.green(warm) * warmWeight + addedGleam)),
            Math.min(255, Math.round(Color.blue(cool) * coolWeight + Color.blue(warm) * warmWeight + addedGleam))
        );
    }

    public void drawRim(Canvas canvas) {
        // The gradient axis angle moves with yaw and pitch. span is half the card's extent along
        // that axis, so the gradient runs exactly corner to corner; a horizontal axis gives span
        // 168, from x 0 to 336.
        double steer = Math.toRadians(yaw * 3.6 - pitch * 3.2) - 2.0420352248333655;
        float x = (float) Math.cos(steer), y = (float) Math.sin(steer);
        float span = (Math.abs(x) * 336f + Math.abs(
            y
        ) * 205f) * 0.5f;
        // Three nested strokes, inset 0.3, 0.88 and 1.47 with the corner radius reduced by the
        // same amount so they stay concentric. Inner passes get a lighter shadow and less white.
        for (int pass = 0; pass < 3; pass++) {
            float shade = pass == 0 ? 0.66f : pass == 1 ? 0.8f : 0.92f;
            float highlight = pass == 0 ? 0.4f : pass == 1 ? 0.24f : 0.1f;
            int shadowRim = Color.rgb(
                Math.round(Color.red(rimDark) * shade),
                Math.round(Color.green(rimDark) * shade),
                Math.round(Color.blue(rimDark) * shade)
            );
            int lightRim = ColorUtils.blendARGB(rimDark, rimLight, 0.45f);
            int shine = ColorUtils.blendARGB(rimLight, 0xffffffff, highlight);
            stroke.setShader(new LinearGradient(
                168 - x * span, 102.5f - y * span,
                168 + x * span, 102.5f + y * span,
                new int[]{shadowRim, shadowRim, lightRim, shine, shine},
                new float[]{0, 0.32f, 0.53f, 0.76f, 1},
                Shader.TileMode.CLAMP
            ));
            float layerInset = pass == 0 ? 0.3f : pass == 1 ? 0.88f : 1.47f;
            stroke.setStrokeWidth(pass == 0 ? 0.6f : pass == 1 ? 1f : 0.43f);
            inset.set(layerInset, layerInset, 336f - layerInset, 205f
                - layerInset);
            canvas.drawRoundRect(inset, 25.2f - layerInset, 25.2f - layerInset, stroke);
        }
        // Both values saturate once |sin yaw| reaches 1/1.7, about 36°. Positive yaw lights the
        // stops near x = 336 and negative yaw those near x = 0.
        float left = clamp((float) Math.sin(Math.toRadians(
            yaw
        )) * 1.7f);
        float right = clamp(-(float) Math.sin(Math.toRadians(
            yaw
        )) * 1.7f);
        int sheen = ColorUtils.blendARGB(rimLight, 0xffffffff, 0.38f);
        stroke.setShader(new LinearGradient(
            0, 102.5f, 336f, 102.5f,
            new int[]{
                alpha(sheen, right * 0.8f),
                alpha(sheen, right * 0.38f),
                alpha(sheen, 0),
                alpha(sheen, 0),
                alpha(sheen, 0.38f * left),
                alpha(sheen, left * 0.8f)
            },
            new float[]{0, 0.15f, 0.34f, 0.66f, 0.85f, 1},
            Shader.TileMode.CLAMP
        ));
        stroke.setStrokeWidth(1.05f);
        inset.set(0.95f, 0.95f, 335.05f, 204.05f);
        canvas.drawRoundRect(inset, 24.25f, 24.25f, stroke);
        stroke.setShader(null);
    }

    /**
     * Smoothstep between start and end: the value 0.25 on 0..1 gives 0.15625.
     */
    public static float smooth(float start, float end, float value) {
        float t = clamp((value - start) / (end - start));
        return t * t * (3f - 2f * t);
    }

    /**
     * A |cos| lobe peaking at 0 and π, narrower on the cos < 0 side because the exponent there is
     * 5.
     */
    public static float broad(double angle) {
        double c = Math.cos(angle);
        return (float) Math.pow(Math.abs(c), c >= 0 ? 3.081664098613251 : 5.0);
    }

    /**
     * Equals 1 where sin is 0 and falls to 0.25 at |sin| = 0.64.
     */
    public static float secondary(double angle) {
        return (float) Math.pow(Math.pow(Math.sin(angle) / 0.64, 2.0) + 1.0, -2.0);
    }

    /**
     * A sky term that ramps with y, plus four clamped, powered directional lobes evaluated for a
     * direction (x, y, z).
     */
    public static float studio(float x, float y, float z) {
        float sky = mix(0.061f, 0.356f, smooth(-0.45f, 0.72f, y));
        double keyY = y, keyZ = z;
        return sky + (float) Math.pow(Math.max(0.0, 0.2191 * keyY + 0.9757 * keyZ), 3.365) * 0.2556f
            + (float) Math.pow(Math.max(0.0, 0.821 * keyY + 0.571 * keyZ), 4.65) * 0.1133f
            + (float) Math.pow(Math.max(0.0, -x * 0.52 + 0.46 * keyY + keyZ * 0.72), 16.55) * 2.5191f
            + (float) Math.pow(Math.max(0.0, x * 0.72 + keyY * 0.12 + keyZ * 0.68), 31.15) * 0.7832f;
    }

    /**
     * Linear interpolation without clamping; a value outside 0..1 extrapolates.
     */
    public static float mix(float a, float b, float value) {
        return a + (b - a) * value;
    }

    public static float clamp(float value) {
        return Math.max(0f, Math.min(1f, value));
    }

    /**
     * Clamps alpha to 0..1 before scaling it to 0..255.
     */
    public static int alpha(int color, float alpha) {
        return ColorUtils.setAlphaComponent(color, Math.round(clamp(alpha) * 255f));
    }

    /**
     * p is the unit view direction. The light is 0.83p plus a fixed sideways offset, normalized,
     * and the half vector is l + p, normalized. At rest, l ≈ (0.206, 0, 0.978) and h ≈ (0.1037, 0,
     * 0.9946), so the 0.103713065 offset makes shine 0.
     */
    public void setRotation(float pitch, float yaw) {
        if (hasRotation && this.pitch == pitch && this.yaw == yaw) return;
        hasRotation = true;
        this.pitch = pitch;
        this.yaw = yaw;
        double x = Math.toRadians(pitch), y = Math.toRadians(yaw);
        float px = (float) (Math.cos(x) * Math.sin(y)), py = (float) Math.sin(x), pz = (float) (Math.cos(x) * Math.cos(y));
        lx = (float) (Math.cos(y) * 0.175 + px * 0.83);
        ly = 0.83f * py;
        lz = (float) (Math.sin(y) * -0.175 + pz * 0.83);
        float light = (float) Math.sqrt(lx * lx + ly * ly + lz * lz);
        lx /= light;
        ly /= light;
        lz /= light;
        hx = lx + px;
        hy = ly + py;
        hz = lz + pz;
        float half = (float) Math.sqrt(hx * hx + hy * hy + hz * hz);
        hx /= half;
        hy /= half;
        hz /= half;
        // The angle is yaw × 2 − pitch × 1.25 + 1.72, in degrees, converted to radians.
        sweep = (float) Math.toRadians(yaw * 2f + 1.72 - pitch * 1.25);
        shine = (hx - 0.103713065f) * -2f + hy * 4f;
        // One rotation about the card center turns the reflection, the finish mask and both groove
        // masks together.
        matrix.setRotate((float) Math.toDegrees(shine), 168f, 102.5f);
        reflection.setLocalMatrix(matrix);
        finishMask.setLocalMatrix(matrix);
        for (SweepGradient groove : grooveMasks) if (groove != null) groove.setLocalMatrix(matrix);
        float cosPitch = (float) Math.cos(x), sinPitch = (float) Math.sin(x);
        float cosYaw = (float) Math.cos(y), negSinYaw = -(float) Math.sin(y);
        float lighting = studio(
            -cosYaw * px + negSinYaw * pz,
            -sinPitch * negSinYaw * px - cosPitch * py - sinPitch * cosYaw * pz,
            negSinYaw * cosPitch * px - sinPitch * py + cosPitch * cosYaw * pz
        );
        // lit maps the studio value to 0..1, which sets gain between 0.25 and 2.2 and floor
        // between 0.315 and 0.42.
        float lit = clamp((lighting - 0.12f) / 1.8f);
        float gain = mix(0.25f, 2.2f, lit);
        float floor = mix(0.9f, 1.2f, lit) * 0.35f;
        for (int i = 0; i < qrColors.length; i++) {
            double side = Math.abs(Math.cos(i * Math.PI * 2.0 / 64.0));
            // energy / (1 + energy) squeezes any energy below 1, so the tone stays between floor
            // and 1. The blue channel is a little higher than red and green.
            double energy = (gain * (0.4 * side * side + 0.72) + side * 0.65 * side + Math.pow(side, 22.0) * 13.0) * 6.0
                * (clamp(lz) * 0.35 + 0.65);
            float tone = mix(floor, 1f, (float) Math.pow(energy / (1.0 + energy), 0.9545454545454545));
            qrColors[i] = Color.rgb(Math.round(0.992f * tone * 255f), Math.round(0.996f * tone * 255f),
                Math.round(tone * 255f));
        }
        // A new gradient is built on each change of angle and turned about the QR center, and the
        // brush mask gets the same rotation.
        qrGradient = new SweepGradient(qr.centerX(), qr.centerY(), qrColors, null);
        matrix.setRotate((float) Math.toDegrees(shine), qr.centerX(), qr.centerY());
        qrGradient.setLocalMatrix(matrix);
        qrBrushMask.setLocalMatrix(matrix);
    }
}
