/*
 * Turns a rich message's page blocks into a column of blocks inside a ChatMessageCell and passes
 * drawing, attach and detach, touch and hover on to them. The only page blocks kept are embeds
 * that RichWidgetBlock supports. setPosition stacks the blocks from the column's origin. draw,
 * onTouchEvent and onHoverEvent then shift the canvas or event into one block's coordinates. When
 * a block's height changes, reposition places the column again and asks the cell for a new layout.
 */
package org.telegram.messenger;

import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewParent;

import java.util.ArrayList;

import org.telegram.tgnet.tl.TL_iv;
import org.telegram.ui.Cells.ChatMessageCell;
import org.telegram.ui.Cells.TextSelectionHelper;
import org.telegram.ui.Components.RichWidgetBlock;

// The rich blocks of a message (a live widget), stacked in a column of the message's cell.
public class RichMessageLayout {

    // One block of a rich message. layoutX/layoutY: where its content (inside the padding) sits in
    // the cell; layoutRow: its index in the column.
    public static abstract class RichBlock {
        public final RichMessageLayout root;
        /**
         * The layout treats getHeight as the block's full height with this padding included and
         * puts the content at its left and top inset.
         */
        public final Rect padding;
        public final int maxWidth;
        /**
         * The cell while the layout is attached, null after detach.
         */
        public View view;
        public int layoutX, layoutY, layoutRow;

        public RichBlock(RichMessageLayout root, Rect padding, int maxWidth) {
            this.root = root;
            this.padding = padding;
            this.maxWidth = maxWidth;
        }

        public abstract int getHeight();

        public abstract void onDraw(Canvas canvas);

        public void onAttachedToWindow() {
        }

        public void onDetachedFromWindow() {
        }

        public TextSelectionHelper.TextLayoutBlock[] getText() {
            return null;
        }

        // The event is in content coordinates.
        public boolean onTouchEvent(MotionEvent event) {
            return false;
        }

        public boolean isHorizontallyDragging() {
            return false;
        }

        public boolean isInQuote() {
            return false;
        }

        public void requestDisallowParentIntercept(boolean disallow) {
            // Does nothing while the block is detached and has no view.
            ViewParent parent = view == null ? null : view.getParent();
            if (parent != null) {
                parent.requestDisallowInterceptTouchEvent(disallow);
            }
        }
    }

    public final MessageObject messageObject;
    // The cell's padding left of the column, px.
    public final int padLeft;
    public final ArrayList<RichBlock> blocks = new ArrayList<>();
    private final ChatMessageCell cell;
    /**
     * Last origin passed to setPosition, kept so reposition can place the blocks again.
     */
    private int x, y;
    private boolean attached;
    /**
     * Block receiving the current press, chosen on ACTION_DOWN.
     */
    private RichBlock touched;

    public RichMessageLayout(ChatMessageCell cell, MessageObject messageObject, TL_iv.RichMessage message, int maxWidth, int padLeft) {
        this.cell = cell;
        this.messageObject = messageObject;
        this.padLeft = padLeft;
        for (TL_iv.PageBlock block : message.blocks) {
            if (block instanceof TL_iv.pageBlockEmbed && RichWidgetBlock.supports((TL_iv.pageBlockEmbed) block)) {
                TL_iv.pageBlockEmbed embed = (TL_iv.pageBlockEmbed) block;
                // Each widget gets 1 dp of padding above and 6 dp below; the last argument is true
                // only for the first widget block.
                blocks.add(new RichWidgetBlock(this, new Rect(0, AndroidUtilities.dp(1), 0, AndroidUtilities.dp(6)), RichWidgetBlock.contentWidth(embed, maxWidth), embed, blocks.isEmpty()));
            }
        }
    }

    public ChatMessageCell getCell() {
        return cell;
    }

    public ChatMessageCell.ChatMessageCellDelegate getDelegate() {
        return cell == null ? null : cell.getDelegate();
    }

