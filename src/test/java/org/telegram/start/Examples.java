/*
 * Walks a series of building blocks through scripted steps and takes a screenshot after each. The
 * launch activity hosts the menu screen and later the first-GRAM sheet. A plain activity hosts, in
 * turn, a text line with an image span, a three-row list and a call picture-in-picture view. Every
 * shot goes through step, which shares the counter n to number the files in order. Printed lines
 * report overlay, action-mode, icon, row and call state measured along the way.
 */
package org.telegram.start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.PictureInPictureParams;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.text.Layout;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.velmevel.components.VerticalImageSpan;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.MessagesController;
import org.telegram.messenger.R;
import org.telegram.messenger.UserConfig;
import org.telegram.messenger.voip.VoIPService;
import org.telegram.ui.ActionBar.SimpleActionBar;
import org.telegram.ui.ActionBar.SimpleActionBarMenu;
import org.telegram.ui.ActionBar.SimpleActionBarMenuItem;
import org.telegram.ui.ActionBar.Theme;
import org.telegram.ui.Components.LayoutHelper;
import org.telegram.ui.Components.RecyclerListView;
import org.telegram.ui.Components.RecyclerViewportFrameLayout;
import org.telegram.ui.Components.UItem;
import org.telegram.ui.Components.UniversalAdapter;
import org.telegram.ui.Components.UniversalFragment;
import org.telegram.ui.Components.voip.CallSystemPipView;
import org.telegram.ui.LaunchActivity;
import org.telegram.ui.Wallet.WalletActivity;

import java.time.Duration;
import java.util.ArrayList;

