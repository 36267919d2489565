/*
 * Shared string values for the OAuth flow: grant types, token types, HMAC algorithm names, request
 * and header parameter names, endpoint paths and authorization schemes.
 * OAuthClient.createOAuthHeader matches a token's tokenType against the TOKEN_TYPE values to
 * choose a scheme. It also passes tokenAlgorithm through algorithmToJavaName to get the name that
 * HexUtil.hmacBase64 receives.
 */
package com.evdaro.ms.smf.oauth

/**
 * Collection of constants used by the OAuth system.
 */
object OAuthConstants {

    const val GRANT_TYPE_RESOURCE_OWNER = "password"
    const val GRANT_TYPE_CLIENT_CREDENTIALS = "client_credentials"
    const val GRANT_TYPE_AUTHORIZATION_CODE = "authorization_code"
    const val GRANT_TYPE_REFRESH_TOKEN = "refresh_token"

    /**
     * Matched exactly, including case, in OAuthClient.createOAuthHeader; a type of "Bearer"
     * matches none of these, so that method returns an empty string.
     */
    const val TOKEN_TYPE_BEARER = "bearer"
    const val TOKEN_TYPE_SPWS = "spws"
    const val TOKEN_TYPE_HAWK = "hawk"

    /**
     * Expected values of OAuthToken.tokenAlgorithm; only these two are mapped by
     * algorithmToJavaName.
     */
    const val ALGORITHM_HMAC_SHA256 = "hmac-sha-256"
    const val ALGORITHM_HMAC_SHA1 = "hmac-sha-1"

    const val PARAM_OAUTH_CLIENT_ID = "client_id"
    const val PARAM_OAUTH_CLIENT_SECRET = "client_secret"
    const val PARAM_OAUTH_APPLICATION_ID = "app_identifier"
    const val PARAM_OAUTH_TRACKING_ID = "appvi"
    const val PARAM_OAUTH_BRAND = "brand"
    const val PARAM_OAUTH_RESPONSE_TYPE = "response_type"
    const val PARAM_OAUTH_SCOPE = "scope"
    const val PARAM_OAUTH_TOKEN = "token"
    const val PARAM_OAUTH_CODE = "code"
    const val PARAM_OAUTH_USERNAME = "username"
    const val PARAM_OAUTH_PASSWORD = "password"
    const val PARAM_OAUTH_REFRESH_TOKEN = "refresh_token"
    const val PARAM_OAUTH_REDIRECT_URI = "redirect_uri"
    const val PARAM_OAUTH_GRANT_TYPE = "grant_type"

    const val PARAM_HAWK_ID = "id"
    const val PARAM_HAWK_TIMESTAMP = "ts"
    const val PARAM_HAWK_NONCE = "nonce"
    const val PARAM_HAWK_EXTENSION = "ext"
    const val PARAM_HAWK_SIGNATURE = "mac"

    const val PARAM_SPWS_TOKEN = "token"
    const val PARAM_SPWS_NONCE = "nonce"
    const val PARAM_SPWS_SIGNATURE = "signature"

    const val RESPONSE_TYPE_CODE = "code"

    const val REDIRECT_URI_OOB = "oob"

    const val OAUTH_ENDPOINT_TOKEN = "/oauth2/token"
    const val OAUTH_ENDPOINT_AUTHORIZE = "/oauth2/authorize"
    const val OAUTH_ENDPOINT_REVOKE = "/oauth2/revoke"

    /**
     * Written first in the header value, followed by a space: a bearer token with tokenKey abc
     * gives "Bearer abc".
     */
    const val AUTHORIZATION_SCHEME_BEARER = "Bearer"
    const val AUTHORIZATION_SCHEME_HAWK = "Hawk"
    const val AUTHORIZATION_SCHEME_SPWS = "SPWS2"

    /**
     * Converts the algorithm name into a Java-standard name for the HMAC algorithms.
     *
     * @param algorithm The algorithm name
     * @return A Java standard HMAC algorithm "HmacShaXYZ" or empty string
     */
    @JvmStatic
    fun algorithmToJavaName(algorithm: String?): String {
        // Exact, case-sensitive match: "hmac-sha-256" gives "HmacSHA256", while null,
        // "HMAC-SHA-256" or any other value gives the empty string.
        return when (algorithm) {
            ALGORITHM_HMAC_SHA1 -> "HmacSHA1"
            ALGORITHM_HMAC_SHA256 -> "HmacSHA256"
            else -> ""
        }
    }

}
