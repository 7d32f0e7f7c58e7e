/*
 * Tests the wallet client GramWallet against the in-memory WalletLedger held by the test server.
 * It covers the balance and its fiat value, amount formatting, history paging, page merging, live
 * listening for transfers and address comparison. setUp resets the server, takes its ledger and
 * creates a wallet for account 0. Time moves only through idle, which advances Robolectric's main
 * looper by the given milliseconds, so asynchronous loads complete when a test idles. countPosts
 * counts how many times an event is posted while an action runs, and tx builds bare transactions
 * for the merge and matching checks.
 */
package org.telegram.ui.Wallet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.telegram.messenger.NotificationCenter;
import org.telegram.server.Server;
import org.telegram.server.WalletLedger;
import org.telegram.tgnet.tl.TL_wallet;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;

@RunWith(RobolectricTestRunner.class)
public class GramWalletTest {

    private GramWallet wallet;
    private WalletLedger ledger;

    @Before
    public void setUp() {
        Server.reset();
        ledger = Server.getInstance().wallet;
        wallet = new GramWallet(0);
    }

    private static void idle(long ms) {
        // Runs the main-looper tasks that fall due within ms of simulated time; idle(0) runs only
        // the tasks already due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private int countPosts(int id, Runnable action) {
        final int[] count = new int[1];
        // The observer only counts posts, and it is removed after the action so later posts are
        // not counted.
        NotificationCenter.NotificationCenterDelegate observer = (i, account, args) -> count[0]++;
        NotificationCenter.getInstance(0).addObserver(observer, id);
        action.run();
        NotificationCenter.getInstance(0).removeObserver(observer, id);
        return count[0];
    }

    @Test
    public void balanceAndItsFiatValueComeFromTheLedgerInTheChosenCurrency() {
        // The empty callback is used only to bring the wallet to ready; idle(0) lets that finish.
        wallet.whenReady(() -> { });
        idle(0);
        assertTrue(wallet.isReady());
        // The expected balance sums only settled transfers, those with settlesAt 0: incoming
        // amounts add and outgoing ones subtract amount plus fee, so receiving 5 and sending 2
        // with a fee of 1 gives 2.
        long expected = 0;
        for (WalletLedger.Transfer t : ledger.transfers) {
            if (t.settlesAt != 0) continue;
            if (t.to.equals(wallet.getAddress())) expected += t.amount;
            if (t.from.equals(wallet.getAddress())) expected -= t.amount + t.fee;
        }
        assertEquals(expected, wallet.getBalance());
        assertTrue(wallet.canSend());
        assertTrue(wallet.hasWaltBalance());
        // Earlier wallets hold 1,250,000,000 nanos, which is 1.25 GRAM.
        assertEquals(1_250_000_000L, wallet.getBalanceOfPreviousWallets());
        assertEquals(1, wallet.tonConnect.sessions.size());

        // One GRAM, which is NANO nanos, shows as $3.12 in the default currency.
        assertEquals("$3.12", wallet.formatCurrency(GramWallet.NANO).toString());
        assertEquals("US Dollar", wallet.currencies.getCurrencyTitle().toString());
        // Switching the currency posts walletUpdate exactly once.
        assertEquals(1, countPosts(NotificationCenter.walletUpdate, () -> wallet.currencies.setCurrency("EUR")));
        // Two GRAM in EUR shows as €5.36, a rate of 2.68 per GRAM.
        assertEquals("€5.36", wallet.formatCurrency(2 * GramWallet.NANO).toString());
        // The chosen currency leads the hint list.
        assertEquals("EUR", wallet.currencies.getHintCurrencies().get(0).currency);
        // A currency without a rate has no value to show.
        wallet.currencies.setCurrency("XYZ");
        assertNull(wallet.formatCurrency(GramWallet.NANO));
    }

