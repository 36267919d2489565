package com.evdaro.w.installer.model.db

import com.google.gson.annotations.SerializedName

/**
 * Content's Object
 *
 * @property externalId
 *  External id
 * @property type
 *  type of content
 * @property isCompleted
 *  if true, reporter will not report content's current status.
 * */
data class Status(
        @field:SerializedName("externalId")
        val externalId: Long,
        /**
         * Used to identify the content
         */
        @field:SerializedName("tag")
        val tag: String,

        @field:SerializedName("version")
        var version: Long,
        @field:SerializedName("type")
        var type: StatusType = StatusType.CONTENT,

        /**
         * Package Name will use when  launch content
         */
        @field:SerializedName("packageName")
        val packageName: String? = null,

        @field:SerializedName("packageClass")
        val packageClass: String? = null,

        @field:SerializedName("isInstalled")
        var isCompleted: Boolean = false
) {

    /**
     * Codes match the non-OTT ReportType codes, and there is no FIRSTLAUNCH counterpart.
     */
    enum class StatusType(value: String) {
        @SerializedName("CNT")
        CONTENT("CNT"),
        @SerializedName("BMK")
        BOOKMARK("BMK"),
        @SerializedName("LAY")
        LAYOUT("LAY"),
        @SerializedName("KCK")
        KICK("KCK"),
        @SerializedName("UNKNOWN")
        UNKNOWN("UNKNOWN");

        var value: String = value

    }

    /**
     * Stores the enum name, not value, so CONTENT is written as "CONTENT" rather than "CNT".
     */
    class StatusTypeConverter {
        fun toString(value: StatusType): String = value.toString()

        /**
         * Null gives UNKNOWN. A string that is not a StatusType name makes valueOf throw
         * IllegalArgumentException.
         */
        fun fromString(value: String?): StatusType {
            return if (value != null) {
                StatusType.valueOf(value)
            } else {
                StatusType.UNKNOWN
            }
        }
    }
}
