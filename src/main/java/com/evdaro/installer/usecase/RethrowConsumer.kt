package com.evdaro.installer.usecase

import io.reactivex.functions.Consumer

/**
 * Sends the error onward by throwing it instead of handling it here.
 */
object RethrowConsumer : Consumer<Throwable> {

    override fun accept(t: Throwable) {
        throw t
    }
}
