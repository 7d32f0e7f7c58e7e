package org.telegram.utils.recorder.audio;

/**
 * The recorder's diagnostics: each line goes to the session's Logger, from whatever thread the
 * session or its capture runs on.
 */
final class AudioRecorderDiagnostics {

    private final AudioRecordingSession.Logger logger;

    AudioRecorderDiagnostics(AudioRecordingSession.Logger logger) {
        this.logger = logger;
    }

    void log(String message) {
        logger.log(message);
    }

    void error(String message, Throwable throwable) {
        logger.error(message, throwable);
    }
}
