/*
 * Records 16-bit mono PCM at 48 kHz and feeds it to a native Opus recorder on a separate thread. A
 * capture thread reads one chunk per posted readOnce task, measures its loudness for progress
 * callbacks and hands it to the encoder thread. The encoder thread regroups the bytes into 20 ms
 * frames, optionally denoises each one and writes it. Chunks travel between the threads through a
 * shared pool and a backlog counter. Stopping always ends with a single finishEncoding task on the
 * encoder queue, which reports either onStopped or onError.
 */
package org.telegram.utils.recorder.audio;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Process;
import android.os.SystemClock;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicInteger;

import xyz.nextalone.nagram.helper.AudioEnhance;

public final class AudioCapture {

    static final int SAMPLE_RATE = 48_000;
    private static final int FRAME_MS = 20;
    /**
     * 48000 * 2 / 1000 = 96 bytes of 16-bit mono audio per millisecond.
     */
    static final int BYTES_PER_MS = SAMPLE_RATE * 2 / 1000;
    /**
     * 48 samples/ms * 20 ms * 2 bytes = 1920 bytes, which is 960 samples. Every read chunk and
     * every encoder frame has this capacity.
     */
    private static final int FRAME_BYTES = 48 * FRAME_MS * 2;
    private static final int FLUSH_INTERVAL_MS = 100;
    private static final int PROGRESS_INTERVAL_MS = 32;

    public interface Callback {
        void onStarted();
        void onProgress(long samples, double rms);
        void onOutputCommitted(long encodedBytes);
        void onStopped(long samples, long encodedBytes);
        void onError(Exception exception);
    }

    /**
     * Direct buffers that have been used as chunks and can be used again. They are taken on the
     * capture thread and returned by the encoder thread, so a concurrent queue is used.
     */
    public final ConcurrentLinkedQueue<ByteBuffer> chunkPool = new ConcurrentLinkedQueue<>();
    /**
     * Counts chunks that have been posted to the encoder but not yet taken up by encodeChunk.
     */
    public final AtomicInteger queuedChunks = new AtomicInteger();
    /**
     * Collects bytes across chunk boundaries until a full 20 ms frame is ready. It is used only on
     * the encoder thread.
     */
    public final ByteBuffer frameBuffer = ByteBuffer.allocateDirect(FRAME_BYTES).order(ByteOrder.nativeOrder());

    public final File outputFile;
    public final File prefixFile;
    public final long prefixStartMs;
    public final long prefixEndMs;
    public final AudioRecordingSession.NoiseSuppression noiseSuppression;
    public final AudioRecorderDiagnostics diagnostics;
    public final Callback callback;

    public final HandlerThread captureThread;
    public final Handler captureHandler;
    public final HandlerThread encoderThread;
    public final Handler encoderHandler;

    public AudioRecord audioRecord;
    public AudioRecorderNative encoder;
    public AudioNoiseSuppressor noiseSuppressor;

    /**
     * Both flags are volatile because they are written and read from the caller, the capture
     * thread and the encoder thread.
     */
    public volatile boolean stopRequested;
    public volatile boolean captureStopped;
    /**
     * Used on the encoder thread. encodingFinished also stops recycleChunk from refilling the
     * pool.
     */
    public boolean encodingFinished;
    public Exception encoderFailure;

    /**
     * capturedSamples and lastProgressMs belong to the capture thread. The flush time, the backlog
     * peak and the RNNoise timing totals belong to the encoder thread.
     */
    public long capturedSamples;
    public long lastProgressMs;
    public long lastFlushMs;
    public int maximumQueuedChunks;
    public long noiseProcessingCount;
    public long noiseProcessingTotalNs;
    public long noiseProcessingMaxNs;

