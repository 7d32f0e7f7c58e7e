/*
 * Reads VerificationSupportInfo back from a SafeParcel; its one field, id 1, is a typed list of
 * VerificationCapability. Other ids are skipped, and when field 1 is missing the info is built
 * with a null list rather than an empty one.
 */
package com.google.firebase.pnv;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;

import java.util.ArrayList;

/** Reads back what {@link VerificationSupportInfo#writeToParcel} writes. */
public final class VerificationSupportInfoCreator implements Parcelable.Creator<VerificationSupportInfo> {
  @Override
  public final VerificationSupportInfo createFromParcel(Parcel parcel) {
    int end = SafeParcelReader.validateObjectHeader(parcel);
    ArrayList<VerificationCapability> items = null;
    while (parcel.dataPosition() < end) {
      int header = SafeParcelReader.readHeader(parcel);
      switch (SafeParcelReader.getFieldId(header)) {
        case 1:
          // Each element of the list is rebuilt by VerificationCapability.CREATOR, so the element
          // layout is the one that class writes.
          items = SafeParcelReader.createTypedList(parcel, header, VerificationCapability.CREATOR);
          break;
        default:
          SafeParcelReader.skipUnknownField(parcel, header);
      }
    }
    SafeParcelReader.ensureAtEnd(parcel, end);
    return new VerificationSupportInfo(items);
  }

  @Override
  public final VerificationSupportInfo[] newArray(int size) {
    return new VerificationSupportInfo[size];
  }
}
