/*
 * Turns a price-quote JSON object into read-only model objects, carries them across Android
 * Parcels, and writes them back to JSON. The outer quote and its three nested kinds share one
 * pattern. A companion fromJsonObject removes each known key from the JSONObject it is given,
 * which changes the caller's object, and then passes the leftover keys to
 * PropertyStore.parseUndefinedKeys. The quote's parser hands the "pricePoints" entries,
 * "digitalRight" and "product" to the nested parsers. Each parcel constructor must read fields in
 * exactly the order its writeToParcel writes them, and each toJSON returns the partly filled
 * object if a JSONException occurs.
 */
package com.evdaro.ms.smf.subscriber

import android.annotation.SuppressLint
import android.os.Parcel
import android.os.Parcelable
import com.evdaro.ms.smf.PropertyStore
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

@SuppressLint("ParcelCreator")
internal class PriceQuoteImpl private constructor(): PropertyStore(), PriceQuote {

    /**
     * Only fromJsonObject or the parcel constructor assigns these; the private setters keep them
     * read-only for callers, and each stays null when its key is absent.
     */
    override var type: String? = null
        private set
    override var prepaidMonthly: String? = null
        private set
    override var digitalRight: PriceQuote.DigitalRight? = null
        private set
    override var product: PriceQuote.Product? = null
        private set
    override var retrievalToken: String? = null
        private set

    /**
     * Both lists start empty. They are filled only through addPricePoint and addServicePlanId
     * while parsing, or by readList and readStringList when unparcelling.
     */
    override val pricePoints: MutableList<PriceQuote.PricePoint> = mutableListOf()
    override val servicePlanIds: MutableList<String> = mutableListOf()

    companion object {

        // Rebuilds a quote through the private parcel constructor; newArray returns an array of
        // the requested size with every slot null.
        @JvmField
        val CREATOR: Parcelable.Creator<PriceQuoteImpl> = object : Parcelable.Creator<PriceQuoteImpl> {
            override fun createFromParcel(parcel: Parcel): PriceQuoteImpl {
                return PriceQuoteImpl(parcel)
            }

            override fun newArray(size: Int): Array<PriceQuoteImpl?> {
                return arrayOfNulls(size)
            }
        }

        private const val TYPE_KEY = "type"
        private const val PREPAID_MONTHLY_KEY = "prepaidMonthly"
        private const val PRICE_POINTS_KEY = "pricePoints"
        private const val DIGITAL_RIGHT_KEY = "digitalRight"
        private const val PRODUCT_KEY = "product"
        private const val RETRIEVAL_TOKEN_KEY = "retrievalToken"
        private const val SERVICE_PLAN_IDS_KEY = "servicePlanIds"

        // Consumes the given object: every recognized key is removed, so after the call it holds
        // only unrecognized keys. A non-string value under a string key, such as "type": 5, makes
        // the cast throw ClassCastException, and nothing here catches it.
        fun fromJsonObject(quote: JSONObject): PriceQuote {
            val priceQuote = PriceQuoteImpl()

            priceQuote.type = quote.remove(TYPE_KEY) as String?
            priceQuote.prepaidMonthly = quote.remove(PREPAID_MONTHLY_KEY) as String?
            quote.remove(PRICE_POINTS_KEY)?.let { it as JSONArray }?.let {
                for (i in 0 until it.length()) {
                    it.optJSONObject(i)?.let {
                        priceQuote.addPricePoint(PricePointImpl.fromJsonObject(it))
                    }
                }
            }
            // A missing key makes remove return null, and the nested parser then returns null, so
            // the property stays null.
            priceQuote.digitalRight = DigitalRightImpl.fromJsonObject(quote.remove(DIGITAL_RIGHT_KEY) as JSONObject?)
            priceQuote.product = ProductImpl.fromJsonObject(quote.remove(PRODUCT_KEY) as JSONObject?)
            priceQuote.retrievalToken = quote.remove(RETRIEVAL_TOKEN_KEY) as String?
            (quote.remove(SERVICE_PLAN_IDS_KEY) as JSONArray?)?.let {
                for (i in 0 until it.length()) {
                    priceQuote.addServicePlanId(it.optString(i))
                }
            }

            // This call must stay last. Only keys not removed above reach parseUndefinedKeys, and
            // calling it earlier would hand it the known keys as well.
            priceQuote.parseUndefinedKeys(quote)
            return priceQuote
        }
    }

