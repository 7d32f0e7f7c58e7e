/*
 * Starts the launch activity against the test server and checks that it opens on the dialogs list
 * showing a chat and its last message. It then checks that tapping Settings pushes the settings
 * fragment, and that Back pops it, leaving a single fragment on the stack.
 */
package org.telegram.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.telegram.start.Start;

@RunWith(RobolectricTestRunner.class)
public class LaunchActivityTest {

    @Test
    public void startsOnTheChatListOfTheServerAndOpensSettings() {
        LaunchActivity activity = Robolectric.buildActivity(LaunchActivity.class).setup().get();
        // Idling the main looper lets the queued startup work fill the list before it is searched.
        shadowOf(Looper.getMainLooper()).idle();
        View root = activity.getWindow().getDecorView();
        assertTrue(LaunchActivity.getLastFragment() instanceof DialogsActivity);
        assertNotNull(Start.find(root, "Maya Chen"));
        assertNotNull(Start.find(root, "Meet at the trailhead at 8"));

        // performClick is called directly on the found view rather than through a scripted tap.
        Start.find(root, "Settings").performClick();
        assertTrue(LaunchActivity.getLastFragment() instanceof SettingsActivity);
        activity.onBackPressed();
        assertTrue(LaunchActivity.getLastFragment() instanceof DialogsActivity);
        // A single fragment on the stack shows that Back popped settings instead of pushing
        // another dialogs screen.
        assertEquals(1, activity.getActionBarLayout().getFragmentStack().size());
    }
}
