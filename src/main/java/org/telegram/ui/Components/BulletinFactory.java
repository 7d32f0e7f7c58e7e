/*
 * Builds text bulletins: a TextView with themed colours, 15dp text, 16/14dp padding and a rounded
 * background, wrapped in a Bulletin of short duration. The container is the factory's own
 * FrameLayout when it was made from one, otherwise the fragment's overlay container. With neither,
 * the bulletin has no container and show does nothing. The error helpers put the general error
 * title over the given error text and show it at once.
 */
package org.telegram.ui.Components;

import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.util.TypedValue;
import android.widget.FrameLayout;
import android.widget.TextView;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.ApplicationLoader;
import org.telegram.ui.ActionBar.BaseFragment;
import org.telegram.ui.ActionBar.Theme;

// Makes the bulletins of a screen, shown over its navigation layout.
public final class BulletinFactory {

    /**
     * Null for factories built around a container.
     */
    private final BaseFragment fragment;

    private BulletinFactory(BaseFragment fragment) {
        this.fragment = fragment;
    }

    public static BulletinFactory of(BaseFragment fragment) {
        return new BulletinFactory(fragment);
    }

    public Bulletin createCopyBulletin(String message) {
        return createSimpleBulletin(message);
    }

    // The icon's animation is drawn as its placeholder: a small filled circle before the text.
    public Bulletin createSimpleBulletin(int iconRawId, CharSequence text) {
        Bulletin bulletin = createSimpleBulletin(text);
        // A filled 20dp circle in the info text colour.
        ShapeDrawable icon = new ShapeDrawable(new OvalShape());
        icon.setIntrinsicWidth(AndroidUtilities.dp(20));
        icon.setIntrinsicHeight(AndroidUtilities.dp(20));
        icon.getPaint().setColor(Theme.getColor(Theme.key_undo_infoColor));
        // The cast holds because createSimpleBulletin(CharSequence) builds a TextView layout.
        TextView layout = (TextView) bulletin.getLayout();
        layout.setCompoundDrawablesWithIntrinsicBounds(icon, null, null, null);
        layout.setCompoundDrawablePadding(AndroidUtilities.dp(12));
        return bulletin;
    }

    public Bulletin createSimpleBulletin(CharSequence text) {
        // The own container wins; otherwise the fragment's overlay container is used, else null.
        FrameLayout container = ownContainer != null ? ownContainer : fragment != null && fragment.getParentLayout() != null ? fragment.getParentLayout().getOverlayContainerView() : null;
        // Falls back to the application context when there is no fragment or activity.
        TextView layout = new TextView(fragment != null && fragment.getParentActivity() != null ? fragment.getParentActivity() : ApplicationLoader.applicationContext);
        layout.setText(text);
        layout.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
        layout.setTextColor(Theme.getColor(Theme.key_undo_infoColor));
        layout.setPadding(AndroidUtilities.dp(16), AndroidUtilities.dp(14), AndroidUtilities.dp(16), AndroidUtilities.dp(14));
        GradientDrawable background = new GradientDrawable();
        background.setColor(Theme.getColor(Theme.key_undo_background));
        background.setCornerRadius(AndroidUtilities.dp(10));
        layout.setBackground(background);
        return Bulletin.make(container, layout, Bulletin.DURATION_SHORT);
    }

    // The server's error code, under the general error text.
    public Bulletin showForError(String error) {
        // Shown at once; a null error leaves only the title.
        return createSimpleBulletin(org.telegram.messenger.LocaleController.getString(org.telegram.messenger.R.string.ErrorOccurred), error).show();
    }

    // The error on the screen that shows now.
    // The error over the given container, such as a sheet's.
    public static void showError(String error, FrameLayout container, Theme.ResourcesProvider resourcesProvider) {
        of(container, resourcesProvider).showForError(error);
    }

    public static void showError(String error) {
        BaseFragment fragment = org.telegram.ui.LaunchActivity.getSafeLastFragment();
        // Without a fragment on top, nothing is shown.
        if (fragment != null) {
            of(fragment).showForError(error);
        }
    }

    public Bulletin createSimpleBulletin(CharSequence title, CharSequence subtitle) {
        // Joins title and subtitle with a newline into one spannable; a null subtitle gives the
        // title alone.
        return createSimpleBulletin(subtitle == null ? title : new android.text.SpannableStringBuilder(title).append("\n").append(subtitle));
    }

    // The bulletins of whatever screen is on top.
    public static BulletinFactory global() {
        // The fragment may be null; bulletins are then built without a container unless one is
        // set.
        return of(org.telegram.ui.LaunchActivity.getSafeLastFragment());
    }

    private FrameLayout ownContainer;

    // Bulletins shown inside a view of their own, such as a sheet's top container.
    public static BulletinFactory of(FrameLayout container, Theme.ResourcesProvider resourcesProvider) {
        // The fragment is null here, so bulletins use the application context.
        BulletinFactory factory = new BulletinFactory(null);
        factory.ownContainer = container;
        return factory;
    }

    public Bulletin showForError(org.telegram.tgnet.TLRPC.TL_error error) {
        // A null error passes null text on.
        return showForError(error == null ? null : error.text);
    }
}
