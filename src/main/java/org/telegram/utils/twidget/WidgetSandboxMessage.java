/*
 * Holds one widget message's inputs and mediates between its current WidgetSandboxSession, the
 * bound WidgetSandboxPlayer and an Events listener. Setters store each input and push it to the
 * live session if there is one, and newSession seeds a fresh session from the stored values.
 * activate starts a session on WidgetSandboxResources.IO, and unload closes it while keeping its
 * last frame. onFrame and onDiagnostics then decide when the new session's loaded frame replaces
 * that snapshot. The sessions and loadedFrameSession counters make onLoadedFrame fire once per
 * session.
 */
package org.telegram.utils.twidget;

import android.content.Context;

import java.util.Locale;

import org.json.JSONObject;
import org.telegram.messenger.AndroidUtilities;
import org.telegram.ui.Components.WidgetSandboxPlayer;

/**
 * Sandbox state of one widget message: its {@link WidgetSandboxSession}, the inputs passed to
 * it (data, context, locale, theme, storage, safe area), the events it forwards to the player
 * and listeners, and a snapshot of the last frame of a closed session so the widget stays
 * drawn until a new session produces a frame.
 */
public final class WidgetSandboxMessage implements WidgetSandboxSession.Listener {
   public final Context context;
   public final int index;
   public final String file;
   public final String title;
   public final String html;

   public boolean dark;
   public final int cpuMultiplier;

   /**
    * Defaults to "{}" because newSession splices the text directly into the SDK JSON.
    */
   public String data = "{}";
   public String contextJson = "{}";
   public String locale;
   public String storage;
   public String theme;
   /**
    * Volatile because setSafeArea writes it under its lock while the runnable it posts to the UI
    * thread reads it without that lock.
    */
   public volatile String safeArea;
   /**
    * Exactness and presence of a bottom inset for the last applied safe-area update; setSafeArea
    * reads them to drop inexact updates.
    */
   public boolean safeAreaExact;
   public boolean safeAreaOver;
   /**
    * Requested width, set by setWidthPx; frameWidthPx is the width of the last delivered frame,
    * and frame() compares the snapshot against this value.
    */
   public int widthPx;
   public int frameWidthPx;
   public int heightPx;
   public boolean anchorBottom;
   /** Last frame of a closed session, kept until a frame of a loaded session replaces it. */
   public WidgetSandboxSession.Frame snapshot;
   public WidgetSandboxSession session;
   public WidgetSandboxPlayer player;
   /** Number of sessions created so far. */
   public int sessions;
   /** Value of {@link #sessions} when onLoadedFrame was last reported. */
   public int loadedFrameSession;
   /**
    * Set by activate and cleared by unload; it stops a second activate from starting another
    * session.
    */
   public boolean active;
   public boolean visible;
   public boolean paused;
   public boolean watchesPublicData;
   public Events events;

   public interface Events {
      void onRequest(WidgetSandboxMessage message, long requestId, String action, boolean share);

      void onWallet(WidgetSandboxMessage message, long requestId, JSONObject request);

      void onAction(WidgetSandboxMessage message, JSONObject action);

      void onCopyText(WidgetSandboxMessage message, String text);

      /** Height or bottom anchoring of the frame changed; read them via the getters. */
      void onResized(WidgetSandboxMessage message);

      /** The current session delivered its first loaded frame. */
      void onLoadedFrame(WidgetSandboxMessage message);

      void onStorageCommit(WidgetSandboxMessage message, String scope, JSONObject storage);

      void onDiagnostics(WidgetSandboxMessage message, JSONObject diagnostics);

      /** The public-data watch state changed; read it via {@link #watchesPublicData()}. */
      void onWatchPublicData(WidgetSandboxMessage message);

      void onFailure(WidgetSandboxMessage message, String reason);
   }

   public WidgetSandboxMessage(Context context, int index, String file, String title, String html,
      boolean dark, int cpuMultiplier) {
      // Keeps only the application context rather than the context that was passed in.
      this.context = context.getApplicationContext();
      this.index = index;
      this.file = file;
      this.title = title;
      this.html = html;
      this.dark = dark;
      this.cpuMultiplier = cpuMultiplier;
   }

