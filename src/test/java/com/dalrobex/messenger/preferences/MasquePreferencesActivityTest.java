/*
 * Robolectric test of the MASQUE settings screen, opened from Settings. It waits for the engine's
 * version to appear, then checks the status rows and the copied logs. It also checks how the
 * transport and update rows follow MasqueTransport's static flags, which the test sets directly.
 * The @After puts those flags back so later tests see the engine up, with fallback on and no
 * update notice.
 */
package com.dalrobex.messenger.preferences;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;

import dev.masque.client.MasqueTransport;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.telegram.start.Start;
import org.telegram.ui.LaunchActivity;

import java.util.concurrent.locks.LockSupport;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class MasquePreferencesActivityTest {

    @After
    public void restoreEngine() {
        MasqueTransport.engineUp = true;
        MasqueTransport.directFallback = true;
        MasqueTransport.updateNotice = null;
        MasqueTransport.updateUrl = null;
    }

    @Test
    public void settingsOpenTheEngineStateWhoseLogsAreCopied() {
        Activity activity = Robolectric.buildActivity(LaunchActivity.class).setup().get();
        Start.settle(100);
        tap(activity, "Settings");
        tap(activity, "MASQUE");
        View root = activity.getWindow().getDecorView();
        // Status and version come from the engine off the main thread.
        long deadline = System.nanoTime() + 10_000_000_000L;
        // Polls every 20 ms, for up to 10 s, until the version text is shown, settling the UI
        // between checks.
        while (Start.find(root, "0.0-standin") == null) {
            assertTrue("timed out", System.nanoTime() < deadline);
            LockSupport.parkNanos(20_000_000L);
            Start.settle(50);
        }
        // The status row shows the text cut short with an ellipsis.
        assertNotNull(Start.find(root, "running, direct fallback: no \u2026"));
        assertNotNull(Start.find(root, "Direct (fallback)"));
        assertNotNull(Start.find(root, "No updates"));
        assertNotNull(Start.find(root, "SOCKS endpoint 127.0.0.1:1080 listening"));

        // The copy holds the full status, not the row's shortened one, and the log.
        tap(activity, "Copy logs");
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        String copied = clipboard.getPrimaryClip().getItemAt(0).getText().toString();
        // The copy begins with the full status and the version, then a blank line and the log; the
        // assert message shows the whole copy on failure.
        assertTrue(copied, copied.startsWith("MASQUE\nEngine status:\nrunning, direct fallback: no MASQUE server reachable\nEngine version:\n0.0-standin\n\nEngine log:\nengine 0.0-standin started (stand-in)\n"));

        // The transport: a tunnel through the SOCKS endpoint once the engine stops falling back,
        // and down when the engine is down, whether or not it falls back.
        MasqueTransport.directFallback = false;
        // The row is tapped after the flag changes, and the check that follows reads the transport
        // it then shows.
        tap(activity, "Transport");
        assertNotNull(Start.find(root, "Tunnel via 127.0.0.1:1080"));
        MasqueTransport.engineUp = false;
        MasqueTransport.directFallback = true;
        tap(activity, "Transport");
        // With the engine down, the transport reads Down even though fallback is on.
        assertNotNull(Start.find(root, "Down"));

        // An update notice shows shortened, and its row opens the notice's address.
        MasqueTransport.updateNotice = "Engine 0.1 is out with faster handshakes";
        MasqueTransport.updateUrl = "https://updates.invalid/masque";
        tap(activity, "VPN detected");
        // The long notice is shortened to its first words plus an ellipsis.
        assertNotNull(Start.find(root, "Engine 0.1 is out with faster\u2026"));
        tap(activity, "Update");
        // Robolectric records started activities; the Update row's tap starts a view intent for
        // the notice's address.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("https://updates.invalid/masque", intent.getDataString());
    }

    private static void tap(Activity activity, String text) {
        Start.play(activity, "tap:" + text);
        Start.settle(100);
    }
}
