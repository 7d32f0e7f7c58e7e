/*
 * Shows the video of an RTMP-stream group call outside its sheet while the call lasts, in an
 * in-app floating texture and in a system picture-in-picture view. One static instance registers
 * with the PiP coordinator as content and listens for group call notifications, and static
 * update() creates it or tears it down from the call state. Frames from the call's first visible
 * video participant arrive in one FrameFanout sink. The fanout copies each frame to whichever of
 * the floating renderer and the system view's renderer is attached, and records its size and
 * arrival time. Stalls are judged by how recent the last frame is: the floating path gets a static
 * avatar frame pushed in every half second, while the system view fades its texture out over an
 * avatar view. Each change to the fanout's sinks is followed by bindStream(), which adds or
 * removes the fanout as an extra remote sink to match.
 */
package org.telegram.ui.Components.voip;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.os.SystemClock;
import android.view.View;
import android.widget.FrameLayout;

import java.nio.ByteBuffer;

import org.telegram.messenger.AccountInstance;
import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.BuildVars;
import org.telegram.messenger.ChatObject;
import org.telegram.messenger.FileLog;
import org.telegram.messenger.ImageLocation;
import org.telegram.messenger.ImageReceiver;
import org.telegram.messenger.NotificationCenter;
import org.telegram.messenger.UserConfig;
import org.telegram.messenger.voip.VideoCapturerDevice;
import org.telegram.messenger.voip.VoIPService;
import org.telegram.tgnet.TLRPC;
import org.telegram.ui.Components.AvatarDrawable;
import org.telegram.ui.Components.LayoutHelper;
import org.telegram.ui.GroupCallActivity;
import org.telegram.ui.LaunchActivity;
import org.telegram.utils.pip.PipContent;
import org.telegram.utils.pip.PipCoordinator;
import org.telegram.utils.pip.PipSession;
import org.telegram.utils.pip.PipTextureView;
import org.webrtc.JavaI420Buffer;
import org.webrtc.RendererCommon;
import org.webrtc.VideoFrame;
import org.webrtc.VideoSink;

/**
 * Picture-in-picture content for an RTMP stream group call: feeds the stream's video to a floating
 * renderer and to a system PiP view, showing an avatar placeholder while the stream stalls.
 */
public class RtmpStreamPipContent implements PipContent, NotificationCenter.NotificationCenterDelegate {

    /**
     * Shared instance, filled by obtain(); update() sets it to null before calling release() on
     * the old object.
     */
    public static RtmpStreamPipContent instance;

    public final int account;
    /**
     * One sink object for the instance's whole life, so removeExtraRemoteSink is passed the same
     * reference that addExtraRemoteSink received.
     */
    public final FrameFanout fanout = new FrameFanout();

    public PipSession session;
    public PipEglRenderer floatingRenderer;
    public StallPlaceholder stallPlaceholder;
    /**
     * Elapsed-realtime moment the floating view last started; stall checks ignore frames older
     * than this.
     */
    public long floatingStartTime;

    /**
     * Participant and stream kind the fanout is attached to; a null boundParticipant means nothing
     * is attached, and boundPresentation is then ignored.
     */
    public TLRPC.GroupCallParticipant boundParticipant;
    public boolean boundPresentation;

    /**
     * Uses the selected account when there is no VoIP service; the account is fixed at
     * construction and is not revisited while the instance lives.
     */
    public static RtmpStreamPipContent obtain() {
        if (instance == null) {
            VoIPService service = VoIPService.getSharedInstance();
            instance = new RtmpStreamPipContent(service != null ? service.getAccount() : UserConfig.selectedAccount);
        }
        return instance;
    }

    public RtmpStreamPipContent(int account) {
        this.account = account;
        // These observers are removed only in release(), which runs when update() finds no stream.
        NotificationCenter.getInstance(account).addObserver(this, NotificationCenter.groupCallUpdated);
        NotificationCenter.getInstance(account).addObserver(this, NotificationCenter.applyGroupCallVisibleParticipants);
    }

    @Override
    public void didReceivedNotification(int id, int account, Object... args) {
        // rebind if the stream's video moved, refresh the system view
        if (id == NotificationCenter.groupCallUpdated || id == NotificationCenter.applyGroupCallVisibleParticipants) {
            // bindStream returns early when the first visible participant and its kind are
            // unchanged, so frequent notifications are cheap.
            bindStream();
            if (systemView != null) systemView.update();
        }
    }

    // ---- Decision + lifecycle ----

