/*
 * Keeps the app-wide list of picture-in-picture sessions and routes activity lifecycle,
 * configuration and native PiP callbacks to them and to a SystemHost. Lifecycle events are acted
 * on only for the activity recorded by onActivityCreate; other activities are ignored. register
 * and onSessionDismissed change the list and then call invalidateSystem, so the host can bring
 * native PiP in line. Work that needs the app in the foreground goes through runWhenAppResumed,
 * which queues it until onActivityResume and may relaunch a stopped activity.
 */
package org.telegram.utils.pip;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.ApplicationLoader;
import org.telegram.messenger.FileLog;
import org.telegram.messenger.utils.WindowVisibilityManager;

/**
 * Keeps the picture-in-picture sessions and forwards activity lifecycle and system
 * PiP callbacks to them:
 *
 * <ul>
 *   <li>creates sessions through {@link #register(PipContent)};</li>
 *   <li>finds the floating session ({@link #findFloating()});</li>
 *   <li>keeps native PiP in sync with the sessions.</li>
 * </ul>
 */
public final class PipCoordinator {

    /** Logging is disabled. */
    public static void log(String message) {}

    public static PipCoordinator instance;

    /**
     * Activity whose lifecycle is followed; set by onActivityCreate and cleared by
     * onActivityDestroy.
     */
    @Nullable
    public Activity activity;

    /**
     * Kept in registration order, so findFloating returns the earliest floating session.
     */
    public final ArrayList<PipSession> sessions = new ArrayList<>();
    /**
     * Actions waiting for the next onActivityResume; dropped on destroy.
     */
    public final ArrayList<Runnable> onResumeActions = new ArrayList<>();

    /**
     * True between onActivityStart and onActivityStop of the tracked activity; activityResumed
     * likewise spans resume to pause.
     */
    public boolean activityStarted;
    public boolean activityResumed;

    /**
     * Receives attach, detach, lifecycle and native PiP callbacks; update runs after every session
     * change.
     */
    public final SystemHost systemHost = new SystemHost(this);

    /**
     * Created on the first call and kept for the process.
     */
    public static PipCoordinator getInstance() {
        if (instance == null) {
            instance = new PipCoordinator();
        }
        return instance;
    }

    // --- Register -----------------------------------------------------------

    /** Creates a session for {@code content}. */
    public PipSession register(@NonNull PipContent content) {
        // The session is added before invalidateSystem, so the host sees it.
        PipSession session = new PipSession(this, content);
        sessions.add(session);
        log("register " + content);
        invalidateSystem();
        return session;
    }

    @Nullable
    public PipSession findFloating() {
        for (int i = 0; i < sessions.size(); i++) {
            PipSession session = sessions.get(i);
            if (session.isFloating()) {
                return session;
            }
        }
        return null;
    }

    /**
     * Returns the live list, not a copy.
     */
    public ArrayList<PipSession> getSessions() {
        return sessions;
    }

    public boolean isActivityStarted() {
        return activityStarted;
    }

    /** Dismisses every floating session except {@code current}. */
    public void dismissOtherFloating(@NonNull PipSession current) {
        // Walks backwards so indices stay valid if dismissing removes the session from the list.
        for (int i = sessions.size() - 1; i >= 0; i--) {
            PipSession session = sessions.get(i);
            if (session != current && session.isFloating()) {
                session.dismiss();
            }
        }
    }

    public void onSessionDismissed(@NonNull PipSession session, int previousState) {
        log("dismissed, prevState=" + previousState);
        // Removed before the host is told and native PiP updated, so neither sees it in the list.
        sessions.remove(session);
        systemHost.onSessionDismissed(session, previousState);
        invalidateSystem();
    }

    /** Synchronize the state of native PiP with the sessions. */
    public void invalidateSystem() {
        systemHost.update();
    }

    /**
     * Runs {@code action} now if the activity is resumed and not in PiP. Otherwise the action
     * is queued until the next resume, and a stopped activity is brought back.
     */
    public void runWhenAppResumed(@NonNull Runnable action) {
        // A resumed activity in PiP mode still queues the action, which then runs on a later
        // resume.
        if (activityResumed && activity != null && !AndroidUtilities.isInPictureInPictureMode(activity)) {
            action.run();
            return;
        }
        onResumeActions.add(action);
        // Only a stopped activity is relaunched; a started but paused one just waits. The intent
        // comes from the application context, so FLAG_ACTIVITY_NEW_TASK is needed to start an
        // activity.
        if (activity != null && !activityStarted) {
            try {
                Intent intent = new Intent(ApplicationLoader.applicationContext, activity.getClass());
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                ApplicationLoader.applicationContext.startActivity(intent);
            } catch (Exception e) {
                FileLog.e(e);
            }
        }
    }

