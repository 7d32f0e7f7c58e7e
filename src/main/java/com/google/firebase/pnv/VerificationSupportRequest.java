/*
 * Carries the test number ids sent to the service with a verification support request, written in
 * the SafeParcel format.
 */
package com.google.firebase.pnv;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.AbstractSafeParcelable;
import com.google.android.gms.common.internal.safeparcel.SafeParcelWriter;

import java.util.List;

public final class VerificationSupportRequest extends AbstractSafeParcelable {

  public static final Parcelable.Creator<VerificationSupportRequest> CREATOR =
      new VerificationSupportRequestCreator();

  public final List testNumberIds;

  public VerificationSupportRequest(List testNumberIds) {
    super();
    this.testNumberIds = testNumberIds;
  }

  @Override
  public final void writeToParcel(Parcel parcel, int flags) {
    int start = SafeParcelWriter.beginObjectHeader(parcel);
    // The ids are written as an integer list in field 1, so every element must be an Integer; a
    // null list leaves the field out.
    SafeParcelWriter.writeIntegerList(parcel, 1, this.testNumberIds, false);
    SafeParcelWriter.finishObjectHeader(parcel, start);
  }
}
