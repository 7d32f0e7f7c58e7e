/*
 * A single View that draws a chat bubble: the message text as a StaticLayout, an optional
 * RichMessageLayout for widget media, and the send or edit time. setMessageObject works out the
 * time and builds the rich layout, onMeasure rebuilds the text layout and places the rich layout
 * in cell coordinates, and onDraw paints the bubble, text, rich layout and time in that order. The
 * attached flag keeps the rich layout's attach and detach calls paired with the cell's own, even
 * when the message changes. Touch and hover events go to the rich layout first.
 */
package org.telegram.ui.Cells;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.TextUtils;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.View;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.LocaleController;
import org.telegram.messenger.MessageObject;
import org.telegram.messenger.R;
import org.telegram.messenger.RichMessageLayout;
import org.telegram.messenger.SharedConfig;
import org.telegram.tgnet.TLRPC;
import org.telegram.ui.ActionBar.AlertDialog;
import org.telegram.ui.ActionBar.BaseFragment;
import org.telegram.ui.ActionBar.Theme;
import org.telegram.ui.LaunchActivity;
import org.telegram.utils.twidget.WidgetMedia;

// A message bubble of the chat screen: its text, its rich blocks (a live widget) and its time.
public class ChatMessageCell extends View {

    public interface ChatMessageCellDelegate {
        void forceUpdate(ChatMessageCell cell, boolean anchorScroll, boolean forceLayout);

        void forceUpdateNoAnimation(ChatMessageCell cell, boolean anchorScroll, boolean forceLayout);
    }

    /**
     * Every colour lookup in onDraw and the long-press dialog go through this provider.
     */
    private final Theme.ResourcesProvider resourcesProvider;
    private final ChatMessageTransitionParams transitionParams = new ChatMessageTransitionParams();
    private final Paint bubblePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF bubble = new RectF();
    private ChatMessageCellDelegate delegate;
    private MessageObject currentMessageObject;
    private RichMessageLayout richLayout;
    private StaticLayout textLayout;
    private String time;
    /**
     * Mirrors window attachment, so a rich layout swapped in setMessageObject gets matching attach
     * and detach calls.
     */
    private boolean attached;

    public ChatMessageCell(Context context, Theme.ResourcesProvider resourcesProvider) {
        super(context);
        this.resourcesProvider = resourcesProvider;
        // The text and time paints are static on Theme and made by the first cell; the font size
        // is read only then, and later cells reuse those paints.
        if (Theme.chat_msgTextPaint == null) {
            Theme.chat_msgTextPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
            Theme.chat_msgTextPaint.setTextSize(AndroidUtilities.dp(SharedConfig.fontSize));
            Theme.chat_timePaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
            Theme.chat_timePaint.setTextSize(AndroidUtilities.dp(12));
        }
    }

    public void setDelegate(ChatMessageCellDelegate delegate) {
        this.delegate = delegate;
    }

    public ChatMessageCellDelegate getDelegate() {
        return delegate;
    }

    public Theme.ResourcesProvider getResourcesProvider() {
        return resourcesProvider;
    }

    public ChatMessageTransitionParams getTransitionParams() {
        return transitionParams;
    }

    public RichMessageLayout getRichLayout() {
        return richLayout;
    }

    // The same message with forceUpdate set is measured again; another message replaces the layouts.
    public void setMessageObject(MessageObject messageObject) {
        // With the same object the time and rich layout are kept; only measuring and drawing are
        // redone.
        if (messageObject != currentMessageObject) {
            // The old rich layout is detached before it is replaced, so it is not left attached
            // with no owner.
            if (richLayout != null && attached) {
                richLayout.onDetachedFromWindow();
            }
            currentMessageObject = messageObject;
            TLRPC.Message owner = messageObject.messageOwner;
            // Edited means not scheduled, edit not hidden, and the tested bit set in owner.flags.
            boolean edited = !messageObject.scheduled && !owner.edit_hide && (owner.flags & 0x8000) != 0;
            time = timeString(messageObject, messageObject, edited, owner.edit_date);
            // The column width comes from the current measured width, or from the display width if
            // the cell has not been measured yet.
            richLayout = WidgetMedia.isWidget(owner.media) ? new RichMessageLayout(this, messageObject, WidgetMedia.richMessage(messageObject, (TLRPC.TL_messageMediaWidget) owner.media), columnWidth(), padding()) : null;
            if (richLayout != null && attached) {
                richLayout.onAttachedToWindow();
            }
        }
        // The flag is cleared on each call, for the same or a new message.
        messageObject.forceUpdate = false;
        requestLayout();
        invalidate();
    }

