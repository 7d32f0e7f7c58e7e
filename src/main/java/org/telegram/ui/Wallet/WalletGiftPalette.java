package org.telegram.ui.Wallet;

import androidx.core.graphics.ColorUtils;

// Colours of the card under a gift's backdrop. A card style is an array: the old and the new
// tint (hue, saturation, lightness factor; a negative hue for none) at 0 and 3, the reveal centre
// at 6 and 7, the progress from old to new at 8, the fade flag at 9; with 18 values, each face's
// backdrop at 10 and 14 (centre and edge colour as RGB, then two more), a negative centre for none.
public class WalletGiftPalette {

    public static float lightness(int color) {
        float[] hsl = new float[3];
        ColorUtils.colorToHSL(color, hsl);
        return hsl[2];
    }

    public static int clampLightness(int color, float min, float max) {
        float[] hsl = new float[3];
        ColorUtils.colorToHSL(color, hsl);
        hsl[2] = Math.max(min, Math.min(max, hsl[2]));
        return ColorUtils.setAlphaComponent(ColorUtils.HSLToColor(hsl), color >>> 24);
    }

    // base recoloured by the tint at offset of the style, keeping base's lightness scaled.
    public static int tint(int base, float[] style, int offset) {
        if (style == null || style.length < offset + 3 || style[offset] < 0) {
            return base;
        }
        float[] hsl = new float[3];
        ColorUtils.colorToHSL(base, hsl);
        hsl[0] = style[offset];
        hsl[1] = Math.max(0, Math.min(1, style[offset + 1]));
        hsl[2] = Math.max(0, Math.min(1, hsl[2] * (style[offset + 2] <= 0 ? 1 : style[offset + 2])));
        return ColorUtils.setAlphaComponent(ColorUtils.HSLToColor(hsl), base >>> 24);
    }

    // The edge tone of a gift finish: the backdrop's colours at base's lightness.
    public static int surface2DEdge(int base, int centerRgb, int edgeRgb) {
        int backdrop = ColorUtils.blendARGB(0xff000000 | centerRgb, 0xff000000 | edgeRgb, 0.5f);
        float[] hsl = new float[3], baseHsl = new float[3];
        ColorUtils.colorToHSL(backdrop, hsl);
        ColorUtils.colorToHSL(base, baseHsl);
        hsl[2] = (hsl[2] + baseHsl[2]) / 2f;
        return ColorUtils.setAlphaComponent(ColorUtils.HSLToColor(hsl), base >>> 24);
    }

    private static int faceTone(int base, float[] style, int face) {
        if (style.length >= 18 && style[10 + face * 4] >= 0) {
            return surface2DEdge(base, (int) style[10 + face * 4], (int) style[11 + face * 4]);
        }
        return tint(base, style, face * 3);
    }

    // base under the style, between the old and the new face by the progress.
    public static int card2DEdgeTone(int base, float[] style) {
        if (style == null) {
            return base;
        }
        if (style.length < 9) {
            return tint(base, style, 0);
        }
        return ColorUtils.blendARGB(faceTone(base, style, 0), faceTone(base, style, 1), Math.max(0, Math.min(1, style[8])));
    }

    // A colour of the screen around the card (its buttons) following the card's style.
    public static int cardTone(int color, float[] style) {
        return card2DEdgeTone(color, style);
    }

    // The tint of a backdrop: its centre colour's hue and saturation, and a lightness factor; a
    // negative hue for none.
    public static float[] of(org.telegram.tgnet.tl.TL_stars.starGiftAttributeBackdrop backdrop) {
        if (backdrop == null) {
            return new float[]{-1, 0, 1};
        }
        float[] hsl = new float[3];
        ColorUtils.colorToHSL(0xff000000 | backdrop.center_color, hsl);
        return new float[]{hsl[0], hsl[1], 0.5f + hsl[2]};
    }

    // Writes the backdrop of a face (0 old, 1 new) into the style at 10 + face * 4.
    public static void putBackdrop(float[] style, int face, org.telegram.tgnet.tl.TL_stars.starGiftAttributeBackdrop backdrop) {
        int at = 10 + face * 4;
        if (backdrop == null) {
            style[at] = -1;
            return;
        }
        style[at] = backdrop.center_color & 0xffffff;
        style[at + 1] = backdrop.edge_color & 0xffffff;
        style[at + 2] = backdrop.pattern_color & 0xffffff;
        style[at + 3] = backdrop.text_color & 0xffffff;
    }
}
