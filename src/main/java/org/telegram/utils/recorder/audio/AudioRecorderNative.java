/*
 * Holds a native Opus recorder handle through its lifecycle: create, write frames, flush, and then
 * either finish or recycle. A shared released flag makes whichever of finish and recycle runs
 * first the only one that uses the handle. After that, writes and flushes throw. Two static
 * helpers pass file paths straight through to native crop and waveform functions.
 */
package org.telegram.utils.recorder.audio;

import java.io.File;
import java.nio.ByteBuffer;
import java.util.concurrent.atomic.AtomicBoolean;

final class AudioRecorderNative {

    public long nativeHandle;
    public final AtomicBoolean released = new AtomicBoolean(false);

    public static boolean cropOpusFile(String sourcePath, String destinationPath, long startMs, long endMs) {
        return nCropOpusFile(sourcePath, destinationPath, startMs, endMs);
    }

    public static byte[] getWaveform(String filePath) {
        return nGetWaveform(filePath);
    }

    public static AudioRecorderNative create(
        File destination,
        int sampleRate,
        File prefix,
        long prefixStartMs,
        long prefixEndMs
    ) {
        // A null prefix file is passed as a null path.
        long handle = nCreate(
            destination.getAbsolutePath(),
            sampleRate,
            prefix == null ? null : prefix.getAbsolutePath(),
            prefixStartMs,
            prefixEndMs
        );
        // Creation fails with null, not an exception, when the native side returns a zero handle.
        return handle == 0 ? null : new AudioRecorderNative(handle);
    }

    public AudioRecorderNative(long nativeHandle) {
        this.nativeHandle = nativeHandle;
    }

    /**
     * Returns the native result, and the capture code treats 0 as a failed write.
     */
    public int writeFrame(ByteBuffer frame, int bytes) {
        checkNotReleased();
        return nWriteFrame(nativeHandle, frame, bytes);
    }

    public long flush() {
        checkNotReleased();
        return nFlush(nativeHandle);
    }

    /**
     * Claims the handle the same way recycle does. A second call, or a call after recycle, returns
     * false without touching native code, and so does a zero handle.
     */
    public boolean finish() {
        if (!released.compareAndSet(false, true)) return false;
        long handle = nativeHandle;
        nativeHandle = 0;
        return handle != 0 && nFinish(handle);
    }

    public void recycle() {
        if (released.compareAndSet(false, true)) {
            long handle = nativeHandle;
            nativeHandle = 0;
            if (handle != 0) {
                nDestroy(handle);
            }
        }
    }

    public void checkNotReleased() {
        if (released.get()) {
            throw new IllegalStateException("Native audio recorder is already released");
        }
    }

    /**
     * A fallback for recorders that were never finished or recycled. If release has already
     * happened, recycle does nothing.
     */
    @Override
    public void finalize() throws Throwable {
        try {
            recycle();
        } finally {
            super.finalize();
        }
    }

    private static native long nCreate(
        String destination,
        int sampleRate,
        String prefix,
        long prefixStartMs,
        long prefixEndMs
    );
    private static native int nWriteFrame(long handle, ByteBuffer frame, int bytes);
    private static native long nFlush(long handle);
    private static native boolean nFinish(long handle);
    private static native void nDestroy(long handle);
    private static native boolean nCropOpusFile(String sourcePath, String destinationPath, long startMs, long endMs);
    private static native byte[] nGetWaveform(String filePath);
}
