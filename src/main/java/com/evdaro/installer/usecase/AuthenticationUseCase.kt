/*
 * Requests an authentication token from the device API and logs the response on its way back.
 * authenticate builds a JSON request body from the key store's client ID and secret key plus the
 * provisioner's device id, and adds an Accept header. It then sends the request, applies the
 * caller's transformer and passes the response through AuthResponseLogger unchanged. mKeyStore is
 * field-injected, so injection must finish before authenticate is called.
 */
package com.evdaro.installer.usecase

import com.evdaro.installer.api.DeviceApi
import com.evdaro.installer.logging.DeviceProvisioner
import com.evdaro.w.installer.logging.PackageUtils
import com.evdaro.installer.logging.Logger.Companion.logDebug
import com.evdaro.w.installer.model.api.AuthenticationBody
import com.evdaro.w.installer.model.api.AuthenticationResponse
import com.evdaro.installer.module.ServiceScope
import com.evdaro.w.installer.reactive.Transformer
import com.evdaro.w.installer.security.KeyStor
import io.reactivex.Single
import io.reactivex.functions.Function
import java.util.HashMap
import javax.inject.Inject
import javax.inject.Named

@ServiceScope
class AuthenticationUseCase @Inject constructor(@Named("CLIENT_JSON") private val mtsApi: DeviceApi, private val smfProperties: DeviceProvisioner) {

    /**
     * Injected after construction; reading it before injection throws
     * UninitializedPropertyAccessException from buildAuthBody.
     */
    @Inject
    lateinit var mKeyStore: KeyStor

    private val logTag = "AuthenticateClient"

    fun authenticate(transformer: Transformer<AuthenticationResponse>): Single<AuthenticationResponse> {
        // Body and headers are built when authenticate is called, not when the Single is
        // subscribed, so the key store and device id are read at call time.
        return mtsApi.requestToken(buildAuthBody(), buildHeaders())
            .compose(transformer)
            .map(AuthResponseLogger)
    }

    private fun buildHeaders(): HashMap<String, String> {
        val header = HashMap<String, String>()
        header["Accept"] = "application/json"
        logDebug("MCM", "Authentication Request Header::$header")
        return header
    }

    private fun buildAuthBody(): AuthenticationBody {
        val clientID = mKeyStore.getClientID()
        val secretKey = mKeyStore.getSecretKey()
        smfProperties.logCurrentThread()
        // A null device id is replaced by the constant default, so the body never carries null.
        val deviceId = smfProperties.getDeviceId() ?: "0000000000000"
        logDebug(logTag, "Received MEID/IMEI: $deviceId")
        logDebug(logTag, "Authentication:: Get Request Body ${PackageUtils.getCurrentTimestamp()}")
        logDebug(logTag, "ClientID = $clientID \nSecretKey = **** \nDeviceID = $deviceId")
        return AuthenticationBody(clientID, secretKey, deviceId)
    }

    /**
     * A stateless mapper: it only logs, and the same response object continues down the chain.
     */
    private object AuthResponseLogger : Function<AuthenticationResponse, AuthenticationResponse> {
        override fun apply(response: AuthenticationResponse): AuthenticationResponse {
            logResponse(response)
            return response
        }

        fun logResponse(response: AuthenticationResponse) {
            logDebug("MCM", response.toString())
        }
    }
}
