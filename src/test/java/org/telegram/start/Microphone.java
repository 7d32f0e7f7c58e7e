package org.telegram.start;

import android.Manifest;
import android.app.Application;
import android.media.AudioRecord;
import android.os.Looper;
import android.os.SystemClock;

import static org.robolectric.Shadows.shadowOf;

import org.robolectric.shadows.ShadowAudioRecord;
import org.telegram.messenger.ApplicationLoader;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.time.Duration;

/**
 * The microphone under Robolectric: espeak-ng speaks a line to a wav file, which AudioRecord then
 * reads as 48 kHz mono 16-bit PCM (silence after it), at the pace of the scheduler's clock: a read
 * waits until the clock has passed the audio it returns. A read that waits while its thread has a
 * message due (the recorder's stop) returns at once. speak() moves the clock on in step with it.
 */
public final class Microphone {

    public static final String LINE = "Meet me at the trailhead at eight, and bring the map.";

    private short[] pcm;
    private volatile long position;
    private volatile long recordSamples;
    private volatile long startedAt;
    private AudioRecord current;

    // The line is spoken when an AudioRecord first reads.
    private synchronized short[] pcm() {
        if (pcm == null) {
            try {
                pcm = speak(LINE);
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
        return pcm;
    }

    // The installed microphone.
    public static Microphone instance;

    // The device's microphone, which the user lets the app use.
    public static Microphone install() {
        shadowOf((Application) ApplicationLoader.applicationContext).grantPermissions(Manifest.permission.RECORD_AUDIO);
        instance = new Microphone();
        ShadowAudioRecord.setSourceProvider(instance::open);
        return instance;
    }

    // The samples that the current AudioRecord has read.
    public long recordSamples() {
        return recordSamples;
    }

    private boolean recording() {
        AudioRecord record = current;
        return record != null && record.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING;
    }

    // Waits (in real time, a while at most) until an AudioRecord records.
    public void awaitRecording() {
        for (int i = 0; i < 500 && !recording(); i++) {
            pause();
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    // Moves the scheduler's clock on in 20 ms steps until the recording AudioRecord can have read
    // ms more, each step once it has read all that the clock allows.
    public void speak(long ms) {
        long end = recording() ? startedAt + recordSamples / 48 + ms : SystemClock.uptimeMillis() + ms;
        for (long step; (step = Math.min(20, end - SystemClock.uptimeMillis())) > 0; ) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(step));
            long until = System.currentTimeMillis() + 5_000;
            while (recording() && (SystemClock.uptimeMillis() - startedAt) * 48 - recordSamples >= 960
                    && System.currentTimeMillis() < until) {
                pause();
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void pause() {
        try {
            Thread.sleep(1);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    // Robolectric asks for the source on each read: a new AudioRecord starts the pace anew.
    private synchronized ShadowAudioRecord.AudioRecordSource open(AudioRecord audioRecord) {
        if (audioRecord != current) {
            recordSamples = 0;
            startedAt = SystemClock.uptimeMillis();
            current = audioRecord;
        }
        return source;
    }

    private final ShadowAudioRecord.AudioRecordSource source = new ShadowAudioRecord.AudioRecordSource() {
        @Override
        public int readInDirectBuffer(ByteBuffer buffer, int sizeInBytes, boolean isBlocking) {
            int samples = sizeInBytes / 2;
            while ((SystemClock.uptimeMillis() - startedAt) * 48 < recordSamples + samples
                    && Looper.myLooper().getQueue().isIdle()) {
                try {
                    Thread.sleep(1);
                } catch (InterruptedException e) {
                    return 0;
                }
            }
            ByteBuffer out = buffer.order(ByteOrder.nativeOrder());
            short[] pcm = pcm();
            for (int i = 0; i < samples; i++) {
                long at = position + i;
                out.putShort(i * 2, at < pcm.length ? pcm[(int) at] : 0);
            }
            position += samples;
            recordSamples += samples;
            return samples * 2;
        }
    };

    // espeak-ng's wav (16-bit mono, 22050 Hz) resampled to 48 kHz by linear interpolation.
    private static short[] speak(String line) throws Exception {
        File wav = File.createTempFile("microphone", ".wav");
        try {
            Process process = new ProcessBuilder("espeak-ng", "-w", wav.getAbsolutePath(), line).inheritIO().start();
            if (process.waitFor() != 0) {
                throw new IllegalStateException("espeak-ng failed");
            }
            ByteBuffer data = ByteBuffer.wrap(Files.readAllBytes(wav.toPath())).order(ByteOrder.LITTLE_ENDIAN);
            int rate = data.getInt(24);
            int at = 12;
            while (data.getInt(at) != 0x61746164) { // "data"
                at += 8 + data.getInt(at + 4);
            }
            int count = Math.min(data.getInt(at + 4), data.capacity() - at - 8) / 2;
            short[] source = new short[count];
            data.position(at + 8);
            data.asShortBuffer().get(source);
            short[] out = new short[(int) ((long) count * 48000 / rate)];
            for (int i = 0; i < out.length; i++) {
                double x = (double) i * rate / 48000;
                int j = Math.min((int) x, count - 2);
                out[i] = (short) (source[j] + (source[j + 1] - source[j]) * (x - j));
            }
            return out;
        } finally {
            wav.delete();
        }
    }
}
