package org.telegram.ui.Components.blur3.capture;

import android.graphics.Canvas;
import android.graphics.RectF;

// Draws what lies in rect (in the capture root's coordinates) into the canvas.
public interface IBlur3Capture {
    void capture(Canvas canvas, RectF rect);
}
