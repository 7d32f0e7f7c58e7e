/*
 * The app's own native library: the voice recorder's Ogg Opus encoder (libopusenc), the crop and
 * the prefix copy that decode a range of an earlier recording (libopusfile) and encode it again,
 * and the waveform of a recording. The noise suppressor's methods are a pass-through stand-in:
 * no served package has its suppression library.
 */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <opus/opusenc.h>
#include <opus/opusfile.h>

#define SAMPLE_RATE 48000
#define FRAME_SAMPLES 960
#define BITRATE 32000
#define WAVEFORM_SAMPLES 100

typedef struct {
    OggOpusEnc *encoder;
    FILE *file;
    long long bytes;
    int failed;
} Recorder;

/* Moves the pages that are ready (all pending ones when flush is set) from the encoder to the file. */
static int write_pages(Recorder *recorder, int flush) {
    unsigned char *page;
    opus_int32 length;
    while (ope_encoder_get_page(recorder->encoder, &page, &length, flush)) {
        if (fwrite(page, 1, (size_t) length, recorder->file) != (size_t) length) {
            recorder->failed = 1;
            return 0;
        }
        recorder->bytes += length;
    }
    return 1;
}

static void close_recorder(Recorder *recorder) {
    if (recorder->encoder != NULL) {
        ope_encoder_destroy(recorder->encoder);
    }
    if (recorder->file != NULL) {
        fclose(recorder->file);
    }
    free(recorder);
}

static Recorder *open_recorder(const char *path, int sample_rate) {
    Recorder *recorder = calloc(1, sizeof(Recorder));
    if (recorder == NULL) {
        return NULL;
    }
    int error = OPE_OK;
    OggOpusComments *comments = ope_comments_create();
    recorder->encoder = ope_encoder_create_pull(comments, sample_rate, 1, 0, &error);
    ope_comments_destroy(comments);
    recorder->file = fopen(path, "wb");
    if (recorder->encoder == NULL || error != OPE_OK || recorder->file == NULL) {
        close_recorder(recorder);
        return NULL;
    }
    ope_encoder_ctl(recorder->encoder, OPUS_SET_BITRATE(BITRATE));
    ope_encoder_ctl(recorder->encoder, OPUS_SET_SIGNAL(OPUS_SIGNAL_VOICE));
    /* Encodes each frame as it comes, so that a flush commits all audio written so far. */
    ope_encoder_ctl(recorder->encoder, OPE_SET_DECISION_DELAY(0));
    if (ope_encoder_flush_header(recorder->encoder) != OPE_OK || !write_pages(recorder, 1)) {
        close_recorder(recorder);
        return NULL;
    }
    return recorder;
}

/* Decodes source from start_ms to end_ms (to its end when end_ms < 0) as mono into the recorder. */
static int copy_range(Recorder *recorder, const char *source, jlong start_ms, jlong end_ms) {
    int error = 0;
    OggOpusFile *input = op_open_file(source, &error);
    if (input == NULL) {
        return 0;
    }
    int ok = 1;
    if (start_ms > 0 && op_pcm_seek(input, (ogg_int64_t) start_ms * (SAMPLE_RATE / 1000)) != 0) {
        ok = 0;
    }
    long long remaining = end_ms < 0 ? -1 : (long long) (end_ms - start_ms) * (SAMPLE_RATE / 1000);
    opus_int16 stereo[FRAME_SAMPLES * 2];
    opus_int16 mono[FRAME_SAMPLES];
    while (ok && remaining != 0) {
        int samples = op_read_stereo(input, stereo, FRAME_SAMPLES * 2);
        if (samples < 0) {
            ok = 0;
            break;
        }
        if (samples == 0) {
            break;
        }
        if (remaining > 0 && samples > remaining) {
            samples = (int) remaining;
        }
        for (int i = 0; i < samples; i++) {
            mono[i] = (opus_int16) ((stereo[2 * i] + stereo[2 * i + 1]) / 2);
        }
        if (ope_encoder_write(recorder->encoder, mono, samples) != OPE_OK || !write_pages(recorder, 0)) {
            ok = 0;
        }
        if (remaining > 0) {
            remaining -= samples;
        }
    }
    op_free(input);
    return ok;
}

