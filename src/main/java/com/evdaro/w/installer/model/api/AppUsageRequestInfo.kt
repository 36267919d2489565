/*
 * Describes one per-package usage request read from JSON, with its recurrence interval as a
 * numbered enum and a converter that maps that enum to and from plain integers.
 */
package com.evdaro.w.installer.model.api

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

data class AppUsageRequestInfo (
    @SerializedName("id")
    @Expose
    var id: Long,
    @SerializedName("recurringEnable")
    @Expose
    var recurringEnable: Boolean = false,
    @SerializedName("packageName")
    @Expose
    var packageName: String,
    @SerializedName("interval")
    @Expose
    var interval: IntervalType,
    @SerializedName("ver")
    @Expose
    var version: Long = 0L,
    @SerializedName("startDate")
    @Expose
    var startDate: Long = 0L,
    @SerializedName("lastTimeStamp")
    @Expose
    var lastTimeStamp: Long = 0L,
    @SerializedName("enableCollect")
    @Expose
    var enableCollect: Boolean = true,
    @SerializedName("isEnabled")
    @Expose
    var isEnabled: Boolean = true,
) {
    /**
     * Declared in the body rather than the constructor, so it is left out of equals, hashCode,
     * copy and toString.
     */
    var isRecurringExp: Boolean = true

    /**
     * Gson matches these constants by their quoted names, so "2" maps to MONTH; value holds the
     * same number as an integer.
     */
    enum class IntervalType(val value: Int) {
        @SerializedName("0") DAILY(0),
        @SerializedName("1") WEEK(1),
        @SerializedName("2") MONTH(2),
        @SerializedName("3") YEAR(3)
    }

    class IntervalTypeConverter {
        fun toInt(value: IntervalType?): Int {
            // A null interval is stored as MONTH's 2.
            return value?.value ?: IntervalType.MONTH.value
        }

        fun fromInt(value: Int?): IntervalType {
            value?.let {
                for (type in IntervalType.values()) {
                    if (type.value == value) {
                        return type
                    }
                }
            }
            // Null or unmatched integers, such as 7, fall back to MONTH.
            return IntervalType.MONTH
        }
    }
}
