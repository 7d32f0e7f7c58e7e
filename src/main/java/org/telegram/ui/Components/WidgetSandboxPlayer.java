package org.telegram.ui.Components;

import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;

import org.telegram.messenger.LocaleController;
import org.telegram.messenger.R;
import org.telegram.messenger.SharedConfig;
import org.telegram.utils.twidget.WidgetGestureArbiter;
import org.telegram.utils.twidget.WidgetSandboxMessage;
import org.telegram.utils.twidget.WidgetSandboxSession;

/**
 * Cell-side player for sandbox bubble widgets: binds a {@link WidgetSandboxMessage},
 * draws its frames and animated layers, and forwards touches and hover to the
 * widget while a {@link WidgetGestureArbiter} decides who owns the gesture.
 */
public final class WidgetSandboxPlayer {

    /** Callbacks into the cell that hosts the widget. */
    public interface Host {
        void invalidateWidget();

        void onWidgetResized();

        void disallowParentIntercept(boolean disallow);

        default void onBubbleHold() {}

        /** Pointer shape for the hovered or pressed widget. */
        default void setCursor(String cursor) {}
    }

    // Delay before an unclaimed press is claimed without gestures.
    private static final int CLAIM_DEADLINE_MS = 150;

    private final Host host;
    private final float density;
    private final Handler main = new Handler(Looper.getMainLooper());
    private WidgetSandboxMessage message;

    // Binding state.
    private boolean visible;
    private boolean previewing;

    // Current gesture.
    private boolean pressOpen;
    private boolean claimed;
    private boolean downPending;
    private boolean widgetCancelled; // the widget already got a cancel for this press
    private boolean pressMouse;
    private int pressButton;
    private int pressModifiers;
    private long pressAt; // uptimeMillis at ACTION_DOWN
    private int verdict = -1;
    private long lastDownAt, lastDownTime;
    private float lastDownX, lastDownY;
    private float pressX, pressY, lastX, lastY; // press start and latest position, dp

    // Claim and parent interception state.
    private boolean claimX;           // widget claimed horizontal drags
    private boolean claimHold;        // widget claimed the long press
    private boolean parentsHeld, parentsFree;
    private boolean holdTold;        // host was told about a bubble hold
    private boolean hovering;         // mouse hovers over a live widget
    private float hoverX, hoverY;
    private final WidgetGestureArbiter arbiter = new WidgetGestureArbiter();

    // Frames that stay on screen unchanged for a while are switched to a layered node.
    private WidgetSandboxSession.Frame shownFrame;
    private final Runnable staticLayer = this::onStaticFrame;

    public WidgetSandboxPlayer(Host host, float density) {
        this.host = host;
        this.density = density;
        placeholderPaint.setTextSize(14f * density);
        placeholderPaint.setColor(0xFF808080);
    }

    /** Binds a live widget message. */
    public void bind(WidgetSandboxMessage next) {
        if (message == next) {
            return;
        }
        // The previous message gets its cancel, hover exit and unbind before the new one is bound.
        unbind();
        message = next;
        if (message != null) {
            message.bind(this);
            // The new message starts with the player's current visibility.
            message.setVisible(visible);
        }
    }

    /** Shows a message as a preview: drawn only, no touches or visibility updates. */
    public void preview(WidgetSandboxMessage next) {
        unbind();
        message = next;
        // The message is not bound, so it sends no frames, failures or gestures here.
        previewing = next != null;
    }

    public void unbind() {
        if (message == null) {
            return;
        }
        if (previewing) {
            // Previews were never bound to this player.
            previewing = false;
            message = null;
            return;
        }
        // Cancels and hover exits go out while the message is still bound, before it is hidden and
        // unbound.
        endWidgetPress();
        endHover();
        message.setVisible(false);
        message.unbind(this);
        message = null;
        main.removeCallbacks(staticLayer);
        shownFrame = null;
        endPress();
        arbiter.release();
    }

    /** Milliseconds since the last touch down, or -1. */
    public long msSinceTouch() {
        // lastDownAt stays 0 until the first down.
        return lastDownAt == 0 ? -1 : SystemClock.uptimeMillis() - lastDownAt;
    }

