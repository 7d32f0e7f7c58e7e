package org.telegram.ui.ActionBar;

import android.graphics.RectF;
import android.view.View;

import androidx.annotation.Nullable;

import org.telegram.ui.Components.blur3.drawable.BlurredBackgroundDrawable;
import org.telegram.ui.Components.blur3.drawable.color.BlurredBackgroundColorProvider;

// What a SimpleActionBarMenuOverlay opens its menu from: a bar with menu buttons and their glass.
public interface MenuOverlayHost {

    int getButtonsGlassBackgroundColor();

    BlurredBackgroundColorProvider getMenuGlassColorProvider();

    BlurredBackgroundColorProvider getButtonsGlassColorProvider();

    boolean hasMenuGlassStroke();

    void setMenuGlassFrostedProgress(float progress);

    // The glass drawn under the open menu; null for a flat fill.
    BlurredBackgroundDrawable createMenuGlass(View view);

    void setMenuOverlay(@Nullable SimpleActionBarMenuOverlay overlay, @Nullable ActionBarMenuItem menuItem);

    Theme.ResourcesProvider getMenuResourcesProvider();

    @Nullable
    SimpleActionBarMenuOverlay getOpenMenuOverlay();

    View getMenuView();

    // The rect, in getMenuHostView()'s coordinates, the menu grows out of; true when it is the
    // menu's glass pill.
    boolean getMenuItemGlassRect(@Nullable ActionBarMenuItem item, RectF out);

    // True when the pill lies below the menu, which then grows upward.
    default boolean isMenuFromPillBelow() {
        return false;
    }

    // How far above the anchor the menu may start.
    default int getMenuRise() {
        return 0;
    }

    default View getMenuHostView() {
        return (View) this;
    }
}
