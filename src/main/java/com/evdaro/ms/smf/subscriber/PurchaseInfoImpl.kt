/*
 * Builds purchase records and their product rights from JSON, carries them through Android parcels
 * and writes them back to JSON. Each fromJsonObject removes the keys it knows from the given
 * JSONObject, so the caller's object is changed, and hands what remains to the inherited
 * parseUndefinedKeys. The nested right is built by ProductRightImpl and held by the purchase. When
 * parcelled, the right is written as a nested Parcelable, and toJSON nests its JSON under the key
 * it was read from. Both constructors are private, so instances come only from fromJsonObject or
 * the parcel CREATORs.
 */
package com.evdaro.ms.smf.subscriber

import android.os.Parcel
import android.os.Parcelable

import com.evdaro.ms.smf.PropertyStore

import org.json.JSONException
import org.json.JSONObject

/**
 * Implementation for purchase info
 */
class PurchaseInfoImpl private constructor() : PropertyStore(), PurchaseInfo {

	/**
	 * Parsing and toJSON share these keys, so toJSON writes the same names that fromJsonObject
	 * reads.
	 */
	companion object {
		private const val ID_KEY = "id"
		private const val PRODUCT_RIGHT_KEY = "productRight"

		@JvmField
		val CREATOR: Parcelable.Creator<PurchaseInfoImpl> = object : Parcelable.Creator<PurchaseInfoImpl> {
			override fun createFromParcel(parcel: Parcel): PurchaseInfoImpl = PurchaseInfoImpl(parcel)
			override fun newArray(size: Int): Array<PurchaseInfoImpl?> = arrayOfNulls(size)
		}

		/**
		 * The id must be a string and productRight an object, because both casts are non-null: if
		 * a key is missing, remove returns null and the cast throws. Known keys are removed first,
		 * so only the leftover keys reach parseUndefinedKeys.
		 */
		fun fromJsonObject(purchase: JSONObject): PurchaseInfo {
			val purchaseInfo = PurchaseInfoImpl()
			purchaseInfo.purchaseId = purchase.remove(ID_KEY) as String
			purchaseInfo.productRight = ProductRightImpl.fromJsonObject(purchase.remove(PRODUCT_RIGHT_KEY) as JSONObject)
			purchaseInfo.parseUndefinedKeys(purchase)
			return purchaseInfo
		}
	}

	private var purchaseId: String? = null

	private var productRight: PurchaseInfo.ProductRight? = null

	/**
	 * Reads the id first and then the right, in the order writeToParcel writes them. The right's
	 * class is loaded through the given class loader.
	 */
	private constructor(parcel: Parcel) : this() {
		purchaseId = parcel.readString()
		productRight = parcel.readParcelable(PurchaseInfo.ProductRight::class.java.classLoader)
	}

	override fun getId(): String? = purchaseId

	override fun getProductRight(): PurchaseInfo.ProductRight? = productRight

	/**
	 * A null destination turns every write into a no-op. Only these two fields are parcelled; keys
	 * passed to parseUndefinedKeys are not written here.
	 */
	override fun writeToParcel(dest: Parcel?, flags: Int) {
		dest?.writeString(getId())
		dest?.writeParcelable(productRight, flags)
	}

	/**
	 * Putting a null value removes the key, so a purchase with no right gives an object holding
	 * only id. Any JSONException is swallowed, and the object built so far is returned.
	 */
	override fun toJSON(): JSONObject {
		val jsonObject = JSONObject()
		try {
			jsonObject.put(ID_KEY, getId())
			jsonObject.put(PRODUCT_RIGHT_KEY, getProductRight()?.toJSON())
		} catch (ignored: JSONException) {
		}
		return jsonObject
	}

	override fun toString() = toJSON().toString()

	override fun describeContents(): Int = 0

	class ProductRightImpl private constructor() : PropertyStore(), PurchaseInfo.ProductRight {

