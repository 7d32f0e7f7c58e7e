/*
 * Binds to the remote verification service and exposes it as an IInterface. A same-process service
 * object is used directly; otherwise calls go through FpnvServiceProxy. The class also supplies
 * the descriptor, the start action, the minimum APK version and the feature list that calls are
 * checked against.
 */
package com.google.firebase.pnv;

import android.content.Context;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Looper;

import com.google.android.gms.common.Feature;
import com.google.android.gms.common.api.internal.ConnectionCallbacks;
import com.google.android.gms.common.api.internal.OnConnectionFailedListener;
import com.google.android.gms.common.internal.ClientSettings;
import com.google.android.gms.common.internal.GmsClient;
import com.google.android.gms.common.internal.IAccountAccessor;

import java.io.FileDescriptor;
import java.io.PrintWriter;
import java.util.Set;

public final class FpnvClient extends GmsClient {

  public FpnvClient(
      Context context,
      Looper looper,
      ClientSettings clientSettings,
      ConnectionCallbacks connectionCallbacks,
      OnConnectionFailedListener connectionFailedListener) {
    super(context, looper, 429, clientSettings, connectionCallbacks, connectionFailedListener);
  }

  @Override
  public final String getServiceDescriptor() {
    return "com.google.firebase.pnv.internal.IFpnvService";
  }

  @Override
  public final String getStartServiceAction() {
    return "com.google.android.gms.firebase.fpnv.service.START";
  }

  @Override
  public final IInterface createServiceInterface(IBinder binder) {
    if (binder == null) {
      return null;
    } else {
      // queryLocalInterface returns an object only when the service lives in this process; across
      // processes the raw binder is wrapped in a proxy that marshals each call.
      IInterface iInterface = binder.queryLocalInterface("com.google.firebase.pnv.internal.IFpnvService");
      return (IInterface)(iInterface instanceof FpnvService
          ? (FpnvService)iInterface
          : new FpnvServiceProxy(binder));
    }
  }

  @Override
  public final int getMinApkVersion() {
    return 17895000;
  }

  @Override
  public final boolean getUseDynamicLookup() {
    return true;
  }

  @Override
  public final Feature[] getApiFeatures() {
    // Reports all six features from FpnvFeatures, including the two that exist only in that array.
    return FpnvFeatures.allFeatures;
  }

  @Override
  public final boolean usesClientTelemetry() {
    return true;
  }

  @Override
  public final void getRemoteService(IAccountAccessor accountAccessor,
      Set scopes) {
    // The request reaches GmsClient only when scopes is non-null; a null set makes this a no-op.
    if (scopes != null) {
      super.getRemoteService(accountAccessor, scopes);
    }
  }

  @Override
  public final void dump(
      String prefix,
      FileDescriptor fileDescriptor,
      PrintWriter printWriter,
      String[] args) {
    // Dump output is written only when both the file descriptor and the argument array are
    // non-null.
    if (fileDescriptor != null && args != null) {
      super.dump(prefix, fileDescriptor, printWriter, args);
    }
  }
}
