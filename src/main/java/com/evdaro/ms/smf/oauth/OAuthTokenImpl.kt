/*
 * Builds a token from the server's JSON response and turns it back into the same JSON shape.
 * fromJsonObject is the only code that fills the fields with private setters. fromJsonString and
 * fromGenericErrorException parse text and hand off to it, and toJsonObject writes the same keys
 * it reads. The secret is held only as HexUtil.encrypt output and is decrypted with the
 * application context on every read of tokenSecret.
 */
package com.evdaro.ms.smf.oauth

import android.content.Context
import com.evdaro.ms.smf.SmfContract
import com.evdaro.ms.smf.exceptions.GenericErrorException
import com.evdaro.ms.smf.internal.util.HexUtil
import com.evdaro.ms.smf.internal.util.Logger
import org.json.JSONException
import org.json.JSONObject

/**
 * Holds values for an OAuth Token.
 */
class OAuthTokenImpl
/**
 * Private constructor used in the creation from a JSONObject.
 */
private constructor(context: Context) : OAuthToken {

    // Rejects null and empty values with IllegalArgumentException, so every token returned by
    // fromJsonObject has a non-empty key.
    override var tokenKey: String? = null
        private set(value) {
            if (value.isNullOrEmpty()) {
                throw IllegalArgumentException("Token key cannot be empty")
            }
            field = value
        }

    private var encryptedSecret: String? = null
    private var encrypted = false

    // Decrypts encryptedSecret on each read; nothing is cached.
    override val tokenSecret: String?
        get() = HexUtil.decrypt(context, encryptedSecret)

    override var tokenType: String? = null
        private set(value) {
            if (value.isNullOrEmpty()) {
                throw IllegalArgumentException("Token type cannot be empty")
            }
            field = value
        }

    override var expiresIn: Long = 0
        private set
    override var issuedAt: Long = 0
        private set
    override var tokenAlgorithm: String? = null
        private set
    override var scopes: List<String> = emptyList()
        private set
    override var refreshToken: String? = null
        private set
    override var grantType: String = ""

    private val context: Context = context.applicationContext

    private fun setTokenSecret(secret: String?) {
        encryptedSecret = HexUtil.encrypt(context, secret)
    }

    // Compares the current time in whole seconds with issuedAt + expiresIn: with issuedAt 1000 and
    // expiresIn 3600, the token is valid while now is below 4600.
    override val isValid: Boolean
        get() = System.currentTimeMillis() / 1000 < issuedAt + expiresIn

    // fromJsonObject stores an empty string when refresh_token is missing, and that counts here as
    // having none.
    override fun hasRefreshToken() = !refreshToken.isNullOrEmpty()

    override fun hasScope(scope: String) = scopes.contains(scope)

    override fun toJsonString() = OAuthTokenImpl.toJsonObject(this)?.toString()

    // Accepts any OAuthToken implementation; scopes compare as ordered lists, so the same scopes
    // in another order are unequal.
    override fun equals(other: Any?): Boolean {
        if (other == null) return false
        if (other !is OAuthToken) return false
        return (
                issuedAt == other.issuedAt &&
                scopes == other.scopes &&
                expiresIn == other.expiresIn &&
                grantType == other.grantType &&
                refreshToken == other.refreshToken &&
                tokenAlgorithm == other.tokenAlgorithm &&
                tokenType == other.tokenType &&
                tokenKey == other.tokenKey
        )
    }

    override fun hashCode(): Int {
        var result = context.hashCode()
        result = 31 * result + issuedAt.hashCode()
        result = 31 * result + scopes.hashCode()
        result = 31 * result + expiresIn.hashCode()
        result = 31 * result + grantType.hashCode()
        result = 31 * result + (refreshToken?.hashCode() ?: 0)
        result = 31 * result + (tokenAlgorithm?.hashCode() ?: 0)
        result = 31 * result + (tokenKey?.hashCode() ?: 0)
        result = 31 * result + (tokenType?.hashCode() ?: 0)
        return result
    }

    companion object {

        private val TAG = "SMF_" + OAuthTokenImpl::class.java.simpleName

        private const val KEY_EXPIRES_IN = "expires_in"
        private const val KEY_ISSUED_AT = "issued_at"
        private const val KEY_ALGORITHM = "algorithm"
        private const val KEY_SECRET = "secret"
        private const val KEY_SCOPE = "scope"
        private const val KEY_REFRESH_TOKEN = "refresh_token"
        private const val KEY_GRANT_TYPE = "grant_type"
        private const val KEY_ACCESS_TOKEN = "access_token"
        private const val KEY_TOKEN_TYPE = "token_type"

        /**
         * Helper method to convert a JSONObject into an OAuthToken instance.
         *
         * @param context a Context object used for encryption
         * @param jsonObject a JSONObject created from a token
         * @return OAuthToken or null if not valid
         */
        @JvmStatic
        fun fromJsonObject(context: Context, jsonObject: JSONObject?): OAuthToken? {
            if (jsonObject == null) {
                return null
            }

            return try {
                val oAuthToken = OAuthTokenImpl(context.applicationContext)
                // getLong here, and getString for access_token and token_type, throw JSONException
                // when the key is missing, so the result is null; the other keys fall back to
                // defaults.
                oAuthToken.expiresIn = jsonObject.getLong(KEY_EXPIRES_IN)
                oAuthToken.grantType = jsonObject.optString(KEY_GRANT_TYPE, "")
                // A missing issued_at is taken as the parse time in epoch seconds, so isValid
                // counts expiresIn from then.
                oAuthToken.issuedAt = jsonObject.optLong(KEY_ISSUED_AT, System.currentTimeMillis() / 1000)
                oAuthToken.tokenAlgorithm = jsonObject.optString(KEY_ALGORITHM, "")
                // An empty access_token or token_type passes getString but makes the setter throw
                // IllegalArgumentException, which this catch does not handle; fromJsonString
                // catches any Exception and returns null instead.
                oAuthToken.tokenKey = jsonObject.getString(KEY_ACCESS_TOKEN)
                oAuthToken.setTokenSecret(jsonObject.optString(KEY_SECRET, ""))
                oAuthToken.tokenType = jsonObject.getString(KEY_TOKEN_TYPE)
                oAuthToken.refreshToken = jsonObject.optString(KEY_REFRESH_TOKEN, "")

                val scopes = jsonObject.optString(KEY_SCOPE)
                if (!scopes.isNullOrEmpty()) {
                    // Splits on single spaces and drops only trailing empty parts: "read write "
                    // gives [read, write], but "read  write" keeps an empty middle entry. A
                    // missing or empty scope leaves the empty list.
                    oAuthToken.scopes = scopes.split(" ").dropLastWhile { it.isEmpty() }
                }

                oAuthToken
            } catch (e: JSONException) {
                Logger.e(TAG, e)
                null
            }

        }

        /**
         * Helper method to convert a JSON string into an OAuthToken instance.
         *
         * @param context a Context object used for encryption
         * @param jsonToken a string version of a JSONObject
         * @return OAuthToken or null if not valid
         */
        @JvmStatic
        fun fromJsonString(context: Context, jsonToken: String?): OAuthToken? {
            // Null or empty input gives null without parsing; malformed JSON and any exception
            // from fromJsonObject are logged and also give null.
            return if (jsonToken.isNullOrEmpty()) {
                null
            } else {
                try {
                    fromJsonObject(context, JSONObject(jsonToken))
                } catch (e: Exception) {
                    Logger.e(TAG, e)
                    null
                }
            }

        }

        /**
         * Helper method to convert a exception into an OAuthToken
         * @param exception the exception whose error response may carry a token
         * @return OAuthToken converted from the given exception or null
         */
        @JvmStatic
        fun fromGenericErrorException(context: Context, exception: GenericErrorException?): OAuthToken? {
            if (exception?.errorResponse == null) {
                return null
            }

            // Returns on the first error whose code matches; a match whose message fails to parse
            // gives null, and later errors are not examined.
            for (error in exception.errorResponse.errors) {
                // error code 13 carries the token as JSON in its message
                if (SmfContract.Responses.ErrorResponse.Error.CODE_TOKEN_SAVE_FAILED == error.code) {
                    return fromJsonString(context, error.message)
                }
            }

            return null
        }

        /**
         * Convert an OAuthToken into a JSONObject.
         *
         * @param oAuthToken OAuthToken instance
         * @return JSONObject or null
         */
        @JvmStatic
        fun toJsonObject(oAuthToken: OAuthToken?): JSONObject? {
            return if (oAuthToken == null) {
                null
            } else try {
                // Uses the keys fromJsonObject reads, so the output parses back; scopes are joined
                // with single spaces, and the secret is the decrypted tokenSecret value, not
                // encryptedSecret.
                JSONObject().apply {
                    put(KEY_ALGORITHM, oAuthToken.tokenAlgorithm)
                    put(KEY_EXPIRES_IN, oAuthToken.expiresIn)
                    put(KEY_GRANT_TYPE, oAuthToken.grantType)
                    put(KEY_ISSUED_AT, oAuthToken.issuedAt)
                    put(KEY_SECRET, oAuthToken.tokenSecret)
                    put(KEY_ACCESS_TOKEN, oAuthToken.tokenKey)
                    put(KEY_TOKEN_TYPE, oAuthToken.tokenType)
                    put(KEY_REFRESH_TOKEN, oAuthToken.refreshToken)
                    put(KEY_SCOPE, oAuthToken.scopes.joinToString(" "))
                }
            } catch (e: JSONException) {
                null
            }

        }

    }

}