    /** On-screen visibility, forwarded to the bound message. */
    public void setVisible(boolean next) {
        if (visible == next) {
            return;
        }
        visible = next;
        if (message != null && !previewing) {
            message.setVisible(next);
        }
    }

    /** Draw into canvas. Returns true when animated layers need another frame. */
    public boolean draw(Canvas canvas, int widthPx) {
        drawnWidth = widthPx;
        WidgetSandboxSession.Frame frame = message == null ? null : message.frame();
        // If the frame is missing, empty or cannot be drawn on this canvas, the placeholder is
        // shown.
        if (frame != null && frame.width > 0 && frame.node.canDraw(canvas)) {
            if (!frame.recorded()) {
                message.ensureDisplayList();
            }
            if (frame != shownFrame) {
                onNewFrame(frame);
            }
            // Differences of one pixel are drawn unscaled. A 300 px frame in a 600 px cell gives
            // sx = 2.
            boolean scaled = Math.abs(frame.width - widthPx) > 1;
            if (scaled) {
                canvas.save();
                float sx = widthPx / (float) frame.width;
                canvas.scale(sx, sx);
            }
            frame.node.draw(canvas, 1f);
            // Order matters: layers are drawn even while invisible, but another frame is only
            // requested when visible. Without layers, drawLayers is not called at all.
            boolean pending = frame.layers.length > 0 && drawLayers(canvas, frame) && visible;
            if (scaled) {
                canvas.restore();
            }
            return pending;
        }
        // Previews without a drawable frame draw nothing.
        if (previewing) {
            return false;
        }
        if (message != null) {
            message.ensureDisplayList();
        }
        String text = LocaleController.getString(message != null && message.failure() != null ? R.string.WidgetLoadFailed : R.string.WidgetLoading);
        canvas.drawText(text, 12f * density, 28f * density, placeholderPaint);
        return false;
    }

    // Layer clock in seconds, shifted by the frame's clock offset.
    public final boolean drawLayers(Canvas canvas, WidgetSandboxSession.Frame frame) {
        // Seconds on the nanoTime clock plus the frame's offset; layer.start and layer.duration
        // are compared in these units.
        double now = System.nanoTime() / 1e9 + frame.clockOffset;
        boolean pending = false;
        for (WidgetSandboxSession.Layer layer : frame.layers) {
            // A trailing group shorter than 8 floats is ignored.
            int count = layer.keys.length / 8;
            if (count == 0 || !layer.node.recorded()) {
                continue;
            }
            // A layer whose start is still ahead is held at its first key instead of sampling
            // negative progress.
            double elapsed = Math.max(0, now - layer.start);
            double progress;
            if (layer.duration <= 0) {
                progress = 1;
            } else if (layer.repeat) {
                // A repeating layer wraps and always asks for another frame. Duration 2 with
                // elapsed 5 gives progress 0.5.
                progress = elapsed % layer.duration / layer.duration;
                pending = true;
            } else {
                progress = Math.min(1, elapsed / layer.duration);
                pending |= progress < 1;
            }
            sample(layer.keys, count, (float) progress);
            canvas.save();
            if (layer.clip != null) {
                // The clip is x, y, width, height in dp.
                layerRect.set(layer.clip[0] * density, layer.clip[1] * density, (layer.clip[0] + layer.clip[2]) * density, (layer.clip[1] + layer.clip[3]) * density);
                if (layer.clipRadii == null) {
                    canvas.clipRect(layerRect);
                } else {
                    // Eight radii, an x/y pair per corner, as addRoundRect requires.
                    for (int i = 0; i < 8; i++) {
                        layerRadii[i] = layer.clipRadii[i] * density;
                    }
                    layerClip.rewind();
                    layerClip.addRoundRect(layerRect, layerRadii, Path.Direction.CW);
                    canvas.clipPath(layerClip);
                }
            }
            // The sampled key is an affine transform with translation in dp, followed by alpha.
            layerValues[0] = layerKey[0]; layerValues[1] = layerKey[2]; layerValues[2] = layerKey[4] * density;
            layerValues[3] = layerKey[1]; layerValues[4] = layerKey[3]; layerValues[5] = layerKey[5] * density;
            layerValues[6] = 0; layerValues[7] = 0; layerValues[8] = 1;
            layerMatrix.setValues(layerValues);
            canvas.concat(layerMatrix);
            // Alpha is clamped to 0..1, since interpolation does not bound it.
            layer.node.draw(canvas, Math.max(0, Math.min(1, layerKey[6])));
            canvas.restore();
        }
        return pending;
    }

