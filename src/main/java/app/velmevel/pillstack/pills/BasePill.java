package app.velmevel.pillstack.pills;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.widget.FrameLayout;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.ui.ActionBar.Theme;

// A pill of the pill stack: a rounded capsule in the theme's colours that a subclass fills.
public abstract class BasePill extends FrameLayout {

    protected final Theme.ResourcesProvider resourcesProvider;

    public BasePill(Context context, Theme.ResourcesProvider resourcesProvider) {
        super(context);
        this.resourcesProvider = resourcesProvider;
        GradientDrawable background = new GradientDrawable();
        background.setCornerRadius(AndroidUtilities.dp(16));
        background.setColor(Theme.getColor(Theme.key_windowBackgroundWhite, resourcesProvider));
        setBackground(background);
        setMinimumHeight(AndroidUtilities.dp(32));
    }
}
