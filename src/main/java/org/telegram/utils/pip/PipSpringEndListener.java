/*
 * Collects ended position springs into the shared list and calls PipScaleListener.updateLayout()
 * once both are in it.
 */
package org.telegram.utils.pip;

import androidx.dynamicanimation.animation.DynamicAnimation;
import androidx.dynamicanimation.animation.SpringAnimation;

import java.util.List;

/** Runs the scale listener's layout update once both position springs have ended. */
public class PipSpringEndListener implements DynamicAnimation.OnAnimationEndListener {
    private final PipScaleListener scaleListener;
    private final List springs;

    public PipSpringEndListener(PipScaleListener scaleListener, List springs) {
        this.scaleListener = scaleListener;
        this.springs = springs;
    }

    @Override
    public void onAnimationEnd(DynamicAnimation animation, boolean canceled, float value, float velocity) {
        // Removed on its first end so a later run of the same spring does not add it to the list
        // again.
        animation.removeEndListener(this);
        springs.add((SpringAnimation)animation);
        if (springs.size() == 2) {
            scaleListener.updateLayout();
        }
    }
}
