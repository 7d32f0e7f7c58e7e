/*
 * Serves as the default callback base: any result type a subclass does not override fails with
 * UnsupportedOperationException when the binder stub delivers it.
 */
package com.google.firebase.pnv;

import com.google.android.gms.common.api.ApiMetadata;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.TaskCompletionSource;

/** Callbacks that reject every result type not overridden by a subclass. */
public abstract class FpnvCallbacksBase extends FpnvCallbacksStub implements FpnvCallbacks {
  @Override
  public void onPhoneNumberCredential(
      Status status,
      PhoneNumberCredential credential,
      ApiMetadata apiMetadata) {
    throw new UnsupportedOperationException();
  }

  @Override
  public void onDigitalCredentialPayload(
      Status status,
      DigitalCredentialPayload digitalCredentialPayload,
      ApiMetadata apiMetadata) {
    throw new UnsupportedOperationException();
  }

  /**
   * The completion source is not stored here; VerificationSupportCallback keeps its own reference.
   */
  public FpnvCallbacksBase(TaskCompletionSource completionSource) {
  }
}