/**
 * Building blocks that no screen of this slice uses, each put on a plain screen and acted on once:
 * the simple action bar's menu with its overlay, search field and action mode; VerticalImageSpan;
 * RecyclerViewportFrameLayout; the "Your first GRAM" sheet; a call's system PiP view. Writes
 * target/screens/NN-example_*.png and prints what each shows.
 * Run by: mvn test -Dtest=Examples
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Examples {

    // A list screen with the simple action bar and its menu: a search item and a pill with options.
    public static class MenuScreen extends UniversalFragment {
        /**
         * Builds the usual list screen first, then adds to the simple action bar a search item
         * with id 1 and a More pill with id 2, which holds Edit (3) and Delete (4).
         */
        @Override
        public View createView(Context context) {
            super.createView(context);
            SimpleActionBarMenu menu = simpleActionBar.createMenu();
            menu.addItem(1, R.drawable.msg_search).setIsSearchField(true).setSearchFieldHint("Search");
            SimpleActionBarMenuItem more = menu.addItem(2, R.drawable.ic_ab_other);
            more.setContentDescription("More");
            more.addSubItem(3, R.drawable.msg_edit, "Edit");
            more.addSubItem(4, R.drawable.msg_delete, "Delete");
            return fragmentView;
        }

        /**
         * Returning true makes the fragment use the simple action bar that createView fills.
         */
        @Override public boolean useSimpleActionBar() { return true; }
        @Override public RecyclerListView getListViewForSimpleGlass() { return listView; }
        @Override public CharSequence getTitle() { return "Simple action bar"; }
        @Override public void onClick(UItem item, View view, int position, float x, float y) {}
        @Override public boolean onLongClick(UItem item, View view, int position, float x, float y) { return false; }

        @Override
        public void fillItems(ArrayList<UItem> items, UniversalAdapter adapter) {
            // Eight buttons with ids 101 to 108 give the list content below the bar.
            for (int i = 1; i <= 8; i++) items.add(UItem.asButton(100 + i, "Row " + i, null));
        }
    }

    /**
     * Screenshot counter, starting at 0 and raised by one after each step.
     */
    private int n;

    @Test
    public void examples() throws Exception {
        LaunchActivity app = Robolectric.buildActivity(LaunchActivity.class).setup().get();
        Start.settle(500);

        MenuScreen screen = new MenuScreen();
        app.getActionBarLayout().presentFragment(screen);
        SimpleActionBar bar = screen.simpleActionBar;
        // An empty play string only records the screen.
        step(app, "menu", "");
        step(app, "menu-opened", "tap:More");
        System.out.println("  [overlay open: " + bar.isMenuOverlayOpened() + "]");
        // The tap at 180,560 lands away from the More pill, and the overlay state printed before
        // and after it shows whether the overlay is still open.
        step(app, "tap-outside", "tapat:180,560");
        System.out.println("  [overlay open: " + bar.isMenuOverlayOpened() + "]");
        step(app, "menu-opened-again", "tap:More");
        // Back is tried on the reopened menu, and the overlay state is printed again.
        step(app, "back", "back");
        System.out.println("  [overlay open: " + bar.isMenuOverlayOpened() + "]");
        step(app, "search", "tap:Search");
        step(app, "search-typed", "type:cats");
        step(app, "search-closed", "back");
        // Action mode with one Delete item (id 5) and a count of 2. Its title's content
        // description is printed, and the mode is hidden before the next block.
        bar.createActionMode().addItem(5, R.drawable.msg_delete);
        bar.setActionModeCount(2, false);
        bar.showActionMode();
        step(app, "action-mode", "");
        System.out.println("  [action mode: " + bar.getActionModeTitle().getContentDescription() + " selected]");
        bar.hideActionMode();

        // A plain activity hosts the remaining examples, each replacing the page's content.
        Activity plain = Robolectric.buildActivity(Activity.class).setup().get();
        TextView line = new TextView(plain);
        line.setTextSize(22);
        line.setTextColor(Color.BLACK);
        // The ◆ marker in the text is where the span places the drawable.
        line.setText(VerticalImageSpan.createSpan(plain, R.drawable.mini_gram_16, "Tap ◆ to send GRAM", "◆", Theme.key_windowBackgroundWhiteBlueText, null));
        FrameLayout page = new FrameLayout(plain);
        page.setBackgroundColor(Color.WHITE);
        page.addView(line, LayoutHelper.createFrame(LayoutHelper.WRAP_CONTENT, LayoutHelper.WRAP_CONTENT, Gravity.CENTER));
        plain.setContentView(page);
        step(plain, "vertical-image-span", "");
        // The icon's place is measured at the marker's offset in the laid-out text.
        printIconPlace(line, line.getText().toString().indexOf('◆'));

        page.removeAllViews();
        RecyclerView list = new RecyclerView(plain);
        list.setBackgroundColor(0xFFE0E0E0);
        list.setPadding(0, 60, 0, 60);
        list.setLayoutManager(new LinearLayoutManager(plain));
        list.setAdapter(new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @Override public int getItemCount() { return 3; }
            // Each position gets its own view type, so onCreateViewHolder tells the three rows
            // apart by type alone, and onBindViewHolder has nothing to bind.
            @Override public int getItemViewType(int position) { return position; }
            @Override public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {}

            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int type) {
                TextView text = new TextView(plain);
                text.setTextSize(18);
                text.setGravity(Gravity.CENTER);
                text.setText(type == 1 ? "A row as tall as the list's viewport" : type == 0 ? "Row above" : "Row below");
                text.setBackgroundColor(type == 1 ? 0xFF8FD19E : Color.WHITE);
                // Only row 1 uses RecyclerViewportFrameLayout, with text that matches its parent;
                // rows 0 and 2 are plain frames with text 64 high.
                FrameLayout row = type == 1 ? new RecyclerViewportFrameLayout(plain) : new FrameLayout(plain);
                row.addView(text, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, type == 1 ? LayoutHelper.MATCH_PARENT : 64));
                row.setLayoutParams(new RecyclerView.LayoutParams(LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT));
                return new RecyclerView.ViewHolder(row) {};
            }
        });
        // The list is 400 high with 60 px of padding at top and bottom, so its viewport is its
        // height less 120.
        page.addView(list, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, 400, Gravity.CENTER, 16, 0, 16, 0));
        step(plain, "viewport-row", "");
        // Scrolling to the middle row shows it filling the viewport; the printed height and top
        // are compared with the viewport's size and start.
        list.scrollToPosition(1);
        step(plain, "viewport-row-scrolled", "");
        View row = list.getLayoutManager().findViewByPosition(1);
        System.out.println("  [the row is " + row.getHeight() + " px tall at " + row.getTop() + "; the list's viewport is " + (list.getHeight() - list.getPaddingTop() - list.getPaddingBottom()) + " px from " + list.getPaddingTop() + "]");

        // The first-GRAM sheet opens over the launch activity, and the next step closes it with
        // its Got it button.
        WalletActivity.openWalletFirstGramsAlert(app, UserConfig.selectedAccount, null);
        step(app, "first-gram", "");
        step(app, "first-gram-closed", "tap:Got it");

        // The call service stand-in joins group calls only: it has no one-to-one call, so the
        // view shows no peer; it shows the call's state and the microphone.
        page.removeAllViews();
        // The group call joins chat 2001, looked up through the selected account's
        // MessagesController.
        VoIPService.startGroupCall(UserConfig.selectedAccount, MessagesController.getInstance(UserConfig.selectedAccount).getChat(2001L));
        CallSystemPipView pip = new CallSystemPipView(plain);
        page.addView(pip, LayoutHelper.createFrame(180, 320, Gravity.CENTER));
        // update is called once before and once after entering picture-in-picture, each time
        // followed by a shot, so both states are captured.
        pip.update();
        step(plain, "call-pip-connecting", "");
        plain.enterPictureInPictureMode(new PictureInPictureParams.Builder().build());
        Start.settle(500);
        pip.update();
        step(plain, "call-pip", "");
        System.out.println("  [call state " + VoIPService.getSharedInstance().getCallState() + ", status " + (pip.statusView.isShown() ? "shown" : "hidden") + ", microphone " + (VoIPService.getSharedInstance().isMicMute() ? "muted" : "on") + ", peer " + (pip.shownUser == null ? "none" : pip.nameView.getText()) + ", video shown " + pip.videoShown + "]");
        // The view is released and the call hung up at the end.
        pip.release();
        VoIPService.getSharedInstance().hangUp();
    }

    // Plays the step (if any), lets animations run through drawn frames, and shows the screen.
    private void step(Activity activity, String name, String play) throws Exception {
        // An empty play string skips the action and only records the screen.
        if (!play.isEmpty()) Start.play(activity, play);
        Start.settle(100);
        View decor = activity.getWindow().getDecorView();
        // The bitmap matches the decor's size, and drawing into it on every frame drives draw-time
        // animations.
        Canvas canvas = new Canvas(Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888));
        // 38 frames, t = 0 to 592 in steps of 16, each drawn before the main looper is advanced by
        // 16 ms, about 608 ms in all.
        for (int t = 0; t < 600; t += 16) {
            decor.draw(canvas);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
        }
        // Each shot is named example-<name> and numbered by n.
        Start.show(activity, n, "example-" + name);
        n++;
    }

    // Where the span's icon is drawn (its painted rows), against the middle of the text's ascent
    // and descent around the line's baseline.
    private static void printIconPlace(TextView view, int at) {
        // The whole view is drawn into a bitmap so its painted pixels can be scanned.
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        Layout layout = view.getLayout();
        // the icon's middle column (the icon is 16 dp wide)
        int x = view.getTotalPaddingLeft() + (int) layout.getPrimaryHorizontal(at) + AndroidUtilities.dp(8), top = -1, bottom = -1;
        // Scans that column from top to bottom: top is the first row with any alpha and bottom the
        // last, and both stay -1 if nothing is painted there.
        for (int y = 0; y < bitmap.getHeight(); y++) {
            if (Color.alpha(bitmap.getPixel(x, y)) > 0) {
                if (top < 0) top = y;
                bottom = y;
            }
        }
        // The text's middle is the baseline plus the mean of ascent and descent, and ascent is
        // negative. For example, baseline 40, ascent -20 and descent 5 give 40 - 7.5 = 32.5.
        int line = layout.getLineForOffset(at), baseline = view.getTotalPaddingTop() + layout.getLineBaseline(line);
        android.graphics.Paint.FontMetricsInt fm = view.getPaint().getFontMetricsInt();
        // The line's top and bottom are printed offset by the top padding, just as the baseline
        // is.
        System.out.println("  [icon drawn over rows " + top + "-" + bottom + ", its middle " + (top + bottom) / 2f
                + "; the text's middle " + (baseline + (fm.ascent + fm.descent) / 2f) + " in line " + (view.getTotalPaddingTop() + layout.getLineTop(line)) + "-" + (view.getTotalPaddingTop() + layout.getLineBottom(line)) + "]");
    }
}
