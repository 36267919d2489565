/*
 * Describes one content item for the installer UI: its install state, mandatory and checked flags,
 * display text and an optional nested suggested item. The Parcelable methods write the fields in a
 * fixed order, and CREATOR reads them back in that same order. A nested suggestion is written
 * after a presence flag and read back by a recursive call.
 */
package com.evdaro.w.installer.model.ui

import android.os.Parcel
import android.os.Parcelable

/**
 * Defaults depend on earlier parameters. With no arguments but contentID, the state 200 gives
 * isMandatory true, so isChecked is also true. Passing 100 gives false for both.
 */
data class OTTViewModel(
    var contentID: Long,
    var filename: String? = null,
    var installContentState: Int = 200,
    var iconUrl: String? = null,
    var packageName: String? = null,
    // Mandatory by default for these install states
    var isMandatory: Boolean = (installContentState == 300 ||
            installContentState == 200 ||
            installContentState == 401 ||
            installContentState == 203),
    var isChecked: Boolean = isMandatory,
    var isDefaultChecked: Boolean = false,
    var suggestedContent: OTTViewModel? = null,
    var contentState: ViewModelConstant.ContentViewState = ViewModelConstant.ContentViewState.NONE,
    var isAppSuggestionAvailable: Boolean = (suggestedContent != null),
    var description: String? = null,
    val descriptionTitle: String? =null
) : Parcelable {

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeLong(contentID)
        parcel.writeString(filename)
        parcel.writeInt(installContentState)
        parcel.writeString(iconUrl)
        parcel.writeString(packageName)
        // Booleans go in as 1 or 0, and CREATOR reads any nonzero value as true.
        parcel.writeInt(if (isMandatory) 1 else 0)
        parcel.writeInt(if (isChecked) 1 else 0)
        parcel.writeInt(if (isDefaultChecked) 1 else 0)
        // A local copy lets the mutable property be smart-cast to non-null.
        val suggested = suggestedContent
        if (suggested != null) {
            // This flag tells the reader whether to recurse into createFromParcel for the nested
            // item.
            parcel.writeInt(1)
            suggested.writeToParcel(parcel, 0)
        } else {
            parcel.writeInt(0)
        }
        // The enum travels by name and is restored with valueOf.
        parcel.writeString(contentState.name)
        parcel.writeInt(if (isAppSuggestionAvailable) 1 else 0)
        parcel.writeString(description)
        parcel.writeString(descriptionTitle)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<OTTViewModel> {
        override fun createFromParcel(parcel: Parcel): OTTViewModel {
            // Every argument is passed explicitly, so the parcelled flags are restored as written
            // rather than recomputed from the defaults.
            return OTTViewModel(
                parcel.readLong(),
                parcel.readString(),
                parcel.readInt(),
                parcel.readString(),
                parcel.readString(),
                parcel.readInt() != 0,
                parcel.readInt() != 0,
                parcel.readInt() != 0,
                if (parcel.readInt() != 0) createFromParcel(parcel) else null,
                ViewModelConstant.ContentViewState.valueOf(parcel.readString()!!),
                parcel.readInt() != 0,
                parcel.readString(),
                parcel.readString()
            )
        }

        override fun newArray(size: Int): Array<OTTViewModel?> {
            return arrayOfNulls(size)
        }
    }
}
