package com.evdaro.ms.smf.oauth

import android.content.Context

/**
 * Stores an application's OAuth tokens.
 */
interface OAuthTokenStore {

    /**
     * Returns the stored OAuthToken for the given scope.
     *
     * @param scope the scope of the token
     * @return OAuthToken that has been stored in the local store
     */
    fun getAccessTokenForScope(scope: String): OAuthToken?

    /**
     * Returns the stored OAuthToken for the given grant type.
     *
     * @param grantType the grant type of the token
     * @return OAuthToken that has been stored in the local store
     */
    fun getAccessTokenForGrant(grantType: String): OAuthToken?

    /**
     * Saves the given OAuthToken in the store.
     * @param token the token to save
     * @return true if the token was saved successfully
     */
    fun saveAccessToken(token: OAuthToken): Boolean

    /**
     * Removes the given token from the store.
     *
     * @param token the token to remove
     * @return true if the token was removed successfully
     */
    fun removeAccessToken(token: OAuthToken): Boolean

    /**
     * get forwards to OAuthTokenStoreImpl.get with the given context on every call.
     * saveAccessToken and removeAccessToken report failure by returning false, which requestToken
     * does not check when auto-saving.
     */
    companion object {

        /**
         * Get the OAuthTokenStore used by the client to store tokens.
         *
         * @param context application Context
         * @return The OAuthTokenStore instance
         *
         * @see OAuthTokenStore
         * @see OAuthTokenStoreImpl
         */
        @JvmStatic
        fun get(context: Context): OAuthTokenStore = OAuthTokenStoreImpl.get(context)

    }

}
