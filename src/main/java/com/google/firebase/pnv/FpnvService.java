package com.google.firebase.pnv;

import android.os.IInterface;

/** The Play-services phone-number verification service (IFpnvService), as the client holds it. */
public interface FpnvService extends IInterface {
}
