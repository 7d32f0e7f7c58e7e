/*
 * Tests ScheduledGuard, which keeps scheduled messages just sent in the static RECENT, by account
 * and dialog. It reports a scheduled-list response as stale while a message sent under a minute
 * ago is missing from it. Two tests call sent and stale directly with messages in dialog 55; the
 * third runs the app and checks that the scheduled list asks again until the new message is shown.
 */
package app.velmevel.chats;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystemClock;
import org.telegram.start.Start;
import org.telegram.tgnet.TLRPC;
import org.telegram.ui.LaunchActivity;
import org.telegram.tgnet.tl.TL_update;

@RunWith(RobolectricTestRunner.class)
public class ScheduledGuardTest {

    private static TLRPC.Message message(int id) {
        TLRPC.Message message = new TLRPC.TL_message();
        message.id = id;
        message.peer_id = new TLRPC.TL_peerUser();
        message.peer_id.user_id = 55;
        return message;
    }

    private static TLRPC.Updates sent(int... ids) {
        TLRPC.Updates updates = new TLRPC.TL_updates();
        for (int id : ids) {
            TL_update.TL_updateNewScheduledMessage update = new TL_update.TL_updateNewScheduledMessage();
            update.message = message(id);
            updates.updates.add(update);
        }
        return updates;
    }

    private static TLRPC.messages_Messages response(int... ids) {
        TLRPC.messages_Messages res = new TLRPC.TL_messages_messages();
        for (int id : ids) res.messages.add(message(id));
        return res;
    }

    /**
     * RECENT is static, so without clearing, entries left by one test would decide the next.
     */
    @Before
    public void clear() {
        ScheduledGuard.RECENT.clear();
    }

    @Test
    public void aMessageSentWithinAMinuteAndMissingIsStale() {
        ScheduledGuard.sent(0, sent(10, 0));
        // Lacks 10, so stale; the next lines aren't: 10 is listed, dialog 56 has nothing recorded,
        // and a null response is not reported stale.
        assertTrue(ScheduledGuard.stale(0, 55, response(11)));
        assertFalse(ScheduledGuard.stale(0, 55, response(10)));
        assertFalse(ScheduledGuard.stale(0, 56, response()));
        assertFalse(ScheduledGuard.stale(0, 55, null));
    }

    @Test
    public void entriesOlderThanAMinuteArePrunedWithTheirDialog() {
        ScheduledGuard.sent(0, sent(10));
        // Past the minute, the entry for 10 is dropped, and its now empty dialog with it, so
        // RECENT ends empty.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(61));
        assertFalse(ScheduledGuard.stale(0, 55, response()));
        assertTrue(ScheduledGuard.RECENT.isEmpty());
    }

    @Test
    public void theScheduledListAsksAgainUntilTheServerHasANewMessage() {
        Start.settle(0);
        LaunchActivity activity = Robolectric.buildActivity(LaunchActivity.class).setup().get();
        Start.settle(500);
        for (String step : new String[]{"tap:Tom Berg", "tap:Scheduled", "type:Happy birthday!", "tap:Send", "back", "tap:Scheduled"}) {
            Start.play(activity, step);
            Start.settle(500);
        }
        // Just after reopening, the list doesn't show the message; within two more simulated
        // seconds a repeated request brings it in.
        assertNull(Start.find(activity.getWindow().getDecorView(), "Happy birthday!"));
        Start.settle(2000);
        assertNotNull(Start.find(activity.getWindow().getDecorView(), "Happy birthday!"));
    }
}
