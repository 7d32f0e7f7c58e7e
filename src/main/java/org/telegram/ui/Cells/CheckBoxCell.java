/*
 * Shows one selectable user or chat as a row of fixed height. setUserOrChat fills the avatar and
 * name and records the check and divider state. onDraw then paints the check box and divider on
 * the row itself, not through a child view. The checked flag lives only here, so isChecked reports
 * whatever setUserOrChat or setChecked last stored.
 */
package org.telegram.ui.Cells;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.UserObject;
import org.telegram.tgnet.TLObject;
import org.telegram.tgnet.TLRPC;
import org.telegram.ui.ActionBar.Theme;
import org.telegram.ui.Components.AvatarDrawable;
import org.telegram.ui.Components.BackupImageView;
import org.telegram.ui.Components.LayoutHelper;

// A row with a check box: a user's or a chat's avatar and name beside it.
public class CheckBoxCell extends FrameLayout {

    public static final int TYPE_CHECK_BOX_USER = 5;

    private final Theme.ResourcesProvider resourcesProvider;
    private final BackupImageView avatarView;
    private final AvatarDrawable avatarDrawable = new AvatarDrawable();
    private final TextView textView;
    private final Paint boxPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint checkPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF box = new RectF();
    private boolean checked;
    private boolean needDivider;

    public CheckBoxCell(Context context, int type, Theme.ResourcesProvider resourcesProvider) {
        super(context);
        this.resourcesProvider = resourcesProvider;
        // A FrameLayout skips its own onDraw unless this is cleared, and neither the box nor the
        // divider would appear.
        setWillNotDraw(false);
        avatarView = new BackupImageView(context);
        avatarView.setRoundRadius(AndroidUtilities.dp(18));
        addView(avatarView, LayoutHelper.createFrame(36, 36, Gravity.LEFT | Gravity.CENTER_VERTICAL, 58, 0, 0, 0));
        textView = new TextView(context);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
        textView.setTextColor(Theme.getColor(Theme.key_windowBackgroundWhiteBlackText, resourcesProvider));
        textView.setSingleLine(true);
        textView.setEllipsize(TextUtils.TruncateAt.END);
        addView(textView, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT, Gravity.LEFT | Gravity.CENTER_VERTICAL, 106, 0, 16, 0));
        checkPaint.setStyle(Paint.Style.STROKE);
        checkPaint.setStrokeWidth(AndroidUtilities.dp(2));
        checkPaint.setColor(0xffffffff);
    }

    public void setUserOrChat(TLObject object, boolean checked, boolean divider) {
        avatarDrawable.setInfo(0, object);
        avatarView.setForUserOrChat(object, avatarDrawable);
        // A user shows UserObject's name for it, a chat shows its title, and any other object gets
        // an empty name.
        textView.setText(object instanceof TLRPC.User ? UserObject.getUserName((TLRPC.User) object) : object instanceof TLRPC.Chat ? ((TLRPC.Chat) object).title : "");
        needDivider = divider;
        // Applies the check state without animation; setChecked also invalidates, so the new
        // divider flag is drawn on the same pass.
        setChecked(checked, false);
    }

    /**
     * Stores the state and invalidates; onDraw paints the box from the stored flag on the next
     * frame.
     */
    public void setChecked(boolean checked, boolean animated) {
        this.checked = checked;
        invalidate();
    }

    public boolean isChecked() {
        return checked;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The row is always dp(50) tall, plus one pixel when a divider is wanted; onDraw puts the
        // divider on that last pixel row (getHeight() - 1), so it does not eat into the 50.
        super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(AndroidUtilities.dp(50) + (needDivider ? 1 : 0), MeasureSpec.EXACTLY));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The box: filled with a check mark when checked, an outline when not.
        float size = AndroidUtilities.dp(20), cy = AndroidUtilities.dp(25);
        // The box is size square with its left edge at dp(22); cy is dp(25), half of the dp(50)
        // row, so the box sits centred vertically.
        box.set(AndroidUtilities.dp(22), cy - size / 2, AndroidUtilities.dp(22) + size, cy + size / 2);
        boxPaint.setStyle(checked ? Paint.Style.FILL : Paint.Style.STROKE);
        boxPaint.setStrokeWidth(AndroidUtilities.dp(2));
        boxPaint.setColor(Theme.getColor(checked ? Theme.key_windowBackgroundChecked : Theme.key_windowBackgroundWhiteGrayIcon, resourcesProvider));
        canvas.drawRoundRect(box, AndroidUtilities.dp(4), AndroidUtilities.dp(4), boxPaint);
        if (checked) {
            // The check mark is two strokes through points given as fractions of size. With size
            // 20 the points sit 4.4, 8.4 and 15.6 from the box's left, at cy, cy + 4 and cy - 4: a
            // short stroke down, then a long one up.
            canvas.drawLine(box.left + size * 0.22f, cy, box.left + size * 0.42f, cy + size * 0.2f, checkPaint);
            canvas.drawLine(box.left + size * 0.42f, cy + size * 0.2f, box.left + size * 0.78f, cy - size * 0.2f, checkPaint);
        }
        if (needDivider) {
            // The divider starts at dp(106), the same 106 given for the name's frame, so it runs
            // under the text but not under the box or the avatar.
            canvas.drawLine(AndroidUtilities.dp(106), getHeight() - 1, getWidth(), getHeight() - 1, Theme.dividerPaint);
        }
    }
}
