/*
 * Gives each tile a rectangle so that rows of tiles share the container width, or columns share
 * its height, while keeping tile aspects, even areas and an allowed container aspect. layout
 * builds the reference order, the candidate orders and the row splits, then gives every pair to
 * two Evaluators. One Evaluator works on the aspects and one on their inverses, so columns are
 * scored as transposed rows. Each evaluate call fills shared scratch arrays with width shares and
 * row heights, prices the layout, and writes any strictly cheaper one into a single Result through
 * save.
 */
package org.telegram.utils.pip;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Arranges tiles into rows, or into columns, inside a container. Every order from
 * {@link #candidateOrders(float[], int[])} is combined with every split from
 * {@link #compositions(int)}. Each pair is scored as rows and, through inverted
 * aspects, as columns. The cheapest layout is kept.
 */
public abstract class MosaicLayout {

    /**
     * Output of layout: container aspect (width over height, inverted back for columns), chosen
     * order and group sizes, cost, and four rect edges per tile indexed by the caller's tile
     * index. For zero tiles the arrays are empty and cost stays 0.
     */
    public static final class Result {

        public float aspect;
        public boolean columns;
        public float[] rects;
        public float cost;
        public int[] order;
        public int[] counts;

        @Override
        public String toString() {
            return (columns ? "columns " : "rows ")
                + Arrays.toString(counts)
                + " aspect=" + aspect
                + " cost=" + cost
                + " order=" + Arrays.toString(order);
        }
    }

    /**
     * Finds the cheapest rows or columns layout for the given tile aspects. The container
     * aspect is kept within {@code minAspect..maxAspect}.
     */
    public static Result layout(float[] aspects, float[] profile, float minAspect, float maxAspect, int[] priority, float previousAspect) {
        final int n = aspects.length;
        final Result best = new Result();
        // With no tiles nothing is scored: the previous aspect, or 1 when there is none, is
        // clamped into range, e.g. previous 3 with range 0.5..2 gives 2.
        if (n == 0) {
            best.aspect = clamp(previousAspect > 0 ? previousAspect : 1f, minAspect, maxAspect);
            best.rects = new float[0];
            best.order = new int[0];
            best.counts = new int[0];
            return best;
        }
        // Starts at the largest float so the first scored layout is saved; later ones replace it
        // only on a strict improvement.
        best.cost = Float.MAX_VALUE;

        // The priority order is the reference: other candidate orders pay for every tile they
        // place differently from it.
        final int[] identityOrder = stableOrder(priority, n);
        final int[][] orders = candidateOrders(aspects, identityOrder);
        final int[][] counts = compositions(n);

        // Columns are scored as rows of the transposed tiles.
        final float[] inverseAspects = new float[n];
        // Non-positive aspects stay 0 after inversion, so both evaluators treat them as tiles of
        // unknown shape.
        for (int i = 0; i < n; i++) {
            inverseAspects[i] = aspects[i] > 0 ? 1f / aspects[i] : 0;
        }
        final float[] weights = new float[n];
        // Without a profile every tile weighs 1 in the aspect fit.
        for (int i = 0; i < n; i++) {
            weights[i] = profile != null ?  profile[i] : 1f;
        }
        final Evaluator rows = new Evaluator(aspects, weights, minAspect, maxAspect, previousAspect);
        // Inversion reverses the range, so 1/maxAspect becomes the lower bound, e.g. 0.75..3
        // becomes 0.333..1.333.
        final Evaluator columns = new Evaluator(inverseAspects, weights, 1f / maxAspect, 1f / minAspect, previousAspect > 0 ? 1f / previousAspect : 0f);

        for (int[] order : orders) {
            // Each position that differs from the reference order costs 0.05, e.g. [2, 0, 1]
            // against [0, 1, 2] differs in three places and adds 0.15.
            final float penalty = 0.05f * movedCount(order, identityOrder);
            for (int[] count : counts) {
                rows.evaluate(order, count, penalty, best, false);
                if (count.length > 1) {
                    columns.evaluate(order, count, penalty, best, true);
                }
            }
        }
        return best;
    }

    /** Stable, so input order decides among equal priorities; negative priorities go last. */
    public static int[] stableOrder(int[] priority, int n) {
        Integer[] boxed = new Integer[n];
        for (int i = 0; i < n; i++) {
            boxed[i] = i;
        }
        if (priority != null) {
            Arrays.sort(boxed, (a, b) -> {
                // Negative priorities map to Integer.MAX_VALUE so they sort after all others, with
                // ties broken by index; e.g. priorities {2, -1, 0} give [2, 0, 1]. Without
                // priorities the result is 0..n-1.
                int pa = priority[a] < 0 ? Integer.MAX_VALUE : priority[a];
                int pb = priority[b] < 0 ? Integer.MAX_VALUE : priority[b];
                if (pa != pb) {
                    return Integer.compare(pa, pb);
                }
                return Integer.compare(a, b);
            });
        }
        int[] out = new int[n];
        for (int i = 0; i < n; i++) {
            out[i] = boxed[i];
        }
        return out;
    }

    /** The given order plus the tiles sorted by aspect, ascending and descending. */
    public static int[][] candidateOrders(float[] aspects, int[] identity) {
        final int n = identity.length;
        if (n <= 1) {
            return new int[][] {
                identity
            };
        }
        Integer[] boxed = new Integer[n];
        for (int i = 0; i < n; i++) {
            boxed[i] = identity[i];
        }
        // Arrays.sort on objects is stable, so equal aspects keep their reference order;
        // non-positive aspects sort as if square because logAspect maps them to 0.
        Arrays.sort(boxed, (a, b) -> Float.compare(logAspect(aspects[a]), logAspect(aspects[b])));

        // Ascending aspect puts the narrowest tiles first; flatFirst is the same list reversed, so
        // ties also come out reversed.
        int[] tallFirst = new int[n];
        int[] flatFirst = new int[n];
        for (int i = 0; i < n; i++) {
            tallFirst[i] = boxed[i];
            flatFirst[n - 1 - i] = boxed[i];
        }
        // A sorted order equal to the reference is left out, so no order is scored twice.
        if (Arrays.equals(tallFirst, identity)) {
            return new int[][] {
                identity,
                flatFirst
            };
        }
        if (Arrays.equals(flatFirst, identity)) {
            return new int[][] {
                identity,
                tallFirst
            };
        }
        return new int[][] {
            identity,
            tallFirst,
            flatFirst
        };
    }

    /**
     * On a log scale an aspect and its inverse lie equally far from 1; non-positive aspects map to
     * 0, the log of a square.
     */
    public static float logAspect(float aspect) {
        return aspect > 0 ? (float) Math.log(aspect) : 0;
    }

    /**
     * Counts differing positions, not swaps: rotating three tiles counts 3. Both arrays must have
     * the same length.
     */
    public static int movedCount(int[] order, int[] identity) {
        int moved = 0;
        for (int i = 0; i < order.length; i++) {
            if (order[i] != identity[i]) {
                moved++;
            }
        }
        return moved;
    }

    /** All 2^(n - 1) row splits up to 8 tiles; above that, only near-equal splits. */
    public static int[][] compositions(int n) {
        if (n <= 8) {
            // Bit b set starts a new row after tile b + 1, so the 2^(n-1) masks give distinct
            // splits, 128 for n = 8. Example n = 4, mask 0b010: the run grows to 2, the cut closes
            // the first row, the run grows to 2 again, giving [2, 2]; mask 0 gives [4] and all
            // bits set give [1, 1, 1, 1].
            final int cuts = n - 1;
            final int[][] result = new int[1 << cuts][];
            for (int mask = 0; mask < result.length; mask++) {
                int rows = Integer.bitCount(mask) + 1;
                int[] count = new int[rows];
                int row = 0;
                int run = 1;
                for (int bit = 0; bit < cuts; bit++) {
                    if ((mask & (1 << bit)) != 0) {
                        count[row++] = run;
                        run = 1;
                    } else {
                        run++;
                    }
                }
                // The last run has no cut after it and is closed here; for n = 1 this yields the
                // single split [1].
                count[row] = run;
                result[mask] = count;
            }
            return result;
        }
        ArrayList<int[]> result = new ArrayList<>();
        // For each row count, row sizes differ by at most one; the remainder goes to the first
        // rows in small and to the last rows in large, e.g. n = 10 with 3 rows gives [4, 3, 3] and
        // [3, 3, 4]. On an even split both arrays would be equal, so only one is added.
        for (int rows = 1; rows <= n; rows++) {
            int base = n / rows;
            int extra = n % rows;
            int[] small = new int[rows];
            int[] large = new int[rows];
            for (int i = 0; i < rows; i++) {
                small[i] = base + (i < extra ? 1 : 0);
                large[i] = base + (i >= rows - extra ? 1 : 0);
            }
            result.add(small);
            if (extra != 0) {
                result.add(large);
            }
        }
        return result.toArray(new int[0][]);
    }

    /**
     * If min exceeds max, min wins.
     */
    public static float clamp(float value, float min, float max) {
        return Math.max(min, Math.min(max, value));
    }

    /**
     * Scores one axis: it turns an order and a split into width shares and row heights, prices
     * them against the tile aspects and weights, and saves improvements. Its scratch arrays are
     * overwritten by each evaluate call, so one instance serves one call at a time.
     */
    public static final class Evaluator {

        /**
         * Extra weight on the squared aspect error, so large mismatches cost more than in
         * proportion.
         */
        private static final float ALIGNMENT = 1.5f;
        // Limits of a tile's width share relative to the row's mean aspect.
        private static final float MIN_SHARE = 0.8196721f;
        /**
         * MIN_SHARE is the reciprocal of MAX_SHARE, so a tile can be widened or narrowed by the
         * same factor of 1.22.
         */
        private static final float MAX_SHARE = 1.22f;
        /**
         * Importance given to tiles with non-positive aspect in place of their weight.
         */
        private static final float INVALID_WEIGHT = 0.3f;

        public final float[] aspects;
        public final float[] weights;
        public final float minAspect;
        public final float maxAspect;
        public final float previousAspect;
        /**
         * When the range is a single value or empty, the container aspect is fixed at minAspect
         * and the squareness cost is off.
         */
        public final boolean free;

        public final float[] share;       // per tile, summing to 1 within each row
        public final float[] candidates = new float[3];
        /**
         * Height of each row at unit width, the inverse of its aspect; indexed by row, so n
         * entries always suffice.
         */
        public final float[] rowNatural;
        /**
         * Normalized heights of the current blend step, summing to 1; save reads them, so they
         * must still belong to the step being saved.
         */
        public final float[] rowHeight;

        public Evaluator(float[] aspects, float[] weights, float minAspect, float maxAspect, float previousAspect) {
            this.aspects = aspects;
            this.weights = weights;
            this.minAspect = minAspect;
            this.maxAspect = maxAspect;
            this.previousAspect = previousAspect;
            this.free = maxAspect > minAspect;
            this.share = new float[aspects.length];
            this.rowNatural = new float[aspects.length];
            this.rowHeight = new float[aspects.length];
        }

        /**
         * Tries nine height blends and one or two container aspects for each; only a candidate
         * beating best by more than 1e-5 is saved, so among near-equal costs the earlier order,
         * rows before columns and lower t win.
         */
        public void evaluate(int[] order, int[] counts, float penalty, Result best, boolean columns) {
            final int n = order.length;
            final int rows = counts.length;

            float total = 0;
            int first = 0;
            for (int i = 0; i < rows; i++) {
                // rowShares fills share for this row and returns its aspect. Example: aspects 1
                // and 4 give about 4.08, so the natural height is about 0.245.
                final float deficit = rowShares(order, first, counts[i]);
                rowNatural[i] = 1f / deficit;
                total += rowNatural[i];
                first += counts[i];
            }

            for (int step = 0; step <= 8; step++) {
                // Row heights blend from the natural heights (t = 0) towards heights
                // proportional to the tile count of each row (t = 1):
                //
                //     h_i = (natural_i / total)^(1 - t) * (count_i / n)^t
                //
                // then normalized to sum to one.
                float t = step / 8f;
                float sum = 0;
                // Example: natural heights 0.6 and 0.2 (total 0.8) with counts [1, 3] give 0.75
                // and 0.25 at t = 0, 0.25 and 0.75 at t = 1, and sqrt(0.75 * 0.25) = 0.433 for
                // both at t = 0.5, normalized to 0.5 each.
                for (int i = 0; i < rows; i++) {
                    float argument = rowNatural[i] / total;
                    float from = counts[i] / (float)n;
                    rowHeight[i] = (float)(Math.pow(argument, 1f - t) * Math.pow(from, t));
                    sum += rowHeight[i];
                }
                for (int i = 0; i < rows; i++) {
                    rowHeight[i] /= sum;
                }

                final int candidateCount;
                if (free) {
                    // The best-fitting aspect, and the previous one if it is still allowed.
                    candidates[0] = clamp(bestContainerAspect(order, counts), minAspect, maxAspect);
                    if (previousAspect >= minAspect && previousAspect <= maxAspect) {
                        candidates[1] = previousAspect;
                        candidateCount = 2;
                    } else {
                        candidateCount = 1;
                    }
                } else {
                    // The container aspect is fixed.
                    candidates[0] = minAspect;
                    candidateCount = 1;
                }
                for (int candidate = 0; candidate < candidateCount; candidate++) {
                    final float aspect = candidates[candidate];
                    // The order penalty and container cost depend only on order and aspect; the
                    // tile cost also uses the shares and heights of this step.
                    float cost = penalty + containerCost(aspect);
                    cost += tilesCost(order, counts, aspect);
                    // The 1e-5 margin keeps float noise from replacing an equal layout found
                    // earlier.
                    if (cost < best.cost - 1e-5f) {
                        save(best, cost, order, counts, aspect, columns);
                    }
                }
            }
        }

        /**
         * Splits the width of a row among its tiles in proportion to their aspects, clamped
         * around the row's geometric mean aspect.
         *
         * @return the aspect of the whole row
         */
        public final float rowShares(int[] order, int first, int count) {
            double logSum = 0;
            int valid = 0;
            for (int i = 0; i < count; i++) {
                float aspect = aspects[order[first + i]];
                if (aspect > 0) {
                    logSum += Math.log(aspect);
                    valid++;
                }
            }
            // Geometric mean of the positive aspects; a row with none of them uses 1.
            float mean = valid > 0 ? (float) Math.exp(logSum / valid) : 1f;
            float total = 0;
            for (int i = 0; i < count; i++) {
                float aspect = aspects[order[first + i]];
                // A tile's width relative to the mean follows its aspect ratio to the mean,
                // clamped to about 0.82..1.22; unknown shapes count as 1. Example aspects 1 and 4:
                // mean 2, values 0.82 and 1.22.
                float value = aspect > 0 ? clamp(aspect / mean, MIN_SHARE, MAX_SHARE) : 1f;
                share[first + i] = value;
                total += value;
            }
            for (int i = 0; i < count; i++) {
                share[first + i] /= total;
            }
            // The mean times the summed values is the row aspect, e.g. 2 * 2.04 = 4.08 for the row
            // above; a single tile returns its own aspect.
            return mean * total;
        }

        /** Weighted geometric mean of the container aspects at which each tile keeps its own aspect. */
        public final float bestContainerAspect(int[] order, int[] count) {
            double weighted = 0;
            double weight = 0;
            int tile = 0;
            for (int row = 0; row < count.length; row++) {
                for (int i = 0; i < count[row]; i++, tile++) {
                    float aspect = aspects[order[tile]];
                    // Unknown shapes are fitted as squares with INVALID_WEIGHT importance.
                    float importance = aspect > 0 ? weights[order[tile]] : INVALID_WEIGHT;
                    if (!(aspect > 0)) {
                        aspect = 1f;
                    }
                    // A tile with width share s in a row of height h inside a container of aspect
                    // A has aspect s * A / h, so the container giving it its own aspect a is a * h
                    // / s; averaging the logs with weights yields a geometric mean.
                    weighted += importance * Math.log(aspect * rowHeight[row] / share[tile]);
                    weight += importance;
                }
            }
            return (float) Math.exp(weighted / weight);
        }

        /** Penalises moving away from the previous aspect and, when free, away from square. */
        public final float containerCost(float aspect) {
            // Example: aspect 2 after a previous 1 in a free range costs 0.08 * 0.693 + 0.4 *
            // 0.480, about 0.25.
            float log = (float) Math.log(aspect);
            float cost = 0;
            if (previousAspect > 0) {
                cost += 0.08f * Math.abs(log - (float) Math.log(previousAspect));
            }
            if (free) {
                cost += 0.4f * log * log;
            }
            return cost;
        }

        /**
         * Sums the aspect mismatch of every tile and the deviation of its area from an even
         * share, plus a penalty when the largest tile is more than 1.5 times the smallest.
         */
        public final float tilesCost(int[] order, int[] count, float aspect) {
            final int n = order.length;
            float minArea = Float.MAX_VALUE;
            float maxArea = 0;
            float cost = 0;

            int tile = 0;
            for (int i = 0; i < count.length; i++) {
                final float rowHeight = this.rowHeight[i];
                final int items = count[i];
                for (int j = 0; j < items; j++, tile++) {
                    // Tile area as a fraction of the container.
                    float area = share[tile] * rowHeight;
                    minArea = Math.min(minArea, area);
                    maxArea = Math.max(maxArea, area);

                    float source = aspects[order[tile]];
                    float produced = (share[tile] * aspect) / rowHeight;
                    if (source > 0) {
                        // The error is 1 minus smaller over larger aspect, in 0..1; e.g. wanted 1
                        // and produced 2 give 0.5, costing weight * (0.5 + 1.5 * 0.25) = 0.875 *
                        // weight.
                        float error = 1f - Math.min(source, produced) / Math.max(source, produced);
                        cost += weights[order[tile]] * (error + ALIGNMENT * error * error);
                    } else {
                        // Unknown shapes are compared with a square at a linear cost only.
                        float error = 1f - Math.min(1f, produced) / Math.max(1f, produced);
                        cost += INVALID_WEIGHT * error;
                    }

                    // Zero when the tile gets exactly 1/n of the container; grows with the squared
                    // log of the deviation in either direction.
                    float magnification = (float) Math.log(area * n);
                    cost += MAGNIFICATION_WEIGHT * magnification * magnification;
                }
            }
            // Only area ratios above 1.5 cost; e.g. a largest tile three times the smallest adds 8
            // * ln 2, about 5.5.
            float extent = (float) Math.log((maxArea / minArea) / 1.5f);
            if (extent > 0) {
                cost += 8f * extent;
            }
            return cost;
        }

        /**
         * Weight of the squared log deviation from an even area.
         */
        private static final float MAGNIFICATION_WEIGHT = 0.3f;

        /**
         * Stores the layout in {@code best}; rects hold left, top, right, bottom in 0..1,
         * indexed by tile.
         */
        public final void save(Result best, float cost, int[] order, int[] count, float aspect, boolean columns) {
            final int n = order.length;
            best.cost = cost;
            best.columns = columns;
            best.order = order.clone();
            best.counts = count.clone();
            // Column layouts were scored on inverted aspects, so the aspect is inverted back.
            best.aspect = columns ? 1f / aspect : aspect;
            best.rects = new float[n * 4];

            int tile = 0;
            float top = 0;
            for (int i = 0; i < count.length; i++) {
                // The last row and the last tile in each row end exactly at 1, absorbing rounding
                // in the summed heights and shares.
                float bottom = i == count.length - 1 ? 1f : top + rowHeight[i];
                float left = 0;
                for (int j = 0; j < count[i]; j++, tile++) {
                    float right = j == count[i] - 1 ? 1f : left + share[tile];
                    // Rects are stored by the caller's tile index, not by position in the order.
                    final int index = order[tile];
                    // In columns the scored rows are vertical strips: row top and bottom become
                    // left and right, and tile left and right become top and bottom.
                    if (columns) {
                        best.rects[index * 4] = top;
                        best.rects[index * 4 + 1] = left;
                        best.rects[index * 4 + 2] = bottom;
                        best.rects[index * 4 + 3] = right;
                    } else {
                        best.rects[index * 4] = left;
                        best.rects[index * 4 + 1] = top;
                        best.rects[index * 4 + 2] = right;
                        best.rects[index * 4 + 3] = bottom;
                    }
                    left = right;
                }
                top = bottom;
            }
        }
    }
}
