/*
 * Stand-in for the Play-services phone-number verification service (service id 429) that FpnvClient
 * binds to. Play services, a sign-in-like service, can't be had here: this plain stand-in plays the
 * Play-services service broker (it hands out the service binder, advertising the fpnv features) and
 * the service itself, which answers the support-info call from the device's SIM slots through
 * Android's telephony APIs, or with an error status on a device without SIM subscriptions. Its other
 * calls are not answered.
 */
package com.google.android.gms.fpnv;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;

import com.google.android.gms.common.Feature;
import com.google.android.gms.common.api.ApiMetadata;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.internal.ConnectionTelemetryConfiguration;
import com.google.android.gms.common.internal.GetServiceRequest;
import com.google.android.gms.common.internal.IGmsCallbacks;
import com.google.android.gms.common.internal.IGmsServiceBroker;
import com.google.android.gms.common.internal.zzj;
import com.google.firebase.pnv.FpnvFeatures;
import com.google.firebase.pnv.VerificationCapability;
import com.google.firebase.pnv.VerificationSupportInfo;
import com.google.firebase.pnv.VerificationSupportRequest;

import java.lang.reflect.Constructor;
import java.util.ArrayList;

public final class PhoneNumberVerificationService {
  /** What a client binds to, in the Play-services package. */
  public static final String START_ACTION = "com.google.android.gms.firebase.fpnv.service.START";
  public static final String PACKAGE = "com.google.android.gms";

  static final String SERVICE_DESCRIPTOR = "com.google.firebase.pnv.internal.IFpnvService";
  static final String CALLBACKS_DESCRIPTOR = "com.google.firebase.pnv.internal.IFpnvCallbacks";
  static final int GET_VERIFICATION_SUPPORT_INFO = 3;

  /** Capability statuses: no active subscription in the slot, or one that can be verified. */
  public static final int STATUS_NO_SIM = 0;
  public static final int STATUS_SUPPORTED = 1;
  /** The error status of a device that has no SIM subscriptions at all (the API's 55505). */
  public static final int UNSUPPORTED_API = 55505;

  private final Context context;
  private final Binder service = new ServiceBinder();
  private final IGmsServiceBroker.Stub broker = new IGmsServiceBroker.Stub() {
    @Override
    public void getService(IGmsCallbacks callbacks, GetServiceRequest request) throws RemoteException {
      callbacks.zzc(0, service, connectionInfo(FpnvFeatures.allFeatures));
    }
  };

  public PhoneNumberVerificationService(Context context) {
    this.context = context;
  }

  /** The binder a bind to {@link #START_ACTION} gets: the Play-services service broker. */
  public IBinder getBroker() {
    return broker;
  }

  /** One capability per requested SIM slot, from the slot's active subscription. */
  VerificationSupportInfo supportInfo(VerificationSupportRequest request) {
    SubscriptionManager subscriptions = context.getSystemService(SubscriptionManager.class);
    ArrayList<VerificationCapability> items = new ArrayList<>();
    if (request != null && request.testNumberIds != null) {
      for (Object slot : request.testNumberIds) {
        int simSlot = (Integer) slot;
        SubscriptionInfo info = subscriptions.getActiveSubscriptionInfoForSimSlotIndex(simSlot);
        if (info == null) {
          items.add(new VerificationCapability(simSlot, "", STATUS_NO_SIM));
        } else {
          items.add(new VerificationCapability(simSlot, String.valueOf(info.getCarrierName()), STATUS_SUPPORTED));
        }
      }
    }
    return new VerificationSupportInfo(items);
  }

  /**
   * The connection info a broker hands on with the service: the features the service offers.
   * zzj (its class) and IGmsCallbacks.zzc (the call that carries it) are the names that the pinned
   * play-services-basement gives them; its constructor is not public.
   */
  private static zzj connectionInfo(Feature[] features) {
    try {
      Constructor<zzj> constructor = zzj.class.getDeclaredConstructor(
          Bundle.class, Feature[].class, int.class, ConnectionTelemetryConfiguration.class);
      constructor.setAccessible(true);
      return constructor.newInstance(new Bundle(), features, 0, null);
    } catch (ReflectiveOperationException e) {
      throw new IllegalStateException(e);
    }
  }

  /**
   * The IFpnvService binder. Like a binder from another process, it names its interface but hands
   * no local object to queryLocalInterface, so the client talks to it through FpnvServiceProxy.
   */
  private final class ServiceBinder extends Binder {
    ServiceBinder() {
      attachInterface(null, SERVICE_DESCRIPTOR);
    }

    @Override
    protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
      if (code != GET_VERIFICATION_SUPPORT_INFO) {
        return super.onTransact(code, data, reply, flags);
      }
      data.enforceInterface(SERVICE_DESCRIPTOR);
      IBinder callbacks = data.readStrongBinder();
      VerificationSupportRequest request =
          data.readInt() == 0 ? null : VerificationSupportRequest.CREATOR.createFromParcel(data);
      if (data.readInt() != 0) {
        ApiMetadata.CREATOR.createFromParcel(data);
      }
      if (reply != null) {
        reply.writeNoException();
      }
      Status status = context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEPHONY_SUBSCRIPTION)
          ? Status.RESULT_SUCCESS
          : new Status(UNSUPPORTED_API, "This device has no SIM subscriptions.");
      VerificationSupportInfo info = status.isSuccess() ? supportInfo(request) : null;
      Parcel answer = Parcel.obtain();
      try {
        answer.writeInterfaceToken(CALLBACKS_DESCRIPTOR);
        answer.writeInt(1);
        status.writeToParcel(answer, 0);
        if (info == null) {
          answer.writeInt(0);
        } else {
          answer.writeInt(1);
          info.writeToParcel(answer, 0);
        }
        answer.writeInt(0);
        callbacks.transact(GET_VERIFICATION_SUPPORT_INFO, answer, null, IBinder.FLAG_ONEWAY);
      } finally {
        answer.recycle();
      }
      return true;
    }
  }
}
