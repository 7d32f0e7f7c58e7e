/*
 * A back arrow drawn as lines around the bounds' centre, changing shape and colour as rotation
 * goes from 0 to 1. setRotation either jumps to a value or starts a 300ms animation that draw
 * advances frame by frame, calling invalidateSelf until it ends. The paint's alpha combines the
 * blended colour's alpha with the drawable's own alpha.
 */
package org.telegram.ui.ActionBar;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;

import androidx.core.graphics.ColorUtils;

import org.telegram.messenger.AndroidUtilities;

// A back arrow that turns into a cross as its rotation goes from 0 to 1, changing to the rotated
// colour on the way.
public class BackDrawable extends Drawable {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Both colours default to opaque black.
     */
    private int color = 0xff000000, rotatedColor = 0xff000000;
    private float rotation, animateFrom, animateTo;
    private long animationStart;
    private static final long DURATION = 300;

    public BackDrawable(boolean close) {
        // A drawable built with close set to true starts fully turned, as the cross.
        rotation = animateTo = close ? 1f : 0f;
        paint.setStrokeWidth(AndroidUtilities.dp(2));
        paint.setStrokeCap(Paint.Cap.ROUND);
    }

    public void setColor(int color) {
        this.color = color;
        invalidateSelf();
    }

    public void setRotatedColor(int color) {
        this.rotatedColor = color;
        invalidateSelf();
    }

    public void setRotation(float rotation, boolean animated) {
        animateTo = rotation;
        if (animated) {
            // The animation starts from the current rotation, so a call made mid-animation
            // continues smoothly from where it is.
            animateFrom = this.rotation;
            animationStart = SystemClock.uptimeMillis();
        } else {
            this.rotation = rotation;
            // An animationStart of 0 means no animation is running.
            animationStart = 0;
        }
        invalidateSelf();
    }

    @Override
    public void draw(Canvas canvas) {
        if (animationStart != 0) {
            // t is the elapsed share of 300ms; at 150ms in, t is 0.5 and the rotation is halfway
            // from animateFrom to animateTo.
            float t = Math.min(1f, (SystemClock.uptimeMillis() - animationStart) / (float) DURATION);
            rotation = animateFrom + (animateTo - animateFrom) * t;
            if (t >= 1f) {
                animationStart = 0;
            } else {
                // Each frame requests the next one until t reaches 1.
                invalidateSelf();
            }
        }
        // The colour blends toward rotatedColor by the rotation, so it is half-way at 0.5.
        paint.setColor(ColorUtils.blendARGB(color, rotatedColor, rotation));
        // Opaque paint at a drawable alpha of 128 draws at 255 * 128 / 255 = 128.
        paint.setAlpha(paint.getAlpha() * getAlpha() / 255);
        float cx = getBounds().exactCenterX(), cy = getBounds().exactCenterY();
        float half = AndroidUtilities.dp(8);
        canvas.save();
        // The whole figure turns by up to 135 degrees around the centre.
        canvas.rotate(rotation * 135f, cx, cy);
        canvas.drawLine(cx - half, cy, cx + half, cy, paint);
        // The head's strokes open from the arrow's to the cross's other bar.
        float head = AndroidUtilities.lerp(half * .75f, half, rotation);
        float angle = (float) Math.toRadians(AndroidUtilities.lerp(45, 90, rotation));
        float dx = (float) Math.cos(angle) * head, dy = (float) Math.sin(angle) * head;
        float startX = AndroidUtilities.lerp(cx - half, cx, rotation);
        // At 0, two 6dp strokes leave the left end at 45 degrees, forming the arrowhead. At 1,
        // they run 8dp straight up and down from the centre, making a bar that crosses the first
        // one, and the 135-degree turn makes the pair an X.
        canvas.drawLine(startX, cy, startX + dx, cy - dy, paint);
        canvas.drawLine(startX, cy, startX + dx, cy + dy, paint);
        canvas.restore();
    }

    private int alpha = 255;

    @Override
    public void setAlpha(int alpha) {
        this.alpha = alpha;
        invalidateSelf();
    }

    @Override
    public int getAlpha() {
        return alpha;
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        paint.setColorFilter(colorFilter);
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }

    @Override
    public int getIntrinsicWidth() {
        return AndroidUtilities.dp(24);
    }

    @Override
    public int getIntrinsicHeight() {
        return AndroidUtilities.dp(24);
    }
}
