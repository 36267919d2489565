/*
 * Wraps a one-argument Kotlin function as an RxJava Consumer, discarding its result.
 */
package com.evdaro.installer.service

import io.reactivex.functions.Consumer

internal class Function1Consumer(private val function: (Any?) -> Any?) : Consumer<Any?> {

    override fun accept(t: Any?) {
        function(t)
    }
}
