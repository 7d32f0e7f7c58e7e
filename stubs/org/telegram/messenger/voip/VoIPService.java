/*
 * Stand-in for the call service (VoIPService over the native call engine, which can't be had
 * here). It joins a chat's group call or live stream as the server stand-in has it: the call and
 * its participants come from phone.getGroupCall, and each participant's video is a still frame of
 * the server's stream for that endpoint, fed to the sinks that the views add, twice a second.
 */
package org.telegram.messenger.voip;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.ChatObject;
import org.telegram.messenger.MessagesController;
import org.telegram.messenger.NotificationCenter;
import org.telegram.messenger.UserConfig;
import org.telegram.server.Server;
import org.telegram.tgnet.ConnectionsManager;
import org.telegram.tgnet.TLRPC;
import org.webrtc.JavaI420Buffer;
import org.webrtc.VideoFrame;
import org.webrtc.VideoSink;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;

public class VoIPService {

    public static final int STATE_WAIT_INIT = 1;
    public static final int STATE_ESTABLISHED = 3;
    public static final int STATE_RECONNECTING = 5;
    public static final int STATE_ENDED = 11;

    private static VoIPService sharedInstance;

    public ChatObject.Call groupCall;
    private final int account;
    private final TLRPC.Chat chat;
    private TLRPC.User user;
    private int callState = STATE_WAIT_INIT;
    private boolean micMute = true;
    private boolean hangingUp;
    private final HashMap<String, ArrayList<VideoSink>> sinks = new HashMap<>();
    private final HashMap<String, VideoFrame> frames = new HashMap<>();

    private final Runnable feeder = new Runnable() {
        @Override
        public void run() {
            for (String endpoint : new ArrayList<>(sinks.keySet())) {
                VideoFrame frame = frameOf(endpoint);
                if (frame == null) {
                    continue;
                }
                setAspect(endpoint, frame.getRotatedWidth() / (float) frame.getRotatedHeight());
                for (VideoSink sink : new ArrayList<>(sinks.get(endpoint))) {
                    sink.onFrame(frame);
                }
            }
            AndroidUtilities.runOnUIThread(this, 500);
        }
    };

    public static VoIPService getSharedInstance() {
        return sharedInstance;
    }

    // Joins the chat's group call (or live stream); the call arrives with the server's answer.
    public static void startGroupCall(int account, TLRPC.Chat chat) {
        if (sharedInstance != null) {
            if (sharedInstance.chat.id == chat.id) {
                return;
            }
            sharedInstance.hangUp();
        }
        sharedInstance = new VoIPService(account, chat);
        sharedInstance.loadCall();
    }

    private VoIPService(int account, TLRPC.Chat chat) {
        this.account = account;
        this.chat = chat;
    }

    private void loadCall() {
        TLRPC.TL_phone_getGroupCall req = new TLRPC.TL_phone_getGroupCall();
        req.peer = MessagesController.getInstance(account).getInputPeer(-chat.id);
        ConnectionsManager.getInstance(account).sendRequestTyped(req, AndroidUtilities::runOnUIThread, (res, error) -> {
            if (sharedInstance != this || hangingUp) {
                return;
            }
            if (res == null) {
                hangUp();
                return;
            }
            MessagesController.getInstance(account).putUsers(res.users);
            MessagesController.getInstance(account).putChats(res.chats);
            if (groupCall == null) {
                groupCall = new ChatObject.Call();
            }
            groupCall.setCall(chat.id, res);
            TLRPC.GroupCallParticipant self = groupCall.participants.get(getSelfId());
            micMute = self == null || self.muted;
            callState = STATE_ESTABLISHED;
            AndroidUtilities.cancelRunOnUIThread(feeder);
            AndroidUtilities.runOnUIThread(feeder);
            NotificationCenter.getInstance(account).postNotificationName(NotificationCenter.groupCallUpdated, chat.id, groupCall.call.id, false);
        });
    }

    public int getAccount() {
        return account;
    }

    public TLRPC.Chat getChat() {
        return chat;
    }

    // The other party of a private call; group calls have none.
    public TLRPC.User getUser_2() {
        return user;
    }

    public long getSelfId() {
        return UserConfig.getInstance(account).getClientUserId();
    }