    public AudioCapture(
        File outputFile,
        File prefixFile,
        long prefixStartMs,
        long prefixEndMs,
        AudioRecordingSession.NoiseSuppression noiseSuppression,
        AudioRecorderDiagnostics diagnostics,
        Callback callback
    ) {
        this.outputFile = outputFile;
        this.prefixFile = prefixFile;
        this.prefixStartMs = prefixStartMs;
        this.prefixEndMs = prefixEndMs;
        this.noiseSuppression = noiseSuppression;
        this.diagnostics = diagnostics;
        this.callback = callback;

        // Capture runs at audio priority so blocking reads keep up with the device, while encoding
        // runs at default priority.
        captureThread = new HandlerThread("AudioRecorderCapture", Process.THREAD_PRIORITY_AUDIO);
        captureThread.start();
        captureHandler = new Handler(captureThread.getLooper());

        encoderThread = new HandlerThread("AudioRecorderEncoder", Process.THREAD_PRIORITY_DEFAULT);
        encoderThread.start();
        encoderHandler = new Handler(encoderThread.getLooper());
    }

    /**
     * startEncoder is enqueued before capture can post any chunk, so on the encoder queue it
     * always runs before the first encodeChunk.
     */
    public void start() {
        encoderHandler.post(this::startEncoder);
        captureHandler.post(this::startCapture);
    }

    /**
     * postAtFrontOfQueue lets the stop run before the pending readOnce. Even if this post is
     * skipped, the readOnce loop sees stopRequested on its next pass.
     */
    public void stop() {
        stopRequested = true;
        if (!captureStopped) {
            captureHandler.postAtFrontOfQueue(() -> stopCapture(null));
        }
    }

    public void startCapture() {
        try {
            // A stop that arrives before capture begins still goes through stopCapture, so
            // finishEncoding is posted and a callback is delivered.
            if (stopRequested) {
                stopCapture(null);
                return;
            }

            int minimumBuffer = AudioRecord.getMinBufferSize(
                SAMPLE_RATE,
                AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT
            );
            // getMinBufferSize returns a negative error code when the format is unsupported. In
            // that case the size falls back to four frames.
            if (minimumBuffer <= 0) {
                minimumBuffer = FRAME_BYTES * 4;
            }
            // Takes twice the minimum, with at least four frames. For example, a minimum of 3840
            // gives max(7680, 7680) = 7680 bytes.
            int bufferBytes = Math.max(minimumBuffer * 2, FRAME_BYTES * 4);
            audioRecord = new AudioRecord(
                MediaRecorder.AudioSource.DEFAULT,
                SAMPLE_RATE,
                AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT,
                bufferBytes
            );
            if (audioRecord.getState() != AudioRecord.STATE_INITIALIZED) {
                throw new IllegalStateException("Unable to initialize AudioRecord");
            }
            // Paired with releaseVoiceEnhance in stopCapture, which runs before the record is
            // released.
            AudioEnhance.INSTANCE.initVoiceEnhance(audioRecord);
            audioRecord.startRecording();
            if (audioRecord.getRecordingState() != AudioRecord.RECORDSTATE_RECORDING) {
                throw new IllegalStateException("Unable to start AudioRecord");
            }
            diagnostics.log("AudioRecord started: minBufferBytes=" + minimumBuffer +
                ", bufferBytes=" + bufferBytes + ", sessionId=" + audioRecord.getAudioSessionId());

            lastProgressMs = SystemClock.elapsedRealtime();
            callback.onStarted();
            // The read loop reposts itself instead of looping in place, so a stop posted at the
            // front of the queue can run between reads.
            captureHandler.post(this::readOnce);
        } catch (Throwable throwable) {
            stopCapture(asException(throwable));
        }
    }

