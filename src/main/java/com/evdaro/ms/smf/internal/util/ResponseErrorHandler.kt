package com.evdaro.ms.smf.internal.util

import com.evdaro.ms.smf.PublicPreferences
import com.evdaro.ms.smf.SmfContract
import com.evdaro.ms.smf.exceptions.GenericErrorException
import com.evdaro.ms.smf.exceptions.MissingParameterException
import com.evdaro.ms.smf.exceptions.RecoverableAuthException
import com.evdaro.ms.smf.exceptions.UnrecoverableAuthException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import org.json.JSONObject

/*
 * Handler for server response errors.
 */
object ResponseErrorHandler {
private const val dateTimePattern = "yyyy-MM-dd HH:mm"

/**
 * Checks the response if it is an error response or not.
 * If it is an error response, it will throw an appropriate exception.
 * If it is not an error response or if the response was null, this method
 * will return without impact.
 *
 * @param json The response to check.
 */
@Throws(
    GenericErrorException::class,
    MissingParameterException::class,
    UnrecoverableAuthException::class,
    RecoverableAuthException::class
)
fun checkErrorResponse(json: JSONObject?) {
    if (json == null)
        return
    if (SmfContract.Responses.ErrorResponse.isErrorResponse(json)) {
        val error = SmfContract.Responses.ErrorResponse.fromJsonObject(json)
        // Also true when parsing gave null, so the exception may wrap null.
        if (error?.errors.isNullOrEmpty())
            throw GenericErrorException(error)
        // Only the first error's code picks the exception type.
        when (error!!.errors[0].code) {
            3 -> throw MissingParameterException(error)
            5 -> throw UnrecoverableAuthException(error)
            6 -> throw RecoverableAuthException(error)
            else -> throw GenericErrorException(error)
        }
    }
}

/**
 * Handles a lockout error. If the response was not the lockout format, this will silently
 * return. If it was, it will cause the storage of the unlock time based on the unlock
 * minutes. If it was a lockout error, it will throw a genericErrorException (with the
 * message replaced by the formatted unlock time).
 *
 * @param json        The response to check.
 * @param preferences The preferences to use for the storage.
 */
@Throws(GenericErrorException::class)
fun handleLockoutError(json: JSONObject?, preferences: PublicPreferences) {
    if (json == null)
        return
    if (SmfContract.Responses.ErrorResponse.isErrorResponse(json)) {
        val response = SmfContract.Responses.ErrorResponse.fromJsonObject(json)
            ?: throw GenericErrorException(null)
        if (response.errors.isNullOrEmpty())
            throw GenericErrorException(response)
        val error = response.errors[0]
        // Only codes 12 and 4200 count as lockout; any other error returns here without throwing.
        if (error.code == 12 || error.code == 4200) {
            // This is a lockout error.
            try {
                if (error.message == null)
                    return
                // A non-numeric message is caught below and returns without storing or throwing.
                var minutes = Integer.parseInt(error.message!!)
                if (minutes == 0)
                    // Zero minutes means a permanent lock, stored as 60 × 24 × 365 × 10 =
                    // 5,256,000 minutes, ignoring leap days.
                    minutes = 60 * 24 * 365 * 10 // 10 years is permalock.
                // 60L makes the multiplication use Long, since the ten-year value is 5,256,000
                // minutes × 60,000 = 315,360,000,000 ms, which would overflow Int.
                val unlocktime = Date(System.currentTimeMillis() + minutes * 60L * 1000)
                preferences.unlockTime = unlocktime
                val simpleDate = SimpleDateFormat(dateTimePattern, Locale.US)
                // The message is replaced before the throw, so the exception carries the unlock
                // time formatted in the default time zone.
                error.message = simpleDate.format(unlocktime)
                simpleDate.format(unlocktime)
            } catch (e: NumberFormatException) {
                return
            }

        } else {
            // It was some other error message, but not lockout.
            return
        }
        // If it was the lockout error, reaching this point means it has now been "translated"
        // and will be thrown for the devapp.
        throw GenericErrorException(response)
    }
}

/**
 * Checks the current set lockout timestamp. If the lockout time has passed, it will remove
 * the lockout from the storage for the application to resume. If not, it will throw it
 * translated for the devapp to view.
 *
 * @param preferences The preferences in use for the storage and retrieval.
 */
@Throws(GenericErrorException::class)
fun checkLockout(preferences: PublicPreferences) {
    // check if lockout.
    val unlocktime = preferences.unlockTime ?: return
    val now = Date()
    // Reaching the unlock time exactly also clears the lockout.
    if (now >= unlocktime) {
        preferences.clearLockout()
    } else {
        val simpleDate = SimpleDateFormat(dateTimePattern, Locale.US)
        val unlockString = simpleDate.format(unlocktime)
        val error = SmfContract.Responses.ErrorResponse()
        // Code 12 with the formatted time matches the shape handleLockoutError throws.
        error.addError(12, unlockString)
        throw GenericErrorException(error)
    }
}
}
