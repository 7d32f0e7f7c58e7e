package org.telegram.ui.Components.voip;

import android.content.Context;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.LocaleController;
import org.telegram.messenger.R;
import org.telegram.messenger.UserObject;
import org.telegram.messenger.voip.Instance;
import org.telegram.messenger.voip.VideoCapturerDevice;
import org.telegram.messenger.voip.VoIPService;
import org.telegram.tgnet.TLRPC;
import org.telegram.ui.ActionBar.Theme;
import org.telegram.ui.Components.LayoutHelper;
import org.webrtc.RendererCommon;

/**
 * Content of the system picture-in-picture window during a call.
 *
 * <p>Shows the remote video when it is available, otherwise the peer's avatar
 * and name. On top of that it draws the local preview ({@link CallPipSelfView}),
 * a mute badge at top-left and a connecting / reconnecting status row.
 */
public final class CallSystemPipView extends FrameLayout {

    public final VoIPTextureView textureView;
    public final CallPipAvatarView avatarView;
    public final TextView         nameView;
    public final TextView         statusView;
    public final ImageView        micView;
    public final CallPipSelfView  selfView;

    public TLRPC.User             shownUser;
    public boolean                videoShown = false;

    /**
     * Start of the current wait for the first remote frame. While remote video
     * is active but no frame has been rendered yet, the avatar stays hidden for
     * at most {@link #FRAME_WAIT_GRACE_MS} after this moment.
     */
    public long createdAt = SystemClock.elapsedRealtime();

    /**
     * Maximum time the avatar is hidden while waiting for the first remote
     * frame.
     */
    private static final long FRAME_WAIT_GRACE_MS = 1_200;

    public CallSystemPipView(@NonNull Context context) {
        super(context);
        setBackgroundColor(0xFF1B1F23);

        textureView = new VoIPTextureView(context, false, true, false, false);
        textureView.renderer.setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_FIT);
        textureView.renderer.setEnableHardwareScaler(true);
        textureView.renderer.setRotateTextureWithScreen(true);
        textureView.scaleType = VoIPTextureView.SCALE_TYPE_FIT;
        // Initialise the renderer with the shared EGL context.
        textureView.renderer.init(VideoCapturerDevice.getEglBase().getEglBaseContext(), null);
        // Hide the texture view's own background; the avatar view below is the fallback.
        if (textureView.backgroundView != null) {
            textureView.backgroundView.setVisibility(GONE);
        }
        addView(textureView, LayoutHelper.createFrame(
            LayoutHelper.MATCH_PARENT, LayoutHelper.MATCH_PARENT
        ));

        // Avatar fills the PiP. Shown while no remote video is displayed.
        avatarView = new CallPipAvatarView(context);
        // Added after textureView, so it draws above the video and covers it whenever
        // setVideoShown(false) makes it visible.
        addView(avatarView, LayoutHelper.createFrame(
            LayoutHelper.MATCH_PARENT, LayoutHelper.MATCH_PARENT
        ));

