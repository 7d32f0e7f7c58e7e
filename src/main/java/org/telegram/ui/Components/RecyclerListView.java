/*
 * An item touch listener watches each gesture without taking it. On ACTION_DOWN it records the
 * enabled row under the finger as pressedView, feeds events to a GestureDetector only while that
 * row is set, and clears the row on up, on cancel, or when the list starts scrolling. The
 * detector's tap and long-press callbacks report that row's adapter position and the touch point
 * relative to the row. dispatchDraw paints the selector over pressedView after the children, and
 * every change goes through setPressedView, which invalidates so the selector is redrawn.
 */
package org.telegram.ui.Components;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import org.telegram.ui.ActionBar.Theme;

// A RecyclerView that reports taps and long presses on its rows and draws a selector over the
// pressed row; rows whose adapter says they are not enabled take no taps.
public class RecyclerListView extends RecyclerView {

    protected final Theme.ResourcesProvider resourcesProvider;
    private OnItemClickListenerExtended onItemClickListener;
    private OnItemLongClickListenerExtended onItemLongClickListener;
    private final Paint selectorPaint = new Paint();
    private View pressedView;
    private final GestureDetector gestureDetector;

    public interface OnItemClickListenerExtended {
        void onItemClick(View view, int position, float x, float y);
    }

    public interface OnItemLongClickListenerExtended {
        boolean onItemClick(View view, int position, float x, float y);
    }

