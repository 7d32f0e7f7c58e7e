/*
 * One option of a single-choice list. setTextAndCheck sets the text, the chosen state and the
 * divider, and onDraw paints the round mark near the right edge plus the divider. The flag covers
 * only this row; nothing here unchecks the other rows.
 */
package org.telegram.ui.Cells;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.ui.ActionBar.Theme;
import org.telegram.ui.Components.LayoutHelper;

// A row of a single choice: its text and a round mark, filled when chosen.
public class RadioCell extends FrameLayout {

    private final Theme.ResourcesProvider resourcesProvider;
    private final TextView textView;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private boolean checked;
    private boolean needDivider;

    public RadioCell(Context context, Theme.ResourcesProvider resourcesProvider) {
        super(context);
        this.resourcesProvider = resourcesProvider;
        setWillNotDraw(false);
        textView = new TextView(context);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
        textView.setTextColor(Theme.getColor(Theme.key_windowBackgroundWhiteBlackText, resourcesProvider));
        // The 60 on the text's right side leaves room for the mark drawn over the cell; the top
        // and bottom margins of 14 give the row its height.
        addView(textView, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT, Gravity.CENTER_VERTICAL, 21, 14, 60, 14));
        paint.setStrokeWidth(AndroidUtilities.dp(2));
    }

    public void setTextAndCheck(CharSequence text, boolean checked, boolean divider) {
        textView.setText(text);
        this.checked = checked;
        needDivider = divider;
        invalidate();
    }

    public boolean isChecked() {
        return checked;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The mark's centre is dp(32) in from the right edge, halfway down the row.
        float cx = getWidth() - AndroidUtilities.dp(32), cy = getHeight() / 2f;
        paint.setColor(Theme.getColor(checked ? Theme.key_radioBackgroundChecked : Theme.key_radioBackground, resourcesProvider));
        // The style is reset on every draw because a checked row leaves the paint on FILL after
        // drawing its inner dot.
        paint.setStyle(Paint.Style.STROKE);
        // An outline ring of radius dp(9) is always drawn. A filled dot of radius dp(5) is added
        // inside only when checked, and both use the checked or unchecked colour.
        canvas.drawCircle(cx, cy, AndroidUtilities.dp(9), paint);
        if (checked) {
            paint.setStyle(Paint.Style.FILL);
            canvas.drawCircle(cx, cy, AndroidUtilities.dp(5), paint);
        }
        if (needDivider) {
            canvas.drawLine(AndroidUtilities.dp(21), getHeight() - 1, getWidth(), getHeight() - 1, Theme.dividerPaint);
        }
    }
}
