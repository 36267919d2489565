/*
 * Makes a Single subscribe on a fresh thread from Schedulers.newThread. Unsubscription is left on
 * whichever scheduler it already uses.
 */
package com.evdaro.w.installer.reactive

import io.reactivex.Single
import io.reactivex.SingleSource
import io.reactivex.schedulers.Schedulers

class NewThreadTransformer<T> : Transformer<T>() {
    override fun apply(upstream: Single<T>): SingleSource<T> {
        return upstream.subscribeOn(Schedulers.newThread());
    }
}
