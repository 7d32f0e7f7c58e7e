/*
 * Stand-in for the call library's org.webrtc.TextureViewRenderer, a GL renderer into a TextureView
 * that can't run on the JVM: this view takes the frames, reports the first frame and the frame size
 * as the real one does, and draws the last frame as a bitmap, fitted or filled.
 */
package org.webrtc;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import java.nio.ByteBuffer;

public class TextureViewRenderer extends View implements VideoSink {

    public volatile int rotatedFrameWidth, rotatedFrameHeight;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private RendererCommon.RendererEvents events;
    private RendererCommon.ScalingType scalingType = RendererCommon.ScalingType.SCALE_ASPECT_FIT;
    private volatile boolean firstFrameRendered;
    private boolean released;
    private VideoFrame.Buffer shownBuffer;
    private Bitmap bitmap;
    private final Rect dst = new Rect();

    public TextureViewRenderer(Context context) {
        super(context);
    }

    /**
     * The shared context is ignored in this stub, unlike a GL renderer, which builds its EGL
     * context from it.
     */
    public void init(EglBase.Context sharedContext, RendererCommon.RendererEvents events) {
        this.events = events;
        released = false;
    }

    public void setScalingType(RendererCommon.ScalingType scalingType) {
        this.scalingType = scalingType;
        postInvalidate();
    }

    public void setEnableHardwareScaler(boolean enabled) {
    }

    public void setRotateTextureWithScreen(boolean rotate) {
    }

    public boolean isFirstFrameRendered() {
        return firstFrameRendered;
    }

    @Override
    public void onFrame(VideoFrame frame) {
        if (released || !(frame.getBuffer() instanceof VideoFrame.I420Buffer)) {
            return;
        }
        VideoFrame.I420Buffer buffer = (VideoFrame.I420Buffer) frame.getBuffer();
        boolean sizeChanged = frame.getRotatedWidth() != rotatedFrameWidth || frame.getRotatedHeight() != rotatedFrameHeight;
        rotatedFrameWidth = frame.getRotatedWidth();
        rotatedFrameHeight = frame.getRotatedHeight();
        Bitmap converted = buffer != shownBuffer ? toBitmap(buffer) : null;
        boolean first = !firstFrameRendered;
        mainHandler.post(() -> {
            if (released) {
                return;
            }
            if (converted != null) {
                shownBuffer = buffer;
                bitmap = converted;
            }
            firstFrameRendered = true;
            if (events != null && first) {
                events.onFirstFrameRendered();
            }
            if (events != null && sizeChanged) {
                events.onFrameResolutionChanged(rotatedFrameWidth, rotatedFrameHeight, frame.getRotation());
            }
            invalidate();
        });
    }

    // BT.601 limited range to ARGB.
    private static Bitmap toBitmap(VideoFrame.I420Buffer buffer) {
        int width = buffer.getWidth(), height = buffer.getHeight();
        ByteBuffer y = buffer.getDataY(), u = buffer.getDataU(), v = buffer.getDataV();
        int[] pixels = new int[width * height];
        for (int row = 0; row < height; row++) {
            for (int col = 0; col < width; col++) {
                int c = (y.get(row * buffer.getStrideY() + col) & 0xff) - 16;
                int d = (u.get(row / 2 * buffer.getStrideU() + col / 2) & 0xff) - 128;
                int e = (v.get(row / 2 * buffer.getStrideV() + col / 2) & 0xff) - 128;
                int r = clamp((298 * c + 409 * e + 128) >> 8);
                int g = clamp((298 * c - 100 * d - 208 * e + 128) >> 8);
                int b = clamp((298 * c + 516 * d + 128) >> 8);
                pixels[row * width + col] = 0xff000000 | r << 16 | g << 8 | b;
            }
        }
        return Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);
    }

    private static int clamp(int value) {
        return Math.max(0, Math.min(255, value));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (bitmap == null || getWidth() == 0 || getHeight() == 0) {
            return;
        }
        float scaleX = getWidth() / (float) bitmap.getWidth(), scaleY = getHeight() / (float) bitmap.getHeight();
        float scale = scalingType == RendererCommon.ScalingType.SCALE_ASPECT_FILL ? Math.max(scaleX, scaleY) : Math.min(scaleX, scaleY);
        int w = Math.round(bitmap.getWidth() * scale), h = Math.round(bitmap.getHeight() * scale);
        dst.set((getWidth() - w) / 2, (getHeight() - h) / 2, (getWidth() + w) / 2, (getHeight() + h) / 2);
        canvas.drawBitmap(bitmap, null, dst, null);
    }

    public void release() {
        released = true;
        firstFrameRendered = false;
        bitmap = null;
        shownBuffer = null;
    }
}
