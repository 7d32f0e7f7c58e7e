/*
 * One Robolectric walk through the player style editor. Each step runs a scripted action and
 * settles for 300. After each, the test checks the stored AppearanceConfig values and the editor's
 * rows and previews. Finally it leaves the screen and reopens it to find the saved choices
 * selected again.
 */
package app.velmevel.settings;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.view.View;

import app.velmevel.appearance.AppearanceConfig;
import app.velmevel.player.PlayerStyle;
import app.velmevel.player.PlayerStyleEditor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.telegram.messenger.ApplicationLoader;
import org.telegram.start.Start;
import org.telegram.ui.ActionBar.Theme;
import org.telegram.ui.LaunchActivity;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class PlayerStyleActivityTest {

    @Test
    public void editorChangesAreSavedFollowedByThePreviewAndShownAgain() {
        Activity activity = Robolectric.buildActivity(LaunchActivity.class).setup().get();
        Start.settle(100);
        step(activity, "tap:Settings");
        step(activity, "tap:Player style");
        // The editor is taken from the screen so its rows and previews can be checked directly.
        PlayerStyleEditor editor = ((PlayerStyleActivity) LaunchActivity.getLastFragment()).editor;
        step(activity, "tap:Cover");

        // Disc: the radius row goes and the spin chip comes.
        step(activity, "tap:Disc");
        // Disc is stored as cover style 3.
        assertEquals(3, AppearanceConfig.playerCoverStyle.Int());
        assertEquals(View.GONE, editor.radiusRow.getVisibility());
        assertEquals(View.VISIBLE, editor.spinRow.getVisibility());
        // Half of the slider's travel is stored as 80, and PlayerStyle.coverSize() reads it back
        // as 0.8.
        step(activity, "slide:Cover size:0.5");
        assertEquals(80, AppearanceConfig.playerCoverSize.Int());
        assertEquals(0.8f, PlayerStyle.coverSize(), 0.001f);
        // The listener (the host) tints the editor with the theme's colours once they are chosen.
        step(activity, "tap:From theme");
        assertEquals(Theme.getColor(Theme.key_actionBarDefault), editor.colors.primary);

        step(activity, "tap:Elements");
        step(activity, "tap:Move down");
        // Moving the first block down swaps it with the second, giving order {1, 0, 2}, and the
        // card of block 1 becomes the first child of the card list.
        assertArrayEquals(new int[]{1, 0, 2}, PlayerStyle.order());
        assertSame(editor.blockCard[1], editor.blockCards.getChildAt(0));

        step(activity, "tap:Mini");
        step(activity, "tap:Pill");
        // Pill is shape 1 in the mini preview.
        assertEquals(1, editor.miniPreview.shape);
        // The Border segment is stored as 3 and None as 2.
        step(activity, "tap:Border");
        assertEquals(3, AppearanceConfig.playerMiniProgress.Int());
        // The preview's progress style takes the same stored value, 3.
        assertEquals(3, editor.miniPreview.progressStyle);

        // Saved: a new editor shows the same choices.
        step(activity, "back");
        // Reopening builds a new editor, whose selections come from what was saved.
        step(activity, "tap:Player style");
        // Reads the stored preference directly, with a default of 0, to show that 80 was written.
        assertEquals(80, ApplicationLoader.applicationContext.getSharedPreferences(AppearanceConfig.PREFERENCES, Context.MODE_PRIVATE).getInt("playerCoverSize", 0));
        assertTrue(Start.find(activity.getWindow().getDecorView(), "Pill").isSelected());
        assertTrue(Start.find(activity.getWindow().getDecorView(), "Border").isSelected());
        step(activity, "tap:Cover");
        assertTrue(Start.find(activity.getWindow().getDecorView(), "Disc").isSelected());
        // The cover size appears as the label 80%.
        assertTrue(Start.find(activity.getWindow().getDecorView(), "80%") != null);
    }

    private static void step(Activity activity, String step) {
        Start.play(activity, step);
        Start.settle(300);
    }
}
