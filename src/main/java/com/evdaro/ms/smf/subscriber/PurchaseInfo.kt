package com.evdaro.ms.smf.subscriber

import android.os.Parcelable

import org.json.JSONObject

/**
 * Information about a purchase
 */
interface PurchaseInfo : Parcelable {

	/**
	 * Each value may be null, so callers must handle an absent id or right.
	 */
	fun getId(): String?
	fun getProductRight(): ProductRight?
	fun toJSON(): JSONObject
	/**
	 * Implementations shown here return the text of toJSON().
	 */
	override fun toString(): String

	/**
	 * Information about the right that a user acquired when purchasing a product
	 */
	interface ProductRight : Parcelable {

		/**
		 * Get the product id
		 */
		fun getProductId(): String?

		/**
		 * Get the content type
		 */
		fun getContentType(): String?

		/**
		 * Get the date the license expires
		 */
		fun getExpirationDate(): String?

		/**
		 * Get the id
		 */
		fun getId(): String?

		/**
		 * Get the date the license was last downloaded
		 */
		fun getLastDownloadDate(): String?

		fun getLicenseId(): String?
		fun getProductName(): String?
		fun getPurchaseDate(): String?
		fun getPurchasePrice(): String?
		fun getVaultPath(): String?
		fun toJSON(): JSONObject
		/**
		 * Implementations shown here return the text of toJSON(), so fields that are null do not
		 * appear in it.
		 */
		override fun toString(): String
	}
}
