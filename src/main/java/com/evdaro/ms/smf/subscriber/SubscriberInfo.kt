package com.evdaro.ms.smf.subscriber

import android.os.Parcelable
import com.evdaro.ms.smf.device.DeviceInfo
import com.evdaro.ms.smf.device.UiccInfo
import org.json.JSONObject

/**
 * This object is retrieved by the Subscriber Info command.
 */
interface SubscriberInfo : Parcelable {
    /**
     * Device information.
     *
     * @see DeviceInfo
     */
    val deviceInfo: DeviceInfo?

    /**
     * UICC information.
     *
     * @see UiccInfo
     */
    val uiccInfo: UiccInfo?

    /**
     * Price plan information.
     * @see PricePlanInfo
     */
    val pricePlanInfo: PricePlanInfo?

    /**
     * Subscriber ID.
     */
    val subscriberId: String?

    /**
     * Mobile Device Number.
     */
    val mdn: String?

    /**
     * Network Access Identifier.
     */
    val nai: String?


    /**
     * Subscriber lifeline subscription expiration date
     */
    val lifelineExpirationDate: String?

    /**
     * The banner brand specific to the account.
     */
    val brand: String?

    /**
     * Indicates whether the account is interrupted.
     */
    val isAccountInterrupted: Boolean
        
    
    val status: String?
    val accountStatus:String?
    val vbsId: String?
    val accountType: String?
    val accountSubtype: String?


    fun toJSON(): JSONObject
    override fun toString(): String

    /**
     * Single-letter subscriber status codes: active, cancelled, reserved and suspended.
     */
    companion object {

        /**
         * Status indicating the account is active.
         */
        const val SUBSCRIBER_STATUS_ACTIVE = "A"

        /**
         * status indicating the account has been cancelled.
         */
        const val SUBSCRIBER_STATUS_CANCELLED = "C"

        /**
         * status indicating the account is reserved.
         */
        const val SUBSCRIBER_STATUS_RESERVED = "R"

        /**
         * status indicating the account has been suspended.
         */
        const val SUBSCRIBER_STATUS_SUSPENDED = "S"
    }
}
