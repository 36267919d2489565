/*
 * Describes what SubscriberManager.validateSwap returns: a Parcelable pass/fail status, an
 * optional nested ValidationError with type, code and incompatible SOC names, any changed SOCs,
 * and a JSONObject form of each.
 */
package com.evdaro.ms.smf.subscriber

import android.os.Parcelable
import org.json.JSONObject

interface SwapValidationResult : Parcelable {
    val validationStatus: Boolean
    val validationError: ValidationError?
    val changedSocs: List<SocInfo>?
    fun toJSON(): JSONObject
    override fun toString(): String

    interface ValidationError : Parcelable {
        val errorType: Int
        val errorCode: Int
        val errorDescription: String?
        val errorName: String?
        val incompatibleSocs: List<String>?
        fun toJSON(): JSONObject
        override fun toString(): String
    }
}
