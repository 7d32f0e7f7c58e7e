/*
 * Runs one voice recording session as a state machine driven from the main thread. Audio is
 * captured into an .ogg file called an output generation. Pausing extracts a waveform and enters a
 * trimmable preview, with optional ExoPlayer playback. Resuming copies the selected range into a
 * fresh generation and records onto it. Finishing optionally crops the selection into another
 * generation, extracts the final waveform and reports a Result. Capture callbacks are posted back
 * to the main handler and filtered by a capture token. Waveform, crop and deletion work runs on a
 * single file thread, and OutputListener callbacks are queued on a single output thread under
 * outputLock. Reaching COMPLETED, RELEASED or ERROR deletes unneeded temporary files and shuts
 * both executors down.
 */
package org.telegram.utils.recorder.audio;

import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import androidx.media3.common.MediaItem;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.exoplayer.ExoPlayer;

import java.io.File;
import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Public entry points call requireMainThread, and capture, worker and player results are posted to
 * the main handler. Most fields are therefore only touched on the main thread. The output
 * generation, its counters and the temporary file list are shared with worker threads and guarded
 * by outputLock or the list's own monitor.
 */
public final class AudioRecordingSession {

    /**
     * Usual path: IDLE, STARTING, RECORDING, PAUSING, PREVIEWING, then RESUMING back to RECORDING,
     * or FINISHING to COMPLETED. FINISHING can also end in RELEASED when the recording is too
     * short. ERROR, RELEASED and COMPLETED are terminal.
     */
    public enum State {
        IDLE,
        STARTING,
        RECORDING,
        PAUSING,
        PREVIEWING,
        RESUMING,
        FINISHING,
        COMPLETED,
        ERROR,
        RELEASED
    }

    public enum NoiseSuppression {
        DISABLED,
        RNNOISE
    }

    /**
     * REBUILT marks a generation replaced by a resume or a final crop. CANCELLED marks a cancel or
     * a too-short recording. ERROR marks a fatal failure.
     */
    public enum OutputInvalidationReason {
        REBUILT,
        CANCELLED,
        ERROR
    }

    public interface Logger {
        void log(String message);

        void error(String message, Throwable throwable);
    }

    /**
     * Every call site shown runs on the main thread.
     */
    public interface Listener {
        void onStateChanged(StateInfo state);

        void onRecordingProgress(long durationMs, double averageAmplitude);

        void onRecordingTooShort(long durationMs);

        default void onMaximumDurationReached() {}

        void onPreviewReady(long durationMs, long trimStartMs, long trimEndMs, byte[] waveform);

        default void onPreviewPlaybackChanged(boolean playing) {}

        default void onPreviewProgress(long playbackPositionMs, long durationMs) {}

        void onCompleted(Result result);

        void onError(Exception error);
    }

    /**
     * Called on the single output thread, in the order the calls were queued. For one id,
     * onOutputStarted comes first, then byte ranges with contiguous offsets, then at most one of
     * invalidated or completed. After an ERROR invalidation, onOutputError may follow.
     */
    public interface OutputListener {
        void onOutputStarted(long outputId, File file);

        default void onBytesAvailable(long outputId, File file, long byteOffset, long byteCount) {}

        void onOutputInvalidated(long outputId, OutputInvalidationReason reason);

        void onOutputCompleted(long outputId, File file, long byteCount, long durationMs);

        default void onOutputError(long outputId, Exception error) {}
    }

    /**
     * The waveform is cloned on the way in and on the way out, so holders of a Result cannot
     * change each other's array.
     */
    public static final class Result {
        public final long outputId;
        public final File file;
        public final long durationMs;
        public final byte[] waveform;

        public Result(long outputId, File file, long durationMs, byte[] waveform) {
            this.outputId = outputId;
            this.file = file;
            this.durationMs = durationMs;
            this.waveform = waveform == null ? null : waveform.clone();
        }

        public File getFile() {
            return file;
        }

        public long getDurationMs() {
            return durationMs;
        }

        public byte[] getWaveform() {
            return waveform == null ? null : waveform.clone();
        }
    }

    /**
     * Immutable snapshot built by createStateInfo. recordingStartedAtRealtimeMs is the
     * elapsedRealtime at which the current capture segment started, and 0 while no segment is
     * running.
     */
    public static final class StateInfo {
        public final State state;
        public final long recordedDurationMs;
        public final long recordingStartedAtRealtimeMs;
        public final long minimumDurationMs;
        public final long maximumDurationMs;
        public final long trimStartMs;
        public final long trimEndMs;
        public final boolean previewPlaying;

        public StateInfo(
            State state,
            long recordedDurationMs,
            long recordingStartedAtRealtimeMs,
            long minimumDurationMs,
            long maximumDurationMs,
            long trimStartMs,
            long trimEndMs,
            boolean previewPlaying
        ) {
            this.state = state;
            this.recordedDurationMs = recordedDurationMs;
            this.recordingStartedAtRealtimeMs = recordingStartedAtRealtimeMs;
            this.minimumDurationMs = minimumDurationMs;
            this.maximumDurationMs = maximumDurationMs;
            this.trimStartMs = trimStartMs;
            this.trimEndMs = trimEndMs;
            this.previewPlaying = previewPlaying;
        }

        public State getState() {
            return state;
        }
    }

