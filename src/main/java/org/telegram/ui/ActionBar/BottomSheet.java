package org.telegram.ui.ActionBar;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;

import org.telegram.messenger.AndroidUtilities;

// A sheet at the bottom of the window, over the dimmed screen, that holds one custom view.
public class BottomSheet extends Dialog {

    protected final FrameLayout containerView;

    public BottomSheet(Context context, boolean needFocus) {
        super(context);
        containerView = new FrameLayout(context);
        GradientDrawable background = new GradientDrawable();
        float radius = AndroidUtilities.dp(12);
        background.setCornerRadii(new float[]{radius, radius, radius, radius, 0, 0, 0, 0});
        background.setColor(Theme.getColor(Theme.key_windowBackgroundWhite));
        containerView.setBackground(background);
        setContentView(containerView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        Window window = getWindow();
        window.setBackgroundDrawable(null);
        window.setGravity(Gravity.BOTTOM);
        window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        if (!needFocus) {
            // The keyboard stays with the screen below.
            window.addFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
        }
    }

    public void setCustomView(View view) {
        containerView.removeAllViews();
        containerView.addView(view);
    }
}
