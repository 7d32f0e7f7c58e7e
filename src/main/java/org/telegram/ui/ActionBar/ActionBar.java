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

        // False keeps the bar's menus from opening.
        public boolean canOpenMenu() {
            return true;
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
        super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(getCurrentActionBarHeight() + extraHeight, MeasureSpec.EXACTLY));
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

    // False: the fragment places the bar itself instead of the navigation layout's container.
    public boolean addToContainer = true;
    public boolean doNotDrawCenterGlass;
    private int extraHeight;
    private org.telegram.ui.Components.blur3.drawable.BlurredBackgroundDrawable glassBack, glassCenter;

    public void setAddToContainer(boolean value) {
        addToContainer = value;
    }

    public void setExtraHeight(int value) {
        extraHeight = value;
        requestLayout();
    }

    public void setCenterTitleAndGlass(boolean value) {
        LayoutParams params = (LayoutParams) titleTextView.getLayoutParams();
        params.gravity = (value ? Gravity.CENTER_HORIZONTAL : Gravity.LEFT) | Gravity.CENTER_VERTICAL;
        if (value) {
            params.leftMargin = 0;
        }
        titleTextView.setLayoutParams(params);
    }

    // Glass drawn under the back button and, unless doNotDrawCenterGlass, under the title.
    public void setupGlass(org.telegram.ui.Components.blur3.BlurredBackgroundDrawableViewFactory factory, org.telegram.ui.Components.blur3.drawable.color.BlurredBackgroundColorProvider colorProvider) {
        glassBack = factory.create(this).setColorProvider(colorProvider).setRadius(AndroidUtilities.dp(23)).setPadding(AndroidUtilities.dp(6));
        glassCenter = factory.create(this).setColorProvider(colorProvider).setRadius(AndroidUtilities.dp(23)).setPadding(AndroidUtilities.dp(6));
        setBackground(null);
        setWillNotDraw(false);
    }

    @Override
    protected void dispatchDraw(android.graphics.Canvas canvas) {
        int pad = AndroidUtilities.dp(6);
        if (glassBack != null && backButton != null) {
            glassBack.setBounds(backButton.getLeft() - pad, backButton.getTop() + pad, backButton.getRight() + pad, backButton.getBottom() - pad);
            glassBack.draw(canvas);
        }
        if (glassCenter != null && !doNotDrawCenterGlass && titleTextView.getWidth() > 0) {
            glassCenter.setBounds(titleTextView.getLeft() - AndroidUtilities.dp(18), titleTextView.getTop() - pad * 2, titleTextView.getRight() + AndroidUtilities.dp(18), titleTextView.getBottom() + pad * 2);
            glassCenter.draw(canvas);
        }
        super.dispatchDraw(canvas);
    }

    private ActionBarMenu menu;

    // The bar's items on its right, made on first use; a tap on an item reports its id.
    public ActionBarMenu createMenu() {
        if (menu == null) {
            menu = new ActionBarMenu(getContext());
            menu.setOnItemClick(id -> {
                if (actionBarMenuOnItemClick != null) actionBarMenuOnItemClick.onItemClick(id);
            });
            addView(menu, LayoutHelper.createFrame(LayoutHelper.WRAP_CONTENT, LayoutHelper.MATCH_PARENT, Gravity.RIGHT | Gravity.TOP));
        }
        return menu;
    }

    // The second title that takes over in title transitions; this bar has one title only.
    public TextView getTitleTextView2() {
        return null;
    }

    // Whether the bar casts its shadow on the content under it.
    public void setCastShadows(boolean value) {
        setElevation(value ? AndroidUtilities.dp(2) : 0);
    }
}