    /**
     * Defaults: a minimum of 700 ms, a maximum of 0 meaning no limit, no noise suppression and
     * preview playback on. The listener and the output listener must be set before build.
     */
    public static final class Builder {
        public final Context context;
        public File outputDirectory;
        public long minimumDurationMs = 700L;
        public long maximumDurationMs;
        public NoiseSuppression noiseSuppression = NoiseSuppression.DISABLED;
        public boolean previewPlaybackEnabled = true;
        public Listener listener;
        public OutputListener outputListener;
        public Logger logger = NO_OP_LOGGER;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder setOutputDirectory(File outputDirectory) {
            this.outputDirectory = outputDirectory;
            return this;
        }

        public Builder setMinimumDurationMs(long minimumDurationMs) {
            this.minimumDurationMs = minimumDurationMs;
            return this;
        }

        public Builder setMaximumDurationMs(long maximumDurationMs) {
            this.maximumDurationMs = maximumDurationMs;
            return this;
        }

        public Builder setNoiseSuppression(NoiseSuppression noiseSuppression) {
            if (noiseSuppression == null) {
                throw new IllegalArgumentException("Noise suppression mode is required");
            }
            this.noiseSuppression = noiseSuppression;
            return this;
        }

        public Builder setPreviewPlaybackEnabled(boolean previewPlaybackEnabled) {
            this.previewPlaybackEnabled = previewPlaybackEnabled;
            return this;
        }

        public Builder setListener(Listener listener) {
            this.listener = listener;
            return this;
        }

        public Builder setOutputListener(OutputListener outputListener) {
            this.outputListener = outputListener;
            return this;
        }

        public Builder setLogger(Logger logger) {
            // A null logger falls back to the no-op logger rather than being stored.
            this.logger = logger == null ? NO_OP_LOGGER : logger;
            return this;
        }

        public AudioRecordingSession build() {
            if (minimumDurationMs < 0) {
                throw new IllegalStateException("Minimum duration cannot be negative");
            }
            if (maximumDurationMs < 0) {
                throw new IllegalStateException("Maximum duration cannot be negative");
            }
            // A maximum of 0 skips this comparison. With min 700, a maximum of 500 is rejected and
            // a maximum of 0 is accepted.
            if (maximumDurationMs > 0 && maximumDurationMs < minimumDurationMs) {
                throw new IllegalStateException("Maximum duration is shorter than minimum duration");
            }
            if (listener == null) {
                throw new IllegalStateException("Session listener is required");
            }
            if (outputListener == null) {
                throw new IllegalStateException("Output listener is required");
            }
            return new AudioRecordingSession(this);
        }
    }

    public static final Logger NO_OP_LOGGER = new Logger() {
        @Override
        public void log(String message) {}

        @Override
        public void error(String message, Throwable throwable) {}
    };

    /**
     * Static and shared by all sessions, so two files created in the same millisecond still get
     * different names.
     */
    public static final AtomicLong NEXT_FILE_ID = new AtomicLong(1L);

    public final Context context;
    public final File outputDirectory;
    public final long minimumDurationMs;
    public final long maximumDurationMs;
    public final NoiseSuppression noiseSuppression;
    public final boolean previewPlaybackEnabled;
    public final Listener listener;
    public final OutputListener outputListener;
    public final AudioRecorderDiagnostics diagnostics;
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Bound once so removeCallbacks can find the same instance that was posted.
     */
    public final Runnable maximumDurationRunnable = this::onMaximumDurationTimer;
    public final Runnable previewProgressRunnable = this::updatePreviewProgress;
    /**
     * A single thread keeps waveform extraction, cropping and deletion in submission order, so
     * queued deletion runs after earlier file work.
     */
    public final ExecutorService fileExecutor = Executors.newSingleThreadExecutor(runnable ->
        new Thread(runnable, "AudioRecorderFiles")
    );
    /**
     * A single thread keeps OutputListener callbacks in the order they were queued under
     * outputLock.
     */
    public final ExecutorService outputExecutor = Executors.newSingleThreadExecutor(runnable ->
        new Thread(runnable, "AudioRecorderOutput")
    );
    /**
     * Guards swaps of outputGeneration, the valid, completed and announcedBytes fields of each
     * generation, and the queuing of output callbacks, so queued callbacks follow the order of
     * those changes.
     */
    public final Object outputLock = new Object();
    /**
     * Every file created for the session, kept so it can be deleted at the end, except the file
     * held by the result.
     */
    public final ArrayList<File> temporaryFiles = new ArrayList<>();

    public State state = State.IDLE;
    public AudioCapture capture;
    public ExoPlayer player;
    public byte[] previewWaveform;
    public Result result;
    public volatile OutputGeneration outputGeneration;
    /**
     * Samples from stopped segments, including a copied prefix after resume. Adding
     * activeSegmentSamples of the running capture gives the recorded duration.
     */
    public long retainedSamples;
    public long activeSegmentSamples;
    public long recordingStartedAtRealtimeMs;
    public long trimStartMs;
    public long trimEndMs;
    /**
     * Raised for each new capture. Callbacks compare their copy against it to drop events from a
     * replaced capture.
     */
    public long captureToken;
    /**
     * Starts at 1 and only increases, so nextOutputId - 1 is the number of generations created.
     */
    public long nextOutputId = 1L;
    /**
     * Set by finish while recording, so the stop callback finishes the session instead of opening
     * a preview.
     */
    public boolean finishAfterCaptureStops;
    public boolean previewPlaying;
    /**
     * Stops the timer and the progress check from both handling the maximum in one segment. It is
     * reset when each capture starts.
     */
    public boolean maximumDurationDispatched;
    /**
     * Makes cleanupUnfinishedFiles act only once, whichever terminal path reaches it first.
     */
    public boolean cleanupStarted;
    public boolean summaryLogged;

