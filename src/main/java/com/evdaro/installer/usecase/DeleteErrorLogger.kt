/*
 * Error consumer for sendPendingDeleteReports that only logs the throwable, so a failed query ends
 * that pass.
 */
package com.evdaro.installer.usecase

import com.evdaro.installer.logging.Logger
import io.reactivex.functions.Consumer

object DeleteErrorLogger : Consumer<Throwable> {
    override fun accept(throwable: Throwable?) {
        logError(throwable)
    }

    private fun logError(throwable: Throwable?) {
        Logger.logError(TAG, "checkForDeleteReport:: ${throwable.toString()}")
    }
}