    public static ChatObject.Call getStreamCall() {
        VoIPService service = VoIPService.getSharedInstance();
        ChatObject.Call call = service != null ? service.groupCall : null;
        // Yields the call only while it is an RTMP stream that is not hanging up; every other case
        // gives null, which callers read as no stream.
        return service != null && call != null && call.call != null && call.call.rtmp_stream && !service.isHangingUp() ? call : null;
    }

    /** Syncs the singleton with the call state, releasing it once the stream is gone. */
    public static void update() {
        if (getStreamCall() == null) {
            if (instance != null) {
                RtmpStreamPipContent content = instance;
                instance = null;
                content.release();
            }
            return;
        }
        // ensureSession registers again if the earlier session died; the session is then
        // invalidated on every sync, not only on changes.
        obtain().ensureSession();
        instance.bindStream();
        instance.session.invalidate();
    }

    public static boolean isFloating() {
        return instance != null && instance.session != null && instance.session.isFloating();
    }

    /** Collapse the sheet into the floating view. Returns false when there's no stream. */
    public static boolean openFloating(Activity activity) {
        if (getStreamCall() == null) return false;
        RtmpStreamPipContent content = obtain();
        content.ensureSession();
        // A session in any state other than 0 is not started again; the method just reports
        // whether it is already floating.
        if (content.session.getState() != 0) return content.session.isFloating();

        PipTextureView floatingTextureView = content.session.startFloating(activity, null, true);
        // A null texture view means floating did not start; no field has been changed yet.
        if (floatingTextureView == null) return false;
        content.floatingRenderer = new PipEglRenderer(floatingTextureView);
        content.fanout.floating = content.floatingRenderer;
        // The renderer is put on the fanout first because bindStream attaches only when at least
        // one sink is set.
        content.bindStream();
        content.startStallWatch();
        GroupCallActivity sheet = GroupCallActivity.groupCallInstance;
        // The sheet is dismissed only after the floating view exists, so a failed start leaves it
        // open.
        if (sheet != null) sheet.dismiss();
        notifyVisibility();
        return true;
    }

    /** Hands the floating view back when the sheet is shown. */
    public static void onSheetShown() {
        if (instance != null && instance.session != null && instance.session.isFloating()) {
            instance.closeFloatingForSheet();
        }
    }

    public final void ensureSession() {
        if (session == null || !session.isAlive()) {
            session = PipCoordinator.getInstance().register(this);
        }
    }

    private void release() {
        NotificationCenter.getInstance(account).removeObserver(this, NotificationCenter.groupCallUpdated);
        NotificationCenter.getInstance(account).removeObserver(this, NotificationCenter.applyGroupCallVisibleParticipants);
        if (session != null) {
            // The field is cleared before release so anything called back during release finds
            // session already null.
            PipSession toRelease = session;
            session = null;
            toRelease.release();
        }
        // Also cancels the stall loop and detaches the fanout from the call.
        releaseRenderers();
    }

    // ---- Stall watch + renderer management ----

    public final Runnable stallTick = new Runnable() {
        @Override
        public void run() {
            // Returning without reposting is what ends the loop once the floating renderer is
            // gone.
            if (floatingRenderer == null) return;
            // With no frame since floatingStartTime this turns false 700 ms in, or once 5000 ms
            // pass without a frame after video was shown.
            if (!fanout.isShowingVideo(floatingStartTime)) {
                // waiting for the broadcaster: the placeholder's static frame stands in
                if (stallPlaceholder == null) stallPlaceholder = new StallPlaceholder();
                stallPlaceholder.drawInto(floatingRenderer);
            }
            // The same Runnable reposts itself, so cancelRunOnUIThread(stallTick) stops the whole
            // loop.
            AndroidUtilities.runOnUIThread(this, 500);
        }
    };

    public final void startStallWatch() {
        floatingStartTime = SystemClock.elapsedRealtime();
        AndroidUtilities.cancelRunOnUIThread(stallTick);
        // The first check comes at 700 ms, when the isShowingVideo grace period ends, so the
        // placeholder can appear on the first tick; the earlier cancel keeps a restart from
        // running two loops.
        AndroidUtilities.runOnUIThread(stallTick, 700);
    }

