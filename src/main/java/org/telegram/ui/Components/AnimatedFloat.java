package org.telegram.ui.Components;

import android.animation.TimeInterpolator;
import android.os.SystemClock;

// A value that moves to each new target over duration; set returns where it is now and calls
// invalidate while it is still moving, so the caller draws the next frame.
public class AnimatedFloat {

    private final Runnable invalidate;
    private final long duration;
    private final TimeInterpolator interpolator;
    private boolean firstSet = true;
    private float value, startValue, target;
    private long startTime;

    public AnimatedFloat(Runnable invalidate, long duration, TimeInterpolator interpolator) {
        this.invalidate = invalidate;
        this.duration = duration;
        this.interpolator = interpolator;
    }

    public float set(float target) {
        long now = SystemClock.uptimeMillis();
        if (firstSet) {
            firstSet = false;
            value = startValue = this.target = target;
            return value;
        }
        if (target != this.target) {
            startValue = value;
            this.target = target;
            startTime = now;
        }
        if (value != target) {
            float t = duration <= 0 ? 1f : Math.min(1f, (now - startTime) / (float) duration);
            value = t >= 1f ? target : startValue + (target - startValue) * interpolator.getInterpolation(t);
            if (value != target && invalidate != null) {
                invalidate.run();
            }
        }
        return value;
    }

    public float get() {
        return value;
    }
}
