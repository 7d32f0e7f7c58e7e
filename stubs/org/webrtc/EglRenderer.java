/*
 * Stand-in for libwebrtc's org.webrtc.EglRenderer, a GL renderer that can't run on the JVM: it takes
 * the frames and the surface as the real one would and keeps the last frame's size and count, but
 * draws nothing.
 */
package org.webrtc;

import android.graphics.SurfaceTexture;

public class EglRenderer implements VideoSink {

    public final String name;
    public EglBase.Context sharedContext;
    public Object surface;
    public float layoutAspectRatio;
    public int framesReceived;
    public int frameWidth, frameHeight;
    public boolean released;

    public EglRenderer(String name) {
        this.name = name;
    }

    public void init(EglBase.Context sharedContext, int[] configAttributes, GlRectDrawer drawer) {
        this.sharedContext = sharedContext;
    }

    public void createEglSurface(SurfaceTexture surfaceTexture) {
        surface = surfaceTexture;
    }

    public void releaseEglSurface(Runnable completionCallback) {
        surface = null;
        completionCallback.run();
    }

    public void setLayoutAspectRatio(float layoutAspectRatio) {
        this.layoutAspectRatio = layoutAspectRatio;
    }

    @Override
    public synchronized void onFrame(VideoFrame frame) {
        if (released) {
            return;
        }
        framesReceived++;
        frameWidth = frame.getRotatedWidth();
        frameHeight = frame.getRotatedHeight();
    }

    public synchronized void release() {
        released = true;
        surface = null;
    }
}
