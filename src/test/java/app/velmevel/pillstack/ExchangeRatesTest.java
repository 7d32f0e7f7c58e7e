/*
 * Exercises ExchangeRates against a local RatesServer. Each test stores the server's address under
 * ExchangeRates.URL_KEY, runs a fetch and waits for its callback. It then checks the cached table
 * and the rates that InlineResults builds from it. The last test flips ChatsConfig toggles and
 * checks the InlineOptions returned by InlineResults.options.
 */
package app.velmevel.pillstack;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import app.velmevel.chats.ChatsConfig;
import app.velmevel.math.InlineOptions;
import app.velmevel.math.InlineResults;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.telegram.messenger.MessagesController;
import org.telegram.messenger.UserConfig;
import org.telegram.server.RatesServer;
import org.telegram.start.Start;

import java.math.BigDecimal;
import java.util.concurrent.atomic.AtomicReference;
import java.util.concurrent.locks.LockSupport;

@RunWith(RobolectricTestRunner.class)
public class ExchangeRatesTest {

    // Fetches from the address and returns what the callback got; fails if it never calls back.
    static ExchangeRates.State fetch(String address) {
        // commit() writes synchronously, so the fetch that follows reads the new address.
        MessagesController.getGlobalMainSettings().edit().putString(ExchangeRates.URL_KEY, address).commit();
        AtomicReference<Object> answer = new AtomicReference<>();
        // A null state is stored as the "none" marker, because a reference still holding null is
        // what means no callback yet.
        ExchangeRates.fetch(state -> answer.set(state == null ? "none" : state));
        // Waits up to ten seconds, parking 10 ms and calling Start.settle(10) each round; the
        // assert fails once the deadline passes.
        long deadline = System.nanoTime() + 10_000_000_000L;
        while (answer.get() == null) {
            assertTrue("no callback", System.nanoTime() < deadline);
            LockSupport.parkNanos(10_000_000L);
            Start.settle(10);
        }
        // The marker turns back into null, so callers get null when the fetch reported no state.
        return answer.get() instanceof ExchangeRates.State ? (ExchangeRates.State) answer.get() : null;
    }

    @Test
    public void fetchesUsdPricesFromTheServiceAndCallsBackOnFailureToo() throws Exception {
        RatesServer server = RatesServer.start();
        ExchangeRates.State state = fetch(server.url());
        server.stop();
        assertEquals(new BigDecimal("1.08"), state.getUsdRate("EUR"));
        assertEquals(BigDecimal.ONE, state.getUsdRate("USD"));
        assertSame(state, ExchangeRates.getCached());
        assertTrue(ExchangeRates.isSupportedCurrency("TON"));
        assertFalse(ExchangeRates.isSupportedCurrency("XYZ"));
        // AUTO and unsupported codes such as XYZ resolve to USD, while a supported code stays as
        // it is.
        assertEquals("USD", ExchangeRates.resolveTargetCurrency("AUTO"));
        assertEquals("GBP", ExchangeRates.resolveTargetCurrency("GBP"));
        assertEquals("USD", ExchangeRates.resolveTargetCurrency("XYZ"));

        // Nothing listens there any more: the callback still comes, with the table kept from before.
        assertSame(state, fetch(server.url()));
        assertSame(state, fetch(""));
    }

    @Test
    public void theInlineRatesPriceGramAsTonAndStarsFromTheAppConfig() throws Exception {
        RatesServer server = RatesServer.start();
        fetch(server.url());
        server.stop();
        InlineResults.CachedRates rates = new InlineResults.CachedRates(null);
        assertTrue(rates.supports("GRAM"));
        // GRAM is priced through TON, which the served table prices at 5.2 USD.
        assertEquals(5.2, rates.rate("GRAM", "USD"), 1e-9);
        MessagesController controller = MessagesController.getInstance(UserConfig.selectedAccount);
        // The star price comes from starsUsdSellRate1000. At 0 there is no rate. At 1300 one star
        // is 0.013 USD, and dividing by EUR's 1.08 gives XTR to EUR.
        controller.starsUsdSellRate1000 = 0;
        assertNull(rates.rate("XTR", "USD"));
        controller.starsUsdSellRate1000 = 1300;
        assertEquals(0.013 / 1.08, rates.rate("XTR", "EUR"), 1e-9);
    }

    @Test
    public void optionsFollowTheToggles() {
        ChatsConfig.inlineMathCurrency.setConfigBool(false);
        // Currency off and measure system 2 give no rates, no local currency and imperial units;
        // the separator passes through unchanged.
        ChatsConfig.inlineMathMeasureSystem.setConfigInt(2);
        InlineOptions options = InlineResults.options(',', null);
        assertNull(options.rates);
        assertNull(options.localCurrency);
        assertTrue(options.imperial);
        assertEquals(',', options.decimalSeparator);
        ChatsConfig.inlineMathMeasureSystem.setConfigInt(1);
        ChatsConfig.inlineMathTimeZones.setConfigBool(false);
        // With true as the third argument, rates and a local zone are kept even though the
        // currency and time-zone toggles are off. The two-argument form leaves the zone null.
        options = InlineResults.options('.', null, true);
        assertFalse(options.imperial);
        assertTrue(options.rates != null && options.localZone != null);
        assertNull(InlineResults.options('.', null).localZone);
        // The calcmula toggle still turns currency formulas off in the three-argument form.
        ChatsConfig.inlineMathCalcmula.setConfigBool(false);
        assertFalse(InlineResults.options('.', null, true).currencyFormulas);
    }
}
