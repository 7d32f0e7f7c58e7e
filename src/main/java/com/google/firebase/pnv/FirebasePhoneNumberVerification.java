package com.google.firebase.pnv;

import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseApp;

/**
 * {@code FirebasePhoneNumberVerification} is the entry point of Firebase Phone Number Verification
 * SDK.
 */
public interface FirebasePhoneNumberVerification {
  /**
   * The same object as Companion.INSTANCE, exposed as a constant on the interface.
   */
  Companion COMPANION = Companion.INSTANCE;

  /**
   * Requests the verification support information.
   */
  Task getVerificationSupportInfo();

  /**
   * Obtains an instance of {@link FirebasePhoneNumberVerification} with
   * the default {@link FirebaseApp}.
   *
   * @return an instance of {@link FirebasePhoneNumberVerification}.
   */
  static FirebasePhoneNumberVerification getInstance() {
    // Uses the default FirebaseApp, so it fails if that app has not been initialized.
    return Companion.INSTANCE.getInstance();
  }

  /** Companion object of {@code FirebasePhoneNumberVerification}. */
  final class Companion {
    public static final Companion INSTANCE = new Companion();

    public final FirebasePhoneNumberVerification getInstance(FirebaseApp firebaseApp) {
      // Resolved through the given app's component container, which must register this interface.
      return firebaseApp.get(FirebasePhoneNumberVerification.class);
    }

    public final FirebasePhoneNumberVerification getInstance() {
      FirebaseApp firebaseApp = FirebaseApp.getInstance();
      return getInstance(firebaseApp);
    }
  }
}
