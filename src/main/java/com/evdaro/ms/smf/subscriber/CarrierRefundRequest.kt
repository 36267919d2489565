/*
 * Carries the consumer, vendor and transaction id of a carrier refund.
 */
package com.evdaro.ms.smf.subscriber

class CarrierRefundRequest(
    val consumerId : String,
    val vendorInfo : VendorInfo,
    val transactionId : String)
