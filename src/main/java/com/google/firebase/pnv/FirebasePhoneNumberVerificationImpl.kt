/*
 * Answers verification-support queries for SIM slots 0 and 1, either from configured test sessions
 * or from the internal client. In test mode it fabricates supported results for test session
 * indices named in the request; otherwise the client's task result is passed through
 * SupportInfoMapper. Failures become FirebasePhoneNumberVerificationException tasks whose code
 * comes from an ApiException status, a fixed code for a rejected test token, or a per-call
 * fallback.
 */
package com.google.firebase.pnv

import android.content.Context
import androidx.credentials.CredentialManager
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.common.logging.Logger
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import kotlinx.coroutines.MainScope

class FirebasePhoneNumberVerificationImpl(
    private val context: Context,
    private val client: InternalFpnvClient,
    private val credentialManager: CredentialManager,
    private val testModeConfig: TestSessionManager,
    private val apiKey: String?,
    private val appId: String?,
) : FirebasePhoneNumberVerification {
    private val coroutineScope = MainScope()

    override fun getVerificationSupportInfo(): Task<List<VerificationSupportResult?>?> {
            LOGGER.d("Getting Verification Support Info for all SIM slots")
            val supportRequest = VerificationSupportRequest(
                listOf(0, 1)
            )
            return requestSupportInfo(supportRequest)
        }

    private fun requestSupportInfo(request: VerificationSupportRequest): Task<List<VerificationSupportResult?>?> {
        // Test mode: every requested test session slot is reported as supported.
        if (testModeConfig.testSessions.isNotEmpty()) {
            val testNumberIds = request.testNumberIds
            if (testModeConfig.testSessions.isEmpty()) {
                throw FirebasePhoneNumberVerificationException(
                    55505,
                    "Firebase PNV SDK is not in test mode.",
                    null
                )
            }

            val sessions = testModeConfig.testSessions.indices
            // Keeps only session indices also listed in the request's testNumberIds; for example,
            // two sessions (indices 0 and 1) with testNumberIds [1] yield just [1].
            val activeTestNumbers = sessions.filter { i -> i in testNumberIds }

            val mockSupportResult = activeTestNumbers.map { i ->
                VerificationSupportResult(i, "TestCarrier", 1)
            }
            return Tasks.forResult(mockSupportResult)
        }

        // The mapping runs in continueWithTask, so both success and failure of the client call
        // reach mapTaskResult.
        return client.requestVerificationSupportInfo(request).continueWithTask { task ->
            task.mapTaskResult(
                mapper = SupportInfoMapper,
                errorMessage = "Failed to fetch the Verification Support Info",
                fallbackErrorCode = 55501
            )
        }
    }

    /**
     * Turns a finished task into an already completed task: success yields the mapped result, and
     * failure yields an exception task instead of throwing.
     */
    private fun <T : Any, R : Any?> Task<T>.mapTaskResult(
        mapper: (T) -> R,
        errorMessage: String,
        fallbackErrorCode: Int,
    ): Task<R> {
        return if (isSuccessful) {
            LOGGER.d("Successfully completed the operation")
            val result = getResult()
            val mappedResult = mapper(result)
            Tasks.forResult(mappedResult)
        } else {
            LOGGER.e("$errorMessage: $exception")

            // A backend message about an invalid test number token takes priority over any
            // ApiException status and is reported as 55507.
            if (exception?.message?.contains("test_number_token is invalid") == true) {
                LOGGER.d("Backend rejected the test number token.")
                val message = FirebasePnvStatusCodes.INSTANCE.getMessage(55507)
                Tasks.forException(
                    FirebasePhoneNumberVerificationException(
                        55507, message, null
                    )
                )
            } else {
                // An ApiException supplies its own status code; any other exception falls back to
                // the caller's code, such as 55501 for support info.
                val statusCode =
                    if (exception is ApiException) {
                        (exception as ApiException).status.statusCode
                    } else {
                        fallbackErrorCode
                    }
                Tasks.forException(
                    FirebasePhoneNumberVerificationException(
                        statusCode, errorMessage, null
                    )
                )
            }
        }
    }

    companion object {
        private val LOGGER = Logger(
            "fpnvsdk",
            "FirebasePhoneNumberVerificationImpl"
        )
    }
}
