/*
 * Holds one SIM slot's support result and serializes it with SafeParcelWriter using field IDs 1 to
 * 3. isSupported is true only when reason is 1.
 */
package com.google.firebase.pnv

import android.os.Parcel
import android.os.Parcelable
import com.google.android.gms.common.internal.safeparcel.AbstractSafeParcelable
import com.google.android.gms.common.internal.safeparcel.SafeParcelWriter

data class VerificationSupportResult(
    val simSlot: Int,
    val carrierId: String,
    val reason: Int,
) : AbstractSafeParcelable() {
    val isSupported: Boolean
        get() = reason == 1

    override fun writeToParcel(dest: Parcel, flags: Int) {
        // The header is opened before the fields and finished after them so that the object's
        // length is recorded.
        val header = SafeParcelWriter.beginObjectHeader(dest)
        SafeParcelWriter.writeInt(dest, 1, simSlot)
        SafeParcelWriter.writeString(dest, 2, carrierId, false)
        SafeParcelWriter.writeInt(dest, 3, reason)
        SafeParcelWriter.finishObjectHeader(dest, header)
    }

    companion object {
        /**
         * Android's Parcelable lookup needs CREATOR as a static field, which JvmField provides.
         */
        @JvmField val CREATOR: Parcelable.Creator<VerificationSupportResult> = VerificationSupportResultCreator()
    }
}
