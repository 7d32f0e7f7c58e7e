/*
 * Merges areas that lie close together. merge looks for the first pair of areas within the gaps,
 * grows the earlier one to their union, removes the later one, and starts over until no pair is
 * near, so chains of close areas end up as one.
 */
package org.telegram.utils.glass.positions;

import android.graphics.RectF;

// Joins areas lying within the given gaps of each other into one, so that nearby glass is
// captured once.
public class GlassPositionsMerger {

    private final float maxGapX;
    private final float maxGapY;

    public GlassPositionsMerger(float maxGapX, float maxGapY) {
        this.maxGapX = maxGapX;
        this.maxGapY = maxGapY;
    }

    public boolean isNear(RectF a, RectF b) {
        // A gap is negative when the areas overlap on that axis. Example: a.right 100 and b.left
        // 108 give gapX 8, which is near when maxGapX is 10 or more. Both axes must pass.
        float gapX = Math.max(a.left, b.left) - Math.min(a.right, b.right);
        float gapY = Math.max(a.top, b.top) - Math.min(a.bottom, b.bottom);
        return gapX <= maxGapX && gapY <= maxGapY;
    }

    public void merge(GlassPositionsArray positions) {
        boolean merged = true;
        while (merged) {
            merged = false;
            for (int i = 0; i < positions.size() && !merged; i++) {
                for (int j = i + 1; j < positions.size(); j++) {
                    if (isNear(positions.get(i), positions.get(j))) {
                        positions.get(i).union(positions.get(j));
                        positions.remove(j);
                        merged = true;
                        break;
                    }
                }
            }
        }
    }
}
