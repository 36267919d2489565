/*
 * Gson model of client settings sent by the server: a retry limit, a minimum retry interval,
 * periodic update polling and a timeout.
 */
package com.evdaro.w.installer.model.api

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

/**
 * clientPeriodicUpdatePollInterval is the only property without a default, so Kotlin callers must
 * pass it; it is read from the JSON key clientPeriodicUpdatePoll.
 */
data class DeviceConfig (

    @SerializedName("isAppTryAvailable")
    @Expose
    var isAppTryAvailable: Boolean = false,

    @SerializedName("clientMaxRetryCount")
    @Expose
    var clientMaxRetryCount: Long? = -1,

    @SerializedName("clientMinRetryInterval")
    @Expose
    var clientMinRetryInterval: Long? = 0,

    @SerializedName("clientPeriodicUpdatePoll")
    @Expose
    var clientPeriodicUpdatePollInterval: ClientPeriodicUpdatePoll,

    @SerializedName("smfTimeout")
    @Expose
    var smfTimeout: Long? = 0
)