   public final WidgetSandboxSession newSession() {
      WidgetSandboxSession session;
      // The extended constructor is used as soon as any of theme, locale or storage is set; a
      // missing theme then falls back to the built-in scheme for the dark flag.
      if (theme != null || locale != null || storage != null) {
         session = new WidgetSandboxSession(context, html, theme != null ? theme :
            WidgetSandboxTheme.scheme(dark), cpuMultiplier, locale, storage);
      } else {
         session = new WidgetSandboxSession(context, html, dark, cpuMultiplier);
      }
      // data and contextJson are spliced in as raw text, so both must be valid JSON; the defaults
      // give {"data":{},"context":{}}.
      session.setSdk("{\"data\":" + data + ",\"context\":" + contextJson + "}");
      session.setSafeArea(safeArea);
      return session;
   }

   // ---- provider inputs ------------------------------------------------------------------

   public void setData(String json) {
      // Null and unchanged text are ignored, so the live session only sees real changes.
      if (json != null && !json.equals(data)) {
         data = json;
         if (session != null) {
            session.setData(json);
         }
      }
   }

   public void setContext(String json) {
      // contextJson is read only by newSession, so a change reaches the widget with the next
      // session, not the live one.
      if (json != null) {
         contextJson = json;
      }
   }

   /**
    * Sets the bottom safe area and the corner radius. An inexact update is ignored after an
    * exact one as long as it doesn't change whether a bottom inset is present.
    */
   public synchronized void setSafeArea(float cssPx, float cornerRadius, boolean exact) {
      boolean over = cssPx > 0f;
      // For example, after an exact update of 24, an inexact update of 30 is dropped because a
      // bottom inset stays present, while an inexact update of 0 is applied because it removes the
      // inset.
      if (!exact && safeAreaExact && over == safeAreaOver) {
         return;
      }
      safeAreaExact = exact;
      safeAreaOver = over;
      String next = safeAreaJson(cssPx, cornerRadius);
      if (next.equals(safeArea)) {
         return;
      }
      safeArea = next;
      // The runnable reads session and safeArea when it runs, so the latest value goes to
      // whichever session is current at that moment.
      AndroidUtilities.runOnUIThread(() -> {
         WidgetSandboxSession current = session;
         if (current != null) {
            current.setSafeArea(safeArea);
         }
      });
   }

   public static String safeAreaJson(float cssPx, float cornerRadius) {
      // Locale.US keeps a dot as the decimal separator so the JSON stays valid; 12.5 and 16 give
      // "bottom":12.50 and "cornerRight":16.00.
      return String.format(Locale.US, "{\"top\":0,\"right\":0,\"bottom\":%.2f,\"left\":0,"
         + "\"cornerLeft\":0,\"cornerRight\":%.2f}", cssPx, cornerRadius);
   }

   public void setWidthPx(int px) {
      // Zero, negative and unchanged widths are ignored.
      if (px > 0 && px != widthPx) {
         widthPx = px;
         if (session != null) {
            session.setWidthPx(px);
         }
      }
   }

   public void setTheme(String color) {
      if (color != null && !color.equals(theme)) {
         theme = color;
         // Keeps dark in step with the theme text by looking for the quoted word "dark" in it.
         dark = color.contains("\"dark\"");
         if (session != null) {
            session.setTheme(color);
         }
      }
   }

   public boolean hasTheme() {
      return theme != null;
   }

   public void setVisible(boolean visible) {
      this.visible = visible;
      if (session != null) {
         // The session is shown only while the message is visible and not paused; setPaused
         // applies the same rule.
         session.setVisible(visible && !paused);
      }
   }

   public void setPaused(boolean paused) {
      if (this.paused != paused) {
         this.paused = paused;
         if (session != null) {
            session.setVisible(visible && !paused);
         }
      }
   }

   public void bind(WidgetSandboxPlayer newPlayer) {
      player = newPlayer;
   }

   public void unbind(WidgetSandboxPlayer owner) {
      // Clears the player only if the caller is the bound one, so a stale player unbinding late
      // doesn't detach its replacement.
      if (player == owner) {
         player = null;
      }
   }

   // ---- lifecycle ------------------------------------------------------------------------

   /** Creates and starts a session on the resource executor, or releases the scripts of the existing one. */
   public void activate() {
      if (active || WidgetSandboxSession.disabledByConfig()) {
         return;
      }
      active = true;
      // An existing session is kept, and only its scripts are released instead of a new session
      // being started.
      if (session != null) {
         session.releaseScripts();
         return;
      }
      WidgetSandboxSession started = newSession();
      started.setListener(this);
      started.setVisible(visible && !paused);
      session = started;
      // Counting the new session makes loadedFrameSession differ from sessions, so loadedFrameNow
      // can report this session once.
      sessions++;
      // The width is captured before the hand-off, so the background start uses the value from
      // activation time.
      int width = widthPx;
      WidgetSandboxResources.IO.execute(() -> {
         try {
            started.start(width, false);
         } catch (Exception ignored) {
         }
      });
   }