    public final Player.Listener playerListener = new Player.Listener() {
        @Override
        public void onIsPlayingChanged(boolean isPlaying) {
            updatePreviewPlaying(isPlaying);
        }

        @Override
        public void onPlaybackStateChanged(int playbackState) {
            // When playback runs off the end during preview, it is rewound to the trim start and
            // paused, so the next play begins inside the selection.
            if (playbackState == Player.STATE_ENDED && state == State.PREVIEWING && player != null) {
                player.seekTo(trimStartMs);
                player.pause();
            }
        }

        @Override
        public void onPlayerError(PlaybackException error) {
            // Any playback failure ends the whole session in ERROR.
            fail(error);
        }
    };

    /**
     * Must run on the main thread. Prefers the application context, falling back to the given
     * context when that is null. The output directory defaults to the context's cache directory.
     */
    public AudioRecordingSession(Builder builder) {
        requireMainThread();
        Context applicationContext = builder.context.getApplicationContext();
        context = applicationContext == null ? builder.context : applicationContext;
        outputDirectory = builder.outputDirectory == null ? context.getCacheDir() : builder.outputDirectory;
        minimumDurationMs = builder.minimumDurationMs;
        maximumDurationMs = builder.maximumDurationMs;
        noiseSuppression = builder.noiseSuppression;
        previewPlaybackEnabled = builder.previewPlaybackEnabled;
        listener = builder.listener;
        outputListener = builder.outputListener;
        diagnostics = new AudioRecorderDiagnostics(builder.logger);
        diagnostics.log(
            "session created: " +
                "device=" + Build.MANUFACTURER + " " + Build.MODEL +
                ", sdk=" + Build.VERSION.SDK_INT +
                ", sampleRate=48000" +
                ", noiseSuppression=" + noiseSuppression +
                ", minimumDurationMs=" + minimumDurationMs +
                ", maximumDurationMs=" + maximumDurationMs
        );
    }

    /**
     * Only works from IDLE. The first generation exists before capture starts, because
     * startCapture fails without one. A null initial file with end -1 means nothing is copied in.
     */
    public boolean start() {
        requireMainThread();
        if (state != State.IDLE) {
            return false;
        }
        // On an unusable directory, ensureOutputDirectory has already moved the session to ERROR.
        if (!ensureOutputDirectory()) {
            return false;
        }
        diagnostics.log("start requested");
        createOutputGeneration();
        setState(State.STARTING);
        startCapture(null, 0L, -1L);
        return true;
    }

    public boolean pauseRecording() {
        requireMainThread();
        // Stopping is asynchronous. onCaptureStopped sees PAUSING and calls preparePreview.
        if (state != State.RECORDING || capture == null) {
            return false;
        }
        diagnostics.log("pause requested: durationMs=" + getRecordedDurationMs());
        // The timer is cancelled first, so it cannot fire a second pause while the stop is
        // pending.
        mainHandler.removeCallbacks(maximumDurationRunnable);
        setState(State.PAUSING);
        capture.stop();
        return true;
    }

    public boolean resumeRecording() {
        requireMainThread();
        if (state != State.PREVIEWING) {
            return false;
        }
        long selectedDuration = trimEndMs - trimStartMs;
        // Refused when the selection already fills the limit. With a maximum of 60000, a trim of
        // 0..60000 gives 60000 >= 60000, so the call returns false.
        if (maximumDurationMs > 0 && selectedDuration >= maximumDurationMs) {
            return false;
        }
        diagnostics.log(
            "resume requested: trim=" + trimStartMs + ".." + trimEndMs +
                ", sourceDurationMs=" + getRecordedDurationMs()
        );
        // Playback of the current file stops before rebuildPrefixAndResume invalidates it and
        // starts capture from it.
        releasePlayer();
        setState(State.RESUMING);
        rebuildPrefixAndResume();
        return true;
    }

    /**
     * Clamps start into [0, duration] and end into [start, duration]. The selection must be at
     * least the minimum, or the whole duration if that is shorter.
     */
    public boolean setTrimRange(long startMs, long endMs) {
        requireMainThread();
        if (state != State.PREVIEWING) {
            return false;
        }
        long duration = getRecordedDurationMs();
        long start = clamp(startMs, 0L, duration);
        long end = clamp(endMs, start, duration);
        // With duration 5000 and min 700, a request of (-100, 400) becomes 0..400, and 400 < 700
        // rejects it. With duration 500, min(700, 500) = 500, so only the full range passes.
        if (end - start < Math.min(minimumDurationMs, duration)) {
            return false;
        }
        trimStartMs = start;
        trimEndMs = end;
        if (player != null) {
            player.seekTo(start);
        }
        // Moves the reported position to the new trim start, matching the player seek.
        listener.onPreviewProgress(trimStartMs, duration);
        notifyState();
        return true;
    }

