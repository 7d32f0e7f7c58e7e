/*
 * Robolectric tests of the topics side panel. openPanel resets the test server and clears the
 * account's topicsController field by reflection. It then launches an activity, swipes up to five
 * times until the named chat is visible, opens the chat and taps "Topics". rows() turns the
 * visible TopicRow views into their drawn texts, so assertions compare whole rows shaped like
 * "title · date · preview · count", with dates built by LocaleController.stringForMessageListDate.
 * The tests cover the forum chat's list, its header, creating a topic, and search with a delayed
 * server lookup, plus the Saved Messages variant.
 */
package org.telegram.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.MessagesController;
import org.telegram.server.Server;
import org.telegram.start.Start;
import org.telegram.ui.Components.TopicsSidePanel;

import java.time.Duration;
import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class ChatTopicsTest {

    private LaunchActivity openPanel(String chat) {
        Server.reset();
        // The server starts over, and so does the account's copy of its topics.
        try {
            // If the field cannot be found or set, the test fails at once with an AssertionError
            // instead of running on an earlier test's topics.
            field(MessagesController.class, "topicsController").set(MessagesController.getInstance(0), null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        LaunchActivity activity = Robolectric.buildActivity(LaunchActivity.class).setup().get();
        Start.settle(0);
        // Up to five swipes, stopping as soon as the chat's name is found on screen.
        for (int i = 0; i < 5 && Start.find(root(activity), chat) == null; i++) {
            Start.swipe(root(activity), true);
            Start.settle(0);
        }
        Start.play(activity, "tap:" + chat);
        Start.settle(0);
        Start.play(activity, "tap:Topics");
        Start.settle(500);
        return activity;
    }

    private static View root(LaunchActivity activity) {
        return activity.getWindow().getDecorView();
    }

    // The texts of the panel's rows, top to bottom.
    private static ArrayList<String> rows(LaunchActivity activity) {
        ArrayList<String> rows = new ArrayList<>();
        for (View view : Start.shown(root(activity))) {
            // Rows with no drawn text are skipped, so counts include only rows that show
            // something.
            if (view instanceof TopicsSidePanel.TopicRow && Start.drawnText(view) != null) rows.add(Start.drawnText(view));
        }
        return rows;
    }

    private static String date(int date) {
        // The argument is a Unix time in seconds, formatted the same way for every expected row.
        return org.telegram.messenger.LocaleController.stringForMessageListDate(date);
    }

    private static void type(LaunchActivity activity, String text) {
        Start.play(activity, "type:" + text);
        // idle() runs only tasks already due and does not move the clock, so typing here never
        // ends a delayed search; the tests advance time separately.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    @Config(qualifiers = "xhdpi")
    public void theForumChatOpensItsTopicsWhereOneIsFoundAndOpened() throws Exception {
        LaunchActivity activity = openPanel("Project Team");
        ArrayList<String> rows = rows(activity);
        // Row 0 is "All messages", carrying the chat's latest message.
        assertEquals("All messages · " + date(1765875000) + " · Maya: Release notes are ready for · review", rows.get(0));
        // The pinned topic first, with its unread count (two messages after the read date).
        assertEquals("Release Plan · " + date(1765874000) + " · Maya: Code freeze on Friday · 2", rows.get(1));
        assertTrue(rows.get(2).startsWith("General"));
        assertNotNull(Start.find(root(activity), "3 members"));
        assertNotNull(Start.find(root(activity), "New Topic"));
        // The top fade is 16dp tall (32px here).
        View topFade = (View) field(TopicsSidePanel.class, "topFade").get(panel(activity));
        assertEquals(AndroidUtilities.dp(16), topFade.getHeight());

        Start.play(activity, "tap:Search");
        type(activity, "plan");
        assertEquals(1, rows(activity).size());
        Start.settle(400);
        // The count is still 1 after 400 ms, so the later server lookup adds no row for "plan".
        assertEquals(1, rows(activity).size());
        Start.play(activity, "tap:Release Plan");
        Start.settle(500);

        // The opened topic shows its own messages only; messages from other topics are absent.
        assertEquals("Release Plan", ((TextView) Start.find(root(activity), "Release Plan")).getText().toString());
        assertNotNull(Start.find(root(activity), "Code freeze on Friday"));
        assertNotNull(Start.find(root(activity), "QA sign-off by Thursday"));
        assertNull(Start.find(root(activity), "Release notes are ready for review"));
        assertNull(Start.find(root(activity), "New mockups are up"));
    }

    @Test
    public void thePanelsHeaderOpensTheChatsProfile() {
        LaunchActivity activity = openPanel("Project Team");
        Start.play(activity, "tap:3 members");
        Start.settle(500);
        assertTrue(LaunchActivity.getLastFragment() instanceof ProfileActivity);
    }

    @Test
    public void newTopicAsksForTheTitleCreatesTheTopicOpensItAndListsItFirstAfterThePinned() {
        LaunchActivity activity = openPanel("Project Team");
        Start.play(activity, "tap:New Topic");
        Start.settle(500);
        // An empty title is refused: the dialog stays.
        Start.play(activity, "tap:Create");
        Start.settle(0);
        // The dialog's "Topic name" field is still present after tapping Create with an empty
        // title.
        assertNotNull(Start.find(Start.top(activity), "Topic name"));
        type(activity, "Launch Party");
        Start.play(activity, "tap:Create");
        Start.settle(500);

        assertNotNull(Start.find(root(activity), "Topic “Launch Party” created"));
        Start.play(activity, "type:Hello");
        Start.play(activity, "tap:Send");
        Start.settle(500);
        // The last message stored on the server is the one just sent. Its topic id resolves, in
        // chat 2002, to the topic created above.
        Server.Stored sent = Server.getInstance().messages.get(Server.getInstance().messages.size() - 1);
        assertEquals("Hello", sent.text);
        assertEquals("Launch Party", MessagesController.getInstance(0).getTopicsController().findTopic(2002, sent.topic).title);

        Start.play(activity, "back");
        Start.settle(500);
        Start.play(activity, "tap:Topics");
        Start.settle(500);
        ArrayList<String> rows = rows(activity);
        // After reopening, row 1 is still the pinned "Release Plan" and the new topic comes right
        // after it, ending with its last message, "Hello".
        assertTrue(rows.get(1).startsWith("Release Plan"));
        assertTrue(rows.get(2).startsWith("Launch Party") && rows.get(2).endsWith("Hello"));
    }

    @Test
    public void searchFiltersTheLoadedTopicsAtOnceAndFindsOthersOnTheServerAfterAPause() {
        LaunchActivity activity = openPanel("Project Team");
        // Scrolled to the end, the panel loads the next page, the last one.
        assertNull(Start.find(root(activity), "Archive Q3"));
        // Up to ten swipes, each followed by a 500 ms settle, until the next page's "Archive Q3"
        // appears.
        for (int i = 0; i < 10 && Start.find(root(activity), "Archive Q3") == null; i++) {
            Start.swipe(root(activity), true);
            Start.settle(500);
        }
        assertNotNull(Start.find(root(activity), "Archive Q3"));
        // After the last page, 22 topics are held for the chat.
        assertEquals(22, MessagesController.getInstance(0).getTopicsController().getTopics(2002).size());
        // Another member creates a topic after that.
        Server.Topic created = new Server.Topic();
        created.id = 99;
        created.title = "Release Retro";
        created.date = 1765000000;
        // Added to the server's store only, not to the loaded list, so only the server search can
        // bring it into the panel.
        Server.getInstance().topics.get(2002L).add(created);

        Start.play(activity, "tap:Search");
        type(activity, "rel");
        ArrayList<String> local = rows(activity);
        // The local filter matches only the loaded "Release Plan" at once.
        assertEquals(1, local.size());
        assertTrue(local.get(0).startsWith("Release Plan"));
        // A key before the pause is over starts it again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        type(activity, "e");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        // After two 300 ms waits, still one row: the second key restarted the pause, so the lookup
        // has not run yet.
        assertEquals(1, rows(activity).size());
        Start.settle(100);
        ArrayList<String> found = rows(activity);
        // The server's answer adds the topic the panel hasn't loaded, once; the loaded one stays.
        assertEquals(2, found.size());
        assertTrue(found.get(0).startsWith("Release Plan"));
        // A topic the panel had not loaded shows as its title alone, with no date or preview.
        assertEquals("Release Retro", found.get(1));

        type(activity, "x");
        Start.settle(500);
        // With "relx", neither the loaded topics nor the server's answer match, so the list
        // empties.
        assertTrue(rows(activity).isEmpty());
    }

    @Test
    public void savedMessagesListsTheChatsMessagesWereSavedFrom() {
        LaunchActivity activity = openPanel("Saved Messages");
        ArrayList<String> rows = rows(activity);
        // Saved Messages lists one row per source chat after "All messages", and it offers no "New
        // Topic".
        assertEquals(4, rows.size());
        assertTrue(rows.get(0).startsWith("All messages"));
        assertEquals("Daily Tech · " + date(1765720000) + " · Keynote starts at 10:00 PT", rows.get(1));
        assertEquals("Maya Chen · " + date(1765710000) + " · Lunch place: Green Fork, 5th Ave", rows.get(2));
        assertEquals("My Notes · " + date(1765700000) + " · Passport number is in the blue folder", rows.get(3));
        assertNotNull(Start.find(root(activity), "3 chats"));
        assertNull(Start.find(root(activity), "New Topic"));

        Start.play(activity, "tap:Search");
        type(activity, "maya");
        assertEquals(1, rows(activity).size());
        Start.play(activity, "tap:Maya Chen");
        Start.settle(500);
        assertNotNull(Start.find(root(activity), "Lunch place: Green Fork, 5th Ave"));
        assertNull(Start.find(root(activity), "Passport number is in the blue folder"));
    }

    private static TopicsSidePanel panel(LaunchActivity activity) {
        for (View view : Start.shown(root(activity))) {
            // Returns the first TopicsSidePanel among the shown views; the test fails with "no
            // panel" if there is none.
            if (view instanceof TopicsSidePanel) return (TopicsSidePanel) view;
        }
        throw new AssertionError("no panel");
    }

    private static java.lang.reflect.Field field(Class<?> type, String name) throws NoSuchFieldException {
        java.lang.reflect.Field field = type.getDeclaredField(name);
        // Opens private fields for reading and writing; a wrong name throws NoSuchFieldException
        // to the caller.
        field.setAccessible(true);
        return field;
    }
}
