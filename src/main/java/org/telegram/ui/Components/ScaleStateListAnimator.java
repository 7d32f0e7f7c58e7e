/*
 * apply installs a StateListAnimator with two entries. While pressed, a 60 ms animation takes both
 * scales to 1 minus the fraction; in any other state, a 350 ms overshooting animation brings them
 * back to 1. The catch-all empty state set goes last because the first matching entry wins. With
 * the defaults, a fraction of 0.1 gives 0.9 and the tension is 1.5.
 */
package org.telegram.ui.Components;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.StateListAnimator;
import android.view.View;
import android.view.animation.OvershootInterpolator;

// Shrinks a view by scale (a fraction) while it is pressed and lets it spring back on release.
public class ScaleStateListAnimator {

    public static void apply(View view) {
        apply(view, .1f, 1.5f);
    }

    public static void apply(View view, float scale, float tension) {
        StateListAnimator animator = new StateListAnimator();
        animator.addState(new int[] { android.R.attr.state_pressed }, scaleTo(view, 1f - scale, 60, null));
        animator.addState(new int[0], scaleTo(view, 1f, 350, new OvershootInterpolator(tension)));
        view.setStateListAnimator(animator);
    }

    private static AnimatorSet scaleTo(View view, float value, long duration, OvershootInterpolator interpolator) {
        AnimatorSet set = new AnimatorSet();
        set.playTogether(ObjectAnimator.ofFloat(view, View.SCALE_X, value), ObjectAnimator.ofFloat(view, View.SCALE_Y, value));
        set.setDuration(duration);
        if (interpolator != null) set.setInterpolator(interpolator);
        return set;
    }

    // Takes the press animation off the view again.
    public static void reset(View view) {
        view.setStateListAnimator(null);
        // Sets the scale back to 1 on both axes, so the view shows at full size whatever scale the
        // removed animator left.
        view.setScaleX(1f);
        view.setScaleY(1f);
    }
}