    @Test
    public void gramAmountsAreFormattedInFullAndFeesInFiatKeepTheirCents() {
        // formatGrams groups thousands and drops trailing zeros, down to a single nano;
        // formatGramsBalance drops the grouping, and the scaled form keeps the sign.
        assertEquals("1,234.5", GramWallet.formatGrams(1_234_500_000_000L));
        assertEquals("0.000000001", GramWallet.formatGrams(1));
        assertEquals("0", GramWallet.formatGrams(0));
        assertEquals("1234.5", GramWallet.formatGramsBalance(1_234_500_000_000L, false));
        assertEquals("0", GramWallet.formatGramsBalance(0, false));
        assertEquals("1.5 GRAM", GramWallet.formatGramsWithUnit(1_500_000_000L).toString());
        assertEquals("-2.25", GramWallet.formatGramsScaled(-2_250_000_000L, .75f).toString());

        // getCurrencies loads the rates, and idle(0) lets them arrive before fiat formatting.
        wallet.currencies.getCurrencies();
        idle(0);
        // 5,000,000 nanos is 0.005 GRAM, or $0.0156 at $3.12; the plain form rounds that to cents,
        // while passing true keeps four digits, and a whole GRAM still shows two.
        assertEquals("$0.02", wallet.formatCurrency(5_000_000L).toString());
        assertEquals("$0.0156", wallet.formatCurrency(5_000_000L, true).toString());
        assertEquals("$3.12", wallet.formatCurrency(GramWallet.NANO, true).toString());
    }

    @Test
    public void aCurrencyWithoutAnIsoCodeIsShownWithItsOwnCode() {
        // A rate for a code that has no ISO currency is added straight to the ledger before that
        // currency is chosen.
        TL_wallet.currencyRate rate = new TL_wallet.currencyRate();
        rate.currency = "USDT";
        rate.rate = 3.1;
        ledger.rates.add(rate);
        wallet.currencies.setCurrency("USDT");
        wallet.currencies.getCurrencies();
        idle(0);
        // With no currency symbol, the code itself is placed before the amount, and the rate of
        // 3.1 is shown to two decimals.
        assertEquals("USDT3.10", wallet.formatCurrency(GramWallet.NANO).toString());
    }

    @Test
    public void historyPagesThroughTheLedgerNewestFirstToItsEnd() {
        GramWallet.TransactionsList list = wallet.getTransactions();
        list.load();
        // The load stays in flight until the looper is idled.
        assertTrue(list.isLoading());
        idle(0);
        // The first page holds exactly TRANSACTIONS_PAGE entries, and the end has not been
        // reached.
        assertEquals(GramWallet.TRANSACTIONS_PAGE, list.allTransactions.size());
        assertFalse(list.isEndReached());
        // The pending transfer of the seed is the newest.
        assertTrue(list.allTransactions.get(0).pending);
        // The second load must reach the end, so the seeded history fits within two pages.
        list.load();
        idle(0);
        assertTrue(list.isEndReached());
        int total = 0;
        // Counts every ledger transfer to or from the wallet of user 1001, pending or settled,
        // which the full history must match.
        for (WalletLedger.Transfer t : ledger.transfers) {
            if (t.from.equals(ledger.wallets.get(1001L).address) || t.to.equals(ledger.wallets.get(1001L).address)) total++;
        }
        assertEquals(total, list.allTransactions.size());
        HashSet<Long> ids = new HashSet<>();
        // Ids must be unique, and dates must never increase going down the list.
        for (int i = 0; i < list.allTransactions.size(); i++) {
            assertTrue(ids.add(list.allTransactions.get(i).id));
            if (i > 0) assertTrue(list.allTransactions.get(i - 1).date >= list.allTransactions.get(i).date);
        }
        // Past the end nothing more is asked.
        list.load();
        assertFalse(list.isLoading());
    }

