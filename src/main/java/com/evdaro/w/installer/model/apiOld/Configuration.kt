/*
 * Pairs an icon string with its Settings block.
 */
package com.evdaro.w.installer.model.apiOld

data class Configuration(
    val icon: String,
    val settings: Settings
)
