/*
 * Bridges PiP sessions from PipCoordinator to Android's system picture-in-picture for one attached
 * activity. update() picks a candidate session and turns its content size, on-screen source rect,
 * actions and auto-enter flag into PictureInPictureParams. It skips re-sending them while a string
 * key built alongside is unchanged. Activity callbacks (user leave hint, pause, UI state, mode
 * change, resume) drive startEnter(), which moves the session's view into SystemPipLayout and sets
 * state 2, followed by completeEnter(), exitToApp() or closeFromSystem(). The fields active,
 * candidate, entering and isInPip are shared by all these paths, and update() and the callbacks do
 * nothing until attach() has set the activity.
 */
package org.telegram.utils.pip;

import android.app.Activity;
import android.app.PendingIntent;
import android.app.PictureInPictureParams;
import android.app.PictureInPictureUiState;
import android.app.RemoteAction;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.SurfaceTexture;
import android.graphics.drawable.Icon;
import android.os.Build;
import android.util.Rational;
import android.view.View;
import android.view.ViewGroup;

import androidx.media3.common.Player;
import androidx.media3.session.MediaSession;

import java.util.ArrayList;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.FileLog;
import org.telegram.messenger.utils.WindowVisibilityManager;

public final class SystemHost {
    public final PipCoordinator coordinator;

    public Activity activity;
    public WindowVisibilityManager.Controller contentVisibility;
    public SystemPipLayout layout;

    /**
     * Session currently handed to system PiP; set by startEnter and cleared by exitToApp,
     * onSessionDismissed and detach. While it is non-null, update() only refreshes its params and
     * never searches for a new candidate.
     */
    public PipSession active;
    /**
     * View carrying the session's video when content supplied no system view: either the floating
     * window's detached view or a new PipTextureView fed by releasePrimary. It is null whenever
     * activeSystemView is used.
     */
    public PipTextureView activeTarget;
    public View activeSystemView;

    /**
     * Session whose params are currently offered to the system; isOwner records that this host set
     * them, so they are reset only once no candidate remains.
     */
    public PipSession candidate;
    public boolean isOwner;

    public MediaSession mediaSession;

    /**
     * Key of the params built last by buildParams, compared with appliedParamsKey so identical
     * params are not re-sent; attach() clears appliedParamsKey so a new activity always receives
     * params.
     */
    public String paramsKey;
    public String appliedParamsKey;

    public boolean receiverRegistered;

    public boolean isInPip;

    // true between startEnter() and completeEnter()
    public boolean entering;

    public final Rect tmpRect = new Rect();
    public final RectF tmpRectF = new RectF();
    public final int[] tmpLocation = new int[2];

    /**
     * Hint computed by the last build outside state 2, reused while in system PiP, where the app's
     * layout no longer gives a meaningful rect.
     */
    public final Rect lastHint = new Rect();
    public boolean lastHintValid;

    public final StringBuilder keyBuilder = new StringBuilder();
    public final ArrayList<PipAction> actionsTmp = new ArrayList<>();