    public boolean finish() {
        requireMainThread();
        if (state != State.RECORDING && state != State.PREVIEWING) {
            return false;
        }
        diagnostics.log(
            "finish requested: state=" + state +
                ", durationMs=" + getRecordedDurationMs() +
                ", trim=" + trimStartMs + ".." + trimEndMs
        );
        // While recording, the capture is stopped and onCaptureStopped continues, because
        // finishAfterCaptureStops is set. From preview, nothing is capturing, so finishing starts
        // at once.
        if (state == State.RECORDING) {
            finishAfterCaptureStops = true;
            mainHandler.removeCallbacks(maximumDurationRunnable);
            setState(State.FINISHING);
            capture.stop();
        } else {
            releasePlayer();
            setState(State.FINISHING);
            finishFromPreview();
        }
        return true;
    }

    /**
     * Hands over the current preview file as the completed result without cropping or
     * re-extracting the waveform. This only works while previewing the untrimmed full range. It
     * returns null otherwise, and calls onCompleted on no listener.
     */
    public Result detachPreviewOutput() {
        requireMainThread();
        if (
            state != State.PREVIEWING ||
                outputGeneration == null ||
                trimStartMs != 0L ||
                trimEndMs != getRecordedDurationMs()
        ) {
            return null;
        }
        releasePlayer();
        OutputGeneration generation = outputGeneration;
        long duration = getRecordedDurationMs();
        long bytes = generation.file.length();
        // Unreported bytes are announced before the generation is marked completed, because
        // announceBytes ignores completed generations.
        announceBytes(generation, bytes);
        synchronized(outputLock) {
            // A generation already invalidated or completed cannot be handed over a second time.
            if (!generation.valid || generation.completed) {
                return null;
            }
            generation.completed = true;
            outputExecutor.execute(() -> outputListener.onOutputCompleted(generation.id, generation.file, bytes, duration));
        }
        // result is set before cleanup, so cleanup keeps this file.
        result = new Result(generation.id, generation.file, duration, cloneOrNull(previewWaveform));
        setState(State.COMPLETED);
        cleanupUnfinishedFiles();
        shutdownExecutors();
        logSummary("detached_preview");
        return result;
    }

    public boolean cancel() {
        requireMainThread();
        // A session in ERROR can still be cancelled, which moves it to RELEASED.
        if (state == State.RELEASED || state == State.COMPLETED) {
            return false;
        }
        diagnostics.log("cancel requested: state=" + state);
        removeScheduledCallbacks();
        releasePlayer();
        // Invalidated before the state change, so the output listener hears CANCELLED for the live
        // generation.
        invalidateCurrentOutput(OutputInvalidationReason.CANCELLED);
        setState(State.RELEASED);
        // With a capture running, cleanup waits for its stop or error callback, which sees
        // RELEASED. Otherwise files and executors are cleaned up now.
        if (capture != null) {
            capture.stop();
        } else {
            cleanupUnfinishedFiles();
            shutdownExecutors();
        }
        return true;
    }

    public void release() {
        requireMainThread();
        if (state == State.RELEASED) {
            return;
        }
        // Any state other than COMPLETED goes through cancel. After completion, only the player
        // and leftover files remain; cleanup is a no-op if complete already started it.
        if (state != State.COMPLETED) {
            cancel();
            return;
        }
        releasePlayer();
        cleanupUnfinishedFiles();
        setState(State.RELEASED);
        logSummary("released");
    }

    public StateInfo getStateInfo() {
        requireMainThread();
        return createStateInfo();
    }

    public File getPreviewFile() {
        requireMainThread();
        OutputGeneration generation = outputGeneration;
        // Null outside PREVIEWING, even though the generation may still exist.
        return state == State.PREVIEWING && generation != null ? generation.file : null;
    }

    public long getRecordedDurationMs() {
        requireMainThread();
        // Retained samples plus the running segment. For example, 48000 + 24000 samples is 1500
        // ms.
        return samplesToMs(retainedSamples + activeSegmentSamples);
    }

    /**
     * Registers a new capture writing into the current generation's file. The initial file and its
     * range are passed along for AudioCapture to copy in first.
     */
    public void startCapture(File initialFile, long initialStartMs, long initialEndMs) {
        // Callbacks carrying an older token belong to a replaced capture and are ignored.
        long token = ++captureToken;
        // Captured once, so byte announcements from this capture always go to this generation even
        // after outputGeneration changes.
        OutputGeneration generation = outputGeneration;
        if (generation == null) {
            fail(new IllegalStateException("Output generation is missing"));
            return;
        }
        capture = new AudioCapture(
            generation.file,
            initialFile,
            initialStartMs,
            initialEndMs,
            noiseSuppression,
            diagnostics,
            new AudioCapture.Callback() {
                @Override
                public void onStarted() {
                    mainHandler.post(() -> onCaptureStarted(token));
                }

                @Override
                public void onProgress(long activeSamples, double averageAmplitude) {
                    mainHandler.post(() -> onCaptureProgress(token, activeSamples, averageAmplitude));
                }

                // Runs on the capture's thread, not the main thread. announceBytes guards with
                // outputLock and drops bytes for a generation that is invalid or completed.
                @Override
                public void onOutputCommitted(long committedBytes) {
                    announceBytes(generation, committedBytes);
                }

                @Override
                public void onStopped(long activeSamples, long committedBytes) {
                    // The final committed size is announced before the stop reaches the main
                    // thread, so completion sees all announced bytes.
                    announceBytes(generation, committedBytes);
                    mainHandler.post(() -> onCaptureStopped(token, activeSamples));
                }

                @Override
                public void onError(Exception error) {
                    mainHandler.post(() -> onCaptureError(token, error));
                }
            }
        );
        // Reset before start, so a progress event from the new capture begins counting from zero.
        activeSegmentSamples = 0L;
        capture.start();
    }

