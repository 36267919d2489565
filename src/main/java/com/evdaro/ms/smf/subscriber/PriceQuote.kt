/*
 * Declares a parcelable price quote with a type string, for which named constants are given, and
 * three nested parcelable shapes it can carry: price points, a product and a digital right. Each
 * level has its own toJSON and toString, so a quote can be written out one level at a time.
 */
package com.evdaro.ms.smf.subscriber

import android.os.Parcelable
import org.json.JSONObject

interface PriceQuote : Parcelable{

    companion object {
        const val TYPE_PRICE_POINTS = "PRICE_POINTS"
        const val TYPE_SERVICE_PLAN = "SERVICE_PLAN"
        const val TYPE_SERVICE_PLAN_NOT_EXISTS = "SERVICE_PLAN_NOT_EXISTS"
        const val TYPE_DIGITAL_RIGHT_EXIST = "DIGITAL_RIGHT_EXIST"
    }

    /**
     * This is nullable, so a quote may come without any type even though four named values exist.
     */
    val type : String?

    val pricePoints : List<PricePoint>?

    val servicePlanIds : List<String>?

    val retrievalToken : String?

    val product : Product?

    val prepaidMonthly : String?

    val digitalRight : DigitalRight?

    fun toJSON(): JSONObject

    override fun toString() : String

    interface PricePoint : Parcelable{

        companion object {
            /**
             * Unlike the quote type values, these hold spaces and mixed case, such as "Single
             * Regular".
             */
            const val LICENSE_DURATION_UNLIMITED = "Unlimited"
            const val LICENSE_DURATION_MRC = "Monthly Recurring"
            const val LICENSE_TYPE_REGULAR = "Single Regular"
            const val LICENSE_TYPE_SUBSCRIPTION = "Subscription"
        }

        /**
         * Every field here, price included, is an optional string, so a price must be parsed
         * before any arithmetic.
         */
        val licenseId : String?

        val licenseDuration : String?

        val price : String?

        val licenseType : String?

        val revenueShareCode : String?

        fun toJSON(): JSONObject

        override fun toString() : String
    }

    interface Product : Parcelable{

        companion object {
            const val FAMILY_CODE_WEBPORTAL = "WEBPORTAL"
        }

        val id : String?

        val name : String?

        val familyCode : String?

        val previewUrl : String?

        val contentType : String?

        val contentDescription : String?

        fun toJSON(): JSONObject

        override fun toString() : String
    }

    interface DigitalRight : Parcelable{

        /**
         * Unlike the other nested types, this one has two non-null Boolean flags. expirationDate
         * and purchasedPrice remain plain strings.
         */
        val id : String?

        val expirationDate : String?

        val purchasedPrice : String?

        val isActive : Boolean

        val isMrc : Boolean

        fun toJSON(): JSONObject

        override fun toString() : String
    }
}
