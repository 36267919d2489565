package com.evdaro.ms.smf.telecom

import android.os.Parcel
import android.os.Parcelable

import org.json.JSONException
import org.json.JSONObject

/**
 * Callers outside the module can only read these fields because the setters are internal. Only
 * module code fills them in before the object is handed out.
 */
internal class TelecomIdentifierResponseImpl : TelecomIdentifierResponse {

    override var cdmaMdn: String? = null
        internal set

    override var cdmaMsid: String? = null
        internal set

    override var cdmaNai: String? = null
        internal set

    override var authenticationToken: String? = null
        internal set

    override var euimid: String? = null
        internal set

    override var iccid: String? = null
        internal set

    override var imei: String? = null
        internal set

    override var lteImsi: String? = null
        internal set

    override var meid: String? = null
        internal set

    override var msisdn: String? = null
        internal set

    override var impu: String? = null
        internal set

    override var impi: String? = null
        internal set

    override var meidDecimal: String? = null
        internal set

    override var imeiDecimal: String? = null
        internal set

    companion object {

        /**
         * JSON key of the [cdmaMdn] member of this object
         */
        private const val KEY_CDMA_MDN = "cdmaMdn"

        /**
         *  JSON key of the [cdmaMsid] member of this object
         */
        private const val KEY_CDMA_MSID = "cdmaMsid"

        /**
         *  JSON key of the [cdmaNai] member of this object
         */
        private const val KEY_CDMA_NAI = "cdmaNai"

        /**
         *  JSON key of the [authenticationToken] member of this object
         */
        private const val KEY_AUTHENTICATION_TOKEN = "authenticationToken"

        /**
         *  JSON key of the [euimid] member of this object
         */
        private const val KEY_EUIMID = "euimid"

        /**
         *  JSON key of the [iccid] member of this object
         */
        private const val KEY_ICCID = "iccid"

        /**
         *  JSON key of the [imei] member of this object
         */
        private const val KEY_IMEI = "imei"

        /**
         *  JSON key of the [lteImsi] member of this object
         */
        private const val KEY_LTE_IMSI = "lteImsi"

        /**
         *  JSON key of the [meid] member of this object
         */
        private const val KEY_MEID = "meid"

        /**
         *  JSON key of the [msisdn] member of this object
         */
        private const val KEY_MSISDN = "msisdn"

        /**
         * These JSON keys have no KDoc. Renaming any key constant changes the field names in
         * toJSON() output for anyone reading that JSON.
         */
        private const val KEY_IMPU = "impu"
        private const val KEY_IMPI = "impi"
        private const val KEY_MEID_DECIMAL = "meidDecimal"
        private const val KEY_IMEI_DECIMAL = "imeiDecimal"

        @JvmField
        val CREATOR: Parcelable.Creator<TelecomIdentifierResponseImpl> = object : Parcelable.Creator<TelecomIdentifierResponseImpl> {
            override fun createFromParcel(parcel: Parcel): TelecomIdentifierResponseImpl = TelecomIdentifierResponseImpl(parcel)
            override fun newArray(size: Int): Array<TelecomIdentifierResponseImpl?> = arrayOfNulls(size)
        }
    }

    constructor()

    /**
     * Reads must follow exactly the order writeToParcel uses: authenticationToken, cdmaMdn,
     * cdmaMsid, cdmaNai, euimid, iccid, imei, lteImsi, meid, msisdn, impu, impi, meidDecimal,
     * imeiDecimal. Parcel strings carry no names. Adding, dropping or moving a field on one side
     * only shifts every later value into the wrong property.
     */
    private constructor(parcel: Parcel) : this() {
        this.authenticationToken = parcel.readString()
        this.cdmaMdn = parcel.readString()
        this.cdmaMsid = parcel.readString()
        this.cdmaNai = parcel.readString()
        this.euimid = parcel.readString()
        this.iccid = parcel.readString()
        this.imei = parcel.readString()
        this.lteImsi = parcel.readString()
        this.meid = parcel.readString()
        this.msisdn = parcel.readString()
        this.impu = parcel.readString()
        this.impi = parcel.readString()
        this.meidDecimal = parcel.readString()
        this.imeiDecimal = parcel.readString()
    }

    /**
     * Only strings are written, with no file descriptors, so no content flags apply.
     */
    override fun describeContents(): Int = 0

    /**
     * A null dest writes nothing. A null property is written as a null string and read back as
     * null.
     */
    override fun writeToParcel(dest: Parcel?, flags: Int) {
        dest?.writeString(this.authenticationToken)
        dest?.writeString(this.cdmaMdn)
        dest?.writeString(this.cdmaMsid)
        dest?.writeString(this.cdmaNai)
        dest?.writeString(this.euimid)
        dest?.writeString(this.iccid)
        dest?.writeString(this.imei)
        dest?.writeString(this.lteImsi)
        dest?.writeString(this.meid)
        dest?.writeString(this.msisdn)
        dest?.writeString(this.impu)
        dest?.writeString(this.impi)
        dest?.writeString(this.meidDecimal)
        dest?.writeString(this.imeiDecimal)
    }

    /**
     * This method returns the JSON string of the identifier responses' properties
     */
    override fun toString(): String {
        return toJSON().toString()
    }

    /**
     * Properties that are null produce no key, so an object with nothing set serializes to {}. A
     * JSONException is swallowed, and whatever was put before it is returned.
     */
    override fun toJSON(): JSONObject {
        val jsonObject = JSONObject()
        try {
            jsonObject.put(KEY_CDMA_MDN, this.cdmaMdn)
            jsonObject.put(KEY_CDMA_MSID, this.cdmaMsid)
            jsonObject.put(KEY_CDMA_NAI, this.cdmaNai)
            jsonObject.put(KEY_AUTHENTICATION_TOKEN, this.authenticationToken)
            jsonObject.put(KEY_EUIMID, this.euimid)
            jsonObject.put(KEY_ICCID, this.iccid)
            jsonObject.put(KEY_IMEI, this.imei)
            jsonObject.put(KEY_LTE_IMSI, this.lteImsi)
            jsonObject.put(KEY_MEID, this.meid)
            jsonObject.put(KEY_MSISDN, this.msisdn)
            jsonObject.put(KEY_IMPU, this.impu)
            jsonObject.put(KEY_IMPI, this.impi)
            jsonObject.put(KEY_MEID_DECIMAL, this.meidDecimal)
            jsonObject.put(KEY_IMEI_DECIMAL, this.imeiDecimal)

        } catch (e: JSONException) {
            //do nothing with it
        }
        return jsonObject
    }
}