    /**
     * Delegating to this() runs the field initializers first, so the lists filled below are
     * already empty instances.
     */
    private constructor(parcel: Parcel): this() {
        // The read order (type, prepaidMonthly, digitalRight, product, retrievalToken,
        // pricePoints, servicePlanIds) must match writeToParcel; changing one side alone assigns
        // values to the wrong fields.
        type = parcel.readString()
        prepaidMonthly = parcel.readString()
        digitalRight = parcel.readParcelable(PriceQuote.DigitalRight::class.java.classLoader)
        product = parcel.readParcelable(PriceQuote.Product::class.java.classLoader)
        retrievalToken = parcel.readString()

        // readList and readStringList append into the existing lists rather than replacing them.
        parcel.readList(pricePoints, PriceQuote.PricePoint::class.java.classLoader)
        parcel.readStringList(servicePlanIds)
    }

    /**
     * A null dest writes nothing; flags are passed on to the nested parcelables.
     */
    override fun writeToParcel(dest: Parcel?, flags: Int) {
        dest?.writeString(type)
        dest?.writeString(prepaidMonthly)
        dest?.writeParcelable(digitalRight, flags)
        dest?.writeParcelable(product, flags)
        dest?.writeString(retrievalToken)
        dest?.writeList(pricePoints)
        dest?.writeStringList(servicePlanIds)
    }

    /**
     * Null results from PricePointImpl.fromJsonObject are ignored rather than stored.
     */
    private fun addPricePoint(pricePoint: PriceQuote.PricePoint?) {
        pricePoint ?: return
        pricePoints.add(pricePoint)
    }

    /**
     * Null and empty ids are dropped, so the list never holds "".
     */
    private fun addServicePlanId(servicePlanId: String?) {
        if (servicePlanId.isNullOrEmpty()) return
        servicePlanIds.add(servicePlanId)
    }

    /**
     * org.json's put with a null value stores no key, so null properties, including a null product
     * or digitalRight, are absent from the result. Keys kept by parseUndefinedKeys are not written
     * by this method.
     */
    override fun toJSON(): JSONObject {
        val jsonObject = JSONObject()
        try {
            jsonObject.put(TYPE_KEY, type)
            jsonObject.put(PREPAID_MONTHLY_KEY, prepaidMonthly)
            jsonObject.put(RETRIEVAL_TOKEN_KEY, retrievalToken)

            // The key is written only when the list has entries, so an empty list and a missing
            // list produce the same JSON.
            if (servicePlanIds.size > 0) {
                JSONArray().also { jsonArray ->
                    servicePlanIds.forEach {
                        jsonArray.put(it)
                    }
                    if (jsonArray.length() > 0) {
                        jsonObject.put(SERVICE_PLAN_IDS_KEY, jsonArray)
                    }
                }
            }

            jsonObject.put(PRODUCT_KEY, product?.toJSON())
            jsonObject.put(DIGITAL_RIGHT_KEY, digitalRight?.toJSON())

            // Follows the same rule as servicePlanIds: each price point is serialized through its
            // own toJSON, and no key is written for an empty list.
            if (pricePoints.size > 0) {
                JSONArray().also { jsonArray ->
                    pricePoints.forEach {
                        jsonArray.put(it.toJSON())
                    }
                    if (jsonArray.length() > 0) {
                        jsonObject.put(PRICE_POINTS_KEY, jsonArray)
                    }
                }
            }
        }
        catch (e: JSONException) {
            // return whatever was added before the failure
        }

        return jsonObject
    }

