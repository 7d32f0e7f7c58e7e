/*
 * Holds the digital credential response payload as one string and writes it to a parcel in the
 * SafeParcel format; the callback stub reads it back for result code 4.
 */
package com.google.firebase.pnv;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.AbstractSafeParcelable;
import com.google.android.gms.common.internal.safeparcel.SafeParcelWriter;

/**
 * Wrapper for the digital credential response payload.
 */
public final class DigitalCredentialPayload extends AbstractSafeParcelable {

  public static final Parcelable.Creator<DigitalCredentialPayload> CREATOR =
      new DigitalCredentialPayloadCreator();

  public final String payload;

  public DigitalCredentialPayload(String payload) {
    super();
    this.payload = payload;
  }

  @Override
  public final void writeToParcel(Parcel parcel, int flags) {
    int start = SafeParcelWriter.beginObjectHeader(parcel);
    // The payload is field 1, and with the last argument false a null payload leaves the field out
    // rather than writing a null marker.
    SafeParcelWriter.writeString(parcel, 1, this.payload, false);
    SafeParcelWriter.finishObjectHeader(parcel, start);
  }
}
