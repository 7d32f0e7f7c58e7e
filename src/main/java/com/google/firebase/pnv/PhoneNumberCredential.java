/*
 * Holds a phone number credential token and writes it to a parcel in the SafeParcel format; the
 * callback stub reads it back for result code 5.
 */
package com.google.firebase.pnv;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.AbstractSafeParcelable;
import com.google.android.gms.common.internal.safeparcel.SafeParcelWriter;

/**
 * Wrapper for a phone number credential.
 */
public final class PhoneNumberCredential extends AbstractSafeParcelable {
  public static final Parcelable.Creator<PhoneNumberCredential> CREATOR = new PhoneNumberCredentialCreator();

  public final String token;

  public PhoneNumberCredential(String token) {
    super();
    this.token = token;
  }

  @Override
  public final void writeToParcel(Parcel parcel, int flags) {
    int start = SafeParcelWriter.beginObjectHeader(parcel);
    // The token is field 1, and with the last argument false a null token leaves the field out.
    SafeParcelWriter.writeString(parcel, 1, this.token, false);
    SafeParcelWriter.finishObjectHeader(parcel, start);
  }
}
