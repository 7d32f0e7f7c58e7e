/*
 * Maps animation progress through a cubic Bézier curve from (0,0) to (1,1) with control points
 * (x1,y1) and (x2,y2), the same form as CSS cubic-bezier timing. Each call solves x(t) = input
 * numerically and returns y(t) for that t.
 */
package org.telegram.ui.Components;

import android.view.animation.Interpolator;

public class CubicBezierInterpolator implements Interpolator {

    public static final CubicBezierInterpolator DEFAULT = new CubicBezierInterpolator(0.25, 0.1, 0.25, 1);
    public static final CubicBezierInterpolator EASE_OUT = new CubicBezierInterpolator(0, 0, .58, 1);
    public static final CubicBezierInterpolator EASE_OUT_QUINT = new CubicBezierInterpolator(.23, 1, .32, 1);

    private final double x1, y1, x2, y2;

    public CubicBezierInterpolator(double x1, double y1, double x2, double y2) {
        this.x1 = x1;
        this.y1 = y1;
        this.x2 = x2;
        this.y2 = y2;
    }

    /**
     * Gives one coordinate of the curve at t, with the end points fixed at 0 and 1; the same
     * formula serves both x and y.
     */
    private static double bezier(double t, double p1, double p2) {
        double u = 1 - t;
        return 3 * u * u * t * p1 + 3 * u * t * t * p2 + t * t * t;
    }

    @Override
    public float getInterpolation(float input) {
        // Inputs outside 0..1 are clamped, so an animator that overshoots still ends exactly on 0
        // or 1.
        if (input <= 0) return 0;
        if (input >= 1) return 1;
        // Finds t with x(t) = input by bisection (x(t) is monotonic for 0 <= x1, x2 <= 1).
        double lo = 0, hi = 1, t = input;
        // Thirty halvings narrow t to within 2^-30, finer than the float result can show.
        for (int i = 0; i < 30; i++) {
            t = (lo + hi) / 2;
            if (bezier(t, x1, x2) < input) lo = t;
            else hi = t;
        }
        return (float) bezier(t, y1, y2);
    }
}
