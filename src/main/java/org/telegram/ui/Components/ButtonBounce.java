package org.telegram.ui.Components;

import android.view.View;

// The shrink of a pressed button: its scale eases towards 1 - diff while pressed and back after.
public class ButtonBounce {

    private final AnimatedFloat pressedProgress;
    private boolean pressed;

    public ButtonBounce(View view) {
        pressedProgress = new AnimatedFloat(view, 0, 180, CubicBezierInterpolator.EASE_OUT_QUINT);
    }

    public void setPressed(boolean pressed) {
        this.pressed = pressed;
    }

    public float getScale(float diff) {
        return 1f - diff * pressedProgress.set(pressed ? 1 : 0);
    }
}