		companion object {
			private const val CONTENT_TYPE_KEY = "contentType"
			private const val EXPIRATION_DATE_KEY = "expirationDate"
			private const val ID_KEY = "id"
			private const val LAST_DOWNLOAD_DATE_KEY = "lastDownloadDate"
			private const val LICENSE_ID_KEY = "licenseId"
			private const val PRODUCT_ID_KEY = "productId"
			private const val PRODUCT_NAME_KEY = "productName"
			private const val PURCHASE_DATE_KEY = "purchaseDate"
			private const val PURCHASE_PRICE_KEY = "purchasePrice"
			private const val VAULT_PATH_KEY = "vaultPath"

			@JvmField
			val CREATOR: Parcelable.Creator<ProductRightImpl> = object : Parcelable.Creator<ProductRightImpl> {
				override fun createFromParcel(parcel: Parcel): ProductRightImpl = ProductRightImpl(parcel)
				override fun newArray(size: Int): Array<ProductRightImpl?> = arrayOfNulls(size)
			}

			/**
			 * Unlike the purchase parser, every field here is optional and becomes null when its
			 * key is absent, but a value that is present must be a string for its cast to succeed.
			 * A null argument returns null rather than an empty right.
			 */
			fun fromJsonObject(jsonObject: JSONObject?): PurchaseInfo.ProductRight? {
				if (jsonObject == null) {
					return null
				} else {
					val productRight = ProductRightImpl()
					productRight.contentType = jsonObject.remove(CONTENT_TYPE_KEY) as String?
					productRight.expirationDate = jsonObject.remove(EXPIRATION_DATE_KEY) as String?
					productRight.id = jsonObject.remove(ID_KEY) as String?
					productRight.lastDownloadDate = jsonObject.remove(LAST_DOWNLOAD_DATE_KEY) as String?
					productRight.licenseId = jsonObject.remove(LICENSE_ID_KEY) as String?
					productRight.productId = jsonObject.remove(PRODUCT_ID_KEY) as String?
					productRight.productName = jsonObject.remove(PRODUCT_NAME_KEY) as String?
					productRight.purchaseDate = jsonObject.remove(PURCHASE_DATE_KEY) as String?
					productRight.purchasePrice = jsonObject.remove(PURCHASE_PRICE_KEY) as String?
					productRight.vaultPath = jsonObject.remove(VAULT_PATH_KEY) as String?
					productRight.parseUndefinedKeys(jsonObject)
					return productRight
				}
			}
		}

		private var contentType: String? = null

		private var expirationDate: String? = null

		private var id: String? = null

		private var lastDownloadDate: String? = null

		private var licenseId: String? = null

		private var productId: String? = null

		private var productName: String? = null

		private var purchaseDate: String? = null

		private var purchasePrice: String? = null

		private var vaultPath: String? = null

		/**
		 * Parcels hold values by position, not by name, so this order must match writeToParcel
		 * exactly; swapping two reads would swap those two values on the receiving side.
		 */
		private constructor(parcel: Parcel) : this() {
			contentType = parcel.readString()
			expirationDate = parcel.readString()
			id = parcel.readString()
			lastDownloadDate = parcel.readString()
			licenseId = parcel.readString()
			productId = parcel.readString()
			productName = parcel.readString()
			purchaseDate = parcel.readString()
			purchasePrice = parcel.readString()
			vaultPath = parcel.readString()
		}

		override fun getContentType(): String? = contentType

		override fun getExpirationDate(): String? = expirationDate

		override fun getId(): String? = id

		override fun getLastDownloadDate(): String? = lastDownloadDate

		override fun getLicenseId(): String? = licenseId

		override fun getProductId(): String? = productId

		override fun getProductName(): String? = productName

		override fun getPurchaseDate(): String? = purchaseDate

		override fun getPurchasePrice(): String? = purchasePrice

		override fun getVaultPath(): String? = vaultPath

		override fun writeToParcel(dest: Parcel?, flags: Int) {
			dest?.writeString(contentType)
			dest?.writeString(expirationDate)
			dest?.writeString(id)
			dest?.writeString(lastDownloadDate)
			dest?.writeString(licenseId)
			dest?.writeString(productId)
			dest?.writeString(productName)
			dest?.writeString(purchaseDate)
			dest?.writeString(purchasePrice)
			dest?.writeString(vaultPath)
		}

		override fun toJSON(): JSONObject {
			val jsonObject = JSONObject()
			try {
				jsonObject.put(CONTENT_TYPE_KEY, contentType)
				jsonObject.put(EXPIRATION_DATE_KEY, expirationDate)
				jsonObject.put(ID_KEY, id)
				jsonObject.put(LAST_DOWNLOAD_DATE_KEY, lastDownloadDate)
				jsonObject.put(LICENSE_ID_KEY, licenseId)
				jsonObject.put(PRODUCT_ID_KEY, productId)
				jsonObject.put(PRODUCT_NAME_KEY, productName)
				jsonObject.put(PURCHASE_DATE_KEY, purchaseDate)
				jsonObject.put(PURCHASE_PRICE_KEY, purchasePrice)
				jsonObject.put(VAULT_PATH_KEY, vaultPath)
			} catch (ignored: JSONException) {
			}
			return jsonObject
		}

		override fun toString() = toJSON().toString()

		override fun describeContents(): Int = 0
	}
}
