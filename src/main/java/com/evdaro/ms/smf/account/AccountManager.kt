package com.evdaro.ms.smf.account

import android.content.Context

import com.evdaro.ms.smf.oauth.OAuthToken
import com.evdaro.ms.smf.subscriber.SubscriberInfo

import java.io.IOException

/**
 * An interface providing global user account information.
 *
 * {@link AccountManager} can be used to retrieve data relating to
 * the global user account and the subscribers tied to it.
 */
interface AccountManager {

    /**
     * Get a list of all Accounts the user is registered with, if any.
     *
     * @return A List of AccountInfo objects, or an empty List if no accounts are found.
     *
     * @throws <Code>NullPointerException</Code> if <code>token</code> is <code>null</code>
     */
    @Throws(IOException::class)
    fun getAccounts(token: OAuthToken): List<AccountInfo> = getAccounts(token, false)

    /**
     * Get a list of all Accounts the user is registered with, if any.
     *
     * @param useOta  If <code>true</code> and the client API level is at least 6,
     *                the request is flagged to use OTA.
     * @return A List of AccountInfo objects, or an empty List if no accounts
     *         are found.
     *
     * @throws <Code>NullPointerException</Code> if <code>token</code> is <code>null</code>
     */
    @Throws(IOException::class)
    fun getAccounts(token: OAuthToken, useOta: Boolean): List<AccountInfo>

    /**
     * Get a list of subscribers associated with a specific account.
     *
     * @param token  An OAuthToken for SMF API authentication
     * @param ban The BAN (Billing Account Number) associated with the
     *            subscribers the caller wishes information for.
     * @return A List of SubscriberInfo objects, or an empty List if no
     *         subscribers are found
     *
     * @throws <Code>NullPointerException</Code> if any parameter is <code>null</code>
     */
    @Throws(IOException::class)
    fun getAccountSubscribers(token: OAuthToken, ban: String): List<SubscriberInfo> =
            getAccountSubscribers(token, ban, false)

    /**
     * Get a list of subscribers associated with a specific account.
     *
     * @param token  An OAuthToken for SMF API authentication
     * @param ban The BAN (Billing Account Number) associated with the
     *            subscribers the caller wishes information for.
     * @param useOta  If <code>true</code> and the client API level is at least 6,
     *                the request is flagged to use OTA.
     * @return A List of SubscriberInfo objects, or an empty List if no
     *         subscribers are found
     *
     * @throws <Code>NullPointerException</Code> if any parameter is <code>null</code>
     */
    @Throws(IOException::class)
    fun getAccountSubscribers(token: OAuthToken, ban: String, useOta: Boolean = false): List<SubscriberInfo>

    /**
     * Delegates to AccountManagerImpl.get, which returns one shared instance for the process. Only
     * the context passed on the first call is used to build it; later contexts do not change it.
     */
    companion object {
        /**
         * A factory method for instantiating {@link AccountManager} objects.
         *
         * @param context The context used by this {@link AccountManager}
         * @return An instance of {@link AccountManager}
         */
        @JvmStatic
        fun get(context: Context): AccountManager = AccountManagerImpl.get(context)
    }

}
