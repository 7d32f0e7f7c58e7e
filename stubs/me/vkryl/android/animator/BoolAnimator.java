// Stand-in for the me.vkryl animator (not served by a package registry): the called members only.
package me.vkryl.android.animator;

import android.view.animation.Interpolator;

// A factor that moves between 0 (false) and 1 (true).
public class BoolAnimator {

    private final FactorAnimator animator;
    private boolean value;

    public BoolAnimator(int id, FactorAnimator.Target target, Interpolator interpolator, long duration) {
        animator = new FactorAnimator(id, target, interpolator, duration);
    }

    public boolean getValue() {
        return value;
    }

    public float getFloatValue() {
        return animator.getFactor();
    }

    public void setValue(boolean value, boolean animated) {
        if (this.value == value && (animated || !animator.isAnimating())) {
            return;
        }
        this.value = value;
        animator.changeValue(value ? 1f : 0f, animated);
    }
}