   /** Closes the session, keeping its last frame as the snapshot. */
   public void unload() {
      active = false;
      var current = session;
      if (current != null) {
         // frame() runs while the session is still set so it can return the live frame; if there
         // is none, the older snapshot is kept.
         WidgetSandboxSession.Frame last = frame();
         if (last != null) {
            snapshot = last;
         }
         current.close();
         session = null;
         // watchesPublicData() already reads false without a session; clearing the flag and
         // notifying keeps listeners in step.
         if (watchesPublicData) {
            watchesPublicData = false;
            Events current2 = events;
            if (current2 != null) {
               current2.onWatchPublicData(this);
            }
         }
      }
   }

   public void dropSnapshot() {
      // While a session exists the snapshot is kept, and onFrame drops it once that session
      // delivers a loaded frame.
      if (session == null) {
         snapshot = null;
      }
   }

   /** Closes the session and drops the snapshot. */
   public void reload() {
      unload();
      snapshot = null;
   }

   /** Like {@link #reload()}, and also resets the frame geometry. */
   public void forget() {
      reload();
      heightPx = 0;
      frameWidthPx = 0;
      anchorBottom = false;
   }

   // ---- read state -----------------------------------------------------------------------

   // Returns the live frame when there is no snapshot or the session has loaded; otherwise the
   // snapshot if it matches the current width, else whichever of the two exists.
   public WidgetSandboxSession.Frame frame() {
      WidgetSandboxSession live = session;
      WidgetSandboxSession.Frame fresh = live == null ? null : live.frame();
      if (fresh != null && (snapshot == null || session.loaded())) {
         return fresh;
      }
      // A one-pixel tolerance absorbs rounding, so a 360-pixel snapshot still serves a requested
      // width of 361.
      if (snapshot != null && Math.abs(snapshot.width - widthPx) <= 1) {
         return snapshot;
      }
      return fresh != null ? fresh : snapshot;
   }

   public int heightPx() {
      return heightPx;
   }

   /** Width of the last frame delivered by a session. */
   public int frameWidthPx() {
      return frameWidthPx;
   }

   public boolean anchorBottom() {
      return anchorBottom;
   }

   public boolean hasLoadedFrame() {
      WidgetSandboxSession current = session;
      return current != null && current.hasLoadedFrame();
   }

   public boolean hasSnapshot() {
      return snapshot != null;
   }

   public boolean isActive() {
      return active;
   }

   public boolean hasSession() {
      return session != null;
   }

   public boolean scriptsRunning() {
      WidgetSandboxSession current = session;
      return current != null && current.scriptsReleased();
   }

   public boolean watchesPublicData() {
      // Reads false without a session whatever the flag says.
      return session != null && watchesPublicData;
   }

   public int sessions() {
      return sessions;
   }

   public String failure() {
      return session == null ? null : session.failure();
   }

   // ---- session facade -------------------------------------------------------------------

   public void touch(int pointerID, float x, float y, int action, boolean anchorActive,
      boolean press, int buttons, int pointerType) {
      if (session != null) {
         session.touch(pointerID, x, y, action, anchorActive, press, buttons, pointerType);
      }
   }

   public void hover(int pointerID, float x, float y, int pointerType) {
      if (session != null) {
         session.hover(pointerID, x, y, pointerType);
      }
   }

   public void ensureDisplayList() {
      if (session != null) {
         session.ensureDisplayList();
      }
   }

   public void answerRequest(long requestId, int status, String value) {
      if (session != null) {
         session.answerRequest(requestId, status, value);
      }
   }

   // ---- sdk inputs -----------------------------------------------------------------------

   public void setSdk(String locale, String storage) {
      this.locale = locale;
      this.storage = storage;
   }

   public void setEvents(Events events) {
      this.events = events;
   }

   // ---- WidgetSandboxSession.Listener ----------------------------------------------------

