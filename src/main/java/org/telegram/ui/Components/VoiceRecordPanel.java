/*
 * Shows a voice recording session in a panel and turns the voice button's touches into session
 * calls. The first press builds and starts a session through start(). The session reports back
 * through the Listener callbacks, and onStateChanged stores each StateInfo in stateInfo. The
 * buttons, the touch handler and the waveform all read the last state from that field. When the
 * session completes, is released or fails, the panel drops it and hides, so the next press starts
 * a new session. A long press released before recording has begun is remembered in
 * pauseWhenRecording and applied once RECORDING is reported.
 */
package org.telegram.ui.Components;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.FileLog;
import org.telegram.messenger.LocaleController;
import org.telegram.messenger.R;
import org.telegram.ui.ActionBar.Theme;
import org.telegram.utils.recorder.audio.AudioRecordingSession;

import java.io.File;

/**
 * The chat's voice recording panel above the input: the recording, then its preview (waveform,
 * playback, trim), driven by an AudioRecordingSession; the finished file goes to the delegate.
 * The voice button: a press starts (or, in the preview, resumes) recording; a release after a hold
 * pauses into the preview, a tap leaves it recording.
 */
public class VoiceRecordPanel extends LinearLayout implements AudioRecordingSession.Listener {

    public interface Delegate {
        void onVoiceRecorded(AudioRecordingSession.Result result);
    }

    /**
     * Press length, in ms, that separates a hold from a tap; onVoiceButtonTouch compares it with
     * the time between the down and up events.
     */
    private static final long HOLD_MS = 300;
    /**
     * Each trim button press moves one end of the kept range inward by this much. For a range of
     * 0..4200 ms, the start button asks for 500..4200 and the end button asks for 0..3700.
     */
    private static final long TRIM_STEP_MS = 500;

    private final Delegate delegate;
    private final TextView statusView;
    private final WaveformView waveformView;
    private final TextView pauseButton;
    private final TextView playButton;
    private final TextView trimStartButton;
    private final TextView trimEndButton;
    private final TextView resumeButton;
    /**
     * Null until the first press, and null again after a terminal state in onStateChanged; a null
     * here is what makes the next press call start().
     */
    private AudioRecordingSession session;
    /**
     * The last state the session reported. The trim buttons build new ranges from it, and
     * togglePlayback, the touch handler and WaveformView read it.
     */
    private AudioRecordingSession.StateInfo stateInfo;
    /**
     * Set when a hold is released before the session has reported RECORDING. onStateChanged clears
     * it and pauses as soon as RECORDING arrives.
     */
    private boolean pauseWhenRecording;

    public VoiceRecordPanel(Context context, Delegate delegate) {
        super(context);
        this.delegate = delegate;
        setOrientation(VERTICAL);
        setBackgroundColor(Theme.getColor(Theme.key_windowBackgroundWhite));
        // Hidden until a session starts successfully, and hidden again when the session ends.
        setVisibility(GONE);

        statusView = new TextView(context);
        statusView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
        statusView.setTextColor(Theme.getColor(Theme.key_windowBackgroundWhiteBlackText));
        statusView.setPadding(AndroidUtilities.dp(12), AndroidUtilities.dp(8), AndroidUtilities.dp(12), 0);
        addView(statusView, LayoutHelper.createLinear(LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT));
        waveformView = new WaveformView(context);
        LinearLayout.LayoutParams waveformParams = LayoutHelper.createLinear(LayoutHelper.MATCH_PARENT, 36);
        waveformParams.setMargins(AndroidUtilities.dp(12), AndroidUtilities.dp(4), AndroidUtilities.dp(12), 0);
        addView(waveformView, waveformParams);

        LinearLayout buttons = new LinearLayout(context);
        addView(buttons, LayoutHelper.createLinear(LayoutHelper.MATCH_PARENT, 40));
        pauseButton = addButton(buttons, R.string.VoicePause, v -> session.pauseRecording());
        playButton = addButton(buttons, R.string.VoicePlay, v -> togglePlayback());
        // Both trim buttons send the full range built from the stored state, changing only one end
        // by TRIM_STEP_MS.
        trimStartButton = addButton(buttons, R.string.VoiceTrimStart, v -> session.setTrimRange(stateInfo.trimStartMs + TRIM_STEP_MS, stateInfo.trimEndMs));
        trimEndButton = addButton(buttons, R.string.VoiceTrimEnd, v -> session.setTrimRange(stateInfo.trimStartMs, stateInfo.trimEndMs - TRIM_STEP_MS));
        resumeButton = addButton(buttons, R.string.VoiceResume, v -> session.resumeRecording());
        addButton(buttons, R.string.Send, v -> session.finish());
        addButton(buttons, R.string.VoiceCancel, v -> session.cancel());
    }

