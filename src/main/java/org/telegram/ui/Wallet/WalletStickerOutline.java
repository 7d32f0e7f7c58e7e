package org.telegram.ui.Wallet;

import android.graphics.Bitmap;

import org.telegram.messenger.DispatchQueue;

// The white die-cut border of a card sticker, computed off the UI thread on square ARGB frames of
// SIZE x SIZE: every transparent pixel within RADIUS of the art becomes border, and a soft shadow
// is blurred from the result.
public class WalletStickerOutline {

    private static final int SIZE = 288;
    private static final int RADIUS = 6;
    private static DispatchQueue queue;

    public static DispatchQueue queue() {
        if (queue == null) {
            queue = new DispatchQueue("walletStickerOutline");
        }
        return queue;
    }

    // One row of distances, reused across calls.
    public static int lineBufferSize() {
        return SIZE;
    }

    // out = in over a white border; alpha gets the distance (in pixels, capped) to the nearest art.
    public static void compose(int[] in, int[] out, int[] alpha, int[] line) {
        final int far = RADIUS + 1;
        for (int y = 0; y < SIZE; y++) {
            // horizontal distance to an opaque pixel, in both directions
            int d = far;
            for (int x = 0; x < SIZE; x++) {
                d = (in[y * SIZE + x] >>> 24) > 127 ? 0 : Math.min(far, d + 1);
                line[x] = d;
            }
            d = far;
            for (int x = SIZE - 1; x >= 0; x--) {
                d = (in[y * SIZE + x] >>> 24) > 127 ? 0 : Math.min(far, d + 1);
                alpha[y * SIZE + x] = Math.min(line[x], d);
            }
        }
        for (int x = 0; x < SIZE; x++) {
            for (int y = 0; y < SIZE; y++) {
                int best = alpha[y * SIZE + x];
                for (int dy = -RADIUS; dy <= RADIUS && best > 0; dy++) {
                    int yy = y + dy;
                    if (yy < 0 || yy >= SIZE) continue;
                    int h = alpha[yy * SIZE + x];
                    if (h <= RADIUS && h * h + dy * dy <= RADIUS * RADIUS) best = 0;
                }
                line[x] = best;
                int p = in[y * SIZE + x];
                if ((p >>> 24) > 0) {
                    // art over white
                    int a = p >>> 24;
                    int r = ((p >> 16 & 0xff) * a + 255 * (255 - a)) / 255;
                    int g = ((p >> 8 & 0xff) * a + 255 * (255 - a)) / 255;
                    int b = ((p & 0xff) * a + 255 * (255 - a)) / 255;
                    out[y * SIZE + x] = 0xff000000 | r << 16 | g << 8 | b;
                } else {
                    out[y * SIZE + x] = best == 0 ? 0xffffffff : 0;
                }
            }
        }
    }

    // Whether the outlined art covers enough of the frame to be worth a shadow.
    public static boolean covered(int[] out) {
        int solid = 0;
        for (int p : out) {
            if ((p >>> 24) != 0) solid++;
        }
        return solid > out.length / 50;
    }

    // A soft grey drop shadow of the outlined shape, a box blur of its alpha.
    public static Bitmap shadow(int[] out) {
        int[] pixels = new int[out.length];
        final int r = 4;
        for (int y = 0; y < SIZE; y++) {
            for (int x = 0; x < SIZE; x++) {
                int sum = 0, n = 0;
                for (int dy = -r; dy <= r; dy += 2) {
                    for (int dx = -r; dx <= r; dx += 2) {
                        int xx = x + dx, yy = y + dy;
                        if (xx < 0 || yy < 0 || xx >= SIZE || yy >= SIZE) continue;
                        sum += out[yy * SIZE + xx] >>> 24;
                        n++;
                    }
                }
                pixels[y * SIZE + x] = (sum / Math.max(1, n) / 3) << 24;
            }
        }
        return Bitmap.createBitmap(pixels, SIZE, SIZE, Bitmap.Config.ARGB_8888);
    }
}