    /**
     * The string form is the JSON text, so it changes whenever toJSON does.
     */
    override fun toString(): String {
        return toJSON().toString()
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * Holds five strings parsed from one element of "pricePoints". revenueShareCode has an
     * internal setter, so other code in the module may change it after parsing; the other four are
     * fixed.
     */
    @SuppressLint("ParcelCreator")
    internal class PricePointImpl private constructor(): PropertyStore(), PriceQuote.PricePoint {

        override var licenseId: String? = null
            private set
        override var licenseDuration: String? = null
            private set
        override var licenseType: String? = null
            private set
        override var price: String? = null
            private set
        override var revenueShareCode: String? = null
            internal set

        companion object {
            @JvmField
            val CREATOR: Parcelable.Creator<PricePointImpl> = object : Parcelable.Creator<PricePointImpl> {
                override fun createFromParcel(parcel: Parcel): PricePointImpl {
                    return PricePointImpl(parcel)
                }

                override fun newArray(size: Int): Array<PricePointImpl?> {
                    return arrayOfNulls(size)
                }
            }

            private const val LICENSE_ID_KEY = "licenseId"
            private const val LICENSE_DURATION_KEY = "licenseDuration"
            private const val LICENSE_TYPE_KEY = "licenseType"
            private const val PRICE_KEY = "price"
            private const val REVENUE_SHARE_CODE_KEY = "revenueShareCode"

            /**
             * Null input yields null. Otherwise the five keys are removed from the given object
             * and the remaining keys go to parseUndefinedKeys.
             */
            fun fromJsonObject(jsonObject: JSONObject?): PriceQuote.PricePoint? {
                jsonObject ?: return null;
                val pricePoint = PricePointImpl()

                pricePoint.licenseId = jsonObject.remove(LICENSE_ID_KEY) as String?
                pricePoint.licenseDuration = jsonObject.remove(LICENSE_DURATION_KEY) as String?
                pricePoint.licenseType = jsonObject.remove(LICENSE_TYPE_KEY) as String?
                pricePoint.price = jsonObject.remove(PRICE_KEY) as String?
                pricePoint.revenueShareCode = jsonObject.remove(REVENUE_SHARE_CODE_KEY) as String?

                pricePoint.parseUndefinedKeys(jsonObject)
                return pricePoint
            }
        }

        /**
         * Reads the five strings in the same order writeToParcel writes them.
         */
        private constructor(parcel: Parcel): this() {
            licenseId = parcel.readString()
            licenseDuration = parcel.readString()
            licenseType = parcel.readString()
            price = parcel.readString()
            revenueShareCode = parcel.readString()
        }

        override fun writeToParcel(dest: Parcel?, flags: Int) {
            dest?.writeString(licenseId)
            dest?.writeString(licenseDuration)
            dest?.writeString(licenseType)
            dest?.writeString(price)
            dest?.writeString(revenueShareCode)
        }

        /**
         * put omits null fields, so a price point with only a price becomes {"price": ...}.
         */
        override fun toJSON(): JSONObject {
            val jsonObject = JSONObject()
            try {
                jsonObject.put(LICENSE_ID_KEY, licenseId)
                jsonObject.put(LICENSE_DURATION_KEY, licenseDuration)
                jsonObject.put(LICENSE_TYPE_KEY, licenseType)
                jsonObject.put(PRICE_KEY, price)
                jsonObject.put(REVENUE_SHARE_CODE_KEY, revenueShareCode)
            }
            catch (e: JSONException) {
                // return whatever was added before the failure
            }

            return jsonObject
        }

        override fun toString(): String {
            return toJSON().toString()
        }

        override fun describeContents(): Int {
            return 0
        }
    }

    /**
     * Holds six product strings parsed from the quote's "product" object.
     */
    @SuppressLint("ParcelCreator")
    internal class ProductImpl private constructor(): PropertyStore(), PriceQuote.Product {

        override var id: String? = null
            private set
        override var name: String? = null
            private set
        override var contentType: String? = null
            private set
        override var contentDescription: String? = null
            private set
        override var familyCode: String? = null
            private set
        override var previewUrl: String? = null
            private set

        companion object {
            @JvmField
            val CREATOR: Parcelable.Creator<ProductImpl> = object : Parcelable.Creator<ProductImpl> {
                override fun createFromParcel(parcel: Parcel): ProductImpl {
                    return ProductImpl(parcel)
                }

                override fun newArray(size: Int): Array<ProductImpl?> {
                    return arrayOfNulls(size)
                }
            }

            private const val ID_KEY = "id"
            private const val NAME_KEY = "name"
            private const val CONTENT_TYPE_KEY = "contentType"
            private const val CONTENT_DESCRIPTION_KEY = "contentDescription"
            private const val FAMILY_CODE_KEY = "familyCode"
            private const val PREVIEW_URL_KEY = "previewUrl"

            /**
             * The removal order here differs from the parcel order but has no effect, because each
             * key is removed independently.
             */
            fun fromJsonObject(jsonObject: JSONObject?): PriceQuote.Product? {
                jsonObject ?: return null;
                val product = ProductImpl()

                product.contentDescription = jsonObject.remove(CONTENT_DESCRIPTION_KEY) as String?
                product.contentType = jsonObject.remove(CONTENT_TYPE_KEY) as String?
                product.familyCode = jsonObject.remove(FAMILY_CODE_KEY) as String?
                product.id = jsonObject.remove(ID_KEY) as String?
                product.name = jsonObject.remove(NAME_KEY) as String?
                product.previewUrl = jsonObject.remove(PREVIEW_URL_KEY) as String?

                product.parseUndefinedKeys(jsonObject)
                return product
            }
        }

        /**
         * This order must match writeToParcel: id, name, contentType, contentDescription,
         * familyCode, previewUrl.
         */
        private constructor(parcel: Parcel): this () {
            id = parcel.readString()
            name = parcel.readString()
            contentType = parcel.readString()
            contentDescription = parcel.readString()
            familyCode = parcel.readString()
            previewUrl = parcel.readString()
        }

        override fun writeToParcel(dest: Parcel?, flags: Int) {
            dest?.writeString(id)
            dest?.writeString(name)
            dest?.writeString(contentType)
            dest?.writeString(contentDescription)
            dest?.writeString(familyCode)
            dest?.writeString(previewUrl)
        }

        override fun toJSON(): JSONObject {
            val jsonObject = JSONObject()
            try {
                jsonObject.put(ID_KEY, id)
                jsonObject.put(NAME_KEY, name)
                jsonObject.put(CONTENT_TYPE_KEY, contentType)
                jsonObject.put(CONTENT_DESCRIPTION_KEY, contentDescription)
                jsonObject.put(FAMILY_CODE_KEY, familyCode)
                jsonObject.put(PREVIEW_URL_KEY, previewUrl)
            }
            catch (e: JSONException) {
                // return whatever was added before the failure
            }

            return jsonObject
        }

        override fun toString(): String {
            return toJSON().toString()
        }

        override fun describeContents(): Int {
            return 0
        }
    }

    /**
     * Holds the quote's "digitalRight" object. Unlike the other nested kinds it carries two
     * booleans, which default to false.
     */
    @SuppressLint("ParcelCreator")
    internal class DigitalRightImpl private constructor(): PropertyStore(), PriceQuote.DigitalRight {

        companion object {
            @JvmField
            val CREATOR: Parcelable.Creator<DigitalRightImpl> = object : Parcelable.Creator<DigitalRightImpl> {
                override fun createFromParcel(parcel: Parcel): DigitalRightImpl {
                    return DigitalRightImpl(parcel)
                }

                override fun newArray(size: Int): Array<DigitalRightImpl?> {
                    return arrayOfNulls(size)
                }
            }

            private const val ID_KEY = "id"
            private const val EXPIRATION_DATE_KEY = "expirationDate"
            private const val ACTIVE_KEY = "active"
            private const val MRC_KEY = "mrc"
            private const val PURCHASED_PRICE_KEY = "purchasedPrice"

            fun fromJsonObject(jsonObject: JSONObject?): PriceQuote.DigitalRight? {
                jsonObject ?: return null;
                val digitalRight = DigitalRightImpl()

                // "active" and "mrc" are read as strings and converted with toBoolean, which is
                // true only for "true" in any letter case. "TRUE" gives true, while "yes" or a
                // missing key gives false. A JSON boolean value fails the String cast.
                digitalRight.id = jsonObject.remove(ID_KEY) as String?
                digitalRight.expirationDate = jsonObject.remove(EXPIRATION_DATE_KEY) as String?
                digitalRight.isActive = (jsonObject.remove(ACTIVE_KEY) as String?)?.toBoolean() ?: false
                digitalRight.isMrc = (jsonObject.remove(MRC_KEY) as String?)?.toBoolean() ?: false
                digitalRight.purchasedPrice = jsonObject.remove(PURCHASED_PRICE_KEY) as String?

                digitalRight.parseUndefinedKeys(jsonObject)
                return digitalRight;
            }
        }

        override var id: String? = null
            private set
        override var expirationDate: String? = null
            private set
        override var isActive: Boolean = false
            private set
        override var isMrc: Boolean = false
            private set
        override var purchasedPrice: String? = null
            private set

        /**
         * Booleans travel as ints, and any nonzero value reads back as true.
         */
        private constructor(parcel: Parcel): this() {
            id = parcel.readString()
            expirationDate = parcel.readString()
            isActive = parcel.readInt() != 0
            isMrc = parcel.readInt() != 0
            purchasedPrice = parcel.readString()
        }

        override fun writeToParcel(dest: Parcel?, flags: Int) {
            dest?.writeString(id)
            dest?.writeString(expirationDate)
            // Writes 1 for true and 0 for false, matching the != 0 check in the parcel
            // constructor.
            dest?.writeInt(if (isActive) 1 else 0)
            dest?.writeInt(if (isMrc) 1 else 0)
            dest?.writeString(purchasedPrice)
        }

        override fun toJSON(): JSONObject {
            val jsonObject = JSONObject()
            try {
                jsonObject.put(ID_KEY, id)
                jsonObject.put(EXPIRATION_DATE_KEY, expirationDate)
                // These are written as JSON booleans, not as the strings fromJsonObject reads.
                jsonObject.put(ACTIVE_KEY, isActive)
                jsonObject.put(MRC_KEY, isMrc)
                jsonObject.put(PURCHASED_PRICE_KEY, purchasedPrice)
            }
            catch (e: JSONException) {
                // return whatever was added before the failure
            }
            return jsonObject
        }

        override fun toString(): String {
            return toJSON().toString()
        }

        override fun describeContents(): Int {
            return 0
        }
    }
}
