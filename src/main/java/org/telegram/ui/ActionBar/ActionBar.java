package org.telegram.ui.ActionBar;

import android.content.Context;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.LocaleController;
import org.telegram.messenger.R;
import org.telegram.ui.Components.LayoutHelper;

public class ActionBar extends FrameLayout {

    private final TextView titleTextView;
    private TextView backButton;
    private ActionBarMenuOnItemClick actionBarMenuOnItemClick;

    public static class ActionBarMenuOnItemClick {
        public void onItemClick(int id) {
        }
    }

    public ActionBar(Context context) {
        super(context);
        setBackgroundColor(Theme.getColor(Theme.key_actionBarDefault));
        titleTextView = new TextView(context);
        titleTextView.setTextColor(Theme.getColor(Theme.key_actionBarDefaultTitle));
        titleTextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20);
        titleTextView.setSingleLine(true);
        addView(titleTextView, LayoutHelper.createFrame(LayoutHelper.WRAP_CONTENT, LayoutHelper.WRAP_CONTENT, Gravity.CENTER_VERTICAL | Gravity.LEFT, 18, 0, 0, 0));
    }

    public static int getCurrentActionBarHeight() {
        return AndroidUtilities.dp(56);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(getCurrentActionBarHeight(), MeasureSpec.EXACTLY));
    }

    public void setTitle(CharSequence value) {
        titleTextView.setText(value);
    }

    public TextView getTitleTextView() {
        return titleTextView;
    }

    // The back button shows the image and its word; a tap reports item -1.
    public void setBackButtonImage(int resource) {
        if (backButton == null) {
            backButton = new TextView(getContext());
            backButton.setText(LocaleController.getString(R.string.Back));
            backButton.setTextColor(Theme.getColor(Theme.key_actionBarDefaultTitle));
            backButton.setGravity(Gravity.CENTER_VERTICAL);
            backButton.setCompoundDrawablePadding(AndroidUtilities.dp(4));
            backButton.setPadding(AndroidUtilities.dp(12), 0, AndroidUtilities.dp(12), 0);
            backButton.setOnClickListener(v -> {
                if (actionBarMenuOnItemClick != null) {
                    actionBarMenuOnItemClick.onItemClick(-1);
                }
            });
            addView(backButton, LayoutHelper.createFrame(LayoutHelper.WRAP_CONTENT, LayoutHelper.MATCH_PARENT, Gravity.LEFT));
            ((LayoutParams) titleTextView.getLayoutParams()).leftMargin = AndroidUtilities.dp(96);
        }
        backButton.setCompoundDrawablesWithIntrinsicBounds(resource, 0, 0, 0);
    }

    public void setActionBarMenuOnItemClick(ActionBarMenuOnItemClick listener) {
        actionBarMenuOnItemClick = listener;
    }

    private boolean allowOverlayTitle;

    public void setAllowOverlayTitle(boolean value) {
        allowOverlayTitle = value;
    }

    // The bar lifts over the list once the list is scrolled away from its top.
    public void setAdaptiveBackground(android.view.View listView) {
        if (listView instanceof androidx.recyclerview.widget.RecyclerView) {
            ((androidx.recyclerview.widget.RecyclerView) listView).addOnScrollListener(new androidx.recyclerview.widget.RecyclerView.OnScrollListener() {
                @Override
                public void onScrolled(androidx.recyclerview.widget.RecyclerView recyclerView, int dx, int dy) {
                    setElevation(recyclerView.canScrollVertically(-1) ? AndroidUtilities.dp(2) : 0);
                }
            });
        }
    }
}