    // Linear interpolation between keyframes; each key is a time followed by seven values.
    public final void sample(float[] keys, int count, float t) {
        int i = 0;
        // Finds the last key whose time is at or below t. When t is before the first key, i stays
        // 0 and the negative f is clamped below, so the first key's values hold.
        while (i + 1 < count && keys[(i + 1) * 8] <= t) {
            i++;
        }
        int j = Math.min(i + 1, count - 1);
        float span = keys[j * 8] - keys[i * 8];
        // Equal or decreasing key times would make span zero or negative, so f falls back to 0 and
        // the earlier key is used. With keys at 0 and 0.5 and t = 0.25, f = 0.5.
        float f = j == i || keys[j * 8] <= keys[i * 8] ? 0 : (t - keys[i * 8]) / span;
        f = Math.max(0, Math.min(1, f));
        for (int k = 0; k < 7; k++) {
            float a = keys[i * 8 + 1 + k];
            float b = keys[j * 8 + 1 + k];
            layerKey[k] = a + (b - a) * f;
        }
    }

    // -- Live message frames -------------------------------------------------

    // Called by the bound message when a new frame arrives.
    public void onMessageFrame(boolean textChanged) {
        if (textChanged) {
            host.onWidgetResized();
        }
        host.invalidateWidget();
    }

    // Called by the bound message when loading fails.
    public void onMessageFailure() {
        host.invalidateWidget();
    }

    // The first frame is layered right away; later frames only after staying on screen for a while.
    public final void onNewFrame(WidgetSandboxSession.Frame frame) {
        boolean first = shownFrame == null;
        shownFrame = frame;
        // Only the newest frame may still become layered.
        main.removeCallbacks(staticLayer);
        if (!SharedConfig.widgetStaticLayers) {
            return;
        }
        if (first) {
            frame.node.setLayered(true);
        } else {
            // A frame is layered only after 333 ms on screen.
            main.postDelayed(staticLayer, 333L);
        }
    }

    public final void onStaticFrame() {
        // Skipped if another frame replaced this one or the message was unbound.
        if (shownFrame == null || message == null || message.frame() != shownFrame) {
            return;
        }
        shownFrame.node.setLayered(true);
        host.invalidateWidget();
    }

    // -- Gesture --------------------------------------------------------------

    // The widget reports which gestures it wants; claims the open press early.
    public void onGesture(boolean horizontal, boolean vertical, boolean held) {
        if (pressOpen && !claimed) {
            onClaim(horizontal, vertical, held);
        }
    }

    public final void onClaim(boolean horizontal, boolean vertical, boolean held) {
        if (!pressOpen || claimed) {
            return;
        }
        main.removeCallbacks(claimTimeout);
        claimed = true;
        // The arbiter works in leading-edge coordinates.
        int committed = arbiter.down(pressAt, leading(pressX), pressY, horizontal, vertical, held, pressMouse, pressButton);
        // Presses starting at an edge get no horizontal or hold claim.
        if (WidgetGestureArbiter.edge(committed)) {
            horizontal = held = false;
        }
        claimX = horizontal;
        claimHold = held;
        apply(committed);
        // Replay motion made before the claim.
        if (lastX != pressX || lastY != pressY) {
            apply(arbiter.move(SystemClock.uptimeMillis(), leading(lastX), lastY));
        }
        if (claimX || claimHold || pressMouse) {
            // Parents are blocked when the widget claims drags, holds or a mouse press.
            holdParents();
            // Sent even when parents were already held by a pre-claim move; a claimed hold alone
            // relies on holdParents.
            if ((claimX || pressMouse) && !parentsFree) {
                host.disallowParentIntercept(true);
            }
        } else {
            freeParents();
        }
        scheduleHold();
    }

