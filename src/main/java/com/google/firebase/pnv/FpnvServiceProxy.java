/*
 * Sends service calls over a remote binder: callers fill a parcel and hand it to transactParcel
 * with a transaction code.
 */
package com.google.firebase.pnv;

import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;

/** Client-side proxy for the remote IFpnvService binder. */
public final class FpnvServiceProxy implements FpnvService, IInterface {
  public final IBinder binder;

  public FpnvServiceProxy(IBinder binder) {
    super();
    this.binder = binder;
  }

  /**
   * Waits for the reply (flags 0, so not one-way), rethrows any exception recorded in it, and
   * recycles both parcels, so the caller must not touch the parcel afterwards.
   */
  public final void transactParcel(Parcel parcel, int method) {
    try {
      Parcel reply = Parcel.obtain();
      try {
        this.binder.transact(method, parcel, reply, 0);
        reply.readException();
      } finally {
        parcel.recycle();
        reply.recycle();
      }
    } catch (Throwable throwable) {
      // Checked exceptions such as RemoteException escape undeclared through the generic cast.
      throw rethrowUnchecked(throwable);
    }
  }

  @Override
  public final IBinder asBinder() {
    return this.binder;
  }

  // Rethrows any throwable without declaring it.
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable throwable) throws T {
    throw (T) throwable;
  }
}
