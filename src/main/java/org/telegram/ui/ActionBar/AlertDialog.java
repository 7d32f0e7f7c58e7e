package org.telegram.ui.ActionBar;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.ui.Components.LayoutHelper;

// A dialog with a title and a list of choices; a tap on a choice reports its index and closes it.
public class AlertDialog extends Dialog {

    private CharSequence title;
    private CharSequence[] items;
    private DialogInterface.OnClickListener onItemClick;

    public AlertDialog(Context context) {
        super(context);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        LinearLayout layout = new LinearLayout(getContext());
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setBackgroundColor(Theme.getColor(Theme.key_dialogBackground));
        layout.setPadding(0, AndroidUtilities.dp(8), 0, AndroidUtilities.dp(8));
        if (title != null) {
            TextView titleView = row(title, 20);
            titleView.setTypeface(Typeface.DEFAULT_BOLD);
            layout.addView(titleView, LayoutHelper.createLinear(LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT));
        }
        for (int i = 0; items != null && i < items.length; i++) {
            int which = i;
            TextView itemView = row(items[i], 16);
            itemView.setOnClickListener(v -> {
                if (onItemClick != null) {
                    onItemClick.onClick(this, which);
                }
                dismiss();
            });
            layout.addView(itemView, LayoutHelper.createLinear(LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT));
        }
        setContentView(layout);
    }

    private TextView row(CharSequence text, int size) {
        TextView view = new TextView(getContext());
        view.setText(text);
        view.setTextSize(TypedValue.COMPLEX_UNIT_DIP, size);
        view.setTextColor(Theme.getColor(Theme.key_dialogTextBlack));
        view.setPadding(AndroidUtilities.dp(24), AndroidUtilities.dp(12), AndroidUtilities.dp(24), AndroidUtilities.dp(12));
        return view;
    }

    public static class Builder {

        private final AlertDialog dialog;

        public Builder(Context context) {
            dialog = new AlertDialog(context);
        }

        public Builder setTitle(CharSequence title) {
            dialog.title = title;
            return this;
        }

        public Builder setItems(CharSequence[] items, DialogInterface.OnClickListener onClickListener) {
            dialog.items = items;
            dialog.onItemClick = onClickListener;
            return this;
        }

        public AlertDialog create() {
            return dialog;
        }
    }
}