static int finish_recorder(Recorder *recorder) {
    int ok = ope_encoder_drain(recorder->encoder) == OPE_OK && write_pages(recorder, 1) && !recorder->failed;
    ope_encoder_destroy(recorder->encoder);
    recorder->encoder = NULL;
    if (fclose(recorder->file) != 0) {
        ok = 0;
    }
    recorder->file = NULL;
    free(recorder);
    return ok;
}

JNIEXPORT jlong JNICALL Java_org_telegram_utils_recorder_audio_AudioRecorderNative_nCreate(
        JNIEnv *env, jclass clazz, jstring destination, jint sample_rate, jstring prefix, jlong prefix_start_ms, jlong prefix_end_ms) {
    const char *path = (*env)->GetStringUTFChars(env, destination, NULL);
    Recorder *recorder = open_recorder(path, sample_rate);
    (*env)->ReleaseStringUTFChars(env, destination, path);
    if (recorder == NULL) {
        return 0;
    }
    if (prefix != NULL) {
        const char *prefix_path = (*env)->GetStringUTFChars(env, prefix, NULL);
        int ok = copy_range(recorder, prefix_path, prefix_start_ms, prefix_end_ms);
        (*env)->ReleaseStringUTFChars(env, prefix, prefix_path);
        if (!ok) {
            close_recorder(recorder);
            return 0;
        }
    }
    return (jlong) (intptr_t) recorder;
}

JNIEXPORT jint JNICALL Java_org_telegram_utils_recorder_audio_AudioRecorderNative_nWriteFrame(
        JNIEnv *env, jclass clazz, jlong handle, jobject frame, jint bytes) {
    Recorder *recorder = (Recorder *) (intptr_t) handle;
    opus_int16 *pcm = (*env)->GetDirectBufferAddress(env, frame);
    int samples = bytes / 2;
    if (recorder == NULL || pcm == NULL || samples <= 0 || samples > FRAME_SAMPLES) {
        return 0;
    }
    opus_int16 padded[FRAME_SAMPLES];
    if (samples < FRAME_SAMPLES) {
        /* A short last frame is padded with silence to a whole frame. */
        memset(padded, 0, sizeof(padded));
        memcpy(padded, pcm, (size_t) samples * 2);
        pcm = padded;
    }
    if (ope_encoder_write(recorder->encoder, pcm, FRAME_SAMPLES) != OPE_OK || !write_pages(recorder, 0)) {
        recorder->failed = 1;
        return 0;
    }
    return samples;
}

JNIEXPORT jlong JNICALL Java_org_telegram_utils_recorder_audio_AudioRecorderNative_nFlush(
        JNIEnv *env, jclass clazz, jlong handle) {
    Recorder *recorder = (Recorder *) (intptr_t) handle;
    if (recorder == NULL || recorder->failed || !write_pages(recorder, 1) || fflush(recorder->file) != 0) {
        return -1;
    }
    return recorder->bytes;
}