    // The message time, "edited" before it when the message was edited.
    public static String timeString(MessageObject messageObject, MessageObject groupObject, boolean edited, int editDate) {
        // Example: an edited message whose edit_date is 0 shows its original send date.
        int date = edited && editDate != 0 ? editDate : messageObject.messageOwner.date;
        // The date is in seconds; multiplying by 1000L keeps the product a long, as int
        // milliseconds would overflow.
        String time = new SimpleDateFormat("HH:mm", Locale.US).format(new Date(date * 1000L));
        return edited ? LocaleController.getString(R.string.EditedMessage) + " " + time : time;
    }

    private int padding() {
        return AndroidUtilities.dp(10);
    }

    private int bubbleWidth() {
        // Before the first measure the display width stands in for the cell width.
        int width = getMeasuredWidth() > 0 ? getMeasuredWidth() : AndroidUtilities.displaySize.x;
        // Example: on a 400dp-wide screen the bubble is min(344, 360) = 344dp, and the column is
        // 344 - 20 = 324dp.
        return Math.min(width - AndroidUtilities.dp(56), AndroidUtilities.dp(360));
    }

    private int columnWidth() {
        return bubbleWidth() - padding() * 2;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        // The width is set first so that columnWidth and columnLeft, which read getMeasuredWidth,
        // use this pass's width.
        setMeasuredDimension(width, 0);
        CharSequence text = currentMessageObject == null ? "" : currentMessageObject.messageText;
        // The text layout is rebuilt on every measure, at the full column width.
        textLayout = TextUtils.isEmpty(text) ? null : StaticLayout.Builder.obtain(text, 0, text.length(), Theme.chat_msgTextPaint, columnWidth()).build();
        int height = AndroidUtilities.dp(4);
        if (textLayout != null) {
            height += AndroidUtilities.dp(8) + textLayout.getHeight();
        }
        if (richLayout != null) {
            // The rich layout sits below the text with a 6dp gap, or directly after the 4dp top
            // inset when there is no text.
            richLayout.setPosition((int) columnLeft(), height + (textLayout != null ? AndroidUtilities.dp(6) : 0));
            height += (textLayout != null ? AndroidUtilities.dp(6) : 0) + richLayout.getHeight();
        }
        // Below text the time takes a line of its own; over a widget it sits in its bottom band.
        height += richLayout != null && textLayout == null ? 0 : AndroidUtilities.dp(22);
        // Example at 1px per dp with a 40px text and no widget: 4 + 8 + 40 + 22 + 4 = 78px.
        setMeasuredDimension(width, height + AndroidUtilities.dp(4));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (currentMessageObject == null) return;
        boolean out = currentMessageObject.isOutOwner();
        // A text-only bubble shrinks to its widest line plus padding, rounded up; a bubble holding
        // a widget keeps the full width.
        int bubbleWidth = richLayout != null || textLayout == null ? bubbleWidth() : Math.min(bubbleWidth(), (int) Math.ceil(maxLineWidth()) + padding() * 2);
        // Outgoing bubbles hug the right edge and incoming ones the left, each with an 8dp margin.
        float left = out ? getWidth() - AndroidUtilities.dp(8) - bubbleWidth : AndroidUtilities.dp(8);
        bubble.set(left, AndroidUtilities.dp(4), left + bubbleWidth, getHeight() - AndroidUtilities.dp(4));
        bubblePaint.setColor(Theme.getColor(out ? Theme.key_chat_outBubble : Theme.key_chat_inBubble, resourcesProvider));
        float radius = AndroidUtilities.dp(SharedConfig.bubbleRadius);
        canvas.drawRoundRect(bubble, radius, radius, bubblePaint);
        canvas.save();
        // Only the x offset is applied here; the text gets its own 12dp vertical offset below.
        canvas.translate(left + padding(), 0);
        if (textLayout != null) {
            Theme.chat_msgTextPaint.setColor(Theme.getColor(out ? Theme.key_chat_messageTextOut : Theme.key_chat_messageTextIn, resourcesProvider));
            canvas.save();
            canvas.translate(0, AndroidUtilities.dp(12));
            textLayout.draw(canvas);
            canvas.restore();
        }
        canvas.restore();
        // The rich layout is drawn without a translation because setPosition already gave it cell
        // coordinates.
        if (richLayout != null) {
            richLayout.draw(canvas);
        }
        Theme.chat_timePaint.setColor(Theme.getColor(out ? Theme.key_chat_outTimeText : Theme.key_chat_inTimeText, resourcesProvider));
        // The time is right-aligned 10dp inside the bubble, with its baseline 8dp above the
        // bubble's bottom.
        canvas.drawText(time, bubble.right - AndroidUtilities.dp(10) - Theme.chat_timePaint.measureText(time), bubble.bottom - AndroidUtilities.dp(8), Theme.chat_timePaint);
    }

