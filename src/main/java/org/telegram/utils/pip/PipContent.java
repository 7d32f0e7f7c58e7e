package org.telegram.utils.pip;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.media3.common.Player;

import java.util.List;

import org.telegram.ui.Components.SeekSpeedDrawable;

/**
 * Content that can be shown in picture-in-picture, either in a floating window or in
 * native system PiP.
 *
 * <p>Abstract methods are required; everything else has a default.
 */
public interface PipContent {

    // --- Playback ----------------------------------------------------------

    boolean isPlaying();

    void play();

    void pause();

    void seekTo(long positionMs);

    long getCurrentPosition();

    long getDuration();

    /** Buffered portion of the content. */
    float getBufferedProgress();

    // --- Media Session -----------------------------------------------------

    /** Player exposed to the media session, or {@code null}. */
    @Nullable
    default Player getMediaSessionPlayer() {
        // Null by default, so no player is exposed to the media session.
        return null;
    }

    // --- Rewind / Fast Forward --------------------------------------------

    /** Whether playback controls are available. */
    default boolean hasPlaybackControls() {
        return true;
    }

    /**
     * Starts rewind or fast-forward. The implementation may update {@code drawable}
     * with the current speed.
     *
     * @return false if rewind is not supported.
     */
    default boolean startRewind(boolean forward, float speed, @Nullable org.telegram.ui.Components.SeekSpeedDrawable drawable) {
        // The default ignores drawable and reports no support. Overriding this alone leaves
        // updateRewind and cancelRewind as no-ops.
        return false;
    }

    /** Changed swipe progress after startRewind. */
    default void updateRewind(float progress) {}

    /** Cancel rewind/fast-forward if it was started through startRewind. */
    default void cancelRewind() {}

    /** Rewind/fast-forward is in progress. */
    default boolean isRewinding() {
        // Stays false even when startRewind is overridden, so override the two together.
        return false;
    }

    // --- State -------------------------------------------------------------

    /** Whether the floating window may be shown as an overlay. */
    default boolean isOverlayAllowed() {
        return true;
    }

    /** Whether PiP is needed when the user leaves the app. */
    boolean needsPipOutsideApp();

    // --- Video -------------------------------------------------------------

    /** Content dimensions. */
    int getContentWidth();

    int getContentHeight();

    /** Whether the primary video view is visible. */
    boolean isPrimaryVisible();

    /** Fills {@code rect} with the bounds of the primary video. */
    void getPrimaryVideoRect(Rect rect);

    /** Returns video rendering to the primary view. */
    void restorePrimary(@Nullable SurfaceTexture surface);

    /** Moves video rendering from the primary view to {@code view}. */
    void releasePrimary(@NonNull PipTextureView view);

    // --- Events ------------------------------------------------------------

    /** The user asked to return from PiP to the full content. */
    void onExpandRequested();

    /** The session was dismissed. */
    void onDismissed();

    /** Priority of the content among sessions. */
    default int getPriority() {
        // Zero by default, so contents that do not override share one priority.
        return 0;
    }

    /** Whether PiP can be entered without the content's UI on screen. */
    default boolean canEnterWithoutUi() {
        return false;
    }

    /** Whether the session is resumed together with the app. */
    default boolean resumesWithApp() {
        return false;
    }

    // --- System PiP --------------------------------------------------------

    /** Adds the actions to show in the native PiP window. */
    default void getSystemActions(@Nullable List<PipAction> out, int priority) {}

    /** A native PiP action was clicked. */
    default void onSystemAction(int actionId) {}

    /**
     * View to show in native PiP.
     *
     * @return the view, or null if not required.
     */
    @Nullable
    default View createSystemView(@NonNull android.content.Context context) {
        // Null by default, so releaseSystemView has no view of this content to receive.
        return null;
    }

    /** The transition to native PiP has started. */
    default void onSystemEnter(@NonNull View anchor) {}

    /** Native PiP has been left. */
    default void onSystemExit(@NonNull View anchor) {}

    /** Releases a view made by {@link #createSystemView(Context)}. */
    default void releaseSystemView(@NonNull View view) {}

    /** The transition to native PiP has finished. */
    default void onSystemEntered(@NonNull View anchor) {}

    // --- Floating always-on-top view --------------------------------------

    /** Custom view for the floating window, or null. */
    @Nullable
    default View getFloatingView() {
        // Null by default; nothing is added to the floating window.
        return null;
    }

    /** Draws additional content over the floating window. */
    default void drawFloatingOverlay(@NonNull Canvas canvas, int width, int height) {}
}
