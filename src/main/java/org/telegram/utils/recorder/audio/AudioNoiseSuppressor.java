/*
 * Wraps a native noise-suppressor handle that is processed frame by frame and destroyed exactly
 * once, either by recycle or as a finalizer fallback.
 */
package org.telegram.utils.recorder.audio;

import java.nio.ByteBuffer;
import java.util.concurrent.atomic.AtomicBoolean;

final class AudioNoiseSuppressor {

    public long nativeHandle;
    public final AtomicBoolean released = new AtomicBoolean(false);

    public static AudioNoiseSuppressor create() {
        long handle = nCreate();
        // A zero handle means native creation failed, and the caller gets null.
        return handle == 0 ? null : new AudioNoiseSuppressor(handle);
    }

    public AudioNoiseSuppressor(long nativeHandle) {
        this.nativeHandle = nativeHandle;
    }

    /**
     * Processes the frame buffer through the native handle and returns whether processing
     * succeeded. It throws if called after release.
     */
    public boolean process(ByteBuffer frame, int samples) {
        if (released.get()) {
            throw new IllegalStateException("Native noise suppressor is already released");
        }
        return nProcess(nativeHandle, frame, samples);
    }

    public void recycle() {
        // The compare-and-set makes repeated or concurrent calls destroy the handle only once.
        if (released.compareAndSet(false, true)) {
            long handle = nativeHandle;
            nativeHandle = 0;
            if (handle != 0) {
                nDestroy(handle);
            }
        }
    }

    @Override
    public void finalize() throws Throwable {
        try {
            recycle();
        } finally {
            super.finalize();
        }
    }

    private static native long nCreate();
    private static native boolean nProcess(long handle, ByteBuffer frame, int samples);
    private static native void nDestroy(long handle);
}
