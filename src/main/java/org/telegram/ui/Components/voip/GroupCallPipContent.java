/*
 * Shows an active video group call in the system picture-in-picture window as a mosaic of
 * participant video tiles. The static update() keeps one shared instance registered with
 * PipCoordinator while a call is live, and releases it once the call is gone or hanging up. Before
 * the window exists, planAspect estimates its shape from the participants' announced video
 * aspects. After the system view is entered, MosaicView takes over, and its containerAspect drives
 * getContentWidth. MosaicView polls every 250 ms and compares the wanted video endpoints with its
 * Tile children. Each Tile subscribes to an extra remote sink and animates between layout
 * rectangles. Entering PiP pauses and hides the full call screen, and exiting restores it.
 */
package org.telegram.ui.Components.voip;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Outline;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.SurfaceTexture;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewOutlineProvider;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.BuildVars;
import org.telegram.messenger.ChatObject;
import org.telegram.messenger.DialogObject;
import org.telegram.messenger.FileLog;
import org.telegram.messenger.LocaleController;
import org.telegram.messenger.MessageObject;
import org.telegram.messenger.MessagesController;
import org.telegram.messenger.R;
import org.telegram.messenger.UserObject;
import org.telegram.messenger.voip.VideoCapturerDevice;
import org.telegram.messenger.voip.VoIPService;
import org.telegram.tgnet.TLObject;
import org.telegram.tgnet.TLRPC;
import org.telegram.ui.ActionBar.Theme;
import org.telegram.ui.Components.CubicBezierInterpolator;
import org.telegram.ui.Components.GroupCallPip;
import org.telegram.ui.GroupCallActivity;
import org.telegram.utils.pip.MosaicLayout;
import org.telegram.utils.pip.PipContent;
import org.telegram.utils.pip.PipCoordinator;
import org.telegram.utils.pip.PipSession;
import org.telegram.utils.pip.PipTextureView;
import org.webrtc.RendererCommon;
import org.webrtc.VideoFrame;
import org.webrtc.VideoSink;

/**
 * System Picture-in-Picture content for a video group call. Shows an adaptive mosaic of
 * every visible participant, fed by extra remote sinks of VoIPService.addExtraRemoteSink.
 */
public class GroupCallPipContent implements PipContent {

    /**
     * The shared content object. Only update() creates or clears it, and onBubbleChanged and
     * isInSystemPip read it.
     */
    public static GroupCallPipContent instance;

    /**
     * Set from onSystemEnter until onSystemExit or releaseSystemView. While it is set, planAspect
     * returns at once and getAspect reads the mosaic's containerAspect.
     */
    public MosaicView mosaic;
    /**
     * Endpoint-and-aspect string from the last plan, e.g. "a:178;b:56;" for a 16:9 stream and a
     * 9:16 one (0.5625 * 100 rounds to 56). The layout is computed again only when this string
     * changes.
     */
    public String plannedSignature;
    /**
     * Handle returned by PipCoordinator.register. release() and onDismissed clear it, and update()
     * registers again when it is null or no longer alive.
     */
    public PipSession session;
    /**
     * Width over height of the window planned while no mosaic exists. It starts square and is
     * seeded from the mosaic on exit, so the next plan starts from the last shown shape.
     */
    public float plannedAspect = 1f;

    /**
     * Syncs the PiP registration with the call service. It is called again after system actions
     * and after a dismissal, and the stream content is brought up to date first.
     */
    public static void update() {
        RtmpStreamPipContent.update();
        VoIPService service = VoIPService.getSharedInstance();
        // Only a group call that is not hanging up keeps the content alive; any other state falls
        // through to the release below.
        if (service != null && service.groupCall != null && !service.isHangingUp()) {
            if (instance == null) {
                instance = new GroupCallPipContent();
            }
            // A dead session means the coordinator has dropped this content, so it registers again
            // and pushes the current bubble state to the new session.
            if (instance.session == null || !instance.session.isAlive()) {
                instance.session = PipCoordinator.getInstance().register(instance);
                onBubbleChanged();
            }
            // Plans again before invalidating, so the session reads the new content size when it
            // refreshes.
            instance.planAspect();
            instance.session.invalidate();
            return;
        }
        // The static field is cleared before release, so isInSystemPip and onBubbleChanged already
        // see no instance while the session is being released.
        GroupCallPipContent content = instance;
        if (content != null) {
            instance = null;
            content.release();
        }
    }

    /**
     * Tells the session whether the app's own floating call bubble exists and whether it is an
     * overlay. Does nothing without a live session.
     */
    public static void onBubbleChanged() {
        if (instance == null || instance.session == null || !instance.session.isAlive()) {
            return;
        }
        GroupCallPip bubble = GroupCallPip.getInstance();
        instance.session.setOwnFloating(bubble != null, bubble != null && bubble.isOverlay());
    }

    /**
     * True only between onSystemEnter and onSystemExit, because only those callbacks set and clear
     * mosaic.
     */
    public static boolean isInSystemPip() {
        return instance != null && instance.mosaic != null;
    }

    /**
     * The field is nulled before the call, so a second release finds nothing and the session is
     * released at most once from here.
     */
    private void release() {
        if (session != null) {
            PipSession s = session;
            session = null;
            s.release();
        }
    }

    public static ChatObject.Call getCall() {
        VoIPService service = VoIPService.getSharedInstance();
        return service != null ? service.groupCall : null;
    }

    /**
     * Builds the tile order. The call screen's fullscreen participant comes first if it still
     * passes isVideoPresent, then every other visible entry that passes. The fullscreen entry is
     * skipped by reference so it is not listed twice.
     */
    public static ArrayList<ChatObject.VideoParticipant> collectVideos(ChatObject.Call call, long selfId) {
        ArrayList<ChatObject.VideoParticipant> out = new ArrayList<>();
        ChatObject.VideoParticipant fullscreen = null;
        GroupCallActivity gc = GroupCallActivity.groupCallInstance;
        if (gc != null) {
            fullscreen = gc.getFullscreenVideoParticipant();
        }
        if (fullscreen != null && isVideoPresent(call, fullscreen, selfId)) {
            out.add(fullscreen);
        }
        for (int i = 0; i < call.visibleVideoParticipants.size(); i++) {
            ChatObject.VideoParticipant video = call.visibleVideoParticipants.get(i);
            if (video == fullscreen) {
                continue;
            }
            if (isVideoPresent(call, video, selfId)) {
                out.add(video);
            }
        }
        return out;
    }

    public static boolean isVideoPresent(ChatObject.Call call, ChatObject.VideoParticipant video, long selfId) {
        // Rejects the call's "not available" placeholder entry, entries without participant data,
        // and the user's own stream.
        if (video == call.videoNotAvailableParticipant || video.participant == null || video.participant.self) {
            return false;
        }
        long peerId = MessageObject.getPeerId(video.participant.peer);
        // A peer is also dropped when it equals selfId or is no longer in the call's participant
        // map, e.g. right after leaving.
        if (peerId == selfId || call.participants.get(peerId) == null) {
            return false;
        }
        // Camera and presentation streams have separate descriptors and endpoints. The chosen kind
        // needs both a descriptor and an endpoint key.
        TLRPC.TL_groupCallParticipantVideo desc = video.presentation ? video.participant.presentation : video.participant.video;
        return desc != null && keyOf(video) != null;
    }

