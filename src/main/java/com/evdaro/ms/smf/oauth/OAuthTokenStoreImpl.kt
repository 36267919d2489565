/*
 * Keeps OAuth tokens in a process-wide list and mirrors it into a private SharedPreferences file
 * named "oauth", where each token's key and JSON, passed through HexUtil.encrypt, become the entry
 * name and value. The constructor runs once, through the companion's get, and reloads every entry
 * via HexUtil.decrypt and OAuthTokenImpl.fromJsonString. Lookups by grant type or by scope return
 * the first matching usable token and drop dead ones along the way. Each change rewrites the whole
 * file through persistTokens.
 */
package com.evdaro.ms.smf.oauth

import android.content.Context
import android.content.SharedPreferences
import com.evdaro.ms.smf.internal.util.HexUtil
import java.lang.ref.WeakReference

class OAuthTokenStoreImpl private constructor(context: Context) : OAuthTokenStore {
    private val preferences: SharedPreferences
    private var contextRef: WeakReference<Context>

    @Synchronized
    override fun getAccessTokenForGrant(grantType: String): OAuthToken? {
        if (grantType.isEmpty()) {
            contextRef.get()?.packageName
            return null
        }
        var result: OAuthToken? = null
        // Iterates over a copy because removeAccessToken can delete from tokens inside the loop,
        // which would otherwise throw ConcurrentModificationException.
        for (token in ArrayList(tokens)) {
            if (grantType != token.grantType) {
                continue
            }
            if (token.isValid) {
                result = token
                break
            } else {
                // An expired token is still returned if it has a non-empty refresh token, so the
                // caller can refresh it; only tokens with neither are removed.
                val refreshToken = token.refreshToken
                if (!refreshToken.isNullOrEmpty()) {
                    result = token
                    break
                }
                // invalid, so remove it
                removeAccessToken(token)
            }
        }
        if (result == null) {
            contextRef.get()?.packageName
        }
        return result
    }

    @Synchronized
    override fun getAccessTokenForScope(scope: String): OAuthToken? {
        if (scope.isEmpty()) {
            contextRef.get()?.packageName
            return null
        }
        var result: OAuthToken? = null
        for (token in ArrayList(tokens)) {
            val scopes = token.scopes
            // Tokens without scopes can never match, so they are skipped without being checked or
            // removed.
            if (scopes.isEmpty()) {
                continue
            }
            if (scopes.contains(scope)) {
                if (token.isValid) {
                    result = token
                    break
                } else {
                    val refreshToken = token.refreshToken
                    if (!refreshToken.isNullOrEmpty()) {
                        result = token
                        break
                    }
                    // invalid, so remove it
                    removeAccessToken(token)
                }
            }
        }
        if (result == null) {
            contextRef.get()?.packageName
        }
        return result
    }

    @Synchronized
    override fun removeAccessToken(token: OAuthToken): Boolean {
        var hasRemoved = false
        // Storage is rewritten only when the list changed; the result is false both for an unknown
        // token and for a failed commit.
        if (tokens.remove(token)) {
            hasRemoved = persistTokens()
        } else {
            contextRef.get()?.packageName
        }
        return hasRemoved
    }

    @Synchronized
    override fun saveAccessToken(token: OAuthToken): Boolean {
        var hasAdded = false
        // ArrayList.add always returns true, so every save rewrites storage and the result is the
        // persistTokens outcome.
        if (tokens.add(token)) {
            hasAdded = persistTokens()
        } else {
            contextRef.get()?.packageName
        }
        return hasAdded
    }

    @Synchronized
    private fun persistTokens(): Boolean {
        val editor = preferences.edit()
        // Clearing first makes the file hold exactly the current list, so removed tokens leave the
        // disk too; if the context is gone, the method returns before commit and nothing is
        // written.
        editor.clear() // flush out all values
        val context = contextRef.get() ?: return false
        for (token in tokens) {
            token.tokenKey
            context.packageName
            val encodedKey = HexUtil.encrypt(context, token.tokenKey)
            val encodedData = HexUtil.encrypt(context, token.toJsonString())
            // A token whose key or data encodes to empty is left out of the file and will be
            // missing after the next load.
            if (encodedKey.isNotEmpty() && encodedData.isNotEmpty()) {
                editor.putString(encodedKey, encodedData)
            } else {
                context.packageName
            }
        }
        return editor.commit()
    }

    companion object {
        private const val PREFS_NAME = "oauth"
        /**
         * Shared by the companion rather than held per instance; init replaces it with a fresh
         * list before loading.
         */
        private var tokens: ArrayList<OAuthToken> = ArrayList()

        @Volatile
        private var instance: OAuthTokenStoreImpl? = null
        operator fun get(context: Context): OAuthTokenStore {
            // Double-checked locking on the volatile field ensures only one instance is built,
            // even when several threads call get at the same time.
            return instance ?: synchronized(this@Companion) {
                instance ?: OAuthTokenStoreImpl(context).also {
                    instance = it
                }
            }
        }
    }

    init {
        // Holds the application context weakly; if it is collected, persistTokens returns false.
        contextRef = WeakReference(context.applicationContext)
        preferences = context.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        tokens = ArrayList()
        val allPreferences = preferences.all
        if (null != allPreferences && !allPreferences.isEmpty()) {
            for ((_, obj) in allPreferences) {
                // Only values written by persistTokens are expected here, so each is cast to
                // String; entry names are ignored.
                val encodedData = (obj as String)
                val decodedData = HexUtil.decrypt(context, encodedData)
                if (decodedData.isEmpty()) {
                    context.packageName
                    continue
                }
                val token: OAuthToken? = OAuthTokenImpl.fromJsonString(context, decodedData)
                if (null == token) {
                    context.packageName
                    continue
                }
                tokens.add(token)
            }
            tokens.size
            context.packageName
        } else {
            context.packageName
        }
    }
}
