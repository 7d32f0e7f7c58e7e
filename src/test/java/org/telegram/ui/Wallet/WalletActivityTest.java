package org.telegram.ui.Wallet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.telegram.server.Server;
import org.telegram.server.WalletLedger;
import org.telegram.start.Start;
import org.telegram.ui.ActionBar.ActionBarMenu;
import org.telegram.ui.LaunchActivity;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class WalletActivityTest {

    private Activity activity;
    private WalletLedger ledger;

    @Before
    public void setUp() {
        Server.reset();
        ledger = Server.getInstance().wallet;
    }

    private WalletActivity open() {
        activity = Robolectric.buildActivity(LaunchActivity.class).setup().get();
        Start.settle(100);
        Start.play(activity, "tap:Settings");
        Start.settle(100);
        Start.play(activity, "tap:Wallet");
        Start.settle(1000);
        return (WalletActivity) LaunchActivity.getLastFragment();
    }

    private View shows(String text) {
        Start.settle(300);
        View view = Start.find(Start.top(activity), text);
        assertNotNull("shows " + text, view);
        return view;
    }

    // Taps the view's row (the nearest clickable view that holds it).
    private static void click(View view) {
        while (!view.isClickable() && view.getParent() instanceof View) view = (View) view.getParent();
        view.performClick();
        Start.settle(300);
    }

    @Test
    public void homeShowsTheLedgersBalanceInGramAndFiatAndFollowsTheLedger() {
        WalletActivity wallet = open();
        long balance = ledger.balance(1001);
        GramWallet model = GramWallet.getInstance(0);
        assertEquals(balance, model.getBalance());
        shows(WalletCardComponent.formatBalance(balance).toString());
        shows(model.formatCurrency(balance).toString());

        // The ⋮ menu's currency page: another currency changes the fiat value on the card.
        ActionBarMenu menu = null;
        for (View view : Start.shown(activity.getWindow().getDecorView())) {
            if (view instanceof ActionBarMenu) menu = (ActionBarMenu) view;
        }
        menu.getChildAt(menu.getChildCount() - 1).performClick();
        Start.settle(300);
        Start.play(activity, "tap:Currency");
        Start.settle(300);
        click(shows("EUR"));
        Start.settle(500);
        assertEquals("EUR", model.currencies.getCurrency());
        shows(model.formatCurrency(balance).toString());
        assertTrue(model.formatCurrency(balance).toString().startsWith("€"));

        // The history shows the ledger's newest transfers first, and pages on to its end.
        GramWallet.TransactionsList list = model.getTransactions();
        assertTrue(list.allTransactions.size() > 0);
        assertEquals(ledger.transfers.get(ledger.transfers.size() - 1).id, list.allTransactions.get(0).id);
        int pages = 0;
        while (!list.isEndReached() && pages++ < 10) {
            list.load();
            Start.settle(300);
        }
        assertTrue(list.isEndReached());
        long touching = ledger.transfers.stream().filter(t -> model.getAddress().equals(t.from) || model.getAddress().equals(t.to)).count();
        assertEquals(touching, list.allTransactions.size());

        // Collectibles: the account's items show on their tab.
        Start.play(activity, "tap:Collectibles");
        Start.settle(1000);
        shows("Night Owl #118");

        // A transfer to this wallet made elsewhere shows without reopening, once the wallet polls.
        ledger.transfer(ledger.wallets.get(1005L).address, model.getAddress(), 7_000_000_000L, "Refund");
        Start.play(activity, "tap:Transactions");
        Start.settle(GramWallet.LISTEN_INTERVAL_MS + 500);
        shows("Refund");
        assertEquals(ledger.transfers.get(ledger.transfers.size() - 1).id, list.allTransactions.get(0).id);
    }
}
