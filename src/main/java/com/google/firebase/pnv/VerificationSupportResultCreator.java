/*
 * Reads a VerificationSupportResult from a SafeParcel laid out like VerificationCapability: 1
 * slot, 2 carrier id, and 3 an int, here named reason. Field headers are walked up to the end the
 * object header gives, and unknown ids are skipped. A missing field keeps 0 or null.
 */
package com.google.firebase.pnv;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;

/** Reads back what {@link VerificationSupportResult#writeToParcel} writes. */
public final class VerificationSupportResultCreator implements Parcelable.Creator<VerificationSupportResult> {
  @Override
  public final VerificationSupportResult createFromParcel(Parcel parcel) {
    int end = SafeParcelReader.validateObjectHeader(parcel);
    int simSlot = 0;
    String carrierId = null;
    int reason = 0;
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
          reason = SafeParcelReader.readInt(parcel, header);
          break;
        default:
          SafeParcelReader.skipUnknownField(parcel, header);
      }
    }
    // Fails with an exception unless reading stopped exactly at the end the object header gave.
    SafeParcelReader.ensureAtEnd(parcel, end);
    return new VerificationSupportResult(simSlot, carrierId, reason);
  }

  @Override
  public final VerificationSupportResult[] newArray(int size) {
    return new VerificationSupportResult[size];
  }
}
