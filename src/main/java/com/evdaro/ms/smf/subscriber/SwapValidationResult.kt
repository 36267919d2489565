package com.evdaro.ms.smf.subscriber

import android.os.Parcelable
import org.json.JSONObject

/**
 * Parcelable lets results travel in an Intent or Bundle. toJSON gives a separate JSON form of the
 * same content.
 */
interface SwapValidationResult : Parcelable {
    fun getValidationStatus(): Boolean
    fun getValidationError(): ValidationError?
    fun getChangedSocs(): List<SocInfo>?
    fun toJSON(): JSONObject
    override fun toString(): String

    interface ValidationError : Parcelable {
        fun getErrorType(): Int
        fun getErrorCode(): Int
        fun getErrorDescription(): String
        fun getErrorName(): String
        /**
         * This returns null, not an empty list, when no incompatible SOCs are reported.
         */
        fun getIncompatibleSocs(): List<String>?
        fun toJSON(): JSONObject
        override fun toString(): String
    }
}