   @Override
   public void onFrame(WidgetSandboxSession sender) {
      if (sender != session) {
         return;
      }
      WidgetSandboxSession.Frame next = sender.frame();
      if (next == null) {
         return;
      }
      // The held-back frame is picked up later by onDiagnostics when a "loaded" report arrives.
      if (snapshot != null && !sender.loaded()) {
         return; // keep the snapshot until the new session has loaded
      }
      snapshot = null;
      frameWidthPx = next.width;
      boolean nextAnchorBottom = next.anchorBottom;
      boolean anchorChanged = nextAnchorBottom != anchorBottom;
      anchorBottom = nextAnchorBottom;
      int oldHeight = heightPx;
      // Clamped to at least 1, so a frame of height 0 is stored as 1.
      heightPx = Math.max(1, next.height);
      boolean resized = heightPx != oldHeight;
      WidgetSandboxPlayer callbackPlayer = player;
      if (callbackPlayer != null) {
         callbackPlayer.onMessageFrame(resized);
      }
      if (resized || anchorChanged) {
         Events current = events;
         if (current != null) {
            current.onResized(this);
         }
      }
      // When the first loaded frame arrives without a height change, the player is told again with
      // true, so it handles that frame as it would a resize.
      if (loadedFrameNow() && !resized) {
         WidgetSandboxPlayer loadedPlayer = player;
         if (loadedPlayer != null) {
            loadedPlayer.onMessageFrame(true);
         }
      }
   }

   /** Reports onLoadedFrame once per session; returns whether it was reported now. */
   public final boolean loadedFrameNow() {
      // Equal counters mean this session was already reported. For example, with sessions 2 and
      // loadedFrameSession 1, a loaded session is reported and the counter becomes 2.
      if (loadedFrameSession == sessions || session == null || !session.hasLoadedFrame()) {
         return false;
      }
      loadedFrameSession = sessions;
      Events current = events;
      if (current != null) {
         current.onLoadedFrame(this);
      }
      return true;
   }

   @Override
   public void onGesture(boolean haptic, boolean link, boolean copyOutcome) {
      WidgetSandboxPlayer current = player;
      if (current != null) {
         current.onGesture(haptic, link, copyOutcome);
      }
   }

   @Override
   public void onCursor(String cursor) {
      WidgetSandboxPlayer current = player;
      if (current != null) {
         current.onCursor(cursor);
      }
   }

   @Override
   public void onRequest(long requestId, String action, boolean share) {
      var current = events;
      if (current != null) {
         current.onRequest(this, requestId, action, share);
      } else {
         // With no Events listener the request is answered at once with status 3, so the session
         // is not left waiting.
         answerRequest(requestId, 3, null);
      }
   }

   @Override
   public void onWallet(long requestId, JSONObject request) {
      var current = events;
      if (current != null) {
         current.onWallet(this, requestId, request);
      } else {
         answerRequest(requestId, 3, null);
      }
   }

   @Override
   public void onAction(JSONObject gesture) {
      var current = events;
      if (current != null) {
         current.onAction(this, gesture);
      }
   }

   @Override
   public void onCopyText(String text) {
      var current = events;
      if (current != null) {
         current.onCopyText(this, text);
      }
   }

   @Override
   public void onStorageCommit(String scope, JSONObject storage) {
      var current = events;
      if (current != null) {
         current.onStorageCommit(this, scope, storage);
      }
   }

   @Override
   public void onWatchPublicData(boolean watching) {
      // Repeated states are ignored, so listeners hear only real changes.
      if (watchesPublicData == watching) {
         return;
      }
      watchesPublicData = watching;
      var current = events;
      if (current != null) {
         current.onWatchPublicData(this);
      }
   }

   @Override
   public void onDiagnostics(JSONObject diagnostics) {
      var current = events;
      if (current != null) {
         current.onDiagnostics(this, diagnostics);
      }
      // Once loaded, a frame held back for the snapshot can be taken over now.
      if (diagnostics.optBoolean("loaded") && snapshot != null) {
         WidgetSandboxSession currentSession = session;
         if (currentSession != null) {
            onFrame(currentSession);
            // onFrame calls loadedFrameNow itself, so returning here keeps the player from being
            // notified twice.
            return;
         }
      }
      // Without a held-back snapshot, a loaded report still fires the once-per-session event and
      // refreshes the player.
      if (loadedFrameNow()) {
         WidgetSandboxPlayer currentPlayer = player;
         if (currentPlayer != null) {
            currentPlayer.onMessageFrame(true);
         }
      }
   }

   @Override
   public void onFailure(String status) {
      var current = events;
      if (current != null) {
         current.onFailure(this, status);
      }
      // Failures go to both the Events listener and the bound player.
      var currentPlayer = player;
      if (currentPlayer != null) {
         currentPlayer.onMessageFailure();
      }
   }
}