    public int getCallState() {
        return callState;
    }

    /**
     * This stub always reports the remote video as inactive, unlike the real service, which
     * returns the remote party's video state as the call engine reports it.
     */
    public int getRemoteVideoState() {
        return Instance.VIDEO_STATE_INACTIVE;
    }

    // No camera can be had here, so the call sends no video.
    public boolean isVideoEnabled() {
        return false;
    }

    public boolean isMicMute() {
        return micMute;
    }

    /**
     * In this stub, the mute state changes only here and on the local participant record. The real
     * service also mutes the call engine's microphone.
     */
    public void setMicMute(boolean mute) {
        micMute = mute;
        TLRPC.GroupCallParticipant self = groupCall != null ? groupCall.participants.get(getSelfId()) : null;
        if (self != null) {
            self.muted = mute;
        }
        NotificationCenter.getInstance(account).postNotificationName(NotificationCenter.groupCallUpdated, chat.id, 0L, false);
    }

    public boolean isHangingUp() {
        return hangingUp;
    }

    /**
     * This stub ends the call only locally: it stops the frame feeder, drops the sinks and clears
     * the shared instance. The real service also sends the server a request to leave the group
     * call.
     */
    public void hangUp() {
        if (hangingUp) {
            return;
        }
        hangingUp = true;
        callState = STATE_ENDED;
        AndroidUtilities.cancelRunOnUIThread(feeder);
        sinks.clear();
        if (sharedInstance == this) {
            sharedInstance = null;
        }
        NotificationCenter.getInstance(account).postNotificationName(NotificationCenter.groupCallUpdated, chat.id, 0L, false);
    }

    public boolean addExtraRemoteSink(TLRPC.GroupCallParticipant participant, boolean presentation, VideoSink sink) {
        String endpoint = presentation ? participant.presentationEndpoint : participant.videoEndpoint;
        if (hangingUp || endpoint == null || frameOf(endpoint) == null) {
            return false;
        }
        ArrayList<VideoSink> list = sinks.computeIfAbsent(endpoint, k -> new ArrayList<>());
        if (!list.contains(sink)) {
            list.add(sink);
        }
        return true;
    }

    public void removeExtraRemoteSink(TLRPC.GroupCallParticipant participant, boolean presentation, VideoSink sink) {
        String endpoint = presentation ? participant.presentationEndpoint : participant.videoEndpoint;
        ArrayList<VideoSink> list = endpoint != null ? sinks.get(endpoint) : null;
        if (list != null) {
            list.remove(sink);
            if (list.isEmpty()) {
                sinks.remove(endpoint);
            }
        }
    }

    // The server's still picture for an endpoint, as one I420 frame (a solid colour).
    private VideoFrame frameOf(String endpoint) {
        VideoFrame frame = frames.get(endpoint);
        if (frame == null) {
            int[] stream = Server.getInstance().streamOf(endpoint);
            if (stream == null) {
                return null;
            }
            int width = stream[0], height = stream[1], color = stream[2];
            int r = (color >> 16) & 0xff, g = (color >> 8) & 0xff, b = color & 0xff;
            JavaI420Buffer buffer = JavaI420Buffer.allocate(width, height);
            fill(buffer.getDataY(), ((66 * r + 129 * g + 25 * b + 128) >> 8) + 16);
            fill(buffer.getDataU(), ((-38 * r - 74 * g + 112 * b + 128) >> 8) + 128);
            fill(buffer.getDataV(), ((112 * r - 94 * g - 18 * b + 128) >> 8) + 128);
            frames.put(endpoint, frame = new VideoFrame(buffer, 0, 0));
        }
        return frame;
    }

    private static void fill(ByteBuffer plane, int value) {
        for (int i = 0; i < plane.capacity(); i++) {
            plane.put(i, (byte) value);
        }
    }

    // The engine learns a video's aspect from its frames.
    private void setAspect(String endpoint, float aspect) {
        if (groupCall == null) {
            return;
        }
        for (ChatObject.VideoParticipant video : groupCall.visibleVideoParticipants) {
            if (endpoint.equals(video.presentation ? video.participant.presentationEndpoint : video.participant.videoEndpoint)) {
                video.aspectRatio = aspect;
            }
        }
    }
}
