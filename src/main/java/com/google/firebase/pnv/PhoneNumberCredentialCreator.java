/*
 * Rebuilds a PhoneNumberCredential from a SafeParcel, reading field headers up to the end the
 * object header gives. Field 1 is the token string; other ids are skipped by their own length, and
 * a missing field 1 leaves the token null.
 */
package com.google.firebase.pnv;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;

/** Reads back what {@link PhoneNumberCredential#writeToParcel} writes. */
public final class PhoneNumberCredentialCreator implements Parcelable.Creator<PhoneNumberCredential> {
  @Override
  public final PhoneNumberCredential createFromParcel(Parcel parcel) {
    int end = SafeParcelReader.validateObjectHeader(parcel);
    String token = null;
    while (parcel.dataPosition() < end) {
      int header = SafeParcelReader.readHeader(parcel);
      switch (SafeParcelReader.getFieldId(header)) {
        case 1:
          token = SafeParcelReader.createString(parcel, header);
          break;
        default:
          SafeParcelReader.skipUnknownField(parcel, header);
      }
    }
    // Fails with an exception unless reading stopped exactly at the object's end.
    SafeParcelReader.ensureAtEnd(parcel, end);
    return new PhoneNumberCredential(token);
  }

  @Override
  public final PhoneNumberCredential[] newArray(int size) {
    return new PhoneNumberCredential[size];
  }
}
