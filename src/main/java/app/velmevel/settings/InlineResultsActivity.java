/*
 * Builds a settings screen for inline math results as a list that is regenerated from ChatsConfig
 * on every refresh. fillItems reads the config flags to decide which rows appear, then appends
 * groups of example formulas whose values are computed live by MathExpression.suggestionAt.
 * onClick maps row ids to checkbox toggles or single-choice dialogs. Each change writes the config
 * and calls update, which makes the adapter run fillItems again, so dependent rows appear or
 * vanish. Tapping an example row copies its text to the clipboard.
 */
package app.velmevel.settings;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;

import app.velmevel.chats.ChatsConfig;
import app.velmevel.math.InlineResults;
import app.velmevel.math.MathExpression;
import app.velmevel.pillstack.ExchangeRates;

import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;
import java.util.function.IntConsumer;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.LocaleController;
import org.telegram.messenger.R;
import org.telegram.ui.ActionBar.ActionBar;
import org.telegram.ui.ActionBar.AlertDialog;
import org.telegram.ui.ActionBar.BaseFragment;
import org.telegram.ui.ActionBar.Theme;
import org.telegram.ui.Components.BulletinFactory;
import org.telegram.ui.Components.LayoutHelper;
import org.telegram.ui.Components.UItem;
import org.telegram.ui.Components.UniversalAdapter;
import org.telegram.ui.Components.UniversalRecyclerView;

import tw.nekomimi.nekogram.config.ConfigItem;

/**
 * Settings page for the inline math results.
 */
public class InlineResultsActivity extends BaseFragment {

    /**
     * Null until createView runs, which is why update and onInsets check it first.
     */
    public UniversalRecyclerView listView;

    @Override
    public View createView(Context context) {
        actionBar.setBackButtonImage(R.drawable.ic_ab_back);
        actionBar.setAllowOverlayTitle(true);
        actionBar.setTitle(LocaleController.getString(R.string.OEInlineTitle));
        actionBar.setActionBarMenuOnItemClick(new ActionBar.ActionBarMenuOnItemClick() {
            @Override
            public void onItemClick(int id) {
                // -1 is the id the action bar reports for its back button.
                if (id == -1) {
                    finishFragment();
                }
            }
        });

        FrameLayout frameLayout = new FrameLayout(context);
        frameLayout.setBackgroundColor(Theme.getColor(Theme.key_windowBackgroundGray));

        // fillItems supplies the rows and onClick handles taps; the long-click handler returns
        // false, so long presses are not consumed.
        listView = new UniversalRecyclerView(this, this::fillItems, this::onClick, (item, view, position, x, y) -> false);
        listView.setSections();
        listView.adapter.setApplyBackground(false);
        listView.setClipToPadding(false);
        frameLayout.addView(listView, LayoutHelper.createFrame(
                LayoutHelper.MATCH_PARENT, LayoutHelper.MATCH_PARENT));
        actionBar.setAdaptiveBackground(listView);

        fragmentView = frameLayout;
        return frameLayout;
    }

    @Override
    public void onInsets(int left, int top, int right, int bottom) {
        if (listView != null) {
            // Only the bottom inset becomes padding. Because clipToPadding is off, the last rows
            // can scroll clear of the bottom inset while the list still draws behind it.
            listView.setPadding(0, 0, 0, bottom);
        }
    }

    /** Recompute the list. */
    private void update() {
        if (listView != null) {
            // Rebuilds every row through fillItems, so the visibility rules there are re-evaluated
            // against the current config.
            listView.adapter.update(true);
        }
    }

    /**
     * Row ids are 1 for the master switch, 2 to 10 for settings and 100 and up for examples.
     * Example ids stay distinct only while each group holds at most ten formulas.
     */
    private static final int BUTTON_MASTER = 1;

    /**
     * Indexed in parallel with the outer arrays of EXAMPLES and EXAMPLES_CYRILLIC, so it needs at
     * least as many entries as they have groups.
     */
    public static final int[] GROUP_TITLES = {
            R.string.OEInlineDocArithmetic,
            R.string.OEInlineDocPercent,
            R.string.OEInlineCurrencies,
            R.string.OEInlineUnits,
            R.string.OEInlineTimeZones,
    };

    /** Example formulas per section; the Cyrillic set is used for ru, uk and be. */
    public static final String[][] EXAMPLES = {
            {"(120 + 80) / 4 =", "√144 + 2^3 =", "max(12, 40, 7) =", "sin(30) =",
                    "hex(255) =", "dec(ff, 16) =", "0xff + 1 ="},
            {"2300 - 15% =", "12% of 1200 =", "300k / 12 ="},
            {"100€ =", "500 stars =", "100 dollars to euros =", "5k ₽ to $ ="},
            {"72°F =", "10 miles =", "5 kg to lb =", "100 km/h to mph =", "90 min =", "2 h + 45 min ="},
            {"6pm est =", "12:00 in tokyo =", "now in new york ="},
    };

