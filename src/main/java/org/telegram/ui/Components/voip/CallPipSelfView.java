package org.telegram.ui.Components.voip;

import android.content.Context;
import android.view.Gravity;
import android.widget.FrameLayout;

import org.telegram.messenger.voip.VoIPService;
import org.telegram.ui.Components.LayoutHelper;

// The own camera's preview in a corner of a call's picture-in-picture window, shown while the
// call sends video; a call without the camera shows none.
public class CallPipSelfView extends FrameLayout {

    public final VoIPTextureView preview;
    public boolean started;

    public CallPipSelfView(Context context) {
        super(context);
        preview = new VoIPTextureView(context, true, false, true, false);
        addView(preview, LayoutHelper.createFrame(64, 86, Gravity.RIGHT | Gravity.BOTTOM, 0, 0, 6, 6));
        setVisibility(GONE);
    }

    public void start() {
        started = true;
        update();
    }

    public void stop() {
        started = false;
        setVisibility(GONE);
    }

    public void update() {
        VoIPService service = VoIPService.getSharedInstance();
        setVisibility(started && service != null && service.isVideoEnabled() ? VISIBLE : GONE);
    }
}
