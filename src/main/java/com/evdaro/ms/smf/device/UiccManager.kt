package com.evdaro.ms.smf.device

import android.content.Context

/**
 * Represent the OTA client APIs
 */
interface UiccManager {
    companion object {
        @JvmStatic
        fun get(context: Context): UiccManager {
            // This returns the single shared instance made on the first call.
            return UiccManagerImpl.get(context)
        }
    }

    /**
     * check if the sim is supported for the SIM OTA flow
     * @return true if it is supported
     */
    fun isSimOtaSupported(): Boolean

    /**
     * start polling OTA payload for the SIM OTA flow
     * @return false when failed
     */
    fun startPollingForPayload(): Boolean

}