    public void onCaptureStarted(long token) {
        // A late start is ignored after cancel or failure, or when the capture has been replaced.
        if (token != captureToken || isTerminalState()) {
            return;
        }
        recordingStartedAtRealtimeMs = SystemClock.elapsedRealtime();
        maximumDurationDispatched = false;
        setState(State.RECORDING);
        // The timer uses the remaining budget, including samples retained from earlier segments.
        scheduleMaximumDuration();
        diagnostics.log("recording started: retainedDurationMs=" + samplesToMs(retainedSamples));
    }

    public void onCaptureProgress(long token, long activeSamples, double averageAmplitude) {
        // Progress is ignored outside RECORDING, for example while PAUSING or FINISHING after a
        // stop was requested.
        if (token != captureToken || state != State.RECORDING) {
            return;
        }
        activeSegmentSamples = activeSamples;
        long duration = getRecordedDurationMs();
        // Catches the limit before the timer does. With a maximum of 60000 ms and 45000 ms
        // retained, 720000 active samples (15000 ms) reach 60000 and trigger the pause.
        if (maximumDurationMs > 0L && duration >= maximumDurationMs) {
            maximumDurationRunnable.run();
            return;
        }
        // A negative amplitude updates the duration without reporting progress.
        if (averageAmplitude >= 0.0) {
            listener.onRecordingProgress(duration, averageAmplitude);
        }
    }

    public void onCaptureStopped(long token, long activeSamples) {
        if (token != captureToken) {
            return;
        }
        capture = null;
        // Folds the stopped segment into the retained total. For example, 96000 retained + 48000
        // active = 144000 samples, which is 3000 ms.
        retainedSamples += activeSamples;
        activeSegmentSamples = 0L;
        recordingStartedAtRealtimeMs = 0L;
        mainHandler.removeCallbacks(maximumDurationRunnable);
        // Terminal states are checked before the finish flag, so a cancel or failure during
        // finishing wins over completion.
        if (state == State.RELEASED) {
            cleanupUnfinishedFiles();
            shutdownExecutors();
            logSummary("cancelled");
            return;
        }
        if (state == State.ERROR) {
            cleanupUnfinishedFiles();
            shutdownExecutors();
            return;
        }
        if (finishAfterCaptureStops) {
            finishAfterCaptureStops = false;
            finishFinalGeneration();
            return;
        }
        // In other non-terminal states, a stop without a pending finish changes nothing.
        if (state == State.PAUSING) {
            preparePreview();
        }
    }

    public void onCaptureError(long token, Exception error) {
        if (token != captureToken) {
            return;
        }
        capture = null;
        // After the session has ended, the error is only logged. Deferred cleanup runs here
        // because no stop callback will come.
        if (state == State.RELEASED || state == State.ERROR) {
            diagnostics.error("capture error after session end", error);
            cleanupUnfinishedFiles();
            shutdownExecutors();
            return;
        }
        // capture is already null, so fail cleans up at once instead of waiting for a stop.
        fail(error);
    }

    /**
     * Resets the trim to the full recording and extracts the waveform on the file thread. A failed
     * extraction gives a null waveform instead of failing the session.
     */
    public void preparePreview() {
        OutputGeneration generation = outputGeneration;
        if (generation == null) {
            fail(new IllegalStateException("Output generation is missing"));
            return;
        }
        long duration = getRecordedDurationMs();
        trimStartMs = 0L;
        trimEndMs = duration;
        fileExecutor.execute(() -> {
            byte[] waveform;
            try {
                waveform = AudioRecorderNative.getWaveform(generation.file.getAbsolutePath());
            } catch (Throwable error) {
                diagnostics.error("waveform extraction failed", error);
                waveform = null;
            }
            byte[] finalWaveform = waveform;
            // enterPreview checks that the session is still PAUSING, since a cancel or failure may
            // have happened while the waveform was extracted.
            mainHandler.post(() -> enterPreview(generation.file, finalWaveform));
        });
    }

    /**
     * Any earlier player is released first. The player is built only when preview playback is
     * enabled, and the state changes only after the player is prepared. Any failure moves the
     * session to ERROR.
     */
    public void enterPreview(File file, byte[] waveform) {
        if (state != State.PAUSING) {
            return;
        }
        previewWaveform = waveform;
        try {
            releasePlayer();
            if (previewPlaybackEnabled) {
                player = new ExoPlayer.Builder(context).build();
                player.addListener(playerListener);
                player.setMediaItem(MediaItem.fromUri(Uri.fromFile(file)));
                player.prepare();
            }
            setState(State.PREVIEWING);
            listener.onPreviewReady(getRecordedDurationMs(), trimStartMs, trimEndMs, cloneOrNull(previewWaveform));
        } catch (Throwable error) {
            fail(asException(error));
        }
    }

