/*
 * Drives the app's UI under Robolectric on a fixed 360x640 dp screen to check the plugins screen.
 * Before each test the controller singleton and server state are reset. Each test launches
 * LaunchActivity and taps by visible text through Start.play, settling 100 ms after each step. One
 * test covers the shipped plugins, the persisted switch and the settings page. The other installs
 * a plugin file from a chat.
 */
package app.velmevel.plugins.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;

import app.velmevel.plugins.PluginsController;
import app.velmevel.plugins.PluginsControllerTestSupport;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.telegram.server.Server;
import org.telegram.start.Start;
import org.telegram.ui.LaunchActivity;

import java.io.File;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class PluginsActivityTest {

    @Before
    public void freshStart() {
        PluginsControllerTestSupport.fresh();
        Server.reset();
    }

    @Test
    public void settingsListTheShippedPluginsWhoseSwitchPersistsAndWhoseSettingsOpen() {
        Activity activity = Robolectric.buildActivity(LaunchActivity.class).setup().get();
        Start.settle(100);
        tap(activity, "Settings");
        tap(activity, "Plugins");
        View root = activity.getWindow().getDecorView();
        String[] files = PluginsController.getPluginsDir().list();
        Arrays.sort(files);
        // At first only the two shipped plugin files are in the plugins folder.
        assertEquals(Arrays.asList("quiet_hours.plugin", "reading_time.plugin"), Arrays.asList(files));
        assertNotNull(Start.find(root, "Quiet Hours"));
        assertNotNull(Start.find(root, "Version 1.0 · Shows how long a long message takes to read."));

        tap(activity, "Turn Reading Time on or off");
        assertTrue(PluginsController.getInstance().plugins.get("reading_time").isEnabled());
        // The next start reads the switch back from the settings.
        PluginsControllerTestSupport.fresh();
        assertTrue(PluginsController.getInstance().plugins.get("reading_time").isEnabled());
        assertFalse(PluginsController.getInstance().plugins.get("quiet_hours").isEnabled());

        tap(activity, "Quiet Hours");
        // Tapping a plugin's row opens its settings page, which shows its id and description.
        assertTrue(LaunchActivity.getLastFragment() instanceof com.dalrobex.messenger.plugins.ui.PluginSettingsActivity);
        assertNotNull(Start.find(root, "quiet_hours"));
        assertNotNull(Start.find(root, "Mutes notifications at night."));
        tap(activity, "Enabled");
        assertTrue(PluginsController.getInstance().plugins.get("quiet_hours").isEnabled());
    }

    @Test
    public void aPluginFileInAChatInstallsIntoThePluginsFolder() {
        Activity activity = Robolectric.buildActivity(LaunchActivity.class).setup().get();
        Start.settle(100);
        tap(activity, "Tom Berg");
        tap(activity, "word_count.plugin");
        // The sheet that opened for the file is found as the topmost view.
        View sheet = Start.top(activity);
        assertNotNull(Start.find(sheet, "Counts the words of the message you type."));
        tap(activity, "Install plugin");
        assertTrue(new File(PluginsController.getPluginsDir(), "word_count.plugin").exists());

        // The same file again is an update.
        tap(activity, "word_count.plugin");
        assertNotNull(Start.find(Start.top(activity), "Update plugin"));
        // Two backs close the sheet and then the chat before going to Settings.
        Start.play(activity, "back");
        Start.settle(100);

        Start.play(activity, "back");
        Start.settle(100);
        tap(activity, "Settings");
        tap(activity, "Plugins");
        assertNotNull(Start.find(activity.getWindow().getDecorView(), "Word Count"));
        // Three plugins are loaded: the two shipped ones plus the installed one.
        assertEquals(3, PluginsController.getInstance().plugins.size());
    }

    private static void tap(Activity activity, String text) {
        Start.play(activity, "tap:" + text);
        Start.settle(100);
    }
}
