/*
 * Carries the outcome of a registration, with flowCode defaulting to 0 when it is not given.
 */
package com.evdaro.w.installer.ui.viewiterface

data class IRegisterCompletion(
    val isregistrationSuccessful: Boolean,
    val flowCode: Int = 0
)