    public abstract static class SelectionAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        public abstract boolean isEnabled(RecyclerView.ViewHolder holder);
    }

    public static class Holder extends RecyclerView.ViewHolder {
        public Holder(View itemView) {
            super(itemView);
        }
    }

    public RecyclerListView(Context context) {
        this(context, null);
    }

    public RecyclerListView(Context context, Theme.ResourcesProvider resourcesProvider) {
        super(context);
        this.resourcesProvider = resourcesProvider;
        selectorColor = Theme.getColor(Theme.key_listSelector, resourcesProvider);
        // A plain gesture listener: no double-tap detection, so quick taps on two rows are two taps.
        gestureDetector = new GestureDetector(context, new GestureDetector.OnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                return true;
            }

            @Override
            public void onShowPress(MotionEvent e) {
            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                View view = pressedView;
                int position = view != null ? getChildAdapterPosition(view) : NO_POSITION;
                if (position != NO_POSITION && onItemClickListener != null) {
                    // Coordinates are list-relative minus the row's left and top: a tap at x 120
                    // over a row whose left is 20 reports x 100.
                    onItemClickListener.onItemClick(view, position, e.getX() - view.getLeft(), e.getY() - view.getTop());
                }
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                return false;
            }

            @Override
            public void onLongPress(MotionEvent e) {
                View view = pressedView;
                int position = view != null ? getChildAdapterPosition(view) : NO_POSITION;
                if (position != NO_POSITION && onItemLongClickListener != null
                        && onItemLongClickListener.onItemClick(view, position, e.getX() - view.getLeft(), e.getY() - view.getTop())) {
                    // Only a long press the listener handles (returns true) clears the row, which
                    // takes the selector off and keeps the rest of the gesture from the detector.
                    // On false the row stays highlighted until release.
                    setPressedView(null);
                }
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                return false;
            }
        });
        addOnItemTouchListener(new SimpleOnItemTouchListener() {
            @Override
            public boolean onInterceptTouchEvent(RecyclerView view, MotionEvent e) {
                int action = e.getActionMasked();
                if (action == MotionEvent.ACTION_DOWN) {
                    View child = findChildViewUnder(e.getX(), e.getY());
                    // Empty space, or a row its adapter disables, leaves pressedView null, so
                    // nothing in this gesture reaches the detector and no tap or long press fires.
                    setPressedView(child != null && isEnabled(child) ? child : null);
                }
                if (pressedView != null) {
                    gestureDetector.onTouchEvent(e);
                }
                // Cleared only after the detector has seen the up, since onSingleTapUp reads
                // pressedView; clearing first would lose every tap.
                if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
                    setPressedView(null);
                }
                // Never intercepts, so the RecyclerView's own scrolling and the rows' own touch
                // handling go on.
                return false;
            }
        });
        addOnScrollListener(new OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                // Dragging or settling drops the press, so a finger that scrolls the list gets no
                // tap at release.
                if (newState != SCROLL_STATE_IDLE) {
                    setPressedView(null);
                }
            }
        });
    }

    private boolean isEnabled(View child) {
        ViewHolder holder = getChildViewHolder(child);
        Adapter adapter = getAdapter();
        // With an adapter that is not a SelectionAdapter, any row with a holder counts as enabled.
        return holder != null && (!(adapter instanceof SelectionAdapter) || ((SelectionAdapter) adapter).isEnabled(holder));
    }

    private void setPressedView(View view) {
        pressedView = view;
        invalidate();
    }

    // The pressed row is pressed no longer, and no tap or long press on it follows (a drag took it).
    public void cancelPress() {
        setPressedView(null);
    }

    public void setOnItemClickListener(OnItemClickListenerExtended listener) {
        onItemClickListener = listener;
    }

    public void setOnItemLongClickListener(OnItemLongClickListenerExtended listener) {
        onItemLongClickListener = listener;
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        View view = pressedView;
        Integer color = view != null ? getSelectorColor(getChildAdapterPosition(view)) : null;
        // A row whose parent is no longer this list gets no selector. A colour of 0 from
        // getSelectorColor means none, and null means selectorColor. The rect is shifted by
        // translationY so it follows rows moved by item animations.
        if (view != null && view.getParent() == this && (color == null || color != 0)) {
            selectorPaint.setColor(color != null ? color : selectorColor);
            canvas.drawRoundRect(view.getLeft(), view.getTop() + view.getTranslationY(), view.getRight(), view.getBottom() + view.getTranslationY(), selectorRadius, selectorRadius, selectorPaint);
        }
    }

    private int selectorColor;
    /**
     * Zero unless set, which draws square corners.
     */
    private int selectorRadius;

    public interface OnItemClickListener {
        void onItemClick(View view, int position);
    }

    public interface OnItemLongClickListener {
        boolean onItemClick(View view, int position);
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        // Wraps the short listener into the extended one and drops x and y. It shares the same
        // field, so it replaces any extended listener set before.
        setOnItemClickListener((view, position, x, y) -> listener.onItemClick(view, position));
    }

    public void setOnItemLongClickListener(OnItemLongClickListener listener) {
        setOnItemLongClickListener((view, position, x, y) -> listener.onItemClick(view, position));
    }

    public void setSelectorRadius(int radius) {
        selectorRadius = radius;
    }

    public void setSelectorDrawableColor(int color) {
        selectorColor = color;
    }

    // The selector's colour over the row at the position; null for the list's colour, 0 for none.
    public Integer getSelectorColor(int position) {
        // Called from dispatchDraw with the pressed row's adapter position, which can be
        // NO_POSITION (-1); subclasses override it per row.
        return null;
    }

    // Whether decorations drawing the list's sections are drawn into glass captures too.
    protected boolean captureSectionsDecoratorAllowed;

    public void setCaptureSectionsDecoratorAllowed(boolean allowed) {
        captureSectionsDecoratorAllowed = allowed;
    }

    // The selector's shape as callers name it; the selector is drawn with selectorRadius whatever the type.
    private int selectorType;

    public void setSelectorType(int type) {
        selectorType = type;
    }

    // Whether the list moves under the user's finger now.
    public boolean scrollingByUser;

    @Override
    public void onScrollStateChanged(int state) {
        super.onScrollStateChanged(state);
        // True only while dragging; a fling's settling phase sets it back to false.
        scrollingByUser = state == SCROLL_STATE_DRAGGING;
    }
}
