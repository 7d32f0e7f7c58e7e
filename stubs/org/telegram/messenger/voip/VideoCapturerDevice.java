/*
 * Stand-in for the call engine's camera capturer: it only holds the shared EGL context that the
 * renderers are created with (see org.webrtc.EglBase).
 */
package org.telegram.messenger.voip;

import org.webrtc.EglBase;

public class VideoCapturerDevice {

    private static EglBase eglBase;

    public static synchronized EglBase getEglBase() {
        if (eglBase == null) {
            eglBase = new EglBase();
        }
        return eglBase;
    }
}
