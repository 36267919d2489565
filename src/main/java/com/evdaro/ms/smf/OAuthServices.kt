package com.evdaro.ms.smf

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.os.Bundle
import com.evdaro.ms.smf.SmfContract.Responses.ErrorResponse
import com.evdaro.ms.smf.exceptions.GenericErrorException
import com.evdaro.ms.smf.internal.util.HexUtil
import com.evdaro.ms.smf.internal.util.ResponseErrorHandler
import com.evdaro.ms.smf.internal.util.RateLimiter
import com.evdaro.ms.smf.internal.util.SmfPackageChecker
import com.evdaro.ms.smf.oauth.OAuthToken
import com.evdaro.ms.smf.oauth.OAuthTokenImpl
import com.evdaro.ms.smf.oauth.OAuthTokenStore

/**
 * The methods of this class manage OAuth tokens.
 * Revoke a token, or obtain a new token if one is expired or about to expire.
 *
 * <p>
 * SMF performs an OAuth authorization code flow for access to
 * user scopes, client credentials flow for client scopes,
 * and a resource owner flow for clients that authorize
 * the collection of user credentials.
 *
 * <p>
 * A client ID and client secret must be set before using any of the request
 * or revoke methods, and a reference to an open activity is required to
 * request user approval.
 *
 * <p>
 * Tokens obtained by this object are either automatically managed (saved)
 * using OAuthTokenStore, or the caller assumes the responsibility
 * to manage an unmanaged access token.
 */
class OAuthServices @JvmOverloads constructor(context: Context, managed: Boolean = true) : BaseHelper(context.applicationContext) {

    /** Managed (saved) OAuth tokens if true.  */
    private var managed: Boolean = false

    private var clientId: String? = null
    private var clientSecret: String? = null
    private val sprintServices: SprintServices
    private val context: Context
    private val preferences: PublicPreferences


    init {
        // Only the application context is kept, so this object does not hold on to an Activity
        // passed as the context.
        this.context = context.applicationContext
        this.sprintServices = SprintServices.get(context)
        this.preferences = PublicPreferences.get(context)
        // Overrides the field's false default with the constructor argument, which itself defaults
        // to true.
        this.managed = managed
    }

    /**
     * Requests a new access token using the refresh token of the given OAuth token.
     * If tokens are managed, the new token replaces the old one in the OAuthTokenStore.
     *
     * @param token An OAuth token.
     *
     * @param useOta
     * Specifies whether SMF should request over the radio.
     *
     * Defaults to false.
     *
     * @return An OAuthToken object if request was successful and new token is valid, otherwise null.
     */
    @Throws(GenericErrorException::class)
    @JvmOverloads
    fun refreshAccessToken(token: OAuthToken, useOta: Boolean = false): OAuthToken? {

        if (clientId.isNullOrEmpty() || clientSecret.isNullOrEmpty()) {
            return null
        }

        // OAuth message category
        val msg = mConnector.obtainMessage(1)
        val args = Bundle()
        args.putInt("smf_transaction_id", 0)
        args.putString("smf_oauth_client_id", HexUtil.decrypt(context, clientId))
        args.putString("smf_oauth_client_secret", HexUtil.decrypt(context, clientSecret))
        args.putString("smf_oauth_grant_type", "refresh_token")
        args.putString("smf_oauth_refresh_token", token.refreshToken)
        val currentVersion = sprintServices.clientApiLevel
        // The OTA flag is sent only when the caller asks for it and the client API level is at
        // least 6; otherwise the key is left out entirely.
        if (useOta == true && currentVersion >= 6) {
            args.putBoolean("smf_use_ota", true)
        }
        ResponseErrorHandler.checkLockout(preferences)
        // The rate limiter is consulted at every API level, even though its bucket value is only
        // sent above level 11.
        val bucketAccess = RateLimiter.tryAcquire(context)
        // Version details and the bucket value are only added when the client API level is above
        // 11.
        if (currentVersion > 11) {
            // Falls back to an empty calling-app version name if the package lookup fails for any
            // reason.
            var versionName = ""
            try {
                versionName = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
            } catch (pnfe: Exception) {
                // ignore
            }
            args.putString("smf_sdk_version_name", "6.5.0")
            args.putString("smf_calling_app_version_name", versionName)
            args.putString("smf_bucket_value", bucketAccess.toString())

        }
        msg.data = args

        val response = mConnector.sendRequest(msg)
        if (response == null) {
            return null
        }

        if (ErrorResponse.isErrorResponse(response)) {
            // Handle lockout.
            ResponseErrorHandler.handleLockoutError(response, preferences)
            throw GenericErrorException(ErrorResponse.fromJsonObject(response))
        }

        // We received an access token.
        val newToken = OAuthTokenImpl.fromJsonObject(context, response)
        if (newToken != null) {
            // A refreshed token keeps the grant type of the token it replaces, not
            // "refresh_token".
            newToken.grantType = token.grantType

            if (managed) {
                val store = OAuthTokenStore.get(context)
                // The old token is removed before the new one is saved, so the store holds the new
                // token in its place.
                store.removeAccessToken(token)
                if (!store.saveAccessToken(newToken)) {
                    // Report the failed token storage as a generic error.
                    val json = newToken.toJsonString()
                    throw GenericErrorException(if (json != null) ErrorResponse().addError(ErrorResponse.Error.CODE_TOKEN_SAVE_FAILED, json) else null)
                }
            }
            return newToken
        } else {
            // We did get a response, but something went wrong in handling the access token.
            return null
        }
    }