    public final void releaseRenderers() {
        AndroidUtilities.cancelRunOnUIThread(stallTick);
        if (stallPlaceholder != null) {
            stallPlaceholder.release();
            stallPlaceholder = null;
        }
        // Sinks are cleared before unbinding, so the fanout delivers nothing more even if a frame
        // is already in flight.
        fanout.floating = null;
        fanout.system = null;
        if (floatingRenderer != null) {
            floatingRenderer.release();
            floatingRenderer = null;
        }
        unbindStream();
    }

    // ---- Stream binding ----

    public final void bindStream() {
        VoIPService service = VoIPService.getSharedInstance();
        ChatObject.Call call = getStreamCall();
        TLRPC.GroupCallParticipant target = null;
        boolean presentation = false;
        // Both sinks null leaves target null, so an existing binding is dropped below and nothing
        // new is added.
        if ((fanout.floating != null || fanout.system != null) && call != null && !call.visibleVideoParticipants.isEmpty()) {
            ChatObject.VideoParticipant video = call.visibleVideoParticipants.get(0);
            target = video.participant;
            presentation = video.presentation;
        }
        // Participants are compared by reference; the same object and kind counts as already
        // bound.
        if (target == boundParticipant && presentation == boundPresentation) return;
        unbindStream();
        // The binding is recorded only when the service accepts the sink; on failure
        // boundParticipant stays null and the next call tries again.
        if (target != null && service != null && service.addExtraRemoteSink(target, presentation, fanout)) {
            boundParticipant = target;
            boundPresentation = presentation;
            log("bound " + (presentation ? target.presentationEndpoint : target.videoEndpoint));
        }
    }

    public final void unbindStream() {
        if (boundParticipant == null) return;
        VoIPService service = VoIPService.getSharedInstance();
        if (service != null) service.removeExtraRemoteSink(boundParticipant, boundPresentation, fanout);
        // boundPresentation is left as it was; the null participant alone marks the unbound state.
        boundParticipant = null;
    }

    // ---- Sheet round-trip ----

    public final void closeFloatingForSheet() {
        if (session == null) return;
        // The renderer leaves the fanout at once so no more frames reach it, but it is released
        // only in the completeExpand callback, together with the texture handed back.
        PipEglRenderer renderer = floatingRenderer;
        floatingRenderer = null;
        fanout.floating = null;
        final RtmpStreamPipContent content = this;
        session.completeExpand(texture -> {
            if (renderer != null) renderer.release();
            if (texture != null) texture.release();
            // Rebinding there drops the call sink if no system view is attached either.
            content.bindStream();
        });
        notifyVisibility();
    }

    public static void notifyVisibility() {
        // Posted to the UI thread, so listeners run after the current call finishes.
        AndroidUtilities.runOnUIThread(() -> NotificationCenter.getGlobalInstance().postNotificationName(NotificationCenter.groupCallVisibilityChanged));
    }

    /**
     * Hide/show the sheet window while the system view covers it.
     */
    public static void setSheetHidden(boolean hidden) {
        Dialog sheet = GroupCallActivity.groupCallInstance;
        if (sheet == null || sheet.getWindow() == null) return;
        // Only the decor view is hidden; the dialog stays shown, so setting VISIBLE again brings
        // it back as it was.
        sheet.getWindow().getDecorView().setVisibility(hidden ? View.INVISIBLE : View.VISIBLE);
    }

    // ---- Content interface ----

    @Override
    public int getPriority() {
        return 10;
    }

    @Override
    public int getContentWidth() {
        // Before any frame the size comes from the participant's aspect: an aspect of 1.7778 gives
        // 1778 by 1000, and no aspect gives 16 by 9.
        if (fanout.frameWidth > 0) return fanout.frameWidth;
        float aspect = getParticipantAspect();
        return aspect > 0 ? Math.round(1000 * aspect) : 16;
    }

    @Override
    public int getContentHeight() {
        // Must use the same fallback order as getContentWidth so the pair stays one ratio.
        return fanout.frameHeight > 0 ? fanout.frameHeight : (getParticipantAspect() > 0 ? 1000 : 9);
    }

    public static float getParticipantAspect() {
        ChatObject.Call call = getStreamCall();
        // Reads the same first visible participant that bindStream attaches to.
        if (call != null && !call.visibleVideoParticipants.isEmpty()) return call.visibleVideoParticipants.get(0).aspectRatio;
        return 0;
    }

    @Override
    public boolean isPlaying() {
        // A live stream always reports playing, with no duration, position, buffer or controls;
        // the playback methods below do nothing.
        return true;
    }

    @Override
    public void play() { }

    @Override
    public void pause() { }

    @Override
    public void seekTo(long timeMs) { }

