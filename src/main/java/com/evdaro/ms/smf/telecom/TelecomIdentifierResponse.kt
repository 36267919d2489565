package com.evdaro.ms.smf.telecom

import android.os.Parcelable

import org.json.JSONObject

/**
 * This interface represents telecom identifiers
 *
 * @see TelecomManager.IDENTIFIER_CDMA_MDN
 * @see TelecomManager.IDENTIFIER_CDMA_MSID
 * @see TelecomManager.IDENTIFIER_CDMA_NAI
 * @see TelecomManager.IDENTIFIER_AUTHENTICATION_TOKEN
 * @see TelecomManager.IDENTIFIER_EUIMID
 * @see TelecomManager.IDENTIFIER_ICCID
 * @see TelecomManager.IDENTIFIER_IMEI
 * @see TelecomManager.IDENTIFIER_LTE_IMSI
 * @see TelecomManager.IDENTIFIER_MEID
 * @see TelecomManager.IDENTIFIER_MSISDN*/
interface TelecomIdentifierResponse : Parcelable {
    /**
     * Each identifier is nullable; a null one is left out of toJSON() because JSONObject.put with
     * a null value removes the key.
     */
    val cdmaMdn: String?
    val cdmaMsid: String?
    val cdmaNai: String?
    val authenticationToken: String?
    val euimid: String?
    val iccid: String?
    val imei: String?
    val lteImsi: String?
    val meid: String?
    val msisdn: String?
    val impu : String?
    val impi : String?
    val meidDecimal : String?
    val imeiDecimal : String?
    fun toJSON(): JSONObject

    /**
     * This method returns the JSON string of TelecomIdentifierResponse's properties
     */
    override fun toString(): String
}
