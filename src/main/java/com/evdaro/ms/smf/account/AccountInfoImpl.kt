/*
 * Holds one account's fields, filled either from a JSON object through fromJsonObject or from a
 * Parcel through the private Parcel constructor, and turns them back into JSON or a Parcel. Every
 * setter is private, so only these two paths set the properties. The Parcel write and read must
 * list the fields in the same order, and toJSON uses the same key constants that fromJsonObject
 * reads, so a value written one way reads back under the same name.
 */
package com.evdaro.ms.smf.account

import android.os.Parcel
import android.os.Parcelable

import com.evdaro.ms.smf.PropertyStore

import org.json.JSONException
import org.json.JSONObject

/**
 * An implementation class for providing information about an account.
 *
 * This is the implementation of the AccountInfo interface.
 */
class AccountInfoImpl private constructor() : PropertyStore(), AccountInfo {

    companion object {

        /**
         * These key names are shared by fromJsonObject and toJSON, so changing one changes both
         * the accepted input and the produced output.
         */
        private const val ZIP_CODE_KEY = "zipCode"
        private const val TOTAL_DUE_KEY = "totalDue"
        private const val ACCOUNT_NUMBER_KEY = "accountNumber"
        private const val BRAND_KEY = "brand"
        private const val STATUS_KEY = "status"
        private const val ACCOUNT_TYPE_KEY = "accountType"
        private const val ACCOUNT_SUBTYPE_KEY = "accountSubtype"
        private const val ACTIVE_SUBSCRIBER_COUNT_KEY = "activeSubscriberCount"
        private const val IS_DELINQUENT_KEY = "isDelinquent"
        private const val BILL_CYCLE_START_DAY_KEY = "billCycleStartDay"
        private const val START_DATE_KEY = "startDate"
        private const val PREFERRED_LANGUAGE_KEY = "preferredLanguage"
        private const val HAS_SPENDING_LIMIT_KEY = "hasSpendingLimit"
        private const val ADMIN_MDN_KEY = "adminMdn"

        /**
         * Exposed as a static field so the Android Parcelable machinery can find it; it rebuilds
         * instances through the private Parcel constructor.
         */
        @JvmField
        val CREATOR: Parcelable.Creator<AccountInfoImpl> = object : Parcelable.Creator<AccountInfoImpl> {

            override fun createFromParcel(parcel: Parcel): AccountInfoImpl = AccountInfoImpl(parcel)

            override fun newArray(size: Int): Array<AccountInfoImpl?> = arrayOfNulls(size)

        }

        /**
         * Returns null for a null input. Otherwise each recognised key is removed from the given
         * object as it is read, so the caller's object is changed and only unrecognised keys are
         * left for parseUndefinedKeys at the end.
         */
        fun fromJsonObject(jsonObject: JSONObject?): AccountInfo? {
            if (jsonObject == null) {
                return null
            }
            return AccountInfoImpl().apply {
                // accountNumber, brand, status, accountType, accountSubtype, startDate and
                // preferredLanguage are required: if a key is absent, remove returns null and the
                // cast to String throws, so the whole parse fails.
                accountNumber = jsonObject.remove(ACCOUNT_NUMBER_KEY) as String
                brand = jsonObject.remove(BRAND_KEY) as String
                status = jsonObject.remove(STATUS_KEY) as String
                accountType = jsonObject.remove(ACCOUNT_TYPE_KEY) as String
                accountSubtype = jsonObject.remove(ACCOUNT_SUBTYPE_KEY) as String
                // Optional number and flag keys keep their defaults when absent, so a missing
                // activeSubscriberCount leaves 0. When present, the value must already be an Int
                // or Boolean, because a string such as "3" makes the cast throw.
                if (jsonObject.has(ACTIVE_SUBSCRIBER_COUNT_KEY)) {
                    activeSubscriberCount = jsonObject.remove(ACTIVE_SUBSCRIBER_COUNT_KEY) as Int
                }
                if (jsonObject.has(IS_DELINQUENT_KEY)) {
                    isDelinquent = jsonObject.remove(IS_DELINQUENT_KEY) as Boolean
                }
                if (jsonObject.has(BILL_CYCLE_START_DAY_KEY)) {
                    billCycleStartDay = jsonObject.remove(BILL_CYCLE_START_DAY_KEY) as Int
                }
                startDate = jsonObject.remove(START_DATE_KEY) as String
                preferredLanguage = jsonObject.remove(PREFERRED_LANGUAGE_KEY) as String
                if (jsonObject.has(HAS_SPENDING_LIMIT_KEY)) {
                    hasSpendingLimit = jsonObject.remove(HAS_SPENDING_LIMIT_KEY) as Boolean
                }
                // These three casts allow null, so an absent key leaves the property null instead
                // of failing.
                adminMdn = jsonObject.remove(ADMIN_MDN_KEY) as String?
                zipCode = jsonObject.remove(ZIP_CODE_KEY) as String?
                totalDue = jsonObject.remove(TOTAL_DUE_KEY) as String?
                parseUndefinedKeys(jsonObject)
            }
        }

    }

