package org.telegram.messenger;

import android.os.SystemClock;
import android.util.LongSparseArray;

import java.util.ArrayList;

import org.telegram.tgnet.TLRPC;

public class ChatObject {

    // A video of a group call participant: its camera, or its shared screen (presentation).
    public static class VideoParticipant {

        public TLRPC.GroupCallParticipant participant;
        public boolean presentation;
        public float aspectRatio;

        public VideoParticipant(TLRPC.GroupCallParticipant participant, boolean presentation) {
            this.participant = participant;
            this.presentation = presentation;
        }
    }

    // A group call as the client keeps it: the call, its participants by peer id, their videos and
    // who is speaking now.
    public static class Call {

        public TLRPC.GroupCall call;
        public long chatId;
        public final LongSparseArray<TLRPC.GroupCallParticipant> participants = new LongSparseArray<>();
        public final ArrayList<VideoParticipant> visibleVideoParticipants = new ArrayList<>();
        public final LongSparseArray<TLRPC.GroupCallParticipant> currentSpeakingPeers = new LongSparseArray<>();
        public VideoParticipant videoNotAvailableParticipant;

        public boolean isScheduled() {
            return call != null && call.schedule_date != 0;
        }

        // Takes the call and its participants from the server's answer. A video keeps its known
        // aspect when its participant comes again.
        public void setCall(long chatId, TLRPC.TL_phone_groupCall groupCall) {
            this.chatId = chatId;
            call = groupCall.call;
            participants.clear();
            currentSpeakingPeers.clear();
            ArrayList<VideoParticipant> videos = new ArrayList<>();
            long now = SystemClock.elapsedRealtime();
            for (TLRPC.GroupCallParticipant participant : groupCall.participants) {
                long peerId = MessageObject.getPeerId(participant.peer);
                participants.put(peerId, participant);
                if (participant.amplitude > 0 && !participant.muted) {
                    participant.lastSpeakTime = now;
                    currentSpeakingPeers.put(peerId, participant);
                }
                if (participant.video != null) {
                    participant.videoEndpoint = participant.video.endpoint;
                    videos.add(findVideo(participant, false));
                }
                if (participant.presentation != null) {
                    participant.presentationEndpoint = participant.presentation.endpoint;
                    videos.add(findVideo(participant, true));
                }
            }
            visibleVideoParticipants.clear();
            visibleVideoParticipants.addAll(videos);
        }

        private VideoParticipant findVideo(TLRPC.GroupCallParticipant participant, boolean presentation) {
            String endpoint = presentation ? participant.presentation.endpoint : participant.video.endpoint;
            for (VideoParticipant video : visibleVideoParticipants) {
                String known = video.presentation ? video.participant.presentationEndpoint : video.participant.videoEndpoint;
                if (video.presentation == presentation && endpoint.equals(known)) {
                    video.participant = participant;
                    return video;
                }
            }
            return new VideoParticipant(participant, presentation);
        }
    }

    public static boolean isMonoForum(TLRPC.Chat chat) {
        return chat != null && chat.monoforum;
    }

    // Members of a forum may create topics; the server stand-in restricts no one.
    public static boolean canCreateTopic(TLRPC.Chat chat) {
        return chat != null && chat.forum;
    }

    // A channel, or a supergroup (a channel of the megagroup kind).
    public static boolean isChannel(TLRPC.Chat chat) {
        return chat instanceof TLRPC.TL_channel;
    }

    public static String getPublicUsername(TLRPC.Chat chat) {
        return chat != null ? chat.username : null;
    }

    // The chat's creator and admins may change its info; the server stand-in seeds creators.
    public static boolean canChangeChatInfo(TLRPC.Chat chat) {
        return chat != null && chat.creator;
    }
}
