package com.evdaro.ms.smf.subscriber

import android.os.Parcelable
import org.json.JSONObject

/**
 * An interface that describes an unbilled usage item.
 *
 * When passed around by Android APIs, it's represented as [UnbilledUsageInfoImpl], which requires
 * the [Parcelable] methods.
 *
 * @see UnbilledUsageInfoImpl
 */
interface UnbilledUsageInfo : Parcelable {

    /**
     * Starting date for this period's usage.
     */
    val startDate: String?

    /**
     * Ending date for this period's usage.
     */
    val endDate: String?

    /**
     * The list of usage categories and details.
     *
     * @see UsageInfo
     */
    val usageInfoList: List<UsageInfo>?

    fun toJSON(): JSONObject

    /**
     * Both shown implementations return toJSON() rendered as a string.
     */
    override fun toString(): String
}