    /**
     * Performs one blocking read into a pooled chunk, computes the chunk's RMS and queues the
     * chunk for encoding.
     */
    public void readOnce() {
        if (captureStopped) return;
        if (stopRequested) {
            stopCapture(null);
            return;
        }

        ByteBuffer chunk = obtainChunk();
        boolean submitted = false;
        try {
            // Reads at most one frame (1920 bytes). A zero or negative result is treated as a
            // failure and ends capture.
            int read = audioRecord.read(chunk, chunk.capacity());
            if (read <= 0) {
                throw new IllegalStateException("AudioRecord read failed: " + read);
            }

            chunk.limit(read);
            int samples = read / 2;
            long squareSum = 0L;
            // The i + 1 < read bound skips a trailing odd byte. For example, samples of 1000 and
            // -1000 give a squareSum of 2,000,000 and an RMS of 1000.
            for (int i = 0; i + 1 < read; i += 2) {
                int sample = chunk.getShort(i);
                squareSum += (long) sample * sample;
            }
            capturedSamples += samples;
            queuedChunks.incrementAndGet();
            // After this post the encoder owns the chunk and recycles it itself. submitted records
            // this so the catch block does not return the chunk to the pool twice.
            encoderHandler.post(() -> encodeChunk(chunk));
            submitted = true;

            long now = SystemClock.elapsedRealtime();
            // Progress is reported at most about every 32 ms. The RMS covers only the current
            // chunk, while the sample count is the running total.
            if (now - lastProgressMs >= PROGRESS_INTERVAL_MS) {
                double rms = samples == 0 ? 0 : Math.sqrt((double) squareSum / samples);
                callback.onProgress(capturedSamples, rms);
                lastProgressMs = now;
            }
            captureHandler.post(this::readOnce);
        } catch (Throwable throwable) {
            if (!submitted) {
                recycleChunk(chunk);
            }
            // A read that fails after a stop was requested ends capture without an error.
            stopCapture(stopRequested ? null : asException(throwable));
        }
    }

    /**
     * Runs once on the capture thread. It stops and releases the AudioRecord, then passes the
     * final sample count and error to the encoder thread.
     */
    public void stopCapture(Exception error) {
        if (captureStopped) return;
        captureStopped = true;
        stopRequested = true;
        if (error != null) {
            diagnostics.error("capture failed", error);
        }
        if (audioRecord != null) {
            try {
                if (audioRecord.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING) {
                    audioRecord.stop();
                }
            } catch (Throwable throwable) {
                // A failure while stopping is reported only if there was no earlier error.
                if (error == null) {
                    error = asException(throwable);
                }
            } finally {
                AudioEnhance.INSTANCE.releaseVoiceEnhance();
                audioRecord.release();
                audioRecord = null;
            }
        }

        long finalSamples = capturedSamples;
        Exception finalError = error;
        // This is posted after every chunk the capture thread has already queued, so those chunks
        // are encoded before the encoder is finalized.
        encoderHandler.post(() -> finishEncoding(finalSamples, finalError));
        captureThread.quitSafely();
    }

    /**
     * Creates the Opus recorder, with any prefix file and range, and the optional RNNoise
     * suppressor. It then flushes once so the prefix bytes can be reported.
     */
    public void startEncoder() {
        try {
            long startedAt = SystemClock.elapsedRealtime();
            encoder = AudioRecorderNative.create(
                outputFile,
                SAMPLE_RATE,
                prefixFile,
                prefixStartMs,
                prefixEndMs
            );
            if (encoder == null) {
                throw new IllegalStateException("Unable to initialize native Opus recorder");
            }
            if (noiseSuppression == AudioRecordingSession.NoiseSuppression.RNNOISE) {
                noiseSuppressor = AudioNoiseSuppressor.create();
                // When RNNoise cannot be created, recording continues without noise suppression.
                if (noiseSuppressor == null) {
                    diagnostics.log("RNNoise unavailable; recording unprocessed PCM");
                } else {
                    diagnostics.log("RNNoise started: sampleRate=48000, captureFrameSamples=960");
                }
            }
            long bytes = encoder.flush();
            diagnostics.log("Opus encoder started: prefix=" +
                (prefixFile == null ? "none" : prefixFile.getName() + ' ' + prefixStartMs + ".." + prefixEndMs) +
                ", initialBytes=" + bytes + ", queuedChunks=" + queuedChunks.get() +
                ", elapsedMs=" + (SystemClock.elapsedRealtime() - startedAt));
            lastFlushMs = SystemClock.elapsedRealtime();
            // Only a positive initial byte count is reported. Later flushes in encodeChunk also
            // report zero.
            if (bytes > 0) {
                callback.onOutputCommitted(bytes);
            }
        } catch (Throwable throwable) {
            failEncoder(throwable);
        }
    }

