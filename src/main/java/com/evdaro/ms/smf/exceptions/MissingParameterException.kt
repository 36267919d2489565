/*
 * Exception built from an optional error response that extracts the missing-parameter entries,
 * either as their messages or as the single phone-state permission that some device-identifier
 * parameters call for.
 */
package com.evdaro.ms.smf.exceptions

import com.evdaro.ms.smf.SmfContract

class MissingParameterException(val errorResponse: SmfContract.Responses.ErrorResponse?) :
        Exception(errorResponse?.toString()) {

    fun getMissingParameters(): ArrayList<String> {
        val result = ArrayList<String>()

        // A null response or a null error list yields an empty list instead of throwing.
        val errors = errorResponse?.errors ?: return result

        errors.filter { it.code == SmfContract.Responses.ErrorResponse.Error.CODE_REQUEST_MISSING_PARAMETER }
                .mapNotNull { it.message }
                .forEach { result.add(it) }
        return result
    }

    fun getMissingPermissions(): ArrayList<String> {
        val result = ArrayList<String>()

        val permissionState = "android.permission.READ_PHONE_STATE"
        val errors = errorResponse?.errors ?: return result

        errors.filter { it.code == SmfContract.Responses.ErrorResponse.Error.CODE_REQUEST_MISSING_PARAMETER }
                .mapNotNull { it.message }
                .filter { it in arrayOf("imsi", "imei", "msisdn", "iccid", "mdn", "meid", "cdma_nai") }
                .forEach {
                    // Several identifier entries, e.g. imsi and imei, still add the permission
                    // only once.
                    if (permissionState !in result) {
                        result.add(permissionState)
                    }
                }

        return result
    }
}