    /**
     * Replaces the current generation with one that starts from the selected range, then records
     * onto it. The activeSegmentSamples value is 0 during preview, so retainedSamples is the full
     * source length here.
     */
    public void rebuildPrefixAndResume() {
        OutputGeneration source = outputGeneration;
        if (source == null) {
            fail(new IllegalStateException("Output generation is missing"));
            return;
        }
        long selectedStart = trimStartMs;
        long selectedEnd = trimEndMs;
        boolean selectedToEnd = selectedEnd >= samplesToMs(retainedSamples);
        invalidateCurrentOutput(OutputInvalidationReason.REBUILT);
        // With a trim of 2000..7000 on 10000 ms, retained becomes msToSamples(5000) = 240000 and
        // trimEnd becomes 5000. A trim of 2000..10000 reaches the end, so the copy is passed -1 as
        // its end.
        retainedSamples = msToSamples(selectedEnd - selectedStart);
        trimStartMs = 0L;
        trimEndMs = samplesToMs(retainedSamples);
        createOutputGeneration();
        diagnostics.log(
            "resume prefix selected: source=" + source.file.getName() +
                ", trim=" + selectedStart + ".." + selectedEnd
        );
        // An end of -1 copies the source up to its end.
        startCapture(source.file, selectedStart, selectedToEnd ? -1L : selectedEnd);
    }

    /**
     * An untrimmed selection finishes directly. Otherwise the selection is cropped into a new
     * generation on the file thread, and the session finishes with that generation on the main
     * thread.
     */
    public void finishFromPreview() {
        OutputGeneration source = outputGeneration;
        if (source == null) {
            fail(new IllegalStateException("Output generation is missing"));
            return;
        }
        long duration = samplesToMs(retainedSamples);
        if (trimStartMs == 0L && trimEndMs == duration) {
            finishFinalGeneration();
            return;
        }
        long selectedStart = trimStartMs;
        long selectedEnd = trimEndMs;
        // The old generation is reported REBUILT before the new one starts. Its file stays in
        // temporaryFiles and is deleted at cleanup.
        invalidateCurrentOutput(OutputInvalidationReason.REBUILT);
        OutputGeneration trimmedGeneration = createOutputGeneration();
        fileExecutor.execute(() -> {
            long startedAt = SystemClock.elapsedRealtime();
            try {
                if (!AudioRecorderNative.cropOpusFile(
                    source.file.getAbsolutePath(),
                    trimmedGeneration.file.getAbsolutePath(),
                    selectedStart,
                    selectedEnd
                )) {
                    throw new IllegalStateException("Unable to trim final Opus output");
                }
                diagnostics.log(
                    "final trim completed: source=" + source.file.getName() +
                        ", output=" + trimmedGeneration.file.getName() +
                        ", trim=" + selectedStart + ".." + selectedEnd +
                        ", bytes=" + trimmedGeneration.file.length() +
                        ", elapsedMs=" + (SystemClock.elapsedRealtime() - startedAt)
                );
                announceBytes(trimmedGeneration, trimmedGeneration.file.length());
                mainHandler.post(() -> {
                    // A cancel or failure while cropping leaves the state outside FINISHING, and
                    // the cropped result is then dropped.
                    if (state != State.FINISHING) {
                        return;
                    }
                    // With a trim of 1000..6000, retained becomes 240000 samples, so the final
                    // duration is 5000 ms.
                    retainedSamples = msToSamples(selectedEnd - selectedStart);
                    trimStartMs = 0L;
                    trimEndMs = samplesToMs(retainedSamples);
                    finishFinalGeneration();
                });
            } catch (Throwable error) {
                mainHandler.post(() -> fail(asException(error)));
            }
        });
    }

    /**
     * Re-checks FINISHING, because it is also reached from posted work. Recordings shorter than
     * the minimum are discarded, as when 650 ms falls below a minimum of 700. A discarded
     * recording gets onRecordingTooShort instead of onCompleted. Otherwise the final waveform is
     * extracted off the main thread, and a failed extraction still completes with a null waveform.
     */
    public void finishFinalGeneration() {
        if (state != State.FINISHING) {
            return;
        }
        OutputGeneration generation = outputGeneration;
        if (generation == null) {
            fail(new IllegalStateException("Output generation is missing"));
            return;
        }
        long duration = getRecordedDurationMs();
        if (duration < minimumDurationMs) {
            diagnostics.log("recording rejected as too short: durationMs=" + duration);
            listener.onRecordingTooShort(duration);
            invalidateCurrentOutput(OutputInvalidationReason.CANCELLED);
            setState(State.RELEASED);
            cleanupUnfinishedFiles();
            shutdownExecutors();
            logSummary("too_short");
            return;
        }
        fileExecutor.execute(() -> {
            byte[] waveform;
            try {
                waveform = AudioRecorderNative.getWaveform(generation.file.getAbsolutePath());
            } catch (Throwable error) {
                diagnostics.error("final waveform extraction failed", error);
                waveform = null;
            }
            byte[] finalWaveform = waveform;
            mainHandler.post(() -> complete(generation, duration, finalWaveform));
        });
    }

    public void complete(OutputGeneration generation, long duration, byte[] waveform) {
        // Drops a completion that arrives after a cancel or failure has changed the state.
        if (state != State.FINISHING) {
            return;
        }
        long bytes = generation.file.length();
        announceBytes(generation, bytes);
        synchronized(outputLock) {
            // An invalidated or already completed generation ends here, leaving the state
            // FINISHING.
            if (!generation.valid || generation.completed) {
                return;
            }
            generation.completed = true;
            outputExecutor.execute(() -> outputListener.onOutputCompleted(generation.id, generation.file, bytes, duration));
        }
        result = new Result(generation.id, generation.file, duration, waveform);
        setState(State.COMPLETED);
        listener.onCompleted(result);
        // result is set first, so cleanup keeps the completed file while deleting the rest.
        cleanupUnfinishedFiles();
        shutdownExecutors();
        logSummary("completed");
    }

