/*
 * Checks the header settings screen on a fixed 360x640 dp xhdpi configuration. The open helper
 * launches the activity, taps through Settings and Header with a settle after each step, and
 * returns the top fragment. The first test changes the done button's style and shape, confirms
 * that each choice lands in SharedSettings and is applied to the bar's button at once, and toggles
 * the preview to see the button hide and come back. The second test draws the decor view to a
 * bitmap twice. The first draw lets the bar register its glass positions; the second, after a
 * settle, is sampled to compare the glass with its surroundings and its rim.
 */
package org.telegram.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.RectF;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.telegram.messenger.AndroidUtilities;
import org.telegram.start.Start;
import org.telegram.ui.ActionBar.SimpleActionBarDoneButton;
import org.telegram.utils.glass.GlassCaptureSourceCanvas;
import org.telegram.utils.settings.SharedSettings;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class HeaderSettingsActivityTest {

    /**
     * Set by open and read by tap and by the tests, so each test must call open first.
     */
    private Activity activity;

    private HeaderSettingsActivity open() {
        activity = Robolectric.buildActivity(LaunchActivity.class).setup().get();
        Start.settle(100);
        Start.play(activity, "tap:Settings");
        Start.settle(100);
        Start.play(activity, "tap:Header");
        Start.settle(500);
        // The header screen is expected to be the top fragment after the taps; if it is not, the
        // cast fails.
        return (HeaderSettingsActivity) LaunchActivity.getLastFragment();
    }

    private void tap(String text) {
        Start.play(activity, "tap:" + text);
        Start.settle(500);
    }

    @Test
    public void choicesAreSavedAndShownAtOnceByTheBarsDoneButton() {
        HeaderSettingsActivity screen = open();
        // The defaults are no glass, a button 46 dp wide, and full visibility.
        SimpleActionBarDoneButton button = screen.simpleActionBar.getDoneButton();
        assertFalse(button.drawsGlass());
        assertEquals(AndroidUtilities.dp(46), button.getWidth());
        assertEquals(1f, button.getVisibleFactor(), 0f);

        tap("Glass");
        // Each choice is both persisted in SharedSettings and applied to the live bar.
        assertEquals(SimpleActionBarDoneButton.Style.GLASS, SharedSettings.headerDoneButtonStyle.get());
        assertTrue(screen.simpleActionBar.getDoneButton().drawsGlass());

        tap("Text");
        assertEquals(SimpleActionBarDoneButton.Shape.TEXT, SharedSettings.headerDoneButtonShape.get());
        // The button is read from the bar again after the shape change, and this instance is the
        // one whose visibility is checked next.
        button = screen.simpleActionBar.getDoneButton();
        // A text button is wider than the 46 dp icon size and shows Save.
        assertTrue(button.getWidth() > AndroidUtilities.dp(46));
        assertNotNull(Start.find(activity.getWindow().getDecorView(), "Save"));

        // Without changes to preview the button hides, animated, and the menu side gives its room back.
        tap("Preview changes");
        // A visible factor of 0 after the 500 ms settle means the hide animation has finished, and
        // isShown being false means the view is no longer displayed.
        assertEquals(0f, button.getVisibleFactor(), 0f);
        assertFalse(button.isShown());
        tap("Preview changes");
        assertEquals(1f, button.getVisibleFactor(), 0f);

        // Accent drops the glass but keeps the text shape, so the width stays above 46 dp.
        tap("Accent");
        assertFalse(screen.simpleActionBar.getDoneButton().drawsGlass());
        assertTrue(screen.simpleActionBar.getDoneButton().getWidth() > AndroidUtilities.dp(46));
    }

    @Test
    public void glassIsCapturedBehindTheButtonsAndDrawnWithItsFallbackAndRim() {
        HeaderSettingsActivity screen = open();
        View decor = activity.getWindow().getDecorView();
        // The bitmap matches the decor size, so pixels can be sampled at window coordinates.
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        // The bar places its glass as it draws; the next frame captures behind it.
        decor.draw(new Canvas(bitmap));
        decor.invalidate();
        Start.settle(100);
        GlassCaptureSourceCanvas capture = screen.simpleGlass.getCaptureSourceCanvas();
        // At least one capture position must exist, and the first one must cover the centre of the
        // back button.
        assertTrue(capture.positionsCount > 0);
        View back = screen.simpleActionBar.getBackButton();
        RectF area = capture.positions.get(0).originalPosition;
        assertTrue(area.contains(back.getX() + back.getWidth() / 2f, back.getY() + back.getHeight() / 2f));

        // This second draw, made after the capture, is the one whose pixels are sampled.
        decor.draw(new Canvas(bitmap));
        int[] at = new int[2];
        back.getLocationInWindow(at);
        // The sample point is the back button's centre in window coordinates, moved down 15 dp,
        // which is 30 px at xhdpi density 2.
        int x = at[0] + back.getWidth() / 2, y = at[1] + back.getHeight() / 2 + AndroidUtilities.dp(15);
        // The glass (its fallback colour under the white tint) is lighter than the fade beside it.
        int glass = bitmap.getPixel(x, y);
        // The comparison pixel lies on the same row, 30 dp to the right of the button's right
        // edge.
        int beside = bitmap.getPixel(at[0] + back.getWidth() + AndroidUtilities.dp(30), y);
        // Lighter here means a red channel at least 5 above the neighbouring pixel.
        assertTrue(Color.red(glass) > Color.red(beside) + 4);
        // The rim's outline darkens the glass's edge.
        int edge = bitmap.getPixel(x, at[1] + back.getHeight() + AndroidUtilities.dp(-0.5f));
        assertTrue(Color.red(edge) < Color.red(glass));
    }
}
