/*
 * Draws a translucent circle a quarter width in from one side, labelled with the seeked seconds,
 * for as long as isAnimating holds. The hint is either held by setShowing(true), or in one-shot
 * mode lasts 800 ms after the last addTime. Each draw asks the delegate to invalidate again, so
 * frames keep coming until the hint ends. The first draw after that clears startTime and calls
 * onAnimationEnd once.
 */
package org.telegram.ui.Components;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;

import org.telegram.messenger.AndroidUtilities;

// The seek hint over a video: a shade over the left or right side with the time seeked
// ("+10s"), shown once for a double tap or held while a long-press seek runs.
public class VideoForwardDrawable extends Drawable {

    /**
     * How long a one-shot hint lasts after the last addTime, in milliseconds.
     */
    private static final long ONE_SHOT_DURATION = 800;

    public interface VideoForwardDrawableDelegate {
        void onAnimationEnd();

        void invalidate();
    }

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private VideoForwardDrawableDelegate delegate;
    private boolean leftSide;
    private boolean oneShoot;
    private boolean showing;
    private long time;
    private long startTime;
    private float playScaleFactor = 1f;

    /**
     * Round videos get 14dp text, others 12dp.
     */
    public VideoForwardDrawable(boolean isRound) {
        paint.setColor(0x33ffffff);
        textPaint.setColor(0xffffffff);
        textPaint.setTextSize(AndroidUtilities.dp(isRound ? 14 : 12));
        textPaint.setTextAlign(Paint.Align.CENTER);
    }

    public void setDelegate(VideoForwardDrawableDelegate delegate) {
        this.delegate = delegate;
    }

    public void setPlayScaleFactor(float value) {
        playScaleFactor = value;
    }

    public void setOneShootAnimation(boolean value) {
        oneShoot = value;
    }

    public void setLeftSide(boolean value) {
        if (leftSide != value) {
            // Changing side resets the total, so seconds seeked the other way don't carry over.
            time = 0;
        }
        leftSide = value;
    }

    public void setShowing(boolean value) {
        showing = value;
        startTime = SystemClock.uptimeMillis();
        invalidate();
    }

    public void setTime(long value) {
        time = value;
    }

    // Adds to the time shown and restarts the one-shot hint.
    public void addTime(long value) {
        // A tap after the hint has ended starts a fresh count, while taps within 800 ms add up:
        // 10000 and then 10000 shows "+20s".
        if (oneShoot && !isAnimating()) {
            time = 0;
        }
        time += value;
        startTime = SystemClock.uptimeMillis();
        invalidate();
    }

    public boolean isAnimating() {
        // By precedence this reads: showing, or (oneShoot and started and under 800 ms ago).
        return showing || oneShoot && startTime != 0 && SystemClock.uptimeMillis() - startTime < ONE_SHOT_DURATION;
    }

    private void invalidate() {
        if (delegate != null) {
            delegate.invalidate();
        }
    }

    @Override
    public void draw(Canvas canvas) {
        if (!isAnimating()) {
            // A nonzero startTime marks an end not yet reported; zeroing it makes onAnimationEnd
            // fire once.
            if (startTime != 0 && delegate != null) {
                startTime = 0;
                delegate.onAnimationEnd();
            }
            return;
        }
        Rect bounds = getBounds();
        // With bounds from 0 to 400, cx is 100 on the left side and 300 on the right.
        float cx = leftSide ? bounds.left + bounds.width() / 4f : bounds.right - bounds.width() / 4f;
        // Half the shorter side, scaled by playScaleFactor.
        float radius = Math.min(bounds.width(), bounds.height()) * playScaleFactor / 2f;
        canvas.drawCircle(cx, bounds.centerY(), radius, paint);
        if (time != 0) {
            // time is in milliseconds and is shown as whole seconds, so 15500 shows "+15s"; the
            // baseline a third of the text size below centre keeps the label visually centred.
            canvas.drawText((leftSide ? "-" : "+") + time / 1000 + "s", cx, bounds.centerY() + textPaint.getTextSize() / 3f, textPaint);
        }
        // Requests the next frame while the hint is still running.
        invalidate();
    }

    @Override
    public void setAlpha(int alpha) {
        paint.setAlpha(alpha / 5);
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }
}