    /**
     * Must keep the same group count and order as EXAMPLES, since both share GROUP_TITLES.
     */
    public static final String[][] EXAMPLES_CYRILLIC = {
            {"(120 + 80) / 4 =", "√144 + 2^3 =", "max(12, 40, 7) =", "sin(30) =",
                    "hex(255) =", "dec(ff, 16) =", "0xff + 1 ="},
            {"2300 - 15% =", "12% от 1200 =", "300к / 12 ="},
            {"100€ =", "500 звёзд =", "100 долларов в евро =", "5к ₽ в $ ="},
            {"72°F =", "10 миль =", "5 кг в фунтах =", "100 км/ч в mph =", "90 мин =", "2 ч + 45 мин ="},
            {"18:00 utc =", "12:00 в токио =", "сейчас в нью-йорке ="},
    };

    /**
     * The checkbox state is read from the config at build time, so a refresh is needed to show a
     * change.
     */
    public static UItem check(int id, int title, ConfigItem config) {
        return UItem.asCheck(id, LocaleController.getString(title)).setChecked(config.Bool());
    }

    public final String angleValue() {
        return LocaleController.getString(ChatsConfig.inlineMathDegrees.Bool()
                ? R.string.OEInlineAngleDegrees : R.string.OEInlineAngleRadians);
    }

    public final String measureValue() {
        // The stored value is the dialog index from the measure picker: 1 is metric, 2 is
        // imperial, and 0 or any other value shows Auto.
        switch (ChatsConfig.inlineMathMeasureSystem.Int()) {
            case 1: return LocaleController.getString(R.string.OEInlineMeasureMetric);
            case 2: return LocaleController.getString(R.string.OEInlineMeasureImperial);
            default: return LocaleController.getString(R.string.OEInlineAuto);
        }
    }

    public final String currencyValue() {
        String code = ChatsConfig.inlineMathTargetCurrency.String();
        // pickCurrency stores an empty string for Auto, so both empty and null display as Auto.
        return code == null || code.isEmpty()
                ? LocaleController.getString(R.string.OEInlineAuto) : code;
    }

    public final String[][] examples() {
        var locale = LocaleController.getInstance().getCurrentLocale();
        // A null locale yields an empty language, which falls through to the default examples.
        String lang = locale == null ? "" : locale.getLanguage();
        if (lang.equals("ru") || lang.equals("uk") || lang.equals("be")) {
            return EXAMPLES_CYRILLIC;
        }
        return EXAMPLES;
    }

    /** The decimal separator of the current locale — a "," in many languages. */
    public final char decimalSeparator() {
        var locale = LocaleController.getInstance().getCurrentLocale();
        // Falls back to Locale.US, whose separator is '.', when no current locale is set.
        return DecimalFormatSymbols.getInstance(locale != null ? locale : Locale.US)
                .getDecimalSeparator();
    }

    private void fillItems(ArrayList<UItem> items, UniversalAdapter adapter) {
        // Loads the config before any of its flags are read below.
        ChatsConfig.ensureLoaded();

        items.add(UItem.asRippleCheck(BUTTON_MASTER, LocaleController.getString(R.string.OEInlineShow))
                .setChecked(ChatsConfig.inlineMathResult.Bool()));
        items.add(UItem.asShadow(LocaleController.getString(R.string.OEChatsInlineMathInfo)));

        // Every dependent row is hidden while the master switch is off. The measure row needs
        // units enabled, and the currency rows need currencies enabled; otherwise an empty shadow
        // closes the section.
        if (ChatsConfig.inlineMathResult.Bool()) {
            items.add(UItem.asHeader(LocaleController.getString(R.string.OEInlineFeatures)));
            items.add(check(2, R.string.OEInlineCalculator, ChatsConfig.inlineMathCalculator));
            items.add(check(3, R.string.OEInlineCurrencies, ChatsConfig.inlineMathCurrency));
            items.add(check(4, R.string.OEInlineUnits, ChatsConfig.inlineMathUnits));
            items.add(check(5, R.string.OEInlineTimeZones, ChatsConfig.inlineMathTimeZones));

            items.add(UItem.asShadow(null));
            items.add(UItem.asHeader(LocaleController.getString(R.string.Settings)));
            items.add(check(6, R.string.OEInlineGrouping, ChatsConfig.inlineMathGrouping));
            items.add(UItem.asButton(7, LocaleController.getString(R.string.OEInlineAngle), angleValue()));
            if (ChatsConfig.inlineMathUnits.Bool()) {
                items.add(UItem.asButton(9, LocaleController.getString(R.string.OEInlineMeasure), measureValue()));
            }
            if (ChatsConfig.inlineMathCurrency.Bool()) {
                items.add(UItem.asButton(8, LocaleController.getString(R.string.OEInlineTargetCurrency), currencyValue()));
                items.add(check(10, R.string.OEChatsInlineMathCurrency, ChatsConfig.inlineMathCalcmula));
                items.add(UItem.asShadow(LocaleController.getString(R.string.OEChatsInlineMathCurrencyInfo)));
            } else {
                items.add(UItem.asShadow(null));
            }
        }

        // The examples show even while the feature is off — no master gate.
        var examples = examples();
        // The options get the locale separator and update as a callback, so InlineResults can ask
        // for this list to be rebuilt.
        var options = InlineResults.options(decimalSeparator(), this::update, true);
        for (int i = 0; i < examples.length; i++) {
            items.add(UItem.asHeader(LocaleController.getString(GROUP_TITLES[i])));
            for (int j = 0; j < examples[i].length; j++) {
                String formula = examples[i][j];
                // The cursor is placed at the end of the formula, just after its "=". A null
                // result leaves the value column empty.
                var hit = MathExpression.suggestionAt(formula, formula.length(), options);
                // For example, the third formula of group 3 (i = 3, j = 2) gets id 100 + 30 + 2 =
                // 132.
                items.add(UItem.asButton(100 + i * 10 + j, formula, hit == null ? "" : hit.value));
            }
            // Only the last group gets the tap-to-copy footer; the others end with a plain shadow.
            String footer = i == examples.length - 1
                    ? LocaleController.getString(R.string.OEInlineTapToCopy) : null;
            items.add(UItem.asShadow(footer));
        }
    }

