/*
 * Builds SOC records from JSON, carries them through Android parcels and writes them back to JSON.
 * fromJsonObject moves nine known keys from the given object into fields and leaves the rest for
 * the inherited parseUndefinedKeys. The parcel constructor and writeToParcel keep their own fixed
 * field order, and toJSON writes under the same keys it reads. Eight fields are strings;
 * activeStatus is an Int compared against the SocInfo status codes.
 */
package com.evdaro.ms.smf.subscriber

import android.os.Parcel
import android.os.Parcelable

import com.evdaro.ms.smf.PropertyStore

import org.json.JSONException
import org.json.JSONObject

/**
 * Implementation for SocInfo
 */
class SocInfoImpl private constructor() : PropertyStore(), SocInfo {

	companion object {
		private const val CATEGORY_KEY = "category"
		private const val CODE_KEY = "code"
		private const val CONTRACT_MONTHS_KEY = "contractMonths"
		/**
		 * The description is read from and written to the short key desc, not a key named after
		 * the field.
		 */
		private const val DESCRIPTION_KEY = "desc"
		private const val ACTIVE_KEY = "active"
		private const val ONE_TIME_CHARGE_KEY = "oneTimeCharge"
		private const val RECURRING_CHARGE_KEY = "recurringCharge"
		private const val START_DATE_KEY = "startDate"
		private const val EXPIRY_DATE_KEY = "expiryDate"

		@JvmField
		val CREATOR: Parcelable.Creator<SocInfoImpl> = object : Parcelable.Creator<SocInfoImpl> {
			override fun createFromParcel(parcel: Parcel): SocInfoImpl = SocInfoImpl(parcel)
			override fun newArray(size: Int): Array<SocInfoImpl?> = arrayOfNulls(size)
		}

		/**
		 * Convenience method for creating a SocInfo instance from a JSONObject
		 *
		 * @return SocInfo object
		 */
		fun fromJsonObject(jsonObject: JSONObject?): SocInfo {
			// A null object yields an empty record rather than null; its activeStatus of 0 equals
			// SocInfo.STATUS_ACTIVE.
			return if (jsonObject == null) {
				SocInfoImpl()
			} else {
				val socInfo = SocInfoImpl()
				// String fields become null when absent, but active must be present as an Int,
				// because its non-null cast throws if the key is missing or holds another type.
				socInfo.code = jsonObject.remove(CODE_KEY) as String?
				socInfo.description = jsonObject.remove(DESCRIPTION_KEY) as String?
				socInfo.recurringCharge = jsonObject.remove(RECURRING_CHARGE_KEY) as String?
				socInfo.oneTimeCharge = jsonObject.remove(ONE_TIME_CHARGE_KEY) as String?
				socInfo.contractMonths = jsonObject.remove(CONTRACT_MONTHS_KEY) as String?
				socInfo.category = jsonObject.remove(CATEGORY_KEY) as String?
				socInfo.activeStatus = jsonObject.remove(ACTIVE_KEY) as Int
				socInfo.startDate = jsonObject.remove(START_DATE_KEY) as String?
				socInfo.expiryDate = jsonObject.remove(EXPIRY_DATE_KEY) as String?
				socInfo.parseUndefinedKeys(jsonObject)
				socInfo
			}
		}
	}

	override var code: String? = null
		private set

	private var description: String? = null

	private var recurringCharge: String? = null

	private var oneTimeCharge: String? = null

	private var contractMonths: String? = null

	private var startDate: String? = null

	private var expiryDate: String? = null

	private var category: String? = null

	/**
	 * Stays 0, the value of SocInfo.STATUS_ACTIVE, unless JSON or a parcel sets it.
	 */
	private var activeStatus: Int = 0

	/**
	 * Reads the eight strings and then the int, in exactly the order writeToParcel writes them.
	 * This order differs from the parsing order, which is harmless, but the two parcel methods
	 * must stay in step.
	 */
	private constructor(parcel: Parcel) : this() {
		code = parcel.readString()
		description = parcel.readString()
		recurringCharge = parcel.readString()
		oneTimeCharge = parcel.readString()
		contractMonths = parcel.readString()
		startDate = parcel.readString()
		expiryDate = parcel.readString()
		category = parcel.readString()
		activeStatus = parcel.readInt()
	}

	/* Begin SocInfo Implementation */

	override fun getDescription(): String? = description

	override fun getRecurringCharge(): String? = recurringCharge

	override fun getOneTimeCharge(): String? = oneTimeCharge

	override fun getContractMonths(): String? = contractMonths

	override fun getStartDate(): String? = startDate

	override fun getExpiryDate(): String? = expiryDate

	override fun getCategory(): String? = category

	override fun getActiveStatus(): Int = activeStatus
	/* End SocInfo Implementation */

	/* Begin Parcelable Implementation */
	override fun writeToParcel(dest: Parcel?, flags: Int) {
		dest?.writeString(code)
		dest?.writeString(description)
		dest?.writeString(recurringCharge)
		dest?.writeString(oneTimeCharge)
		dest?.writeString(contractMonths)
		dest?.writeString(startDate)
		dest?.writeString(expiryDate)
		dest?.writeString(category)
		dest?.writeInt(activeStatus)
	}

	override fun describeContents(): Int {
		return 0
	}
	/* End Parcelable Implementation */

	override fun toJSON(): JSONObject {
		val jsonObject = JSONObject()
		try {
			jsonObject.put(CODE_KEY, code)
			jsonObject.put(DESCRIPTION_KEY, description)
			jsonObject.put(RECURRING_CHARGE_KEY, recurringCharge)
			jsonObject.put(ONE_TIME_CHARGE_KEY, oneTimeCharge)
			jsonObject.put(CONTRACT_MONTHS_KEY, contractMonths)
			jsonObject.put(START_DATE_KEY, startDate)
			jsonObject.put(EXPIRY_DATE_KEY, expiryDate)
			jsonObject.put(CATEGORY_KEY, category)
			// activeStatus is an Int and so never null, which means it is always written: an empty
			// record gives {"active":0}, since every null string key is dropped.
			jsonObject.put(ACTIVE_KEY, activeStatus)
		} catch (ignored: JSONException) {
		}
		return jsonObject
	}

	override fun toString() = toJSON().toString()

}
