/*
 * Builds refund records from JSON, carries them through Android parcels and writes them back to
 * JSON. fromJsonObject moves five known string keys out of the given object into fields and hands
 * the rest to the inherited parseUndefinedKeys. The parcel constructor and writeToParcel move the
 * same five fields in one fixed order. toJSON writes them under the keys they were read from and
 * leaves out any that are null.
 */
package com.evdaro.ms.smf.subscriber

import android.os.Parcel
import android.os.Parcelable

import com.evdaro.ms.smf.PropertyStore

import org.json.JSONException
import org.json.JSONObject

/**
 * Implementation for RefundInfo
 */
class RefundInfoImpl private constructor() : PropertyStore(), RefundInfo {

	companion object {
		private const val ID_KEY = "id"
		private const val PRODUCT_ID_KEY = "productId"
		private const val PRODUCT_NAME_KEY = "productName"
		private const val DATE_KEY = "date"
		private const val PRICE_KEY = "price"

		@JvmField
		val CREATOR: Parcelable.Creator<RefundInfoImpl> = object : Parcelable.Creator<RefundInfoImpl> {
			override fun createFromParcel(parcel: Parcel): RefundInfoImpl = RefundInfoImpl(parcel)
			override fun newArray(size: Int): Array<RefundInfoImpl?> = arrayOfNulls(size)
		}

		/**
		 * Each key is optional and becomes null when absent, but a value that is present must be a
		 * string for its cast to succeed. The input object is changed: the five keys are gone from
		 * it on return.
		 */
		fun fromJsonObject(refund: JSONObject): RefundInfo {
			val refundInfo = RefundInfoImpl()
			refundInfo.id = refund.remove(ID_KEY) as String?
			refundInfo.productId = refund.remove(PRODUCT_ID_KEY) as String?
			refundInfo.productName = refund.remove(PRODUCT_NAME_KEY) as String?
			refundInfo.date = refund.remove(DATE_KEY) as String?
			refundInfo.price = refund.remove(PRICE_KEY) as String?
			refundInfo.parseUndefinedKeys(refund)
			return refundInfo
		}
	}

	private var id: String? = null

	private var productId: String? = null

	private var productName: String? = null

	private var date: String? = null

	private var price: String? = null

	/**
	 * Reads id, productId, productName, date, price, which is the order writeToParcel uses.
	 */
	private constructor(parcel: Parcel) : this() {
		id = parcel.readString()
		productId = parcel.readString()
		productName = parcel.readString()
		date = parcel.readString()
		price = parcel.readString()
	}

	override fun getId(): String? = id

	override fun getProductId(): String? = productId

	override fun getProductName(): String? = productName

	override fun getDate(): String? = date

	override fun getPrice(): String? = price

	override fun writeToParcel(dest: Parcel?, flags: Int) {
		dest?.writeString(id)
		dest?.writeString(productId)
		dest?.writeString(productName)
		dest?.writeString(date)
		dest?.writeString(price)
	}

	override fun toJSON(): JSONObject {
		val jsonObject = JSONObject()
		try {
			jsonObject.put(ID_KEY, id)
			jsonObject.put(PRODUCT_ID_KEY, productId)
			jsonObject.put(PRODUCT_NAME_KEY, productName)
			jsonObject.put(DATE_KEY, date)
			jsonObject.put(PRICE_KEY, price)
		} catch (ignored: JSONException) {
		}
		return jsonObject
	}

	override fun toString() = toJSON().toString()

	override fun describeContents(): Int = 0
}
