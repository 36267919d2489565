package com.evdaro.ms.smf.subscriber

import android.content.Context
import com.evdaro.ms.smf.oauth.OAuthToken
import java.io.IOException

/**
 * Each operation has two overloads: one uses an existing OAuth token and one uses client
 * credentials. Every method is declared to throw IOException, so callers must handle it.
 */
interface CarrierBillingManager {
    /**
     * Returns the carriers' eligibility for the request.
     *
     * @param token The OAuth token object.
     * @param request The Eligibility request object.
     * @return Eligibility info.
     */
    @Throws(IOException::class)
    fun verifyEligibility(token: OAuthToken, request: EligibilityRequest): EligibilityInfo?

    /**
     * Returns the carriers' eligibility for the request.
     *
     * @param clientId The oauth client ID.
     * @param clientSecret The oauth client secret.
     * @param request The Eligibility request object.
     * @return Eligibility info.
     */
    @Throws(IOException::class)
    fun verifyEligibility(
        clientId: String,
        clientSecret: String,
        request: EligibilityRequest
    ): EligibilityInfo?

    /**
     * Purchases a digital good.
     *
     * @param token The OAuth token object.
     * @param request The purchase request object.
     * @return PurchaseInfo
     */
    @Throws(IOException::class)
    fun purchase(
        token: OAuthToken,
        request: CarrierPurchaseRequest
    ): CarrierPurchaseInfo?

    /**
     * Purchases a digital good.
     *
     * @param clientId The oauth client ID.
     * @param clientSecret The oauth client secret.
     * @param request The purchase request object.
     * @return PurchaseInfo
     */
    @Throws(IOException::class)
    fun purchase(
        clientId: String,
        clientSecret: String,
        request: CarrierPurchaseRequest
    ): CarrierPurchaseInfo?

    /**
     * Refunds a digital good.
     *
     * @param token The OAuth token object.
     * @param request The refund request object.
     * @return RefundInfo
     */
    @Throws(IOException::class)
    fun refund(
        token: OAuthToken,
        request: CarrierRefundRequest
    ): CarrierRefundInfo?

    /**
     * Refunds a digital good.
     *
     * @param clientId The oauth client ID.
     * @param clientSecret The oauth client secret.
     * @param request The refund request object.
     * @return RefundInfo
     */
    @Throws(IOException::class)
    fun refund(
        clientId: String,
        clientSecret: String,
        request: CarrierRefundRequest
    ): CarrierRefundInfo?

    companion object {
        @JvmStatic
        operator fun get(context: Context): CarrierBillingManager {
            return CarrierBillingManagerImpl[context]
        }
    }
}
