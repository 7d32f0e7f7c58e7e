package org.telegram.ui.Wallet;

import android.graphics.Path;

// The card's outline: a 336 by 205 rectangle with corners of radius 25.2 in those units.
public class WalletCardGeometry {

    public static final float WIDTH = 336f;
    public static final float HEIGHT = 205f;
    public static final float RADIUS = 25.2f;

    // The vertical corner radius of a card face drawn height units tall.
    public static float radiusY(float height) {
        return height * RADIUS / HEIGHT;
    }

    public static float radiusX(float width) {
        return width * RADIUS / WIDTH;
    }

    public static void setFacePath(Path path, float width, float height) {
        path.rewind();
        path.addRoundRect(0, 0, width, height, radiusX(width), radiusY(height), Path.Direction.CW);
    }
}