    public void encodeChunk(ByteBuffer chunk) {
        // getAndDecrement returns the count from before the decrement, so the recorded peak
        // includes this chunk.
        int backlog = queuedChunks.getAndDecrement();
        try {
            // After a failure or finish, chunks still in the queue are dropped, but the finally
            // block still recycles them.
            if (encoderFailure != null || encodingFinished) return;
            maximumQueuedChunks = Math.max(maximumQueuedChunks, backlog);
            copyAndEncode(chunk);

            long now = SystemClock.elapsedRealtime();
            // Flushes are throttled to one per 100 ms of wall time, however many chunks arrive in
            // between.
            if (now - lastFlushMs >= FLUSH_INTERVAL_MS) {
                long bytes = encoder.flush();
                lastFlushMs = now;
                if (bytes >= 0) {
                    callback.onOutputCommitted(bytes);
                }
            }
        } catch (Throwable throwable) {
            failEncoder(throwable);
        } finally {
            recycleChunk(chunk);
        }
    }

    /**
     * Keeps only the first failure. It sets stopRequested so the capture loop stops at its next
     * read, and finishEncoding then reports this failure.
     */
    public void failEncoder(Throwable throwable) {
        if (encoderFailure != null) {
            return;
        }
        diagnostics.error("encoding failed", throwable);
        encoderFailure = asException(throwable);
        stopRequested = true;
    }

    /**
     * Copies a chunk into frameBuffer, encoding each frame that fills up. For example, with 420
     * bytes free, a 1920-byte chunk gives 420 bytes to finish one frame and leaves 1500 bytes in
     * the next.
     */
    public void copyAndEncode(ByteBuffer source) {
        source.position(0);
        while (source.hasRemaining()) {
            int copyBytes = Math.min(source.remaining(), frameBuffer.remaining());
            int sourceLimit = source.limit();
            // Narrowing the source limit makes put copy only what fits. Without it, put would
            // overflow frameBuffer. The limit is restored right after.
            source.limit(source.position() + copyBytes);
            frameBuffer.put(source);
            source.limit(sourceLimit);
            if (!frameBuffer.hasRemaining()) {
                encodeFrame(FRAME_BYTES);
                frameBuffer.clear();
            }
        }
    }

    /**
     * Encodes the first bytes of frameBuffer. It runs RNNoise first if a suppressor is active, and
     * any failure of the Opus write is thrown.
     */
    public void encodeFrame(int bytes) {
        frameBuffer.position(0);
        frameBuffer.limit(bytes);
        if (noiseSuppressor != null) {
            long startedAt = System.nanoTime();
            // bytes / 2 is the sample count: 960 for a full frame.
            boolean processed = noiseSuppressor.process(frameBuffer, bytes / 2);
            long elapsedNs = System.nanoTime() - startedAt;
            noiseProcessingCount++;
            noiseProcessingTotalNs += elapsedNs;
            noiseProcessingMaxNs = Math.max(noiseProcessingMaxNs, elapsedNs);
            // If the suppressor fails once, it is dropped for the rest of the recording and later
            // frames are written unprocessed.
            if (!processed) {
                diagnostics.log("RNNoise processing failed; recording unprocessed PCM");
                noiseSuppressor.recycle();
                noiseSuppressor = null;
            } else if (noiseProcessingCount % 100 == 0) {
                diagnostics.log("RNNoise processing: averageMs=" +
                    nsToMs(noiseProcessingTotalNs / noiseProcessingCount) +
                    ", maxMs=" + nsToMs(noiseProcessingMaxNs));
            }
            // Resets the window so the encoder reads the same bytes from the start after the
            // suppressor has handled the buffer.
            frameBuffer.position(0);
            frameBuffer.limit(bytes);
        }
        if (encoder == null || encoder.writeFrame(frameBuffer, bytes) == 0) {
            throw new IllegalStateException("Native Opus encoding failed");
        }
    }

