/*
 * Wraps an already-received Payload in a Single that emits it at once, for operators expecting a
 * Function returning Single.
 */
package com.evdaro.installer.service

import com.evdaro.w.installer.model.api.Payload
import io.reactivex.Single
import io.reactivex.functions.Function

internal object PayloadToSingleMapper : Function<Payload, Single<Payload>> {
    @Throws(Exception::class)
    override fun apply(response: Payload): Single<Payload> {
        return toSingle(response)
    }

    fun toSingle(response: Payload): Single<Payload> {
        return Single.just(response)
    }
}