    /**
     * The stream's endpoint string, used as the tile key. A peer's camera and presentation streams
     * have different keys, so each can get its own tile.
     */
    public static String keyOf(ChatObject.VideoParticipant video) {
        return video.presentation ? video.participant.presentationEndpoint : video.participant.videoEndpoint;
    }

    /**
     * Returns the most recent speaker other than self, or 0 when nobody qualifies, which callers
     * treat as no speaker. The first valid peer is taken even with a lastSpeakTime of 0. For
     * speakers with times 100 and 250, the 250 peer wins.
     */
    public static long pickSpeaker(ChatObject.Call call, long selfId) {
        long best = 0;
        long bestTime = 0;
        for (int i = 0; i < call.currentSpeakingPeers.size(); i++) {
            TLRPC.GroupCallParticipant participant = call.currentSpeakingPeers.valueAt(i);
            long peerId = call.currentSpeakingPeers.keyAt(i);
            if (participant == null || peerId == selfId) {
                continue;
            }
            if (best == 0 || participant.lastSpeakTime > bestTime) {
                best = peerId;
                bestTime = participant.lastSpeakTime;
            }
        }
        return best;
    }

    @Override
    public int getPriority() {
        return 10;
    }

    /**
     * Estimates the window aspect before any mosaic exists. It uses the same weights and the same
     * 0.45 to 2.35 aspect bounds that relayout passes, so the window opens close to the shape the
     * mosaic will pick.
     */
    public final void planAspect() {
        if (mosaic != null) {
            return;
        }
        VoIPService service = VoIPService.getSharedInstance();
        ChatObject.Call call = getCall();
        if (service == null || call == null) {
            return;
        }
        ArrayList<ChatObject.VideoParticipant> videos = collectVideos(call, service.getSelfId());
        // Keeps at least one slot, so a call with no video still gets a layout for a single tile
        // of unknown aspect.
        float[] aspects = new float[Math.max(1, videos.size())];
        float[] weightList = new float[aspects.length];
        Arrays.fill(weightList, 1f);
        StringBuilder signature = new StringBuilder();
        for (int i = 0; i < videos.size(); i++) {
            ChatObject.VideoParticipant video = videos.get(i);
            // A missing or non-positive aspect is stored as 0, the same value Tile.aspect uses for
            // unknown.
            aspects[i] = video.aspectRatio > 0f ? video.aspectRatio : 0f;
            // Presentation streams weigh twice as much as camera streams, matching relayout.
            weightList[i] = video.presentation ? 2f : 1f;
            signature.append(keyOf(video)).append(':').append(Math.round(aspects[i] * 100f)).append(';');
        }
        String sig = signature.toString();
        // Repeated update() calls with the same streams and aspects skip the layout computation.
        if (!sig.equals(plannedSignature)) {
            plannedSignature = sig;
            plannedAspect = MosaicLayout.layout(aspects, weightList, 0.45f, 2.35f, null, 0f).aspect;
        }
    }

    /**
     * While the mosaic is shown, its live container aspect wins over the earlier plan.
     */
    public final float getAspect() {
        if (mosaic != null) {
            return mosaic.containerAspect;
        }
        return plannedAspect;
    }

    @Override
    public int getContentWidth() {
        // Encodes the aspect as a width against a fixed height of 1000, e.g. an aspect of 1.7778
        // gives 1778 by 1000.
        return Math.round(getAspect() * 1000f);
    }

    @Override
    public int getContentHeight() {
        return 1000;
    }

    @Override
    public float getBufferedProgress() {
        return 0;
    }

    @Override
    public boolean canEnterWithoutUi() {
        return true;
    }

    @Override
    public boolean isOverlayAllowed() {
        return true;
    }

    @Override
    public boolean needsPipOutsideApp() {
        VoIPService service = VoIPService.getSharedInstance();
        ChatObject.Call call = getCall();
        // No PiP outside the app without a call, while hanging up, or for a scheduled call.
        if (service == null || call == null || service.isHangingUp() || call.isScheduled()) {
            return false;
        }
        // Calls whose loaded call object is an RTMP stream are excluded. A call whose call object
        // is still null qualifies.
        return call.call == null || !call.call.rtmp_stream;
    }

    @Override
    public boolean isPrimaryVisible() {
        // Visible only while the call activity exists and its UI flag is set.
        return GroupCallActivity.groupCallInstance != null && GroupCallActivity.groupCallUiVisible;
    }

    @Override
    public void releasePrimary(PipTextureView target) {
    }

    @Override
    public void restorePrimary(SurfaceTexture restored) {
        // There is no primary surface to restore into, so a texture handed back is released rather
        // than reused.
        restored.release();
    }

    @Override
    public void getPrimaryVideoRect(Rect out) {
        // An empty rectangle means there is no primary video region to animate from.
        out.setEmpty();
    }

    @Override
    public long getCurrentPosition() {
        return 0;
    }

    @Override
    public long getDuration() {
        return 0;
    }

    @Override
    public void play() {
    }

    @Override
    public void pause() {
    }

    @Override
    public void seekTo(long positionMs) {
    }

    @Override
    public boolean isPlaying() {
        // A live call has no paused state, so it always reports playing.
        return true;
    }

    @Override
    public void onExpandRequested() {
    }

    @Override
    public void getSystemActions(List out, int flags) {
        // CallPipActions builds the actions and handles them; both calls pass true.
        CallPipActions.build(out, flags, true);
    }

    @Override
    public void onSystemAction(int actionId) {
        CallPipActions.perform(actionId, true);
        // update() runs again 300 ms later, so the session is invalidated after the action has
        // changed the call state.
        AndroidUtilities.runOnUIThread(GroupCallPipContent::update, 300);
    }

    @Override
    public View createSystemView(Context ctx) {
        return new MosaicView(ctx);
    }

    /**
     * Sets mosaic before start, so tiles created during start can check membership through
     * onVideoChanged. The call screen is paused and its decor view hidden while the mosaic shows
     * the call. The bubble visibility update then sees isInSystemPip as true.
     */
    @Override
    public void onSystemEnter(View view) {
        CallPipActions.onSystemEnter();
        mosaic = (MosaicView) view;
        GroupCallActivity gc = GroupCallActivity.groupCallInstance;
        if (gc != null) {
            gc.onPause();
            if (gc.getWindow() != null) {
                gc.getWindow().getDecorView().setVisibility(View.INVISIBLE);
            }
        }
        mosaic.start();
        GroupCallPip.updateVisibility(view.getContext());
    }

    /**
     * Stops the view first. Only when it is the current mosaic is its containerAspect carried into
     * plannedAspect, so getAspect keeps the shape that was last shown. The call screen is then
     * shown and resumed, the reverse of onSystemEnter.
     */
    @Override
    public void onSystemExit(View view) {
        CallPipActions.onSystemExit();
        MosaicView v = (MosaicView) view;
        v.stop();
        if (mosaic == v) {
            plannedAspect = mosaic.containerAspect;
            mosaic = null;
        }
        GroupCallActivity gc = GroupCallActivity.groupCallInstance;
        if (gc != null) {
            if (gc.getWindow() != null) {
                gc.getWindow().getDecorView().setVisibility(View.VISIBLE);
            }
            gc.onResume();
        }
        GroupCallPip.updateVisibility(view.getContext());
    }

