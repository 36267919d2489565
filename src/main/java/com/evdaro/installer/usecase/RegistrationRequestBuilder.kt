/*
 * Builds the body for the registration call from device properties, the remote model list and
 * platform build values, wrapped in a Single. createRegistrationBody reads deviceModel before the
 * carrier id because that getter saves the carrier id first. deviceLocale picks the locale API by
 * SDK level. The Single is filled when the method is called, so all values are read at call time,
 * not on subscription.
 */
package com.evdaro.installer.usecase

import android.content.res.Resources
import android.os.Build

import com.evdaro.w.installer.model.api.RegistrationBody
import com.evdaro.installer.module.ServiceScope2
import com.evdaro.installer.logging.DeviceProvisioner
import com.evdaro.installer.di.RemoteConfigManager
import com.evdaro.w.installer.logging.PackageUtils
import com.evdaro.installer.logging.Logger

import io.reactivex.Single

import javax.inject.Inject

/****************************************************************************************************************
 * This business logic for Creating Requesting Body for Registration API call
 *
 ****************************************************************************************************************/

@ServiceScope2
class RegistrationRequestBuilder @Inject constructor(
    private val smfProperties: DeviceProvisioner,
    private val mFirebaseComponents: RemoteConfigManager
) {

    fun createRegistrationBody(
        bOTTRequest: Boolean
    ): Single<RegistrationBody>{
        smfProperties.logCurrentThread()
        // deviceModel is read first because its getter calls saveCarrierId before carrierId is read.
        val model = deviceModel
        // Single.just holds the finished body, so every subscriber gets the same values; all
        // arguments except transitionFlow are positional, so their order must match the
        // RegistrationBody constructor.
        return Single.just(RegistrationBody(
            "MCM",
            smfProperties.getCarrierId(),
            // app version code
            2130600030.toString(),
            smfProperties.getPlaceholderId(),
            smfProperties.getDeviceId(),
            Build.DISPLAY,
            deviceLocale,
            model,
            smfProperties.getEncodedMdn(),
            transitionFlow = bOTTRequest
        ))

    }

    private val deviceLocale: String
        get() {
            // Configuration.locales exists only from API 24, so levels 19 to 23 use the older
            // locale field; both paths give a string such as en_US.
            return if (android.os.Build.VERSION.SDK_INT in 19..23) {
                Resources.getSystem().configuration.locale.toString()
            } else {
                Resources.getSystem().configuration.locales[0].toString()
            }
        }


    // Reports the product name instead of the device name when the device model is in the remote modification list
    private val deviceModel: String
        get() {
            // This runs on every read of deviceModel, so each registration body saves the carrier
            // id again.
            smfProperties.saveCarrierId()
            return if (PackageUtils.isDeviceModelListed(mFirebaseComponents.modelModificationList)) {
                Logger.logInfo(javaClass.simpleName, "Updated Device Model List " + mFirebaseComponents.modelModificationList)
                Logger.logInfo(javaClass.simpleName, "Device model name modified to " + Build.PRODUCT + " from " + Build.DEVICE)
                Build.PRODUCT
            } else {
                Logger.logInfo(javaClass.name, "Device Model List is " + mFirebaseComponents.modelModificationList)
                Build.DEVICE
            }
        }


}
