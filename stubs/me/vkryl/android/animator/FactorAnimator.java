// Stand-in for the me.vkryl animator (not served by a package registry): the called members only,
// animating a factor with the platform's ValueAnimator.
package me.vkryl.android.animator;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.view.animation.Interpolator;

// Moves a float factor to a target over a duration, reporting each step to its target.
public class FactorAnimator {

    public interface Target {
        void onFactorChanged(int id, float factor, float fraction, FactorAnimator callee);

        default void onFactorChangeFinished(int id, float finalFactor, FactorAnimator callee) {
        }
    }

    private final int id;
    private final Target target;
    private final Interpolator interpolator;
    private final long duration;
    private float factor;
    private ValueAnimator animator;

    public FactorAnimator(int id, Target target, Interpolator interpolator, long duration) {
        this(id, target, interpolator, duration, 0f);
    }

    public FactorAnimator(int id, Target target, Interpolator interpolator, long duration, float startFactor) {
        this.id = id;
        this.target = target;
        this.interpolator = interpolator;
        this.duration = duration;
        this.factor = startFactor;
    }

    public float getFactor() {
        return factor;
    }

    public boolean isAnimating() {
        return animator != null;
    }

    // Cancels a running animation and sets the factor at once, without reporting it.
    public void forceFactor(float factor) {
        cancel();
        this.factor = factor;
    }

    public void cancel() {
        if (animator != null) {
            ValueAnimator running = animator;
            animator = null;
            running.cancel();
        }
    }

    public void animateTo(float toFactor) {
        cancel();
        if (factor == toFactor) {
            target.onFactorChangeFinished(id, factor, this);
            return;
        }
        final float fromFactor = factor;
        ValueAnimator animator = ValueAnimator.ofFloat(0f, 1f);
        animator.setDuration(duration);
        animator.setInterpolator(interpolator);
        animator.addUpdateListener(a -> {
            if (this.animator != a) {
                return;
            }
            float fraction = (float) a.getAnimatedValue();
            factor = fromFactor + (toFactor - fromFactor) * fraction;
            target.onFactorChanged(id, factor, fraction, this);
        });
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator a) {
                if (FactorAnimator.this.animator != a) {
                    return;
                }
                FactorAnimator.this.animator = null;
                if (factor != toFactor) {
                    factor = toFactor;
                    target.onFactorChanged(id, factor, 1f, FactorAnimator.this);
                }
                target.onFactorChangeFinished(id, factor, FactorAnimator.this);
            }
        });
        this.animator = animator;
        animator.start();
    }

    // Sets the factor, animated or at once; an immediate change is reported too.
    public void changeValue(float toFactor, boolean animated) {
        if (animated) {
            animateTo(toFactor);
        } else {
            cancel();
            if (factor != toFactor) {
                factor = toFactor;
                target.onFactorChanged(id, factor, 1f, this);
                target.onFactorChangeFinished(id, factor, this);
            }
        }
    }
}
