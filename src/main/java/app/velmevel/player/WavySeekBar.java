/*
 * Draws a track whose played part, from the left end to the thumb, is a sine wave of adjustable
 * amplitude, and whose unplayed part is a straight line, with a ring as the thumb. Touch handling
 * turns the finger's x into progress over the same inset track that onDraw uses. It reports
 * onSeekStart on touch, onSeekMove only once a drag passes the touch slop, and onSeekEnd on
 * release or cancel.
 */
package app.velmevel.player;

import static org.telegram.messenger.AndroidUtilities.dp;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

// A seek bar whose played part is drawn as a wave (flat with amplitude 0); a drag or a tap sets
// the progress, told to the delegate as it starts, moves and ends.
public class WavySeekBar extends View {

    public interface Delegate {
        void onSeekStart();

        void onSeekMove(float progress);

        /**
         * wasTap is true when the finger lifted without passing the touch slop. A cancelled
         * gesture always reports false.
         */
        void onSeekEnd(float progress, boolean wasTap);
    }

    private final Paint activePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint inactivePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path wave = new Path();
    private final int touchSlop;
    private Delegate delegate;
    private float progress;
    private float maxAmplitude = dp(3);
    private float downX;
    private boolean dragging;

    public WavySeekBar(Context context) {
        super(context);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        activePaint.setStyle(Paint.Style.STROKE);
        activePaint.setStrokeCap(Paint.Cap.ROUND);
        activePaint.setStrokeWidth(dp(4));
        inactivePaint.setStyle(Paint.Style.STROKE);
        inactivePaint.setStrokeCap(Paint.Cap.ROUND);
        inactivePaint.setStrokeWidth(dp(4));
    }

    public void setMaxAmplitude(float amplitude) {
        maxAmplitude = amplitude;
        invalidate();
    }

    public void setDelegate(Delegate delegate) {
        this.delegate = delegate;
    }

    public void setProgress(float value) {
        // The value is clamped to 0..1, so callers may pass anything.
        progress = Math.max(0f, Math.min(1f, value));
        invalidate();
    }

    public void setColors(int active, int inactive) {
        activePaint.setColor(active);
        inactivePaint.setColor(inactive);
        invalidate();
    }

    private float progressAt(float x) {
        float left = getPaddingLeft() + dp(10), width = getWidth() - getPaddingRight() - dp(10) - left;
        // The track is inset 10 dp inside the padding, and its width is floored at 1 px so nothing
        // divides by zero before layout. E.g. at density 3, a 300 px view with no padding has a
        // track from 30 to 270 px, so x = 150 gives 0.5.
        return Math.max(0f, Math.min(1f, (x - left) / Math.max(1f, width)));
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = event.getX();
                dragging = false;
                // This keeps a scrolling parent from taking over the gesture once a seek has
                // begun.
                getParent().requestDisallowInterceptTouchEvent(true);
                if (delegate != null) delegate.onSeekStart();
                return true;
            case MotionEvent.ACTION_MOVE:
                // Movements inside the slop are swallowed, so a slightly shaky tap still counts as
                // a tap. Once dragging starts, every move updates the progress.
                if (!dragging && Math.abs(event.getX() - downX) < touchSlop) return true;
                dragging = true;
                setProgress(progressAt(event.getX()));
                if (delegate != null) delegate.onSeekMove(progress);
                return true;
            case MotionEvent.ACTION_UP:
                // A tap also moves the progress to the tapped point before onSeekEnd is called.
                setProgress(progressAt(event.getX()));
                if (delegate != null) delegate.onSeekEnd(progress, !dragging);
                return true;
            case MotionEvent.ACTION_CANCEL:
                // Cancel keeps the last progress instead of reading the event's position.
                if (delegate != null) delegate.onSeekEnd(progress, false);
                return true;
        }
        return super.onTouchEvent(event);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float left = getPaddingLeft() + dp(10), right = getWidth() - getPaddingRight() - dp(10);
        float y = getHeight() / 2f, x = left + (right - left) * progress;
        canvas.drawLine(x, y, right, y, inactivePaint);
        wave.reset();
        wave.moveTo(left, y);
        for (float at = left; at <= x; at += 2) {
            // Points every 2 px follow a sine with a period of 2π × 6 dp, about 38 dp, and
            // amplitude 0 gives a flat path. The last point can fall up to 2 px short of the thumb
            // centre, inside the thumb ring.
            wave.lineTo(at, y + maxAmplitude * (float) Math.sin((at - left) / dp(6)));
        }
        canvas.drawPath(wave, activePaint);
        // activePaint strokes rather than fills, so the thumb is a ring of radius 8 dp, not a
        // filled dot.
        canvas.drawCircle(x, y, dp(8), activePaint);
    }
}
