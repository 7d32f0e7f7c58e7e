/*
 * Tests StartupFolder, which picks per account the chat folder the list opens on. ALL opens none,
 * a filter id opens that filter, and LAST opens the one last remembered. targetIndex gives the
 * filter's position in a list, or -1 when there is none or the id isn't in it. The last test
 * launches the app and reads the folder it selects.
 */
package app.velmevel.chats;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Robolectric;
import org.telegram.messenger.MessagesController;
import org.telegram.start.Start;
import org.telegram.ui.DialogsActivity;
import org.telegram.ui.LaunchActivity;

@RunWith(RobolectricTestRunner.class)
public class StartupFolderTest {

    private static MessagesController.DialogFilter filter(int id) {
        MessagesController.DialogFilter filter = new MessagesController.DialogFilter();
        filter.id = id;
        return filter;
    }

    /**
     * Ids 3, 7 and 9 sit at indexes 0, 1 and 2.
     */
    private final List filters = Arrays.asList(filter(3), filter(7), filter(9));

    @Test
    public void allOpensNoFolderAndFixedOpensItsIndex() {
        assertEquals(StartupFolder.ALL, StartupFolder.getMode(0));
        assertEquals(-1, StartupFolder.targetIndex(0, filters));
        StartupFolder.setMode(0, 7);
        assertEquals(1, StartupFolder.targetIndex(0, filters));
        StartupFolder.setMode(0, 42);
        assertEquals(-1, StartupFolder.targetIndex(0, filters));
    }

    @Test
    public void lastRemembersOnlyWhileModeIsLast() {
        // Remembered before the mode is LAST, so it is not kept and targetIndex stays -1;
        // remembered again under LAST it gives index 2.
        StartupFolder.rememberLast(0, 9);
        StartupFolder.setMode(0, StartupFolder.LAST);
        assertEquals(-1, StartupFolder.targetIndex(0, filters));
        StartupFolder.rememberLast(0, 9);
        assertEquals(2, StartupFolder.targetIndex(0, filters));
    }

    private static DialogsActivity launch() {
        Robolectric.buildActivity(LaunchActivity.class).setup();
        Start.settle(500);
        return (DialogsActivity) LaunchActivity.getLastFragment();
    }

    @Test
    public void theChatListOpensOnTheFixedFolderOrTheLastOneChosen() {
        Start.settle(0);
        StartupFolder.setMode(0, 3);
        // The launched app's own folder tabs decide this index, not the list above.
        assertEquals(1, launch().getSelectedFolder());
        StartupFolder.setMode(0, StartupFolder.LAST);
        launch();
        Start.play(LaunchActivity.instance, "tap:Friends");
        // The relaunch opens on the folder tapped under LAST, which the assertion expects at index
        // 0.
        assertEquals(0, launch().getSelectedFolder());
    }
}
