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
        // A wallet of an earlier test (its listeners, its state) is not this one's.
        try {
            java.lang.reflect.Field instances = GramWallet.class.getDeclaredField("Instance");
            instances.setAccessible(true);
            ((GramWallet[]) instances.get(null))[0] = null;
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    @org.junit.After
    public void tearDown() {
        // A sheet or card left open by a test would stand over the next test's screens.
        android.app.Dialog dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) dialog.dismiss();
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
        // The ledger's balances elsewhere show as notices above the card once the state arrives.
        shows("You have funds in Walt");
        shows("left on your old wallets");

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

    private WalletSendEnterAmount amountScreen(WalletActivity wallet, WalletSendEnterAmount screen) {
        wallet.presentFragment(screen);
        Start.settle(500);
        return screen;
    }

    // A refusal's bulletin shows for 1.5 s of the clock, which animations move on: no more waiting here.
    private void enterAmount(WalletSendEnterAmount screen, String amount) {
        screen.amountEdit.setText(amount);
        click(screen.continueButton);
    }

    @Test
    public void sendGoesThroughTheScreensAndMovesMoneyInTheLedgerPendingThenDone() {
        org.telegram.messenger.ApplicationLoader.applicationContext.getSharedPreferences("wallet0", android.content.Context.MODE_PRIVATE)
                .edit().putString("secret_phrase", "w1 w2 w3 w4 w5 w6 w7 w8 w9 w10 w11 w12 w13 w14 w15 w16 w17 w18 w19 w20 w21 w22 w23 w24").commit();
        WalletActivity wallet = open();
        // The seeded transfer still in flight lands first, so that only this send moves the balances.
        Start.settle(ledger.blockMs);
        long before = ledger.balance(1001), otherBefore = ledger.balance(1005);
        int transfers = ledger.transfers.size();

        // The history scrolled down to its oldest: the send brings the new transfer's row back.
        wallet.historyLists[0].scrollToPosition(wallet.historyLists[0].adapter.getItemCount() - 1);
        Start.settle(300);
        click(shows("Send"));
        WalletSendSelectSender select = (WalletSendSelectSender) LaunchActivity.getLastFragment();
        select.recipientEdit.setText("Sam");
        Start.settle(1000);
        shows("Sam Rivera");
        Start.play(activity, "tap:Sam Rivera");
        Start.settle(500);
        WalletSendEnterAmount amount = (WalletSendEnterAmount) LaunchActivity.getLastFragment();
        // The recipient row: Sam with the address the server gives; a tap tells whose it is.
        assertEquals(ledger.wallets.get(1005L).address, amount.recipientView.address);
        click(amount.recipientView);
        shows("This address belongs to Sam Rivera");
        Start.play(activity, "tap:OK");
        amount.commentEdit.setText("Thanks");
        enterAmount(amount, "1.5");
        // The confirmation sheet: the fee for the comment (10 000 nano a byte), again as it changes.
        shows("0.00506");
        ((android.widget.EditText) shows("Thanks")).append(" a lot");
        Start.settle(1100);
        shows("0.00512");
        click(shows("Send 1.5 GRAM"));
        Start.settle(500);

        assertEquals(transfers + 1, ledger.transfers.size());
        WalletLedger.Transfer sent = ledger.transfers.get(transfers);
        assertEquals(ledger.wallets.get(1005L).address, sent.to);
        assertEquals(1_500_000_000L, sent.amount);
        assertEquals("Thanks a lot", sent.comment);
        assertTrue(LaunchActivity.getLastFragment() instanceof WalletActivity);
        GramWallet model = GramWallet.getInstance(0);
        assertTrue(model.getTransactions().allTransactions.get(0).pending);
        assertEquals(before, ledger.balance(1001));
        // The home lands on the sent transfer's row.
        assertTrue(wallet.findSendLanding(model.getTransactions().allTransactions.get(0)).isShown());

        Start.settle(ledger.blockMs + GramWallet.LISTEN_INTERVAL_MS);
        assertEquals(before - sent.amount - sent.fee, ledger.balance(1001));
        assertEquals(otherBefore + sent.amount, ledger.balance(1005));
        assertEquals(ledger.balance(1001), model.getBalance());
        assertTrue(!model.getTransactions().allTransactions.get(0).pending);
    }

    @Test
    public void theAmountScreenRefusesABadAddressATooSmallAmountAndTooLowABalance() {
        WalletActivity wallet = open();
        int transfers = ledger.transfers.size();
        WalletSendEnterAmount screen = amountScreen(wallet, new WalletSendEnterAmount("not-an-address"));
        enterAmount(screen, "1");
        shows("Invalid address");

        screen = amountScreen(wallet, new WalletSendEnterAmount(ledger.wallets.get(1002L).address));
        enterAmount(screen, "0.001");
        shows("The minimum amount is 0.01 GRAM");
        enterAmount(screen, "1000000");
        shows("Insufficient balance");
        assertTrue(LaunchActivity.getLastFragment() == screen);
        assertEquals(transfers, ledger.transfers.size());

        // The whole balance leaves nothing for the fee: the ledger refuses it on Send.
        enterAmount(screen, GramWallet.formatGramsBalance(ledger.balance(1001), false));
        click(shows("Send "));
        Start.settle(500);
        shows("BALANCE_TOO_LOW");
        assertEquals(transfers, ledger.transfers.size());
    }

    // The wallet's scan icon, with the camera seeing the picture.
    private void scan(WalletActivity wallet, String picture) {
        Start.grantCamera(picture);
        wallet.openWalletQrScanner();
        // The scanner reads the camera's frames off the main thread, and closes once it has a code.
        for (int i = 0; i < 20 && wallet.scanOverlay != null; i++) Start.settle(200);
        Start.settle(500);
    }

    // A picture of the text's QR code.
    private static String qr(String text) throws Exception {
        com.google.zxing.common.BitMatrix code = new com.google.zxing.qrcode.QRCodeWriter().encode(text, com.google.zxing.BarcodeFormat.QR_CODE, 340, 340);
        java.awt.image.BufferedImage image = new java.awt.image.BufferedImage(360, 640, java.awt.image.BufferedImage.TYPE_BYTE_BINARY);
        for (int y = 0; y < 640; y++) {
            for (int x = 0; x < 360; x++) image.setRGB(x, y, x >= 10 && x < 350 && y >= 150 && y < 490 && code.get(x - 10, y - 150) ? 0xff000000 : 0xffffffff);
        }
        java.io.File file = java.io.File.createTempFile("code", ".png");
        javax.imageio.ImageIO.write(image, "png", file);
        return file.getPath();
    }

    @Test
    public void scannedWalletLinksOpenTheFilledAmountScreenConnectAnAppOrAreInvalid() throws Exception {
        // The words of Alex's wallet: a connected app gets the key they give.
        org.telegram.messenger.ApplicationLoader.applicationContext.getSharedPreferences("wallet0", android.content.Context.MODE_PRIVATE).edit()
                .putString("secret_phrase", "alpha bravo charlie delta echo foxtrot golf hotel india juliet kilo lima mike november oscar papa quebec romeo sierra tango uniform victor whiskey xray").commit();
        WalletActivity wallet = open();
        scan(wallet, "src/test/resources/qr/samrivera-lunch.png");
        WalletSendEnterAmount amount = (WalletSendEnterAmount) LaunchActivity.getLastFragment();
        assertEquals(ledger.wallets.get(1005L).address, amount.recipientView.address);
        assertEquals("1.5", amount.amountEdit.getText().toString());
        assertEquals("Lunch", amount.commentEdit.getText().toString());
        Start.play(activity, "back");
        Start.settle(500);

        scan(wallet, qr("ton://transfer/bad"));
        assertTrue(LaunchActivity.getLastFragment() == wallet);
        shows("An error occurred");

        scan(wallet, qr("tc://?v=2&id=" + "ab".repeat(32) + "&r=" + android.net.Uri.encode("{\"manifestUrl\":\"https://swap.example/tonconnect-manifest.json\",\"items\":[{\"name\":\"ton_addr\"}]}")));
        assertTrue(LaunchActivity.getLastFragment() instanceof WalletTonConnectSessionsFragment);
        shows("https://swap.example");
        assertEquals("swap.example", ledger.tonConnect.get(1001L).get(1).app_name);
        Start.play(activity, "back");
        Start.settle(500);

        scan(wallet, qr("https://t.me/sendgrams"));
        assertTrue(LaunchActivity.getLastFragment() instanceof WalletSendSelectSender);
    }

    @Test
    public void addFundsShowsTheAddressAsATransferQrAndBuysThroughTheLedgersProvider() {
        open();
        click(shows("Add funds"));
        WalletActivity.WalletQrCodeView qr = null;
        for (View view : Start.shown(Start.top(activity))) {
            if (view instanceof WalletActivity.WalletQrCodeView) qr = (WalletActivity.WalletQrCodeView) view;
        }
        assertNotNull(qr);
        Start.settle(500);
        assertEquals("ton://transfer/" + GramWallet.getInstance(0).getAddress(), qr.layer.getText());

        // The first provider that takes cash and sells GRAM gives the session's page.
        click(shows("Buy with cash or crypto"));
        Start.settle(500);
        android.content.Intent opened = org.robolectric.Shadows.shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertNotNull(opened);
        assertTrue(opened.getDataString().startsWith("https://cardpay.example/buy?address=" + GramWallet.getInstance(0).getAddress()));
    }

    @Test
    public void aProfilesBalancePillOpensTheUsersWalletCard() {
        activity = Robolectric.buildActivity(LaunchActivity.class).setup().get();
        Start.settle(100);
        Start.play(activity, "tap:Maya Chen");
        Start.settle(300);
        Start.play(activity, "tap:Maya Chen");
        Start.settle(500);
        View pill = shows("Balance: " + GramWallet.formatGramsBalance(ledger.balance(1002), false));
        assertTrue(pill instanceof org.telegram.ui.Components.ProfileBalanceView);
        pill.performClick();
        Start.settle(1500);
        android.app.Dialog dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof ProfileWalletCardDialog);
        assertTrue(dialog.isShowing());
        // Another user's card: its address as the card number, and a way to send money.
        assertNotNull(Start.find(dialog.getWindow().getDecorView(), "Send money"));
        assertNotNull(Start.find(dialog.getWindow().getDecorView(), "MAYA CHEN"));
    }

    // The home's collectibles, scrolled up from under the card. The card stickers' first-use hint
    // counts as seen: it loops while a gift shows, and the looper would never idle past it.
    private WalletActivity collectibles() {
        org.telegram.messenger.MessagesController.getGlobalMainSettings().edit().putBoolean("walletcardstickerhint", true).commit();
        WalletActivity wallet = open();
        Start.play(activity, "tap:Collectibles");
        Start.settle(1000);
        Start.play(activity, "swipe:up");
        Start.settle(500);
        return wallet;
    }

    @Test
    public void aCollectibleIsTransferredThroughItsSheetToAnotherUser() {
        collectibles();
        Start.play(activity, "tap:Night Owl #118");
        Start.settle(500);
        click(shows("Transfer"));
        WalletSendSelectSender select = (WalletSendSelectSender) LaunchActivity.getLastFragment();
        select.recipientEdit.setText("Sam");
        Start.settle(1000);
        Start.play(activity, "tap:Sam Rivera");
        Start.settle(1000);
        // The emulated transfer's confirmation, then the transfer itself.
        click(shows("Send Night Owl #118"));
        Start.settle(1000);
        assertEquals(1005L, ledger.collectibles.stream().filter(c -> "Night Owl #118".equals(c.item.name)).findFirst().get().owner);
        assertTrue(LaunchActivity.getLastFragment() instanceof WalletActivity);
    }

    @Test
    public void aGiftPutOnTheCardIsSavedUploadedAndComesBackOnReopening() {
        WalletActivity wallet = collectibles();
        org.telegram.tgnet.tl.TL_wallet.nftItem pepe = GramWallet.getInstance(0).getCollectibles().collectibles.stream()
                .filter(n -> "Plush Pepe #7".equals(n.name)).findFirst().get();
        wallet.giftStickers.toggle(pepe);
        Start.settle(3000);
        assertTrue(wallet.giftStickers.isOnCard(pepe));
        // Uploaded: the ledger's card of the account holds the gift.
        org.telegram.tgnet.tl.TL_wallet.card card = ledger.cards.get(1001L);
        assertEquals(1, card.stickers.size());
        assertEquals(pepe.address, card.stickers.get(0).nft.address);

        // Saved on the device: a new home puts it back on the card.
        Start.play(activity, "back");
        Start.settle(500);
        Start.play(activity, "tap:Wallet");
        Start.settle(1000);
        WalletActivity reopened = (WalletActivity) LaunchActivity.getLastFragment();
        Start.play(activity, "tap:Collectibles");
        Start.settle(2000);
        assertTrue(reopened != wallet && reopened.giftStickers.isOnCard(pepe));
    }
}
