/*
 * Describes a SOC on a user's account. getActiveStatus returns one of the three status codes
 * below, and implementations are Parcelable and convertible to JSON.
 */
package com.evdaro.ms.smf.subscriber

import android.os.Parcelable

import org.json.JSONObject

/**
 * Information about a SOC (a product associated with a user's account)
 */
interface SocInfo : Parcelable {
	companion object {
		const val STATUS_ACTIVE = 0
		const val STATUS_INACTIVE = 1
		const val STATUS_UNKNOWN = 2
	}
	fun getActiveStatus(): Int
	fun getCategory(): String?
	val code: String?
	fun getContractMonths(): String?
	fun getDescription(): String?
	fun getExpiryDate(): String?
	fun getOneTimeCharge(): String?
	fun getRecurringCharge(): String?
	fun getStartDate(): String?
	fun toJSON(): JSONObject
	override fun toString(): String
}
