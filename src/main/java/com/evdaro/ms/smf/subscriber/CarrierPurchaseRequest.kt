/*
 * Input for a carrier purchase, with required fields in the constructor and optional groups set
 * afterwards.
 */
package com.evdaro.ms.smf.subscriber

class CarrierPurchaseRequest(
        val consumerId: String,
        val vendorInfo: VendorInfo,
        val productInfo: ProductInfo,
        val clientType: String,
        val requestId: String,
        val sessionId: String,
        val transactionPrice: Double) {

    /**
     * While these stay null, the matching keys are left out of the payload.
     */
    var taxAmount: Double? = null
    var totalTransactionPrice: Double? = null
    var demoAccountIndicator: Boolean = false
    var subscriptionInfo: SubscriptionInfo? = null
    var purchaseAuthInfo: PurchaseAuthInfo? = null

}
