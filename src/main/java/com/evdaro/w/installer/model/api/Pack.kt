/*
 * Gson model of a pack's content list, together with the pack types and their priority constants.
 */
package com.evdaro.w.installer.model.api

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

data class Pack(

    @SerializedName("content")
    @Expose
    var content: List<Content>

) {
    /**
     * Gson matches CORE and DEFAULT through their serialized names; UNDEFINED has none, so it is
     * matched by its constant name.
     */
    enum class PackType(val value: String) {
        @SerializedName("CORE")
        CORE("CORE"),
        @SerializedName("DEFAULT")
        DEFAULT("DEFAULT"),
        UNDEFINED("UNDEFINED")
    }

    companion object {
        const val CORE_PRIORITY = 0L
        const val DEFAULT_PRIORITY = 1L
    }
}
