/*
 * Refund result from the billing refund response, with a transaction id and a JSON form.
 */
package com.evdaro.ms.smf.subscriber

import android.os.Parcelable

import org.json.JSONObject

interface CarrierRefundInfo : Parcelable {

    val transactionId: String?

    fun toJSON(): JSONObject

    override fun toString(): String
}
