package org.telegram.ui.Components.blur3.utils;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public final class NinePatchBuilder {

    private NinePatchBuilder() {
    }

    // The serialized chunk of a nine-patch with one stretchable column range [xStart, xEnd) and
    // row range [yStart, yEnd), the given padding, and every one of its nine regions of the given
    // colour hint (1: no single colour).
    public static ByteBuffer createNinePatchChunk(int xStart, int xEnd, int yStart, int yEnd,
                                                  int paddingLeft, int paddingTop, int paddingRight, int paddingBottom,
                                                  int color) {
        ByteBuffer buffer = ByteBuffer.allocate(32 + 4 * 4 + 4 * 9).order(ByteOrder.nativeOrder());
        buffer.put((byte) 1);
        buffer.put((byte) 2);
        buffer.put((byte) 2);
        buffer.put((byte) 9);
        buffer.putInt(0);
        buffer.putInt(0);
        buffer.putInt(paddingLeft);
        buffer.putInt(paddingRight);
        buffer.putInt(paddingTop);
        buffer.putInt(paddingBottom);
        buffer.putInt(0);
        buffer.putInt(xStart);
        buffer.putInt(xEnd);
        buffer.putInt(yStart);
        buffer.putInt(yEnd);
        for (int i = 0; i < 9; i++) {
            buffer.putInt(color);
        }
        return buffer;
    }
}
