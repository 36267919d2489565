package com.evdaro.ms.smf

import android.content.Context

import androidx.annotation.RestrictTo

import com.evdaro.ms.smf.oauth.OAuthToken
import com.evdaro.ms.smf.oauth.OAuthTokenStore

import java.lang.ref.WeakReference

/**
 * Base functionality for remote service access.
 */
@RestrictTo(RestrictTo.Scope.LIBRARY)
abstract class BaseManager(context: Context) {
    /**
     * The context reference object.
     */
    private val contextRef = WeakReference(context.applicationContext)

    /**
     * Both stay null until retrieveToken runs, so refreshToken does nothing and returns null
     * before then.
     */
    private var tokenStore: OAuthTokenStore? = null
    private var oauthServices: OAuthServices? = null

    /**
     * Get client credentials.
     * @param clientId Client id.
     * @param clientSecret Client secret.
     */
    protected fun retrieveToken(clientId: String, clientSecret: String): OAuthToken? {
        // If the context has been collected, both fields become null and this method returns null.
        val context = contextRef.get()
        oauthServices = context?.let {
            OAuthServices(context).setClientId(clientId).setClientSecret(clientSecret)
        }
        tokenStore = context?.let { OAuthTokenStore.get(context) }

        val storedToken = tokenStore?.getAccessTokenForGrant("client_credentials")

        // A missing token and an expired one both lead to a new client-credentials request; only a
        // stored token that is still valid is returned as is.
        return if (storedToken == null) {
            oauthServices?.requestClientCredentialsToken()
        } else if (storedToken.isValid) {
            storedToken
        } else {
            // token is no longer valid and needs to be refreshed
            tokenStore?.removeAccessToken(storedToken)
            oauthServices?.requestClientCredentialsToken()
        }
    }

    /**
     * Refresh stored tokens.
     */
    fun refreshToken(token: OAuthToken): OAuthToken? {
        // Uses the services and store from the last retrieveToken call, so the credentials are the
        // ones last passed there.
        tokenStore?.removeAccessToken(token)
        return oauthServices?.requestClientCredentialsToken()
    }
}
