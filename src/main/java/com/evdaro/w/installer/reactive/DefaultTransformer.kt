package com.evdaro.w.installer.reactive

import io.reactivex.Single
import io.reactivex.SingleSource
import io.reactivex.schedulers.Schedulers

/**
 * Subscribes and unsubscribes upstream on the IO Scheduler.
 *
 * @see Transformer
 */
class DefaultTransformer<T> : Transformer<T>() {
    override fun apply(upstream: Single<T>): SingleSource<T> {
        return upstream
                .subscribeOn(Schedulers.io())
                .unsubscribeOn(Schedulers.io())
    }
}