    /**
     * Tears down the view without touching the call screen. It only clears mosaic when that field
     * still points at this view.
     */
    @Override
    public void releaseSystemView(View view) {
        MosaicView v = (MosaicView) view;
        v.stop();
        if (mosaic == v) {
            mosaic = null;
        }
    }

    /**
     * The coordinator has dropped the session. The call screen is made visible again, and update()
     * is posted to register anew if the call is still active.
     */
    @Override
    public void onDismissed() {
        session = null;
        GroupCallActivity gc = GroupCallActivity.groupCallInstance;
        if (gc != null && gc.getWindow() != null) {
            gc.getWindow().getDecorView().setVisibility(View.VISIBLE);
        }
        AndroidUtilities.runOnUIThread(GroupCallPipContent::update);
    }

    /**
     * One tile of the mosaic: a participant stream, or a placeholder when video is null. The
     * placeholder shows the avatar and name of the current speaker. The texture renderer is fed by
     * frameSink, and fromRect and toRect hold positions as container fractions, interpolated by
     * the mosaic's progress.
     */
    public final class Tile extends ViewGroup {

        /**
         * Stroke for the speaking border, drawn in dispatchDraw with alpha from speakingProgress.
         */
        public final Paint borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        public final RectF borderRect = new RectF();

        public final String key;
        public ChatObject.VideoParticipant video;
        public final VoIPTextureView textureView;
        public final CallPipAvatarView avatarView;
        public final TextView nameView;
        /**
         * Starts false to match the avatar view, which starts visible, so the first
         * setVideoShown(false) changes nothing.
         */
        public boolean videoShown = false;

        public boolean speaking;
        /**
         * Eased 0 to 1 border strength, advanced once per draw toward 1 only while speaking with
         * video shown.
         */
        public float speakingProgress;

        /**
         * Uptime of the last animated draw. 0 means the easing is idle, so the next step assumes
         * 16 ms.
         */
        public long lastDrawTime;

        /**
         * Texture size from setTargetSize, which keeps the video aspect and can be larger than the
         * tile on one axis.
         */
        public int textureWidth, textureHeight;
        public int targetWidth, targetHeight;
        /**
         * Participant and stream kind the sink was registered with. null means not subscribed, and
         * updateState keeps retrying.
         */
        public TLRPC.GroupCallParticipant subscribedParticipant;
        public boolean subscribedPresentation;

        /**
         * Start of the 1200 ms first-frame wait in updateState and of the 2000 ms window in
         * MosaicView.update.
         */
        public final long createdAt = SystemClock.elapsedRealtime();
        /**
         * aspect is the measured or announced width over height, with 0 meaning unknown.
         * layoutAspect is the value the last relayout used, compared with aspect to detect drift.
         */
        public float aspect = 0f;
        public float layoutAspect = 0f;

        /**
         * Each holds left, top, right and bottom as fractions of the container, e.g. {0, 0, 0.5,
         * 1} for the left half.
         */
        public final float[] fromRect = new float[4];
        public final float[] toRect = new float[4];
        public final float[] currentRect = new float[4];
        /**
         * Visibility at each end of the animation. It drives alpha and a 0.8 to 1 scale in
         * layoutTile.
         */
        public float fromShown, toShown;
        /**
         * False until the first relayout has placed the tile. Until then, the tile starts at its
         * target rectangle instead of sliding in.
         */
        public boolean hasLayout;

        /**
         * When the tile entered the pending list. It is promoted after 2000 ms even without a
         * frame.
         */
        public long pendingSince;

        /**
         * Written on the thread that delivers frames and read on the UI thread, hence volatile.
         */
        public volatile long lastFrameTime;
        public volatile int frameWidth;
        public volatile int frameHeight;

        public final VideoSink frameSink = new VideoSink() {
            @Override
            public void onFrame(VideoFrame frame) {
                // Frame time and rotated size are recorded before forwarding, so updateState and
                // updateAspect see frames arrive even before the renderer reports its first one.
                Tile.this.lastFrameTime = SystemClock.elapsedRealtime();
                Tile.this.frameWidth = frame.getRotatedWidth();
                Tile.this.frameHeight = frame.getRotatedHeight();
                if (Tile.this.textureView != null) {
                    Tile.this.textureView.renderer.onFrame(frame);
                }
            }
        };

        /**
         * Peer whose avatar and name are shown. showPeer runs only when this changes.
         */
        public long shownPeerId;

