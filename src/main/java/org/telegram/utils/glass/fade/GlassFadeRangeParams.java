package org.telegram.utils.glass.fade;

// Where along the fade's direction a layer goes from full to none: size px long, placed from the
// start edge (or ending at the far edge), moved by offset and lengthened by extra px.
public class GlassFadeRangeParams {

    public enum Gravity {
        START,
        END
    }

    public final int size;
    public final Gravity gravity;
    public final int offset;
    public final int extra;

    public GlassFadeRangeParams(int size, Gravity gravity, int offset, int extra) {
        this.size = size;
        this.gravity = gravity;
        this.offset = offset;
        this.extra = extra;
    }

    // The distances from the start edge where the layer is full and where it has faded out,
    // for a drawable length px long.
    public float from(int length) {
        return gravity == Gravity.START ? offset : length - size - extra - offset;
    }

    public float to(int length) {
        return from(length) + size + extra;
    }
}
