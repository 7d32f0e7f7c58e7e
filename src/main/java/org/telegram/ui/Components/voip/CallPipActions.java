package org.telegram.ui.Components.voip;

import java.util.List;

import org.telegram.messenger.LocaleController;
import org.telegram.messenger.R;
import org.telegram.messenger.voip.VoIPService;
import org.telegram.utils.pip.PipAction;

// The buttons of a call's system picture-in-picture window: the microphone and leaving the call.
public class CallPipActions {

    public static final int ACTION_MIC = 1;
    public static final int ACTION_LEAVE = 2;

    public static void build(List<PipAction> out, int maxActions, boolean groupCall) {
        VoIPService service = VoIPService.getSharedInstance();
        if (service == null || out == null) {
            return;
        }
        boolean muted = service.isMicMute();
        if (out.size() < maxActions) {
            out.add(new PipAction(ACTION_MIC, muted ? R.drawable.msg_voice_muted : R.drawable.msg_voice_unmuted,
                LocaleController.getString(muted ? R.string.VoipUnmute : R.string.VoipMute), true));
        }
        if (out.size() < maxActions) {
            out.add(new PipAction(ACTION_LEAVE, R.drawable.pip_call_leave, LocaleController.getString(groupCall ? R.string.VoipGroupLeave : R.string.VoipEndCall), true));
        }
    }

    public static void perform(int actionId, boolean groupCall) {
        VoIPService service = VoIPService.getSharedInstance();
        if (service == null) {
            return;
        }
        if (actionId == ACTION_MIC) {
            service.setMicMute(!service.isMicMute());
        } else if (actionId == ACTION_LEAVE) {
            service.hangUp();
        }
    }

    // The state that the buttons show; the window's actions are rebuilt when it changes.
    public static long stateKey() {
        VoIPService service = VoIPService.getSharedInstance();
        return service == null ? 0 : service.isMicMute() ? 1 : 2;
    }

    // While the call is in system picture-in-picture, a change of the microphone from elsewhere
    // refreshes the buttons through stateKey; nothing else is held.
    public static void onSystemEnter() {
    }

    public static void onSystemExit() {
    }
}
