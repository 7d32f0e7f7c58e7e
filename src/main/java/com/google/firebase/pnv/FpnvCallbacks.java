/*
 * Receives the service's replies, one method per kind of result: support info, a
 * digital-credential payload or a phone number credential. Each comes with a Status telling
 * whether the call worked, plus ApiMetadata.
 */
package com.google.firebase.pnv;

import com.google.android.gms.common.api.ApiMetadata;
import com.google.android.gms.common.api.Status;

/** The results the service sends back through IFpnvCallbacks. */
public interface FpnvCallbacks {
  void onVerificationSupportInfo(Status status, VerificationSupportInfo info, ApiMetadata apiMetadata);

  void onDigitalCredentialPayload(
      Status status, DigitalCredentialPayload digitalCredentialPayload, ApiMetadata apiMetadata);

  void onPhoneNumberCredential(Status status, PhoneNumberCredential credential, ApiMetadata apiMetadata);
}
