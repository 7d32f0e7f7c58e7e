package org.telegram.ui.Components;

import android.animation.TimeInterpolator;
import android.os.SystemClock;
import android.view.View;

// A value that eases towards the target it is set to, over the transition's duration after its
// delay, redrawing its view while it moves; read it from the view's draw.
public class AnimatedFloat {

    private final View parent;
    private final long transitionDelay;
    private final long transitionDuration;
    private final TimeInterpolator interpolator;
    private float value, startValue, targetValue;
    private long startTime;
    private boolean firstSet = true;

    public AnimatedFloat(View parent, long transitionDelay, long transitionDuration, TimeInterpolator interpolator) {
        this.parent = parent;
        this.transitionDelay = transitionDelay;
        this.transitionDuration = transitionDuration;
        this.interpolator = interpolator;
    }

    public float set(float target) {
        return set(target, false);
    }

    // force jumps to the target at once.
    public float set(float target, boolean force) {
        long now = SystemClock.elapsedRealtime();
        if (force || firstSet) {
            firstSet = false;
            value = startValue = targetValue = target;
            return value;
        }
        if (target != targetValue) {
            startValue = value;
            targetValue = target;
            startTime = now;
        }
        if (value != targetValue) {
            float t = Math.max(0, Math.min(1, (now - startTime - transitionDelay) / (float) Math.max(1, transitionDuration)));
            value = t >= 1 ? targetValue : startValue + (targetValue - startValue) * interpolator.getInterpolation(t);
            if (parent != null) {
                parent.invalidate();
            }
            if (onInvalidate != null) {
                onInvalidate.run();
            }
        }
        return value;
    }

    public AnimatedFloat(View parent, long transitionDuration, TimeInterpolator interpolator) {
        this(parent, 0, transitionDuration, interpolator);
    }

    public float set(boolean target) {
        return set(target ? 1f : 0f);
    }

    // Jumps to the value at once.
    public void force(float target) {
        set(target, true);
    }

    private Runnable onInvalidate;

    // A value whose movement calls invalidate instead of redrawing a view.
    public AnimatedFloat(Runnable invalidate, long transitionDuration, TimeInterpolator interpolator) {
        this((View) null, 0, transitionDuration, interpolator);
        onInvalidate = invalidate;
    }
}
