/*
 * Keeps at most one floating avatar window for the current group call, held in a static instance.
 * updateVisibility checks the call service, the call screen, system picture-in-picture and the
 * overlay permission to decide whether the bubble should exist. It creates or removes the bubble
 * on a change and otherwise only refreshes the speaking state. The constructor adds a 96dp avatar
 * window near the right edge, a third of the way down, and remove takes it out again.
 */
package org.telegram.ui.Components;

import android.content.Context;
import android.graphics.PixelFormat;
import android.os.Build;
import android.view.Gravity;
import android.view.WindowManager;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.ApplicationLoader;
import org.telegram.messenger.AccountInstance;
import org.telegram.messenger.FileLog;
import org.telegram.messenger.voip.VoIPService;
import org.telegram.ui.GroupCallActivity;
import org.telegram.ui.LaunchActivity;
import org.telegram.ui.Components.voip.CallPipAvatarView;
import org.telegram.ui.Components.voip.GroupCallPipContent;
import org.telegram.utils.pip.PipEnvironment;

// The bubble of an ongoing group call over other apps while its screen is closed: the chat's
// avatar, lit while someone speaks; a tap opens the call screen. It needs the overlay permission.
public class GroupCallPip {

    private static GroupCallPip instance;

    private final WindowManager windowManager;
    private final CallPipAvatarView avatarView;

    public static GroupCallPip getInstance() {
        return instance;
    }

    public boolean isOverlay() {
        return true;
    }

    public static void updateVisibility(Context context) {
        VoIPService service = VoIPService.getSharedInstance();
        // The bubble stays hidden while hanging up, for RTMP streams, while the call screen is
        // open, while the call is in system picture-in-picture, and without the overlay
        // permission. A group call whose call object is still null passes the stream check.
        boolean visible = service != null && service.groupCall != null && !service.isHangingUp()
            && (service.groupCall.call == null || !service.groupCall.call.rtmp_stream)
            && !GroupCallActivity.groupCallUiVisible && !GroupCallPipContent.isInSystemPip()
            && PipEnvironment.canDrawOverlays(ApplicationLoader.applicationContext);
        // When neither showing nor hiding is needed, an existing bubble is lit when at least one
        // peer is speaking.
        if (visible == (instance != null)) {
            if (instance != null) {
                instance.avatarView.setSpeaking(service.groupCall.currentSpeakingPeers.size() > 0, 0.5f);
            }
            return;
        }
        if (visible) {
            instance = new GroupCallPip(service);
        } else {
            // remove logs and swallows any failure, and the instance is dropped either way.
            instance.remove();
            instance = null;
        }
        // Called only when the bubble appears or goes, not on speaking updates.
        GroupCallPipContent.onBubbleChanged();
    }

    private GroupCallPip(VoIPService service) {
        Context context = ApplicationLoader.applicationContext;
        windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        avatarView = new CallPipAvatarView(context);
        avatarView.setPeer(service.getAccount(), service.getChat());
        avatarView.setOnClickListener(v -> {
            // Opens the call screen only when a LaunchActivity exists; otherwise a tap does
            // nothing.
            if (LaunchActivity.instance != null) {
                GroupCallActivity.create(LaunchActivity.instance, AccountInstance.getInstance(service.getAccount()), null, null, false, null);
            }
        });
        WindowManager.LayoutParams params = new WindowManager.LayoutParams();
        params.width = params.height = AndroidUtilities.dp(96);
        params.gravity = Gravity.TOP | Gravity.LEFT;
        // Places the bubble so its right side meets the screen's right edge. E.g. 1080 px wide at
        // density 3: 1080 - 288 = 792.
        params.x = AndroidUtilities.displaySize.x - params.width;
        params.y = AndroidUtilities.displaySize.y / 3;
        params.format = PixelFormat.TRANSLUCENT;
        // API 26 and later need TYPE_APPLICATION_OVERLAY for a window over other apps; older
        // systems use TYPE_PHONE.
        params.type = Build.VERSION.SDK_INT >= 26 ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY : WindowManager.LayoutParams.TYPE_PHONE;
        // Not focusable, so key input goes on to the app underneath, while taps on the bubble
        // still reach it.
        params.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
        // A failed addView is only logged. The instance still exists afterwards and counts as
        // shown.
        try {
            windowManager.addView(avatarView, params);
        } catch (Exception e) {
            FileLog.e(e);
        }
    }

    private void remove() {
        try {
            // Takes the window away at once, before this method returns.
            windowManager.removeViewImmediate(avatarView);
        } catch (Exception e) {
            FileLog.e(e);
        }
    }
}