    public final void apply(int committed) {
        // -1 means the arbiter reached no new verdict.
        if (committed == -1) {
            return;
        }
        verdict = committed;
        // The widget gets at most one cancel (phase 3) per press.
        if (WidgetGestureArbiter.cancel(committed) && !widgetCancelled) {
            widgetCancelled = true;
            message.touch(3, lastX, lastY, 0, true, pressMouse, pressModifiers, pressButton);
        }
        int owner = WidgetGestureArbiter.owner(committed);
        if (owner == 2) {
            freeParents();
            // The host owns the gesture; a bubble hold is reported once.
            if (WidgetGestureArbiter.action(committed) == 1 && !holdTold) {
                holdTold = true;
                host.onBubbleHold();
            }
        } else if (owner == 1 && ownsDragOrHold() && !parentsFree) {
            if (parentsHeld) {
                host.disallowParentIntercept(true);
            } else {
                holdParents();
            }
        }
    }

    /** Whether the widget owns a drag or hold gesture. */
    public final boolean ownsDragOrHold() {
        int gesture = WidgetGestureArbiter.gesture(verdict);
        return WidgetGestureArbiter.owner(verdict) == 1
                && (gesture == 4 || gesture == 5
                || gesture == 3);
    }

    public final void scheduleHold() {
        main.removeCallbacks(holdTick);
        double deadline = arbiter.holdDeadline();
        if (pressOpen && deadline >= 0) {
            // The deadline is in uptimeMillis, rounded up; one already past fires at once.
            main.postDelayed(holdTick, Math.max(0, (long) Math.ceil(deadline) - SystemClock.uptimeMillis()));
        }
    }

    public final void onHoldTick() {
        if (!pressOpen || !claimed) {
            return;
        }
        apply(arbiter.tick(SystemClock.uptimeMillis()));
        scheduleHold();
    }

    public final void holdParents() {
        // Once freed, parents stay free for the rest of the press; both flags are reset only on a
        // new down.
        if (!parentsHeld && !parentsFree) {
            parentsHeld = true;
            host.disallowParentIntercept(true);
        }
    }

    public final void freeParents() {
        if (!parentsFree) {
            parentsFree = true;
            if (parentsHeld) {
                host.disallowParentIntercept(false);
            }
        }
    }

    private final Runnable claimTimeout = () -> onClaim(false, false, false);
    private final Runnable holdTick = this::onHoldTick;

    public final void endWidgetPress() {
        // The widget never got this down, so no cancel is sent.
        if (downPending) {
            downPending = false;
            // The widget never saw the down.
            widgetCancelled = true;
        }
        if (pressOpen && !widgetCancelled && message != null) {
            // Cancel the widget's open press.
            widgetCancelled = true;
            message.touch(3, lastX, lastY, 0, true, pressMouse, pressModifiers, pressButton);
        }
    }

    public final void endPress() {
        main.removeCallbacks(claimTimeout);
        main.removeCallbacks(holdTick);
        pressOpen = false;
        claimed = false;
    }

    public final void flushDown() {
        if (downPending) {
            downPending = false;
            if (message != null) {
                message.touch(0, pressX, pressY, 0, true, pressMouse, pressModifiers, pressButton);
            }
        }
    }

    /** Mirrors x in RTL so the arbiter sees leading-edge coordinates. */
    public final float leading(float x) {
        // drawnWidth is in px and x in dp. With 600 px at density 2 and x = 50, the arbiter sees
        // 250. Before the first draw no mirroring happens.
        return LocaleController.isRTL && drawnWidth > 0 ? drawnWidth / density - x : x;
    }

    private int drawnWidth;

    // Whether the message menu must wait because the widget owns the press.
    public boolean blocksMessageMenu() {
        // While the host owns the verdict the menu is never blocked.
        return pressOpen && WidgetGestureArbiter.owner(verdict) != 2 && (claimHold || ownsDragOrHold());
    }

