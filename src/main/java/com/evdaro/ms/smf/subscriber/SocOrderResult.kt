package com.evdaro.ms.smf.subscriber

import android.os.Parcelable

import org.json.JSONObject

/**
 * Response values from changing a SOC
 */
interface SocOrderResult : Parcelable {
	/**
	 * Every value is a nullable string, so callers must handle an absent value for each one.
	 */
	fun getExpirationDate(): String?
	fun getRecurringCharge(): String?
	fun getSocCode(): String?
	fun getStartDate(): String?
	fun getSubscriberId(): String?
	fun toJSON(): JSONObject
	override fun toString(): String
}
