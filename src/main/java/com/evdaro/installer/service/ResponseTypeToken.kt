/*
 * Captures RegistrationService.ErrorResponse as a Gson TypeToken for deserialization.
 */
package com.evdaro.installer.service

import com.google.gson.reflect.TypeToken

internal class ResponseTypeToken : TypeToken<RegistrationService.ErrorResponse>()
