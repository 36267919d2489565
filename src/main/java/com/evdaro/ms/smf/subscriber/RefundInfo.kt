package com.evdaro.ms.smf.subscriber

import android.os.Parcelable

import org.json.JSONObject

/**
 * Information about a refund
 */
interface RefundInfo : Parcelable {

	/**
	 * Get the date of the refund
	 */
	fun getDate(): String?

	/**
	 * Get the id of the refund
	 */
	fun getId(): String?

	/**
	 * Get the price of the refund
	 */
	fun getPrice(): String?

	/**
	 * Get the product ID
	 */
	fun getProductId(): String?

	/**
	 * Get the product name
	 */
	fun getProductName(): String?

	fun toJSON(): JSONObject
	/**
	 * Returns the text of toJSON(); fields that are not set are left out of it.
	 */
	override fun toString(): String
}
