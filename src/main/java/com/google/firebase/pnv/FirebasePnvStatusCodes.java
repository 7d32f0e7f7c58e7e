package com.google.firebase.pnv;

import com.google.android.gms.common.api.CommonStatusCodes;

/**
 * Firebase Phone Number Verification-defined status codes.
 *
 * <p>Status codes are used when error handling is necessary.
 */
public final class FirebasePnvStatusCodes extends CommonStatusCodes {

  /**
   * Shared holder for getMessage. The codes themselves are static and package-private.
   */
  public static final FirebasePnvStatusCodes INSTANCE = new FirebasePnvStatusCodes();

  /**
   * The carrier associated with this SIM is not supported.
   */
  static final int UNSUPPORTED_CARRIER_EXCEPTION = 55501;

  /**
   * The requested digital credential response is invalid.
   */
  static final int INVALID_CREDENTIAL_EXCEPTION = 55502;

  /**
   * Integrity check failed in an unexpected place.
   */
  static final int INTEGRITY_ERROR_EXCEPTION = 55503;

  /**
   * Preflight check failed - we could not mint a digital credentials request on the server.
   */
  static final int PREFLIGHT_FAILURE_EXCEPTION = 55504;

  /**
   * This API with the specified parameters is not intended to be called at this time.
   */
  static final int UNSUPPORTED_API_EXCEPTION = 55505;

  /**
   * The Android Credential Manager has failed unexpectedly.
   */
  static final int CREDENTIAL_MANAGER_UNEXPECTED_ERROR = 55506;

  /**
   * Invalid test number IDs.
   */
  static final int INVALID_TEST_NUMBER_ID = 55507;

  /**
   * Test session already enabled.
   */
  static final int SESSION_ALREADY_ENABLED = 55508;

  /**
   * An Activity context is required to call this API.
   */
  static final int ACTIVITY_CONTEXT_NECESSARY = 55509;

  /**
   * Get a readable message for any status code.
   */
  public final String getMessage(int statusCode) {
    // Codes 55501 through 55509 each map to a message. Every other value, including the inherited
    // common codes, gets the generic text, so a new code needs its own case here.
    switch (statusCode) {
      case UNSUPPORTED_CARRIER_EXCEPTION:
        return "The carrier associated with this SIM is not supported.";
      case INVALID_CREDENTIAL_EXCEPTION:
        return "Invalid digital credential response.";
      case INTEGRITY_ERROR_EXCEPTION:
        return "Integrity check failed in an unexpected place.";
      case PREFLIGHT_FAILURE_EXCEPTION:
        return "Preflight check failed - we could not mint a digital credentials request on the "
            + "server.";
      case UNSUPPORTED_API_EXCEPTION:
        return "The API is not supported - this API with the specified parameters is not intended "
            + "to be called at this time.";
      case CREDENTIAL_MANAGER_UNEXPECTED_ERROR:
        return "The Android Credential Manager has failed unexpectedly.";
      case INVALID_TEST_NUMBER_ID:
        // One code covers empty, expired and duplicated IDs, so this message cannot tell them
        // apart.
        return "Invalid test number ID(s) - might be empty, expired or duplicated.";
      case SESSION_ALREADY_ENABLED:
        return "Test session already enabled - `enableTestSession` should only be called once.";
      case ACTIVITY_CONTEXT_NECESSARY:
        return "An Activity context is required to call this API.";
      default:
        return "An unexpected error has occurred.";
    }
  }
}