    /** Flip a checkbox setting and refresh. */
    public final void toggle(ConfigItem config) {
        // Inverts and stores the flag, then rebuilds the list so that rows gated on it appear or
        // disappear.
        config.setConfigBool(!config.Bool());
        update();
    }

    /** Show a single-choice dialog and refresh on pick. */
    public final void pick(CharSequence title, CharSequence[] values, IntConsumer apply) {
        // Without an attached activity no dialog is shown and the config stays unchanged.
        if (getParentActivity() == null) return;
        showDialog(new AlertDialog.Builder(getParentActivity())
                .setTitle(title)
                .setItems(values, (dialog, which) -> {
                    // which is the index of the chosen entry in values; each caller maps it back
                    // to a setting.
                    apply.accept(which);
                    update();
                })
                .create());
    }

    private void onClick(UItem item, View view, int position, float x, float y) {
        // Handled ids return at once. Any other id falls through to the copy step below.
        switch (item.id) {
            case BUTTON_MASTER: toggle(ChatsConfig.inlineMathResult); return;
            case 2: toggle(ChatsConfig.inlineMathCalculator); return;
            case 3: toggle(ChatsConfig.inlineMathCurrency); return;
            case 4: toggle(ChatsConfig.inlineMathUnits); return;
            case 5: toggle(ChatsConfig.inlineMathTimeZones); return;
            case 6: toggle(ChatsConfig.inlineMathGrouping); return;
            case 7:
                // Entry 0 stores degrees and entry 1 radians, matching the two labels angleValue
                // returns.
                pick(LocaleController.getString(R.string.OEInlineAngle), new CharSequence[]{
                        LocaleController.getString(R.string.OEInlineAngleDegrees),
                        LocaleController.getString(R.string.OEInlineAngleRadians),
                }, which -> ChatsConfig.inlineMathDegrees.setConfigBool(which == 0));
                return;
            case 8: pickCurrency(); return;
            case 9:
                pick(LocaleController.getString(R.string.OEInlineMeasure), new CharSequence[]{
                        LocaleController.getString(R.string.OEInlineAuto),
                        LocaleController.getString(R.string.OEInlineMeasureMetric),
                        LocaleController.getString(R.string.OEInlineMeasureImperial),
                }, which -> ChatsConfig.inlineMathMeasureSystem.setConfigInt(which));
                return;
            case 10: toggle(ChatsConfig.inlineMathCalcmula); return;
        }
        // Tap a suggestion to copy it.
        if (item.id >= 100 && item.text != null) {
            // Only example rows have ids of 100 or more; setting rows have already returned in the
            // switch.
            AndroidUtilities.addToClipboard(item.text);
            BulletinFactory.of(this)
                    .createCopyBulletin(LocaleController.getString(R.string.TextCopied))
                    .show();
        }
    }

    public final void pickCurrency() {
        // Copied into an ArrayList because the list from Arrays.asList has a fixed size and would
        // reject remove and add. "TON" is dropped and "GRAM" is appended last.
        var codes = new ArrayList<String>(Arrays.asList(ExchangeRates.MAIN_CURRENCIES));
        codes.remove("TON");
        codes.add("GRAM");
        // Slot 0 holds Auto, so every code is shifted by one. Picking entry 1 stores codes.get(0),
        // and picking entry 0 stores an empty string.
        CharSequence[] values = new CharSequence[codes.size() + 1];
        values[0] = LocaleController.getString(R.string.OEInlineAuto);
        for (int i = 0; i < codes.size(); i++) values[i + 1] = codes.get(i);
        pick(LocaleController.getString(R.string.OEInlineTargetCurrency), values, which ->
                ChatsConfig.inlineMathTargetCurrency.setConfigString(which == 0 ? "" : codes.get(which - 1)));
    }

    @Override
    public boolean isSupportEdgeToEdge() {
        // Enables edge-to-edge layout; the system insets then reach onInsets, which pads the list.
        return true;
    }
}
