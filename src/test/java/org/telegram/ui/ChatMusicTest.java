/*
 * An end-to-end check of music messages against a local lyrics service. The service's URL is
 * stored under OnlineLyrics.URL_KEY, the artwork cache and test server are reset, and a fresh
 * activity is launched. The test opens the chat, waits for the artwork label, then taps two tracks
 * in turn and waits for a timed lyric line from each. The service is stopped in finally, even when
 * a wait fails.
 */
package org.telegram.ui;

import static org.junit.Assert.assertNotNull;

import android.view.View;

import app.velmevel.player.OnlineLyrics;
import app.velmevel.player.PlayerArtwork;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.telegram.messenger.MessagesController;
import org.telegram.server.LyricsServer;
import org.telegram.server.Server;
import org.telegram.start.Start;

@RunWith(RobolectricTestRunner.class)
public class ChatMusicTest {

    @Test
    public void aMusicMessageShowsItsArtworkAndOnATapItsTimedLyrics() throws Exception {
        LyricsServer service = LyricsServer.start();
        try {
            MessagesController.getGlobalMainSettings().edit().putString(OnlineLyrics.URL_KEY, service.url()).commit();
            // Empties the artwork memory cache so this run starts with no artwork loaded.
            PlayerArtwork.memory.evictAll();
            Server.reset();
            LaunchActivity activity = Robolectric.buildActivity(LaunchActivity.class).setup().get();
            Start.settle(100);
            Start.play(activity, "tap:Tom Berg");
            View root = activity.getWindow().getDecorView();
            waitFor(root, "Artwork: https://artwork.example/nova-lane/harbor-lights.jpg");
            Start.play(activity, "tap:Harbor Lights");
            waitFor(root, "0:12  Harbor lights glow");
            Start.play(activity, "tap:Paper Moons");
            waitFor(root, "0:08  Paper moons");
        } finally {
            service.stop();
        }
    }

    private static void waitFor(View root, String text) {
        // Polls up to 250 rounds of Start.settle(0), stopping early once the text is found.
        for (int i = 0; i < 250 && Start.find(root, text) == null; i++) {
            Start.settle(0);
        }
        // The text is the failure message, so a timeout names the line that never appeared.
        assertNotNull(text, Start.find(root, text));
    }
}
