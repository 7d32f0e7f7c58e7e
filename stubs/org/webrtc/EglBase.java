/*
 * Stand-in for libwebrtc's org.webrtc.EglBase: EGL can't run on the JVM, so this only stands for
 * the shared context that renderers are created with.
 */
package org.webrtc;

public class EglBase {

    public static final int[] CONFIG_PLAIN = new int[0];

    public static class Context {
    }

    private final Context context = new Context();

    public Context getEglBaseContext() {
        return context;
    }
}
