/*
 * Pairs a content id with a completion flag that defaults to false.
 */
package com.evdaro.w.installer.model.db

data class getContentStatus(
        val id: Long,
        val isCompleted: Boolean = false
)
