/*
 * Drives the launch activity under Robolectric into a chat and tests voice recording from start to
 * finish. The shared openChat helper installs the test microphone, resets the in-memory server,
 * builds the activity, drains the main looper and taps a chat. Each test then scripts gestures
 * through Start.play and waits on them with Start.settle. The first test holds the voice button,
 * checks the preview range label, sends the recording and inspects what the server stored. The
 * second denies the record-audio permission, checks that a request is made, and checks that
 * recording begins only after the grant is delivered.
 */
package org.telegram.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.telegram.server.Server;
import org.telegram.start.Microphone;
import org.telegram.start.Start;
import org.telegram.tgnet.TLRPC;
import org.telegram.utils.recorder.audio.AudioRecordingSessionTest;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class ChatVoiceTest {

    // Maya Chen's chat, with the microphone installed.
    private static LaunchActivity openChat() {
        // Microphone.install and Server.reset both run before the activity is built, so the
        // activity starts with both already in place.
        Microphone.install();
        Server.reset();
        LaunchActivity activity = Robolectric.buildActivity(LaunchActivity.class).setup().get();
        // Idling the main looper runs the posted startup work, so the chat list exists before the
        // tap looks for it.
        shadowOf(Looper.getMainLooper()).idle();
        Start.play(activity, "tap:Maya Chen");
        Start.settle(0);
        return activity;
    }

    @Test
    public void holdingTheVoiceButtonRecordsAPreviewThatIsSentAsAVoiceMessage() throws Exception {
        LaunchActivity activity = openChat();

        // The hold lasts 1500 ms, and the preview label then shows it as the range 0:00.0 to
        // 0:01.5 out of 0:01.5.
        Start.play(activity, "hold:Voice:1500");
        Start.settle(0);
        View root = activity.getWindow().getDecorView();
        assertNotNull(Start.find(root, "0:00.0 – 0:01.5 of 0:01.5"));
        Start.play(activity, "tap:Send");
        Start.settle(0);

        // The last stored message is taken to be the one just sent.
        ArrayList<Server.Stored> stored = Server.getInstance().messages;
        TLRPC.MessageMedia sentMedia = stored.get(stored.size() - 1).media;
        // Only the stored media is used here; it is placed in a new message object so the checks
        // below read it through message.media.
        TLRPC.Message sent = new TLRPC.TL_message();
        sent.media = sentMedia;
        TLRPC.DocumentAttribute audio = sent.media.document.attributes.get(0);
        assertEquals("audio/ogg", sent.media.document.mime_type);
        assertEquals(true, audio.voice);
        // The attribute duration is in whole seconds, so the 1.5 s hold is expected as 2, while
        // the file itself is checked in milliseconds below.
        assertEquals(2, audio.duration);
        File file = File.createTempFile("voice", ".ogg");
        // The uploaded bytes are looked up in the server's file map by document id and written to
        // a temporary .ogg, so the Ogg duration can be read from disk.
        Files.write(file.toPath(), Server.getInstance().files.get(sent.media.document.id));
        // The stop may land after one more 20 ms frame.
        long duration = AudioRecordingSessionTest.oggDurationMs(file);
        assertTrue("duration " + duration, duration == 1500 || duration == 1520);
        // The bubble label also shows the rounded 2 seconds.
        assertNotNull(Start.find(root, "Voice message 0:02"));
        // The panel is gone once the message is sent.
        assertNull(Start.find(root, "Trim start"));
    }

    @Test
    public void withoutTheMicrophoneHoldingVoiceAsksForItAndRecordsOnceItIsGranted() {
        LaunchActivity activity = openChat();
        // With RECORD_AUDIO denied on the application, the hold has to ask for the permission
        // instead of recording.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.RECORD_AUDIO);

        Start.play(activity, "hold:Voice:500");
        Start.settle(0);
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(Manifest.permission.RECORD_AUDIO, request.requestedPermissions[0]);
        View root = activity.getWindow().getDecorView();
        // No Pause control means no recording started while the permission was missing.
        assertNull(Start.find(root, "Pause"));
        // Granted, it records.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // Granting the permission on the shadow does not call the activity back, so the result is
        // delivered by hand with the request's own code and permissions.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        // The test waits on the microphone before settling the UI, so the Pause check comes after
        // recording has started.
        Microphone.instance.awaitRecording();
        Start.settle(0);
        assertNotNull(Start.find(root, "Pause"));
        // Cancel discards the recording started above.
        Start.play(activity, "tap:Cancel");
        Start.settle(0);
    }
}