    /**
     * Start the authorization activity to request user approval.
     * The activity must respond to the result on onActivityResult(). The authorization
     * code must be submitted to the service to request an access token.
     *
     * @param launchPoint The activity on whose behalf the authorization
     * approval information is requested. Must be a valid, open activity.
     *
     * @param requestCode an identifier for the intent to identify the result
     * when the authorization activity returns.
     */
    @Throws(GenericErrorException::class)
    @JvmOverloads
    fun requestAuthorizationCodeApproval(launchPoint: Activity, requestCode: Int, trackingId: String? = null) {
        requestAuthorizationCodeApproval(launchPoint, null, requestCode, trackingId)
    }

    /**
     * Start the authorization activity to request user approval.
     * The activity must respond to the result on onActivityResult(). The authorization
     * code must be submitted to the service to request an access token.
     *
     * The brand is optional and only passed on if it is not empty.
     *
     * @param launchPoint The activity on whose behalf the authorization
     * approval information is requested. Must be a valid, open activity.
     *
     * @param requestCode an identifier for the intent to identify the result
     * when the authorization activity returns.
     *
     * @return true if the (authorize client) activity was started,
     * otherwise false.
     */
    @Throws(GenericErrorException::class)
    fun requestAuthorizationCodeApproval(
        launchPoint: Activity,
        brand: String?,
        requestCode: Int,
        trackingId: String?,
    ): Boolean {

        // Is rate limited?
        try {
            // If either call throws GenericErrorException, no activity is started and false is
            // returned instead of the exception.
            ResponseErrorHandler.checkLockout(preferences)
            RateLimiter.tryAcquire(context)
        }
        catch (gee: GenericErrorException) {
            return false
        }

        val intent = Intent(AUTHORIZE_ACTION)

        // Explicitly set an SMF app package name.
        val smfPackageName = SmfPackageChecker.getSmfPackageName(context)
        // An explicit package makes the intent resolve only within that app. Without an SMF
        // package it falls back to the caller's own package, and if no activity there handles the
        // action, false is returned.
        if (!smfPackageName.isNullOrEmpty()) {
            intent.setPackage(smfPackageName)
        } else {
            intent.setPackage(launchPoint.getPackageName())
        }

        // Only pass in a brand if one is given.
        if (!brand.isNullOrEmpty()) {
            intent.putExtra("smf_oauth_brand", brand)
        }
        intent.putExtra("smf_oauth_client_id", HexUtil.decrypt(context, clientId))
        intent.putExtra("smf_oauth_client_secret", HexUtil.decrypt(context, clientSecret))
        intent.putExtra("smf_oauth_redirect_uri", "oob") // Out of Band redirection.
        intent.putExtra("smf_oauth_response_type", "code") // 3-legged flow. End-point will return authorization code.
        if (!trackingId.isNullOrEmpty()) {
            intent.putExtra("smf_tracking_id", trackingId)
        }

        try {
            launchPoint.startActivityForResult(intent, requestCode)
        } catch (e: ActivityNotFoundException) {
            // SMF does not support the "Authorize Client" intent.
            return false
        }
        return true
    }

