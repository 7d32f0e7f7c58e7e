/*
 * Builds the one Api descriptor that pairs a new client key with the FpnvClient builder.
 */
package com.google.firebase.pnv;

import com.google.android.gms.common.api.Api;

public abstract class FpnvApiHolder {
  public static final Api API;

  static {
    Api.ClientKey key = new Api.ClientKey();
    FpnvClientBuilder builder = new FpnvClientBuilder();
    API = new Api("Fpnv.API", builder, key);
  }
}
