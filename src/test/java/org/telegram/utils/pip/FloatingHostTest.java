/*
 * Tests the floating picture-in-picture window: a live stream put into it from its chat, and a
 * recording Player registered directly with the coordinator. The window's layout params and the
 * saved PipConfig are checked after drags, pinches and taps driven through Start, so placement,
 * scale and controls are read from the same objects the window uses. tearDown hangs up any call
 * and clears the static instances, the saved config and the server, because the next test's window
 * would otherwise start from this one's state.
 */
package org.telegram.utils.pip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.voip.VoIPService;
import org.telegram.start.Start;
import org.telegram.ui.Components.SeekSpeedDrawable;
import org.telegram.ui.Components.voip.GroupCallPipContent;
import org.telegram.ui.Components.voip.RtmpStreamPipContent;
import org.telegram.ui.LaunchActivity;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class FloatingHostTest {

    private LaunchActivity activity;

    @After
    public void tearDown() {
        // A call left running would keep the stream's content alive into the next test.
        if (VoIPService.getSharedInstance() != null) {
            VoIPService.getSharedInstance().hangUp();
        }
        RtmpStreamPipContent.instance = null;
        GroupCallPipContent.instance = null;
        PipCoordinator.instance = null;
        FloatingHost.PipConfig.reset();
        org.telegram.server.Server.reset();
    }

    // Opens the stand-in live stream of "Daily Tech" from its chat and puts it in the floating window.
    private FloatingHost openStream() {
        // Joins the stream from the chat, then moves it from its sheet into the floating window;
        // the sheet must have closed by then.
        activity = Robolectric.buildActivity(LaunchActivity.class).setup().get();
        Start.settle(500);
        Start.play(activity, "tap:Daily Tech");
        Start.settle(500);
        Start.play(activity, "tap:Join");
        Start.settle(500);
        Dialog sheet = ShadowDialog.getLatestDialog();
        Start.play(activity, "tap:Picture in picture");
        Start.settle(500);
        assertFalse(sheet.isShowing());
        return RtmpStreamPipContent.instance.session.floating;
    }

    @Test
    public void streamOpensFloatsToTheOtherSideScalesAndCloses() {
        FloatingHost host = openStream();
        View window = Start.floatingWindow();
        WindowManager.LayoutParams params = host.windowLayoutParams;
        int pad = AndroidUtilities.dp(16);
        assertTrue(RtmpStreamPipContent.isFloating());
        // At 360dp on an xhdpi screen the display is 720 px wide, so the window starts against the
        // right edge, 16dp in from it and from the top.
        assertEquals(720 - pad - window.getWidth(), params.x);
        assertEquals(pad, params.y);
        assertTrue(host.renderTarget != null && RtmpStreamPipContent.instance.fanout.floating != null);

        // Dragged 400 px left, the window settles against the left edge at the padding, and that x
        // is saved in PipConfig.
        Start.drag(window, -400, 300);
        Start.settle(1000);
        assertEquals(pad, params.x);
        assertTrue(params.y > pad + 200);
        assertEquals(pad, FloatingHost.PipConfig.get().getX(), 0.5f);

        int width = window.getWidth();
        // A 1.5 pinch grows the window; the scale is saved, and the left edge keeps its padding.
        Start.pinch(window, 1.5f);
        Start.settle(1000);
        assertTrue(window.getWidth() > width);
        assertEquals(host.scaleFactor, FloatingHost.PipConfig.get().getScaleFactor(), 0.001f);
        assertEquals(pad, params.x);

        // A tap inside the window shows the controls fully opaque.
        Start.tapAt(window, 100, 60);
        Start.settle(300);
        assertTrue(host.isShowingControls);
        assertEquals(1f, host.controlsView.getAlpha(), 0.01f);
        // Tap at (-23, 23); afterwards no floating window remains, the stream no longer floats and
        // its fanout has dropped the floating target.
        Start.tapAt(window, -23, 23);
        Start.settle(500);
        assertTrue(Start.floatingWindows().isEmpty());
        assertFalse(RtmpStreamPipContent.isFloating());
        assertTrue(RtmpStreamPipContent.instance.fanout.floating == null);
    }

    @Test
    public void reopensWhereItWasLeftAtItsScale() {
        FloatingHost host = openStream();
        Start.drag(Start.floatingWindow(), -400, 200);
        Start.pinch(Start.floatingWindow(), 1.5f);
        Start.settle(1000);
        float scale = host.scaleFactor;
        int y = host.windowLayoutParams.y;
        // The window's own session is dismissed, so the second openStream reads the saved position
        // and scale.
        host.session.dismiss();
        Start.settle(500);

        host = openStream();
        assertEquals(scale, host.scaleFactor, 0.001f);
        assertEquals(AndroidUtilities.dp(16), host.windowLayoutParams.x);
        // y is compared to within 1 px, while x sits again at the left padding.
        assertEquals(y, host.windowLayoutParams.y, 1);
    }

    // Content with a 60 s timeline that records what the floating window asks of it.
    private static class Player implements PipContent {
        /**
         * Starts halfway through the 60 s timeline, so a seek or a progress value can be checked
         * against known numbers.
         */
        long position = 30_000;
        boolean forward;
        /**
         * progress stays at -1 until updateRewind is called, so a value of 0.9 can only come from
         * the swipe.
         */
        float speed, progress = -1;
        boolean rewinding;

        public boolean isPlaying() { return false; }
        public void play() {}
        public void pause() {}
        public void seekTo(long positionMs) { position = positionMs; }
        public long getCurrentPosition() { return position; }
        public long getDuration() { return 60_000; }
        public float getBufferedProgress() { return 0; }
        public boolean needsPipOutsideApp() { return false; }
        public int getContentWidth() { return 1280; }
        public int getContentHeight() { return 720; }
        public boolean isPrimaryVisible() { return false; }
        public void getPrimaryVideoRect(Rect rect) { rect.setEmpty(); }
        public void restorePrimary(SurfaceTexture surface) {}
        public void releasePrimary(PipTextureView view) {}
        public void onExpandRequested() {}
        public void onDismissed() {}

        @Override
        public boolean startRewind(boolean forward, float speed, SeekSpeedDrawable drawable) {
            this.forward = forward;
            this.speed = speed;
            rewinding = true;
            return true;
        }

        @Override
        public void updateRewind(float progress) { this.progress = progress; }

        @Override
        public void cancelRewind() { rewinding = false; }

        @Override
        public boolean isRewinding() { return rewinding; }
    }

    @Test
    public void longPressSeeksWithASpeedAndSwipeProgressAndTheBarShowsThePosition() {
        activity = Robolectric.buildActivity(LaunchActivity.class).setup().get();
        Player player = new Player();
        PipSession session = PipCoordinator.getInstance().register(player);
        session.startFloating(activity, null, false);
        Start.settle(100);
        FloatingHost host = session.floating;
        View window = Start.floatingWindow();
        WindowManager.LayoutParams params = host.windowLayoutParams;

        long down = SystemClock.uptimeMillis();
        // Down at 80% of the width and half the height, in screen coordinates; offsetLocation then
        // shifts it into the window's own coordinates.
        float x = params.x + window.getWidth() * 0.8f, y = params.y + window.getHeight() / 2f;
        MotionEvent event = MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0);
        event.offsetLocation(-params.x, -params.y);
        window.dispatchTouchEvent(event);
        // Holding 600 ms makes a long press on the right side: a forward rewind at speed 2.
        Start.settle(600);
        assertTrue(player.rewinding);
        assertTrue(player.forward);
        assertEquals(2f, player.speed, 0);
        // Moving to 90% of the width passes 0.9 to updateRewind, the finger's place across the
        // window.
        event = MotionEvent.obtain(down, down + 700, MotionEvent.ACTION_MOVE, params.x + window.getWidth() * 0.9f, y, 0);
        event.offsetLocation(-params.x, -params.y);
        window.dispatchTouchEvent(event);
        assertEquals(0.9f, player.progress, 0.01f);

        player.position = 45_000;
        // With the position at 45 000 of 60 000 ms, the bar's progress becomes 0.75.
        session.onRewindProgress(15_000, 15, true);
        assertEquals(0.75f, host.videoProgress, 0.001f);
    }

    @Test
    public void doubleTapOnTheLeftSeeksBackTenSeconds() {
        activity = Robolectric.buildActivity(LaunchActivity.class).setup().get();
        Player player = new Player();
        PipSession session = PipCoordinator.getInstance().register(player);
        session.startFloating(activity, null, false);
        Start.settle(100);
        View window = Start.floatingWindow();
        // Two taps 100 ms apart near the left edge make a double tap.
        Start.tapAt(window, 20, 40);
        Start.settle(100);
        Start.tapAt(window, 20, 40);
        Start.settle(500);
        // 30 000 ms minus 10 000 gives 20 000, and the bar shows 20 000 / 60 000, a third; the
        // window stays open.
        assertEquals(20_000, player.position);
        assertEquals(20_000 / 60_000f, session.floating.videoProgress, 0.001f);
        assertNotNull(session.floating);
    }
}
