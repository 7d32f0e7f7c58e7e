package app.velmevel.privacy;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;
import android.view.View;

import app.velmevel.general.GeneralConfig;

import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystemClock;
import org.telegram.messenger.UserConfig;
import org.telegram.server.Server;
import org.telegram.tgnet.TLRPC;
import org.telegram.ui.ActionBar.BaseFragment;
import org.telegram.ui.bots.WebViewRequestProps;
import org.telegram.start.Start;
import org.telegram.ui.ChatActivity;
import org.telegram.ui.LaunchActivity;

@RunWith(RobolectricTestRunner.class)
public class BotAccountRouterTest {

    @Before
    public void start() {
        Start.settle(0);
        GeneralConfig.botPrivacyUserId.setConfigLong(1005);
    }

    @After
    public void back() {
        // Tests switch the selected account to 1, so it is put back to 0 for the next test.
        UserConfig.selectedAccount = 0;
    }

    private static LaunchActivity open(String link) {
        // The link reaches the activity as a VIEW intent, the way an opened link would.
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
        LaunchActivity activity = Robolectric.buildActivity(LaunchActivity.class, intent).setup().get();
        Start.settle(500);
        return activity;
    }

    @Test
    public void aBotThatOnlyAnotherAccountTalksToOpensThereWithABulletin() {
        GeneralConfig.botPrivacyEnabled.setConfigBool(true);
        // With privacy on, the bot opens in a chat on account 1, the selected account switches,
        // and a bulletin names the account it opened as.
        LaunchActivity activity = open("tg://resolve?domain=quiz_bot");
        Start.settle(500);
        assertTrue(LaunchActivity.getLastFragment() instanceof ChatActivity);
        assertEquals(1, LaunchActivity.getLastFragment().getCurrentAccount());
        assertEquals(1, UserConfig.selectedAccount);
        assertNotNull(Start.find(activity.getWindow().getDecorView(), "Opened as Sam Rivera (@samrivera)"));
    }

    @Test
    public void aFirstSendToABotWaitsForTheCheckThenGoesThrough() {
        // Privacy is off while the chat opens, so the chat stays where it opened; turning it on
        // afterwards makes the first send go through the check.
        GeneralConfig.botPrivacyEnabled.setConfigBool(false);
        LaunchActivity activity = open("tg://resolve?domain=weather_bot");
        GeneralConfig.botPrivacyEnabled.setConfigBool(true);
        View root = activity.getWindow().getDecorView();
        int sent = sentToWeatherBot();
        Start.play(activity, "type:hi");
        Start.play(activity, "tap:Send");
        Start.settle(500);
        // The first tap sends nothing and shows the notice; the second tap delivers, raising the
        // count by one.
        assertEquals(sent, sentToWeatherBot());
        assertNotNull(Start.find(root, "Bot privacy checked. You can send now."));
        Start.play(activity, "tap:Send");
        Start.settle(500);
        assertEquals(sent + 1, sentToWeatherBot());
    }

    private static int sentToWeatherBot() {
        int count = 0;
        for (Server.Stored message : Server.getInstance().messages) {
            // Only stored messages to peer 1004 with the text "hi" are counted, so other traffic
            // leaves the count alone.
            if (message.to == 1004 && "hi".equals(message.text)) count++;
        }
        return count;
    }

    @Test
    public void aBotAppMovesToTheAccountThatTalksToTheBotAndIsFetchedThere() {
        GeneralConfig.botPrivacyEnabled.setConfigBool(false);
        LaunchActivity activity = open("tg://resolve?domain=quiz_bot");
        GeneralConfig.botPrivacyEnabled.setConfigBool(true);
        WebViewRequestProps props = new WebViewRequestProps();
        props.currentAccount = 0;
        props.botId = props.peerId = 1007;
        props.app = new TLRPC.BotApp();
        props.app.short_name = "daily";
        BaseFragment[] launched = new BaseFragment[1];
        // interceptWebView returns true when it takes over. The props move from account 0 to 1,
        // the app title is fetched there, and the launcher gets a fragment on account 1. Called
        // again from that fragment, it returns false.
        assertTrue(BotAccountRouter.interceptWebView(LaunchActivity.getLastFragment(), props, () -> !activity.isFinishing(), target -> launched[0] = target));
        Start.settle(500);
        Start.settle(500);
        assertEquals(1, props.currentAccount);
        assertEquals("Daily Quiz", props.app.title);
        assertEquals(1, launched[0].getCurrentAccount());
        assertFalse(BotAccountRouter.interceptWebView(launched[0], props, () -> true, target -> launched[0] = null));
    }

    @Test
    public void thePolicyKeepsAllowsOrAsks() {
        // Paired cases differ in one argument. A false fifth argument turns 1 into -3. With (2, 1,
        // true, ..., true), the array {0, 1} gives -2 and an empty array gives 1. A true second
        // argument gives -4, and a fourth argument of -5 gives -1.
        assertEquals(3, BotAccountPolicy.choose(false, false, 3, 0, true, new int[0], false));
        assertEquals(1, BotAccountPolicy.choose(true, false, 1, 0, true, new int[]{0, 1}, false));
        assertEquals(-3, BotAccountPolicy.choose(true, false, 1, 0, false, new int[]{0, 1}, false));
        assertEquals(0, BotAccountPolicy.choose(true, false, 1, 2, true, new int[]{0}, true));
        assertEquals(-2, BotAccountPolicy.choose(true, false, 2, 1, true, new int[]{0, 1}, true));
        assertEquals(-4, BotAccountPolicy.choose(true, true, 2, 1, true, new int[0], true));
        assertEquals(1, BotAccountPolicy.choose(true, false, 2, 1, true, new int[0], true));
        assertEquals(-1, BotAccountPolicy.choose(true, false, 2, -5, true, new int[0], true));
        // isCurrent is true for equal arrays with equal third and fourth arguments; changing 7 to
        // 8 or 5 to 6 makes it false.
        assertTrue(BotAccountPolicy.isCurrent(new long[]{7}, new long[]{7}, 5, 5, 0, 0, true, true, true));
        assertFalse(BotAccountPolicy.isCurrent(new long[]{7}, new long[]{8}, 5, 5, 0, 0, true, true, true));
        assertFalse(BotAccountPolicy.isCurrent(new long[]{7}, new long[]{7}, 5, 6, 0, 0, true, true, true));
    }

    @Test
    public void aHandoffPassesOnceWithinFifteenSeconds() {
        // A handoff allowed for account 0 and peer 1004 is consumed once, and a second consume
        // fails. One left for 16 seconds of clock time has expired.
        BotAccountRouter.allowNextOpen(0, 1004);
        assertTrue(BotAccountRouter.consumeHandoff(0, 1004));
        assertFalse(BotAccountRouter.consumeHandoff(0, 1004));
        BotAccountRouter.allowNextOpen(0, 1004);
        ShadowSystemClock.advanceBy(Duration.ofSeconds(16));
        assertFalse(BotAccountRouter.consumeHandoff(0, 1004));
        assertArrayEquals(new int[]{0, 1}, BotAccountRouter.accounts());
    }
}
