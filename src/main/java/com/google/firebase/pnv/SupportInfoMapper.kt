/*
 * Converts each capability in the support info into a VerificationSupportResult, copying slot and
 * carrier and checking the status. A status outside 0..4 throws IllegalStateException through
 * error, which fails the whole mapping.
 */
package com.google.firebase.pnv

internal object SupportInfoMapper : (VerificationSupportInfo) -> List<VerificationSupportResult> {
    // Capability statuses 0..4 map one-to-one onto the result reasons.
    override fun invoke(info: VerificationSupportInfo) =
        info.items.map { capability ->
            VerificationSupportResult(
                capability.simSlot,
                capability.carrierId,
                when (capability.status) {
                    0 -> 0
                    1 -> 1
                    2 -> 2
                    3 -> 3
                    4 -> 4
                    else ->
                        error("Unknown capability status: ${capability.status}")
                }
            )
        }
}
