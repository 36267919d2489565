/*
 * Zero-defaulted mutable record with the same properties as Bucket except sum, max, tokens and
 * lastRefill.
 */
package com.evdaro.ms.smf.internal.metrics

class BucketDefault (
    var type: Int = 0,
    var start: Long = 0L,
    var end: Long = 0L,
    var count: Long = 0L,
    var id: Int = 0,
    var maxAmount: Long = 0L,
    var refillTime: Long = 0L,
    var refillAmount: Long = 0L,
)
