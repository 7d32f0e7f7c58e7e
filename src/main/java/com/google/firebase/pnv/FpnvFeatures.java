/*
 * Declares the named features the client advertises, each at version 1. Four are kept as fields so
 * individual calls can require them, while the consent screen and verify phone number features
 * exist only inside allFeatures.
 */
package com.google.firebase.pnv;

import com.google.android.gms.common.Feature;

public abstract class FpnvFeatures {
  public static final Feature exchangeCredentialResponseFeature;
  public static final Feature digitalCredentialPayloadFeature;
  public static final Feature verificationSupportInfoFeature;
  public static final Feature testSessionsFeature;
  public static final Feature[] allFeatures;

  static {
    exchangeCredentialResponseFeature = new Feature("fpnv_exchange_credential_response_for_phone_number_api", 1L, true);
    Feature consentScreenIntentFeature = new Feature("fpnv_get_consent_screen_intent", 1L, true);
    digitalCredentialPayloadFeature = new Feature("fpnv_get_digital_credential_payload_api", 1L, true);
    verificationSupportInfoFeature = new Feature("fpnv_get_verification_support_info", 1L, true);
    testSessionsFeature = new Feature("fpnv_test_sessions", 1L, true);
    Feature verifyPhoneNumberFeature = new Feature("fpnv_verify_phone_number", 1L, true);
    // The array holds all six features, and FpnvClient.getApiFeatures returns this same array, so
    // a new feature must be listed here.
    allFeatures = new Feature[]{exchangeCredentialResponseFeature, consentScreenIntentFeature, digitalCredentialPayloadFeature, verificationSupportInfoFeature, testSessionsFeature, verifyPhoneNumberFeature};
  }
}