    /**
     * Adds one equal-styled text button to the row and returns it, so callers can keep it and
     * switch its visibility; the send and cancel buttons are not kept because they stay shown.
     */
    private TextView addButton(LinearLayout buttons, int text, View.OnClickListener onClick) {
        TextView button = new TextView(getContext());
        button.setText(LocaleController.getString(text));
        button.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13);
        button.setTextColor(Theme.getColor(Theme.key_actionBarDefault));
        button.setGravity(Gravity.CENTER);
        button.setPadding(AndroidUtilities.dp(6), 0, AndroidUtilities.dp(6), 0);
        button.setOnClickListener(onClick);
        buttons.addView(button, LayoutHelper.createLinear(LayoutHelper.WRAP_CONTENT, LayoutHelper.MATCH_PARENT));
        return button;
    }

    /**
     * Returns true for every event so the view keeps receiving the stream through ACTION_UP. A
     * press with no session starts one, and a press in the preview resumes recording. A press
     * while already recording does nothing.
     */
    public boolean onVoiceButtonTouch(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            if (session == null) {
                start();
            } else if (stateInfo.state == AudioRecordingSession.State.PREVIEWING) {
                session.resumeRecording();
            }
        } else if (event.getAction() == MotionEvent.ACTION_UP && session != null && event.getEventTime() - event.getDownTime() >= HOLD_MS) {
            if (stateInfo.state == AudioRecordingSession.State.RECORDING) {
                session.pauseRecording();
            } else {
                // The session is not recording yet, so the pause is deferred until onStateChanged
                // sees RECORDING.
                pauseWhenRecording = true;
            }
        }
        return true;
    }

    /**
     * Builds a fresh session that writes into the cache's voice directory, reports state to this
     * panel and sends its logs to FileLog.
     */
    private void start() {
        session = new AudioRecordingSession.Builder(getContext())
            .setOutputDirectory(new File(getContext().getCacheDir(), "voice"))
            .setListener(this)
            .setOutputListener(new AudioRecordingSession.OutputListener() {
                @Override
                public void onOutputStarted(long outputId, File file) {}

                @Override
                public void onOutputInvalidated(long outputId, AudioRecordingSession.OutputInvalidationReason reason) {}

                @Override
                public void onOutputCompleted(long outputId, File file, long byteCount, long durationMs) {
                    FileLog.d("voice output " + outputId + ": " + byteCount + " bytes, " + durationMs + " ms");
                }
            })
            .setLogger(new AudioRecordingSession.Logger() {
                @Override
                public void log(String message) {
                    FileLog.d(message);
                }

                @Override
                public void error(String message, Throwable throwable) {
                    FileLog.e(message);
                    FileLog.e(throwable);
                }
            })
            .build();
        // The flag and the waveform are reset before starting, so nothing from an earlier session
        // carries into this one.
        pauseWhenRecording = false;
        waveformView.setWaveform(null);
        // The panel becomes visible only when start() reports success.
        if (session.start()) {
            setVisibility(VISIBLE);
        }
    }

    private void togglePlayback() {
        // Without a player there is nothing to play, and onStateChanged keeps the play button
        // hidden in that case too.
        if (session.player == null) {
            return;
        }
        // Chooses pause or play from the last reported state, not from the player itself.
        if (stateInfo.previewPlaying) {
            session.player.pause();
        } else {
            session.player.play();
        }
    }

    /**
     * Passes the release to the session; the field itself is cleared only when onStateChanged
     * receives a terminal state.
     */
    public void release() {
        if (session != null) {
            session.release();
        }
    }

    /**
     * Adds a tenths digit to the formatted duration. For 12345 ms, 12345 / 100 = 123 and 123 % 10
     * = 3, so the result is the formatted duration followed by ".3".
     */
    private static String format(long ms) {
        return AndroidUtilities.formatDuration(ms) + "." + (ms / 100 % 10);
    }

    @Override
    public void onStateChanged(AudioRecordingSession.StateInfo state) {
        // Stored first, because the button handlers and WaveformView.onDraw read this field.
        stateInfo = state;
        AudioRecordingSession.State current = state.state;
        boolean previewing = current == AudioRecordingSession.State.PREVIEWING;
        pauseButton.setVisibility(current == AudioRecordingSession.State.RECORDING ? VISIBLE : GONE);
        playButton.setVisibility(previewing && session.player != null ? VISIBLE : GONE);
        playButton.setText(LocaleController.getString(state.previewPlaying ? R.string.VoiceStop : R.string.VoicePlay));
        trimStartButton.setVisibility(previewing ? VISIBLE : GONE);
        trimEndButton.setVisibility(previewing ? VISIBLE : GONE);
        resumeButton.setVisibility(previewing ? VISIBLE : GONE);
        // INVISIBLE rather than GONE keeps the waveform's space, so the panel height does not
        // change between recording and preview.
        waveformView.setVisibility(previewing ? VISIBLE : INVISIBLE);
        if (previewing) {
            // The preview line shows the kept range and the full recorded length, and the waveform
            // is redrawn with the new trim range.
            statusView.setText(LocaleController.formatString(R.string.VoicePreview, format(state.trimStartMs), format(state.trimEndMs), format(state.recordedDurationMs)));
            waveformView.invalidate();
        } else {
            statusView.setText(LocaleController.formatString(R.string.VoiceRecording, format(state.recordedDurationMs)));
        }
        if (current == AudioRecordingSession.State.RECORDING && pauseWhenRecording) {
            pauseWhenRecording = false;
            // Posted instead of called directly, so the pause runs after this callback returns and
            // not inside it.
            AndroidUtilities.runOnUIThread(() -> session.pauseRecording());
        }
        // Terminal states drop the session and hide the panel, so the next press on the voice
        // button builds a new one.
        if (current == AudioRecordingSession.State.COMPLETED || current == AudioRecordingSession.State.RELEASED || current == AudioRecordingSession.State.ERROR) {
            session = null;
            setVisibility(GONE);
        }
    }

    @Override
    public void onRecordingProgress(long durationMs, double averageAmplitude) {
        // Updates only the elapsed time between state changes; the amplitude is not shown.
        statusView.setText(LocaleController.formatString(R.string.VoiceRecording, format(durationMs)));
    }

    @Override
    public void onRecordingTooShort(long durationMs) {
        Toast.makeText(getContext(), LocaleController.getString(R.string.VoiceTooShort), Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onPreviewReady(long durationMs, long trimStartMs, long trimEndMs, byte[] waveform) {
        // setWaveform also resets playback progress to zero.
        waveformView.setWaveform(waveform);
    }

    @Override
    public void onPreviewProgress(long playbackPositionMs, long durationMs) {
        // Turns the playback position into a fraction of the width. For 1500 of 6000 ms the line
        // sits at 0.25; a zero duration gives 0 instead of dividing by zero.
        waveformView.setProgress(durationMs > 0 ? playbackPositionMs / (float) durationMs : 0);
    }

    @Override
    public void onCompleted(AudioRecordingSession.Result result) {
        // Hands the finished result to the delegate; hiding the panel is left to the COMPLETED
        // state in onStateChanged.
        delegate.onVoiceRecorded(result);
    }

    @Override
    public void onError(Exception error) {
        FileLog.e(error);
    }

    // The recording's 100 five-bit peaks as bars; the kept (trimmed) range dark, the playback
    // position as a line.
    private class WaveformView extends View {

        /**
         * One paint reused for every bar and for the progress line, with its colour set before
         * each draw.
         */
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private byte[] waveform;
        /**
         * A fraction of the width from 0 to 1, set by onPreviewProgress.
         */
        private float progress;

        WaveformView(Context context) {
            super(context);
        }

        void setWaveform(byte[] waveform) {
            this.waveform = waveform;
            progress = 0;
            invalidate();
        }

        void setProgress(float progress) {
            this.progress = progress;
            invalidate();
        }

        @Override
        protected void onDraw(Canvas canvas) {
            // Draws nothing until there is a waveform and a positive recorded duration, because
            // both are needed to place the trim range.
            if (waveform == null || stateInfo == null || stateInfo.recordedDurationMs <= 0) {
                return;
            }
            // The width is split into 100 equal slots, one for each peak.
            float barWidth = getWidth() / 100f;
            for (int i = 0; i < 100; i++) {
                int bit = i * 5;
                // Peak i starts at bit i * 5. Two bytes are joined because a five-bit value can
                // cross a byte boundary, and past the last byte the high byte counts as zero. For
                // i = 3: bit 15 is in byte 1, so byte 1 and byte 2 are joined and shifted right by
                // 7.
                int packed = (waveform[bit / 8] & 0xff) | (bit / 8 + 1 < waveform.length ? (waveform[bit / 8 + 1] & 0xff) << 8 : 0);
                int value = (packed >> (bit % 8)) & 31;
                // The time at the start of the bar. With 6000 ms recorded, bar 25 is at 1500 ms
                // and is dark only if trimStart <= 1500 < trimEnd.
                long at = stateInfo.recordedDurationMs * i / 100;
                boolean kept = at >= stateInfo.trimStartMs && at < stateInfo.trimEndMs;
                paint.setColor(Theme.getColor(kept ? Theme.key_actionBarDefault : Theme.key_divider));
                // Scales 0..31 to the view height, with a floor of 2 px so silent bars still show.
                float height = Math.max(2, getHeight() * value / 31f);
                // Each bar is centred vertically and leaves 1 px on each side as a gap.
                canvas.drawRect(i * barWidth + 1, (getHeight() - height) / 2, (i + 1) * barWidth - 1, (getHeight() + height) / 2, paint);
            }
            paint.setColor(Theme.getColor(Theme.key_windowBackgroundWhiteBlackText));
            // The playback position is drawn as a 2 px line centred on progress * width.
            canvas.drawRect(progress * getWidth() - 1, 0, progress * getWidth() + 1, getHeight(), paint);
        }
    }
}
