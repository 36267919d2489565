/*
 * Keeps positive IDs and turns zero or negative ones into 1003 for first-launch reports.
 */
package com.evdaro.installer.usecase

import io.reactivex.functions.Function

object FirstLaunchIdMapper : Function<Long, Long> {
    override fun apply(id: Long): Long {
        return toIdOrDefault(id)
    }

    private fun toIdOrDefault(id: Long): Long {
        return if (id <= 0) 1003 else id
    }
}
