/*
 * Holds one package's check settings, which Gson maps from JSON and Android can pass through a
 * Parcel. writeToParcel and createFromParcel must keep one field order: packageName, the socID
 * list, the two flags as ints, then the psiID list.
 */
package com.evdaro.w.installer.model.api

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName

data class PsiSocModel(
        @SerializedName("packageName") var packageName: String,
        @SerializedName("socID") var socID: List<String>? = null,
        @SerializedName("isMandatory") var isMandatory: Boolean = false,
        @SerializedName("isSocPsiCheckEnabled") var isSocPsiCheckEnabled: Boolean = false,
        @SerializedName("psiID") var psiID: List<String>? = null
) : Parcelable {

    companion object CREATOR : Parcelable.Creator<PsiSocModel> {

        override fun createFromParcel(`in`: Parcel): PsiSocModel {
            // Reads fields in the same order that writeToParcel wrote them, and any non-zero int
            // becomes true.
            return PsiSocModel(
                    `in`.readString(),
                    `in`.createStringArrayList(),
                    `in`.readInt() != 0,
                    `in`.readInt() != 0,
                    `in`.createStringArrayList()
            )
        }

        override fun newArray(size: Int): Array<PsiSocModel?> {
            return arrayOfNulls(size)
        }
    }

    /**
     * Returns 0 because no file descriptors are written.
     */
    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(packageName)
        parcel.writeStringList(socID)
        // Flags are written as 1 or 0 because the fields are written as ints.
        parcel.writeInt(if (isMandatory) 1 else 0)
        parcel.writeInt(if (isSocPsiCheckEnabled) 1 else 0)
        parcel.writeStringList(psiID)
    }
}
