/*
 * Shows a dialog pinned to the bottom edge of the window. Its one content view sits in
 * containerView, a FrameLayout with a rounded-top background in the palette's white. The
 * constructor builds and configures the window, setCustomView swaps the content, and the padding,
 * colour and navigation-bar setters later change that same container and window. show() adds
 * topBulletinContainer as an extra child and calls WalletPluginFreeze.enterIfWallet before the
 * window appears. dismiss() first asks the delegate, and calls WalletPluginFreeze.leave only after
 * a real dismissal. Builder only wraps the constructors and hands back the one sheet it made.
 */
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
        // All content lives in this FrameLayout; every setter below works on it rather than on the
        // dialog's own decor view.
        containerView = new FrameLayout(context);
        GradientDrawable background = new GradientDrawable();
        float radius = AndroidUtilities.dp(12);
        // Radii come as x,y pairs for top-left, top-right, bottom-right and bottom-left, so only
        // the two top corners are rounded, by 12dp.
        background.setCornerRadii(new float[]{radius, radius, radius, radius, 0, 0, 0, 0});
        background.setColor(Theme.getColor(Theme.key_windowBackgroundWhite));
        containerView.setBackground(background);
        // Full width, and only as tall as its content.
        setContentView(containerView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        Window window = getWindow();
        // Clears the window's own background so that only the container's rounded shape is drawn.
        window.setBackgroundDrawable(null);
        window.setGravity(Gravity.BOTTOM);
        window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // Bottom gravity with a width-filling, wrap-content window pins the sheet to the lower
        // edge, and FLAG_DIM_BEHIND darkens what lies below it.
        window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        if (!needFocus) {
            // The keyboard stays with the screen below.
            window.addFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
        }
    }

    public void setCustomView(View view) {
        // Removes every child, including the bulletin container if show() had added it; show()
        // puts that container back only when it has no parent.
        containerView.removeAllViews();
        containerView.addView(view);
    }

    protected Theme.ResourcesProvider resourcesProvider;

    public BottomSheet(Context context, boolean needFocus, Theme.ResourcesProvider resourcesProvider) {
        // The provider is set after the two-argument constructor has run, so the background colour
        // chosen there still comes from the built-in palette, not from this provider.
        this(context, needFocus);
        this.resourcesProvider = resourcesProvider;
    }

    // A content taller than the window scrolls inside the sheet.
    public void setAllowNestedScroll(boolean allow) {
        // Wraps only a single child that is not yet a ScrollView, so a second call does nothing.
        // After show() the bulletin container is a second child and the wrap no longer happens, so
        // call this before show().
        if (allow && containerView.getChildCount() == 1 && !(containerView.getChildAt(0) instanceof android.widget.ScrollView)) {
            View content = containerView.getChildAt(0);
            containerView.removeView(content);
            android.widget.ScrollView scrollView = new android.widget.ScrollView(getContext());
            scrollView.addView(content);
            containerView.addView(scrollView);
        }
    }

    // The navigation bar takes the sheet's colour while it shows.
    public void fixNavigationBar() {
        // Uses the provider's white when a provider was given, unlike the constructor's background
        // colour.
        fixNavigationBar(Theme.getColor(Theme.key_windowBackgroundWhite, resourcesProvider));
    }

    public void fixNavigationBar(int color) {
        // The colour is kept in navBarColor as well as applied to the window.
        navBarColor = color;
        getWindow().setNavigationBarColor(color);
    }

    // Builds a sheet around a custom view.
    public static class Builder {
        private final BottomSheet sheet;

        public Builder(Context context, boolean needFocus, Theme.ResourcesProvider resourcesProvider) {
            sheet = new BottomSheet(context, needFocus, resourcesProvider);
        }

        // backgroundColor: the sheet's colour.
        public Builder(Context context, boolean needFocus, Theme.ResourcesProvider resourcesProvider, int backgroundColor) {
            this(context, needFocus, resourcesProvider);
            // The constructor's background is a GradientDrawable, so this recolours it in place
            // and keeps the rounded top corners.
            if (sheet.containerView.getBackground() instanceof GradientDrawable) {
                ((GradientDrawable) sheet.containerView.getBackground()).setColor(backgroundColor);
            }
        }

        public Builder setCustomView(View view) {
            sheet.setCustomView(view);
            return this;
        }

        public BottomSheet create() {
            // Returns the same sheet on every call, and does not show it.
            return sheet;
        }
    }

    // With it the sheet's own view reaches under the navigation bar.
    public boolean occupyNavigationBar;
    public boolean useBackgroundTopPadding = true;
    protected int behindKeyboardColorKey = -1;
    protected int navBarColor;
    // Bulletins over the sheet's content.
    public FrameLayout topBulletinContainer;
    {
        // Instance initializers run after Dialog's constructor, so getContext() is already set
        // here; the container is not attached until show().
        topBulletinContainer = new FrameLayout(getContext());
    }

    public void setApplyTopPadding(boolean value) {
        // 8dp when on and 0 when off; the other three paddings stay as they are.
        containerView.setPadding(containerView.getPaddingLeft(), value ? AndroidUtilities.dp(8) : 0, containerView.getPaddingRight(), containerView.getPaddingBottom());
    }

    public void setApplyBottomPadding(boolean value) {
        containerView.setPadding(containerView.getPaddingLeft(), containerView.getPaddingTop(), containerView.getPaddingRight(), value ? AndroidUtilities.dp(8) : 0);
    }

    public void setOverlayNavBarColor(int color) {
        // Does the same as fixNavigationBar(int): keeps the colour in navBarColor and applies it
        // to the window.
        navBarColor = color;
        getWindow().setNavigationBarColor(color);
    }

    public void setBackgroundColor(int color) {
        // Changes only the fill; the corner radii stay as they are.
        if (containerView.getBackground() instanceof GradientDrawable) {
            ((GradientDrawable) containerView.getBackground()).setColor(color);
        }
    }

    public int getThemedColor(int key) {
        // Resolves through this sheet's provider, or through the built-in palette when the
        // provider is null.
        return Theme.getColor(key, resourcesProvider);
    }

    protected void onThemeColorsChanged() {
    }

    @Override
    public void show() {
        // The parent check keeps repeated show() calls from adding the container twice, which
        // FrameLayout would reject with an exception.
        if (topBulletinContainer.getParent() == null) {
            containerView.addView(topBulletinContainer, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.TOP));
        }
        org.telegram.ui.Wallet.WalletPluginFreeze.enterIfWallet(this);
        super.show();
    }

    // The screen the sheet belongs to while it stands in for a screen of its own; none here.
    public BaseFragment attachedFragment;

    // Whether the sheet's view is on screen.
    public boolean isShown() {
        // True only while the container and all of its ancestors are visible and attached to a
        // window.
        return containerView.isShown();
    }

    // Asked before the sheet closes: a sheet busy with its work stays.
    public static class BottomSheetDelegate {
        public boolean canDismiss() {
            // The default lets the sheet close; a subclass returns false to keep it open.
            return true;
        }
    }

    private BottomSheetDelegate delegate;

    public void setDelegate(BottomSheetDelegate delegate) {
        this.delegate = delegate;
    }

    public void setCanDismissWithTouchOutside(boolean value) {
        // Forwards to Dialog's own touch-outside cancel setting.
        setCanceledOnTouchOutside(value);
    }

    @Override
    public void dismiss() {
        // When the delegate refuses, nothing happens: the sheet stays open and
        // WalletPluginFreeze.leave is not called.
        if (delegate != null && !delegate.canDismiss()) return;
        super.dismiss();
        org.telegram.ui.Wallet.WalletPluginFreeze.leave(this);
    }
}