    // Whether a swipe may still be handed to the chat.
    public boolean mayGiveSwipe() {
        if (!pressOpen || pressMouse) {
            return false;
        }
        // A swipe stays available before the claim, or afterwards if the widget neither claimed
        // horizontal drags nor owns the verdict.
        return !claimed || !claimX && WidgetGestureArbiter.owner(verdict) != 1;
    }

    public long lastDownTime() {
        return lastDownTime;
    }

    /** The cell's onTouchEvent, delegating here while a widget is bound. Returns true when used. */
    public boolean onTouchEvent(MotionEvent event) {
        int action = event.getActionMasked();
        boolean release = pressOpen && (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL);
        // A release still goes through when scripts stopped, so an open press can end. Otherwise
        // inactive, previewed or unbound widgets take no touches.
        if (message == null || previewing || !message.scriptsRunning() && !release) {
            return false;
        }
        // A cancel for a press that already ended is ignored.
        if (action == MotionEvent.ACTION_CANCEL && !pressOpen) {
            // Without an open press, a cancel is not consumed.
            return false;
        }
        // Extra pointers going down or up map to the same phases as the first pointer.
        int phase = action == MotionEvent.ACTION_DOWN ? 0
                : action == MotionEvent.ACTION_MOVE ? 1
                : action == MotionEvent.ACTION_UP ? 2
                : action == MotionEvent.ACTION_CANCEL ? 3
                : action == MotionEvent.ACTION_POINTER_DOWN ? 0
                : action == MotionEvent.ACTION_POINTER_UP ? 2 : -1;
        if (phase == -1) {
            return false;
        }
        if (action == MotionEvent.ACTION_DOWN) {
            long now = SystemClock.uptimeMillis();
            // A down repeated within 100 ms and 1 px is treated as the same press. It may refresh
            // lastDownTime, turn an unclaimed press into a mouse press and deliver a held-back
            // down, but it never restarts the press.
            if (now - lastDownAt < 100 && Math.abs(event.getX() - lastDownX) < 1 && Math.abs(event.getY() - lastDownY) < 1) {
                // The same down arrived again; it may only turn the unclaimed press into a mouse press.
                if (event.getDownTime() != 0) {
                    lastDownTime = event.getDownTime();
                }
                if (!pressMouse && event.getToolType(0) == MotionEvent.TOOL_TYPE_MOUSE && !claimed) {
                    pressMouse = true;
                    pressButton = (event.getButtonState() & MotionEvent.BUTTON_SECONDARY) != 0 ? 2 : 0;
                    pressModifiers = modifiers(event);
                    endHover();
                }
                flushDown();
                return true;
            }
            // The previous press is cancelled at the widget and its timers dropped before the new
            // one starts.
            endWidgetPress();
            lastDownAt = now;
            lastDownTime = event.getDownTime();
            lastDownX = event.getX();
            lastDownY = event.getY();
            endPress();
            pressOpen = true;
            pressMouse = event.getToolType(0) == MotionEvent.TOOL_TYPE_MOUSE;
            pressButton = pressMouse && (event.getButtonState() & 2) != 0 ? 2 : 0;
            pressModifiers = modifiers(event);
            if (pressMouse) {
                endHover();
            }
            // Synthetic downs are held back until a follow-up event arrives.
            downPending = event.getDownTime() == 0 && event.getToolType(0) == MotionEvent.TOOL_TYPE_UNKNOWN;
            widgetCancelled = false;
            holdTold = false;
            parentsHeld = parentsFree = false;
            verdict = -1;
            pressAt = now;
            // Widget coordinates are in dp.
            pressX = lastX = event.getX() / density;
            pressY = lastY = event.getY() / density;
            // If the widget reports no gestures within this delay, the press is claimed with none.
            main.postDelayed(claimTimeout, CLAIM_DEADLINE_MS);
        } else if (pressOpen && action != MotionEvent.ACTION_POINTER_DOWN && action != MotionEvent.ACTION_POINTER_UP) {
            lastX = event.getX() / density;
            lastY = event.getY() / density;
        }
        if (action != MotionEvent.ACTION_DOWN) {
            // A held-back down is delivered before the event that follows it.
            flushDown();
        }
        // A cancelled widget sees no more of the touch stream until the next down.
        if (!downPending && (!widgetCancelled || action == MotionEvent.ACTION_DOWN)) {
            int last = phase;
            // Moves and cancels report every pointer; other actions report only the pointer that
            // changed. Index 0 is marked primary.
            int first = phase == 1 || phase == 3 ? 0 : event.getActionIndex();
            int limit = phase == 1 || phase == 3 ? event.getPointerCount() : first + 1;
            for (int i = first; i < limit; i++) {
                // Pointer 0 of an open press uses the press's mouse flag, so a mouse upgrade from
                // a duplicate down applies.
                boolean mouse = i == 0 && pressOpen ? pressMouse : event.getToolType(i) == MotionEvent.TOOL_TYPE_MOUSE;
                message.touch(last, event.getX(i) / density, event.getY(i) / density, event.getPointerId(i), i == 0, mouse, modifiers(event),
                    mouse && i == 0 && pressOpen ? pressButton : 0);
            }
        }
        if (pressOpen) {
            long now = SystemClock.uptimeMillis();
            switch (action) {
            case MotionEvent.ACTION_UP:
                // An unclaimed press is claimed on release.
                if (!claimed) {
                    onClaim(false, false, false);
                }
                apply(arbiter.up(now, leading(lastX), lastY));
                endPress();
                freeParents();
                break;
            case MotionEvent.ACTION_MOVE:
                if (claimed) {
                    apply(arbiter.move(now, leading(lastX), lastY));
                } else {
                    // Before the widget claims, moves keep parents from intercepting so a later
                    // claim can still win the gesture.
                    holdParents();
                }
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
            case MotionEvent.ACTION_POINTER_UP:
                break;
            case MotionEvent.ACTION_CANCEL:
                arbiter.cancel();
                endPress();
                freeParents();
                break;
            }
        }
        return true;
    }