    /**
     * These are the values kept when JSON omits a key: empty strings, 0 and false, or null for the
     * four nullable properties.
     */
    override var accountNumber = ""
        private set
    override var brand = ""
        private set
    override var status = ""
        private set
    override var accountType = ""
        private set
    override var accountSubtype = ""
        private set
    override var activeSubscriberCount = 0
        private set
    override var isDelinquent = false
        private set
    override var billCycleStartDay: Int? = null
        private set
    override var startDate = ""
        private set
    override var preferredLanguage = ""
        private set
    override var adminMdn: String? = null
        private set
    override var zipCode: String? = null
        private set
    override var totalDue: String? = null
        private set
    override var hasSpendingLimit = false
        private set

    /**
     * Reads the fields in exactly the order writeToParcel writes them, because a mismatch would
     * shift every later value. A null string read for a non-null field becomes an empty string.
     */
    private constructor(parcel: Parcel) : this() {
        accountNumber = parcel.readString() ?: ""
        brand = parcel.readString() ?: ""
        status = parcel.readString() ?: ""
        accountType = parcel.readString() ?: ""
        accountSubtype = parcel.readString() ?: ""
        activeSubscriberCount = parcel.readInt()
        // Booleans travel as ints, and any non-zero value reads as true.
        isDelinquent = parcel.readInt() != 0
        // writeToParcel stores the day as a nullable value, so a null day stays null after a
        // parcel round trip.
        billCycleStartDay = parcel.readValue(Int::class.java.classLoader) as Int?
        startDate = parcel.readString() ?: ""
        preferredLanguage = parcel.readString() ?: ""
        adminMdn = parcel.readString()
        zipCode = parcel.readString()
        totalDue = parcel.readString()
        hasSpendingLimit = parcel.readInt() != 0
    }

    /**
     * Every write is skipped when dest is null, and the order here must match the Parcel
     * constructor.
     */
    override fun writeToParcel(dest: Parcel?, flags: Int) {
        dest?.writeString(accountNumber)
        dest?.writeString(brand)
        dest?.writeString(status)
        dest?.writeString(accountType)
        dest?.writeString(accountSubtype)
        dest?.writeInt(activeSubscriberCount)
        dest?.writeInt(if (isDelinquent) 1 else 0)
        dest?.writeValue(billCycleStartDay)
        dest?.writeString(startDate)
        dest?.writeString(preferredLanguage)
        dest?.writeString(adminMdn)
        dest?.writeString(zipCode)
        dest?.writeString(totalDue)
        dest?.writeInt(if (hasSpendingLimit) 1 else 0)
    }

    override fun describeContents(): Int = 0

    /**
     * org.json's put removes the key when given null, so a null billCycleStartDay, adminMdn,
     * zipCode or totalDue is left out of the result rather than written as JSON null.
     */
    override fun toJSON(): JSONObject {
        val jsonObject = JSONObject()
        try {
            jsonObject.put(ACCOUNT_NUMBER_KEY, accountNumber)
                    .put(BRAND_KEY, brand)
                    .put(STATUS_KEY, status)
                    .put(ACCOUNT_TYPE_KEY, accountType)
                    .put(ACCOUNT_SUBTYPE_KEY, accountSubtype)
                    .put(ACTIVE_SUBSCRIBER_COUNT_KEY, activeSubscriberCount)
                    .put(IS_DELINQUENT_KEY, isDelinquent)
                    .put(BILL_CYCLE_START_DAY_KEY, billCycleStartDay)
                    .put(START_DATE_KEY, startDate)
                    .put(PREFERRED_LANGUAGE_KEY, preferredLanguage)
                    .put(HAS_SPENDING_LIMIT_KEY, hasSpendingLimit)
                    .put(ADMIN_MDN_KEY, adminMdn)
                    .put(ZIP_CODE_KEY, zipCode)
                    .put(TOTAL_DUE_KEY, totalDue)
        } catch (exc: JSONException) {
        }
        return jsonObject
    }

    /**
     * The string form is the JSON text, so it shows every non-null field.
     */
    override fun toString(): String = toJSON().toString()

}
