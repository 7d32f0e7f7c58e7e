/*
 * A settings row of text and a switch, laid out horizontally with the text taking the spare width.
 * setTextAndCheck sets the row up without animation and decides whether it is a master switch.
 * setChecked later flips the switch with animation and, for a master switch, recolours the
 * background to match. The check state lives in the Switch, not in this class.
 */
package org.telegram.ui.Cells;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.ui.ActionBar.Theme;
import org.telegram.ui.Components.LayoutHelper;
import org.telegram.ui.Components.Switch;

// A row with a switch. As a master switch it colours the whole row by its state.
public class TextCheckCell extends LinearLayout {

    private final Theme.ResourcesProvider resourcesProvider;
    private final TextView textView;
    private final Switch checkBox;
    private boolean needDivider;
    private boolean colorByState;

    public TextCheckCell(Context context, Theme.ResourcesProvider resourcesProvider) {
        super(context);
        this.resourcesProvider = resourcesProvider;
        setGravity(Gravity.CENTER_VERTICAL);
        setMinimumHeight(AndroidUtilities.dp(50));
        setPadding(AndroidUtilities.dp(21), AndroidUtilities.dp(8), AndroidUtilities.dp(22), AndroidUtilities.dp(8));
        // Lets this LinearLayout run onDraw, which paints the divider.
        setWillNotDraw(false);

        textView = new TextView(context);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
        // Width 0 with weight 1 gives the text all the width the switch leaves.
        addView(textView, LayoutHelper.createLinear(0, LayoutHelper.WRAP_CONTENT, 1f));

        checkBox = new Switch(context, resourcesProvider);
        addView(checkBox, LayoutHelper.createLinear(LayoutHelper.WRAP_CONTENT, LayoutHelper.WRAP_CONTENT));
    }

    public void setTextAndCheck(CharSequence text, boolean checked, boolean divider, boolean colorByState) {
        textView.setText(text);
        // false means no animation here, unlike setChecked, which passes true.
        checkBox.setChecked(checked, false);
        needDivider = divider;
        this.colorByState = colorByState;
        textView.setTypeface(colorByState ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);
        textView.setTextColor(Theme.getColor(colorByState ? Theme.key_windowBackgroundCheckText : Theme.key_windowBackgroundWhiteBlackText, resourcesProvider));
        // A master row's background shows its state; an ordinary row gets no background, so the
        // parent's shows through.
        if (colorByState) {
            setBackgroundColor(Theme.getColor(checked ? Theme.key_windowBackgroundChecked : Theme.key_windowBackgroundUnchecked, resourcesProvider));
        } else {
            setBackground(null);
        }
        invalidate();
    }

    public void setChecked(boolean checked) {
        checkBox.setChecked(checked, true);
        // Relies on the colorByState stored by the last setTextAndCheck; an ordinary row keeps its
        // empty background.
        if (colorByState) {
            setBackgroundColor(Theme.getColor(checked ? Theme.key_windowBackgroundChecked : Theme.key_windowBackgroundUnchecked, resourcesProvider));
        }
    }

    public boolean isChecked() {
        return checkBox.isChecked();
    }

    public TextView getTextView() {
        return textView;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (needDivider) {
            canvas.drawLine(AndroidUtilities.dp(21), getHeight() - 1, getWidth(), getHeight() - 1, Theme.dividerPaint);
        }
    }
}
