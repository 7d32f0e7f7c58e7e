/*
 * Stand-in for libwebrtc's org.webrtc.JavaI420Buffer (see VideoSink): the three planes of an I420
 * image in heap buffers, where the served class allocates them through its JNI library.
 */
package org.webrtc;

import java.nio.ByteBuffer;

public class JavaI420Buffer implements VideoFrame.I420Buffer {

    private final int width;
    private final int height;
    private final ByteBuffer dataY, dataU, dataV;
    private final int strideY, strideUV;

    private JavaI420Buffer(int width, int height) {
        this.width = width;
        this.height = height;
        strideY = width;
        strideUV = (width + 1) / 2;
        // Heap buffers in this stub, where libwebrtc allocates direct ones in native memory.
        dataY = ByteBuffer.allocate(strideY * height);
        dataU = ByteBuffer.allocate(strideUV * ((height + 1) / 2));
        dataV = ByteBuffer.allocate(strideUV * ((height + 1) / 2));
    }

    public static JavaI420Buffer allocate(int width, int height) {
        return new JavaI420Buffer(width, height);
    }

    @Override
    public int getWidth() {
        return width;
    }

    @Override
    public int getHeight() {
        return height;
    }

    @Override
    public ByteBuffer getDataY() {
        return dataY;
    }

    @Override
    public ByteBuffer getDataU() {
        return dataU;
    }

    @Override
    public ByteBuffer getDataV() {
        return dataV;
    }

    @Override
    public int getStrideY() {
        return strideY;
    }

    @Override
    public int getStrideU() {
        return strideUV;
    }

    @Override
    public int getStrideV() {
        return strideUV;
    }

    /**
     * Empty in this stub; libwebrtc's buffer counts references and frees its memory when the count
     * reaches zero.
     */
    @Override
    public void release() {
    }
}
