/*
 * Purchase result returned by the carrier billing purchase call, parcelable and convertible to
 * JSON.
 */
package com.evdaro.ms.smf.subscriber

import android.os.Parcelable

import org.json.JSONObject

interface CarrierPurchaseInfo : Parcelable {

    val transactionId: String?

    val subscriptionId: String?

    fun toJSON(): JSONObject

    override fun toString(): String
}
