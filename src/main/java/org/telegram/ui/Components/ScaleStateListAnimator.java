package org.telegram.ui.Components;

import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.animation.StateListAnimator;
import android.view.View;

// Shrinks a view a little while it is pressed.
public class ScaleStateListAnimator {

    public static void apply(View view) {
        StateListAnimator animator = new StateListAnimator();
        animator.addState(new int[]{android.R.attr.state_pressed}, scaleTo(view, 0.9f));
        animator.addState(new int[0], scaleTo(view, 1f));
        view.setStateListAnimator(animator);
    }

    private static ObjectAnimator scaleTo(View view, float scale) {
        ObjectAnimator animator = ObjectAnimator.ofPropertyValuesHolder(view, PropertyValuesHolder.ofFloat(View.SCALE_X, scale), PropertyValuesHolder.ofFloat(View.SCALE_Y, scale));
        animator.setDuration(120);
        return animator;
    }
}
