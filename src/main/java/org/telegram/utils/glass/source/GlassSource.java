package org.telegram.utils.glass.source;

import android.graphics.Canvas;

// What glass shows through: draws the area (left, top, right, bottom) of the capture root.
public interface GlassSource {
    void draw(Canvas canvas, float left, float top, float right, float bottom);
}
