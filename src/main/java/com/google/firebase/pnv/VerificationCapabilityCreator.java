/*
 * Reads a VerificationCapability back from a SafeParcel, matching the ids its writeToParcel uses:
 * 1 slot, 2 carrier id, 3 status. Each field is dispatched by id, so their order doesn't matter,
 * and unknown ids are skipped. An absent field keeps its default, 0 for the ints and null for the
 * carrier id; a capability written with a null carrier therefore reads back with null.
 */
package com.google.firebase.pnv;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;

/** Reads back what {@link VerificationCapability#writeToParcel} writes. */
public final class VerificationCapabilityCreator implements Parcelable.Creator<VerificationCapability> {
  @Override
  public final VerificationCapability createFromParcel(Parcel parcel) {
    int end = SafeParcelReader.validateObjectHeader(parcel);
    int simSlot = 0;
    String carrierId = null;
    int status = 0;
    while (parcel.dataPosition() < end) {
      int header = SafeParcelReader.readHeader(parcel);
      switch (SafeParcelReader.getFieldId(header)) {
        case 1:
          simSlot = SafeParcelReader.readInt(parcel, header);
          break;
        case 2:
          carrierId = SafeParcelReader.createString(parcel, header);
          break;
        case 3:
          status = SafeParcelReader.readInt(parcel, header);
          break;
        default:
          SafeParcelReader.skipUnknownField(parcel, header);
      }
    }
    // Fails with an exception unless reading stopped exactly at the end the object header gave.
    SafeParcelReader.ensureAtEnd(parcel, end);
    return new VerificationCapability(simSlot, carrierId, status);
  }

  @Override
  public final VerificationCapability[] newArray(int size) {
    return new VerificationCapability[size];
  }
}
