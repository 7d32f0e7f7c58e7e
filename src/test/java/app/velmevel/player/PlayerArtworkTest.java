/*
 * Checks PlayerArtwork lookups against a local LyricsServer, whose address is stored under
 * OnlineLyrics.URL_KEY before each test. A found URL goes to the callback and is cached in memory
 * and on disk. A miss leaves a .none marker named by the MD5 of the query key, and an unreachable
 * service leaves neither. The memory cache is emptied to force the disk path, and service.asked
 * counts the /artwork requests.
 */
package app.velmevel.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.telegram.messenger.MessageObject;
import org.telegram.messenger.MessagesController;
import org.telegram.messenger.Utilities;
import org.telegram.server.LyricsServer;
import org.telegram.start.Start;
import org.telegram.tgnet.TLRPC;

import java.io.File;
import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class PlayerArtworkTest {

    private LyricsServer service;

    @Before
    public void startService() throws Exception {
        service = LyricsServer.start();
        MessagesController.getGlobalMainSettings().edit().putString(OnlineLyrics.URL_KEY, service.url()).commit();
        // Clears entries left by earlier tests, so each test starts with a cold memory cache.
        PlayerArtwork.memory.evictAll();
    }

    @After
    public void stopService() {
        service.stop();
    }

    @Test
    public void foundArtworkIsCachedInMemoryAndOnDisk() {
        MessageObject message = music("Nova Lane", "Harbor Lights");
        ArrayList<String> results = new ArrayList<>();
        fetch(message, results);
        assertEquals("https://artwork.example/nova-lane/harbor-lights.jpg", results.get(0));
        assertEquals(results.get(0), PlayerArtwork.cached(message));
        // Out of memory, the disk answers without asking the service again.
        PlayerArtwork.memory.evictAll();
        fetch(message, results);
        assertEquals(2, results.size());
        assertEquals(1, service.asked("/artwork"));
    }

    @Test
    public void aMissIsRememberedFor72Hours() {
        MessageObject message = music("The Quiet Hours", "Paper Moons");
        ArrayList<String> results = new ArrayList<>();
        fetch(message, results);
        assertTrue(results.isEmpty());
        assertNull(PlayerArtwork.cached(message));
        // The marker lives in PlayerArtwork.directory(), named by the MD5 of the query key plus
        // .none.
        File marker = new File(PlayerArtwork.directory(), Utilities.MD5(PlayerArtwork.query(message).key()) + ".none");
        assertTrue(marker.exists());

        PlayerArtwork.memory.evictAll();
        fetch(message, results);
        // The marker answers the second lookup, so the request count stays at 1 and the callback
        // is still not called.
        assertEquals(1, service.asked("/artwork"));
        // Past 72 hours the service is asked again.
        PlayerArtwork.memory.evictAll();
        // Back-dating the marker by 73 hours puts it past the 72-hour window.
        marker.setLastModified(System.currentTimeMillis() - 73L * 60 * 60 * 1000);
        fetch(message, results);
        assertEquals(2, service.asked("/artwork"));
        assertTrue(results.isEmpty());
    }

    @Test
    public void anUnreachableServiceIsNotCachedAsAMiss() {
        service.stop();
        MessageObject message = music("Nova Lane", "Harbor Lights");
        fetch(message, new ArrayList<>());
        String key = PlayerArtwork.query(message).key();
        // A failed request is not recorded as a miss in memory or on disk, so the next lookup asks
        // the service again.
        assertNull(PlayerArtwork.memory.get(key));
        assertFalse(new File(PlayerArtwork.directory(), Utilities.MD5(key) + ".none").exists());
        // Voice messages are not looked up.
        MessageObject voice = music("Nova Lane", "Harbor Lights");
        voice.messageOwner.media.document.attributes.get(0).voice = true;
        assertNull(PlayerArtwork.query(voice));
    }

    private static void fetch(MessageObject message, ArrayList<String> results) {
        PlayerArtwork.fetch(message, results::add);
        String key = PlayerArtwork.query(message).key();
        // Settles for up to 250 rounds until the key leaves PlayerArtwork.pending, which marks the
        // lookup finished, then fails if it is still there.
        for (int i = 0; i < 250 && PlayerArtwork.pending.containsKey(key); i++) {
            Start.settle(0);
        }
        assertFalse(PlayerArtwork.pending.containsKey(key));
    }

    private static MessageObject music(String performer, String title) {
        // The message carries one audio attribute whose performer and title form the query;
        // setting voice on it makes query return null.
        TLRPC.TL_documentAttributeAudio audio = new TLRPC.TL_documentAttributeAudio();
        audio.performer = performer;
        audio.title = title;
        audio.duration = 200;
        TLRPC.Message message = new TLRPC.TL_message();
        message.media = new TLRPC.TL_messageMediaDocument();
        message.media.document = new TLRPC.TL_document();
        message.media.document.attributes.add(audio);
        return new MessageObject(0, message, false, false);
    }
}
