/*
 * Reads a VerificationSupportRequest back from a SafeParcel: field 1 holds a list of integer test
 * number ids, and other ids are skipped. When field 1 is absent, the request is built with a null
 * list, not an empty one.
 */
package com.google.firebase.pnv;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;

import java.util.List;

/** Reads back what {@link VerificationSupportRequest#writeToParcel} writes. */
public final class VerificationSupportRequestCreator implements Parcelable.Creator<VerificationSupportRequest> {
  @Override
  public final VerificationSupportRequest createFromParcel(Parcel parcel) {
    int end = SafeParcelReader.validateObjectHeader(parcel);
    List<Integer> testNumberIds = null;
    while (parcel.dataPosition() < end) {
      int header = SafeParcelReader.readHeader(parcel);
      switch (SafeParcelReader.getFieldId(header)) {
        case 1:
          testNumberIds = SafeParcelReader.createIntegerList(parcel, header);
          break;
        default:
          SafeParcelReader.skipUnknownField(parcel, header);
      }
    }
    // Fails with an exception unless reading stopped exactly at the object's end.
    SafeParcelReader.ensureAtEnd(parcel, end);
    return new VerificationSupportRequest(testNumberIds);
  }

  @Override
  public final VerificationSupportRequest[] newArray(int size) {
    return new VerificationSupportRequest[size];
  }
}
