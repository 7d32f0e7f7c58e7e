/*
 * Stand-in for libwebrtc's org.webrtc.VideoSink: the served package's classes need its JNI library
 * and EGL, which don't load on the JVM.
 */
package org.webrtc;

public interface VideoSink {
    void onFrame(VideoFrame frame);
}
