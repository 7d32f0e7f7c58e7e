/*
 * Robolectric tests of the simple action bar on a list screen. Before each test, present() starts
 * a fresh LaunchActivity and presents MenuScreen on it. The tests then drive taps, back presses
 * and typing through Start, and check the bar's menu overlay, search field and action mode.
 * MenuScreen records what the bar reports in its two lists, and the tests read those lists
 * afterwards. Animations advance only while the window is drawn, so play and tapAt follow each
 * input with 600 ms of drawn frames before anything is asserted.
 */
package org.telegram.ui.ActionBar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.telegram.messenger.R;
import org.telegram.start.Start;
import org.telegram.ui.Components.UItem;
import org.telegram.ui.Components.UniversalAdapter;
import org.telegram.ui.Components.UniversalFragment;
import org.telegram.ui.Components.RecyclerListView;
import org.telegram.ui.LaunchActivity;

import java.time.Duration;
import java.util.ArrayList;

/**
 * The qualifiers fix a 360x640dp screen at xhdpi, where one dp is two pixels, so the window is
 * 720x1280 px and row positions are the same on every run.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class SimpleActionBarTest {

    // A list screen with the simple action bar, a menu with options and a search item.
    public static class MenuScreen extends UniversalFragment {
        /**
         * Ids arrive here in order from two sources: the bar's item-click callback and list row
         * taps (ids 100 to 107). An empty list therefore proves that a tap reached neither.
         */
        final ArrayList<Integer> clicks = new ArrayList<>();
        /**
         * Holds "expand", "collapse" and "text:<query>" entries in arrival order, and the tests
         * check the most recent one.
         */
        final ArrayList<String> search = new ArrayList<>();

        @Override
        public View createView(android.content.Context context) {
            // Runs first so that simpleActionBar and fragmentView, which are used below, are set
            // for this screen.
            super.createView(context);
            simpleActionBar.setActionBarMenuOnItemClick(new ActionBar.ActionBarMenuOnItemClick() {
                @Override
                public void onItemClick(int id) {
                    clicks.add(id);
                }
            });
            SimpleActionBarMenu menu = simpleActionBar.createMenu();
            menu.addItem(3, R.drawable.ic_ab_back).setIsSearchField(true).setActionBarMenuItemSearchListener(new ActionBarMenuItem.ActionBarMenuItemSearchListener() {
                @Override
                public void onSearchExpand() {
                    search.add("expand");
                }

                @Override
                public void onSearchCollapse() {
                    search.add("collapse");
                }

                @Override
                public void onTextChanged(EditText editText) {
                    search.add("text:" + editText.getText());
                }
            }).setSearchFieldHint("Search");
            // The tests tap item 1 by its "More" description. Its only sub-item has id 2, and that
            // is the id the click list should receive when "Option" is chosen.
            SimpleActionBarMenuItem more = menu.addItem(1, R.drawable.ic_ab_back);
            more.setContentDescription("More");
            more.addSubItem(2, 0, "Option");
            return fragmentView;
        }

        @Override
        public boolean useSimpleActionBar() {
            return true;
        }

        @Override
        public RecyclerListView getListViewForSimpleGlass() {
            return listView;
        }

        @Override
        public CharSequence getTitle() {
            return "Menu screen";
        }

        @Override
        public void fillItems(ArrayList<UItem> items, UniversalAdapter adapter) {
            // Eight rows with ids 100 to 107 and labels "Row 0" to "Row 7". The outside-tap check
            // aims at "Row 6", so a tap that leaked through would add 106 to clicks.
            for (int i = 0; i < 8; i++) {
                items.add(UItem.asButton(100 + i, "Row " + i, null));
            }
        }

        @Override
        public void onClick(UItem item, View view, int position, float x, float y) {
            clicks.add(item.id);
        }

        @Override
        public boolean onLongClick(UItem item, View view, int position, float x, float y) {
            return false;
        }
    }

    private LaunchActivity activity;
    private MenuScreen screen;
    private SimpleActionBar bar;

    @Before
    public void present() {
        // setup() takes the activity through create, start and resume, so every test begins with a
        // new window.
        activity = Robolectric.buildActivity(LaunchActivity.class).setup().get();
        Start.settle(100);
        screen = new MenuScreen();
        activity.getActionBarLayout().presentFragment(screen);
        Start.settle(500);
        bar = screen.simpleActionBar;
    }

    // Robolectric draws no frames by itself: the overlay's animation steps as the window is drawn.
    private void frames(int ms) {
        View decor = activity.getWindow().getDecorView();
        // The bitmap matches the decor view's size (720x1280 px here), and drawing into it runs
        // every view's onDraw.
        Canvas canvas = new Canvas(Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888));
        // Steps of 16 ms: frames(600) draws 38 times (t = 0, 16, … 592) and moves the main looper
        // clock 608 ms in all.
        for (int t = 0; t < ms; t += 16) {
            decor.draw(canvas);
            // Advancing the looper after each draw lets animators and posted work due in that 16
            // ms run before the next frame.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
        }
    }

    private void play(String step) {
        Start.play(activity, step);
        // 600 ms of frames after each step lets open and close animations finish before the test
        // asserts anything.
        frames(600);
    }

    private void tapAt(float x, float y) {
        View root = activity.getWindow().getDecorView();
        long now = SystemClock.uptimeMillis();
        // A down and an up at the same point, 50 ms apart, make a tap. Dispatching at the decor
        // root sends it through whatever overlay is on top, and the outside-tap check relies on
        // that.
        root.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        root.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        frames(600);
    }

    @Test
    public void menuOpensInTheOverlayAndClosesOnATapOutsideOnBackAndOnAnOption() {
        play("tap:More");
        // Kept so its visibility can still be checked after it closes.
        SimpleActionBarMenuOverlay overlay = bar.getOpenMenuOverlay();
        assertTrue(bar.isMenuOverlayOpened());
        assertNotNull(Start.find(activity.getWindow().getDecorView(), "Option"));

        // A tap outside closes the menu and reaches nothing under it.
        View row = Start.find(activity.getWindow().getDecorView(), "Row 6");
        int[] at = new int[2];
        row.getLocationInWindow(at);
        // getLocationInWindow gives the row's top-left corner, so adding half the width and height
        // aims at the centre of "Row 6".
        tapAt(at[0] + row.getWidth() / 2f, at[1] + row.getHeight() / 2f);
        assertFalse(bar.isMenuOverlayOpened());
        assertEquals(View.GONE, overlay.getVisibility());
        // Nothing was recorded: the overlay took the tap, and the row's id 106 never arrived.
        assertTrue(screen.clicks.isEmpty());

        play("tap:More");
        assertTrue(bar.isMenuOverlayOpened());
        play("back");
        assertFalse(bar.isMenuOverlayOpened());
        // Back closes only the menu; the screen is still the last fragment.
        assertSame(screen, LaunchActivity.getLastFragment());

        play("tap:More");
        play("tap:Option");
        assertFalse(bar.isMenuOverlayOpened());
        // The option's id 2 comes through the bar's item-click callback and is the first entry,
        // because the earlier taps recorded nothing.
        assertEquals(2, (int) screen.clicks.get(0));
    }

    @Test
    public void menuOpenedFromTheBarWithoutAnItemGrowsOutOfThePill() {
        // A popup built directly with a single sub-item, tied to no menu item.
        ActionBarPopupWindow.ActionBarPopupWindowLayout popup = new ActionBarPopupWindow.ActionBarPopupWindowLayout(activity, null);
        ActionBarMenuSubItem option = new ActionBarMenuSubItem(activity, 0, false, false, null);
        option.setTextAndIcon("Pill option", 0);
        popup.addView(option);
        SimpleActionBarMenuOverlay overlay = bar.getMenuOverlay();
        // Opened with the bar as its anchor and no item, which is why getItem() is then expected
        // to be null.
        overlay.open(bar, popup);
        frames(600);
        assertTrue(overlay.isShown(bar));
        assertNull(overlay.getItem());
        assertTrue(option.isShown());
        play("back");
        assertFalse(overlay.isOpened());
    }

    @Test
    public void searchFieldOpensOverTheHeaderAndBackClosesIt() {
        play("tap:Search");
        assertTrue(bar.isSearchFieldVisible());
        // A factor of 1 means the search field is fully open once the frames have run; after back
        // it is 0.
        assertEquals(1f, bar.getSearchFactor(), 0f);
        assertEquals("expand", screen.search.get(screen.search.size() - 1));
        assertTrue(bar.getSearchField().hasFocus());
        play("type:cats");
        assertEquals("text:cats", screen.search.get(screen.search.size() - 1));
        // Once text is typed, the "Clear" control is enabled.
        assertTrue(Start.find(activity.getWindow().getDecorView(), "Clear").isEnabled());

        play("back");
        assertFalse(bar.isSearchFieldVisible());
        assertEquals(0f, bar.getSearchFactor(), 0f);
        assertEquals("collapse", screen.search.get(screen.search.size() - 1));
        assertSame(screen, LaunchActivity.getLastFragment());
    }

    @Test
    public void actionModeShowsItsCountOverTheHeaderAndItsCrossReportsBack() {
        bar.createActionMode().addItem(7, R.drawable.ic_ab_back);
        // The count's content description groups digits with a space, so 1234 reads "1 234" and
        // 1235 reads "1 235".
        bar.setActionModeCount(1234, false);
        bar.showActionMode();
        Start.settle(500);
        assertTrue(bar.isActionModeShowed());
        assertEquals(1f, bar.getActionModeFactor(), 0f);
        assertEquals("1 234", bar.getActionModeTitle().getContentDescription().toString());
        assertTrue(bar.getActionModeTitle().isShown());
        // While action mode shows, the normal menu is at alpha 0; after hideActionMode its alpha
        // is back to 1.
        assertEquals(0f, bar.getMenu().getAlpha(), 0f);

        bar.setActionModeCount(1235, true);
        assertEquals("1 235", bar.getActionModeTitle().getContentDescription().toString());
        play("tap:Go back");
        // The cross reports id -1 through the same item-click callback as the menu items, and it
        // is the first click recorded.
        assertEquals(-1, (int) screen.clicks.get(0));

        bar.hideActionMode();
        Start.settle(500);
        assertEquals(0f, bar.getActionModeFactor(), 0f);
        assertEquals(1f, bar.getMenu().getAlpha(), 0f);
    }
}
