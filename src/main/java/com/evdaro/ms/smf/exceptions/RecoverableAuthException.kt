/*
 * Exception holding an optional error response, whose string form becomes the message.
 */
package com.evdaro.ms.smf.exceptions

import com.evdaro.ms.smf.SmfContract

class RecoverableAuthException(val errorResponse: SmfContract.Responses.ErrorResponse?) : Exception(errorResponse?.toString())