    @Test
    public void mergeReplacesAPendingTransactionWithItsSettledSelfAndAddsNewOnesOnTop() {
        ArrayList<TL_wallet.walletTransaction> shown = new ArrayList<>();
        // shown holds pending tx 2 above settled tx 1; the page brings a new pending tx 3 and tx 2
        // settled with a hash.
        shown.add(tx(2, 200, null, true));
        shown.add(tx(1, 100, "aa", false));
        ArrayList<TL_wallet.walletTransaction> page = new ArrayList<>();
        TL_wallet.walletTransaction settled = tx(2, 200, "bb", false);
        page.add(tx(3, 300, null, true));
        page.add(settled);
        // The merge returns true when something changed: tx 3 goes on top, settled tx 2 replaces
        // its pending entry in place, and tx 1 stays last.
        assertTrue(GramWallet.mergeTransactions(shown, page));
        assertEquals(3, shown.size());
        assertEquals(3, shown.get(0).id);
        assertEquals(settled, shown.get(1));
        assertEquals(1, shown.get(2).id);
        // The same page again changes nothing.
        assertFalse(GramWallet.mergeTransactions(shown, page));

        // A transaction is matched by its id, else by its hash.
        assertTrue(GramWallet.transactionMatches(tx(0, 5, "cc", false), tx(0, 9, "cc", false)));
        // Two pending entries with id 0 and no hash do not match, even when their dates are equal.
        assertFalse(GramWallet.transactionMatches(tx(0, 5, null, true), tx(0, 5, null, true)));
        // Entries with different ids and different hashes do not match.
        assertFalse(GramWallet.transactionMatches(tx(4, 5, "cc", false), tx(5, 5, "dd", false)));
    }

    private static TL_wallet.walletTransaction tx(long id, int date, String hash, boolean pending) {
        TL_wallet.walletTransaction tx = new TL_wallet.walletTransaction();
        tx.id = id;
        tx.date = date;
        tx.tx_hash = hash;
        tx.pending = pending;
        return tx;
    }

    @Test
    public void aListenedWalletShowsATransferAsPendingThenDone() {
        // listen returns a Runnable that stops the polling when run.
        Runnable stop = wallet.listen();
        GramWallet.TransactionsList list = wallet.getTransactions();
        list.load();
        // After 7 s of simulated time the first page is loaded and its newest entry is already
        // settled.
        idle(7000);
        long before = wallet.getBalance();
        assertFalse(list.allTransactions.get(0).pending);

        // The sending wallet belongs to user 1005.
        String from = ledger.wallets.get(1005L).address;
        ledger.transfer(from, wallet.getAddress(), 2 * GramWallet.NANO, "Thanks");
        // One listen interval picks the transfer up as a pending incoming entry with its comment
        // and sender, and the balance does not change yet.
        idle(GramWallet.LISTEN_INTERVAL_MS);
        TL_wallet.walletTransaction newest = list.allTransactions.get(0);
        assertEquals("Thanks", newest.comment);
        assertTrue(newest.pending);
        assertTrue(newest.incoming);
        assertEquals(1005L, newest.peer.user_id);
        assertEquals(before, wallet.getBalance());

        // After one block time plus another interval, the entry settles under the same id and the
        // balance rises by 2 GRAM.
        idle(ledger.blockMs + GramWallet.LISTEN_INTERVAL_MS);
        assertFalse(list.allTransactions.get(0).pending);
        assertEquals(newest.id, list.allTransactions.get(0).id);
        assertEquals(before + 2 * GramWallet.NANO, wallet.getBalance());

        // After stop has run, a further transfer and enough idle time for it to settle leave the
        // balance unchanged.
        stop.run();
        ledger.transfer(from, wallet.getAddress(), GramWallet.NANO, null);
        idle(ledger.blockMs + 2 * GramWallet.LISTEN_INTERVAL_MS);
        assertEquals(before + 2 * GramWallet.NANO, wallet.getBalance());
    }

    @Test
    public void addressesAreEqualAcrossTheirForms() {
        String nonBounceable = "UQBTiY1Jchf_Nx6_UTHlD0HQgflPlSh9Lc8bzZz_SsYvZy8Q";
        String bounceable = "EQBTiY1Jchf_Nx6_UTHlD0HQgflPlSh9Lc8bzZz_SsYvZ3LV";
        assertTrue(GramWallet.addressEquals(nonBounceable, bounceable));
        // A raw form, split across two literals only in the source, also compares equal to the
        // bounceable one.
        assertTrue(GramWallet.addressEquals(bounceable, "0:5389" + "8d497217ff371ebf5131e50f41d081f94f95287d2dcf1bcd9cff4ac62f67"));
        // A different address does not match.
        assertFalse(GramWallet.addressEquals(nonBounceable, "UQBZRM91d2jO_WZJ1LcChrtHA7SJNAcs00YFtTHtcTiXDSPD"));
        // A broken checksum is no address: only the same text is equal.
        assertFalse(GramWallet.addressEquals(nonBounceable, bounceable.replace("LV", "LW")));
    }
}
