/*
 * Robolectric tests of the inline-math settings screen and of the chat field's suggestions, driven
 * by label-based tap and type steps. Each test starts a local rates server first and stops it
 * afterwards. The app's exchange-rate address points at that server, so currency results depend on
 * it answering. The helpers find list rows by their exact text and read each row's value. waitFor
 * polls for the results that arrive asynchronously.
 */
package app.velmevel.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import app.velmevel.chats.ChatsConfig;
import app.velmevel.math.InlineResults;
import app.velmevel.math.MathExpression;
import app.velmevel.pillstack.ExchangeRates;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.telegram.messenger.ApplicationLoader;
import org.telegram.messenger.MessagesController;
import org.telegram.server.RatesServer;
import org.telegram.start.Start;
import org.telegram.ui.Components.UItem;
import org.telegram.ui.LaunchActivity;

import java.util.concurrent.locks.LockSupport;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class InlineResultsActivityTest {

    private RatesServer rates;

    @Before
    public void startRatesService() throws Exception {
        rates = RatesServer.start();
        // commit() writes synchronously, so the server's address is stored before any activity is
        // built or asks for rates.
        MessagesController.getGlobalMainSettings().edit().putString(ExchangeRates.URL_KEY, rates.url()).commit();
        // Clears the static request state of InlineResults so a rates request can go out to this
        // test's server.
        InlineResults.requesting = false;
        InlineResults.requestedAt = 0;
    }

    @After
    public void stopRatesService() {
        rates.stop();
    }

    @Test
    public void settingsOpenTheScreenWhoseExamplesAreComputedAndCopied() {
        Activity activity = Robolectric.buildActivity(LaunchActivity.class).setup().get();
        Start.settle(100);
        tap(activity, "Settings");
        tap(activity, "Inline Math");
        // The last pushed fragment is the screen that the two taps opened.
        InlineResultsActivity screen = (InlineResultsActivity) LaunchActivity.getLastFragment();
        // The currency examples wait for the rate table from the rates service.
        waitFor(() -> "$108".equals(value(screen, "100€ =")));
        // Worked results: (120 + 80) / 4 = 50; 2300 less 15% is 2300 × 0.85 = 1955; 300000 / 12 =
        // 25000, grouped with a no-break space.
        assertEquals("50", value(screen, "(120 + 80) / 4 ="));
        assertEquals("1955", value(screen, "2300 - 15% ="));
        assertEquals("$6.50", value(screen, "500 stars ="));
        // This matches the rate behind $108, since 100 / 1.08 = 92.59 euros.
        assertEquals("€92.59", value(screen, "100 dollars to euros ="));
        assertEquals("11.02\u00a0lb", value(screen, "5 kg to lb ="));
        // The no-break spaces in the duration are replaced so the check compares plain spaces.
        assertEquals("1 h 30 min", value(screen, "90 min =").replace('\u00a0', ' '));
        assertEquals("25\u00a0000", value(screen, "300k / 12 ="));
        assertNotNull(item(screen, "Target currency"));

        // Currencies off: the switch turns off and stays off, its rows go, and the suggestions typed
        // in chats give no currency results; the examples still show every feature.
        tap(activity, "Currencies");
        assertFalse(ChatsConfig.inlineMathCurrency.Bool());
        assertFalse(ApplicationLoader.applicationContext.getSharedPreferences(ChatsConfig.PREFERENCES, Context.MODE_PRIVATE).getBoolean("inlineMathCurrency", true));
        assertFalse(item(screen, "Currencies").checked);
        assertNull(item(screen, "Target currency"));
        // Offset 6 is the length of the six-character input, so the cursor sits after the =, and
        // with currencies off no suggestion is given there.
        assertNull(MathExpression.suggestionAt("100€ =", 6, InlineResults.options('.', null)));
        // The example row keeps its currency result even though the setting is off.
        assertEquals("$108", value(screen, "100€ ="));

        // Examples follow the grouping toggle.
        tap(activity, "Digit grouping");
        // With grouping off, the same 25000 has no separator.
        assertEquals("25000", value(screen, "300k / 12 ="));

        // A tap on an example copies it and says so.
        screen.listView.scrollToPosition(indexOf(screen, "100€ ="));
        Start.settle(100);
        tap(activity, "100€ =");
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        // The clipboard holds the formula text, not its result.
        assertEquals("100€ =", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        View root = activity.getWindow().getDecorView();
        assertNotNull(Start.find(root, "Text copied to clipboard"));
    }

    @Test
    public void theAnglePickerChangesTheSettingAndTheTrigonometryExample() {
        Activity activity = Robolectric.buildActivity(LaunchActivity.class).setup().get();
        Start.settle(100);
        tap(activity, "Settings");
        tap(activity, "Inline Math");
        InlineResultsActivity screen = (InlineResultsActivity) LaunchActivity.getLastFragment();
        assertEquals("0.5", value(screen, "sin(30) ="));
        tap(activity, "Angle unit");
        tap(activity, "Radians");
        assertFalse(ChatsConfig.inlineMathDegrees.Bool());
        assertEquals("Radians", item(screen, "Angle unit").textValue);
        // In degrees sin(30) is 0.5; after switching to radians the same row shows the sine of 30
        // radians, -0.988031624093.
        assertEquals("-0.988031624093", value(screen, "sin(30) ="));
    }

    @Test
    public void theChatsMessageFieldSuggestsTheResultAsTheTogglesSay() {
        Activity activity = Robolectric.buildActivity(LaunchActivity.class).setup().get();
        Start.settle(100);
        tap(activity, "Sam Rivera");
        // The chat opened by the tap gives focus to its message field, which the later typing
        // fills.
        EditText field = (EditText) activity.getWindow().getDecorView().findFocus();
        type(activity, "12*(3+4) =");
        // The suggestion view is found once by its text and reused for every later check.
        TextView suggestion = (TextView) Start.find(activity.getWindow().getDecorView(), "84");
        tap(activity, "84");
        // Taking the suggestion appends the result after a space and hides the suggestion.
        assertEquals("12*(3+4) = 84", field.getText().toString());
        assertFalse(suggestion.isShown());
        // A currency result shows once the rate table has come.
        field.setText("");
        type(activity, "100€ =");
        // Polls until the rates have come and the suggestion shows the converted value.
        waitFor(() -> suggestion.isShown() && "$108".equals(suggestion.getText().toString()));

        // Calculator off: no arithmetic, conversions still; inline results off: nothing.
        ChatsConfig.inlineMathCalculator.setConfigBool(false);
        field.setText("");
        type(activity, "12*(3+4) =");
        // With the calculator off, the arithmetic formula gets no suggestion.
        assertFalse(suggestion.isShown());
        // Appended to the text already in the field, the conversion still gets a suggestion, so
        // the calculator toggle governs arithmetic only.
        type(activity, " 100€ =");
        assertEquals("$108", suggestion.getText().toString());
        ChatsConfig.inlineMathResult.setConfigBool(false);
        // A typed space changes the field again, and with inline results off nothing is suggested.
        type(activity, " ");
        assertFalse(suggestion.isShown());
    }

    private static void type(Activity activity, String text) {
        Start.play(activity, "type:" + text);
        Start.settle(100);
    }

    private static void tap(Activity activity, String text) {
        Start.play(activity, "tap:" + text);
        Start.settle(100);
    }

    private static void waitFor(BooleanSupplier condition) {
        // 10_000_000_000 ns is a 10 s limit. Each pass sleeps 20 ms and settles the UI before
        // checking again, and fails with "timed out" once the limit has passed.
        long deadline = System.nanoTime() + 10_000_000_000L;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.nanoTime() < deadline);
            LockSupport.parkNanos(20_000_000L);
            Start.settle(50);
        }
    }

    /**
     * Returns the adapter position of the first item whose text equals the given text, or -1 when
     * none does; items without text are skipped.
     */
    private static int indexOf(InlineResultsActivity screen, String text) {
        for (int i = 0; i < screen.listView.adapter.getItemCount(); i++) {
            UItem item = screen.listView.adapter.getItem(i);
            if (item.text != null && text.equals(item.text.toString())) return i;
        }
        return -1;
    }

    /**
     * Gives null when no row has that text, which the tests use to check that a row is gone.
     */
    private static UItem item(InlineResultsActivity screen, String text) {
        int index = indexOf(screen, text);
        return index < 0 ? null : screen.listView.adapter.getItem(index);
    }

    /**
     * The row's value as a string, or null when either the row or its value is missing.
     */
    private static String value(InlineResultsActivity screen, String formula) {
        UItem item = item(screen, formula);
        return item == null || item.textValue == null ? null : item.textValue.toString();
    }
}