    /**
     * Reposts itself every 32 ms while playback runs. It stops once playback pauses, the player is
     * released or the state leaves PREVIEWING.
     */
    public void updatePreviewProgress() {
        if (state != State.PREVIEWING || player == null || !previewPlaying) {
            return;
        }
        long position = player.getCurrentPosition();
        // Keep playback inside the selected trim range.
        if (position < trimStartMs || position >= trimEndMs) {
            player.seekTo(trimStartMs);
            position = trimStartMs;
        }
        listener.onPreviewProgress(position, getRecordedDurationMs());
        mainHandler.postDelayed(previewProgressRunnable, 32L);
    }

    public void updatePreviewPlaying(boolean playing) {
        // Repeated reports of the same value neither restart the loop nor notify the listener.
        if (previewPlaying == playing) {
            return;
        }
        previewPlaying = playing;
        // Removing before posting keeps a single progress loop.
        mainHandler.removeCallbacks(previewProgressRunnable);
        if (playing) {
            mainHandler.post(previewProgressRunnable);
        }
        listener.onPreviewPlaybackChanged(playing);
        notifyState();
    }

    /**
     * Safe to call repeatedly. It clears previewPlaying directly, without calling
     * onPreviewPlaybackChanged.
     */
    public void releasePlayer() {
        mainHandler.removeCallbacks(previewProgressRunnable);
        previewPlaying = false;
        if (player != null) {
            player.removeListener(playerListener);
            player.release();
            player = null;
        }
    }

    /**
     * A maximum of 0 means no limit. With a maximum of 60000 and 20000 ms recorded, the timer
     * fires after 40000 ms. An exhausted budget posts it immediately.
     */
    public void scheduleMaximumDuration() {
        mainHandler.removeCallbacks(maximumDurationRunnable);
        if (maximumDurationMs == 0L) {
            return;
        }
        long remainingMs = maximumDurationMs - getRecordedDurationMs();
        if (remainingMs <= 0L) {
            mainHandler.post(maximumDurationRunnable);
        } else {
            mainHandler.postDelayed(maximumDurationRunnable, remainingMs);
        }
    }

    /**
     * Handles the limit once per segment, then pauses, which leads into preview.
     */
    public void onMaximumDurationTimer() {
        if (state != State.RECORDING || maximumDurationDispatched) {
            return;
        }
        maximumDurationDispatched = true;
        diagnostics.log("maximum duration reached: durationMs=" + getRecordedDurationMs());
        listener.onMaximumDurationReached();
        pauseRecording();
    }

    public boolean ensureOutputDirectory() {
        // Creates a missing directory. A directory that cannot be created or written to fails the
        // session, which then returns false to start.
        if ((!outputDirectory.isDirectory() && !outputDirectory.mkdirs()) || !outputDirectory.canWrite()) {
            fail(new IllegalStateException("Output directory is not writable: " + outputDirectory));
            return false;
        }
        return true;
    }

    /**
     * Assigns the next id and makes the generation current under outputLock. onOutputStarted is
     * therefore queued before any byte callback for it. Only the path is registered here; the file
     * itself is written by the capture or the crop.
     */
    public OutputGeneration createOutputGeneration() {
        File file = createTemporaryFile("voice", ".ogg");
        OutputGeneration generation = new OutputGeneration(nextOutputId++, file);
        synchronized(outputLock) {
            outputGeneration = generation;
            outputExecutor.execute(() -> outputListener.onOutputStarted(generation.id, file));
        }
        diagnostics.log("output generation started: id=" + generation.id + ", file=" + file.getName());
        return generation;
    }

    /**
     * The name combines the suffix, the wall-clock milliseconds, the shared counter and the
     * extension. Each file is registered for deletion at cleanup.
     */
    public File createTemporaryFile(String suffix, String extension) {
        File file = new File(
            outputDirectory,
            "audio_recording_" + suffix + "_" +
                System.currentTimeMillis() + "_" +
                NEXT_FILE_ID.getAndIncrement() + extension
        );
        synchronized (temporaryFiles) {
            temporaryFiles.add(file);
        }
        return file;
    }

    /**
     * Called from the capture thread, the file thread and the main thread. With 4096 bytes
     * announced and 10000 committed, it reports offset 4096 and count 5904, then stores 10000. A
     * later report of 9000 is ignored.
     */
    public void announceBytes(OutputGeneration generation, long committedBytes) {
        if (committedBytes <= 0) {
            return;
        }
        synchronized(outputLock) {
            // Only bytes past those already announced are reported.
            if (!generation.valid || generation.completed || committedBytes <= generation.announcedBytes) {
                return;
            }
            long offset = generation.announcedBytes;
            long count = committedBytes - offset;
            generation.announcedBytes = committedBytes;
            outputExecutor.execute(() -> outputListener.onBytesAvailable(generation.id, generation.file, offset, count));
        }
    }

    /**
     * Acts only once per generation and never after completion. outputGeneration keeps pointing at
     * the invalidated generation until a new one is created.
     */
    public void invalidateCurrentOutput(OutputInvalidationReason reason) {
        OutputGeneration generation;
        synchronized(outputLock) {
            generation = outputGeneration;
            if (generation == null || !generation.valid || generation.completed) {
                return;
            }
            generation.valid = false;
            outputExecutor.execute(() -> outputListener.onOutputInvalidated(generation.id, reason));
        }
        diagnostics.log(
            "output generation invalidated: id=" + generation.id +
                ", reason=" + reason
        );
    }

