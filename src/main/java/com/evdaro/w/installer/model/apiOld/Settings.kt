/*
 * Wraps the list of Parameter entries that a Configuration carries.
 */
package com.evdaro.w.installer.model.apiOld

import com.evdaro.w.installer.model.db.Parameter

data class Settings(
    val parameters: List<Parameter>
)
