/*
 * Error consumer that rethrows the terminal error instead of handling it.
 */
package com.evdaro.installer.usecase

import io.reactivex.functions.Consumer

class ThrowingErrorConsumer : Consumer<Throwable> {

    override fun accept(error: Throwable?) {
        throw error!!
    }
}
