package com.google.firebase.pnv;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.os.SystemClock;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.fpnv.PhoneNumberVerificationService;
import com.google.android.gms.tasks.Task;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSubscriptionManager.SubscriptionInfoBuilder;

import java.util.ArrayList;

/**
 * The Robolectric device with Play services on it, for the tests and the README example's runner:
 * Play services' package is installed, a bind to the phone-number verification service reaches the
 * stand-in in stubs/, and the SIM slots hold the given carriers' subscriptions (null: an empty slot).
 * Play services keeps its connection for the whole JVM, so one test a run goes through the service.
 */
public final class PlayServicesDevice {

    public static PhoneNumberVerificationService install(Application app, String... carriers) {
        PackageInfo playServices = new PackageInfo();
        playServices.packageName = PhoneNumberVerificationService.PACKAGE;
        playServices.applicationInfo = new ApplicationInfo();
        playServices.applicationInfo.packageName = PhoneNumberVerificationService.PACKAGE;
        playServices.applicationInfo.enabled = true;
        shadowOf(app.getPackageManager()).installPackage(playServices);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_TELEPHONY_SUBSCRIPTION, true);

        ArrayList<SubscriptionInfo> sims = new ArrayList<>();
        for (int slot = 0; slot < carriers.length; slot++) {
            if (carriers[slot] != null) {
                sims.add(SubscriptionInfoBuilder.newBuilder().setId(slot + 1).setSimSlotIndex(slot)
                        .setCarrierName(carriers[slot]).buildSubscriptionInfo());
            }
        }
        shadowOf(app.getSystemService(SubscriptionManager.class)).setActiveSubscriptionInfoList(sims);

        PhoneNumberVerificationService service = new PhoneNumberVerificationService(app);
        Intent bind = new Intent(PhoneNumberVerificationService.START_ACTION).setPackage(PhoneNumberVerificationService.PACKAGE);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind,
                new ComponentName(PhoneNumberVerificationService.PACKAGE, PhoneNumberVerificationService.class.getName()),
                service.getBroker());
        return service;
    }

    /** Runs the main looper until the task completes: Play services answers on its own threads. */
    public static <T> Task<T> await(Task<T> task) throws InterruptedException {
        long deadline = SystemClock.uptimeMillis() + 20000;
        while (!task.isComplete() && SystemClock.uptimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
        shadowOf(Looper.getMainLooper()).idle();
        return task;
    }

    /**
     * Play services counts as available when its package is installed. The stand-in can't carry
     * Google's signature, so the signature check is what this leaves out.
     */
    @Implements(className = "com.google.android.gms.common.GooglePlayServicesUtilLight")
    public static class ShadowPlayServicesUtil {
        @Implementation
        protected static int isGooglePlayServicesAvailable(Context context, int minApkVersion) {
            try {
                context.getPackageManager().getPackageInfo(PhoneNumberVerificationService.PACKAGE, 0);
                return ConnectionResult.SUCCESS;
            } catch (PackageManager.NameNotFoundException e) {
                return ConnectionResult.SERVICE_MISSING;
            }
        }
    }
}
