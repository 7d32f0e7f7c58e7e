/*
 * Carries the per-SIM verification capability entries back from the service, written in the
 * SafeParcel format and read by the callback stub for result code 3.
 */
package com.google.firebase.pnv;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.AbstractSafeParcelable;
import com.google.android.gms.common.internal.safeparcel.SafeParcelWriter;

import java.util.ArrayList;

/**
 * Carries the verification support information.
 */
public final class VerificationSupportInfo extends AbstractSafeParcelable {
  public static final Parcelable.Creator<VerificationSupportInfo> CREATOR = new VerificationSupportInfoCreator();

  /**
   * One entry per SIM slot asked about.
   */
  public final ArrayList<VerificationCapability> items;

  public VerificationSupportInfo(ArrayList<VerificationCapability> items) {
    super();
    this.items = items;
  }

  @Override
  public final void writeToParcel(Parcel parcel, int flags) {
    int start = SafeParcelWriter.beginObjectHeader(parcel);
    // The entries form a typed list in field 1, and with the last argument false a null list
    // leaves the field out.
    SafeParcelWriter.writeTypedList(parcel, 1, this.items, false);
    SafeParcelWriter.finishObjectHeader(parcel, start);
  }
}
