/*
 * Draws a tinted diamond drawable with two blurred shadows behind it. The shadow bitmaps come from
 * one 84x84 render of the diamond and are shared statically by every instance; their draw offsets
 * are kept in paired int arrays. Nothing is drawn until setTint has run, because draw returns
 * early while tintR keeps its initial -1. setTint turns the requested colour into a colour-matrix
 * filter on this instance's diamond, and draw scales the 84-unit shadows to the bounds before
 * painting the diamond over them.
 */
package org.telegram.ui.Wallet;

import android.graphics.Bitmap;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.ApplicationLoader;
import org.telegram.messenger.R;

public final class WalletDiamondSprite extends Drawable {
    /**
     * Luminance weights for red, green and blue; they sum to 1, which the luminance correction in
     * setTint relies on.
     */
    public static final float[] LUMA = {
        0.2126f, 0.7152f, 0.0722f
    };

    public static Bitmap softShadow;
    public static final int[] softOffset = new int[2];

    public static Bitmap outlineShadow;
    public static final int[] outlineOffset = new int[2];

    public final Drawable diamond;
    public final Paint shadowPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);

    /**
     * -1 means no tint has been set yet, and draw skips everything until setTint stores a real
     * colour.
     */
    public float tintR = -1;
    public float tintG;
    public float tintB;

    public int alpha = 255;

    public float shadowAlpha = 1f;
    public void setShadowAlpha(float shadowAlpha) {
        this.shadowAlpha = shadowAlpha;
    }

    public static void loadShadows(Drawable drawable) {
        // Only the first call renders; later calls reuse the shared bitmaps whatever drawable they
        // pass.
        if (softShadow != null) return;
        Bitmap diamondBitmap = Bitmap.createBitmap(84, 84, Bitmap.Config.ARGB_8888);

        drawable.setBounds(0, 0, 84, 84);
        Canvas canvas = new Canvas(diamondBitmap);
        drawable.draw(canvas);

        Paint shadowPaint = new Paint();
        shadowPaint.setMaskFilter(new BlurMaskFilter(15, BlurMaskFilter.Blur.NORMAL));
        // With a blur mask, extractAlpha returns an alpha-only bitmap larger than the source and
        // writes into softOffset where that bitmap must be placed to line up with the diamond.
        softShadow = diamondBitmap.extractAlpha(shadowPaint, softOffset);
        shadowPaint.setMaskFilter(new BlurMaskFilter(4.5f, BlurMaskFilter.Blur.NORMAL));
        outlineShadow = diamondBitmap.extractAlpha(shadowPaint, outlineOffset);

        // Only the two alpha masks are kept.
        diamondBitmap.recycle();
    }

    public WalletDiamondSprite(int width, int height) {
        intrinsicWidth = width;
        intrinsicHeight = height;

        // Mutated so the colour filter from setTint affects only this instance and not other
        // drawables sharing the same resource state.
        diamond = ApplicationLoader.applicationContext.getResources().getDrawable(R.drawable.wallet_card_diamond).mutate();
        loadShadows(diamond);
    }

    /**
     * Pulls each channel toward the largest one until chroma is at most 55% of it, keeping the
     * largest channel as it is; for example (1, 0, 0) has chroma 1 and limit 0.55, so the scale is
     * 0.55 and the result is (1, 0.45, 0.45).
     */
    public static float[] capSaturation(float r, float g, float b) {
        final float max = Math.max(r, Math.max(g, b));
        float chroma = max - Math.min(r, Math.min(g, b));
        final float maxChroma = max * .55f;
        if (chroma > maxChroma) {
            final float scale = maxChroma / chroma;
            r = max + (r - max) * scale;
            g = max + (g - max) * scale;
            b = max + (b - max) * scale;
        }
        return new float[] { r, g, b };
    }

    public static float[] referenceTint;

    public void setTint(float r, float g, float b) {
        final float[] capped = capSaturation(r, g, b);
        r = capped[0]; g = capped[1]; b = capped[2];

        // The comparison runs after capping, so repeat calls with the same effective colour skip
        // rebuilding the filter.
        if (r == tintR && g == tintG && b == tintB) return;
        tintR = r;
        tintG = g;
        tintB = b;

        // Rotates the hue of the reference tint around the gray axis towards the
        // target tint and scales the chroma by the ratio of their magnitudes.
        if (referenceTint == null) referenceTint = capSaturation(0, 0.47809f, 1f);
        final float rr = referenceTint[0], rg = referenceTint[1], rb = referenceTint[2];

        // Projects both colours onto two axes orthogonal to grey, red against green and red+green
        // against blue; the angle in that plane is the hue and the length is the chroma.
        final double rRB = (rr - rg) / Math.sqrt(2.0);
        final double rYV = (rr + rg - 2f * rb) / Math.sqrt(6.0);
        final double tRB = (r - g)   / Math.sqrt(2.0);
        final double tYV = (r + g - 2f * b) / Math.sqrt(6.0);

        final double refT = Math.atan2(rYV, rRB);
        final double tgtT = Math.atan2(tYV, tRB);
        double dt = tgtT - refT;
        // Wraps the difference into [-π, π] so the rotation takes the shorter way round.
        dt = Math.IEEEremainder(dt, 2 * Math.PI);

        final double refMag = Math.hypot(rRB, rYV);
        final double tgtMag = Math.hypot(tRB, tYV);
        // Hue rotations of up to 60 degrees reduce the chroma by up to 30%.
        final double MAX_ROT = Math.PI / 3;
        final double rotClamp = Math.min(1.0, Math.abs(dt) / MAX_ROT);
        // For example, a 30° difference gives rotClamp 0.5, so the chroma ratio is multiplied by
        // 0.85; at 60° or more it is multiplied by 0.7. A grey target gives satLift 0.
        final double satLift = tgtMag / refMag * (1.0 - rotClamp * 0.3f);

        final double cosDt = Math.cos(dt);
        final double sinDt = Math.sin(dt) / Math.sqrt(3.0);

        // A rotation about the grey axis in which only the rotating part is scaled by satLift;
        // with satLift 0 every entry becomes 1/3, so each output channel is the plain average of
        // the inputs.
        final double diag     = (cosDt - cosDt * (1.0 / 3.0)) * satLift + 1.0 / 3.0;
        final double off      = 1.0 / 3.0 - cosDt * satLift * (1.0 / 3.0);
        final double offRot   = satLift * sinDt;

        final float[] matrix = new float[20];
        // Fills the top-left 3x3 of Android's 4x5 colour matrix (row stride 5); the cyclic −/+
        // offRot entries set the direction of rotation.
        for (int out = 0; out < 3; out++) {
            for (int in = 0; in < 3; in++) {
                double v = (out == in) ? diag : off;
                if (in == (out + 1) % 3)      v -= offRot;
                else if (in == (out + 2) % 3) v += offRot;
                matrix[out * 5 + in] = (float) v;
            }
        }

        // Shift each input column so that the matrix preserves luminance.
        for (int out = 0; out < 3; out++) {
            // Sums column out weighted by luminance; adding the same difference to all three
            // entries moves that sum to exactly LUMA[out], so output luminance equals input
            // luminance for every colour.
            final float rowLuma = LUMA[0] * matrix[out] + LUMA[1] * matrix[5 + out] + LUMA[2] * matrix[10 + out];
            final float target = LUMA[out];
            for (int in = 0; in < 3; in++) {
                matrix[in * 5 + out] += target - rowLuma;
            }
        }
        // Alpha passes through unchanged, and the offset column stays zero.
        matrix[18] = 1;

        diamond.setColorFilter(new ColorMatrixColorFilter(matrix));
        invalidateSelf();
    }

    public final int intrinsicWidth, intrinsicHeight;

    public int getIntrinsicWidth() {
        return intrinsicWidth;
    }
    public int getIntrinsicHeight() {
        return intrinsicHeight;
    }

    @Override
    public void setAlpha(int alpha) {
        this.alpha = alpha;
    }

    @Override
    public void setColorFilter(ColorFilter cf) {}

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }

    @Override
    public void draw(Canvas canvas) {
        // Nothing is drawn when fully transparent or before a tint exists.
        if (alpha <= 0) return;
        if (tintR < 0) return;
        Rect bounds = getBounds();

        if (shadowAlpha > 0) {
            float w = bounds.width(), h = bounds.height();

            canvas.save();
            canvas.translate(bounds.left, bounds.top);
            // The shadow masks live in the 84-unit space of loadShadows, so the canvas is scaled
            // to map that space onto the bounds.
            canvas.scale(w / 84, h / 84);

            shadowPaint.setColor(0xff000000);
            // At alpha 255 and shadowAlpha 1 this gives 89 for the soft shadow and 140 for the
            // outline.
            shadowPaint.setAlpha((int) (alpha * 0.35f * shadowAlpha));
            // The extra dp(1) is divided by the vertical scale so the soft shadow drops one dp on
            // screen at any size.
            canvas.drawBitmap(softShadow, softOffset[0], softOffset[1] + AndroidUtilities.dp(1) / (h / 84), shadowPaint);
            shadowPaint.setAlpha((int) (alpha * 0.55f * shadowAlpha));
            canvas.drawBitmap(outlineShadow, outlineOffset[0], outlineOffset[1], shadowPaint);

            canvas.restore();
        }

        // The diamond is drawn last, over the shadows, on the unscaled canvas.
        diamond.setBounds(bounds);
        diamond.setAlpha(alpha);
        diamond.draw(canvas);
    }
}
