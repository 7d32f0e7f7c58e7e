package org.telegram.ui.Components;

import android.os.SystemClock;
import android.view.View;

import androidx.core.graphics.ColorUtils;

// A colour that fades to each new target; set returns the colour for now and redraws the view
// while it is still changing.
public class AnimatedColor {

    public static final long DURATION = 200;

    private final View parent;
    private boolean firstSet = true;
    private int color, startColor, target;
    private long startTime;

    public AnimatedColor(View parent) {
        this.parent = parent;
    }

    public int set(int target) {
        long now = SystemClock.uptimeMillis();
        if (firstSet) {
            firstSet = false;
            color = startColor = this.target = target;
            return color;
        }
        if (target != this.target) {
            startColor = color;
            this.target = target;
            startTime = now;
        }
        if (color != target) {
            float t = Math.min(1f, (now - startTime) / (float) DURATION);
            color = t >= 1f ? target : ColorUtils.blendARGB(startColor, target, t);
            if (color != target && parent != null) {
                parent.postInvalidateOnAnimation();
            }
        }
        return color;
    }
}
