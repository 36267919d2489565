package com.evdaro.ms.smf.telecom

import android.content.Context

import com.evdaro.ms.smf.oauth.OAuthToken

/**
 * Every query has two forms. One takes client credentials (clientId, clientSecret) and the other
 * takes an OAuthToken the caller already holds. Instances come from get(context).
 */
interface TelecomManager {

    /**
     * Used to get user's Carrier id
     *
     * @param clientId client identifier
     * @param clientSecret client secret
     *
     * @return carrier identifier
     *
     * @see OAuthToken
     */
    @Deprecated(message = "Carrier ID is only supported on OMA devices. Use getGid1 to determine the carrier.")
    fun getCarrierId(clientId: String, clientSecret: String) : String?

    /**
     * Used to get user's Carrier id using an [OAuthToken]
     *
     * @param token OAuth token
     *
     * @return carrier ID
     */
    @Deprecated(message = "Carrier ID is only supported on OMA devices. Use getGid1 to determine the carrier.")
    fun getCarrierId(token: OAuthToken?) : String?

    /**
     * Used to get user's GID1
     *
     * @param clientId client identifier
     * @param clientSecret client secret
     *
     * @return GID1
     *
     * @see OAuthToken
     */
    fun getGid1(clientId: String, clientSecret: String) : String?

    /**
     * Used to get user's GID1 using an [OAuthToken]
     *
     * @return GID1
     */
    fun getGid1(token: OAuthToken?) : String?

    /**
     * Used to get user's GID2
     *
     * @param clientId client identifier
     * @param clientSecret client secret
     *
     * @return GID2
     *
     * @see OAuthToken
     */
    fun getGid2(clientId: String, clientSecret: String) : String?

    /**
     * Used to get user's GID2 using an [OAuthToken]
     * */
    fun getGid2(token: OAuthToken?) : String?

    /**
     * This method is to check user's device has OMA-DM MDM Agent
     */
    fun hasOmadm() : Boolean

    /**
     * This method is to start Handset Feature Access (HFA)
     */
    fun startHfa() : Boolean

    /**
     * The IDENTIFIER_* flags are distinct single bits from 0x1 to 0x2000, so they can be OR-ed
     * into one mask and tested with and. For example, IDENTIFIER_MEID or IDENTIFIER_IMEI gives
     * 0x44. IDENTIFIER_NONE is 0 and sets no bit. A new flag needs the next free bit, 0x4000, or
     * it would overlap an existing one. The LEGACY_*_GID1_PREFIX values are prefixes, so they
     * match the start of a GID1 rather than the whole string. The GID1 constants are upper-case
     * strings, so a GID1 in another case will not equal them.
     */
    companion object {
        /**
         * Flag for no identifier
         */
        const val IDENTIFIER_NONE = 0

        /**
         * Identifier flag for [TelecomIdentifierResponse.cdmaMdn]
         */
        const val IDENTIFIER_CDMA_MDN = 0x1

        /**
         * Identifier flag for [TelecomIdentifierResponse.cdmaMsid]
         */
        const val IDENTIFIER_CDMA_MSID = 0x2

        /**
         * Identifier flag for [TelecomIdentifierResponse.meid]
         */
        const val IDENTIFIER_MEID = 0x4

        /**
         * Identifier flag for [TelecomIdentifierResponse.authenticationToken]
         */
        const val IDENTIFIER_AUTHENTICATION_TOKEN = 0x8

        /**
         * Identifier flag for [TelecomIdentifierResponse.iccid]
         */
        const val IDENTIFIER_ICCID = 0x10

        /**
         * Identifier flag for [TelecomIdentifierResponse.lteImsi]
         */
        const val IDENTIFIER_LTE_IMSI = 0x20

        /**
         * Identifier flag for [TelecomIdentifierResponse.imei]
         */
        const val IDENTIFIER_IMEI = 0x40

        /**
         * Identifier flag for [TelecomIdentifierResponse.msisdn]
         */
        const val IDENTIFIER_MSISDN = 0x80

        /**
         * Identifier flag for [TelecomIdentifierResponse.euimid]
         */
        const val IDENTIFIER_EUIMID = 0x100

        /**
         * Identifier flag for [TelecomIdentifierResponse.cdmaNai]
         */
        const val IDENTIFIER_CDMA_NAI = 0x200

        /**
         * Identifier flag for [TelecomIdentifierResponse.impu]
         */
        const val IDENTIFIER_IMPU = 0x400

        /**
         * Identifier flag for [TelecomIdentifierResponse.impi]
         */
        const val IDENTIFIER_IMPI = 0x800

        /**
         * Identifier flag for [TelecomIdentifierResponse.meidDecimal]
         */
        const val IDENTIFIER_MEID_DECIMAL = 0x1000

        /**
         * Identifier flag for [TelecomIdentifierResponse.imeiDecimal]
         */
        const val IDENTIFIER_IMEI_DECIMAL = 0x2000

        /**
         * Carrier ID
         */
        const val SPRINT_CARRIER_ID = "SPRINT"

        /**
         * Wholesale carrier ID
         */
        const val WHOLESALE_CARRIER_ID = "WHOLESALE"

        /**
         * Prepaid carrier ID
         */
        const val SPRINT_PREPAID_CARRIER_ID = "SPRPRE"

        /**
         * Boost carrier ID
         */
        const val BOOST_CARRIER_ID = "BOOST"

        /**
         * Virgin Mobile carrier ID
         */
        const val VMU_CARRIER_ID = "VIRGIN"

        /**
         * T-Mobile carrier ID
         */
        const val TMOBILE_CARRIER_ID = "TMOBILE"

        /**
         * Assurance carrier ID
         */
        const val ASSURANCE_CARRIER_ID = "823"

        /**
         * T-Mobile GID1
         */
        const val TMOBILE_GID1 = "544D"

        /**
         * Boost retail GID1
         */
        const val BOOST_GID1 = "6230"

        /**
         * Assurance retail GID1
         */
        const val ASSURANCE_GID1 = "1A53"

        /**
         * Legacy GID1 prefix for [SPRINT_CARRIER_ID]
         */
        const val LEGACY_SPRINT_GID1_PREFIX = "000001"

        /**
         * Boost legacy GID1 prefix
         */
        const val LEGACY_BOOST_GID1_PREFIX = "000002"

        /**
         * Virgin Mobile legacy GID1 prefix
         */
        const val LEGACY_VMU_GID1_PREFIX = "000003"

        /**
         * Prepaid legacy GID1 prefix
         */
        const val LEGACY_SPRINT_PREPAID_GID1_PREFIX = "000004"

        /**
         * Assurance legacy GID1 prefix
         */
        const val LEGACY_ASSURANCE_GID1_PREFIX = "000006"

        /**
         * Wholesale GID1 prefix
         */
        const val LEGACY_WHOLESALE_GID1_PREFIX = "A"

        /**
         * This is the companion method that retrieves this interface's implementation
         *
         * @return [TelecomManager]
         */
        @JvmStatic
        operator fun get(context: Context): TelecomManager {
            // This only forwards the context; TelecomManagerImpl.get decides how the instance is
            // created and whether it is reused.
            return TelecomManagerImpl.get(context)
        }
    }


}
