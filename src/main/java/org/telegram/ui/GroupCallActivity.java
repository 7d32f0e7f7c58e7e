/*
 * Shows the current VoIPService group call as a bottom-anchored dialog with a title, a status
 * line, a participant list and a row of buttons. A single open instance is kept in a static field,
 * set in onCreate and cleared in dismiss, and create refuses to open a second one. While it is
 * open the dialog observes groupCallUpdated and rebuilds its views from the service's call on each
 * update, and it dismisses itself once the service is gone. For a live stream it shows a
 * floating-window button instead of the microphone button and lists no participants. On showing
 * and on dismissing it also refreshes the group call floating window.
 */
package org.telegram.ui;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.telegram.messenger.AccountInstance;
import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.ChatObject;
import org.telegram.messenger.DialogObject;
import org.telegram.messenger.LocaleController;
import org.telegram.messenger.MessageObject;
import org.telegram.messenger.MessagesController;
import org.telegram.messenger.NotificationCenter;
import org.telegram.messenger.R;
import org.telegram.messenger.UserObject;
import org.telegram.messenger.voip.VoIPService;
import org.telegram.tgnet.TLRPC;
import org.telegram.ui.ActionBar.Theme;
import org.telegram.ui.Components.GroupCallPip;
import org.telegram.ui.Components.LayoutHelper;
import org.telegram.ui.Components.voip.GroupCallPipContent;
import org.telegram.ui.Components.voip.RtmpStreamPipContent;

// The sheet of the ongoing group call or live stream: its title, who takes part and who speaks,
// and the buttons to leave, to mute the microphone, or to watch a stream in a floating window.
public class GroupCallActivity extends Dialog implements NotificationCenter.NotificationCenterDelegate {

    /**
     * Set in onCreate and cleared in dismiss only by that same dialog, so while it is non-null
     * create opens nothing.
     */
    public static GroupCallActivity groupCallInstance;
    /**
     * True from onCreate, false in onPause and dismiss, and in onResume true only while the dialog
     * is still showing.
     */
    public static boolean groupCallUiVisible;

    /**
     * Kept for the floating-window button, which opens the stream window over this activity.
     */
    private final Activity parentActivity;
    private final int currentAccount;
    private final LinearLayout participantsLayout;
    private final TextView titleView;
    private final TextView statusView;
    private final TextView pipButton;
    private final TextView micButton;

    // Opens the sheet of the service's call, unless it is open already.
    public static void create(Activity activity, AccountInstance account, TLRPC.Chat scheduleChat, TLRPC.InputPeer schedulePeer, boolean hasFewPeers, String scheduledHash) {
        // Returns without opening when a sheet already exists or there is no call service; the
        // schedule arguments are not read.
        if (groupCallInstance != null || VoIPService.getSharedInstance() == null) {
            return;
        }
        GroupCallActivity sheet = new GroupCallActivity(activity, account.getCurrentAccount());
        // groupCallInstance is only set once show() reaches onCreate.
        sheet.show();
    }

    /**
     * Builds the layout in order: title, status, participant list, then a row of three buttons;
     * updateState runs last because it writes to all of these views.
     */
    private GroupCallActivity(Activity activity, int account) {
        super(activity);
        parentActivity = activity;
        currentAccount = account;
        LinearLayout layout = new LinearLayout(activity);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(AndroidUtilities.dp(16), AndroidUtilities.dp(16), AndroidUtilities.dp(16), AndroidUtilities.dp(16));
        layout.setBackgroundColor(Theme.getColor(Theme.key_voipgroup_actionBar));
        titleView = addText(layout, 20);
        statusView = addText(layout, 14);
        participantsLayout = new LinearLayout(activity);
        participantsLayout.setOrientation(LinearLayout.VERTICAL);
        participantsLayout.setPadding(0, AndroidUtilities.dp(12), 0, AndroidUtilities.dp(12));
        layout.addView(participantsLayout, LayoutHelper.createLinear(LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT));
        LinearLayout buttons = new LinearLayout(activity);
        layout.addView(buttons, LayoutHelper.createLinear(LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT));
        pipButton = addButton(buttons, R.string.VoipPip);
        // The floating-window button is visible only for a live stream, as set in updateState.
        pipButton.setOnClickListener(v -> RtmpStreamPipContent.openFloating(parentActivity));
        micButton = addButton(buttons, R.string.VoipUnmute);
        // Toggles the service's microphone mute; updateState relabels the button on the next call
        // update.
        micButton.setOnClickListener(v -> {
            VoIPService service = VoIPService.getSharedInstance();
            if (service != null) {
                service.setMicMute(!service.isMicMute());
            }
        });
        // Leaving ends the call through the service, if there is one, and always closes the sheet.
        addButton(buttons, R.string.VoipGroupLeave).setOnClickListener(v -> {
            VoIPService service = VoIPService.getSharedInstance();
            if (service != null) {
                service.hangUp();
            }
            dismiss();
        });
        setContentView(layout);
        Window window = getWindow();
        // A transparent window background, bottom gravity and full width with wrapped height make
        // the dialog sit as a sheet along the bottom edge.
        window.setBackgroundDrawable(new ColorDrawable(0));
        window.setGravity(Gravity.BOTTOM);
        window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        updateState();
    }

