/*
 * Tests QR sharing of profiles and links. It covers the account's own code and another user's
 * code, the fee-mode choices that rewrite the shared link, emoji and palette themes saved to the
 * test server, camera scanning and bitmap decoding, and QrShareServer.resolveLink. Each test
 * starts from setUp, which resets the server and clears the first cached local theme slot, and
 * then calls launch, which points the camera at a bundled QR picture before building the activity.
 * Tests navigate by visible text through tap and find the displayed QrShareView with qrView. They
 * confirm a code by decoding its share image, so the drawn code is compared with the current link.
 */
package org.telegram.ui.QrShare;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.telegram.messenger.ContactsController;
import org.telegram.messenger.MessagesController;
import org.telegram.messenger.UserConfig;
import org.telegram.server.Server;
import org.telegram.start.Start;
import org.telegram.tgnet.TLRPC;
import org.telegram.ui.ChatActivity;
import org.telegram.ui.LaunchActivity;
import org.telegram.ui.ProfileActivity;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class QrShareTest {

    /**
     * Set by launch and used by every helper, so launch must run before tap or qrView.
     */
    private Activity activity;

    @Before
    public void setUp() {
        Server.reset();
        // localThemes is a static slot, so without clearing it here it would keep whatever an
        // earlier test saved.
        QrShareServer.localThemes[0] = null;
    }

    private void launch() {
        // grantCamera is given the picture's path before the activity exists; the scan tests rely
        // on the camera seeing this image.
        Start.grantCamera(new java.io.File("src/test/resources/qr/mayachen.png").getAbsolutePath());
        activity = Robolectric.buildActivity(LaunchActivity.class).setup().get();
        Start.settle(300);
    }

    private void tap(String text) {
        Start.play(activity, "tap:" + text);
        Start.settle(500);
    }

    private QrShareView qrView() {
        // Walks the shown views of the decor and returns the first QrShareView; if none is on
        // screen, the test fails.
        for (View v : Start.shown(activity.getWindow().getDecorView())) {
            if (v instanceof QrShareView) return (QrShareView) v;
        }
        throw new AssertionError("no QR view");
    }

    // The text of the QR code the view draws, read back from its share image.
    private static String decodeShown(QrShareView view) {
        Bitmap image = view.renderShareImage();
        assertNotNull(image);
        // The predicate accepts any text, so whatever the code holds is returned, and null comes
        // back when no code is read.
        return QrScanOverlay.readQr(image, text -> true);
    }

    @Test
    public void myQrCodeShowsTheAccountsLinkAndTheFeeModeChangesIt() {
        launch();
        tap("Settings");
        tap("My QR code");
        QrShareView view = qrView();
        // With no fee mode set, the link is the account's plain username link, and the drawn code
        // decodes to the same text.
        assertEquals("https://t.me/alexrivera", view.getCurrentLink());
        assertEquals("https://t.me/alexrivera", decodeShown(view));
        assertNotNull(Start.find(activity.getWindow().getDecorView(), "@ALEXRIVERA"));

        // The account charges non-contacts 10 Stars: its free link carries a permanent token.
        tap("Non-contacts pay 10");
        tap("Free link");
        // The token is read from the server's map under the account id 1001; the same token must
        // also be cached in main settings under qrNoPaidToken.
        String token = Server.getInstance().freeTokens.get(1001L);
        assertEquals("https://t.me/alexrivera?free=" + token, view.getCurrentLink());
        assertEquals(view.getCurrentLink(), decodeShown(view));
        assertEquals(token, MessagesController.getMainSettings(0).getString("qrNoPaidToken", null));

        // Reset code revokes it; free for a while shows a temporary token instead.
        tap("Non-contacts pay 10");
        tap("Reset code");
        // Resetting issues a new permanent token on the server, and the link follows that new
        // token.
        assertNotEquals(token, Server.getInstance().freeTokens.get(1001L));
        assertTrue(view.getCurrentLink().endsWith("?free=" + Server.getInstance().freeTokens.get(1001L)));
        tap("Non-contacts pay 10");
        tap("Free for a while");
        String temporary = view.getCurrentLink();
        // A temporary link carries a token different from the permanent one but keeps the same
        // link prefix.
        assertFalse(temporary.endsWith(Server.getInstance().freeTokens.get(1001L)));
        assertTrue(temporary.startsWith("https://t.me/alexrivera?free="));
        tap("Non-contacts pay 10");
        tap("Paid messages");
        assertEquals("https://t.me/alexrivera", view.getCurrentLink());
        // The read defaults to true, so this check fails unless paid mode stored the permanent
        // flag as false.
        assertFalse(MessagesController.getMainSettings(0).getBoolean("qrNoPaidPermanent", true));
    }

    @Test
    public void thePermanentFreeLinkIsRestoredFromItsCachedToken() {
        launch();
        tap("Settings");
        tap("My QR code");
        tap("Non-contacts pay 10");
        tap("Free link");
        String link = qrView().getCurrentLink();
        Start.play(activity, "back");
        Start.settle(300);
        tap("My QR code");
        // After leaving and reopening the screen the link is unchanged, so the same token is used
        // rather than a newly issued one.
        assertEquals(link, qrView().getCurrentLink());
        assertNotNull(Start.find(activity.getWindow().getDecorView(), "No Stars needed with this link"));
    }

    @Test
    public void aPresetEmojiIsPickedAndSavedAsTheShareTheme() {
        launch();
        tap("Settings");
        tap("My QR code");
        tap("Emoji");
        Start.settle(500);
        // The user isn't Premium: an emoji of an installed pack is refused, a preset is taken.
        tap("5480000000000000001");
        assertTrue(qrView().pickedKeys().isEmpty());
        assertNotNull(Start.find(activity.getWindow().getDecorView(), "Subscribe to Premium"));
        tap("5449505950283078474");
        // A picked preset key is the document id with c: in front of it.
        assertEquals("c:5449505950283078474", qrView().pickedKeys().get(0));
        // The longer settle lets the theme save reach the server before it is read.
        Start.settle(800);
        TLRPC.TL_shareThemeEmojiBackdrop saved = (TLRPC.TL_shareThemeEmojiBackdrop) Server.getInstance().shareThemes.get(1001L);
        assertEquals(5449505950283078474L, ((TLRPC.TL_reactionCustomEmoji) saved.emojis.get(0)).document_id);
        // The lowest flag bit is clear while only an emoji is saved; after the palette step below,
        // backdrop_id is set.
        assertEquals(0, saved.flags & 1);

        // A palette with the emoji: the backdrop's server id goes with them; Default clears both.
        Start.play(activity, "back");
        Start.settle(300);
        tap("Emerald");
        Start.settle(800);
        saved = (TLRPC.TL_shareThemeEmojiBackdrop) Server.getInstance().shareThemes.get(1001L);
        // The Emerald palette maps to backdrop id 12 on the server, and the emoji saved earlier is
        // kept alongside it.
        assertEquals(12, saved.backdrop_id);
        assertEquals(1, saved.emojis.size());
        tap("Default");
        Start.settle(800);
        // Choosing Default removes the account's entry from the server map altogether.
        assertNull(Server.getInstance().shareThemes.get(1001L));
    }

    @Test
    public void anotherUsersProfileOpensFromTheChatTitleWithItsQr() {
        launch();
        // The first tap opens the chat from the list, and the second taps its title to open the
        // profile.
        tap("Maya Chen");
        tap("Maya Chen");
        assertTrue(LaunchActivity.getLastFragment() instanceof ProfileActivity);
        assertNotNull(Start.find(activity.getWindow().getDecorView(), "@mayachen"));
        tap("QR code");
        QrShareView view = qrView();
        // Another user's code carries that user's own username link.
        assertEquals("https://t.me/mayachen", view.getCurrentLink());
        // Another user's theme is not the account's to change, and it pays no fee.
        assertNull(Start.find(activity.getWindow().getDecorView(), "Emoji"));
        assertNull(Start.find(activity.getWindow().getDecorView(), "Non-contacts pay"));
    }

    @Test
    public void scanningThePictureTheCameraSeesLandsOnTheUsersProfile() {
        launch();
        tap("Settings");
        tap("Scan QR Code");
        // Polls in 200 ms steps, up to 20 times or 4 s of settling, because the scan result
        // arrives later; if the profile never opens, the cast below fails.
        for (int i = 0; i < 20 && !(LaunchActivity.getLastFragment() instanceof ProfileActivity); i++) {
            Start.settle(200);
        }
        ProfileActivity profile = (ProfileActivity) LaunchActivity.getLastFragment();
        // The profile opened is that of user 1002, whose link the bundled picture holds.
        assertEquals(1002L, profile.getArguments().getLong("user_id"));
        assertNotNull(Start.find(activity.getWindow().getDecorView(), "Maya Chen"));
        // The glass darkens as the photo opens.
        tap("Photo");
        Start.settle(400);
        // A photo progress of exactly 1 after settling means the opening animation has finished.
        assertEquals(1f, profile.getPhotoProgress(), 0f);
    }

    @Test
    public void theQrScreensScannerOpensTheScannedAppLinkInTheApp() {
        launch();
        tap("Settings");
        tap("My QR code");
        tap("Scan QR");
        // Uses the same bounded polling as the scan test, this time waiting for a chat screen.
        for (int i = 0; i < 20 && !(LaunchActivity.getLastFragment() instanceof ChatActivity); i++) {
            Start.settle(200);
        }
        // The link went the way of a VIEW intent: the chat of the user it names.
        assertEquals(1002L, ((ChatActivity) LaunchActivity.getLastFragment()).getDialogId());
    }

    @Test
    public void theScanSheetAsksForTheCameraAndOpensOnceItIsGranted() {
        launch();
        android.app.Application app = (android.app.Application) activity.getApplicationContext();
        // The camera is denied on the application before the scanner opens, so opening it must
        // produce a permission request.
        org.robolectric.Shadows.shadowOf(app).denyPermissions(android.Manifest.permission.CAMERA);
        tap("Settings");
        tap("Scan QR Code");
        org.robolectric.shadows.ShadowActivity.PermissionsRequest request = org.robolectric.Shadows.shadowOf(activity).getLastRequestedPermission();
        // The request carries CameraScanActivity's request code and asks for the camera alone.
        assertEquals(org.telegram.ui.CameraScanActivity.CAMERA_PERMISSION_REQUEST, request.requestCode);
        assertEquals(java.util.Arrays.asList(android.Manifest.permission.CAMERA), java.util.Arrays.asList(request.requestedPermissions));

        org.robolectric.Shadows.shadowOf(app).grantPermissions(android.Manifest.permission.CAMERA);
        // Granting on the shadow does not call back, so the result is delivered to the activity by
        // hand with the request's own code and permissions.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{android.content.pm.PackageManager.PERMISSION_GRANTED});
        for (int i = 0; i < 20 && !(LaunchActivity.getLastFragment() instanceof ProfileActivity); i++) {
            Start.settle(200);
        }
        assertEquals(1002L, ((ProfileActivity) LaunchActivity.getLastFragment()).getArguments().getLong("user_id"));
    }

    @Test
    public void aCameraClosedBeforeItsOpenRunsStaysClosed() throws Exception {
        launch();
        org.telegram.messenger.camera.CameraController camera = org.telegram.messenger.camera.CameraController.getInstance();
        // Closing first means the test begins with no open device.
        camera.close();
        // The open is queued behind other work; the view is destroyed before it runs.
        java.util.concurrent.CountDownLatch gate = new java.util.concurrent.CountDownLatch(1);
        java.util.concurrent.CountDownLatch done = new java.util.concurrent.CountDownLatch(1);
        // This first task blocks the global queue on gate, so nothing queued after it can run
        // until the gate opens.
        org.telegram.messenger.Utilities.globalQueue.postRunnable(() -> {
            try {
                gate.await();
            } catch (InterruptedException ignored) {
            }
        });
        // initCamera and close are both called while the queue is blocked, so close comes before
        // the queued open runs.
        camera.initCamera(null);
        camera.close();
        gate.countDown();
        // done is posted after the gate opens and the test waits up to 5 s on it, so the queued
        // open has run before the device is checked.
        org.telegram.messenger.Utilities.globalQueue.postRunnable(done::countDown);
        assertTrue(done.await(5, java.util.concurrent.TimeUnit.SECONDS));
        // No device exists after the open ran, so the earlier close still holds.
        assertNull(camera.getDevice());
    }

    @Test
    public void resolveLinkPicksUsernamePhoneTokenOrPrefix() {
        launch();
        MessagesController mc = MessagesController.getInstance(0);
        long self = UserConfig.getInstance(0).getClientUserId();
        // The logged-in account is user 1001, the id the server maps are keyed by.
        assertEquals(1001L, self);

        // Arguments are account, user id and chat id; chat 2003 gives peer id -2003 and the chat's
        // own username link.
        QrShareServer.Link link = QrShareServer.resolveLink(0, 0, 2003);
        assertEquals("https://t.me/dailytech", link.url);
        assertEquals(-2003L, link.peerId);
        link = QrShareServer.resolveLink(0, 0, 2001);
        // Chat 2001 has no public name, so the url is the bare prefix, its title becomes the
        // caption, and its theme cannot be edited.
        assertEquals("https://t.me/", link.url);
        assertEquals("Weekend Hike", link.caption);
        assertFalse(link.themeEditable);

        // User 1003 also gets the bare prefix and is not marked as self.
        link = QrShareServer.resolveLink(0, 1003, 0);
        assertEquals("https://t.me/", link.url);
        assertFalse(link.self);

        // Without a username the own link is the phone number when the phone is public to all...
        mc.getUser(self).username = null;
        Server.getInstance().users.get(self).username = null;
        Server.getInstance().privacy.put(1001L, new org.json.JSONObject(java.util.Map.of("phone", "everybody")));
        // Privacy is reloaded from the server and settled before resolving, so resolveLink sees
        // the new phone setting.
        ContactsController.getInstance(0).loadGlobalPrivacySetting();
        Start.settle(100);
        link = QrShareServer.resolveLink(0, self, 0);
        // The phone link is the plus-prefixed number after the link prefix, and the own link stays
        // marked as self and editable.
        assertEquals("https://t.me/+15550001001", link.url);
        assertTrue(link.self && link.themeEditable);

        // ...or to contacts, and else a temporary contact token link, asked for when none is cached.
        Server.getInstance().privacy.put(1001L, new org.json.JSONObject(java.util.Map.of("phone", "nobody", "added_by_phone", "contacts")));
        ContactsController.getInstance(0).loadGlobalPrivacySetting();
        Start.settle(100);
        link = QrShareServer.resolveLink(0, self, 0);
        // With the phone hidden and no token cached yet, resolveLink flags a contact token and
        // leaves the url null.
        assertTrue(link.contactToken);
        assertNull(link.url);
        tap("Settings");
        tap("My QR code");
        QrShareView view = qrView();
        // Opening the QR screen fetches the token: the view shows a contact-token link with a
        // 10-minute expiry, and later resolveLink calls return that link.
        assertTrue(view.getCurrentLink(), view.getCurrentLink().startsWith("tg://contact?token="));
        assertNotNull(Start.find(activity.getWindow().getDecorView(), "Link expires in 10:00"));
        assertTrue(QrShareServer.resolveLink(0, self, 0).url.startsWith("tg://contact?token="));
    }

    @Test
    public void scanningReadsAPictureWithAQrAndNothingFromOneWithout() {
        launch();
        Bitmap code = org.telegram.messenger.ImageLoader.loadBitmap(new java.io.File("src/test/resources/qr/mayachen.png").getAbsolutePath(), null, 720, 1280, true);
        assertEquals("https://t.me/mayachen", QrScanOverlay.readQr(code, QrScanOverlay::isTelegramLink));
        QrScanOverlay.Scanned scanned = QrScanOverlay.decode(code, new com.google.android.gms.vision.barcode.BarcodeDetector.Builder(activity).setBarcodeFormats(com.google.android.gms.vision.barcode.Barcode.QR_CODE).build(), null, QrScanOverlay::isTelegramLink);
        // decode, given a detector limited to QR codes, also returns the code's corner points, at
        // least three of them.
        assertTrue(scanned.points.length >= 3);
        // A text that isn't an app link is not taken.
        assertNull(QrScanOverlay.readQr(code, text -> text.startsWith("tg:")));

        Bitmap blank = Bitmap.createBitmap(360, 640, Bitmap.Config.ARGB_8888);
        // A plain grey bitmap holds no code, so even a predicate that accepts any text gets null.
        new Canvas(blank).drawColor(Color.GRAY);
        assertNull(QrScanOverlay.readQr(blank, text -> true));
    }
}