    /**
     * Expects textLayout to be non-null; onDraw calls it only in that case.
     */
    private float maxLineWidth() {
        float max = 0;
        for (int i = 0; i < textLayout.getLineCount(); i++) {
            max = Math.max(max, textLayout.getLineWidth(i));
        }
        return max;
    }

    // The column of text and rich blocks starts inside the bubble's left edge.
    private float columnLeft() {
        boolean out = currentMessageObject != null && currentMessageObject.isOutOwner();
        // Uses the same left-edge rule as onDraw, but with the measured width and the full bubble
        // width.
        return (out ? getMeasuredWidth() - AndroidUtilities.dp(8) - bubbleWidth() : AndroidUtilities.dp(8)) + padding();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // When the rich layout consumes the event, the view's own touch handling is skipped.
        return richLayout != null && richLayout.onTouchEvent(event) || super.onTouchEvent(event);
    }

    @Override
    public boolean onHoverEvent(MotionEvent event) {
        // Hover is forwarded to the rich layout, but its result does not change what this method
        // returns.
        if (richLayout != null) {
            richLayout.onHoverEvent(event);
        }
        return super.onHoverEvent(event);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        attached = true;
        if (richLayout != null) richLayout.onAttachedToWindow();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        attached = false;
        if (richLayout != null) richLayout.onDetachedFromWindow();
    }

    // A long press the widget left to the message: its menu, which copies the message's text.
    public void onWidgetHold() {
        // The haptic feedback fires even when no menu follows.
        performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
        BaseFragment fragment = LaunchActivity.getSafeLastFragment();
        if (fragment == null || richLayout == null) return;
        // The copied text starts with the message text, followed by the text of each rich block,
        // each part trimmed.
        StringBuilder text = new StringBuilder(currentMessageObject.messageText);
        for (RichMessageLayout.RichBlock block : richLayout.blocks) {
            TextSelectionHelper.TextLayoutBlock[] texts = block.getText();
            for (int i = 0; texts != null && i < texts.length; i++) {
                Layout layout = texts[i].getLayout();
                // A newline is added only when something is already there, so an empty message
                // text does not start the result with a blank line.
                text.append(text.length() > 0 ? "\n" : "").append(layout.getText().toString().trim());
            }
        }
        fragment.showDialog(new AlertDialog.Builder(getContext(), resourcesProvider)
                .setItems(new CharSequence[]{LocaleController.getString(R.string.Copy)}, (dialog, which) -> WidgetMedia.copyText(text.toString()))
                .create());
    }
}
