package com.evdaro.ms.smf.oauth

import android.content.Context
import android.util.Base64
import com.evdaro.ms.smf.internal.http.HttpRequest
import com.evdaro.ms.smf.internal.util.HexUtil
import com.evdaro.ms.smf.internal.util.Logger
import java.security.SecureRandom
import java.util.Date
import org.json.JSONException
import org.json.JSONObject

/**
 * Client for accessing OAuth operations.
 */
class OAuthClient {

    private lateinit var context: Context
    private lateinit var baseUrl: String
    private var clientId: String? = null
    private var clientSecret: String? = null
    private var tokenStore: OAuthTokenStore? = null
    private var autoSaveTokens = false

    /**
     * Call the OAuth token server with the given request data.
     *
     * @param requestBody the request body
     * @param grantType the grant type to set to the resulting token
     * @return the token from the server or null
     */
    private fun requestToken(requestBody: String, grantType: String): OAuthToken? {
        // The body is sent as given, so callers must pass it already form-urlencoded to match the
        // Content-Type header.
        val request = HttpRequest(context, "${baseUrl}/token")
        request.addHeader("Content-Type", "application/x-www-form-urlencoded")
        request.addHeader("x-spr-date", HttpRequest.getDateFormat().format(Date()))
        request.httpMethod = "POST"
        request.setBody(requestBody)

        // A missing response, an unsuccessful status and a parse failure below all give null, so
        // callers cannot tell them apart.
        val response = request.execute() ?: return null

        if (!response.isSuccessful) {
            return null
        }

        try {
            // A missing body becomes "", which JSONObject rejects with a JSONException; the catch
            // below turns that into null.
            val responseBody = JSONObject(response.body ?: "")
            // An empty access_token or token_type makes the setters throw
            // IllegalArgumentException, which this catch does not handle.
            val token = OAuthTokenImpl.fromJsonObject(context, responseBody) ?: return null
            // Overwrites whatever grant_type the server sent, and is set before saving so the
            // stored copy carries it.
            token.grantType = grantType
            if (autoSaveTokens) {
                // The save runs only with autoSaveTokens on and a store set; its Boolean result is
                // ignored.
                tokenStore?.saveAccessToken(token)
            }
            return token
        } catch (e: JSONException) {
            Logger.e(TAG, e)
            return null
        }

    }

    companion object {

        private val TAG = "SMF_" + OAuthClient::class.java.simpleName
        private const val NEWLINE = "\n"

        /**
         * Helper method to create the OAuth authentication header from an OAuthToken object.
         *
         * @param token An OAuthToken object to be used to create the header
         * @return The authentication header string
         */
        @JvmStatic
        fun createOAuthHeaderForBearer(token: OAuthToken): String? {
            // Non-bearer types give null here rather than throwing, because no request is passed.
            return if (OAuthConstants.TOKEN_TYPE_BEARER == token.tokenType) {
                createOAuthHeader(token, null)
            } else {
                null
            }
        }

        /**
         * Helper method to create the OAuth authorization header from an OAuthToken object.
         *
         * @param token An OAuthToken object to be used to create the header
         * @param request the HTTP request to sign, required for SPWS and Hawk tokens
         * @return The authentication header string
         */
        @JvmStatic
        fun createOAuthHeader(token: OAuthToken, request: HttpRequest?): String? {
            // A null or unknown tokenType matches no branch and yields an empty string, not null.
            val header = StringBuilder()

            when (token.tokenType) {
                OAuthConstants.TOKEN_TYPE_BEARER -> header.append(OAuthConstants.AUTHORIZATION_SCHEME_BEARER).append(" ").append(token.tokenKey)
                OAuthConstants.TOKEN_TYPE_SPWS -> {
                    if (request == null) {
                        throw IllegalArgumentException("Information about the HTTP Request is required")
                    }
                    val tokenSecret = token.tokenSecret

                    if (tokenSecret.isNullOrEmpty()) {
                        return null
                    }

                    // SPWS signs a hash of the request with the token secret, using the HMAC named
                    // by tokenAlgorithm.
                    val baseString = HexUtil.buildStringToSign(request)
                    var signature: String? = null
                    token.tokenSecret?.let { tokenSecret ->
                        signature = HexUtil.hmacBase64(OAuthConstants.algorithmToJavaName(token.tokenAlgorithm), tokenSecret, baseString)
                    }
                    if (signature.isNullOrEmpty()) {
                        return null
                    }

                    header.append("${OAuthConstants.AUTHORIZATION_SCHEME_SPWS} ")
                            .append("token=")
                            .append(token.tokenKey)
                            .append(",")
                            .append("signature=")
                            .append(signature)
                }
                OAuthConstants.TOKEN_TYPE_HAWK -> {
                    if (request == null) {
                        throw IllegalArgumentException("Information about the HTTP Request is required")
                    }
                    val tokenSecret = token.tokenSecret

                    if (tokenSecret.isNullOrEmpty()) {
                        return null
                    }

                    // Milliseconds as decimal text; the same value goes into the signed string and
                    // the ts field, so both must come from this one read.
                    val timestamp = System.currentTimeMillis().toString()
                    // 16 random bytes encode to 24 Base64 characters; NO_WRAP keeps line breaks
                    // out of the header value.
                    val byteArray = ByteArray(16).apply { SecureRandom().nextBytes(this) }
                    val nonce = Base64.encodeToString(byteArray, Base64.NO_WRAP)

                    // Normalized request string that gets signed for the mac
                    var baseString = timestamp + NEWLINE
                    baseString += nonce + NEWLINE
                    baseString += request.httpMethod + NEWLINE
                    baseString += request.pathAndQuery + NEWLINE
                    baseString += request.host + NEWLINE
                    baseString += request.port.toString() + NEWLINE
                    // The field order and these two trailing empty lines are part of what is
                    // signed; the server must rebuild the identical string, so any change alters
                    // the mac.
                    baseString += NEWLINE
                    baseString += NEWLINE

                    var signature: String? = null
                    token.tokenSecret?.let { tokenSecret ->
                        signature = HexUtil.hmacBase64(OAuthConstants.algorithmToJavaName(token.tokenAlgorithm), tokenSecret, baseString)
                    }

                    header.append("${OAuthConstants.AUTHORIZATION_SCHEME_HAWK} ")
                            .append("id=")
                            .append(token.tokenKey)
                            .append(",")
                            .append("ts=")
                            .append(timestamp)
                            .append(",")
                            .append("nonce=")
                            .append(nonce)
                            .append(",")
                            .append("mac=")
                            .append(signature)
                }
            }

            return header.toString()
        }

    }

}