    // -- Hover / cursor -------------------------------------------------------

    public void onHoverEvent(MotionEvent event, boolean live) {
        int action = event.getActionMasked();
        if (!live || action == MotionEvent.ACTION_HOVER_EXIT || message == null || previewing || !message.scriptsRunning()) {
            endHover();
            return;
        }
        hovering = true;
        hoverX = event.getX() / density;
        hoverY = event.getY() / density;
        // Hover phase 0 is a move; endHover sends phase 1 at the last position.
        message.hover(0, hoverX, hoverY, modifiers(event));
    }

    public final void endHover() {
        if (!hovering) {
            return;
        }
        hovering = false;
        if (message != null && !previewing) {
            message.hover(1, hoverX, hoverY, 0);
        }
        // The cursor is reset even when the message is already gone.
        host.setCursor("auto");
    }

    /** Applies the widget's cursor while hovering or during a mouse press. */
    public void onCursor(String cursor) {
        // Outside hover, cursors apply only during a mouse press.
        if (hovering || pressOpen && pressMouse) {
            host.setCursor(cursor);
        }
    }

    public static int modifiers(MotionEvent event) {
        int state = event.getMetaState();
        // Bits: alt 1, ctrl 2, meta 4, shift 8. Ctrl with shift gives 10.
        return (((state & KeyEvent.META_ALT_ON) != 0) ? 1 : 0) | (((state & KeyEvent.META_CTRL_ON) != 0) ? 2 : 0)
            | (((state & KeyEvent.META_META_ON) != 0) ? 4 : 0) | (((state & KeyEvent.META_SHIFT_ON) != 0) ? 8 : 0);
    }

    private final Paint placeholderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Matrix layerMatrix = new Matrix();
    private final float[] layerValues = new float[9];
    private final float[] layerKey = new float[7];
    private final Path layerClip = new Path();
    private final RectF layerRect = new RectF();
    private final float[] layerRadii = new float[8];
}
