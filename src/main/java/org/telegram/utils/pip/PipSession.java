package org.telegram.utils.pip;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.RectF;
import android.graphics.SurfaceTexture;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import org.telegram.messenger.Utilities;

// Lifecycle-машина одной сессии PiP.
//
//   IDLE --startFloating--> FLOATING --expand--> (content запрашивает разворот, затем completeExpand)
//                              |                       |
//                          dismiss                      v
//                              |                     IDLE
//                              v
//                          RELEASED
public final class PipSession {

    public static final int STATE_IDLE = 0;
    public static final int STATE_FLOATING = 1;
    public static final int STATE_RELEASED = 3;
    /** Промежуточное состояние на время системного PiP. */
    public static final int STATE_IN_SYSTEM_PIP = 2;

    public final PipCoordinator coordinator;
    public final PipContent content;

    public int state = STATE_IDLE;
    /** Состояние до перехода в системный PiP. */
    public int stateBeforeSystem = STATE_IDLE;
    public FloatingHost floating;
    public boolean ownFloating;
    public boolean ownFloatingOverlay;

    public PipSession(PipCoordinator coordinator, PipContent content) {
        this.coordinator = coordinator;
        this.content = content;
    }

    public int getState() {
        return state;
    }

    public boolean isFloating() {
        if (floating == null) return false;
        // A system PiP started while floating still counts as floating, but only while the window
        // exists.
        return state == STATE_FLOATING || (state == STATE_IN_SYSTEM_PIP && stateBeforeSystem == STATE_FLOATING);
    }

    /** Задаёт флаги плавания; во время системного PiP меняется только сохранённое состояние. */
    public void setOwnFloating(boolean mine, boolean mineOverlay) {
        if (state == STATE_RELEASED) return;
        ownFloating = mine;
        ownFloatingOverlay = mineOverlay;
        // During system PiP, the change goes to the saved state, so leaving system PiP returns to
        // the right one.
        if (state == STATE_IN_SYSTEM_PIP) {
            stateBeforeSystem = mine ? STATE_FLOATING : STATE_IDLE;
        } else {
            state = mine ? STATE_FLOATING : STATE_IDLE;
        }
        coordinator.invalidateSystem();
    }

    public boolean isAlive() {
        return state != STATE_RELEASED;
    }

    /**
     * Показывает плавающее окно {@link FloatingHost}; остальные плавающие сессии закрываются.
     */
    @Nullable
    public PipTextureView startFloating(Activity activity, @Nullable Bitmap snapshot, boolean liveOverlay) {
        // Only an idle session can start floating, so calling this again while floating or after
        // release throws.
        if (state != STATE_IDLE) {
            throw new IllegalStateException("startFloating in state " + state);
        }
        coordinator.dismissOtherFloating(this);
        floating = new FloatingHost(this, activity);
        PipTextureView textureView = floating.show(snapshot, liveOverlay);
        state = STATE_FLOATING;
        coordinator.invalidateSystem();
        return textureView;
    }

    /** Текущий rect плавающего окна; false, если окна нет. */
    public boolean getFloatingRect(@NonNull RectF out) {
        if (floating == null) return false;
        floating.getRect(out);
        return true;
    }

    /** Rect, в котором появится плавающее окно для контента заданного размера. */
    public static void getFloatingTargetRect(int width, int height, @NonNull RectF out) {
        FloatingHost.getTargetRect(width, height, out);
    }

    /** Радиус скругления плавающего окна. */
    public static float getFloatingCornerRadius() {
        return FloatingHost.getCornerRadius();
    }

    /** Запрашивает у content разворот из плавающего окна, когда приложение снова активно. */
    public void expand() {
        // This is a no-op in system PiP or idle, so content never gets an expand request without a
        // window.
        if (state != STATE_FLOATING) return;
        coordinator.runWhenAppResumed(() -> {
            // The state is checked again because the session may be expanded or dismissed before
            // the app resumes.
            if (state != STATE_FLOATING) return;
            content.onExpandRequested();
        });
    }

    /** Завершает разворот: убирает плавающее окно и возвращает сессию в IDLE. */
    public void completeExpand(@Nullable Utilities.Callback<SurfaceTexture> ownerResumeResult) {
        if (state != STATE_FLOATING || floating == null) return;
        // The field and state are cleared before calling the host, so any calls back into this
        // session see IDLE with no window.
        FloatingHost f = floating;
        floating = null;
        state = STATE_IDLE;
        f.removeForExpand(ownerResumeResult);
        coordinator.invalidateSystem();
    }

    /** Окончательно завершает сессию PiP. */
    public void dismiss() {
        if (state == STATE_RELEASED) return;
        int wasState = state;
        // RELEASED is set first, so a nested dismiss or release returns at once.
        state = STATE_RELEASED;
        if (floating != null) {
            FloatingHost f = floating;
            floating = null;
            // When a window exists, the host is given content.onDismissed to call. The flag is
            // false if the session was in system PiP.
            f.dismiss(wasState == STATE_FLOATING, content::onDismissed);
            coordinator.onSessionDismissed(this, wasState);
        } else {
            content.onDismissed();
            coordinator.onSessionDismissed(this, wasState);
        }
    }

    /** Releases an idle session; a session in any other state is dismissed. */
    public void release() {
        if (state == STATE_RELEASED) return;
        if (state != STATE_IDLE) {
            dismiss();
            return;
        }
        // An idle release does not call content.onDismissed; only the coordinator is told.
        state = STATE_RELEASED;
        coordinator.onSessionDismissed(this, STATE_IDLE);
    }

    /** Обновляет плавающее окно и системный PiP. */
    public void invalidate() {
        if (floating != null) floating.invalidateState();
        coordinator.invalidateSystem();
    }

    public void onVideoCompleted() {
        if (floating != null) floating.onVideoCompleted();
        coordinator.invalidateSystem();
    }

    public void onRewindStart(boolean forward) {
        if (floating != null) floating.onRewindStart(forward);
    }

    public void onRewindProgress(long by, float seconds, boolean fastForward) {
        if (floating != null) floating.onRewindProgress(content.getDuration() > 0 ? content.getCurrentPosition() / (float) content.getDuration() : 0, fastForward);
    }

    public void onRewindCanceled() {
        if (floating != null) floating.onRewindCanceled();
    }

}
