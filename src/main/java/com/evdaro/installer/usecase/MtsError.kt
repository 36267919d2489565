/*
 * Mutable data holder pairing a numeric error code with an optional message.
 */
package com.evdaro.installer.usecase

internal data class MtsError(
        var code: Long,
        var message: String? = null)
