/*
 * Gathers the inputs for an eligibility check. The constructor takes the required values, and
 * optional extras default to null or false.
 */
package com.evdaro.ms.smf.subscriber

class EligibilityRequest(
    val consumerId : String,
    val vendorInfo : VendorInfo,
    val productInfo : ProductInfo,
    val clientType : String,
    val transactionPrice : Double) {

    var taxAmount : Double? = null

    var totalTransactionPrice : Double? = null

    var demoAccountIndicator : Boolean = false

    var subscriptionInfo : SubscriptionInfo? = null
}
