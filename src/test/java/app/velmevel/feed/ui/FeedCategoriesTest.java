/*
 * Drives the channel feed's category screens through the running app on a fixed 360x640 dp xhdpi
 * screen. It creates, selects, renames, hides, shows, deletes and reorders categories and checks
 * the unsaved-changes dialog, then reads FeedConfig for account 0 to confirm what was stored.
 * Steps go through Start.play with settling after each; hold makes a long press by hand and texts
 * gathers the shown labels. Every test starts with FeedConfig's cached instances cleared, so
 * categories load from stored settings.
 */
package app.velmevel.feed.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.telegram.start.Start;
import org.telegram.ui.LaunchActivity;

import app.velmevel.feed.FeedConfig;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class FeedCategoriesTest {

    private Activity activity;

    // The categories are read from the account's settings again, which each test starts without.
    @Before
    public void forgetCategories() throws ReflectiveOperationException {
        // Reaches the private static Instance array, so this breaks if FeedConfig renames it.
        java.lang.reflect.Field field = FeedConfig.class.getDeclaredField("Instance");
        field.setAccessible(true);
        // Every slot set to null makes getInstance build a fresh object that reads stored
        // settings.
        java.util.Arrays.fill((Object[]) field.get(null), null);
    }

    private void open() {
        activity = Robolectric.buildActivity(LaunchActivity.class).setup().get();
        Start.settle(100);
        // The Channels screen, where every test begins.
        play("tap:Channels");
    }

    private void play(String step) {
        Start.play(activity, step);
        Start.settle(500);
    }

    // A finger held on the view that shows the text, long enough for a long press.
    private void hold(String text) {
        View root = Start.top(activity);
        View view = Start.find(root, text);
        assertNotNull(text, view);
        int[] at = new int[2];
        view.getLocationInWindow(at);
        // The view's center in window coordinates, sent to the root so normal dispatch reaches the
        // view.
        float x = at[0] + view.getWidth() / 2f, y = at[1] + view.getHeight() / 2f;
        long down = SystemClock.uptimeMillis();
        root.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        // 800 ms on the main looper passes the long-press timeout before the finger lifts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(800));
        // Same down time as the first event, so both belong to one gesture.
        root.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
        Start.settle(300);
    }

    private List<String> texts() {
        ArrayList<String> out = new ArrayList<>();
        for (View view : Start.shown(Start.top(activity))) {
            // Empty labels are skipped, so list positions count only shown words.
            if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
                out.add(((TextView) view).getText().toString());
            }
        }
        return out;
    }

    private FeedConfig config() {
        return FeedConfig.getInstance(0);
    }

    @Test
    public void createSelectEditHideAndDeleteThroughTheScreens() {
        open();
        play("tap:Add");
        play("tap:Category name");
        play("type:News");
        play("tap:Daily Tech");
        play("tap:City News");
        play("tap:Create");

        FeedConfig.Category news = config().getVisibleCategories().get(0);
        assertEquals("News", news.getTitle());
        // Daily Tech and City News are expected as channels -2003 and -2004.
        assertEquals(new HashSet<>(Arrays.asList(-2003L, -2004L)), news.getChannels());
        // A new category opened from the tabs is selected: the feed shows its channels alone.
        assertEquals(news.getId(), config().getSelectedCategoryId());
        List<String> shown = texts();
        assertTrue(shown.contains("Daily Tech") && shown.contains("City News"));
        assertFalse(shown.contains("Design Weekly"));

        play("tap:All");
        // All shows every channel again; choosing News narrows it back.
        assertTrue(texts().contains("Design Weekly"));
        play("tap:News");
        assertFalse(texts().contains("Design Weekly"));

        hold("News");
        play("tap:Edit category");
        play("tap:News");
        // Typed after the existing name, so the title becomes News Daily.
        play("type: Daily");
        play("tap:Save");
        assertEquals("News Daily", config().getCategory(news.getId()).getTitle());
        assertTrue(texts().contains("News Daily"));

        hold("News Daily");
        play("tap:Hide");
        assertTrue(config().getCategory(news.getId()).isHidden());
        assertFalse(texts().contains("News Daily"));
        // Hidden, its channels leave "All" too.
        assertEquals(0, config().getSelectedCategoryId());
        assertFalse(texts().contains("Daily Tech"));

        play("tap:Settings");
        play("tap:Feed categories");
        // Show on the settings list unhides it.
        play("tap:Show");
        assertFalse(config().getCategory(news.getId()).isHidden());
        play("tap:News Daily");
        play("tap:More options");
        play("tap:Delete category");
        // The second Delete confirms the dialog the first one opened.
        play("tap:Delete");
        assertNull(config().getCategory(news.getId()));
        assertFalse(texts().contains("News Daily"));
    }

    private FeedCategoryEditActivity editScreen() {
        return (FeedCategoryEditActivity) LaunchActivity.getLastFragment();
    }

    @Test
    public void unsavedChangesAskBeforeLeavingAndAnEmptyNameIsRefused() {
        // Stored through FeedConfig before launch, so open finds it already there.
        FeedConfig.Category tech = config().saveCategory(0, "Tech", 0L, new HashSet<>(Arrays.asList(-2003L)));
        open();
        hold("Tech");
        play("tap:Edit category");

        // Checking a channel and unchecking it again is no change: Back leaves at once.
        play("tap:City News");
        play("tap:City News");
        play("back");
        // No dialog held Back, so the edit screen is gone.
        assertFalse(LaunchActivity.getLastFragment() instanceof FeedCategoryEditActivity);

        hold("Tech");
        play("tap:Edit category");
        play("tap:Tech");
        play("type:nology");
        play("back");
        // A real rename is pending, so Back raises the dialog.
        assertTrue(texts().contains("Unsaved changes"));
        play("tap:Discard");
        // Discard leaves the stored title untouched.
        assertEquals("Tech", config().getCategory(tech.getId()).getTitle());

        hold("Tech");
        play("tap:Edit category");
        FeedCategoryEditActivity screen = editScreen();
        // The icon from the picker counts as a change; Save in the dialog keeps it.
        screen.iconButton.performClick();
        Start.settle(500);
        play("tap:Icon 2");
        // The picker closes by itself once an icon is chosen.
        assertNull(screen.emojiDialog);
        play("back");
        play("tap:Save");
        // The picked icon is stored as emoji id 6002, and the edit screen is closed.
        assertEquals(6002L, config().getCategory(tech.getId()).getEmojiId());
        assertFalse(LaunchActivity.getLastFragment() instanceof FeedCategoryEditActivity);

        // A new category without a name (or only spaces) is not created.
        play("tap:Add");
        play("tap:Design Weekly");
        // Create with a channel but no name stays on the screen.
        play("tap:Create");
        play("tap:Category name");
        play("type:   ");
        play("tap:Create");
        // Still editing, with only Tech stored.
        assertTrue(LaunchActivity.getLastFragment() instanceof FeedCategoryEditActivity);
        assertEquals(1, config().getCategories().size());
        play("type:Design");
        play("tap:Create");
        assertEquals(2, config().getCategories().size());
        // Typed after the spaces, yet saved as Design, so surrounding spaces are trimmed.
        assertEquals("Design", config().getCategories().get(1).getTitle());
    }

    @Test
    public void aRowDraggedByItsHandleMovesItsCategoryAndTheTabsFollow() throws ReflectiveOperationException {
        FeedConfig.Category tech = config().saveCategory(0, "Tech", 0L, new HashSet<>(Arrays.asList(-2003L)));
        FeedConfig.Category city = config().saveCategory(0, "City", 0L, new HashSet<>(Arrays.asList(-2004L)));
        // Frames 16 ms apart, as in the start command: a row held over the list's edge asks for
        // one frame after another.
        org.robolectric.shadows.ShadowChoreographer.setPaused(true);
        org.robolectric.shadows.ShadowChoreographer.setFrameDelay(Duration.ofMillis(16));
        open();
        play("tap:Settings");
        play("tap:Feed categories");
        // City's row is dragged upward past Tech by its handle.
        play("drag:City:-60");
        assertTrue(LaunchActivity.getLastFragment() instanceof org.telegram.ui.FeedCategoriesActivity);
        assertTrue(texts().indexOf("City") < texts().indexOf("Tech"));
        play("back");
        play("back");
        // Three labels from All on: the tab row follows the new order.
        assertEquals(Arrays.asList("All", "City", "Tech"), texts().subList(texts().indexOf("All"), texts().indexOf("All") + 3));
        // Saved: the account's settings read again give the new order.
        forgetCategories();
        assertEquals(Arrays.asList(city.getId(), tech.getId()), Arrays.asList(config().getCategories().get(0).getId(), config().getCategories().get(1).getId()));
    }

    @Test
    public void tabsCarryTheCategoryIdsAndTheSelection() {
        FeedConfig.Category tech = config().saveCategory(0, "Tech", 0L, new HashSet<>(Arrays.asList(-2003L)));
        FeedConfig.Category city = config().saveCategory(0, "City", 0L, new HashSet<>(Arrays.asList(-2004L)));
        FeedConfig.Category design = config().saveCategory(0, "Design", 0L, new HashSet<>(Arrays.asList(-2005L)));
        config().setCategoryHidden(design.getId(), true);
        open();
        FeedCategoryTabsView tabs = null;
        for (View view : Start.shown(Start.top(activity))) {
            if (view instanceof FeedCategoryTabsView) tabs = (FeedCategoryTabsView) view;
        }
        assertNotNull(tabs);
        // "All" is 0, each visible category its id, "+" -2; the hidden one has no tab.
        ArrayList<Integer> ids = new ArrayList<>();
        for (int i = 0; i < tabs.listView.adapter.getItemCount(); i++) ids.add(tabs.listView.adapter.getItem(i).id);
        assertEquals(Arrays.asList(0, tech.getId(), city.getId(), -2), ids);
        // All starts checked.
        assertTrue(tabs.listView.adapter.getItem(0).checked);

        play("tap:City");
        assertEquals(city.getId(), tabs.selectedCategoryId);
        // A tap sets both the view's selectedCategoryId and the stored selection.
        assertEquals(city.getId(), config().getSelectedCategoryId());
        assertTrue(tabs.listView.adapter.getItem(2).checked);
        assertFalse(tabs.listView.adapter.getItem(0).checked);
        assertTrue(texts().contains("City News"));
        assertFalse(texts().contains("Daily Tech"));

        // "All" and "+" have no options; "+" opens a new category.
        hold("All");
        // No options popup opens for All.
        assertNull(Start.popupWindow());
        play("tap:Add");
        assertTrue(LaunchActivity.getLastFragment() instanceof FeedCategoryEditActivity);
        // A new category's screen starts with no initialCategory.
        assertNull(editScreen().initialCategory);
        play("back");

        // The selection is kept per account, and a deleted category's tab falls back to "All".
        config().deleteCategory(city.getId());
        play("tap:Settings");
        // Opening and leaving Settings makes the tabs rebuild from FeedConfig.
        play("back");
        assertEquals(0, tabs.selectedCategoryId);
        assertEquals(Arrays.asList(0, tech.getId(), -2), Arrays.asList(tabs.listView.adapter.getItem(0).id, tabs.listView.adapter.getItem(1).id, tabs.listView.adapter.getItem(2).id));
    }
}