        nameView = new TextView(context);
        nameView.setTextColor(0xFFFFFFFF);
        nameView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13);
        nameView.setSingleLine();
        nameView.setEllipsize(TextUtils.TruncateAt.END);
        nameView.setGravity(Gravity.CENTER_HORIZONTAL);
        nameView.setShadowLayer(AndroidUtilities.dp(2), 0, 0, 0x80000000);
        addView(nameView, LayoutHelper.createFrame(
            LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT,
            Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 12, 0, 12, 8
        ));

        statusView = new TextView(context);
        statusView.setTextColor(0xB3FFFFFF);
        statusView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 11);
        statusView.setSingleLine();
        statusView.setGravity(Gravity.CENTER_HORIZONTAL);
        statusView.setShadowLayer(AndroidUtilities.dp(2), 0, 0, 0x80000000);
        statusView.setVisibility(GONE);
        addView(statusView, LayoutHelper.createFrame(
            LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT,
            Gravity.TOP | Gravity.CENTER_HORIZONTAL, 32, 8, 32, 0
        ));

        // Local preview slot.
        selfView = new CallPipSelfView(context);
        // Child order sets drawing order. The preview draws above the name and status, and
        // micView, added last, is on top.
        addView(selfView, LayoutHelper.createFrame(
            LayoutHelper.MATCH_PARENT, LayoutHelper.MATCH_PARENT
        ));
        // Started here and stopped only in release(), which also releases the renderer initialised
        // above.
        selfView.start();

        micView = new ImageView(context);
        micView.setScaleType(ImageView.ScaleType.CENTER);
        micView.setColorFilter(0xFFFFFFFF);
        micView.setBackground(Theme.createCircleDrawable(AndroidUtilities.dp(28), 0x66000000));
        addView(micView, LayoutHelper.createFrame(28, 28, Gravity.TOP | Gravity.LEFT, 6, 6, 0, 0));
    }

    /**
     * Returns {@code true} iff the service exists and the remote side's video
     * is active.
     */
    public static boolean hasRemoteVideo(@Nullable VoIPService service) {
        // Any state other than active, such as paused or inactive, counts as no remote video.
        return service != null && service.getRemoteVideoState() == Instance.VIDEO_STATE_ACTIVE;
    }

    /** Refresh every observable from the current call. */
    public void update() {
        VoIPService service = VoIPService.getSharedInstance();
        // Without a service nothing changes, and every child keeps its last visibility and text.
        if (service == null) return;

        TLRPC.User user = service.getUser_2();
        // Uses reference comparison, so the avatar and name are rebound only when a different user
        // object arrives. A null user keeps whatever was shown last.
        if (user != null && user != shownUser) {
            shownUser = user;
            avatarView.setPeer(service.getAccount(), user);
            nameView.setText(UserObject.getUserName(user));
        }

        boolean hasRemoteVideo = hasRemoteVideo(service);
        // The avatar stays hidden only while remote video is active, no frame has rendered yet,
        // and less than 1200 ms have passed since createdAt. For example, with createdAt at 10000
        // ms, an update at 10900 ms gives 900 < 1200, so the avatar is hidden. At 11300 ms it
        // shows again until a frame arrives.
        boolean waitingForFreshFrame = hasRemoteVideo && !textureView.renderer.isFirstFrameRendered()
            && SystemClock.elapsedRealtime() - createdAt < FRAME_WAIT_GRACE_MS;
        // Video counts as shown only while remote video is active. A rendered frame keeps it shown
        // for good; without one, only the grace window does.
        setVideoShown(hasRemoteVideo && (textureView.renderer.isFirstFrameRendered() || waitingForFreshFrame));

        // Mute badge (top-left).
        micView.setImageResource(service.isMicMute() ? R.drawable.msg_voice_muted : R.drawable.msg_voice_unmuted);

        // Local preview.
        selfView.update();

        // Status row: 5 is reconnecting, 3 is established; every other state
        // is shown as connecting.
        int state = service.getCallState();
        // Reconnecting must be tested before the != 3 branch, or state 5 would show as connecting.
        if (state == 5) {
            statusView.setText(LocaleController.getString(R.string.VoipReconnecting));
            statusView.setVisibility(VISIBLE);
        } else if (state != 3) {
            statusView.setText(LocaleController.getString(R.string.VoipConnecting));
            statusView.setVisibility(VISIBLE);
        } else {
            statusView.setVisibility(GONE);
        }
    }

    public final void setVideoShown(boolean shown) {
        // Repeated updates with the same value do nothing. The initial false matches the avatar
        // and name being visible after construction.
        if (videoShown == shown) return;
        videoShown = shown;
        avatarView.setVisibility(shown ? GONE : VISIBLE);
        nameView.setVisibility(shown ? GONE : VISIBLE);
    }

    /**
     * Restart the {@link #FRAME_WAIT_GRACE_MS} window and refresh the view.
     */
    public void restartFrameWait() {
        // Uses the monotonic elapsed clock, so wall-clock changes do not shorten or stretch the
        // grace window.
        createdAt = SystemClock.elapsedRealtime();
        update();
    }

    /** Stop the local preview and release the remote renderer. */
    public void release() {
        selfView.stop();
        textureView.renderer.release();
    }
}
