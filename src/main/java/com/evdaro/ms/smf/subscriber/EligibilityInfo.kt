/*
 * Declares the read-only, parcelable view of an eligibility result, with a JSON form and a string
 * form.
 */
package com.evdaro.ms.smf.subscriber

import android.os.Parcelable
import org.json.JSONObject

interface EligibilityInfo : Parcelable{

    companion object {
        /**
         * These are one-letter codes. The implementation stores prepaidMonthly as it arrives and
         * never checks it against them.
         */
        const val PREPAID_MONTHLY_OTHERS = "N"
        const val PREPAID_MONTHLY_BUCKET_PLAN = "M"
        const val PREPAID_MONTHLY_BOOST_PREMIUM = "Y"
    }

    val ptn : String?

    val nai : String?

    val zipcode : String?

    val sessionId : String?

    val timeToLive : Long

    val remainingBalance : Double?

    val prepaidMonthly : String?

    fun toJSON(): JSONObject

    override fun toString() : String
}