    /**
     * Deletion is queued on the file thread so it runs after queued waveform or crop work. If the
     * executor is already shut down, it runs on the calling thread. The completed result file, if
     * any, is excluded.
     */
    public void cleanupUnfinishedFiles() {
        if (cleanupStarted) {
            return;
        }
        cleanupStarted = true;
        File completedFile = result == null ? null : result.file;
        Runnable cleanup = () -> deleteTemporaryFiles(completedFile);
        try {
            fileExecutor.execute(cleanup);
        } catch (RejectedExecutionException error) {
            cleanup.run();
        }
    }

    /**
     * A failed delete is only logged. The list is cleared either way, so no file is retried.
     */
    public void deleteTemporaryFiles(File completedFile) {
        synchronized (temporaryFiles) {
            for (int i = 0; i < temporaryFiles.size(); i++) {
                File file = temporaryFiles.get(i);
                if (
                    (completedFile == null || !completedFile.equals(file)) &&
                        file.exists() &&
                        !file.delete()
                ) {
                    diagnostics.log("temporary file deletion failed: " + file.getName());
                }
            }
            temporaryFiles.clear();
        }
    }

    public void removeScheduledCallbacks() {
        mainHandler.removeCallbacks(maximumDurationRunnable);
        mainHandler.removeCallbacks(previewProgressRunnable);
    }

    /**
     * Ignored once the session has ended. The output is invalidated before onOutputError is
     * queued, so the output listener sees ERROR invalidation first. With a capture running,
     * cleanup waits for its stop or error callback, which sees ERROR.
     */
    public void fail(Exception error) {
        if (
            state == State.ERROR ||
                state == State.RELEASED ||
                state == State.COMPLETED
        ) {
            return;
        }
        diagnostics.error("fatal error in state=" + state, error);
        removeScheduledCallbacks();
        releasePlayer();
        invalidateCurrentOutput(OutputInvalidationReason.ERROR);
        setState(State.ERROR);
        OutputGeneration generation = outputGeneration;
        if (generation != null) {
            outputExecutor.execute(() -> outputListener.onOutputError(generation.id, error));
        }
        listener.onError(error);
        if (capture != null) {
            capture.stop();
        } else {
            cleanupUnfinishedFiles();
            shutdownExecutors();
        }
        logSummary("error");
    }

    public void setState(State newState) {
        State previousState = state;
        // Same-state calls are dropped, so listeners are not told of a change that did not happen.
        if (previousState == newState) {
            return;
        }
        state = newState;
        diagnostics.log(
            "state: " + previousState + " -> " + newState +
                ", durationMs=" + samplesToMs(retainedSamples + activeSegmentSamples)
        );
        notifyState();
    }

    public void notifyState() {
        listener.onStateChanged(createStateInfo());
    }

    public StateInfo createStateInfo() {
        return new StateInfo(
            state,
            samplesToMs(retainedSamples + activeSegmentSamples),
            recordingStartedAtRealtimeMs,
            minimumDurationMs,
            maximumDurationMs,
            trimStartMs,
            trimEndMs,
            previewPlaying
        );
    }

    public boolean isTerminalState() {
        return state == State.ERROR || state == State.RELEASED || state == State.COMPLETED;
    }

    /**
     * Tasks already queued still run, but new submissions are rejected, which is why
     * cleanupUnfinishedFiles falls back to running inline.
     */
    public void shutdownExecutors() {
        fileExecutor.shutdown();
        outputExecutor.shutdown();
    }

    public void logSummary(String terminalReason) {
        // Only the first terminal path logs a summary.
        if (summaryLogged) {
            return;
        }
        summaryLogged = true;
        diagnostics.log(
            "session summary: terminal=" + terminalReason +
                ", durationMs=" + samplesToMs(retainedSamples + activeSegmentSamples) +
                ", generations=" + (nextOutputId - 1L)
        );
    }

    // Audio is captured at 48 kHz.
    public static long samplesToMs(long samples) {
        // Integer division truncates, so 47999 samples gives 999 ms.
        return samples * 1000L / 48000L;
    }

    public static long msToSamples(long milliseconds) {
        // For example, 1500 ms gives 72000 samples. Whole milliseconds convert back exactly
        // through samplesToMs.
        return milliseconds * 48000L / 1000L;
    }

    public static long clamp(long value, long min, long max) {
        // If min exceeds max, min is returned.
        return Math.max(min, Math.min(max, value));
    }

    public static byte[] cloneOrNull(byte[] value) {
        return value == null ? null : value.clone();
    }

    public static Exception asException(Throwable throwable) {
        if (throwable instanceof Exception) {
            return (Exception) throwable;
        }
        // Errors and other non-Exception throwables are wrapped so listeners always receive an
        // Exception.
        return new RuntimeException(throwable);
    }

    public static void requireMainThread() {
        // Throws on any thread whose looper is not the main looper, including threads without a
        // looper.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            throw new IllegalStateException("AudioRecordingSession must be used on the main thread");
        }
    }

    /**
     * One output file and its announcement state, guarded by outputLock. Once valid is false or
     * completed is true, no further bytes, invalidation or completion is queued for it.
     */
    public static final class OutputGeneration {
        public final long id;
        public final File file;
        public long announcedBytes;
        public boolean valid = true;
        public boolean completed;

        public OutputGeneration(long id, File file) {
            this.id = id;
            this.file = file;
        }
    }
}
