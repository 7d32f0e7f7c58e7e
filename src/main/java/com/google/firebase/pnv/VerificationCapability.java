/*
 * Holds one SIM slot's verification status and writes it as a SafeParcel with field ids 1, 2 and 3
 * for slot, carrier id and status; VerificationCapabilityCreator reads the same ids back.
 * beginObjectHeader and finishObjectHeader bracket the fields, because the header's size is filled
 * in only once they are written.
 */
package com.google.firebase.pnv;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.AbstractSafeParcelable;
import com.google.android.gms.common.internal.safeparcel.SafeParcelWriter;

/**
 * One SIM slot's entry of {@link VerificationSupportInfo#items}.
 */
public final class VerificationCapability extends AbstractSafeParcelable {
  public static final Parcelable.Creator<VerificationCapability> CREATOR = new VerificationCapabilityCreator();

  public final int simSlot;
  public final String carrierId;
  public final int status;

  public VerificationCapability(int simSlot, String carrierId, int status) {
    super();
    this.simSlot = simSlot;
    this.carrierId = carrierId;
    this.status = status;
  }

  @Override
  public final void writeToParcel(Parcel parcel, int flags) {
    int start = SafeParcelWriter.beginObjectHeader(parcel);
    SafeParcelWriter.writeInt(parcel, 1, this.simSlot);
    // With false, a null carrierId writes no field at all, and the reader then keeps its default
    // of null.
    SafeParcelWriter.writeString(parcel, 2, this.carrierId, false);
    SafeParcelWriter.writeInt(parcel, 3, this.status);
    SafeParcelWriter.finishObjectHeader(parcel, start);
  }
}