    /**
     * Receives taps on the PiP action buttons and forwards the id extra (-1 if absent) to the
     * active session, or to the candidate before entry.
     */
    public final BroadcastReceiver actionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (!"org.telegram.utils.pip.ACTION".equals(intent.getAction())) {
                return;
            }
            PipSession session = active != null ? active : candidate;
            if (session != null) {
                session.content.onSystemAction(intent.getIntExtra("action_id", -1));
            }
        }
    };

    public SystemHost(PipCoordinator coordinator) {
        this.coordinator = coordinator;
    }

    /**
     * Binds the host to an activity and adds a new SystemPipLayout on top of its decor view, where
     * it can later hold the PiP target.
     */
    public void attach(Activity activity, WindowVisibilityManager.Controller contentVisibility) {
        this.activity = activity;
        this.contentVisibility = contentVisibility;

        appliedParamsKey = null;

        layout = new SystemPipLayout(activity);
        ((ViewGroup) activity.getWindow().getDecorView()).addView(layout);
    }

    /**
     * Leaves system PiP first so the session's view is handed back before the layout holding it is
     * removed, then drops the media session, receiver and visibility controller and forgets all
     * session references.
     */
    public void detach() {
        if (active != null) {
            exitToApp();
        }
        releaseMediaSession();
        if (receiverRegistered && activity != null) {
            receiverRegistered = false;
            try {
                activity.unregisterReceiver(actionReceiver);
            } catch (Exception e) {
                FileLog.e(e);
            }
        }
        if (layout != null) {
            AndroidUtilities.removeFromParent(layout);
            layout = null;
        }
        if (contentVisibility != null) {
            contentVisibility.destroy();
            contentVisibility = null;
        }
        activity = null;
        candidate = null;
        active = null;
        activeTarget = null;
        isOwner = false;
    }

    public void update() {
        // PictureInPictureParams exists only from API 26, so nothing is done below it.
        if (activity == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return;
        }
        if (active != null) {
            // params are not changed during the transition into system pip
            if (!entering) {
                applyParams(active);
            }
            updateMediaSession(active);
            return;
        }

        candidate = findCandidate();
        if (candidate != null) {
            isOwner = true;
            applyParams(candidate);
        } else if (isOwner) {
            isOwner = false;
            appliedParamsKey = null;
            AndroidUtilities.resetPictureInPictureParams(activity);
        }
        // A null candidate releases the media session.
        updateMediaSession(candidate);
    }

    /**
     * Returns null when system PiP is unusable or the app can draw overlays. Otherwise three
     * passes each scan sessions from last to first: a visible primary session without a floating
     * view is returned at once; then the highest-priority convertible state-1 session; then a
     * state-0 session able to enter without UI. Only strictly higher priority replaces a match, so
     * ties keep the later-indexed session.
     */
    public final PipSession findCandidate() {
        if (!PipEnvironment.canUseSystemPip(activity) || PipEnvironment.canDrawOverlays(activity)) {
            return null;
        }
        ArrayList<PipSession> sessions = coordinator.getSessions();
        // preferred: a primary session visible in the app
        for (int i = sessions.size() - 1; i >= 0; --i) {
            PipSession session = sessions.get(i);
            if (session.state == 0 && session.content.getFloatingView() == null &&
                session.content.isPrimaryVisible() && session.content.needsPipOutsideApp()) {
                return session;
            }
        }
        // a floating window of this app that can be converted to system pip
        PipSession convertible = null;
        for (int i = sessions.size() - 1; i >= 0; --i) {
            PipSession session = sessions.get(i);
            if (session.state == 1 && session.content.needsPipOutsideApp()) {
                // With a floating helper the session converts only if that window is not an
                // overlay and has no floating view; without one, its own floating flags decide.
                boolean canConvert = session.floating != null
                    ? !session.floating.isOverlay() && !session.floating.hasFloatingView()
                    : session.ownFloating && !session.ownFloatingOverlay;
                if (canConvert && (convertible == null || session.content.getPriority() > convertible.content.getPriority())) {
                    convertible = session;
                }
            }
        }
        if (convertible != null) {
            return convertible;
        }
        // a primary session that can enter pip without ui
        for (int i = sessions.size() - 1; i >= 0; --i) {
            PipSession session = sessions.get(i);
            // convertible is null here, since a non-null one was returned above, so the first
            // match starts the comparison.
            if (session.state == 0 && session.content.canEnterWithoutUi() && session.content.needsPipOutsideApp() &&
                (convertible == null || session.content.getPriority() > convertible.content.getPriority())) {
                convertible = session;
            }
        }
        return convertible;
    }

    /**
     * The build always runs because it refreshes lastHint and paramsKey; only the system call is
     * skipped when the key equals the one last applied.
     */
    public final void applyParams(PipSession session) {
        PictureInPictureParams params = buildParams(session);
        if (paramsKey != null && paramsKey.equals(appliedParamsKey)) {
            return;
        }
        appliedParamsKey = paramsKey;
        AndroidUtilities.setPictureInPictureParams(activity, params);
    }

    public final PictureInPictureParams buildParams(PipSession session) {
        PictureInPictureParams.Builder builder = new PictureInPictureParams.Builder();
        StringBuilder key = keyBuilder;
        key.setLength(0);

        int width = session.content.getContentWidth();
        int height = session.content.getContentHeight();
        if (width > 0 && height > 0) {
            Rational aspectRatio;
            float ratio = (float) width / height;
            // Keeps the ratio within 0.45..2.35; e.g. 300x1000 gives 0.3 and is sent as 45/100,
            // while 1920x1080 gives 1.78 and is sent as 1920/1080 unchanged.
            if (ratio < 0.45f) {
                aspectRatio = new Rational(45, 100);
            } else if (ratio > 2.35f) {
                aspectRatio = new Rational(235, 100);
            } else {
                aspectRatio = new Rational(width, height);
            }
            builder.setAspectRatio(aspectRatio);
            key.append(aspectRatio);
        }

        // state 2: already in system pip; keep the last hint
        if (session.state != 2) {
            // Failure clears lastHintValid, so no hint is sent and the key carries no rect.
            lastHintValid = getSourceRect(session, lastHint);
        }
        if (lastHintValid) {
            builder.setSourceRectHint(lastHint);
            key.append('|').append(lastHint.toShortString());
        }

        ArrayList<RemoteAction> actions = buildActions(session);
        builder.setActions(actions);
        for (int i = 0; i < actions.size(); ++i) {
            RemoteAction action = actions.get(i);
            // Titles and enabled flags enter the key, so toggling an action re-sends params; icons
            // and ids do not affect it.
            key.append('|').append(action.getTitle()).append(action.isEnabled());
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // Auto-enter needs API 31 and is switched off in state 2, so it is only armed for a
            // session still shown in the app.
            boolean autoEnter = PipEnvironment.useAutoEnter() && session.state != 2;
            builder.setAutoEnterEnabled(autoEnter);
            key.append('|').append(autoEnter);
        }

        paramsKey = key.toString();
        return builder.build();
    }

    /**
     * Asks content for at most the activity's maximum PiP action count and wraps each as a
     * RemoteAction broadcasting to this package. The action id doubles as the PendingIntent
     * request code, so each id has its own PendingIntent, and FLAG_UPDATE_CURRENT refreshes its
     * extras on every rebuild.
     */
    public final ArrayList<RemoteAction> buildActions(PipSession session) {
        ArrayList<RemoteAction> actions = new ArrayList<>();
        actionsTmp.clear();
        session.content.getSystemActions(actionsTmp, activity.getMaxNumPictureInPictureActions());
        for (int i = 0, n = actionsTmp.size(); i < n; ++i) {
            PipAction pipAction = actionsTmp.get(i);
            Intent intent = new Intent("org.telegram.utils.pip.ACTION");
            intent.setPackage(activity.getPackageName());
            intent.putExtra("action_id", pipAction.id);
            PendingIntent pendingIntent = PendingIntent.getBroadcast(activity, pipAction.id, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            RemoteAction action = new RemoteAction(
                Icon.createWithResource(activity, pipAction.iconRes),
                pipAction.title, pipAction.title, pendingIntent
            );
            action.setEnabled(pipAction.enabled);
            actions.add(action);
        }
        actionsTmp.clear();
        // The receiver is registered on the first non-empty action list and stays registered until
        // detach(); on API 33+ it is not exported, which works because the intent names this
        // package.
        if (!actions.isEmpty() && !receiverRegistered) {
            receiverRegistered = true;
            IntentFilter filter = new IntentFilter("org.telegram.utils.pip.ACTION");
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                activity.registerReceiver(actionReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
            } else {
                activity.registerReceiver(actionReceiver, filter);
            }
        }
        return actions;
    }

    /**
     * Fills out with the session's video bounds in decor-view coordinates and returns whether they
     * can serve as a source rect hint; floating sessions report a float rect that is rounded,
     * others ask content for the primary video rect.
     */
    public final boolean getSourceRect(PipSession session, Rect out) {
        if (activity == null) {
            return false;
        }
        if (session.isFloating()) {
            session.floating.getRect(tmpRectF);
            tmpRectF.round(out);
        } else {
            session.content.getPrimaryVideoRect(out);
        }
        if (out.isEmpty()) {
            return false;
        }
        View decorView = activity.getWindow().getDecorView();
        decorView.getLocationOnScreen(tmpLocation);
        // Turns screen coordinates into window coordinates; e.g. with the decor at (0, 50) a rect
        // top of 300 becomes 250.
        out.offset(-tmpLocation[0], -tmpLocation[1]);

        // the hint must be inside the window, and clipping it must not change its aspect ratio
        float sourceRatio = (float) out.width() / out.height();
        if (!out.intersect(0, 0, decorView.getWidth(), decorView.getHeight())) {
            return false;
        }
        float clippedRatio = (float) out.width() / out.height();
        // E.g. a 400x300 rect (1.333) clipped to 400x280 (1.429) differs by about 7% and is
        // rejected; clipping a few pixels stays under the 2% limit.
        float diff = Math.abs(clippedRatio / sourceRatio - 1f);
        return diff < 0.02f;
    }

    /**
     * Keeps one MediaSession bound to the session's player, rebuilt only when the player instance
     * changes and released when there is none. A failing builder is logged and leaves mediaSession
     * null, so the next call tries again.
     */
    public final void updateMediaSession(PipSession session) {
        Player player = session != null ? session.content.getMediaSessionPlayer() : null;
        if (player == null) {
            releaseMediaSession();
            return;
        }
        if (mediaSession != null && mediaSession.getPlayer() == player) {
            return;
        }
        releaseMediaSession();
        try {
            mediaSession = new MediaSession.Builder(activity, player)
                .setId("utils-pip-media-session")
                .build();
        } catch (Exception e) {
            FileLog.e(e);
        }
    }

    public final void releaseMediaSession() {
        if (mediaSession != null) {
            mediaSession.release();
            mediaSession = null;
        }
    }

    // ---- activity lifecycle callbacks ----

    public void onUserLeaveHint() {
        // Manual entry, used only when auto-enter is off: refreshes the candidate, moves its view
        // into the layout, then asks the system to enter, undoing the move if the request is
        // refused or throws.
        if (activity == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.O || PipEnvironment.useAutoEnter()) {
            return;
        }
        if (active != null) {
            return;
        }
        update();
        PipSession session = candidate;
        if (session != null) {
            // Built before startEnter, which sets state 2 and would stop the source rect being
            // recomputed.
            PictureInPictureParams params = buildParams(session);
            startEnter(session);
            try {
                if (!activity.enterPictureInPictureMode(params)) {
                    exitToApp();
                }
            } catch (Exception e) {
                FileLog.e(e);
                exitToApp();
            }
        }
    }

    public void onPause() {
        // With auto-enter the system may already be in PiP when pause arrives; the view is moved
        // here if no earlier callback did so.
        if (activity == null || !PipEnvironment.useAutoEnter() || active != null) {
            return;
        }
        if (candidate != null && AndroidUtilities.isInPictureInPictureMode(activity)) {
            startEnter(candidate);
        }
    }

    public void onResume() {
        if (active == null || activity == null) {
            return;
        }
        if (!AndroidUtilities.isInPictureInPictureMode(activity)) {
            // back in the app after system pip
            exitToApp();
        }
        // otherwise the session stays in system pip
    }

    public void onPictureInPictureUiStateChanged(Object pipState) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.VANILLA_ICE_CREAM ||
            !(pipState instanceof PictureInPictureUiState)) {
            return;
        }
        // On API 35+ this marks the start of the PiP transition, the earliest point to move the
        // candidate's view so the animation shows it.
        if (((PictureInPictureUiState) pipState).isTransitioningToPip()) {
            if (active == null && candidate != null) {
                startEnter(candidate);
            }
        }
    }

    public void onPictureInPictureModeChanged(boolean isInPictureInPictureMode) {
        if (active == null) {
            if (!isInPictureInPictureMode) {
                return;
            }
            // the system entered pip without a prior startEnter()
            if (candidate != null) {
                startEnter(candidate);
            }
            if (active == null) {
                return;
            }
        }
        // Leaving PiP while the activity is still started restores the session in the app;
        // otherwise the PiP window was closed and the session is dismissed.
        if (isInPictureInPictureMode) {
            completeEnter();
        } else {
            if (coordinator.isActivityStarted()) {
                exitToApp();
            } else {
                closeFromSystem();
            }
        }
    }

    public void onStop() {
    }

    // ---- transition machinery ----

    public final void startEnter(PipSession session) {
        // Records the source rect and the prior state for exitToApp, then places one of three
        // views in the layout: a content-made system view (only for sessions without a floating
        // helper), the floating window's detached view, or a new PipTextureView fed by
        // releasePrimary. Ends in state 2 with entering set until completeEnter().
        if (layout == null || activity == null) {
            return;
        }
        PipCoordinator.log("system: start enter, from state " + session.state);

        Rect source = new Rect();
        if (!getSourceRect(session, source)) {
            // A failed lookup may leave partial values, so the rect is cleared, which makes the
            // layout give the target its full size.
            source.setEmpty();
        }
        active = session;
        candidate = null;
        entering = true;
        session.stateBeforeSystem = session.state;

        View systemView = null;
        if (session.floating == null) {
            systemView = session.content.createSystemView(activity);
        }
        // without a source rect the system view stays invisible until pip is entered
        boolean hideContent = systemView != null && source.isEmpty();
        // Content is hidden now unless the system view is itself invisible, so the window never
        // shows neither; in that case hiding waits for completeEnter().
        if (contentVisibility != null && !hideContent) {
            contentVisibility.setHidden(true);
        }

        PipTextureView sharedView = null;
        if (systemView != null) {
            if (hideContent) {
                systemView.setVisibility(View.INVISIBLE);
            }
            layout.setTarget(systemView, source);
            session.content.onSystemEnter(systemView);
        } else if (session.state == 1 && session.floating != null) {
            sharedView = session.floating.detachForSystem();
            layout.setTarget(sharedView, source);
        } else {
            // primary session: a new view takes over the primary content
            sharedView = new PipTextureView(activity);
            layout.setTarget(sharedView, source);
            session.content.releasePrimary(sharedView);
        }
        // Puts the layout above its decor-view siblings so the target draws over the app content.
        layout.bringToFront();

        activeTarget = sharedView;
        activeSystemView = systemView;
        session.state = 2;
    }

    /**
     * Runs once the system reports PiP: notifies content only on the first completion after
     * startEnter, applies the params that update() held back while entering, then hides content
     * and reveals the system view.
     */
    public final void completeEnter() {
        PipCoordinator.log("system: complete enter");
        isInPip = true;
        if (entering && active != null && activeSystemView != null) {
            active.content.onSystemEntered(activeSystemView);
        }
        if (entering) {
            entering = false;
            if (active != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                applyParams(active);
            }
        }
        if (contentVisibility != null) {
            contentVisibility.setHidden(true);
        }
        if (activeSystemView != null) {
            activeSystemView.setVisibility(View.VISIBLE);
        }
        if (layout != null) {
            layout.requestLayout();
        }
    }

    /**
     * Clears the shared fields before calling content or the coordinator, so re-entrant calls see
     * no active session. A system-view session returns to its saved state; a shared-view session
     * goes back to its floating window if it came from one, else to state 0 with the view's
     * SurfaceTexture, or a new one on API 26+ when the view has none.
     */
    public final void exitToApp() {
        PipSession session = active;
        PipTextureView target = activeTarget;
        View systemView = activeSystemView;
        PipCoordinator.log("system: exit to app");

        active = null;
        activeTarget = null;
        activeSystemView = null;
        isInPip = false;
        entering = false;

        if (contentVisibility != null) {
            contentVisibility.setHidden(false);
        }
        if (layout != null) {
            layout.setTarget(null, null);
        }

        if (session != null && systemView != null) {
            session.state = session.stateBeforeSystem;
            session.content.onSystemExit(systemView);
            session.content.releaseSystemView(systemView);
            coordinator.invalidateSystem();
            return;
        }

        if (session != null && target != null) {
            if (session.stateBeforeSystem == 1 && session.floating != null) {
                session.state = 1;
                session.floating.attachAfterSystem(target);
            } else {
                session.state = 0;
                SurfaceTexture surfaceTexture = target.takeSurfaceTexture();
                if (surfaceTexture == null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    surfaceTexture = new SurfaceTexture(false);
                }
                if (surfaceTexture != null) {
                    session.content.restorePrimary(surfaceTexture);
                }
            }
            coordinator.invalidateSystem();
            return;
        }

        coordinator.invalidateSystem();
    }

    /**
     * Handles the PiP window being closed while the activity is not started: shows content again
     * and dismisses the active session instead of restoring it.
     */
    public final void closeFromSystem() {
        PipCoordinator.log("system: closed by the user");
        isInPip = false;
        entering = false;
        if (contentVisibility != null) {
            contentVisibility.setHidden(false);
        }
        if (active != null) {
            active.dismiss();
        }
    }

    // called after a session was dismissed
    public void onSessionDismissed(PipSession session, int reason) {
        // Drops references to the dismissed session; if it was active, its view leaves the layout
        // and its surface or system view is released. If the activity is still in system PiP, the
        // task is moved back so the now empty PiP window closes.
        if (session == candidate) {
            candidate = null;
        }
        if (session != active) {
            return;
        }
        PipTextureView target = activeTarget;
        View systemView = activeSystemView;

        active = null;
        activeTarget = null;
        activeSystemView = null;

        if (layout != null) {
            layout.setTarget(null, null);
        }
        if (target != null) {
            target.releaseSurfaceTexture();
        }
        if (systemView != null) {
            session.content.releaseSystemView(systemView);
        }
        if (activity != null && isInPip && AndroidUtilities.isInPictureInPictureMode(activity)) {
            // close the whole system pip
            activity.moveTaskToBack(false);
        }
        isInPip = false;
        if (contentVisibility != null) {
            contentVisibility.setHidden(false);
        }
    }
}
