/*
 * Carries an integer error code; without a cause, a Throwable holding that code's status message
 * becomes the cause.
 */
package com.google.firebase.pnv

import com.google.firebase.FirebaseException

class FirebasePhoneNumberVerificationException(
    private val errorCode: Int,
    message: String,
    cause: Throwable?,
) :
    FirebaseException(
        message,
        cause ?: Throwable(FirebasePnvStatusCodes.INSTANCE.getMessage(errorCode))
    ) {
    companion object
}
