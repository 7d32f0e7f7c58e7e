/*
 * Runs one sandboxed widget on a native handle and carries its worker-thread signals to listeners
 * on the main thread. start builds the native session off the UI thread, then hands the pointer to
 * the main thread, which replays any width, theme and safe-area changes made in the meantime.
 * Worker callbacks set atomic flags and post to the main handler, and scheduleFrame with the
 * Choreographer callback turns those flags into native ticks, one at a time as guarded by
 * tickInFlight. Frames and diagnostics are parked under publicationLock and published together in
 * one main-thread pass. close cancels posted work, discards a parked frame and destroys the native
 * handle on the IO executor.
 */
package org.telegram.utils.twidget;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Trace;
import android.view.Choreographer;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.NoSuchAlgorithmException;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONException;
import org.json.JSONObject;
import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.AppGlobalConfig;
import org.telegram.messenger.LocaleController;
import org.telegram.messenger.R;
import org.telegram.messenger.UserConfig;
import org.telegram.messenger.Utilities;

public final class WidgetSandboxSession {
    /**
     * A timed, clipped sub-layer of a frame; the constructor stores the given array references
     * without copying them.
     */
    public static final class Layer {
        public final WidgetFrameNode node;
        public final float[] clip;
        public final float[] clipRadii;
        public final double start;
        public final double duration;
        public final boolean repeat;
        public final float[] keys;

        public Layer(WidgetFrameNode n, float[] c, float[] radii, double s, double d, boolean r, float[] k) {
            node = n;
            clip = c;
            clipRadii = radii;
            start = s;
            duration = d;
            repeat = r;
            keys = k;
        }
    }
    /**
     * Snapshot of one worker frame with its layers and render statistics; publishPending moves it
     * into current.
     */
    public static final class Frame {
        public final WidgetFrameNode node;
        public final Layer[] layers;
        public final double clockOffset;
        public final int width;
        public final int height;
        public final float layout;
        public final float record;
        public final int passes;
        public final int builds;
        public final int ops;
        public final WidgetText text;
        public final boolean loaded;
        public final boolean anchorBottom;

        public Frame(WidgetFrameNode n, Layer[] ls, double clock, int width, int height, float layout, float record, int passes, int builds, int ops, WidgetText text, boolean loaded, boolean anchorBottom) {
            this.text = text;
            this.loaded = loaded;
            this.anchorBottom = anchorBottom;
            node = n;
            layers = ls;
            clockOffset = clock;
            this.width = width;
            this.height = height;
            this.layout = layout;
            this.record = record;
            this.passes = passes;
            this.builds = builds;
            this.ops = ops;
        }
        /**
         * True only when the root node and every layer node are recorded; with an empty layers
         * array the root alone decides. ensureDisplayList requests a repaint when this is false.
         */
        public boolean recorded() {
            if (!node.recorded()) return false;
            for (Layer layer : layers) if (!layer.node.recorded()) return false;
            return true;
        }
    }
    public interface Listener {
        void onFrame(WidgetSandboxSession s);
        void onAction(JSONObject m);
        void onFailure(String error);
        void onRequest(long id, String data, boolean wallet);
        void onWallet(long id, JSONObject call);
        void onGesture(boolean x, boolean y, boolean hold);
        void onCursor(String cursor);
        void onCopyText(String text);
        void onWatchPublicData(boolean watch);
        void onStorageCommit(String area, JSONObject values);
        void onDiagnostics(JSONObject data);
    }

    public final Context context;
    public final String html;
    public String theme;
    public final int cpuMultiplier;
    public final String locale;
    public final String storage;
    public final float density;
    /**
     * Handler on the main looper; listener callbacks and frame scheduling are posted through it.
     */
    public final Handler main = new Handler(Looper.getMainLooper());
    public final WidgetSandboxBackend backend = new WidgetSandboxBackend(this);
    /**
     * Volatile because start reads it on a background thread while setSdk may write it from
     * another thread.
     */
    public volatile String sdk = "{}";
    public volatile String safeArea;

