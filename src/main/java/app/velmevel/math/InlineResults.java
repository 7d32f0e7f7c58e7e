package app.velmevel.math;

import android.os.SystemClock;
import android.text.TextUtils;

import app.velmevel.chats.ChatsConfig;
import app.velmevel.pillstack.ExchangeRates;

import java.math.BigDecimal;
import java.time.ZoneId;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import org.telegram.messenger.LocaleController;
import org.telegram.messenger.MessagesController;
import org.telegram.messenger.UserConfig;

/**
 * Builds the inline math options from the sub-tool toggles, and throttles the fetch of the
 * USD rate table used for currency conversion.
 */
public abstract class InlineResults {

    public static long requestedAt;
    public static boolean requesting;
    public static final Set IMPERIAL_REGIONS = new HashSet<>(Arrays.asList("US", "LR", "MM"));
    public static final Set CYRILLIC_LANGUAGES = new HashSet<>(Arrays.asList("ru", "uk", "be"));

    //GRAM is priced as TON, every other code passes through
    public static String rateCode(String code) {
        return "GRAM".equals(code) ? "TON" : code;
    }

    //start a rate fetch unless one is running or the last one began under 30 seconds ago
    public static void requestRates(Runnable onUpdated) {
        long now = SystemClock.elapsedRealtime();
        // The window runs from when a fetch starts, not when it ends, and a zero timestamp lets
        // the very first call through.
        if (requesting || (requestedAt != 0 && now - requestedAt < 30_000)) return;
        requesting = true;
        requestedAt = now;
        ExchangeRates.fetch(state -> {
            // Only the callback clears the flag, so no second fetch starts while one is in flight.
            requesting = false;
            if (onUpdated != null) onUpdated.run();
        });
    }

    //a fetch is in flight and no rate table is cached yet
    public static boolean ratesPending() {
        return requesting && ExchangeRates.getCached() == null;
    }

    //mode 0 follows the system region, mode 2 forces imperial
    public static boolean isImperial() {
        int mode = ChatsConfig.inlineMathMeasureSystem.Int();
        if (mode == 0) {
            java.util.Locale locale = LocaleController.getInstance().getSystemDefaultLocale();
            return locale != null && IMPERIAL_REGIONS.contains(locale.getCountry());
        }
        // Mode 2 is imperial; any other mode besides 0 is metric.
        return mode == 2;
    }

    //the chosen target currency, or the automatic one when none is set or it is unsupported
    public static String localCurrency(InlineOptions.Rates rates) {
        String stored = ChatsConfig.inlineMathTargetCurrency.String();
        // An empty or unsupported stored code falls back to the automatic choice.
        if (!TextUtils.isEmpty(stored) && rates.supports(stored)) return stored;
        return ExchangeRates.resolveTargetCurrency("AUTO");
    }

    //Cyrillic labels only when the current interface language is a Cyrillic one
    public static boolean cyrillicLabels() {
        java.util.Locale locale = LocaleController.getInstance().getCurrentLocale();
        return locale != null && CYRILLIC_LANGUAGES.contains(locale.getLanguage());
    }

    /** Options gated by the user's inline math toggles. */
    public static InlineOptions options(char rawDecimalSeparator, Runnable onRatesUpdated) {
        return options(rawDecimalSeparator, onRatesUpdated, false);
    }

    /**
     * @param forceAll enables calculator, units, currency and time zones regardless of their toggles
     */
    public static InlineOptions options(char rawDecimalSeparator, Runnable onRatesUpdated, boolean forceAll) {
        ChatsConfig.ensureLoaded();
        InlineOptions options = new InlineOptions();
        options.decimalSeparator = rawDecimalSeparator;
        options.arithmetic = forceAll || ChatsConfig.inlineMathCalculator.Bool();
        options.units = forceAll || ChatsConfig.inlineMathUnits.Bool();
        // Degrees and grouping always follow their toggles, even with forceAll.
        options.degrees = ChatsConfig.inlineMathDegrees.Bool();
        options.grouping = ChatsConfig.inlineMathGrouping.Bool();
        options.imperial = isImperial();
        options.cyrillicLabels = cyrillicLabels();
        if (forceAll || ChatsConfig.inlineMathCurrency.Bool()) {
            // With currency off, rates and localCurrency are never set.
            options.rates = new CachedRates(onRatesUpdated);
            options.localCurrency = localCurrency(options.rates);
            // "Currency in formulas" follows its toggle, even with forceAll.
            options.currencyFormulas = ChatsConfig.inlineMathCalcmula.Bool();
        }
        if (forceAll || ChatsConfig.inlineMathTimeZones.Bool()) options.localZone = ZoneId.systemDefault();
        return options;
    }

    public static final class CachedRates implements InlineOptions.Rates {

        public final Runnable onUpdated;

        public CachedRates(Runnable onUpdated) {
            this.onUpdated = onUpdated;
        }

        @Override
        public boolean supports(String code) {
            // XTR is priced from the account controller, so it needs no entry in the rate table.
            return "XTR".equals(code) || ExchangeRates.isSupportedCurrency(rateCode(code));
        }

        @Override
        public Double rate(String from, String to) {
            Double fromUsd = usdPrice(from);
            Double toUsd = usdPrice(to);
            // A zero target price would make the Double division return Infinity, so it yields
            // null. Example: from 2.0 USD, to 0.5 USD gives 4.0.
            if (fromUsd == null || toUsd == null || toUsd == 0) return null;
            return fromUsd / toUsd;
        }

        public final Double usdPrice(String code) {
            if ("XTR".equals(code)) {
                MessagesController controller = MessagesController.getInstance(UserConfig.selectedAccount);
                // A non-positive rate means no price is known.
                return controller.starsUsdSellRate1000 > 0 ? controller.starsUsdSellRate1000 / 100_000.0 : null;
            } else {
                // Every lookup asks for a fetch, but the throttle allows one per 30 seconds. The
                // cached table is read at once, and onUpdated tells the caller to recompute.
                requestRates(onUpdated);
                ExchangeRates.State state = ExchangeRates.getCached();
                BigDecimal rate = state == null ? null : state.getUsdRate(rateCode(code));
                return rate == null ? null : rate.doubleValue();
            }
        }
    }
}