    @Override
    public long getDuration() {
        return 0;
    }

    @Override
    public long getCurrentPosition() {
        return 0;
    }

    @Override
    public float getBufferedProgress() {
        return 0;
    }

    @Override
    public boolean hasPlaybackControls() {
        return false;
    }

    @Override
    public boolean needsPipOutsideApp() {
        // Asks for picture-in-picture outside the app for as long as a stream exists.
        return getStreamCall() != null;
    }

    @Override
    public boolean isPrimaryVisible() {
        GroupCallActivity sheet = GroupCallActivity.groupCallInstance;
        // True only while the sheet exists, its UI is marked visible and it shows an RTMP stream.
        return sheet != null && GroupCallActivity.groupCallUiVisible && sheet.isRtmpStream();
    }

    @Override
    public void getPrimaryVideoRect(Rect out) {
        // Reports no on-screen video area for the primary view.
        out.setEmpty();
    }

    @Override
    public void releasePrimary(PipTextureView texture) {
        // The texture view handed over becomes the floating renderer, and the stall watch restarts
        // its clock from now.
        floatingRenderer = new PipEglRenderer(texture);
        fanout.floating = floatingRenderer;
        bindStream();
        startStallWatch();
    }

    @Override
    public void restorePrimary(SurfaceTexture texture) {
        // The renderer is taken off the fanout and rebound before it is released, so the fanout no
        // longer holds it when it is freed.
        PipEglRenderer renderer = floatingRenderer;
        floatingRenderer = null;
        fanout.floating = null;
        bindStream();
        if (renderer != null) renderer.release();
        texture.release();
    }

    @Override
    public void onExpandRequested() {
        // tap = expand back into the sheet
        VoIPService service = VoIPService.getSharedInstance();
        LaunchActivity activity = LaunchActivity.instance;
        // Expands only while the service, the launch activity and the stream all exist, creating
        // the sheet first if none is open.
        if (service != null && activity != null && getStreamCall() != null) {
            if (GroupCallActivity.groupCallInstance == null) {
                GroupCallActivity.create(activity, AccountInstance.getInstance(service.getAccount()), null, null, false, null);
            }
            closeFloatingForSheet();
            return;
        }
        if (session != null) session.dismiss(); // no stream anymore
    }

    @Override
    public void onDismissed() {
        // With session cleared first, isFloating() and onSheetShown() treat the content as not
        // floating during the teardown below.
        session = null;
        // A system view still attached may have hidden the sheet window, so it is shown again.
        if (systemView != null) setSheetHidden(false);
        releaseRenderers();
        notifyVisibility();
        // re-sync with the call state once the dismissal has settled
        AndroidUtilities.runOnUIThread(RtmpStreamPipContent::update);
    }

    // ---- System-window hosting ----

    @Override
    public View createSystemView(Context context) {
        return new StreamSystemView(context);
    }

    @Override
    public void onSystemEnter(View view) {
        // The cast relies on the view having come from createSystemView.
        systemView = (StreamSystemView) view;
        systemView.start();
        // The system view's renderer becomes the second fanout sink; bindStream then attaches to
        // the call if it was not attached yet.
        fanout.system = systemView.textureView.renderer;
        bindStream();
    }

    @Override
    public void onSystemEntered(View view) {
        // The sheet window is hidden only once the system view has fully entered.
        setSheetHidden(true);
    }

    @Override
    public void onSystemExit(View view) {
        setSheetHidden(false);
        detachSystemView(view);
    }

    @Override
    public void releaseSystemView(View view) {
        // Sheet visibility is restored only for the current system view; an older one is just
        // stopped and freed below.
        if (view == systemView) setSheetHidden(false);
        detachSystemView(view);
        ((StreamSystemView) view).release();
    }

    // ---- System hosting view ----

    public StreamSystemView systemView;

    public final class StreamSystemView extends FrameLayout {

        /**
         * Sits under the texture view, so fading the texture out reveals the avatar.
         */
        public final CallPipAvatarView avatarView;
        public final VoIPTextureView textureView;

        public boolean started;
        /**
         * Starts true to match the texture's full starting alpha, so the first update that finds
         * no video fades it out.
         */
        public boolean videoShown = true;
        /**
         * Creation time is the grace-period start for isShowingVideo, giving 700 ms before the
         * avatar shows through.
         */
        public final long createdAt = SystemClock.elapsedRealtime();