    /**
     * Requests a new access token using an authorization code.
     *
     * @param code A string, individually obtained for the user consent,
     * to be exchanged with OAuth provider to obtain the actual access
     * token.
     *
     * @param useOta
     * Used to specify whether you want to use SMF over OTA for the current transaction.
     *
     * @return an OAuthToken object if request was successful and new token is valid, otherwise null
     */
    @JvmOverloads
    fun requestAuthorizationCodeToken(code: String, useOta: Boolean = false): OAuthToken? {
        // Username and password are not sent for this grant.
        return requestToken("authorization_code", code, null, null, useOta)
    }

    /**
     * Requests a new client credentials token.
     *
     * @param useOta
     * Used to specify whether you want to use SMF over OTA for the current transaction.
     *
     * @return an OAuthToken object if request was successful and new token is valid, otherwise null
     */
    @JvmOverloads
    fun requestClientCredentialsToken(useOta: Boolean = false): OAuthToken? {
        // No code, username or password is sent for this grant.
        return requestToken("client_credentials", null, null, null, useOta)
    }

    /**
     * Requests a new resource owner credentials token.
     *
     * @param username The resource owner's name.
     * @param password The resource owner's password.
     *
     * @param useOta
     * Used to specify whether you want to use SMF over OTA for the current transaction.
     *
     * @return an OAuthToken object if request was successful and new token is valid, otherwise null
     */
    @JvmOverloads
    fun requestResourceOwnerToken(username: String, password: String, useOta: Boolean = false): OAuthToken? {
        // No authorization code is sent for this grant.
        return requestToken("password", null, username, password, useOta)
    }

    /**
     * Revoke an OAuth token associated with the clientId and clientSecret.
     *
     * @param token The OAuth token to revoke.
     *
     * @param useOta
     * Used to specify whether you want to use SMF over OTA for the current transaction.
     *
     * @return Returns true if the token is revoked successfully
     */
    @Throws(GenericErrorException::class)
    @JvmOverloads
    fun revokeAccessToken(token: OAuthToken, useOta: Boolean = false): Boolean {

        // Credentials are checked in their stored, encoded form. If either is unset or empty,
        // false is returned without a request.
        if (clientId.isNullOrEmpty() || clientSecret.isNullOrEmpty()) {
            return false
        }

        // OAuth message category
        val msg = mConnector.obtainMessage(1)

        val args = Bundle()
        // Revocation uses transaction id 1; token requests and refreshes use 0.
        args.putInt("smf_transaction_id", 1)
        args.putString("smf_oauth_client_id", HexUtil.decrypt(context, clientId))
        args.putString("smf_oauth_client_secret", HexUtil.decrypt(context, clientSecret))
        // The whole token is sent as JSON, not just its access or refresh value.
        args.putString("smf_oauth_token", token.toJsonString())
        val currentVersion = sprintServices.clientApiLevel
        if (useOta == true && currentVersion >= 6) {
            args.putBoolean("smf_use_ota", true)
        }
        ResponseErrorHandler.checkLockout(preferences)
        val bucketAccess = RateLimiter.tryAcquire(context)
        if (currentVersion > 11) {
            var versionName = ""
            try {
                versionName = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
            } catch (pnfe: Exception) {
                // ignore
            }
            args.putString("smf_sdk_version_name", "6.5.0")
            args.putString("smf_calling_app_version_name", versionName)
            args.putString("smf_bucket_value", bucketAccess.toString())

        }
        msg.data = args

        // A null response returns false and leaves the token store unchanged.
        val response = mConnector.sendRequest(msg) ?: return false

        if (ErrorResponse.isErrorResponse(response)) {
            // Handle lockout.
            ResponseErrorHandler.handleLockoutError(response, preferences)
            throw GenericErrorException(ErrorResponse.fromJsonObject(response))
        }

        // On successful revocation, remove the token from the OAuthTokenStore
        if (managed) {
            val oats = OAuthTokenStore.get(context)
            oats.removeAccessToken(token)
        }

        return true
    }