        /**
         * Builds a tile with a 4 dp rounded clip. Only tiles with a video get a texture renderer;
         * the avatar and name views exist in every tile.
         */
        public Tile(Context ctx, String key, ChatObject.VideoParticipant video) {
            super(ctx);
            this.key = key;
            this.video = video;
            setBackgroundColor(0xFF1B1F23);
            setOutlineProvider(new ViewOutlineProvider() {
                @Override
                public void getOutline(View view, Outline outline) {
                    outline.setRoundRect(0, 0, view.getWidth(), view.getHeight(), AndroidUtilities.dp(4));
                }
            });
            setClipToOutline(true);
            if (video != null) {
                textureView = new VoIPTextureView(ctx, false, false, false, false);
                // The renderer fits the frame inside the texture view. onLayout then scales the
                // view so the frame covers the tile.
                textureView.renderer.setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_FIT);
                textureView.renderer.setEnableHardwareScaler(true);
                textureView.scaleType = VoIPTextureView.SCALE_TYPE_FIT;
                // Renderer callbacks arrive off the UI thread, so they post onVideoChanged. The
                // mosaic then checks the aspect as soon as the first frame or a new resolution
                // appears, not on the next tick.
                textureView.renderer.init(VideoCapturerDevice.getEglBase().getEglBaseContext(), new RendererCommon.RendererEvents() {
                    @Override
                    public void onFirstFrameRendered() {
                        AndroidUtilities.runOnUIThread(Tile.this::onVideoChanged);
                    }

                    @Override
                    public void onFrameResolutionChanged(int videoWidth, int videoHeight, int rotation) {
                        AndroidUtilities.runOnUIThread(Tile.this::onVideoChanged);
                    }
                });
                if (textureView.backgroundView != null) {
                    // Hidden so the tile's own dark background shows behind the video.
                    textureView.backgroundView.setVisibility(GONE);
                }
                addView(textureView);
            } else {
                textureView = null;
            }
            avatarView = new CallPipAvatarView(ctx);
            addView(avatarView);
            nameView = new TextView(ctx);
            nameView.setTextColor(Color.WHITE);
            nameView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13);
            nameView.setSingleLine();
            nameView.setEllipsize(TextUtils.TruncateAt.END);
            nameView.setGravity(Gravity.CENTER_HORIZONTAL);
            nameView.setShadowLayer(AndroidUtilities.dp(2), 0, 0, 0x80000000);
            addView(nameView);
            borderPaint.setStyle(Paint.Style.STROKE);
            borderPaint.setStrokeWidth(AndroidUtilities.dp(2));
            borderPaint.setColor(Theme.getColor(Theme.key_voipgroup_speakingText));
            setWillNotDraw(false);
            // Subscribes at once. If no service exists yet, updateState retries on every update.
            subscribe();
        }

        public boolean isAvatar() {
            return textureView == null;
        }

        /**
         * Reacts only while the tile is still active or pending, so callbacks from tiles that are
         * fading out or released do not trigger updates.
         */
        public final void onVideoChanged() {
            if (mosaic != null && (mosaic.tiles.contains(this) || mosaic.pending.contains(this))) {
                mosaic.update(false);
            }
        }

        /**
         * Skipped for placeholder tiles, for tiles that are already subscribed, and when there is
         * no service. The participant and stream kind are recorded only when addExtraRemoteSink
         * returns true, so unsubscribe removes the same pairing even after video is replaced.
         */
        public final void subscribe() {
            VoIPService service = VoIPService.getSharedInstance();
            if (video == null || textureView == null || subscribedParticipant != null || service == null) {
                return;
            }
            if (service.addExtraRemoteSink(video.participant, video.presentation, frameSink)) {
                subscribedParticipant = video.participant;
                subscribedPresentation = video.presentation;
            }
        }

        /**
         * Clears the record even without a service, so a later subscribe can register again.
         */
        public void unsubscribe() {
            VoIPService service = VoIPService.getSharedInstance();
            if (subscribedParticipant != null && service != null) {
                service.removeExtraRemoteSink(subscribedParticipant, subscribedPresentation, frameSink);
            }
            subscribedParticipant = null;
        }

        public void release() {
            // The sink is removed before the renderer is released, so onFrame stops forwarding
            // into it.
            unsubscribe();
            if (textureView != null) {
                textureView.renderer.release();
            }
        }

        /**
         * A missing descriptor counts as paused.
         */
        public final boolean isStreamPaused(ChatObject.VideoParticipant video) {
            TLRPC.TL_groupCallParticipantVideo desc = video.presentation ? video.participant.presentation : video.participant.video;
            return desc == null || desc.paused;
        }

        /**
         * Takes the aspect from the sink's last frame size first, then from the renderer's rotated
         * size after its first render. Example: 1280 by 720 gives 1.7778. Pending tiles pass
         * false, so they leave pending only on real frame data or the timeout. With no data and
         * fallback off, the old value stays.
         */
        public void updateAspect(boolean allowEndpointFallback) {
            int frameWidth = this.frameWidth;
            int frameHeight = this.frameHeight;
            if (frameWidth > 0 && frameHeight > 0) {
                aspect = frameWidth / (float) frameHeight;
                return;
            }
            if (textureView != null && textureView.renderer.isFirstFrameRendered() && textureView.renderer.rotatedFrameWidth > 0 && textureView.renderer.rotatedFrameHeight > 0) {
                aspect = textureView.renderer.rotatedFrameWidth / (float) textureView.renderer.rotatedFrameHeight;
            } else if (allowEndpointFallback && aspect <= 0f && video != null && video.aspectRatio > 0f) {
                aspect = video.aspectRatio;
            }
        }

        public void updateState(VoIPService service, ChatObject.Call call, long now, long speakerId) {
            if (subscribedParticipant == null) {
                subscribe();
            }
            // Video stays shown while the renderer has drawn and the sink has delivered within the
            // last 1.5 s. Otherwise the avatar appears.
            boolean hasFrame = textureView != null && subscribedParticipant != null && textureView.renderer.isFirstFrameRendered() && now - lastFrameTime < 1500;
            // A new, unpaused stream counts as video during its first 1.2 s even without a frame,
            // so the tile does not flash the avatar before the first frame.
            boolean waitingFrame = textureView != null && subscribedParticipant != null && !textureView.renderer.isFirstFrameRendered() && video != null && !isStreamPaused(video) && now - createdAt < 1200;
            setVideoShown(hasFrame || waitingFrame);

            // A placeholder tile follows the speaker chosen by the mosaic, while a video tile
            // shows its own peer.
            long peerId = video != null ? MessageObject.getPeerId(video.participant.peer) : speakerId;
            if (peerId != shownPeerId) {
                shownPeerId = peerId;
                showPeer(service.getAccount(), peerId);
            }
            TLRPC.GroupCallParticipant participant = call.participants.get(peerId);
            // Speaking needs the peer to be both in the call and in currentSpeakingPeers.
            // Amplitude is passed only in that case.
            boolean isSpeaking = participant != null && call.currentSpeakingPeers.get(peerId) != null;
            avatarView.setSpeaking(isSpeaking, isSpeaking ? participant.amplitude : 0);
            // Redraws only on a change, which lets dispatchDraw start easing the border.
            if (speaking != isSpeaking) {
                speaking = isSpeaking;
                invalidate();
            }
        }

        /**
         * Hides the avatar while video is shown and brings it back otherwise. The log line reports
         * -1 for the frame age when no frame ever arrived.
         */
        public final void setVideoShown(boolean shown) {
            if (videoShown == shown) {
                return;
            }
            videoShown = shown;
            avatarView.setVisibility(shown ? GONE : VISIBLE);
            if (BuildVars.LOGS_ENABLED && textureView != null) {
                long sinceFrame = lastFrameTime == 0 ? -1 : SystemClock.elapsedRealtime() - lastFrameTime;
                FileLog.d("group call pip: " + key + (shown ? " video" : " avatar") + ", last frame " + sinceFrame + " ms ago, subscribed " + (subscribedParticipant != null) + ", rendered " + textureView.renderer.isFirstFrameRendered());
            }
            invalidate();
        }

        /**
         * Positive dialog ids are users. Others are chats stored under the negated id, and a chat
         * that is not loaded gets an empty title.
         */
        public final void showPeer(int currentAccount, long peerId) {
            MessagesController controller = MessagesController.getInstance(currentAccount);
            TLObject object;
            String title;
            if (DialogObject.isUserDialog(peerId)) {
                object = controller.getUser(peerId);
                title = UserObject.getUserName((TLRPC.User) object);
            } else {
                object = controller.getChat(-peerId);
                title = object != null ? ((TLRPC.Chat) object).title : "";
            }
            avatarView.setPeer(currentAccount, object);
            nameView.setText(title);
        }

        /**
         * Freezes the tile's current interpolated position as the new start. A relayout during an
         * animation then continues from where the tile is drawn instead of jumping. It must run
         * before toRect is overwritten.
         */
        public void captureFrom(float progress) {
            getRect(progress, fromRect);
            fromShown = getShown(progress);
        }

        /**
         * Linear interpolation per edge, e.g. left from 0 to 0.5 at progress 0.4 gives 0.2.
         */
        public void getRect(float progress, float[] out) {
            for (int i = 0; i < 4; i++) {
                out[i] = fromRect[i] + (toRect[i] - fromRect[i]) * progress;
            }
        }

        public float getShown(float progress) {
            return fromShown + (toShown - fromShown) * progress;
        }

        /**
         * Sizes the texture to the video aspect so that it covers the tile. Example: a 300 by 300
         * tile with aspect 1.778 takes the else branch and gets 533 by 300. A 400 by 100 tile gets
         * 400 by 225. Zero sizes are raised to 1.
         */
        public void setTargetSize(int width, int height) {
            targetWidth = width;
            targetHeight = height;
            int outWidth = Math.max(1, width);
            int outHeight = Math.max(1, height);
            if (aspect > 0f) {
                if (outWidth / (float) outHeight > aspect) {
                    // the texture keeps the video aspect and covers the whole tile
                    outHeight = Math.round(outWidth / aspect);
                } else {
                    outWidth = Math.round(outHeight * aspect);
                }
            }
            // Requests a layout only on a real change, since the mosaic calls this on every
            // relayout and resize.
            if (outWidth != textureWidth || outHeight != textureHeight) {
                textureWidth = outWidth;
                textureHeight = outHeight;
                requestLayout();
            }
        }

        /**
         * Tiles take exactly the size they are given. The name is narrowed by 6 dp per side, and
         * the texture falls back to the tile size until setTargetSize has run.
         */
        @Override
        public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            int width = MeasureSpec.getSize(widthMeasureSpec);
            int height = MeasureSpec.getSize(heightMeasureSpec);
            setMeasuredDimension(width, height);
            avatarView.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
            nameView.measure(MeasureSpec.makeMeasureSpec(Math.max(0, width - AndroidUtilities.dp(12)), MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
            if (textureView != null) {
                int tw = textureWidth > 0 ? textureWidth : width;
                int th = textureHeight > 0 ? textureHeight : height;
                // The texture is measured again only when its size differs or it asked for a
                // layout, which avoids remeasuring on every animation frame.
                if (textureView.getMeasuredWidth() != tw || textureView.getMeasuredHeight() != th || textureView.isLayoutRequested()) {
                    textureView.measure(MeasureSpec.makeMeasureSpec(tw, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(th, MeasureSpec.EXACTLY));
                }
            }
        }

        /**
         * Centers the texture, which can overflow the tile; the rounded clip crops the excess.
         * Example: 533 by 300 in a 300 by 300 tile gives tx = -116.
         */
        @Override
        public void onLayout(boolean changed, int left, int top, int right, int bottom) {
            int width = right - left;
            int height = bottom - top;
            avatarView.layout(0, 0, width, height);
            if (textureView != null) {
                int tw = textureView.getMeasuredWidth();
                int th = textureView.getMeasuredHeight();
                int tx = (width - tw) / 2;
                int ty = (height - th) / 2;
                textureView.layout(tx, ty, tx + tw, ty + th);
                // scale the texture so that it covers the tile
                float scale = Math.max(width / (float) tw, height / (float) th);
                textureView.setScaleX(scale);
                textureView.setScaleY(scale);
            }
            // The name is shown only on tiles of at least 72 by 48 dp, and sits 6 dp from the
            // bottom-left corner.
            boolean showName = width >= AndroidUtilities.dp(72) && height >= AndroidUtilities.dp(48);
            nameView.setVisibility(showName ? VISIBLE : GONE);
            int nameY = height - AndroidUtilities.dp(6) - nameView.getMeasuredHeight();
            nameView.layout(AndroidUtilities.dp(6), nameY, AndroidUtilities.dp(6) + nameView.getMeasuredWidth(), nameY + nameView.getMeasuredHeight());
            // The rounded outline depends on the size, so it is rebuilt after each layout.
            invalidateOutline();
        }

        @Override
        public void dispatchDraw(Canvas canvas) {
            // Children draw first, so the border lies on top of the video.
            super.dispatchDraw(canvas);
            long time = SystemClock.uptimeMillis();
            // The step is capped at 48 ms so a long pause between draws does not jump the easing.
            long dt = lastDrawTime != 0 ? Math.min(48, time - lastDrawTime) : 16;
            lastDrawTime = time;
            float target = speaking && videoShown ? 1f : 0f;
            // Eases with a 150 ms time constant. At 16 ms per frame it covers about 11% of the
            // remaining distance each draw.
            speakingProgress += (target - speakingProgress) * Math.min(1f, dt / 150f);
            if (speakingProgress > 0.01f) {
                float inset = borderPaint.getStrokeWidth() / 2f;
                borderRect.set(inset, inset, getWidth() - inset, getHeight() - inset);
                borderPaint.setAlpha((int) (255 * speakingProgress));
                canvas.drawRoundRect(borderRect, AndroidUtilities.dp(4), AndroidUtilities.dp(4), borderPaint);
            }
            // Keeps redrawing until within 0.01 of the target, then snaps and resets the clock so
            // the next animation starts fresh.
            if (Math.abs(target - speakingProgress) > 0.01f) {
                invalidate();
            } else {
                speakingProgress = target;
                lastDrawTime = 0;
            }
        }
    }

    /**
     * Container of tiles and overlays. tiles holds the active tiles in layout order. removing
     * holds tiles fading out until the animation ends. pending holds new tiles kept at alpha 0
     * until their aspect is known or 2 s pass.
     */
    public final class MosaicView extends ViewGroup {

        public final ArrayList<Tile> tiles = new ArrayList<>();
        public final ArrayList<Tile> removing = new ArrayList<>();
        public final ArrayList<Tile> pending = new ArrayList<>();

        /**
         * Mic indicator, connection status and the self view are drawn above the tiles by
         * getChildDrawingOrder.
         */
        public final ImageView micView;
        public final TextView statusView;
        public final CallPipSelfView selfView;
        /**
         * Last CallPipActions state key. A change invalidates the session so the system actions
         * are rebuilt.
         */
        public long lastActionsKey;
        /**
         * The gap is split in half on each inner edge of adjacent tiles by layoutTile.
         */
        public final int gap = AndroidUtilities.dp(2);

        /**
         * 0 to 1 position between fromRect and toRect. It is 1 when settled.
         */
        public float progress = 1f;
        public ValueAnimator animator;
        public long lastSpeakerId;
        /**
         * Cached child drawing order. null forces getChildDrawingOrder to rebuild it.
         */
        public int[] drawingOrder;
        /**
         * The aspect the session reads to size the window. It changes only when a relayout is not
         * fitted to the window.
         */
        public float containerAspect;
        /**
         * The aspect of the last layout, which may be the window's own aspect. checkWindowFit
         * compares the view size against it.
         */
        public float layoutContainerAspect;
        /**
         * Set while an animation waits for the view size to catch up with a new containerAspect.
         */
        public boolean animationPending;
        public final Runnable startPendingAnimation = () -> {
            if (animationPending) {
                startAnimation();
                // recheck the fit once the layout has settled
                post(this::checkWindowFit);
            }
        };

        public boolean started;
        public long startTime;
        /**
         * Polls the call state every 250 ms while started. stop() cancels it and the started check
         * ends it.
         */
        public final Runnable tick = new Runnable() {
            @Override
            public void run() {
                if (!started) {
                    return;
                }
                update(false);
                AndroidUtilities.runOnUIThread(this, 250);
            }
        };

        /**
         * Custom drawing order keeps overlays above the tiles. containerAspect starts from
         * plannedAspect, so the window shape and the first layout agree.
         */
        public MosaicView(Context ctx) {
            super(ctx);
            setBackgroundColor(0xFF000000);
            setChildrenDrawingOrderEnabled(true);
            containerAspect = plannedAspect;
            micView = new ImageView(ctx);
            micView.setScaleType(ImageView.ScaleType.CENTER);
            micView.setColorFilter(Color.WHITE);
            // Round dark translucent 28 dp backdrop behind the mic icon.
            micView.setBackground(Theme.createCircleDrawable(AndroidUtilities.dp(28), 0x66000000));
            addView(micView);
            statusView = new TextView(ctx);
            statusView.setTextColor(0xB3FFFFFF);
            statusView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 11);
            statusView.setSingleLine();
            statusView.setGravity(Gravity.CENTER_HORIZONTAL);
            statusView.setShadowLayer(AndroidUtilities.dp(2), 0, 0, 0x80000000);
            statusView.setVisibility(GONE);
            addView(statusView);
            selfView = new CallPipSelfView(ctx);
            addView(selfView);
        }

        /**
         * update(true) creates tiles as active at once and lays them out without animation.
         * startTime opens the 1 s grace used by isWindowInPip.
         */
        public void start() {
            if (started) {
                return;
            }
            started = true;
            startTime = SystemClock.elapsedRealtime();
            VoIPService.getSharedInstance();
            lastActionsKey = CallPipActions.stateKey();
            selfView.start();
            update(true);
            AndroidUtilities.runOnUIThread(tick, 250);
        }

        /**
         * Cancels posted work before tearing down. Listeners are removed before cancel, because
         * cancel ends the animation and onAnimationEnd would otherwise act on the lists being
         * cleared. Every tile in all three lists is released and removed.
         */
        public void stop() {
            if (!started) {
                return;
            }
            started = false;
            AndroidUtilities.cancelRunOnUIThread(tick);
            selfView.stop();
            animationPending = false;
            AndroidUtilities.cancelRunOnUIThread(startPendingAnimation);
            if (animator != null) {
                animator.removeAllListeners();
                animator.cancel();
                animator = null;
            }
            for (Tile tile : tiles) {
                tile.release();
                removeView(tile);
            }
            for (Tile tile : removing) {
                tile.release();
                removeView(tile);
            }
            for (Tile tile : pending) {
                tile.release();
                removeView(tile);
            }
            tiles.clear();
            removing.clear();
            pending.clear();
            // Reset so a later start begins settled.
            progress = 1f;
        }

        /**
         * Each pass refreshes the overlays, compares wanted streams with existing tiles, promotes
         * ready pending tiles, and drops the placeholder once video exists. It then lays out if
         * needed and refreshes each tile's video and speaking state.
         */
        public void update(boolean immediate) {
            if (!started) {
                return;
            }
            VoIPService service = VoIPService.getSharedInstance();
            ChatObject.Call call = GroupCallPipContent.getCall();
            if (service == null || call == null) {
                return;
            }
            long selfId = service.getSelfId();
            long now = SystemClock.elapsedRealtime();

            updateOverlays(service);

            // LinkedHashMap keeps collectVideos order, with the fullscreen stream first, and
            // removes duplicate keys.
            LinkedHashMap<String, ChatObject.VideoParticipant> desired = new LinkedHashMap<>();
            for (ChatObject.VideoParticipant video : GroupCallPipContent.collectVideos(call, selfId)) {
                desired.put(keyOf(video), video);
            }
            boolean layoutDirty = false;
            // With no video at all, only placeholder tiles survive the filter below.
            boolean waitingTiles = desired.isEmpty();
            for (int i = tiles.size() - 1; i >= 0; i--) {
                Tile tile = tiles.get(i);
                // While videos exist, placeholders are kept here and removed later only once a
                // video tile is active. The placeholder therefore stays until a pending tile is
                // ready.
                boolean keep = waitingTiles ? tile.isAvatar() : (tile.isAvatar() || desired.containsKey(tile.key));
                if (!keep) {
                    tiles.remove(i);
                    // Stops the stream now but keeps the view, so it can fade out. finishRemoving
                    // releases the renderer later.
                    tile.unsubscribe();
                    removing.add(tile);
                    layoutDirty = true;
                }
            }
            // pending tiles stay hidden until their video size is known or a timeout passes
            for (int i = pending.size() - 1; i >= 0; i--) {
                Tile tile = pending.get(i);
                // Pending tiles that are no longer wanted were never visible, so they are removed
                // at once without animation.
                if (!desired.containsKey(tile.key)) {
                    pending.remove(i);
                    tile.release();
                    removeView(tile);
                    drawingOrder = null;
                }
            }

            if (waitingTiles) {
                if (tiles.isEmpty()) {
                    // A single video-less tile stands in when the call has no video.
                    Tile avatar = new Tile(getContext(), "avatar", null);
                    addTile(avatar);
                    layoutDirty = true;
                }
            } else {
                for (ChatObject.VideoParticipant video : desired.values()) {
                    String key = keyOf(video);
                    Tile tile = findTile(tiles, key);
                    if (tile == null) {
                        tile = findTile(pending, key);
                    }
                    if (tile == null) {
                        tile = new Tile(getContext(), key, video);
                        // With immediate set, new tiles become active directly. Otherwise they are
                        // added as hidden children, so their renderers receive frames and can
                        // report a size before joining the layout.
                        if (immediate) {
                            addTile(tile);
                            layoutDirty = true;
                        } else {
                            tile.pendingSince = now;
                            tile.setAlpha(0f);
                            pending.add(tile);
                            addView(tile);
                        }
                    } else {
                        // Refreshes the participant data of existing tiles, which updateState and
                        // relayout read.
                        tile.video = video;
                    }
                }
            }
            for (int i = 0; i < pending.size(); i++) {
                Tile tile = pending.get(i);
                tile.updateAspect(false);
                // Promotes a tile once its aspect is known, or after 2000 ms without one, when it
                // joins with aspect 0. The index steps back after each removal so no entry is
                // skipped.
                if (tile.aspect > 0f || now - tile.pendingSince >= 2000) {
                    pending.remove(i--);
                    tiles.add(tile);
                    drawingOrder = null;
                    layoutDirty = true;
                }
            }

            if (!waitingTiles) {
                boolean hasVideo = false;
                for (Tile tile : tiles) {
                    if (!tile.isAvatar()) {
                        hasVideo = true;
                    }
                }
                // Once any video tile is active, every placeholder fades out.
                if (hasVideo) {
                    for (int i = tiles.size() - 1; i >= 0; i--) {
                        Tile tile = tiles.get(i);
                        if (tile.isAvatar()) {
                            tiles.remove(i);
                            removing.add(tile);
                            layoutDirty = true;
                        }
                    }
                }
            }

            boolean aspectChanged = false;
            boolean freshAvatar = false;
            for (Tile tile : tiles) {
                tile.updateAspect(true);
                boolean hasLayout = tile.layoutAspect > 0f;
                boolean hasAspect = tile.aspect > 0f;
                if (hasLayout != hasAspect) {
                    aspectChanged = true;
                } else if (hasAspect && Math.abs(Math.log(tile.aspect / tile.layoutAspect)) > 0.1f) {
                    aspectChanged = true;
                }
                if (!hasAspect && !tile.isAvatar() && now - tile.createdAt < 2000) {
                    // the avatar placeholder before the first video frame should not reshape the
                    // container - the real layout comes in a moment
                    freshAvatar = true;
                }
            }
            // the periodic update only remeasures once the video frames justify it
            boolean relayout = layoutDirty || (aspectChanged && !freshAvatar) || immediate;
            if (relayout) {
                relayout(!immediate);
            }

            // Uses the current speaker if there is one. Otherwise the first tile's peer is
            // remembered when that tile has video.
            long speakerId = GroupCallPipContent.pickSpeaker(call, selfId);
            if (speakerId != 0) {
                lastSpeakerId = speakerId;
            } else if (!waitingTiles && !tiles.isEmpty() && tiles.get(0).video != null) {
                lastSpeakerId = MessageObject.getPeerId(tiles.get(0).video.participant.peer);
            }
            if (speakerId == 0) {
                // With no current speaker, the remembered peer is used while it is still in the
                // call. Otherwise the call's chat is used under a negated id, which showPeer
                // resolves as a chat.
                speakerId = lastSpeakerId != 0 && call.participants.get(lastSpeakerId) != null ? lastSpeakerId : -service.getChat().id;
            }
            for (Tile tile : tiles) {
                tile.updateState(service, call, now, speakerId);
            }
        }

        /**
         * The mic icon follows the mute state. A reconnecting call shows a reconnecting label, any
         * other state that is not established shows a connecting label, and an established call
         * hides the label.
         */
        public final void updateOverlays(VoIPService service) {
            boolean muted = service.isMicMute();
            micView.setImageResource(muted ? R.drawable.msg_voice_muted : R.drawable.msg_voice_unmuted);
            selfView.update();
            long actionsKey = CallPipActions.stateKey();
            if (actionsKey != lastActionsKey) {
                lastActionsKey = actionsKey;
                if (session != null) {
                    session.invalidate();
                }
            }
            int state = service.getCallState();
            if (state == VoIPService.STATE_RECONNECTING) {
                statusView.setText(LocaleController.getString(R.string.VoipReconnecting));
                statusView.setVisibility(VISIBLE);
            } else if (state != VoIPService.STATE_ESTABLISHED) {
                statusView.setText(LocaleController.getString(R.string.VoipConnecting));
                statusView.setVisibility(VISIBLE);
            } else {
                statusView.setVisibility(GONE);
            }
        }

        /**
         * Linear search by key. TextUtils.equals also handles null keys.
         */
        public final Tile findTile(ArrayList<Tile> list, String key) {
            for (Tile tile : list) {
                if (TextUtils.equals(tile.key, key)) {
                    return tile;
                }
            }
            return null;
        }

        /**
         * Adds the tile to the active list and as a child. The caller marks the layout dirty.
         */
        public final void addTile(Tile tile) {
            tiles.add(tile);
            addView(tile);
        }

        /**
         * Computes target rectangles, reorders tiles by the result, updates containerAspect, and
         * then animates or jumps. hints pass each placed tile's index and -1 for new ones.
         */
        public final void relayout(boolean animate) {
            int count = tiles.size();
            float[] aspects = new float[count];
            float[] weights = new float[count];
            int[] hints = new int[count];
            boolean hasLayout = false;
            for (int i = 0; i < count; i++) {
                Tile tile = tiles.get(i);
                aspects[i] = tile.aspect;
                weights[i] = tile.video != null && tile.video.presentation ? 2f : 1f;
                hints[i] = tile.hasLayout ? i : -1;
                // When a placed tile was laid out with an unknown aspect and now has one, 0 is
                // passed instead of the current containerAspect, as planAspect does.
                hasLayout |= tile.hasLayout && tile.layoutAspect <= 0f && aspects[i] > 0f;
            }
            MosaicLayout.Result result = MosaicLayout.layout(aspects, weights, 0.45f, 2.35f, hints, hasLayout ? 0f : containerAspect);

            // when the container aspect stays the same but the PiP window has another aspect,
            // lay the tiles out for the window's aspect
            int containerWidth = getWidth();
            int containerHeight = getHeight();
            boolean fitToWindow = false;
            // Fitting to the window applies only when the result keeps the container aspect, the
            // view's aspect differs from it, and the window has been in PiP for over a second. The
            // window aspect is then used as both bounds.
            if (Math.abs(result.aspect - containerAspect) <= 0.001f && containerWidth > 0 && containerHeight > 0 && !matchesAspect(containerWidth, containerHeight) && isWindowInPip()) {
                float windowAspect = containerWidth / (float) containerHeight;
                result = MosaicLayout.layout(aspects, weights, windowAspect, windowAspect, hints, 0f);
                fitToWindow = true;
            }
            layoutContainerAspect = result.aspect;

            if (BuildVars.LOGS_ENABLED) {
                FileLog.d("group call pip: mosaic " + Arrays.toString(aspects) + (fitToWindow ? " in the window" : "") + " -> " + result);
            }
            // Active and removing tiles are captured first, so a layout during an animation starts
            // from their drawn positions.
            for (Tile tile : tiles) {
                tile.captureFrom(progress);
            }
            for (Tile tile : removing) {
                tile.captureFrom(progress);
                // Removing tiles stay in place and only fade and shrink.
                System.arraycopy(tile.fromRect, 0, tile.toRect, 0, 4);
                tile.toShown = 0f;
            }
            ArrayList<Tile> reordered = new ArrayList<>(count);
            for (int i = 0; i < count; i++) {
                Tile tile = tiles.get(i);
                // Rectangles are copied by original index before the tiles are reordered below.
                System.arraycopy(result.rects, i * 4, tile.toRect, 0, 4);
                tile.toShown = 1f;
                tile.layoutAspect = aspects[i];
                // New tiles, and every tile when not animating, start at their target. When
                // animating they start invisible, so they fade in and grow from 0.8.
                if (!tile.hasLayout || !animate) {
                    System.arraycopy(tile.toRect, 0, tile.fromRect, 0, 4);
                    tile.fromShown = animate ? 0f : 1f;
                    tile.hasLayout = true;
                }
            }
            // result.order gives the new list order of the old indices. getChildDrawingOrder
            // follows it.
            for (int index : result.order) {
                reordered.add(tiles.get(index));
            }
            tiles.clear();
            tiles.addAll(reordered);
            drawingOrder = null;

            // the container aspect only follows the layout when it wasn't fitted to the window
            boolean containerChanged = !fitToWindow && Math.abs(result.aspect - containerAspect) > 0.001f;
            if (containerChanged) {
                containerAspect = result.aspect;
                if (session != null) {
                    // the container aspect is read by the session to compute the bounds
                    session.invalidate();
                }
            }
            updateTextureSizes();
            // The old animator is cancelled without its listeners, so its end does not reset
            // progress or drop tiles on the new state.
            if (animator != null) {
                animator.removeAllListeners();
                animator.cancel();
                animator = null;
            }
            animationPending = false;
            AndroidUtilities.cancelRunOnUIThread(startPendingAnimation);
            if (animate) {
                progress = 0f;
                // When the container aspect changed and the view does not yet match it, the
                // animation waits. onSizeChanged starts it when the size matches, or this timer
                // does after 500 ms.
                if (containerChanged && getWidth() > 0 && getHeight() > 0 && !matchesAspect(getWidth(), getHeight())) {
                    // animate only once the size has caught up with this layout
                    animationPending = true;
                    AndroidUtilities.runOnUIThread(startPendingAnimation, 500);
                } else {
                    startAnimation();
                }
            } else {
                progress = 1f;
                finishRemoving();
            }
            layoutTiles();
        }

        // relayouts when the PiP window's aspect has drifted away from the laid out one
        public final void checkWindowFit() {
            int width = getWidth();
            int height = getHeight();
            if (!started || animationPending || width <= 0 || height <= 0 || tiles.isEmpty() || layoutContainerAspect <= 0f) {
                return;
            }
            if (!isWindowInPip()) {
                return;
            }
            if (Math.abs(Math.log(width / (float) height / layoutContainerAspect)) > 0.06) {
                relayout(true);
            }
        }

        /**
         * The first second after start is ignored, so window fitting does not react during the
         * enter transition.
         */
        public final boolean isWindowInPip() {
            Activity activity = AndroidUtilities.findActivity(getContext());
            return activity != null && AndroidUtilities.isInPictureInPictureMode(activity) && SystemClock.elapsedRealtime() - startTime > 1000;
        }

        public final boolean matchesAspect(int width, int height) {
            // same tolerance as checkWindowFit
            return Math.abs(Math.log(width / (float) height / containerAspect)) < 0.06;
        }

        /**
         * Runs a 420 ms ease-out quint from 0 to 1, laying out every frame. When it ends, the
         * state settles and fading tiles are released.
         */
        public final void startAnimation() {
            animationPending = false;
            AndroidUtilities.cancelRunOnUIThread(startPendingAnimation);
            if (animator != null) {
                animator.removeAllListeners();
                animator.cancel();
            }
            animator = ValueAnimator.ofFloat(0f, 1f);
            animator.setDuration(420);
            animator.setInterpolator(CubicBezierInterpolator.EASE_OUT_QUINT);
            animator.addUpdateListener(a -> {
                progress = (float) a.getAnimatedValue();
                layoutTiles();
            });
            animator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    animator = null;
                    progress = 1f;
                    finishRemoving();
                    layoutTiles();
                }
            });
            animator.start();
        }

        /**
         * Releases and removes every tile that has finished fading out.
         */
        public final void finishRemoving() {
            for (Tile tile : removing) {
                tile.release();
                removeView(tile);
            }
            removing.clear();
            drawingOrder = null;
        }

        /**
         * Sets texture sizes from the final rectangles in pixels. It is skipped until the view has
         * a size, and onSizeChanged runs it again.
         */
        public final void updateTextureSizes() {
            int width = getWidth();
            int height = getHeight();
            if (width == 0 || height == 0) {
                return;
            }
            for (Tile tile : tiles) {
                tile.setTargetSize(Math.round((tile.toRect[2] - tile.toRect[0]) * width), Math.round((tile.toRect[3] - tile.toRect[1]) * height));
            }
        }

        /**
         * Positions all tiles at the current progress. The drawing order comes from
         * getChildDrawingOrder, not from this order.
         */
        public final void layoutTiles() {
            int width = getWidth();
            int height = getHeight();
            if (width == 0 || height == 0) {
                return;
            }
            for (Tile tile : removing) {
                layoutTile(tile, width, height);
            }
            for (Tile tile : tiles) {
                layoutTile(tile, width, height);
            }
            invalidate();
        }

        /**
         * Rectangles are interpolated from container fractions. Half the gap is taken only from
         * inner edges, so outer edges stay flush. Example: with width 400 and a 4 px gap, a left
         * edge at 0.5 lands at 202. Sizes never drop below 1 px.
         */
        public final void layoutTile(Tile tile, int width, int height) {
            float[] rect = tile.currentRect;
            tile.getRect(progress, rect);
            float hgap = gap / 2f;
            int left = Math.round(rect[0] * width + (rect[0] > 0.001f ? hgap : 0));
            int top = Math.round(rect[1] * height + (rect[1] > 0.001f ? hgap : 0));
            int right = Math.round(rect[2] * width - (rect[2] < 0.999f ? hgap : 0));
            int bottom = Math.round(rect[3] * height - (rect[3] < 0.999f ? hgap : 0));
            int tw = Math.max(1, right - left);
            int th = Math.max(1, bottom - top);
            if (tile.getMeasuredWidth() != tw || tile.getMeasuredHeight() != th || tile.isLayoutRequested()) {
                tile.measure(MeasureSpec.makeMeasureSpec(tw, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(th, MeasureSpec.EXACTLY));
            }
            tile.layout(left, top, left + tw, top + th);
            float shown = tile.getShown(progress);
            tile.setAlpha(shown);
            // Appearing tiles grow from 80% size and disappearing ones shrink to it, in step with
            // their alpha.
            tile.setScaleX(0.8f + 0.2f * shown);
            tile.setScaleY(0.8f + 0.2f * shown);
        }

        /**
         * Tiles are not measured here, because layoutTile measures them at their interpolated
         * size. The status text leaves 32 dp free on each side.
         */
        @Override
        public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            int width = MeasureSpec.getSize(widthMeasureSpec);
            int height = MeasureSpec.getSize(heightMeasureSpec);
            setMeasuredDimension(width, height);
            micView.measure(MeasureSpec.makeMeasureSpec(AndroidUtilities.dp(28), MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(AndroidUtilities.dp(28), MeasureSpec.EXACTLY));
            statusView.measure(MeasureSpec.makeMeasureSpec(Math.max(0, width - AndroidUtilities.dp(64)), MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
            selfView.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
        }

        /**
         * On a resize, a pending animation starts once the size matches the new aspect. Otherwise
         * the window fit is checked again after the resize settles.
         */
        @Override
        public void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
            super.onSizeChanged(width, height, oldWidth, oldHeight);
            updateTextureSizes();
            if (animationPending) {
                if (width > 0 && height > 0 && matchesAspect(width, height)) {
                    // the surface caught up with the pending layout
                    post(startPendingAnimation);
                }
            } else {
                // recheck the fit after a resize
                post(this::checkWindowFit);
            }
        }

        /**
         * The mic sits 6 dp from the top-left corner, the status is centered 8 dp from the top,
         * and the self view fills the view. Tiles are then placed by layoutTiles.
         */
        @Override
        public void onLayout(boolean changed, int left, int top, int right, int bottom) {
            micView.layout(AndroidUtilities.dp(6), AndroidUtilities.dp(6), AndroidUtilities.dp(6) + micView.getMeasuredWidth(), AndroidUtilities.dp(6) + micView.getMeasuredHeight());
            int width = right - left;
            int statusLeft = (width - statusView.getMeasuredWidth()) / 2;
            statusView.layout(statusLeft, AndroidUtilities.dp(8), statusLeft + statusView.getMeasuredWidth(), AndroidUtilities.dp(8) + statusView.getMeasuredHeight());
            selfView.layout(0, 0, width, bottom - top);
            layoutTiles();
        }

        /**
         * A new child changes the child count, so the cached order is dropped.
         */
        @Override
        public void onViewAdded(View child) {
            super.onViewAdded(child);
            drawingOrder = null;
        }

        @Override
        public void onViewRemoved(View child) {
            super.onViewRemoved(child);
            drawingOrder = null;
        }

        /**
         * Draws pending tiles first, then fading tiles, then active tiles in layout order, and
         * every non-tile overlay last so it stays on top. If the lists and the children disagree
         * in number, the identity order is used instead.
         */
        @Override
        public int getChildDrawingOrder(int childCount, int i) {
            int[] order = drawingOrder;
            if (order == null || order.length != childCount) {
                order = new int[childCount];
                int n = 0;
                for (Tile tile : pending) {
                    int index = indexOfChild(tile);
                    if (index >= 0 && n < childCount) {
                        order[n++] = index;
                    }
                }
                for (Tile tile : removing) {
                    int index = indexOfChild(tile);
                    if (index >= 0 && n < childCount) {
                        order[n++] = index;
                    }
                }
                for (Tile tile : tiles) {
                    int index = indexOfChild(tile);
                    if (index >= 0 && n < childCount) {
                        order[n++] = index;
                    }
                }
                for (int index = 0; index < childCount && n < childCount; index++) {
                    if (!(getChildAt(index) instanceof Tile)) {
                        order[n++] = index;
                    }
                }
                if (n != childCount) {
                    for (int index = 0; index < childCount; index++) {
                        order[index] = index;
                    }
                }
                drawingOrder = order;
            }
            return order[i];
        }
    }
}
