package com.evdaro.ms.smf

import android.content.Context

import androidx.annotation.RestrictTo

/**
 * Base functionality for messaging between core and services.
 */
@RestrictTo(RestrictTo.Scope.LIBRARY)
abstract class BaseHelper(context: Context) {

    /**
     * The messenger delegate object.
     */
    internal val mConnector: CarrierServiceClient = CarrierServiceClient.getInstance(context.applicationContext)
}
