package org.telegram.utils.glass.positions;

import android.graphics.RectF;

import java.util.ArrayList;

// The areas, in the capture root's coordinates, that glass drawables cover.
public class GlassPositionsArray {

    private final ArrayList<RectF> rects = new ArrayList<>();

    public int size() {
        return rects.size();
    }

    public RectF get(int index) {
        return rects.get(index);
    }

    public void add(RectF rect) {
        rects.add(new RectF(rect));
    }

    public void remove(int index) {
        rects.remove(index);
    }

    // Cuts every area to the given rect; areas left empty are dropped.
    public void clip(float left, float top, float right, float bottom) {
        for (int i = rects.size() - 1; i >= 0; i--) {
            if (!rects.get(i).intersect(left, top, right, bottom)) {
                rects.remove(i);
            }
        }
    }
}
