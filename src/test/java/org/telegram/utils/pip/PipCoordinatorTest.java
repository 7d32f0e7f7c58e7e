/*
 * Drives LaunchActivity through its lifecycle and through a group call into system
 * picture-in-picture, and checks how PipCoordinator, its SystemHost and the call's PipSession
 * follow along. The first test pauses, stops and restarts the activity by hand and checks the
 * coordinator's started and resumed flags and its deferred runnables. The other two join a call
 * through Start script steps, press home, and check that the session moves from the host's
 * candidate to its active session. One then leaves PiP through the mode-change callback; the other
 * starts a second activity. Coordinator, content and server live in static fields, so tearDown
 * resets them all after every test.
 */
package org.telegram.utils.pip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageManager;
import android.view.View;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.telegram.messenger.ApplicationLoader;
import org.telegram.messenger.voip.VoIPService;
import org.telegram.start.Start;
import org.telegram.ui.Components.voip.GroupCallPipContent;
import org.telegram.ui.Components.voip.RtmpStreamPipContent;
import org.telegram.ui.GroupCallActivity;
import org.telegram.ui.LaunchActivity;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class PipCoordinatorTest {

    /**
     * Hangs up any call that is still live, then clears each static instance and the server.
     * Without this, a later test would see this test's call, coordinator or PiP settings.
     */
    @After
    public void tearDown() {
        if (VoIPService.getSharedInstance() != null) {
            VoIPService.getSharedInstance().hangUp();
        }
        RtmpStreamPipContent.instance = null;
        GroupCallPipContent.instance = null;
        GroupCallActivity.groupCallInstance = null;
        PipCoordinator.instance = null;
        FloatingHost.PipConfig.reset();
        org.telegram.server.Server.reset();
    }

    @Test
    public void launchActivityForwardsItsLifecycle() {
        ActivityController<LaunchActivity> controller = Robolectric.buildActivity(LaunchActivity.class).setup();
        LaunchActivity activity = controller.get();
        PipCoordinator coordinator = PipCoordinator.getInstance();
        // setup() alone is enough for the coordinator to hold the activity and mark it both
        // started and resumed.
        assertSame(activity, coordinator.activity);
        assertTrue(coordinator.activityStarted && coordinator.activityResumed);
        // While the activity lives, the system host's layout is attached directly under the
        // activity's decor view.
        assertSame(activity.getWindow().getDecorView(), coordinator.systemHost.layout.getParent());

        controller.pause();
        assertFalse(coordinator.activityResumed);
        boolean[] ran = new boolean[1];
        // Registered while the activity is paused, the runnable is held back; it runs only after
        // the activity is started and resumed again.
        coordinator.runWhenAppResumed(() -> ran[0] = true);
        assertFalse(ran[0]);
        controller.stop();
        assertFalse(coordinator.activityStarted);
        controller.start().resume();
        assertTrue(ran[0]);
        assertTrue(coordinator.activityStarted && coordinator.activityResumed);

        // Destroying the activity drops the coordinator's reference to it and detaches the host
        // layout.
        controller.pause().stop().destroy();
        assertNull(coordinator.activity);
        assertNull(coordinator.systemHost.layout);
    }

    @Test
    public void leavingTheAppWithAGroupCallEntersSystemPipWithTheMosaic() {
        // Grants the picture-in-picture system feature to the package manager, so that pressing
        // home can enter PiP.
        shadowOf(ApplicationLoader.applicationContext.getPackageManager()).setSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE, true);
        ActivityController<LaunchActivity> controller = Robolectric.buildActivity(LaunchActivity.class).setup();
        LaunchActivity activity = controller.get();
        // Each script step is followed by a settle, so the chat, the call screen and the join can
        // finish before the next step or check.
        Start.settle(500);
        Start.play(activity, "tap:Weekend Hike");
        Start.settle(500);
        Start.play(activity, "tap:Join");
        Start.settle(500);
        PipSession session = GroupCallPipContent.instance.session;
        SystemHost host = PipCoordinator.getInstance().systemHost;
        // Once the call is joined, its session is only the host's candidate; it becomes the active
        // session when the app is left.
        assertSame(session, host.candidate);

        Start.home(controller);
        Start.settle(1000);
        assertTrue(activity.isInPictureInPictureMode());
        assertSame(session, host.active);
        assertEquals(PipSession.STATE_IN_SYSTEM_PIP, session.state);
        GroupCallPipContent.MosaicView mosaic = GroupCallPipContent.instance.mosaic;
        // The mosaic is the host layout's target and shows three tiles, one per participant video.
        assertSame(mosaic, host.layout.target);
        assertEquals(3, mosaic.tiles.size());
        // While in PiP the action bar is hidden, every tile shows video, and exactly one tile is
        // marked as speaking.
        assertEquals(View.INVISIBLE, ((View) activity.getActionBarLayout()).getVisibility());
        int speaking = 0;
        for (GroupCallPipContent.Tile tile : mosaic.tiles) {
            assertTrue(tile.videoShown);
            speaking += tile.speaking ? 1 : 0;
        }
        assertEquals(1, speaking);

        // Leaving PiP is simulated by calling the activity's callback directly. The session must
        // then go idle and the action bar must be visible again.
        activity.onPictureInPictureModeChanged(false, activity.getResources().getConfiguration());
        assertNull(host.active);
        assertEquals(PipSession.STATE_IDLE, session.state);
        assertFalse(GroupCallPipContent.isInSystemPip());
        assertEquals(View.VISIBLE, ((View) activity.getActionBarLayout()).getVisibility());
    }

    @Test
    public void anotherActivityStartedDuringSystemPipBringsTheCallBackToTheApp() {
        shadowOf(ApplicationLoader.applicationContext.getPackageManager()).setSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE, true);
        ActivityController<LaunchActivity> controller = Robolectric.buildActivity(LaunchActivity.class).setup();
        Start.settle(500);
        Start.play(controller.get(), "tap:Weekend Hike");
        Start.settle(500);
        Start.play(controller.get(), "tap:Join");
        Start.settle(500);
        PipSession session = GroupCallPipContent.instance.session;
        Start.home(controller);
        Start.settle(1000);
        assertEquals(PipSession.STATE_IN_SYSTEM_PIP, session.state);

        // A second LaunchActivity starting while the call is in PiP must end the PiP session
        // without any call to the mode callback.
        Robolectric.buildActivity(LaunchActivity.class).setup();
        assertEquals(PipSession.STATE_IDLE, session.state);
        assertFalse(GroupCallPipContent.isInSystemPip());
    }
}
