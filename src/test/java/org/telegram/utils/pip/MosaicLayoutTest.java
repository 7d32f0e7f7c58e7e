/*
 * Tests MosaicLayout.layout, which takes one aspect ratio per tile, an optional second per-tile
 * array, a lowest and a highest container aspect, optional priorities and a previous aspect. It
 * returns row counts, the chosen container aspect, a tile order and a flat array of rects. Each
 * test builds one input, checks a few direct results, then runs assertTiles: every rect must lie
 * in the unit square, no two may overlap, and together they must cover it.
 */
package org.telegram.utils.pip;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class MosaicLayoutTest {

    /**
     * Each rect is left, top, right, bottom as fractions of the container. Two tiles count as
     * apart when some pair of opposite edges is separated, with 1e-5 slack so edges that only
     * touch after float rounding still pass. No overlap plus a summed area of 1 within 1e-4 means
     * the tiles cover the container with no gaps.
     */
    private static void assertTiles(MosaicLayout.Result result, int n) {
        float area = 0;
        for (int i = 0; i < n; i++) {
            float[] a = rect(result, i);
            assertTrue(a[0] >= 0 && a[1] >= 0 && a[2] <= 1 && a[3] <= 1 && a[0] < a[2] && a[1] < a[3]);
            area += (a[2] - a[0]) * (a[3] - a[1]);
            for (int j = i + 1; j < n; j++) {
                float[] b = rect(result, j);
                boolean apart = a[2] <= b[0] + 1e-5f || b[2] <= a[0] + 1e-5f || a[3] <= b[1] + 1e-5f || b[3] <= a[1] + 1e-5f;
                assertTrue("tiles " + i + " and " + j + " overlap", apart);
            }
        }
        assertEquals("the tiles fill the container", 1f, area, 1e-4f);
    }

    /**
     * Copies the tile's four floats out of the flat array, which holds four per tile; for example,
     * tile 3 reads rects[12..15].
     */
    private static float[] rect(MosaicLayout.Result result, int tile) {
        float[] out = new float[4];
        System.arraycopy(result.rects, tile * 4, out, 0, 4);
        return out;
    }

    @Test
    public void fourSquaresMakeATwoByTwoGrid() {
        // Four square tiles give two rows of two in a square container, so the last tile is the
        // bottom-right quarter, 0.5..1 on both axes.
        MosaicLayout.Result result = MosaicLayout.layout(new float[]{1, 1, 1, 1}, null, 0.45f, 2.35f, null, 0);
        assertArrayEquals(new int[]{2, 2}, result.counts);
        assertEquals(1f, result.aspect, 1e-4f);
        assertArrayEquals(new float[]{0.5f, 0.5f, 1, 1}, rect(result, 3), 1e-4f);
        assertTiles(result, 4);
    }

    @Test
    public void twoWideVideosStackAndKeepTheirShape() {
        // Two 16:9 tiles stack one per row, so the container is 16 wide by 2 × 9 high, an aspect
        // of 16/18.
        MosaicLayout.Result result = MosaicLayout.layout(new float[]{16 / 9f, 16 / 9f}, null, 0.45f, 2.35f, null, 0);
        assertArrayEquals(new int[]{1, 1}, result.counts);
        assertEquals(16 / 18f, result.aspect, 1e-3f);
        assertTiles(result, 2);
    }

    @Test
    public void mixedVideosTileTheContainerWithinItsAspectBounds() {
        float[] aspects = {16 / 9f, 0.75f, 1f, 0.5f, 2f};
        MosaicLayout.Result result = MosaicLayout.layout(aspects, new float[]{2, 1, 1, 1, 1}, 0.45f, 2.35f, null, 0);
        assertTrue(result.aspect >= 0.45f && result.aspect <= 2.35f);
        assertTiles(result, aspects.length);
    }

    @Test
    public void aFixedContainerAspectIsKept() {
        // With the lowest and highest aspect both 1.5, the container has no other shape it can
        // take.
        MosaicLayout.Result result = MosaicLayout.layout(new float[]{16 / 9f, 16 / 9f, 0.75f}, null, 1.5f, 1.5f, null, 0);
        assertEquals(1.5f, result.aspect, 1e-5f);
        assertTiles(result, 3);
    }

    @Test
    public void tilesWithoutPriorityGoLast() {
        // Priority -1 sorts after 0 and 1, so tile 0 is placed last, giving the order [1, 2, 0].
        MosaicLayout.Result result = MosaicLayout.layout(new float[]{1, 1, 1}, null, 0.45f, 2.35f, new int[]{-1, 0, 1}, 0);
        assertArrayEquals(new int[]{1, 2, 0}, result.order);
        assertTiles(result, 3);
    }

    @Test
    public void noTilesKeepThePreviousAspectWithinBounds() {
        // With no tiles, a previous aspect of 3 is clamped to the highest bound 2.35, while a
        // previous aspect of 0 gives 1.
        assertEquals(2.35f, MosaicLayout.layout(new float[0], null, 0.45f, 2.35f, null, 3f).aspect, 0);
        assertEquals(1f, MosaicLayout.layout(new float[0], null, 0.45f, 2.35f, null, 0).aspect, 0);
    }
}
