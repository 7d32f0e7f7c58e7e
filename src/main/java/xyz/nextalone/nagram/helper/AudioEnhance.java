/*
 * Holds one shared set of voice effects for a recording. initVoiceEnhance releases any earlier
 * set, then creates, enables and keeps each effect the device offers on the recorder's audio
 * session, and releaseVoiceEnhance frees them. Both public methods lock INSTANCE, and add runs
 * only inside initVoiceEnhance.
 */
package xyz.nextalone.nagram.helper;

import android.media.AudioRecord;
import android.media.audiofx.AcousticEchoCanceler;
import android.media.audiofx.AudioEffect;
import android.media.audiofx.AutomaticGainControl;
import android.media.audiofx.NoiseSuppressor;

import org.telegram.messenger.FileLog;

import java.util.ArrayList;

// The platform's voice effects (noise suppression, echo cancelling, gain control) on a recording,
// each where the device has it.
public final class AudioEnhance {

    public static final AudioEnhance INSTANCE = new AudioEnhance();

    private final ArrayList<AudioEffect> effects = new ArrayList<>();

    private AudioEnhance() {
    }

    public synchronized void initVoiceEnhance(AudioRecord audioRecord) {
        // Released first so effects from an earlier recording aren't left attached to their
        // session.
        releaseVoiceEnhance();
        int sessionId = audioRecord.getAudioSessionId();
        try {
            if (NoiseSuppressor.isAvailable()) {
                add(NoiseSuppressor.create(sessionId));
            }
            if (AcousticEchoCanceler.isAvailable()) {
                add(AcousticEchoCanceler.create(sessionId));
            }
            if (AutomaticGainControl.isAvailable()) {
                add(AutomaticGainControl.create(sessionId));
            }
        } catch (Throwable e) {
            // A failing create skips the effects after it, but those added before stay enabled in
            // the list.
            FileLog.e(e);
        }
    }

    private void add(AudioEffect effect) {
        if (effect != null) {
            effect.setEnabled(true);
            effects.add(effect);
        }
    }

    public synchronized void releaseVoiceEnhance() {
        for (AudioEffect effect : effects) {
            effect.release();
        }
        effects.clear();
    }
}