    // --- Activity life cycle -------------------------------------------------

    public void onActivityCreate(@NonNull Activity act, @NonNull WindowVisibilityManager.Controller controller) {
        // A new activity replaces the tracked one, so the host is detached from the old one first.
        if (this.activity != null && this.activity != act) {
            systemHost.detach();
        }
        this.activity = act;
        // Both flags start false until this activity's own start and resume.
        this.activityStarted = false;
        this.activityResumed = false;
        systemHost.attach(act, controller);
        // startWatching registers only once, so later activities keep the first listener; changes
        // are delivered on the UI thread.
        PipEnvironment.startWatching(ApplicationLoader.applicationContext, this::onPermissionsChanged);
    }

    /** Overlay or PiP permission changed: recheck the floating windows. */
    public final void onPermissionsChanged() {
        for (int i = 0; i < sessions.size(); i++) {
            PipSession session = sessions.get(i);
            // Only sessions in state 1 that have a floating window are rechecked.
            if (session.floating != null && session.state == 1) {
                session.floating.checkWindowType();
            }
        }
        invalidateSystem();
    }

    public void onActivityStart(@NonNull Activity act) {
        if (act != activity) {
            return;
        }
        activityStarted = true;
        for (int i = 0; i < sessions.size(); i++) {
            PipSession session = sessions.get(i);
            // Overlay windows are not tied to the app, so only in-app floating windows react to
            // the app being shown or hidden.
            if (session.state == 1 && session.floating != null && !session.floating.isOverlay()) {
                session.floating.onAppShown();
            }
        }
    }

    /** Rechecks the floating windows and runs the queued actions. */
    public void onActivityResume(@NonNull Activity act) {
        if (act != activity) {
            return;
        }
        activityResumed = true;
        systemHost.onResume();
        for (int i = 0; i < sessions.size(); i++) {
            PipSession session = sessions.get(i);
            if (session.floating != null && session.state == 1) {
                session.floating.checkWindowType();
            }
        }
        if (!onResumeActions.isEmpty()) {
            // Copied and cleared first, so an action that queues another leaves it for the next
            // resume instead of changing the list being run.
            ArrayList<Runnable> actions = new ArrayList<>(onResumeActions);
            onResumeActions.clear();
            for (Runnable action : actions) {
                action.run();
            }
        }
        invalidateSystem();
    }

    public void onActivityPause(@NonNull Activity act) {
        if (act != activity) {
            return;
        }
        activityResumed = false;
        systemHost.onPause();
        for (int i = 0; i < sessions.size(); i++) {
            PipSession session = sessions.get(i);
            if (session.state == 1 && session.floating != null && !session.floating.isOverlay()) {
                session.floating.onAppHidden();
            }
        }
    }

    public void onActivityStop(@NonNull Activity act) {
        if (act != activity) {
            return;
        }
        activityStarted = false;
        systemHost.onStop();
        for (int i = 0; i < sessions.size(); i++) {
            PipSession session = sessions.get(i);
            if (session.state == 1 && session.floating != null && !session.floating.isOverlay()) {
                // In-app floating sessions cannot be seen once the app stops, so their content is
                // paused and the session invalidated.
                session.content.pause();
                session.invalidate();
            }
        }
    }

    public void onActivityDestroy(@NonNull Activity act) {
        if (activity != act) {
            return;
        }
        // Backwards, as dismissing may remove the session from the list.
        for (int i = sessions.size() - 1; i >= 0; i--) {
            sessions.get(i).dismiss();
        }
        systemHost.detach();
        this.activity = null;
        // Queued actions are dropped and never run for a later activity.
        onResumeActions.clear();
    }

    // --- System PiP activity callbacks ---------------------------------------------

    public void onUserLeaveHint() {
        systemHost.onUserLeaveHint();
    }

    public void onPictureInPictureRequested() {
        // Handled the same way as onUserLeaveHint.
        systemHost.onUserLeaveHint();
    }

    public void onPictureInPictureModeChanged(boolean inPictureInPictureMode) {
        systemHost.onPictureInPictureModeChanged(inPictureInPictureMode);
    }

    public void onPictureInPictureUiStateChanged(@Nullable Object uiState) {
        systemHost.onPictureInPictureUiStateChanged(uiState);
    }

    // --- Configuration change (rotation) ------------------------------------

    /** Forwards the change to the floating windows, unless the activity is in PiP. */
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        if (activity != null && AndroidUtilities.isInPictureInPictureMode(activity)) {
            return;
        }
        for (int i = 0; i < sessions.size(); i++) {
            PipSession session = sessions.get(i);
            if (session.floating != null) {
                session.floating.onConfigurationChanged();
            }
        }
    }
}
