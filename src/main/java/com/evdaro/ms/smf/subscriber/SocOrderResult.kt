/*
 * Declares the read-only, nullable values returned after changing a SOC, plus JSON and string
 * forms, for a Parcelable result.
 */
package com.evdaro.ms.smf.subscriber

import android.os.Parcelable

import org.json.JSONObject

/**
 * Response values from changing a SOC
 */
interface SocOrderResult : Parcelable {
	val expirationDate: String?
	val recurringCharge: String?
	val socCode: String?
	val startDate: String?
	val subscriberId: String?
	fun toJSON(): JSONObject
	override fun toString(): String
}
