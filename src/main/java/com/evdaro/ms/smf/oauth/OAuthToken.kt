package com.evdaro.ms.smf.oauth

import android.content.Context
import com.evdaro.ms.smf.SmfContract
import com.evdaro.ms.smf.exceptions.GenericErrorException

/**
 * Holds values for an OAuth Token.
 */
interface OAuthToken {

    /**
     * The access token value
     */
    val tokenKey: String?

    /**
     * The access token hash secret value
     */
    val tokenSecret: String?

    /**
     * The token type, e.g. "bearer", "spws" or "hawk"
     */
    val tokenType: String?

    /**
     * Number of seconds the token is valid since the issuedAt count
     */
    val expiresIn: Long

    /**
     * Time in epoch seconds when this token was issued
     */
    val issuedAt: Long

    /**
     * Hash Algorithm used for SPWS and Hawk token types: "hmac-sha-1", "hmac-sha-256"
     */
    val tokenAlgorithm: String?

    /**
     * The scopes associated with this token
     */
    val scopes: List<String>

    /**
     * The refresh token used to obtain a new access token
     */
    val refreshToken: String?

    /**
     * The grant type (flow) used to obtain this token. (e.g. "authorization_code")
     */
    var grantType: String

    /**
     * Checks whether the token is still valid.
     * @return true if the token has not expired
     */
    val isValid: Boolean

    /**
     * Checks whether the token has a refresh token.
     * @return true if the token contains a refresh token
     */
    fun hasRefreshToken(): Boolean

    /**
     * Checks whether the token has been assigned the specified scope.
     * @param scope the scope to check
     * @return true if the scope has been assigned to this token
     */
    fun hasScope(scope: String): Boolean

    /**
     * Get the token as a JSON string
     * @return JSON string containing the token values
     */
    fun toJsonString(): String?

    override fun equals(other: Any?): Boolean

    /**
     * Implementations must override both; OAuthTokenImpl.equals accepts any OAuthToken, so tokens
     * of different classes can compare equal.
     */
    override fun hashCode(): Int

    companion object {

        /**
         * Helper method to convert a GenericErrorException into an OAuthToken
         * @param exception the exception whose error response may carry a token
         * @return OAuthToken converted from the given exception or null
         */
        @JvmStatic
        fun fromGenericErrorException(context: Context, exception: GenericErrorException?): OAuthToken? {
            // A null exception and a null errorResponse both give null.
            if (exception?.errorResponse == null) {
                return null
            }

            // Only the first error with code 13 is used; if its message is not valid token JSON,
            // the result is null and later errors are not checked.
            for (error in exception.errorResponse.errors) {
                // error code 13 carries the token as JSON in its message
                if (SmfContract.Responses.ErrorResponse.Error.CODE_TOKEN_SAVE_FAILED == error.code) {
                    return OAuthTokenImpl.fromJsonString(context, error.message)
                }
            }

            return null
        }

    }

}
