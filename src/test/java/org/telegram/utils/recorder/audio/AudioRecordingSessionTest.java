/*
 * Runs AudioRecordingSession against the fake Microphone and checks what it writes: an Ogg Opus
 * result of the recorded length, pause with trim and resume, the maximum duration and the minimum
 * length. session() builds a session whose listener stores the result, the too-short length and
 * text events in fields. Its output listener logs each output's start, byte ranges, invalidation
 * and completion as strings. A test starts recording, waits for states by idling the main looper,
 * feeds audio with speak, then finishes or pauses. awaitOutputEvents waits on the output executor
 * before the log is read, and oggDurationMs reads the length straight from the file's pages, apart
 * from what the session reports.
 */
package org.telegram.utils.recorder.audio;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.telegram.start.Microphone;
import org.telegram.utils.recorder.audio.AudioRecordingSession.State;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class AudioRecordingSessionTest {

    private Microphone microphone;
    private AudioRecordingSession session;
    /**
     * Listener events arrive through the main looper that await idles, so a plain list is read
     * only after await returns.
     */
    private final ArrayList<String> events = new ArrayList<>();
    /**
     * The output listener is called from the session's output executor while the test thread may
     * read, hence a copy-on-write list.
     */
    private final CopyOnWriteArrayList<String> outputEvents = new CopyOnWriteArrayList<>();
    private AudioRecordingSession.Result result;
    /**
     * -1 until onRecordingTooShort reports a length, so a test can tell whether that callback ran
     * at all.
     */
    private long tooShortMs = -1;

    @Before
    public void setUp() throws Exception {
        microphone = Microphone.install();
    }

    /**
     * Tests that must not reach a limit pass 0. onError throws an AssertionError, so any error the
     * session reports fails the test.
     */
    private AudioRecordingSession session(long maximumDurationMs) {
        return new AudioRecordingSession.Builder(RuntimeEnvironment.getApplication())
            .setMaximumDurationMs(maximumDurationMs)
            .setListener(new AudioRecordingSession.Listener() {
                @Override
                public void onStateChanged(AudioRecordingSession.StateInfo state) {}

                @Override
                public void onRecordingProgress(long durationMs, double averageAmplitude) {}

                @Override
                public void onRecordingTooShort(long durationMs) {
                    tooShortMs = durationMs;
                }

                @Override
                public void onMaximumDurationReached() {
                    events.add("maximum");
                }

                @Override
                public void onPreviewReady(long durationMs, long trimStartMs, long trimEndMs, byte[] waveform) {
                    // For example, "preview 2020 0..2020 63" is the duration, the trim start and
                    // end, and the waveform length; a missing waveform is logged as 0.
                    events.add("preview " + durationMs + " " + trimStartMs + ".." + trimEndMs + " " + (waveform == null ? 0 : waveform.length));
                }

                @Override
                public void onCompleted(AudioRecordingSession.Result completed) {
                    result = completed;
                }

                @Override
                public void onError(Exception error) {
                    throw new AssertionError(error);
                }
            })
            .setOutputListener(new AudioRecordingSession.OutputListener() {
                @Override
                public void onOutputStarted(long outputId, File file) {
                    outputEvents.add(outputId + " started");
                }

                @Override
                public void onBytesAvailable(long outputId, File file, long byteOffset, long byteCount) {
                    outputEvents.add(outputId + " bytes " + byteOffset + " " + byteCount);
                }

                @Override
                public void onOutputInvalidated(long outputId, AudioRecordingSession.OutputInvalidationReason reason) {
                    outputEvents.add(outputId + " invalidated " + reason);
                }

                @Override
                public void onOutputCompleted(long outputId, File file, long byteCount, long durationMs) {
                    outputEvents.add(outputId + " completed " + byteCount);
                }
            })
            .build();
    }

    /**
     * Polls for up to 10 s and idles the main looper on every round, so callbacks posted there run
     * and the state can advance. The final assert fails and shows the last state seen.
     */
    private void await(State state) throws InterruptedException {
        long until = System.currentTimeMillis() + 10_000;
        while (session.state != state && System.currentTimeMillis() < until) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(2);
        }
        assertEquals(state, session.state);
    }

    /**
     * Calls start only from IDLE; after resumeRecording, the same helper just waits for RECORDING
     * and then feeds ms of audio.
     */
    private void record(long ms) throws InterruptedException {
        if (session.state == State.IDLE) {
            assertTrue(session.start());
        }
        await(State.RECORDING);
        microphone.speak(ms);
    }

    private void awaitOutputEvents() throws InterruptedException {
        // Blocks for up to 10 s until the output executor has terminated, so every logged event is
        // in outputEvents before the test reads it.
        session.outputExecutor.awaitTermination(10, java.util.concurrent.TimeUnit.SECONDS);
    }

    // The Ogg Opus stream's length from its pages: the last granule position less the pre-skip.
    public static long oggDurationMs(File file) throws Exception {
        ByteBuffer data = ByteBuffer.wrap(Files.readAllBytes(file.toPath())).order(ByteOrder.LITTLE_ENDIAN);
        assertEquals(0x5367674f, data.getInt(0)); // "OggS"
        // A page header is 27 fixed bytes followed by a segment table whose length is byte 26, so
        // the first packet, OpusHead, starts right after it.
        int head = 27 + (data.get(26) & 0xff);
        assertEquals("OpusHead", new String(Arrays.copyOfRange(data.array(), head, head + 8)));
        // The pre-skip is the 16-bit field at offset 10 of OpusHead, after the 8-byte magic, the
        // version byte and the channel count.
        int preSkip = data.getShort(head + 10) & 0xffff;
        long granule = -1;
        int at = 0;
        while (at < data.capacity()) {
            assertEquals(0x5367674f, data.getInt(at));
            // The page body length is the sum of the segment table's lacing values, each read as
            // an unsigned byte.
            int segments = data.get(at + 26) & 0xff;
            int body = 0;
            for (int i = 0; i < segments; i++) {
                body += data.get(at + 27 + i) & 0xff;
            }
            // Bit 4 of the header-type byte marks the end-of-stream page, whose granule position
            // at offset 6 is the stream's total sample count.
            if ((data.get(at + 5) & 4) != 0) {
                granule = data.getLong(at + 6);
            }
            at += 27 + segments + body;
        }
        assertTrue("no end of stream page", granule >= 0);
        // Opus granules count 48 kHz samples; for example, a granule of 72312 with a pre-skip of
        // 312 gives 72000 samples, which is 1500 ms.
        return (granule - preSkip) * 1000 / 48000;
    }

    @Test
    public void recordThenFinishGivesOggOpusOfTheRecordedLength() throws Exception {
        session = session(0);
        record(1500);
        assertTrue(session.finish());
        await(State.COMPLETED);

        // The stop may land after one more 20 ms frame, as the capture thread reads on its own.
        long duration = result.getDurationMs();
        assertTrue("duration " + duration, duration == 1500 || duration == 1520);
        // The length the session reports must match the length the file's own pages give.
        assertEquals(duration, oggDurationMs(result.getFile()));
        // The result file name carries two numbers and ends in .ogg.
        assertTrue(result.getFile().getName().matches("audio_recording_voice_\\d+_\\d+\\.ogg"));
        // opusfile decodes it back into the 100 five-bit peaks of the waveform.
        assertEquals(63, result.getWaveform().length);

        awaitOutputEvents();
        // Between the first "started" entry and the last "completed" entry, every event must be a
        // byte range that begins where the previous one ended. So the ranges run without gaps from
        // 0 to the file's final length.
        long expectedOffset = 0;
        assertEquals("1 started", outputEvents.get(0));
        for (String event : outputEvents.subList(1, outputEvents.size() - 1)) {
            String[] parts = event.split(" ");
            assertEquals(event, "bytes", parts[1]);
            assertEquals(expectedOffset, Long.parseLong(parts[2]));
            expectedOffset += Long.parseLong(parts[3]);
        }
        // More than four events means several byte ranges were committed while recording was still
        // going, not only at the end.
        assertTrue("committed while recording", outputEvents.size() > 4);
        assertEquals(result.getFile().length(), expectedOffset);
        assertEquals("1 completed " + expectedOffset, outputEvents.get(outputEvents.size() - 1));
    }

    @Test
    public void pauseTrimResumeAndFinishCropTheRecording() throws Exception {
        session = session(0);
        record(2000);
        assertTrue(session.pauseRecording());
        await(State.PREVIEWING);
        // The 2000 ms spoken arrive as 2020 ms, one extra 20 ms frame, and the trim range first
        // spans the whole preview.
        assertEquals("preview 2020 0..2020 63", events.get(0));
        assertNotNull(session.player);
        File first = session.getPreviewFile();

        // The selection keeps at least the minimum length.
        assertFalse(session.setTrimRange(500, 1100));
        assertTrue(session.setTrimRange(500, 1500));
        assertTrue(session.resumeRecording());
        record(1000);
        assertTrue(session.pauseRecording());
        await(State.PREVIEWING);
        // The kept second is the new file's prefix, then the resumed recording.
        assertEquals("preview 2020 0..2020 63", events.get(1));
        // The kept 1000 ms, from 500 to 1500, plus the resumed second and its extra frame, give
        // 2020 ms in the new preview file.
        assertEquals(2020, oggDurationMs(session.getPreviewFile()));
        // Either the first preview file has been deleted or the new preview is a different file.
        assertFalse(first.exists() && first.equals(session.getPreviewFile()));

        // A range of 300..1800 keeps 1500 ms, and both the result and its Ogg pages must report
        // exactly that.
        assertTrue(session.setTrimRange(300, 1800));
        assertTrue(session.finish());
        await(State.COMPLETED);
        assertEquals(1500, result.getDurationMs());
        assertEquals(1500, oggDurationMs(result.getFile()));
        awaitOutputEvents();
        // Both earlier outputs are invalidated as rebuilt, and only output 3 completes, with the
        // result file's full size.
        assertTrue(outputEvents.contains("1 invalidated REBUILT"));
        assertTrue(outputEvents.contains("2 invalidated REBUILT"));
        assertTrue(outputEvents.contains("3 completed " + result.getFile().length()));
        // Only the result is left of the session's files.
        assertArrayEquals(new String[] {result.getFile().getName()}, session.outputDirectory.list((dir, name) -> name.startsWith("audio_recording")));
    }

    @Test
    public void maximumDurationPausesIntoPreview() throws Exception {
        // With a 1000 ms cap and 1200 ms spoken, the session reports the maximum and goes to
        // preview by itself, with no pause call.
        session = session(1000);
        record(1200);
        await(State.PREVIEWING);
        assertEquals("maximum", events.get(0));
        // The selection fills the maximum, so there is no room to resume.
        assertFalse(session.resumeRecording());
    }

    @Test
    public void recordingShorterThanTheMinimumIsRefused() throws Exception {
        session = session(0);
        // 400 ms spoken arrive as 420 ms with the extra frame. That is below the minimum, so
        // finish reports it as too short, releases without a result and cancels output 1.
        record(400);
        assertTrue(session.finish());
        await(State.RELEASED);
        assertEquals(420, tooShortMs);
        assertEquals(null, result);
        awaitOutputEvents();
        assertEquals("1 invalidated CANCELLED", outputEvents.get(outputEvents.size() - 1));
        // The files may still be deleted after RELEASED is reached, so the directory is polled for
        // up to 5 s before the final check.
        long until = System.currentTimeMillis() + 5_000;
        while (session.outputDirectory.list((dir, name) -> name.startsWith("audio_recording")).length > 0 && System.currentTimeMillis() < until) {
            Thread.sleep(2);
        }
        assertEquals(0, session.outputDirectory.list((dir, name) -> name.startsWith("audio_recording")).length);
    }
}
