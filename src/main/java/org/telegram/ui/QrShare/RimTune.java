package org.telegram.ui.QrShare;

// Tuning values of the QR screen's glass and motion. v[3]: the glass body's white, in percent;
// v[51]: the QR intro's length, ms. g[0]: the rim of the emoji tab strip ([4] its width, dp;
// [8] its offset, dp, outward when negative).
public final class RimTune {

    public static final float[] v = new float[52];
    public static final float[][] g = {new float[9]};

    static {
        v[3] = 12f;
        v[51] = 1200f;
        g[0][4] = 3f;
        g[0][8] = -0.5f;
    }
}
