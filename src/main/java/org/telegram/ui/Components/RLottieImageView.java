package org.telegram.ui.Components;

import android.content.Context;
import android.widget.ImageView;

// An image view that can show a Lottie animation.
public class RLottieImageView extends ImageView {

    public RLottieImageView(Context context) {
        super(context);
    }

    public void setAnimation(RLottieDrawable drawable) {
        setImageDrawable(drawable);
    }
}
