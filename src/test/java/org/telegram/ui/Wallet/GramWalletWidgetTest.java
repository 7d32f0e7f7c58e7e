/*
 * Drives a bot's wallet widget through the launch activity against a fresh in-process server, then
 * checks the wallet's signing, message hashing and request validation directly. setUp resets the
 * server, empties the wallet's static instance slot by reflection and clears the WidgetMedia maps,
 * so each test starts as a new process would. openTipJar must run first in the UI tests: it stores
 * the secret phrase in the "wallet0" preferences before the activity is built, then opens the bot
 * and waits for its widget. tap and waitFor move the emulated clock with Start.settle between
 * steps, and the last two tests call the wallet and validation code without any UI.
 */
package org.telegram.ui.Wallet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.KeyguardManager;
import android.content.Context;
import android.view.View;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowKeyguardManager;
import org.telegram.messenger.ApplicationLoader;
import org.telegram.server.Server;
import org.telegram.server.WalletLedger;
import org.telegram.start.Start;
import org.telegram.ui.LaunchActivity;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class GramWalletWidgetTest {

    /**
     * Twenty-four words stored as the wallet's secret phrase; the first test expects transfers
     * signed with them to come from the ledger's wallet of account 1001.
     */
    private static final String WORDS = "alpha bravo charlie delta echo foxtrot golf hotel india juliet kilo lima mike november oscar papa quebec romeo sierra tango uniform victor whiskey xray";
    /**
     * Recipient of the tip; the sent transfer's destination must equal this address exactly.
     */
    private static final String TIP_JAR = "UQDk1pPSTmRst4eEJiJdkNJgf9QOLnyC9M-CRrLMPg3suLlO";

    private Activity activity;

    @Before
    public void setUp() throws ReflectiveOperationException {
        // Server.reset gives a new ledger, and slot 0 of GramWallet's static Instance array is
        // cleared so a wallet left by an earlier test is not reused.
        Server.reset();
        java.lang.reflect.Field instances = GramWallet.class.getDeclaredField("Instance");
        instances.setAccessible(true);
        ((GramWallet[]) instances.get(null))[0] = null;
        // what a new process starts without: the widgets known in memory
        org.telegram.utils.twidget.WidgetMedia.entries.clear();
        org.telegram.utils.twidget.WidgetMedia.storages.clear();
        org.telegram.utils.twidget.WidgetMedia.heights.clear();
    }

    private void openTipJar(String words) {
        // commit rather than apply writes synchronously, so the phrase is stored before the
        // activity below is built.
        ApplicationLoader.applicationContext.getSharedPreferences("wallet0", Context.MODE_PRIVATE).edit().putString("secret_phrase", words).commit();
        activity = Robolectric.buildActivity(LaunchActivity.class).setup().get();
        Start.settle(100);
        Start.play(activity, "tap:Tip Jar Bot");
        // The widget counts as loaded once its tip button text is visible.
        waitFor("the widget", "Tip 0.5 GRAM");
    }

    private boolean shows(String text) {
        View root = Start.top(activity);
        // A text counts as shown if a view carries it or if any line the widget draws contains it
        // as a substring.
        return Start.find(root, text) != null || Start.widgetTexts(root).stream().anyMatch(line -> line.contains(text));
    }

    private void waitFor(String what, String text) {
        // Polls up to 40 times at 100 ms, about 4 s of emulated time, stopping as soon as the text
        // shows; the assertion message names what never appeared.
        for (int i = 0; i < 40 && !shows(text); i++) Start.settle(100);
        assertTrue(what, shows(text));
    }

    // Past the sheet's 700 ms guard, as a person taps.
    private void tap(String text) {
        // 800 ms clears the 700 ms guard with 100 ms to spare, so the tap is not dropped as too
        // early.
        Start.settle(800);
        Start.play(activity, "tap:" + text);
    }

    @Test
    public void botWidgetGetsSignedDataAndASentTransferFromTheWallet() {
        openTipJar(WORDS);
        WalletLedger ledger = Server.getInstance().wallet;

        // The signing flow comes first, then the tip, in one session of the widget.
        tap("Sign the guestbook");
        waitFor("the sign sheet", "I visited the tip jar on 16 December.");
        tap("Sign");
        // the bot checked the signature against the ledger's key of the sender
        waitFor("the bot's check", "Bot: Signed by UQBT…Zy8Q");

        tap("Tip 0.5 GRAM");
        waitFor("the fee", "Fee: 0.005 GRAM");
        tap("Confirm");
        waitFor("the bot's receipt", "Bot: Tip received");
        // The tip must be the newest ledger entry; 0.5 GRAM is 500 000 000 nano, as asserted
        // below.
        WalletLedger.Transfer last = ledger.transfers.get(ledger.transfers.size() - 1);
        assertEquals(TIP_JAR, last.to);
        assertEquals(ledger.wallets.get(1001L).address, last.from);
        assertEquals(500_000_000L, last.amount);
    }

    @Test
    public void onADeviceWithALockScreenTheWordsSignOnlyAfterTheUserUnlocks() {
        openTipJar(WORDS);
        // Marking the keyguard and the device secure makes Sign ask for the device credential
        // before any signature is made.
        ShadowKeyguardManager keyguard = shadowOf(ApplicationLoader.applicationContext.getSystemService(KeyguardManager.class));
        keyguard.setIsKeyguardSecure(true);
        keyguard.setIsDeviceSecure(true);
        tap("Sign the guestbook");
        waitFor("the sign sheet", "I visited the tip jar on 16 December.");
        tap("Sign");
        Start.settle(100);
        // Sign starts the credential confirmation as an activity for result, which the shadow
        // records instead of showing.
        ShadowActivity.IntentForResult unlock = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(KeyguardManager.ACTION_CONFIRM_DEVICE_CREDENTIAL, unlock.intent.getAction());
        // Cancelling the unlock, then letting 1.5 s pass, must leave no signature for the bot.
        shadowOf(activity).receiveResult(unlock.intent, Activity.RESULT_CANCELED, null);
        Start.settle(1500);
        assertFalse(shows("Bot: Signed by"));

        // A second Sign asks again, and this time RESULT_OK lets the signature through.
        tap("Sign");
        Start.settle(100);
        unlock = shadowOf(activity).getNextStartedActivityForResult();
        shadowOf(activity).receiveResult(unlock.intent, Activity.RESULT_OK, null);
        waitFor("the bot's check", "Bot: Signed by UQBT…Zy8Q");
    }

    @Test
    public void wordsOfAnotherWalletSignNothing() {
        // Reversing the phrase character by character gives words that differ from those of
        // account 1001's wallet, so the bot's request must fail.
        openTipJar(new StringBuilder(WORDS).reverse().toString());
        tap("Tip 0.5 GRAM");
        waitFor("the fee", "Fee: 0.005 GRAM");
        // Transfer count taken before Confirm, so the refusal can be shown to add no transfer.
        int transfers = Server.getInstance().wallet.transfers.size();
        tap("Confirm");
        waitFor("the refusal", "Bot: Failed");
        assertEquals(transfers, Server.getInstance().wallet.transfers.size());
    }

    @Test
    public void theLedgerRefusesAMessageAlteredAfterSigning() throws Exception {
        // Builds a signed external message by hand, bypassing the UI, to show the server checks
        // the signature over the exact bytes.
        GramWallet.SecretPhrase phrase = new GramWallet.SecretPhrase(WORDS.split(" "));
        // Body cell of 76 bytes: the first 64 take the signature, and the int at offset 64 the
        // expiry.
        GramWalletTonConnect.Cell body = new GramWalletTonConnect.Cell(new byte[76]);
        // 41 bytes: the raw recipient address followed by the 8-byte amount of 500 000 000 nano.
        java.nio.ByteBuffer message = java.nio.ByteBuffer.allocate(41).put(GramWallet.rawAddress(TIP_JAR)).putLong(500_000_000L);
        body.ref(new GramWalletTonConnect.Cell(message.array()));
        // Expiry is the current Unix time plus 60 s, so the message is still in date when the
        // server reads it.
        java.nio.ByteBuffer.wrap(body.data).putInt(64, (int) (System.currentTimeMillis() / 1000) + 60);
        // The signature over signedHash of the body is written into the body's first 64 bytes,
        // after the expiry is set.
        System.arraycopy(WalletEngine2.sign(phrase, WalletEngine2.signedHash(body)), 0, body.data, 0, 64);
        // 35 bytes hold 280 bits, of which the root cell below uses 277: bits 0, 4 and 276 set,
        // and the sender's 264 address bits from bit 7 on.
        byte[] root = new byte[35];
        for (int bit : new int[] { 0, 4, 276 }) WalletMessageHash.setBit(root, bit);
        byte[] raw = GramWallet.rawAddress("UQBTiY1Jchf_Nx6_UTHlD0HQgflPlSh9Lc8bzZz_SsYvZy8Q");
        for (int i = 0; i < 264; i++) if (WalletMessageHash.bit(raw, i)) WalletMessageHash.setBit(root, 7 + i);
        // The root cell references the body, and the pair is serialized into one bag of cells.
        byte[] boc = new GramWalletTonConnect.Cell(root, 277).ref(body).toBoc();
        // Before tampering the message normalizes and reads as exactly one amount, so the later
        // refusal comes from the altered byte alone.
        assertNotNull(WalletMessageHash.normalized(boc));
        assertEquals(1, WalletEngine2.readExternal(boc).amounts.size());

        // the amount raised by 2^32 nano after signing
        boc[boc.length - 5] = (byte) 0x01;
        org.telegram.tgnet.tl.TL_wallet.sendTransfer req = new org.telegram.tgnet.tl.TL_wallet.sendTransfer();
        req.data_normal = boc;
        Object answer = Server.getInstance().handle(0, req);
        assertTrue(answer instanceof org.telegram.tgnet.TLRPC.TL_error);
        // The ledger answers with an error rather than a transfer, naming the key mismatch.
        assertEquals("WALLET_KEY_MISMATCH", ((org.telegram.tgnet.TLRPC.TL_error) answer).text);
    }

    @Test
    public void requestsOutsideTheRulesAreRefused() throws Exception {
        String address = "UQBTiY1Jchf_Nx6_UTHlD0HQgflPlSh9Lc8bzZz_SsYvZy8Q";
        String message = "{\"address\":\"" + TIP_JAR + "\",\"amount\":\"5\"}";
        // Each request breaks one rule: expiry 100 is before the current time of 1000, a network
        // other than the accepted one, a sender other than the wallet, no messages, five messages,
        // a negative amount, and an unreadable address.
        String[] bad = {
                "{\"valid_until\":100,\"messages\":[" + message + "]}",
                "{\"network\":\"-3\",\"messages\":[" + message + "]}",
                "{\"from\":\"" + TIP_JAR + "\",\"messages\":[" + message + "]}",
                "{\"messages\":[]}",
                "{\"messages\":[" + message + "," + message + "," + message + "," + message + "," + message + "]}",
                "{\"messages\":[{\"address\":\"" + TIP_JAR + "\",\"amount\":\"-5\"}]}",
                "{\"messages\":[{\"address\":\"UQnotanaddress\",\"amount\":\"5\"}]}",
        };
        // The valid baseline, expiring at 2000 with the current time passed as 1000, must not
        // throw, so the failures below come from the altered fields.
        GramWalletTonConnect.validateTransaction(new JSONObject("{\"valid_until\":2000,\"network\":\"-239\",\"messages\":[" + message + "]}"), address, 1000);
        for (String json : bad) {
            try {
                // Reaching fail means the request was accepted; only IllegalArgumentException
                // counts as the expected refusal.
                GramWalletTonConnect.validateTransaction(new JSONObject(json), address, 1000);
                fail("accepted " + json);
            } catch (IllegalArgumentException expected) {
            }
        }
        try {
            // A sign-data request of type cell is refused outright, whatever the cell holds.
            GramWalletTonConnect.validateSignData(new JSONObject("{\"type\":\"cell\",\"cell\":\"te6c\"}"), address);
            fail("accepted a cell");
        } catch (IllegalArgumentException expected) {
        }
    }
}
