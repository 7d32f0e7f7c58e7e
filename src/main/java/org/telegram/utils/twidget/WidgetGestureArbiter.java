package org.telegram.utils.twidget;

// Decides who owns a press on a widget: the widget (its taps, and the drags and holds it claimed)
// or the host (scrolling, swiping and the message's long press). Coordinates are dp from the
// widget's leading edge, times uptime milliseconds. A verdict packs the owner (1 widget, 2 host),
// the gesture, the host action (1: bubble hold), whether the widget's press is cancelled and
// whether the press began at the leading edge; -1 is no new verdict.
public final class WidgetGestureArbiter {

    public static final int GESTURE_TAP = 1, GESTURE_SCROLL = 2, GESTURE_HOLD = 3, GESTURE_DRAG_X = 4, GESTURE_DRAG_Y = 5, GESTURE_SWIPE = 6, GESTURE_BUBBLE_HOLD = 7;
    private static final float SLOP = 8;
    private static final float EDGE = 12;
    private static final long HOLD_MS = 500;

    private boolean active;
    private boolean claimX, claimY, claimHold, mouse, edge;
    private long downAt;
    private float downX, downY;
    private int decided = -1;

    public static int owner(int verdict) {
        return verdict & 3;
    }

    public static int gesture(int verdict) {
        return verdict >> 2 & 15;
    }

    public static int action(int verdict) {
        return verdict >> 6 & 3;
    }

    public static boolean cancel(int verdict) {
        return (verdict >> 8 & 1) != 0;
    }

    public static boolean edge(int verdict) {
        return (verdict >> 9 & 1) != 0;
    }

    private int pack(int owner, int gesture, int action, boolean cancel) {
        return owner | gesture << 2 | action << 6 | (cancel ? 1 << 8 : 0) | (edge ? 1 << 9 : 0);
    }

    private int decide(int owner, int gesture, int action, boolean cancel) {
        return decided = pack(owner, gesture, action, cancel);
    }

    public int down(long at, float x, float y, boolean horizontal, boolean vertical, boolean hold, boolean mouse, int button) {
        active = true;
        decided = -1;
        downAt = at;
        downX = x;
        downY = y;
        this.mouse = mouse;
        // A touch at the leading edge belongs to the back swipe, not to the widget's drags.
        edge = !mouse && x < EDGE;
        claimX = horizontal && !edge;
        claimY = vertical;
        claimHold = hold && !edge;
        // A mouse press is the widget's.
        return mouse ? decide(1, GESTURE_TAP, 0, false) : pack(0, 0, 0, false);
    }

    public int move(long now, float x, float y) {
        if (!active) {
            return -1;
        }
        float dx = x - downX, dy = y - downY;
        if (Math.hypot(dx, dy) < SLOP) {
            return -1;
        }
        if (decided != -1) {
            // A mouse press that moves becomes a drag.
            return mouse && gesture(decided) == GESTURE_TAP ? decide(1, GESTURE_DRAG_X, 0, false) : -1;
        }
        if (Math.abs(dx) > Math.abs(dy)) {
            return claimX ? decide(1, GESTURE_DRAG_X, 0, false) : decide(2, GESTURE_SWIPE, 0, true);
        }
        return claimY ? decide(1, GESTURE_DRAG_Y, 0, false) : decide(2, GESTURE_SCROLL, 0, true);
    }

    public int tick(long now) {
        if (!active || decided != -1 || now < downAt + HOLD_MS) {
            return -1;
        }
        return claimHold ? decide(1, GESTURE_HOLD, 0, false) : decide(2, GESTURE_BUBBLE_HOLD, 1, true);
    }

    // When an undecided press becomes a hold, uptime ms; -1 when none is pending.
    public double holdDeadline() {
        return active && decided == -1 ? downAt + HOLD_MS : -1;
    }

    public int up(long now, float x, float y) {
        if (!active) {
            return -1;
        }
        active = false;
        return decided == -1 ? decide(1, GESTURE_TAP, 0, false) : -1;
    }

    public void cancel() {
        active = false;
        decided = -1;
    }

    public void release() {
        cancel();
    }
}
