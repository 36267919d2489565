/*
 * Serves as the global RxJava error handler installed by BaseService. It logs undeliverable
 * exceptions with their cause.
 */
package com.evdaro.installer.service

import com.evdaro.installer.logging.Logger
import io.reactivex.exceptions.UndeliverableException
import io.reactivex.functions.Consumer

internal object UndeliverableErrorHandler : Consumer<Any> {

    override fun accept(t: Any) {
        // The cast assumes RxJava passes a Throwable; any other value throws ClassCastException.
        handleUndeliverable(t as Throwable)
    }

    fun handleUndeliverable(error: Throwable) {
        error.cause

        // Errors of other types are dropped without logging.
        if (error is UndeliverableException) {
            val preExceptionCause: Throwable? = error.cause
            Logger.logError("MCM-Exception", "Undeliverable exception received, not sure what to do\n$error", preExceptionCause, true)
        }
    }
}
