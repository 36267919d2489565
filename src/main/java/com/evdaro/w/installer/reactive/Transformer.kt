package com.evdaro.w.installer.reactive

import io.reactivex.SingleTransformer

/**
 * Base transformer for [io.reactivex.Single] streams that keeps the item type.
 */
abstract class Transformer<T> : SingleTransformer<T, T>
