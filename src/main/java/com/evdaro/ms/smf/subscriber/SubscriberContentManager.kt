package com.evdaro.ms.smf.subscriber

import android.content.Context
import com.evdaro.ms.smf.oauth.OAuthToken
import java.io.IOException

/**
 * The purpose of this interface is to provide a public entry point to access subscriber content data including pricing,
 * purchasing, refunding, and canceling subscriptions. This manager interface can be retrieved using the method
 * [SubscriberContentManager.get].
 */
interface SubscriberContentManager {

    /**
     * Cancel Subscription - initiated by a developer client.
     * <p class="note">This method must be called on a separate thread.
     * @param clientId the developer's client ID.
     * @param clientSecret the developer's client secret.
     * @param mso the MSO (multi-system operator) code, a.k.a. the carrier's code, that identifies services and pricing specific to that carrier.
     * @param productId the identifier for the product to be purchased.
     * @return the cancelled subscription's expiration date.
     */
    @Throws(IOException::class)
    fun cancelSubscription(clientId : String, clientSecret : String, mso : String, productId : String): String?

    /**
     * Cancel Subscription - initiated by a developer client.
     * <p class="note">This method must be called on a separate thread.
     * @param token an OAuth token retrieved using the developer's credentials.
     * @param mso the MSO (multi-system operator) code, a.k.a. the carrier's code, that identifies services and pricing specific to that carrier.
     * @param productId the identifier for the product to be purchased.
     * @return the cancelled subscription's expiration date.
     */
    @Throws(IOException::class)
    fun cancelSubscription(token: OAuthToken, mso : String, productId : String): String?

    /**
     * Get Price Quote - initiated by a developer client.
     * <p class="note">This method must be called on a separate thread.
     * @param clientId the developer's client ID.
     * @param clientSecret the developer's client secret.
     * @param mso the MSO (multi-system operator) code, a.k.a. the carrier's code, that identifies services and pricing specific to that carrier.
     * @param productId the identifier for the product to be purchased.
     * @param retrievalToken string provided by the endpoint Catalog Service Token API.
     * @return a [PriceQuote] object.
     */
    @Throws(IOException::class)
    fun getPriceQuote(clientId : String, clientSecret : String, mso : String, productId : String, retrievalToken : String?): PriceQuote?

    /**
     * Get Price Quote - initiated by a developer client.
     * <p class="note">This method must be called on a separate thread.
     * @param token an OAuth token retrieved using the developer's credentials.
     * @param mso the MSO (multi-system operator) code, a.k.a. the carrier's code, that identifies services and pricing specific to that carrier.
     * @param productId the identifier for the product to be purchased.
     * @param retrievalToken string provided by the endpoint Catalog Service Token API.
     * @return a [PriceQuote] object.
     */
    @Throws(IOException::class)
    fun getPriceQuote(token: OAuthToken, mso : String, productId : String, retrievalToken : String?): PriceQuote?

    /**
     * Purchase - initiated by a developer client.
     * <p class="note">This method must be called on a separate thread.
     * @param clientId the developer's client ID.
     * @param clientSecret the developer's client secret.
     * @param mso the MSO (multi-system operator) code, a.k.a. the carrier's code, that identifies services and pricing specific to that carrier.
     * @param info a [PurchaseRequest] object.
     * @return a [PurchaseInfo] object.
     */
    @Throws(IOException::class)
    fun purchase (clientId : String, clientSecret : String, mso : String, info : PurchaseRequest): PurchaseInfo?

    /**
     * Purchase - initiated by a developer client.
     * <p class="note">This method must be called on a separate thread.
     * @param token an OAuth token retrieved using the developer's credentials.
     * @param mso the MSO (multi-system operator) code, a.k.a. the carrier's code, that identifies services and pricing specific to that carrier.
     * @param info a [PurchaseRequest] object.
     * @return a [PurchaseInfo] object.
     */
    @Throws(IOException::class)
    fun purchase (token: OAuthToken, mso : String, info : PurchaseRequest): PurchaseInfo?

    /**
     * Refund - initiated by a developer client.
     * <p class="note">This method must be called on a separate thread.
     * @param clientId the developer's client ID.
     * @param clientSecret the developer's client secret.
     * @param mso the MSO (multi-system operator) code, a.k.a. the carrier's code, that identifies services and pricing specific to that carrier.
     * @param productId the identifier for the product to be purchased.
     * @param refundCode reason code for refund.
     * @param refundDesc reason description.
     * @return a [RefundInfo] object.
     */
    @Throws(IOException::class)
    fun refund(clientId : String, clientSecret : String, mso : String, productId : String, refundCode : String, refundDesc : String): RefundInfo?

    /**
     * Refund - initiated by a developer client.
     * <p class="note">This method must be called on a separate thread.
     * @param token an OAuth token retrieved using the developer's credentials.
     * @param mso the MSO (multi-system operator) code, a.k.a. the carrier's code, that identifies services and pricing specific to that carrier.
     * @param productId the identifier for the product to be purchased.
     * @param refundCode reason code for refund.
     * @param refundDesc reason description.
     * @return a [RefundInfo] object.
     */
    @Throws(IOException::class)
    fun refund(token: OAuthToken, mso : String, productId : String, refundCode : String, refundDesc : String): RefundInfo?

    companion object {

        /**
         * product type for streamable content
         */
        const val CONTENT_TYPE_STREAMABLE = "STREAMABLE"

        /**
         * Constructs a single instance of the [SubscriberContentManager] object.
         */
        @JvmStatic
        fun get(context: Context) : SubscriberContentManager = SubscriberContentManagerImpl.get(context)
    }
}
