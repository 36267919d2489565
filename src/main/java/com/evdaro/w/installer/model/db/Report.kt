/*
 * Report holds one report: its type, status code and timestamp, plus optional content fields that
 * Gson writes under short JSON keys such as cntId, packageNm, ver and logTxt. The id field has
 * InjectedField instead of a serialized name. ReportTypeConverter turns ReportType into a String
 * and back.
 */
package com.evdaro.w.installer.model.db

import com.google.gson.annotations.SerializedName
import com.evdaro.installer.module.InjectedField

data class Report(
        /**
         * type of this report
         */
        @field:SerializedName("type")
        var type: ReportType,
        /**
         * status code of this report
         */
        @field:SerializedName("statusCode")
        var statusCode: Long,
        /**
         * timestamp of this report
         */
        @field:SerializedName("timestamp")
        var timestamp: Long,

        @field:SerializedName("cntId")
        var externalId: Long? = null,
        @field:SerializedName("packageNm")
        var packageName: String? = null,
        @field:SerializedName("ver")
        var version: Long? = 0,
        @field:SerializedName("logTxt")
        var message: String?,
        /**
         * Id of this report
         */
        @field:InjectedField
        val id: Long = 0
) {
    /**
     * Gson writes each constant as its SerializedName code, so OTT_CONTENT becomes "OTT_CNT". The
     * value property holds the same code.
     */
    enum class ReportType(value: String) {
        @SerializedName("FLH")
        FIRSTLAUNCH("FLH"),
        @SerializedName("CNT")
        CONTENT("CNT"),
        @SerializedName("BMK")
        BOOKMARK("BMK"),
        @SerializedName("LAY")
        LAYOUT("LAY"),
        @SerializedName("KCK")
        KICK("KCK"),
        @SerializedName("OTT_CNT")
        OTT_CONTENT("OTT_CNT"),
        @SerializedName("OTT_BMK")
        OTT_BOOKMARK("OTT_BMK"),
        @SerializedName("OTT_LAY")
        OTT_LAYOUT("OTT_LAY"),
        @SerializedName("OTT_KCK")
        OTT_KICK("OTT_KCK"),
        @SerializedName("UNKNOWN")
        UNKNOWN("UNKNOWN");

        var value: String = value

    }

    class ReportTypeConverter {
        /**
         * This uses the constant name and not the code: OTT_CONTENT gives "OTT_CONTENT", not
         * "OTT_CNT".
         */
        fun toString(value: ReportType): String = value.toString()

        /**
         * A null string becomes UNKNOWN. The string must match a constant name, so "OTT_CONTENT"
         * round-trips, while "OTT_CNT" makes valueOf throw IllegalArgumentException.
         */
        fun fromString(value: String?): ReportType {
            return if (value != null) {
                ReportType.valueOf(value)
            } else {
                ReportType.UNKNOWN
            }
        }
    }
}
