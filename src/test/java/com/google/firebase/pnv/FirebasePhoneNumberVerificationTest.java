/*
 * Tests of phone number verification's support info, each reaching it differently. The first goes
 * through the Play services device set up by PlayServicesDevice, with a SIM in slot 0 and slot 1
 * empty. The second runs in test mode with a session already requested. The third feeds the mapper
 * a capability list that holds an unknown status.
 */
package com.google.firebase.pnv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.PackageManager;

import androidx.credentials.CredentialManager;

import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseApp;
import com.google.firebase.FirebaseOptions;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FirebasePhoneNumberVerificationTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void supportInfoComesFromTheSimSlotsThroughTheServiceAndAnErrorStatusBringsItsMessage() throws Exception {
        // Slot 0 holds a subscription for Carrier A, and the null leaves slot 1 empty.
        PlayServicesDevice.install(app, "Carrier A", null);
        FirebaseApp.initializeApp(app, new FirebaseOptions.Builder()
                .setApplicationId("1:1234567890:android:0123456789abcdef").setApiKey("key").build());
        FirebasePhoneNumberVerification verification = FirebasePhoneNumberVerification.getInstance();

        List results = (List) PlayServicesDevice.await(verification.getVerificationSupportInfo()).getResult();
        // Each result is slot, carrier name and status. The filled slot reports status 1 and
        // counts as supported; the empty slot has an empty name and status 0.
        assertEquals(Arrays.asList(new VerificationSupportResult(0, "Carrier A", 1),
                new VerificationSupportResult(1, "", 0)), results);
        assertTrue(((VerificationSupportResult) results.get(0)).isSupported());
        assertFalse(((VerificationSupportResult) results.get(1)).isSupported());

        // With the telephony subscription feature removed, the same call fails.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_TELEPHONY_SUBSCRIPTION, false);
        Task failed = PlayServicesDevice.await(verification.getVerificationSupportInfo());
        FirebasePhoneNumberVerificationException e = (FirebasePhoneNumberVerificationException) failed.getException();
        assertEquals("Failed to fetch the Verification Support Info", e.getMessage());
        // The cause carries the message that the status code table gives for 55505.
        assertEquals(FirebasePnvStatusCodes.INSTANCE.getMessage(55505), e.getCause().getMessage());
    }

    @Test
    public void testModeReportsRequestedSessionsAsTestCarrierWithoutCallingTheService() {
        TestSessionManager sessions = new TestSessionManager();
        sessions.testSessions = Arrays.asList("first session");
        FirebasePhoneNumberVerificationImpl verification = new FirebasePhoneNumberVerificationImpl(app,
                new InternalFpnvClient(app), CredentialManager.create(app), sessions, "key", "app");

        Task<List<VerificationSupportResult>> task = verification.getVerificationSupportInfo();
        // In test mode the task is already complete, with no await, and reports the requested
        // session as TestCarrier with status 1.
        assertTrue(task.isComplete());
        assertEquals(Arrays.asList(new VerificationSupportResult(0, "TestCarrier", 1)), task.getResult());
    }

    @Test
    public void anUnknownCapabilityStatusFailsTheWholeList() {
        ArrayList<VerificationCapability> items = new ArrayList<>(Arrays.asList(
                new VerificationCapability(0, "Carrier A", 1), new VerificationCapability(1, "Carrier B", 9)));
        // Status 9 in the second item makes the mapper throw, so even the valid first item is not
        // returned.
        assertThrows(IllegalStateException.class,
                () -> SupportInfoMapper.INSTANCE.invoke(new VerificationSupportInfo(items)));
    }
}
