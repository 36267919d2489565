package com.evdaro.w.installer.ui.ott

import io.reactivex.functions.Consumer

/**
 * Consumer for error .
 */
internal class ErrorConsumer<T> : Consumer<T> {

    @Throws(Exception::class)
    override fun accept(t: T) {
        // Anything that is not a Throwable throws ClassCastException here.
        readMessage(t as Throwable)
    }

    // the message is read and discarded
    fun readMessage(e: Throwable) {
        // The error is swallowed. Nothing is logged or rethrown.
        e.message
    }

    /**
     * Typed Any so one instance fits any error consumer.
     */
    internal companion object {

        //single instance as this is stateless
        val instance: ErrorConsumer<Any> = ErrorConsumer()
    }
}
