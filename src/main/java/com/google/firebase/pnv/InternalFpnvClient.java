/*
 * Starts calls into the service. requestVerificationSupportInfo wraps the work in a task call
 * gated on a feature, and the platform runs it once an FpnvClient is connected. The run step
 * writes the request into a parcel and sends it with a callback binder;
 * VerificationSupportCallback then completes the returned task from the service's reply.
 */
package com.google.firebase.pnv;

import android.content.Context;
import android.os.DeadObjectException;
import android.os.Parcel;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.ApiMetadata;
import com.google.android.gms.common.api.ComplianceOptions;
import com.google.android.gms.common.api.GoogleApi;
import com.google.android.gms.common.api.internal.TaskApiCall;
import com.google.android.gms.common.logging.Logger;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

/**
 * Client for the Fpnv API.
 */
public final class InternalFpnvClient extends GoogleApi {
  public static final Logger logger = new Logger("fpnvsdk", "InternalFpnvClient");

  public InternalFpnvClient(Context context) {
    super(context, FpnvApiHolder.API, Api.ApiOptions.NO_OPTIONS, Settings.DEFAULT_SETTINGS);
  }

  public final Task<VerificationSupportInfo> requestVerificationSupportInfo(
      VerificationSupportRequest verificationSupportRequest) {
    logger.i("Requesting verification support info.");
    // The call runs only when the connected service advertises verificationSupportInfoFeature.
    TaskApiCall task = TaskApiCall.builder()
        .setFeatures(FpnvFeatures.verificationSupportInfoFeature)
        .run((client, it) ->
            sendVerificationSupportRequest(
                verificationSupportRequest, (FpnvClient)
                client,
                (TaskCompletionSource) it))
        .setMethodKey(37303)
        .build();
    // doRead queues the call on this API's connection and returns a task that the callback
    // completes later.
    return this.doRead(task);
  }

  public static final void sendVerificationSupportRequest(
      VerificationSupportRequest request,
      FpnvClient client,
      TaskCompletionSource completionSource) throws DeadObjectException {
    VerificationSupportCallback callback = new VerificationSupportCallback(completionSource);
    FpnvService service = (FpnvService) client.getService();
    ApiMetadata metadata = ApiMetadata.fromComplianceOptions(
        ComplianceOptions.newBuilder(client.getContext()).build());
    // The cast expects the service to be the remote proxy that FpnvClient builds.
    FpnvServiceProxy proxy = (FpnvServiceProxy) service;

    Parcel parcel0 = Parcel.obtain();
    // The order is fixed by what the service reads: interface token, callback binder, then the
    // request and the metadata, each behind a 1 or 0 presence int.
    parcel0.writeInterfaceToken("com.google.firebase.pnv.internal.IFpnvService");
    parcel0.writeStrongBinder(callback);
    if (request == null) {
      parcel0.writeInt(0);
    } else {
      parcel0.writeInt(1);
      request.writeToParcel(parcel0, 0);
    }

    if (metadata == null) {
      parcel0.writeInt(0);
    } else {
      parcel0.writeInt(1);
      metadata.writeToParcel(parcel0, 0);
    }

    // Transaction code 3 selects the verification support method; the result arrives later on the
    // callback binder.
    proxy.transactParcel(parcel0, 3);
  }
}
