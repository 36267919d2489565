package com.evdaro.installer.service

import com.evdaro.installer.logging.Logger
import io.reactivex.functions.Function

internal object HasRecordsCheck : Function<Int, Boolean> {
    override fun apply(it: Int): Boolean {
        Logger.logVerbose("AppUsageService", "AU Records available Count: $it")

        // True only for a positive count. Zero or negative means no records to send.
        return it > 0
    }
}
