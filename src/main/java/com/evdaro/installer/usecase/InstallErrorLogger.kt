/*
 * Logs a debug message when app tray installation fails, then rethrows the same error.
 */
package com.evdaro.installer.usecase

import com.evdaro.installer.logging.Logger
import io.reactivex.functions.Consumer

class InstallErrorLogger : Consumer<Throwable> {

    override fun accept(error: Throwable?) {
        Logger.logDebug(AppTrayLogTags.TAG, "Something went wrong during AppTray installation")
        throw error!!
    }
}