    /**
     * Tick times are sent as milliseconds since this origin, e.g. a frame 16,666,667 ns later is
     * sent as about 16.67.
     */
    public final long clockOrigin = System.nanoTime();
    /**
     * Set by worker code 2 and consumed by frameCallback; tickInFlight is held from a tick until
     * code 6, frameWanted is set by code 1, animating by a zero delay in code 7, and animationDue
     * when the delayed animation timer fires.
     */
    public final AtomicBoolean dirty = new AtomicBoolean();
    public final AtomicBoolean tickInFlight = new AtomicBoolean();
    public final AtomicBoolean frameWanted = new AtomicBoolean();
    public final AtomicBoolean animating = new AtomicBoolean();
    public final AtomicBoolean animationDue = new AtomicBoolean();

    public final Runnable publish = this::publishPending;
    public final Runnable wake = this::scheduleFrame;
    /**
     * Fires after the delay reported by code 7, so the next tick is treated as an animation tick.
     */
    public final Runnable animationWake = () -> {
        animationDue.set(true);
        scheduleFrame();
    };

    public boolean dark;
    public int widthPx;
    public volatile boolean visible;
    public boolean scriptsReleased;
    public volatile boolean anchorBottom;
    public volatile boolean loaded;
    public volatile boolean rendered;
    public volatile boolean renderedHeight;
    public volatile boolean closed;
    public volatile long session;
    public volatile boolean framed;
    public volatile int lastFrameHeight;
    public volatile byte[] lastComposition;
    public volatile byte[] lastList;
    public Listener listener;
    public Listener storageListener;
    public String failure;
    public JSONObject diagnostics = new JSONObject();
    public final Object publicationLock = new Object();
    public long frameSentAt;
    /**
     * Sends a paint-only tick outside the Choreographer when the worker asks for a frame,
     * throttled to 90% of a refresh interval. At 60 Hz the interval is 16,666,666 ns, so a request
     * within 14,999,999 ns of the last sent frame falls back to scheduleFrame; rates below 30 are
     * clamped to 30.
     */
    public final Runnable frameRequested = () -> {
        final long pointer = session;
        final long now = System.nanoTime();
        final long interval = (long) (1_000_000_000d / Math.max(30f, AndroidUtilities.screenRefreshRate));
        // compareAndSet comes last so tickInFlight is claimed only when every other check passes;
        // otherwise the flag would stay set with no tick to clear it.
        if (closed || pointer == 0 || !visible || !frameWanted.get() || now - frameSentAt < interval * 9 / 10 || !tickInFlight.compareAndSet(false, true)) {
            scheduleFrame();
            return;
        }
        frameWanted.set(false);
        frameSentAt = now;
        WidgetSandboxNative.tick(pointer, (now - clockOrigin) / 1_000_000f, true, false, false);
    };

    public boolean frameScheduled;
    /**
     * Runs at vsync on the main thread; if a tick is already in flight it sends nothing, and the
     * wake posted by code 6 schedules again.
     */
    public final Choreographer.FrameCallback frameCallback = frameTimeNanos -> {
        frameScheduled = false;
        final long pointer = session;
        if (closed || pointer == 0) return;
        if (tickInFlight.compareAndSet(false, true)) {
            // Since | binds tighter than &&, this is visible && (due | animating); the
            // non-short-circuit | clears a due flag even when animating is already true, while an
            // invisible session leaves the due flag set for later.
            final boolean isAnimating = visible && animationDue.getAndSet(false) | animating.get();
            final boolean paint = visible && frameWanted.getAndSet(false);
            if (paint) frameSentAt = frameTimeNanos;
            // dirty is consumed whatever the visibility, so layout work still runs for a hidden
            // widget.
            WidgetSandboxNative.tick(pointer, (frameTimeNanos - clockOrigin) / 1_000_000f, paint, isAnimating, dirty.getAndSet(false));
        }
    };
    /**
     * Set by ensureDisplayList and cleared when a frame is published or a width-mismatched one is
     * dropped, so only one repaint request is outstanding.
     */
    public boolean repaintPending;
    public Frame current;
    public Frame pending;
    public JSONObject pendingDiagnostics;
    public boolean publicationScheduled;
    public float layoutMs;
    public float recordMs;
    public int layoutPasses;
    public int nativeBuilds;
    public int displayOps;
    /**
     * Count of frames published into current.
     */
    public int records;
    public volatile Utilities.Callback workListener;
    public volatile Utilities.Callback conformanceListener;
    public volatile Utilities.Callback2 stressListener;
    public volatile Utilities.Callback attackListener;
    /**
     * Timings parsed from code 18, completed and handed out by onRecorded.
     */
    public float[] nativeWork;