JNIEXPORT jboolean JNICALL Java_org_telegram_utils_recorder_audio_AudioRecorderNative_nFinish(
        JNIEnv *env, jclass clazz, jlong handle) {
    Recorder *recorder = (Recorder *) (intptr_t) handle;
    return recorder != NULL && finish_recorder(recorder) ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT void JNICALL Java_org_telegram_utils_recorder_audio_AudioRecorderNative_nDestroy(
        JNIEnv *env, jclass clazz, jlong handle) {
    Recorder *recorder = (Recorder *) (intptr_t) handle;
    if (recorder != NULL) {
        close_recorder(recorder);
    }
}

JNIEXPORT jboolean JNICALL Java_org_telegram_utils_recorder_audio_AudioRecorderNative_nCropOpusFile(
        JNIEnv *env, jclass clazz, jstring source_path, jstring destination_path, jlong start_ms, jlong end_ms) {
    const char *source = (*env)->GetStringUTFChars(env, source_path, NULL);
    const char *destination = (*env)->GetStringUTFChars(env, destination_path, NULL);
    int ok = 0;
    Recorder *recorder = end_ms > start_ms ? open_recorder(destination, SAMPLE_RATE) : NULL;
    if (recorder != NULL) {
        ok = copy_range(recorder, source, start_ms, end_ms);
        ok = finish_recorder(recorder) && ok;
    }
    (*env)->ReleaseStringUTFChars(env, source_path, source);
    (*env)->ReleaseStringUTFChars(env, destination_path, destination);
    return ok ? JNI_TRUE : JNI_FALSE;
}

/* 100 peaks of 5 bits each (0..31, relative to the loudest), packed low bits first into 63 bytes. */
JNIEXPORT jbyteArray JNICALL Java_org_telegram_utils_recorder_audio_AudioRecorderNative_nGetWaveform(
        JNIEnv *env, jclass clazz, jstring file_path) {
    const char *path = (*env)->GetStringUTFChars(env, file_path, NULL);
    int error = 0;
    OggOpusFile *input = op_open_file(path, &error);
    (*env)->ReleaseStringUTFChars(env, file_path, path);
    if (input == NULL) {
        return NULL;
    }
    ogg_int64_t total = op_pcm_total(input, -1);
    if (total <= 0) {
        op_free(input);
        return NULL;
    }
    int peaks[WAVEFORM_SAMPLES] = {0};
    opus_int16 stereo[FRAME_SAMPLES * 2];
    ogg_int64_t position = 0;
    int samples;
    while ((samples = op_read_stereo(input, stereo, FRAME_SAMPLES * 2)) > 0) {
        for (int i = 0; i < samples; i++, position++) {
            int bin = (int) (position * WAVEFORM_SAMPLES / total);
            int value = abs((stereo[2 * i] + stereo[2 * i + 1]) / 2);
            if (bin < WAVEFORM_SAMPLES && value > peaks[bin]) {
                peaks[bin] = value;
            }
        }
    }
    op_free(input);
    if (samples < 0) {
        return NULL;
    }
    int loudest = 0;
    for (int i = 0; i < WAVEFORM_SAMPLES; i++) {
        if (peaks[i] > loudest) loudest = peaks[i];
    }
    unsigned char packed[(WAVEFORM_SAMPLES * 5 + 7) / 8 + 1] = {0};
    for (int i = 0; i < WAVEFORM_SAMPLES; i++) {
        int value = loudest == 0 ? 0 : peaks[i] * 31 / loudest;
        int bit = i * 5;
        unsigned int bits = (unsigned int) value << (bit % 8);
        packed[bit / 8] |= bits & 0xff;
        packed[bit / 8 + 1] |= (bits >> 8) & 0xff;
    }
    jsize length = (WAVEFORM_SAMPLES * 5 + 7) / 8;
    jbyteArray result = (*env)->NewByteArray(env, length);
    if (result != NULL) {
        (*env)->SetByteArrayRegion(env, result, 0, length, (const jbyte *) packed);
    }
    return result;
}

/* The noise suppressor stand-in: a handle that leaves each frame as it is. */
JNIEXPORT jlong JNICALL Java_org_telegram_utils_recorder_audio_AudioNoiseSuppressor_nCreate(JNIEnv *env, jclass clazz) {
    return (jlong) (intptr_t) calloc(1, sizeof(int));
}

JNIEXPORT jboolean JNICALL Java_org_telegram_utils_recorder_audio_AudioNoiseSuppressor_nProcess(
        JNIEnv *env, jclass clazz, jlong handle, jobject frame, jint samples) {
    return handle != 0 && (*env)->GetDirectBufferAddress(env, frame) != NULL ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT void JNICALL Java_org_telegram_utils_recorder_audio_AudioNoiseSuppressor_nDestroy(JNIEnv *env, jclass clazz, jlong handle) {
    free((void *) (intptr_t) handle);
}
