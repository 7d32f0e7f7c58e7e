/*
 * Stacks two full-size children, a plain background view and a WebRTC TextureViewRenderer. They
 * are added in that order, so the renderer draws on top of the background.
 */
package org.telegram.ui.Components.voip;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;

import org.telegram.ui.Components.LayoutHelper;
import org.webrtc.TextureViewRenderer;

// A call video: the renderer over a dark background.
public class VoIPTextureView extends FrameLayout {

    public static final int SCALE_TYPE_FILL = 0;
    public static final int SCALE_TYPE_FIT = 1;

    public final TextureViewRenderer renderer;
    public final View backgroundView;
    /**
     * Not set here, so it starts at 0, SCALE_TYPE_FILL.
     */
    public int scaleType;

    public VoIPTextureView(Context context, boolean isCamera, boolean applyRotation, boolean applyRoundRadius, boolean blurBackground) {
        super(context);
        backgroundView = new View(context);
        // An opaque colour (alpha ff) that sits behind the renderer across the whole view.
        backgroundView.setBackgroundColor(0xff1b1f23);
        addView(backgroundView, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.MATCH_PARENT));
        renderer = new TextureViewRenderer(context);
        addView(renderer, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.MATCH_PARENT));
    }
}
