/*
 * Plain mutable record with no logic of its own; every property defaults to zero, so calling
 * Bucket() builds an all-zero instance.
 */
package com.evdaro.ms.smf.internal.metrics

class Bucket (
    var type : Int = 0,
    var start : Long = 0L,
    var end : Long = 0L,
    var count : Long = 0L,
    var sum : Long = 0L,
    var max : Long = 0L,
    var id : Int = 0,
    var maxAmount : Long = 0L,
    var refillTime : Long = 0L,
    var refillAmount : Long = 0L,
    var tokens : Long = 0L,
    var lastRefill : Long = 0L,
)
