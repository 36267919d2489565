package com.evdaro.installer.usecase

import com.evdaro.installer.api.DeviceApi
import com.evdaro.installer.logging.Logger
import com.evdaro.installer.module.ServiceScope2
import com.evdaro.w.installer.model.api.Payload
import com.evdaro.w.installer.model.api.RegistrationBody
import com.evdaro.w.installer.reactive.Transformer
import com.evdaro.w.installer.security.KeyStor
import io.reactivex.Single
import javax.inject.Inject
import javax.inject.Named

@ServiceScope2
class RegistrationUseCase @Inject constructor(@param:Named("CLIENT_JSON") private val mtsApi: DeviceApi) {
    @Inject
    lateinit var mKeyStore: KeyStor

    /**
     * The headers are built at assembly time, so a missing token throws from register itself
     * rather than failing the Single. The payload is logged and passed on unchanged.
     */
    fun register(body: RegistrationBody, transformer: Transformer<Payload>): Single<Payload> {
        return mtsApi.registerDevice(body, buildAuthHeaders())
                .compose(transformer)
                .map(PayloadLogger::logPayload)
    }

    private fun buildAuthHeaders(): HashMap<String, String> {
        return HashMap<String, String>().apply {
            // token!! throws if no token is stored.
            this["Authorization"] = "Bearer ${mKeyStore.getToken()!!}"
            this["Accept"] = "application/json"
            // the bearer token is kept out of the log
            Logger.logDebug("MCM", "Register Request Header::" + filterKeys { it != "Authorization" }.toString())
        }
    }

    private object PayloadLogger{
        fun logPayload(payload: Payload): Payload {
            Logger.logDebug("MCM", payload.toString())
            return payload
        }
    }
}