    /**
     * @param clientId The client identifier, stored in encoded form.
     *
     * @return an OAuthServices instance with a new client ID
     */
    fun setClientId(clientId: String): OAuthServices {
        // Only the encoded value is kept in the field; it is decoded again for each request.
        this.clientId = HexUtil.encrypt(context, clientId)
        return this
    }

    /**
     * @param clientSecret The client secret, stored in encoded form.
     *
     * @return an OAuthServices instance with a new client secret.
     */
    fun setClientSecret(clientSecret: String): OAuthServices {
        this.clientSecret = HexUtil.encrypt(context, clientSecret)
        return this
    }

    private fun requestToken(
        grantType: String,
        code: String?,
        username: String?,
        password: String?,
        useOta: Boolean,
    ): OAuthToken? {


        // Returns null rather than throwing when the client credentials have not been set.
        if (clientId.isNullOrEmpty() || clientSecret.isNullOrEmpty()) {
            return null
        }

        // OAuth message category
        val msg = mConnector.obtainMessage(1)
        val args = Bundle()
        args.putInt("smf_transaction_id", 0)
        args.putString("smf_oauth_client_id", HexUtil.decrypt(context, clientId))
        args.putString("smf_oauth_client_secret", HexUtil.decrypt(context, clientSecret))
        args.putString("smf_oauth_grant_type", grantType)
        // Optional fields that are null or empty are left out of the bundle rather than sent as
        // empty strings.
        if (!code.isNullOrEmpty()) {
            args.putString("smf_oauth_code", code)
        }
        if (!username.isNullOrEmpty()) {
            args.putString("smf_oauth_username", username)
        }
        if (!password.isNullOrEmpty()) {
            args.putString("smf_oauth_password", password)
        }

        val currentVersion = sprintServices.clientApiLevel
        if (useOta == true && currentVersion >= 6) {
            args.putBoolean("smf_use_ota", true)
        }

        ResponseErrorHandler.checkLockout(preferences)
        val bucketAccess = RateLimiter.tryAcquire(context)
        if (currentVersion > 11) {
            var versionName = ""
            try {
                versionName = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
            } catch (pnfe: Exception) {
                // ignore
            }
            args.putString("smf_sdk_version_name", "6.5.0")
            args.putString("smf_calling_app_version_name", versionName)
            args.putString("smf_bucket_value", bucketAccess.toString())

        }
        msg.data = args

        val response = mConnector.sendRequest(msg)

        if (response == null) {
            return null
        }

        if (ErrorResponse.isErrorResponse(response)) {
            // Handle lockout.
            ResponseErrorHandler.handleLockoutError(response, preferences)
            throw GenericErrorException(ErrorResponse.fromJsonObject(response))
        }

        // We received an access token.
        val newToken = OAuthTokenImpl.fromJsonObject(context, response)
        if (newToken != null) {
            // The grant type is set from the requested grant, since the caller passes it rather
            // than the response.
            newToken.grantType = grantType

            if (managed) {
                val oats = OAuthTokenStore.get(context)
                val result = oats.saveAccessToken(newToken)
                // A failed save is reported as an error even though a valid token was received,
                // and the token is not returned.
                if (!result) {
                    // Report the failed token storage as a generic error.
                    val json = newToken.toJsonString()
                    var errorResponse: ErrorResponse? = null
                    // If the token cannot be turned into JSON, the exception carries a null
                    // ErrorResponse.
                    if (json != null) {
                        errorResponse = ErrorResponse().addError(ErrorResponse.Error.CODE_TOKEN_SAVE_FAILED, json)
                    }
                    throw GenericErrorException(errorResponse)
                }
            }
            return newToken
        } else {
            // We did get a response, but something went wrong in handling the access token.
            return null
        }
    }

    companion object {

        private const val AUTHORIZE_ACTION = "com.evdaro.ms.smf.action.AUTHORIZE_CLIENT"

        const val ACTIVITY_AUTHORIZE_SUCCESS = 100
        const val ACTIVITY_AUTHORIZE_UNKNOWN_ERROR = 101
        const val ACTIVITY_AUTHORIZE_MISSING_PARAMETERS = 102
        const val ACTIVITY_AUTHORIZE_DENIED = 103
        const val ACTIVITY_AUTHORIZE_CONNECTIVITY_ISSUE = 104
    }
}