    /**
     * Builds the theme JSON from the dark flag and leaves locale and storage at their defaults.
     */
    public WidgetSandboxSession(Context context, String html, boolean dark, int cpuMultiplier) {
        this(context, html, WidgetSandboxTheme.scheme(dark), cpuMultiplier, null, null);
    }

    public WidgetSandboxSession(Context context, String html, String theme, int cpuMultiplier, String locale, String storage) {
        // Values outside 1..4 are rejected before any state is stored.
        if (cpuMultiplier < 1 || cpuMultiplier > 4) throw new IllegalArgumentException("CPU multiplier must be 1..4");
        this.context = context.getApplicationContext();
        this.html = html;
        this.theme = theme;
        // Any occurrence of the quoted word dark in the theme JSON counts as dark.
        dark = theme.contains("\"dark\"");
        this.cpuMultiplier = cpuMultiplier;
        this.locale = locale != null ? locale : "en-US";
        this.storage = storage != null ? storage : "{}";
        density = context.getResources().getDisplayMetrics().density;
    }

    public void setSdk(String json) {
        // A null value is ignored and the previous sdk kept.
        if (json != null) sdk = json;
    }
    public void setSafeArea(String json) {
        // Equal values skip the native call; before start the value is only stored and start
        // merges it into the sdk JSON.
        if (closed || json == null || json.equals(safeArea)) return;
        safeArea = json;
        final long pointer = session;
        // The pointer is read once into a local so a concurrent close that zeroes session cannot
        // change it between check and use.
        if (pointer != 0) WidgetSandboxNative.safeArea(pointer, json.getBytes(StandardCharsets.UTF_8));
    }
    public void setData(String json) {
        final long pointer = session;
        if (!closed && pointer != 0) WidgetSandboxNative.data(pointer, json.getBytes(StandardCharsets.UTF_8));
    }
    public void answerRequest(long id, int status, String data) {
        final long pointer = session;
        if (!closed && pointer != 0) WidgetSandboxNative.answerRequest(pointer, id, status, data == null ? null : data.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Checks account slots 0 to 9; one activated account with widgets disabled disables them for
     * all.
     */
    public static boolean disabledByConfig() {
        for (int i = 0; i < 10; i++) {
            if (UserConfig.getInstance(i).isClientActivated() && AppGlobalConfig.getInstance(i).widgetsDisabled.get()) return true;
        }
        return false;
    }

    /**
     * Must run off the main thread; it blocks on resource preparation and native creation, and
     * rethrows any failure after reporting it to the listener.
     */
    public void start(int width, boolean visible) throws IOException, NoSuchAlgorithmException, JSONException {
        if (Looper.myLooper() == Looper.getMainLooper()) throw new IllegalStateException("Start WidgetSandboxSession off UI");
        if (disabledByConfig()) throw new IllegalStateException("Widgets are disabled by the app config");
        // Only a first nonzero width is taken here; a later setWidthPx value wins and is replayed
        // once the session exists.
        if (widthPx == 0) widthPx = width;
        // start can turn visibility on but never off.
        if (visible) this.visible = true;
        long pointer = 0;
        Trace.beginSection("WidgetSandbox:Create");
        try {
            final String baseUrl = WidgetSandboxResources.prepare(context).getAbsolutePath();
            // If close ran during resource preparation, nothing is created.
            if (closed) return;
            final String baseSafeArea = safeArea;
            final String baseSdk = sdk;
            // Adds the safe area under contentSafeArea, e.g. sdk {} with safe area {"top":10}
            // becomes {"contentSafeArea":{"top":10}}; invalid JSON throws and is handled in the
            // catch below.
            final String sdk = baseSafeArea == null ? baseSdk : new JSONObject(baseSdk).put("contentSafeArea", new JSONObject(baseSafeArea)).toString();
            // Snapshot used on the main thread to see whether setTheme changed the theme during
            // creation.
            final String startedTheme = theme;
            pointer = WidgetSandboxNative.create(
                baseUrl.getBytes(StandardCharsets.UTF_8),
                html.getBytes(StandardCharsets.UTF_8),
                startedTheme.getBytes(StandardCharsets.UTF_8),
                width / density,
                density,
                cpuMultiplier,
                locale.getBytes(StandardCharsets.UTF_8),
                storage.getBytes(StandardCharsets.UTF_8),
                sdk.getBytes(StandardCharsets.UTF_8),
                LocaleController.getString(R.string.WidgetStopped).getBytes(StandardCharsets.UTF_8),
                this.visible,
                backend);
            final long created = pointer;
            // session is assigned on the main thread; if close ran meanwhile, the new handle is
            // destroyed instead of kept.
            main.post(() -> {
                if (closed) destroyInBackground(created);
                else {
                    session = created;
                    // Replays a width set after start began, since creation used the older value.
                    if (this.widthPx != width && this.widthPx > 0) WidgetSandboxNative.width(created, this.widthPx / density);
                    if (!theme.equals(startedTheme)) WidgetSandboxNative.theme(created, theme.getBytes(StandardCharsets.UTF_8));
                    if (this.safeArea != null && !this.safeArea.equals(baseSafeArea)) WidgetSandboxNative.safeArea(created, this.safeArea.getBytes(StandardCharsets.UTF_8));
                    scriptsReleased = true;
                    WidgetSandboxNative.visible(created, this.visible);
                    scheduleFrame();
                }
            });
        } catch (Exception e) {
            // A handle created before the failure is destroyed, the failure text is stored and
            // reported on the main thread, and the exception still reaches the caller.
            final long dead = pointer;
            if (dead != 0) destroyInBackground(dead);
            main.post(() -> {
                failure = e.toString();
                if (!closed && listener != null) listener.onFailure(failure);
            });
            throw e;
        } finally {
            Trace.endSection();
        }
    }

    /**
     * Writes the record time and post time into slots 4 and 5 and passes the array to
     * workListener. The array is taken once, so a second call without a fresh code 18 does
     * nothing.
     */
    public void onRecorded(float recordMs, float postedAt) {
        final Utilities.Callback callback = workListener;
        final float[] work = nativeWork;
        nativeWork = null;
        if (callback != null && work != null) {
            work[4] = recordMs;
            work[5] = postedAt;
            callback.run(work);
        }
    }
    /**
     * storageListener keeps the last non-null listener, so storage commits still arrive after
     * close clears listener.
     */
    public void setListener(Listener l) {
        listener = l;
        if (l != null) storageListener = l;
    }
    public void releaseScripts() { scriptsReleased = true; }
    public boolean scriptsReleased() { return scriptsReleased; }
    public boolean loaded() { return loaded; }
    /**
     * A frame counts as loaded if it was built after rendering, or if the rendered height check in
     * code 4 passed.
     */
    public boolean hasLoadedFrame() { return current != null && (current.loaded || renderedHeight); }
    /**
     * Non-positive or unchanged widths are ignored; before start the width is only stored.
     */
    public void setWidthPx(int v) {
        if (v > 0 && v != widthPx && !closed) {
            widthPx = v;
            final long pointer = session;
            if (pointer != 0) WidgetSandboxNative.width(pointer, v / density);
        }
    }
    public void setTheme(String json) {
        if (closed || json == null || json.equals(theme)) return;
        theme = json;
        dark = json.contains("\"dark\"");
        final long pointer = session;
        if (pointer != 0) WidgetSandboxNative.theme(pointer, json.getBytes(StandardCharsets.UTF_8));
    }
    public void setVisible(boolean v) {
        if (closed || visible == v) return;
        visible = v;
        final long pointer = session;
        if (pointer != 0) WidgetSandboxNative.visible(pointer, v);
        if (v) scheduleFrame();
    }
    public String failure() { return failure; }
    public Frame frame() { return current; }

    /**
     * Asks native for a repaint when there is no frame, its width no longer matches, or a node is
     * not recorded.
     */
    public void ensureDisplayList() {
        if (closed || session == 0 || repaintPending) return;
        final Frame frame = current;
        if (frame == null || !frameMatchesWidth(frame) || !frame.recorded()) {
            repaintPending = true;
            WidgetSandboxNative.repaint(session);
        }
    }

    public void touch(int action, float x, float y, int web, boolean rewound, boolean pendingInput, int code, int keymod) {
        final long pointer = session;
        if (!closed && pointer != 0) WidgetSandboxNative.touch(pointer, action, x, y, web, rewound, pendingInput, code, keymod);
    }

    public void hover(int type, float x, float y, int payload) {
        final long pointer = session;
        if (!closed && pointer != 0) WidgetSandboxNative.hover(pointer, type, x, y, payload);
    }

    /**
     * Allows one pixel of difference, e.g. widthPx 1080 accepts frames 1079 to 1081 wide; widthPx
     * 0 accepts any width.
     */
    public boolean frameMatchesWidth(Frame frame) {
        return widthPx == 0 || Math.abs(frame.width - widthPx) <= 1;
    }

    /**
     * Keeps at most one Choreographer callback queued and none while a tick is in flight, since
     * code 6 posts wake afterwards.
     */
    public void scheduleFrame() {
        if (closed || session == 0 || frameScheduled || tickInFlight.get()) return;
        // Schedules only for dirty layout, or for a visible widget that wants a frame or
        // animation.
        if (!dirty.get() && !(visible && (frameWanted.get() || animating.get() || animationDue.get()))) return;
        frameScheduled = true;
        Choreographer.getInstance().postFrameCallback(frameCallback);
    }

    /**
     * Called from the worker thread and dispatched by code. Code 8 is handled even after close,
     * and other codes return early once the session is closed.
     */
    public void onWorkerSignal(int code, String value) {
        // storage commit
        if (code == 8) {
            main.post(() -> {
                if (storageListener == null) return;
                try {
                    final JSONObject message = new JSONObject(value);
                    final JSONObject values = message.optJSONObject("values");
                    storageListener.onStorageCommit(message.optString("area"), values == null ? new JSONObject() : values);
                } catch (Exception ignored) {}
            });
            return;
        }
        // attack report
        if (code == 10) {
            final Utilities.Callback callback = attackListener;
            if (callback != null) callback.run(value);
            return;
        }
        if (closed) return;
        // request, copy text, watch public data, wallet
        if (code == 12 || code == 19 || code == 13 || code == 14) {
            main.post(() -> {
                if (closed || listener == null) return;
                if (code == 13) {
                    listener.onCopyText(value);
                    return;
                }
                if (code == 14) {
                    // The value 1 starts watching; any other value stops it.
                    listener.onWatchPublicData("1".equals(value));
                    return;
                }
                try {
                    final JSONObject message = new JSONObject(value);
                    // Malformed JSON or a missing id, call or data field drops the message
                    // silently.
                    if (code == 19) listener.onWallet(message.getLong("id"), message.getJSONObject("call"));
                    else listener.onRequest(message.getLong("id"), message.getString("data"), message.optBoolean("wallet"));
                } catch (Exception ignored) {}
            });
            return;
        }
        // cursor
        if (code == 11) {
            main.post(() -> { if (!closed && listener != null) listener.onCursor(value); });
            return;
        }
        // native work timings
        if (code == 18) {
            try {
                final JSONObject message = new JSONObject(value);
                // Slots 0 to 3 hold receive to serialize timings, 4 and 5 are filled by
                // onRecorded, and the rest follow; absent fields read as NaN, except validate and
                // hop which read as -1.
                nativeWork = new float[] {
                    (float) message.optDouble("receive"),
                    (float) message.optDouble("animate"),
                    (float) message.optDouble("paint"),
                    (float) message.optDouble("serialize"),
                    0f, 0f,
                    (float) message.optDouble("ticks"),
                    (float) message.optDouble("framesSent"),
                    (float) message.optDouble("opsLatency"),
                    (float) message.optDouble("validate", -1),
                    (float) message.optDouble("hop", -1)
                };
            } catch (Exception ignored) {}
            return;
        }
        // soak / stress stats
        if (code == 16 || code == 17) {
            final Utilities.Callback2 callback = stressListener;
            if (callback != null) callback.run(code, value);
            return;
        }
        // conformance batch
        if (code == 9) {
            final Utilities.Callback callback = conformanceListener;
            if (callback != null) main.post(() -> callback.run(value));
            return;
        }
        // tick finished
        if (code == 6) {
            // Frees the tick slot and posts wake so a dirty flag or frame request that arrived
            // meanwhile gets scheduled.
            tickInFlight.set(false);
            main.post(wake);
            return;
        }
        // frame requested
        if (code == 1) {
            frameWanted.set(true);
            main.post(frameRequested);
            return;
        }
        // dirty
        if (code == 2) {
            dirty.set(true);
            // Removing before posting collapses repeated dirty signals into one queued wake.
            main.removeCallbacks(wake);
            main.post(wake);
            return;
        }
        // gesture
        if (code == 3) {
            final boolean x;
            final boolean y;
            final boolean hold;
            try {
                final JSONObject message = new JSONObject(value);
                x = message.optBoolean("x");
                y = message.optBoolean("y");
                hold = message.optBoolean("hold");
            } catch (Exception ignored) { return; }
            main.post(() -> { if (!closed && listener != null) listener.onGesture(x, y, hold); });
            return;
        }
        // diagnostics
        if (code == 4) {
            try {
                final JSONObject diagnostics = new JSONObject(value);
                // loaded only ever turns true, never back to false.
                if (diagnostics.optBoolean("loaded")) loaded = true;
                anchorBottom = "bottom".equals(diagnostics.optString("resizeAnchor"));
                if (diagnostics.optBoolean("rendered") && !rendered) {
                    final double embedded = diagnostics.optDouble("height", -1);
                    // Compares the last frame height, in units clamped to 50..600, with the
                    // reported height, e.g. 825 px at density 2.75 is 300 and a reported 300.5 is
                    // within 1, so renderedHeight is set. This runs only when rendered first turns
                    // true.
                    final double measured = Math.min(600, Math.max(50, lastFrameHeight / density));
                    if (framed && embedded > 0 && Math.abs(measured - embedded) <= 1) renderedHeight = true;
                    rendered = true;
                }
                // Diagnostics are parked and published with the next batch; a newer report
                // replaces an unpublished one.
                synchronized (publicationLock) {
                    if (closed) return;
                    pendingDiagnostics = diagnostics;
                    schedulePublicationLocked();
                }
            } catch (Exception ignored) {}
            return;
        }
        // action
        if (code == 5) {
            main.post(() -> {
                if (closed || listener == null) return;
                try { listener.onAction(new JSONObject(value)); } catch (Exception ignored) {}
            });
            return;
        }
        // next frame due, delay in ms
        if (code == 7) {
            final float delay;
            try { delay = Float.parseFloat(value); } catch (NumberFormatException e) { return; }
            // Zero means continuous animation; a positive delay arms a timer, and a negative one
            // just cancels the timer and stops animating.
            animating.set(delay == 0f);
            main.post(() -> {
                if (closed) return;
                main.removeCallbacks(animationWake);
                if (delay > 0) main.postDelayed(animationWake, (long) Math.ceil(delay));
                else if (delay == 0f) scheduleFrame();
            });
        }
    }

    /**
     * Called on the worker thread; rendered is read before the lock so the frame records whether
     * rendering had already been reported.
     */
    public void onWorkerFrame(WidgetFrameNode node, Layer[] layers, double clockOffset, int width, int height, float layout, float record, int passes, int builds, int ops, WidgetText text) {
        final boolean wasLoaded = rendered;
        synchronized (publicationLock) {
            if (closed) {
                node.discard();
                return;
            }
            // Only the newest unpublished frame is kept; the replaced frame's node is discarded.
            if (pending != null) pending.node.discard();
            pending = new Frame(node, layers, clockOffset, width, height, layout, record, passes, builds, ops, text, wasLoaded, anchorBottom);
            schedulePublicationLocked();
        }
        // Read by code 4 to check the rendered height.
        lastFrameHeight = height;
        framed = true;
    }

    /**
     * Caller must hold publicationLock; at most one publish is posted until publishPending clears
     * the flag.
     */
    public void schedulePublicationLocked() {
        if (publicationScheduled) return;
        publicationScheduled = true;
        main.post(publish);
    }

    /**
     * Takes the parked frame and diagnostics under the lock, then acts outside it so listener
     * callbacks never run while holding the lock.
     */
    public void publishPending() {
        Frame f;
        JSONObject pendingDiagnostics;
        synchronized (publicationLock) {
            f = pending;
            pending = null;
            pendingDiagnostics = this.pendingDiagnostics;
            this.pendingDiagnostics = null;
            publicationScheduled = false;
        }
        if (closed) {
            if (f != null) f.node.discard();
        } else {
            // A frame of the wrong width is dropped and repaintPending cleared so
            // ensureDisplayList can request a new one.
            if (f != null && !frameMatchesWidth(f)) {
                f.node.discard();
                f = null;
                repaintPending = false;
            }
            // Copies the frame's statistics into the session fields before the listener reads
            // them.
            if (f != null) {
                current = f;
                repaintPending = false;
                layoutMs = f.layout;
                recordMs = f.record;
                layoutPasses = f.passes;
                nativeBuilds = f.builds;
                displayOps = f.ops;
                records++;
                if (listener != null) listener.onFrame(this);
            }
            if (pendingDiagnostics != null) {
                diagnostics = pendingDiagnostics;
                if (listener != null) listener.onDiagnostics(pendingDiagnostics);
            }
        }
    }

    /**
     * A second call returns at once; callbacks are cancelled, the parked frame is discarded and
     * the native handle is destroyed.
     */
    public void close() {
        if (closed) return;
        closed = true;
        listener = null;
        main.removeCallbacks(wake);
        main.removeCallbacks(publish);
        main.removeCallbacks(animationWake);
        // Removed only when queued; frameScheduled is cleared either way.
        if (frameScheduled) Choreographer.getInstance().removeFrameCallback(frameCallback);
        frameScheduled = false;
        synchronized (publicationLock) {
            if (pending != null) pending.node.discard();
            pending = null;
            pendingDiagnostics = null;
        }
        final long pointer = session;
        // session is zeroed before destruction so calls that read it afterwards skip the native
        // layer.
        session = 0;
        if (pointer != 0) destroyInBackground(pointer);
    }

    /**
     * Runs the native destroy on the IO executor, wrapped in a trace section.
     */
    public static void destroyInBackground(long pointer) {
        WidgetSandboxResources.IO.execute(() -> {
            Trace.beginSection("WidgetSandbox:Destroy");
            try { WidgetSandboxNative.destroy(pointer); } finally { Trace.endSection(); }
        });
    }
}
