package com.google.firebase.pnv;

import android.os.BadParcelableException;

/** Reports parcels that were not read to the end. */
public final class ParcelDataChecker {
  /**
   * Never returns normally; it always throws with the unread byte count.
   */
  public static void throwUnreadData(int remaining) {
    String message = "Parcel data not fully consumed, unread size: " + remaining;
    throw new BadParcelableException(message);
  }
}
