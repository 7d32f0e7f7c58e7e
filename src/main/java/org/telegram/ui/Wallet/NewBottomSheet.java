package org.telegram.ui.Wallet;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import org.telegram.ui.ActionBar.ActionBar;
import org.telegram.ui.ActionBar.BottomSheet;
import org.telegram.ui.ActionBar.Theme;
import org.telegram.ui.Components.LayoutHelper;

// A sheet with a title bar over a content view. The wallet's transaction sheets use it: a single
// page or a pager of transactions, with the sheet background drawn by the sheet or by the pages.
public class NewBottomSheet extends BottomSheet {

    public final ActionBar actionBar;
    // The holder of the content under the title.
    protected final FrameLayout recyclerListView;
    protected final Drawable shadowDrawable;
    private final View.OnLayoutChangeListener sheetTopListener = (v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> onSheetTop(top);

    public NewBottomSheet(Context context, View content, Theme.ResourcesProvider resourcesProvider) {
        super(context, false, resourcesProvider);
        shadowDrawable = new ColorDrawable(getSheetBackgroundColor());
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        actionBar = new ActionBar(context);
        actionBar.setBackgroundColor(0);
        actionBar.getTitleTextView().setTextColor(Theme.getColor(Theme.key_windowBackgroundWhiteBlackText, resourcesProvider));
        layout.addView(actionBar, LayoutHelper.createLinear(LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT));
        recyclerListView = new FrameLayout(context);
        recyclerListView.addView(content, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT));
        layout.addView(recyclerListView, LayoutHelper.createLinear(LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT));
        setCustomView(layout);
    }

    protected boolean shouldDrawBackground() {
        return true;
    }

    // Called with the sheet's top edge in the container.
    protected void onSheetTop(float top) {
    }

    public int getSheetBackgroundColor() {
        return getThemedColor(Theme.key_windowBackgroundWhite);
    }

    // A sheet with text input takes the keyboard's focus.
    public void setFocusable(boolean focusable) {
        if (focusable) {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
        } else {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
        }
    }

    public void setOnDismissListener(Runnable onDismiss) {
        setOnDismissListener(d -> onDismiss.run());
    }

    @Override
    public void show() {
        if (shouldDrawBackground()) {
            setBackgroundColor(getSheetBackgroundColor());
        } else {
            containerView.setBackground(null);
        }
        super.show();
        containerView.removeOnLayoutChangeListener(sheetTopListener);
        containerView.addOnLayoutChangeListener(sheetTopListener);
    }

    // The view that menus of the sheet open in.
    public android.view.ViewGroup getContainer() {
        return containerView;
    }
}
