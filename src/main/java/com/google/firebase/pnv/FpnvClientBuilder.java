/*
 * Serves as the factory the Api descriptor uses to create an FpnvClient per connection, passing
 * the context, looper, settings and connection listeners straight through.
 */
package com.google.firebase.pnv;

import android.content.Context;
import android.os.Looper;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.internal.ConnectionCallbacks;
import com.google.android.gms.common.api.internal.OnConnectionFailedListener;
import com.google.android.gms.common.internal.ClientSettings;

public final class FpnvClientBuilder extends Api.AbstractClientBuilder {

  @Override
  public final Api.Client buildClient(
      Context context,
      Looper looper,
      ClientSettings settings,
      Object apiOptions,
      ConnectionCallbacks connectionCallbacks,
      OnConnectionFailedListener connectionFailedListener) {
    // The cast requires the API to be built with NoOptions; any other options type throws
    // ClassCastException.
    Api.ApiOptions.NoOptions options = (Api.ApiOptions.NoOptions) apiOptions;
    return (new FpnvClient(context, looper, settings, connectionCallbacks, connectionFailedListener));
  }
}
