/*
 * Maps a record count to whether any records exist and logs the count; zero or a negative count
 * gives false.
 */
package com.evdaro.installer.service

import com.evdaro.installer.logging.Logger
import io.reactivex.functions.Function

internal object HasRecordsCheck : Function<Int, Boolean> {
    override fun apply(count: Int): Boolean {
        Logger.logVerbose("AppUsageService", "AU Records available Count: $count")

        return count > 0
    }
}