    private TextView addText(LinearLayout layout, int size) {
        TextView textView = new TextView(layout.getContext());
        textView.setTextColor(Theme.getColor(Theme.key_voipgroup_actionBarItems));
        textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, size);
        textView.setPadding(0, AndroidUtilities.dp(2), 0, AndroidUtilities.dp(2));
        layout.addView(textView, LayoutHelper.createLinear(LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT));
        return textView;
    }

    private TextView addButton(LinearLayout layout, int text) {
        TextView button = new TextView(layout.getContext());
        button.setText(LocaleController.getString(text));
        button.setTextColor(Theme.getColor(Theme.key_voipgroup_actionBarItems));
        button.setGravity(Gravity.CENTER);
        button.setPadding(0, AndroidUtilities.dp(12), 0, AndroidUtilities.dp(12));
        button.setBackgroundColor(0x33ffffff);
        // Zero width with weight 1 gives every button in the row an equal share of the width, with
        // 4 dp on each side.
        LinearLayout.LayoutParams params = LayoutHelper.createLinear(0, LayoutHelper.WRAP_CONTENT, 1f);
        params.leftMargin = params.rightMargin = AndroidUtilities.dp(4);
        layout.addView(button, params);
        return button;
    }

    public boolean isRtmpStream() {
        ChatObject.Call call = getCall();
        // Each level may be null before the call has loaded, and any null counts as not a stream.
        return call != null && call.call != null && call.call.rtmp_stream;
    }

    // The participant shown full screen; this sheet shows none so.
    public ChatObject.VideoParticipant getFullscreenVideoParticipant() {
        return null;
    }

    private static ChatObject.Call getCall() {
        VoIPService service = VoIPService.getSharedInstance();
        // Null whenever no call service is running, which updateState shows as connecting.
        return service != null ? service.groupCall : null;
    }

    // The sheet is covered (by the system picture-in-picture window) or shown again.
    public void onPause() {
        groupCallUiVisible = false;
    }

    public void onResume() {
        // Becomes true only if the dialog is still showing, so resuming after a dismiss leaves it
        // false.
        groupCallUiVisible = isShowing();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        groupCallInstance = this;
        groupCallUiVisible = true;
        // The observer added here is removed in dismiss, and together they bound the period in
        // which call updates reach this sheet.
        NotificationCenter.getInstance(currentAccount).addObserver(this, NotificationCenter.groupCallUpdated);
        // The floating window parts are told the sheet is shown once the static fields say so.
        RtmpStreamPipContent.onSheetShown();
        GroupCallPipContent.update();
        GroupCallPip.updateVisibility(getContext());
    }

    @Override
    public void dismiss() {
        // The observer is removed even if this is not the registered instance; the static fields
        // are reset only when they point to this sheet.
        super.dismiss();
        NotificationCenter.getInstance(currentAccount).removeObserver(this, NotificationCenter.groupCallUpdated);
        if (groupCallInstance == this) {
            groupCallInstance = null;
            groupCallUiVisible = false;
        }
        // Runs after the static fields are reset, so the floating window parts see the sheet as
        // closed.
        GroupCallPipContent.update();
        GroupCallPip.updateVisibility(getContext());
    }

    @Override
    public void didReceivedNotification(int id, int account, Object... args) {
        if (id == NotificationCenter.groupCallUpdated) {
            // A call update that arrives after the service has stopped closes the sheet instead of
            // refreshing it.
            if (VoIPService.getSharedInstance() == null) {
                dismiss();
                return;
            }
            updateState();
            GroupCallPipContent.update();
        }
    }

    private void updateState() {
        VoIPService service = VoIPService.getSharedInstance();
        ChatObject.Call call = getCall();
        TLRPC.Chat chat = service != null ? service.getChat() : null;
        // The title falls back from the call's own title to the chat's title, and then to an empty
        // string.
        titleView.setText(call != null && call.call != null && call.call.title != null ? call.call.title : chat != null ? chat.title : "");
        // The floating-window button and the microphone button are never both visible: a stream
        // shows the first, any other call the second.
        pipButton.setVisibility(isRtmpStream() ? TextView.VISIBLE : TextView.GONE);
        micButton.setVisibility(isRtmpStream() ? TextView.GONE : TextView.VISIBLE);
        // The label names the action: a muted microphone shows Unmute and an open one shows Mute.
        micButton.setText(LocaleController.getString(service != null && service.isMicMute() ? R.string.VoipUnmute : R.string.VoipMute));
        // Rows are rebuilt from scratch on every update, so anyone who left the call drops off the
        // list.
        participantsLayout.removeAllViews();
        if (call == null) {
            statusView.setText(LocaleController.getString(R.string.VoipConnecting));
            return;
        }
        // A stream shows its own status; any other call shows the participant count formatted into
        // the string.
        statusView.setText(isRtmpStream() ? LocaleController.getString(R.string.VoipLiveStream) : LocaleController.formatString(R.string.VoipParticipants, call.participants.size()));
        if (isRtmpStream()) {
            return;
        }
        MessagesController controller = MessagesController.getInstance(currentAccount);
        for (int i = 0; i < call.participants.size(); i++) {
            TLRPC.GroupCallParticipant participant = call.participants.valueAt(i);
            long peerId = MessageObject.getPeerId(participant.peer);
            // User peers get a user name; other peer ids are negative chat ids, so the chat is
            // looked up by the negated id.
            String name = DialogObject.isUserDialog(peerId) ? UserObject.getUserName(controller.getUser(peerId)) : controller.getChat(-peerId).title;
            // Speaking takes precedence over muted, which takes precedence over listening: a muted
            // participant found in currentSpeakingPeers still shows Speaking.
            int state = call.currentSpeakingPeers.get(peerId) != null ? R.string.VoipSpeaking : participant.muted ? R.string.VoipMuted : R.string.VoipListening;
            // Each row reads as the name, a middle dot and the state, for example "NAME · Muted".
            addText(participantsLayout, 15).setText(name + " · " + LocaleController.getString(state));
        }
    }
}
