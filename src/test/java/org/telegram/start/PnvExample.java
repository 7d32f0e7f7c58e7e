package org.telegram.start;

import android.app.Application;
import android.content.Context;

import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseApp;
import com.google.firebase.FirebaseOptions;
import com.google.firebase.pnv.FirebasePhoneNumberVerification;
import com.google.firebase.pnv.PlayServicesDevice;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

/**
 * Runs the README's phone-number verification example on a device whose SIM slots hold the carriers
 * of -Dsims (comma-separated, "-" for an empty slot; default "Carrier A,Carrier B").
 * Run by: mvn test -Dtest=PnvExample
 */
@RunWith(RobolectricTestRunner.class)
public class PnvExample {

    @Test
    public void example() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        String[] sims = System.getProperty("sims", "Carrier A,Carrier B").split(",");
        for (int i = 0; i < sims.length; i++) {
            sims[i] = sims[i].trim().equals("-") ? null : sims[i].trim();
        }
        PlayServicesDevice.install(app, sims);
        PlayServicesDevice.await(run(app));
    }

    /** The README's example: a FirebaseApp, the instance, the call. */
    static Task run(Context context) {
        FirebaseApp.initializeApp(context, new FirebaseOptions.Builder()
                .setApplicationId("1:1234567890:android:0123456789abcdef")
                .setApiKey("example-api-key")
                .setProjectId("example-project")
                .build());
        return FirebasePhoneNumberVerification.getInstance()
                .getVerificationSupportInfo()
                .addOnSuccessListener(results -> {
                    for (Object result : (List) results) {
                        System.out.println(result);
                    }
                })
                .addOnFailureListener(e -> System.out.println(e.getMessage() + ": " + e.getCause().getMessage()));
    }
}