    public boolean isOut() {
        return messageObject != null && messageObject.isOutOwner();
    }

    // A sender name above the blocks; the cell shows none.
    public boolean hasNameOffset() {
        return false;
    }

    // Joined to the message above it; the cell shows each message apart.
    public boolean isPinnedTop() {
        return false;
    }

    public int getHeight() {
        // Blocks follow each other with no gap, so the column's height is the sum; no blocks gives
        // 0.
        int height = 0;
        for (RichBlock block : blocks) {
            height += block.getHeight();
        }
        return height;
    }

    // Places the column's top left in the cell; the blocks' positions are then in cell coordinates.
    public void setPosition(int x, int y) {
        this.x = x;
        this.y = y;
        int top = y;
        for (int i = 0; i < blocks.size(); i++) {
            RichBlock block = blocks.get(i);
            // Example: at y = 10, with dp(1) being 3 px and a first block 100 px high, that
            // block's layoutY is 13 and the next block starts at 110.
            block.layoutX = x + block.padding.left;
            block.layoutY = top + block.padding.top;
            block.layoutRow = i;
            top += block.getHeight();
        }
    }

    // A block's height changed: place the blocks again and have the cell measured again.
    public void reposition() {
        // Uses the last origin, so it only gives the right result after setPosition has been
        // called once.
        setPosition(x, y);
        if (cell != null) {
            cell.requestLayout();
            cell.invalidate();
        }
    }

    public void onAttachedToWindow() {
        attached = true;
        for (RichBlock block : blocks) {
            // The view is set before the block's own attach so that a block can already reach the
            // cell's parent from its attach callback.
            block.view = cell;
            block.onAttachedToWindow();
        }
    }

    public void onDetachedFromWindow() {
        // Makes a second detach do nothing.
        if (!attached) return;
        attached = false;
        // A press in progress is dropped so no later event reaches a detached block.
        touched = null;
        for (RichBlock block : blocks) {
            block.onDetachedFromWindow();
            block.view = null;
        }
    }

    public void draw(Canvas canvas) {
        for (RichBlock block : blocks) {
            canvas.save();
            // Moves the origin to the block's content corner, so onDraw draws from 0,0.
            canvas.translate(block.layoutX, block.layoutY);
            block.onDraw(canvas);
            canvas.restore();
        }
    }

    // The press goes to the block it starts on, until it ends.
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            touched = null;
            for (RichBlock block : blocks) {
                // Only the vertical position decides; the ranges follow one another without
                // overlap, so at most one block matches.
                int top = block.layoutY - block.padding.top;
                if (event.getY() >= top && event.getY() < top + block.getHeight()) {
                    touched = block;
                }
            }
        }
        RichBlock block = touched;
        if (block == null) return false;
        // The block gets content coordinates; the finally block shifts the event back even if the
        // block throws, so the caller sees it unchanged.
        event.offsetLocation(-block.layoutX, -block.layoutY);
        boolean used;
        try {
            used = block.onTouchEvent(event);
        } finally {
            event.offsetLocation(block.layoutX, block.layoutY);
        }
        int action = event.getActionMasked();
        // A block that returns false, for example on ACTION_DOWN, gets none of the rest of that
        // gesture.
        if (!used || action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            touched = null;
        }
        return used;
    }

    public void onHoverEvent(MotionEvent event) {
        for (RichBlock block : blocks) {
            if (block instanceof RichWidgetBlock) {
                // Hover is shifted only to the block's outer corner, padding included, unlike
                // touch; every widget block gets it, with no hit test.
                int left = block.layoutX - block.padding.left, top = block.layoutY - block.padding.top;
                event.offsetLocation(-left, -top);
                try {
                    ((RichWidgetBlock) block).onHoverEvent(event);
                } finally {
                    event.offsetLocation(left, top);
                }
            }
        }
    }
}
