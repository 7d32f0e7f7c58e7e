package org.telegram.ui.Components;

import android.content.Context;
import android.widget.FrameLayout;

// Pages shown side by side.
public class ViewPagerFixed extends FrameLayout {

    public ViewPagerFixed(Context context) {
        super(context);
    }
}