    /**
     * Runs once on the encoder thread. It encodes any partial last frame, releases the native
     * objects, and reports the file length through exactly one callback.
     */
    public void finishEncoding(long samples, Exception error) {
        if (encodingFinished) return;
        encodingFinished = true;
        // An encoder failure takes priority over the error passed in from capture.
        if (encoderFailure != null) {
            error = encoderFailure;
        }
        try {
            // A partial frame is written with its real length. For example, 700 leftover bytes are
            // encoded as 350 samples.
            if (error == null && encoder != null && frameBuffer.position() > 0) {
                encodeFrame(frameBuffer.position());
                frameBuffer.clear();
            }
        } catch (Throwable throwable) {
            error = asException(throwable);
        } finally {
            if (noiseSuppressor != null) {
                noiseSuppressor.recycle();
                noiseSuppressor = null;
            }
            if (encoder != null) {
                try {
                    // A finish that returns false is an error only if nothing failed earlier.
                    if (!encoder.finish() && error == null) {
                        error = new IllegalStateException("Unable to finalize native Opus recorder");
                    }
                } catch (Throwable throwable) {
                    if (error == null) {
                        error = asException(throwable);
                    }
                } finally {
                    encoder.recycle();
                    encoder = null;
                }
            }
        }

        // The byte count reported is the actual size of the file on disk, or 0 if the file is
        // missing.
        long encodedBytes = outputFile.isFile() ? outputFile.length() : 0;
        if (noiseProcessingCount > 0) {
            diagnostics.log("RNNoise summary: frames=" + noiseProcessingCount +
                ", averageMs=" + nsToMs(noiseProcessingTotalNs / noiseProcessingCount) +
                ", maxMs=" + nsToMs(noiseProcessingMaxNs));
        }
        diagnostics.log("capture stopped: samples=" + samples + ", durationMs=" + samplesToMs(samples) +
            ", bytes=" + encodedBytes + ", maxQueuedChunks=" + maximumQueuedChunks);
        if (error == null) {
            callback.onStopped(samples, encodedBytes);
        } else {
            callback.onError(error);
        }
        // Setting encodingFinished above stops recycleChunk from adding buffers, so the pool stays
        // empty after this clear.
        encoderThread.quitSafely();
        chunkPool.clear();
    }

    /**
     * Reuses a pooled buffer when one is available. clear resets the limit, which an earlier read
     * had narrowed to the bytes it got.
     */
    public ByteBuffer obtainChunk() {
        ByteBuffer buffer = chunkPool.poll();
        if (buffer == null) {
            buffer = ByteBuffer.allocateDirect(FRAME_BYTES).order(ByteOrder.nativeOrder());
        }
        buffer.clear();
        return buffer;
    }

    public void recycleChunk(ByteBuffer buffer) {
        if (!encodingFinished) {
            chunkPool.offer(buffer);
        }
    }

    public static long samplesToMs(long samples) {
        // For example, 48000 samples give 1000 ms and 960 samples give 20 ms. The result is
        // truncated.
        return samples * 1000L / SAMPLE_RATE;
    }

    public static Exception asException(Throwable throwable) {
        // Errors and other non-Exception throwables are wrapped, so callbacks and the error slots
        // always receive an Exception.
        return throwable instanceof Exception ? (Exception) throwable : new RuntimeException(throwable);
    }

    public static double nsToMs(long nanoseconds) {
        return nanoseconds / 1_000_000.0;
    }
}
