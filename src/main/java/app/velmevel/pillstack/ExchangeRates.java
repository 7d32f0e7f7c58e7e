package app.velmevel.pillstack;

import android.text.TextUtils;

import org.json.JSONObject;
import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.FileLog;
import org.telegram.messenger.LocaleController;
import org.telegram.messenger.MessagesController;
import org.telegram.messenger.Utilities;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.Currency;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

/**
 * USD prices of currencies and coins, fetched over HTTP from the rates service whose address is
 * the global setting {@link #URL_KEY}. The service answers {"prices": {"EUR": 1.08, ...}}: what one
 * unit of each code costs in US dollars.
 */
public class ExchangeRates {

    public static final String URL_KEY = "exchangeRatesUrl";
    public static final String[] MAIN_CURRENCIES = {"USD", "EUR", "GBP", "RUB", "UAH", "KZT", "TRY", "CNY", "JPY", "INR", "TON"};

    private static volatile State cached;

    public static class State {
        public final Map<String, BigDecimal> usdRates;
        public final long fetchedAt;

        public State(Map<String, BigDecimal> usdRates, long fetchedAt) {
            this.usdRates = Collections.unmodifiableMap(usdRates);
            this.fetchedAt = fetchedAt;
        }

        public BigDecimal getUsdRate(String code) {
            return "USD".equals(code) ? BigDecimal.ONE : usdRates.get(code);
        }
    }

    public static State getCached() {
        return cached;
    }

    // Until a table is fetched, the main currencies count as supported.
    public static boolean isSupportedCurrency(String code) {
        State state = cached;
        if (code == null) return false;
        return state != null ? state.getUsdRate(code) != null : Arrays.asList(MAIN_CURRENCIES).contains(code);
    }

    // "AUTO" is the currency of the device's region; an unsupported code falls back to USD.
    public static String resolveTargetCurrency(String code) {
        if ("AUTO".equals(code)) {
            Locale locale = LocaleController.getInstance().getSystemDefaultLocale();
            try {
                code = Currency.getInstance(locale).getCurrencyCode();
            } catch (IllegalArgumentException | NullPointerException e) {
                code = null;
            }
        }
        return isSupportedCurrency(code) ? code : "USD";
    }

    // Fetches the table off the main thread; the callback runs on it with the new table, or with
    // the cached one (null if none) when the fetch fails.
    public static void fetch(Utilities.Callback<State> callback) {
        String address = MessagesController.getGlobalMainSettings().getString(URL_KEY, "");
        Utilities.globalQueue.postRunnable(() -> {
            try {
                if (TextUtils.isEmpty(address)) throw new IOException("no rates address set");
                cached = parse(download(address));
            } catch (Exception e) {
                FileLog.e(e);
            }
            State state = cached;
            if (callback != null) AndroidUtilities.runOnUIThread(() -> callback.run(state));
        });
    }

    static String download(String address) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(address).openConnection();
        connection.setConnectTimeout(10_000);
        connection.setReadTimeout(10_000);
        try {
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("rates service answered " + connection.getResponseCode());
            }
            try (InputStream in = connection.getInputStream()) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                kotlin.io.ByteStreamsKt.copyTo(in, out, 8192);
                return new String(out.toByteArray(), StandardCharsets.UTF_8);
            }
        } finally {
            connection.disconnect();
        }
    }

    static State parse(String body) throws Exception {
        JSONObject prices = new JSONObject(body).getJSONObject("prices");
        HashMap<String, BigDecimal> rates = new HashMap<>();
        for (Iterator<String> keys = prices.keys(); keys.hasNext(); ) {
            String code = keys.next();
            BigDecimal price = new BigDecimal(prices.get(code).toString());
            if (price.signum() > 0) rates.put(code.toUpperCase(Locale.ROOT), price);
        }
        return new State(rates, System.currentTimeMillis());
    }
}
