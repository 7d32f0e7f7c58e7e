/*
 * Rebuilds a DigitalCredentialPayload from a SafeParcel: the object header gives the end position,
 * and field headers are read until it is reached. Field 1 is the payload string; any other field
 * id is skipped by its own length, so added fields don't break reading. When field 1 is absent,
 * the payload stays null.
 */
package com.google.firebase.pnv;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;

/** Reads back what {@link DigitalCredentialPayload#writeToParcel} writes. */
public final class DigitalCredentialPayloadCreator implements Parcelable.Creator<DigitalCredentialPayload> {
  @Override
  public final DigitalCredentialPayload createFromParcel(Parcel parcel) {
    int end = SafeParcelReader.validateObjectHeader(parcel);
    String payload = null;
    while (parcel.dataPosition() < end) {
      int header = SafeParcelReader.readHeader(parcel);
      switch (SafeParcelReader.getFieldId(header)) {
        case 1:
          payload = SafeParcelReader.createString(parcel, header);
          break;
        default:
          SafeParcelReader.skipUnknownField(parcel, header);
      }
    }
    // Fails with an exception unless reading stopped exactly at the end the object header gave.
    SafeParcelReader.ensureAtEnd(parcel, end);
    return new DigitalCredentialPayload(payload);
  }

  @Override
  public final DigitalCredentialPayload[] newArray(int size) {
    return new DigitalCredentialPayload[size];
  }
}
