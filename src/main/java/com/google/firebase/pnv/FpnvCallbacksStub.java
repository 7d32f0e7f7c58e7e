/*
 * Receives result callbacks from the service over Binder and turns each transaction into a call on
 * the callback methods: code 3 carries verification support info, 4 a digital credential payload
 * and 5 a phone number credential. Each case reads a Status, the result and ApiMetadata in that
 * order, and any leftover bytes fail the transaction with BadParcelableException before a callback
 * runs.
 */
package com.google.firebase.pnv;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;

import com.google.android.gms.common.api.ApiMetadata;
import com.google.android.gms.common.api.Status;

/** Binder stub that dispatches incoming IFpnvCallbacks transactions. */
public abstract class FpnvCallbacksStub extends Binder implements IInterface {

  public FpnvCallbacksStub() {
    // Registering the descriptor lets queryLocalInterface in the same process return this object,
    // and incoming transactions are checked against the same string.
    this.attachInterface(this, "com.google.firebase.pnv.internal.IFpnvCallbacks");
  }

  @Override
  public final boolean onTransact(int code, Parcel parcel, Parcel reply, int flags)
      throws RemoteException {
    boolean handled = false;
    // Codes above 16777215 (IBinder.LAST_CALL_TRANSACTION) are system transactions such as
    // interface queries and go to Binder's own handling; all other codes must begin with this
    // stub's interface token, or enforceInterface throws.
    if (code > 16777215) {
      handled = super.onTransact(code, parcel, reply, flags);
    } else {
      parcel.enforceInterface(this.getInterfaceDescriptor());
    }
    if (handled) {
      return true;
    } else {
      FpnvCallbacks callbacks = (FpnvCallbacksBase) this;
      switch (code) {
        case 3:
          // A leading int of 0 stands for null; any other value means the object follows.
          Status status = (Status)
              (parcel.readInt() == 0 ? null : (Parcelable) Status.CREATOR.createFromParcel(parcel));
          VerificationSupportInfo info = (VerificationSupportInfo)
              (parcel.readInt() == 0 ? null : (Parcelable) VerificationSupportInfo.CREATOR.createFromParcel(parcel));
          ApiMetadata metadata3 = (ApiMetadata)
              (parcel.readInt() == 0 ? null : (Parcelable) ApiMetadata.CREATOR.createFromParcel(parcel));
          int dataAvail = parcel.dataAvail();
          // For example, if 8 bytes remain after the three reads, throwUnreadData(8) throws, so
          // the callback never sees a partly read transaction.
          if (dataAvail > 0) {
            ParcelDataChecker.throwUnreadData(dataAvail);
            return false;
          } else {
            callbacks.onVerificationSupportInfo(status, info, metadata3);
            break;
          }
        case 4:
          Status code4 = (Status)
              (parcel.readInt() == 0 ? null : (Parcelable) Status.CREATOR.createFromParcel(parcel));
          DigitalCredentialPayload credentialPayload = (DigitalCredentialPayload)
              (parcel.readInt() == 0 ? null : (Parcelable) DigitalCredentialPayload.CREATOR.createFromParcel(parcel));
          ApiMetadata metadata4 = (ApiMetadata)
              (parcel.readInt() == 0 ? null : (Parcelable) ApiMetadata.CREATOR.createFromParcel(parcel));
          dataAvail = parcel.dataAvail();
          if (dataAvail > 0) {
            ParcelDataChecker.throwUnreadData(dataAvail);
            return false;
          } else {
            // In FpnvCallbacksBase this method and the code 5 method throw
            // UnsupportedOperationException unless a subclass overrides them.
            callbacks.onDigitalCredentialPayload(code4, credentialPayload, metadata4);
            break;
          }
        case 5:
          Status code5 = (Status)
              (parcel.readInt() == 0 ? null : (Parcelable) Status.CREATOR.createFromParcel(parcel));
          PhoneNumberCredential credential = (PhoneNumberCredential)
              (parcel.readInt() == 0 ? null : (Parcelable) PhoneNumberCredential.CREATOR.createFromParcel(parcel));
          ApiMetadata metadata5 = (ApiMetadata)
              (parcel.readInt() == 0 ? null : (Parcelable) ApiMetadata.CREATOR.createFromParcel(parcel));
          dataAvail = parcel.dataAvail();
          if (dataAvail > 0) {
            ParcelDataChecker.throwUnreadData(dataAvail);
            return false;
          } else {
            callbacks.onPhoneNumberCredential(code5, credential, metadata5);
            break;
          }
        default:
          // Unknown codes return false, so the binder reports the transaction as unhandled.
          return false;
      }
      return true;
    }
  }

  @Override
  public final IBinder asBinder() {
    return this;
  }
}