        public final Runnable tick = new Runnable() {
            @Override
            public void run() {
                update();
                // Reposts only while started, so stop() ends the loop even from inside a running
                // tick.
                if (started) AndroidUtilities.runOnUIThread(this, 500);
            }
        };

        public StreamSystemView(Context context) {
            super(context);
            setBackgroundColor(0xFF000000);
            avatarView = new CallPipAvatarView(context);
            addView(avatarView, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.MATCH_PARENT));
            textureView = new VoIPTextureView(context, false, false, false, false);
            textureView.renderer.setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_FILL);
            textureView.scaleType = VoIPTextureView.SCALE_TYPE_FILL;
            textureView.renderer.setRotateTextureWithScreen(true);
            // Initialized with the EGL base context from VideoCapturerDevice before the view is
            // added.
            textureView.renderer.init(VideoCapturerDevice.getEglBase().getEglBaseContext(), null);
            if (textureView.backgroundView != null) textureView.backgroundView.setVisibility(GONE);
            addView(textureView, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.MATCH_PARENT));
            ChatObject.Call call = getStreamCall();
            VoIPService service = VoIPService.getSharedInstance();
            // The avatar gets a peer only when a stream and chat exist; otherwise it is left as
            // constructed.
            if (call != null && service != null && service.getChat() != null) {
                avatarView.setPeer(service.getAccount(), service.getChat());
            }
        }

        public void start() {
            // Guarded so repeated start() calls post no second tick loop, while update() still
            // runs each time.
            if (!started) {
                started = true;
                AndroidUtilities.runOnUIThread(tick, 500);
            }
            update();
        }

        public void stop() {
            started = false;
            AndroidUtilities.cancelRunOnUIThread(tick);
        }

        public void update() {
            setVideoShown(fanout.isShowingVideo(createdAt));
        }

        public final void setVideoShown(boolean shown) {
            if (videoShown == shown) return;
            videoShown = shown;
            textureView.animate().cancel();
            // A 200 ms alpha fade; cancelling first means a reversal starts from the current alpha
            // instead of waiting for the old fade.
            textureView.animate().alpha(shown ? 1f : 0).setDuration(200).start();
        }

        public void release() {
            stop();
            // Releases only the renderer; the fanout's reference to it is cleared separately in
            // detachSystemView.
            textureView.renderer.release();
        }
    }

    public final void detachSystemView(View view) {
        if (view == systemView) {
            systemView.stop();
            systemView = null;
            fanout.system = null;
            bindStream();
        }
    }

    // ---- Stall placeholder ----

    /** Avatar on a dark background as a static frame, shown only during stream stalls. */
    public static final class StallPlaceholder {

        public final ImageReceiver imageReceiver = new ImageReceiver();
        public VideoFrame frame;

        public StallPlaceholder() {
            VoIPService service = VoIPService.getSharedInstance();
            TLRPC.Chat chat = service != null ? service.getChat() : null;
            AvatarDrawable drawable = new AvatarDrawable();
            if (chat != null) {
                drawable.setInfo(service.getAccount(), chat);
                imageReceiver.setCurrentAccount(service.getAccount());
            }
            // Round radius 60 on a 120 px square makes the avatar a circle.
            imageReceiver.setRoundRadius(60);
            imageReceiver.setDelegate((receiver, set, thumb, memCache) -> {
                if (set && !thumb) rebuild(); // the frame is static — repaint when the photo lands
            });
            imageReceiver.onAttachedToWindow();
            // The avatar drawable is the placeholder until the small chat photo loads; with no
            // chat only the drawable is used.
            imageReceiver.setImage(chat != null ? ImageLocation.getForChat(chat, ImageLocation.TYPE_SMALL) : null, "100_100", drawable, null, chat, 0);
            rebuild();
        }

        public final void rebuild() {
            // A new 640x360 bitmap is painted each time: background fill, then the 120 px avatar
            // at (260, 120), since 640/2 - 60 = 260 and 360/2 - 60 = 120.
            Bitmap bitmap = Bitmap.createBitmap(640, 360, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            canvas.drawColor(0xFF1B1F23);
            imageReceiver.setImageCoords(640 / 2 - 120 / 2, 360 / 2 - 120 / 2, 120, 120);
            imageReceiver.draw(canvas);
            // Rotation and timestamp are both 0; the bitmap is recycled right away because toI420
            // has already copied its pixels.
            VideoFrame newFrame = new VideoFrame(toI420(bitmap), 0, 0);
            bitmap.recycle();
            // The old frame is released only after the new one is built, so frame is never null
            // between them.
            if (frame != null) frame.release();
            frame = newFrame;
        }

        public void drawInto(VideoSink sink) {
            // Pushes the same frame object on every call until rebuild replaces it.
            if (frame != null) sink.onFrame(frame);
        }

        public void release() {
            // Detaching the receiver matches the onAttachedToWindow call made in the constructor.
            imageReceiver.onDetachedFromWindow();
            if (frame != null) {
                frame.release();
                frame = null;
            }
        }

        public static JavaI420Buffer toI420(Bitmap bitmap) {
            int width = bitmap.getWidth(), height = bitmap.getHeight();
            int[] pixels = new int[width * height];
            // The pixels are read row by row with stride equal to width, so the index row * width
            // + col picks one pixel.
            bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
            JavaI420Buffer buffer = JavaI420Buffer.allocate(width, height);
            ByteBuffer y = buffer.getDataY(), u = buffer.getDataU(), v = buffer.getDataV();
            int strideY = buffer.getStrideY(), strideU = buffer.getStrideU(), strideV = buffer.getStrideV();
            for (int row = 0; row < height; row++) {
                for (int col = 0; col < width; col++) {
                    int color = pixels[row * width + col];
                    int r = (color >> 16) & 0xFF, g = (color >> 8) & 0xFF, b = color & 0xFF;
                    // Integer BT.601 limited-range luma: white (255,255,255) gives ((220 * 255 +
                    // 128) >> 8) + 16 = 219 + 16 = 235, black gives 16, and both give U = V = 128.
                    y.put(row * strideY + col, (byte) (((66 * r + 129 * g + 25 * b + 128) >> 8) + 16));
                    if ((row & 1) == 0 && (col & 1) == 0) {
                        // the top-left pixel of each 2x2 block supplies its chroma sample
                        int uu = ((-38 * r - 74 * g + 112 * b + 128) >> 8) + 128;
                        int vv = ((112 * r - 94 * g - 18 * b + 128) >> 8) + 128;
                        // Chroma planes are half width and half height; with the even 640x360
                        // size, each chroma position is written exactly once.
                        u.put(row / 2 * strideU + col / 2, (byte) uu);
                        v.put(row / 2 * strideV + col / 2, (byte) vv);
                    }
                }
            }
            return buffer;
        }
    }

    // ---- Frame fanout ----

    public final class FrameFanout implements VideoSink {

        /**
         * Fields are volatile because UI-thread code sets the sinks while onFrame posts work back
         * to the UI thread.
         */
        public volatile VideoSink floating;
        public volatile VideoSink system;
        public volatile long lastFrameTime;
        public volatile int frameWidth, frameHeight;

        @Override
        public void onFrame(VideoFrame frame) {
            long now = SystemClock.elapsedRealtime();
            // A gap over 5000 ms counts as a resume and forces a size callback even at the same
            // size; the first frame differs from the starting 0x0 size and triggers one anyway.
            boolean resumed = now - lastFrameTime > 5000;
            lastFrameTime = now;

            int width = frame.getRotatedWidth(), height = frame.getRotatedHeight();

            if (width != frameWidth || height != frameHeight || resumed) {
                frameWidth = width;
                frameHeight = height;
                AndroidUtilities.runOnUIThread(onSizeChanged);
            }

            // Each sink is read once into a local, so one cleared between the null check and the
            // call is not dereferenced.
            VideoSink fl = floating, sys = system;
            if (fl != null) fl.onFrame(frame);
            if (sys != null) sys.onFrame(frame);
        }

        /** Frame recency decides; before the first frame after startTime, a short grace period applies. */
        public boolean isShowingVideo(long startTime) {
            long now = SystemClock.elapsedRealtime();
            // Example: started at t with no frame since, it returns true at t+500 and false at
            // t+800; once a frame arrives after t, video counts as shown until 5000 ms pass
            // without one.
            if (lastFrameTime < startTime) return now - startTime < 700;
            return now - lastFrameTime < 5000;
        }

        public final Runnable onSizeChanged = () -> {
            // Runs on the UI thread: the coordinator session re-reads the content size, and the
            // system view rechecks whether video is showing.
            if (session != null) session.invalidate();
            if (systemView != null) systemView.update();
        };
    }

    // ---- Logging ----

    public static void log(String string) {
        // Only writes to the debug log when logs are enabled in the build.
        if (BuildVars.LOGS_ENABLED) {
            FileLog.d("rtmp pip: " + string);
        }
    }
}
