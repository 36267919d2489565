/*
 * Wraps Firebase Remote Config. The constructor sets a three-day minimum fetch interval and the
 * XML defaults. Callers then pull values through fetchAndReport, which copies retry settings into
 * Preferences and shows a toast, or through fetchConfigAsync, which wraps the fetch in Rx.
 * Preferences.firebaseRequestSatus is state shared between the fetch listeners and
 * consumeFirebaseRequestStatus, which reads it and resets it. The remaining members read the
 * activated values on every access, and some parse JSON strings with the helper and TypeToken
 * subclasses.
 */
package com.evdaro.installer.di

import android.content.Context
import android.widget.Toast
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings
import com.google.gson.reflect.TypeToken
import com.evdaro.w.installer.logging.PackageUtils as JsonHelper
import com.evdaro.installer.logging.Logger
import com.evdaro.w.installer.R
import com.evdaro.w.installer.model.Preferences
import com.evdaro.w.installer.model.api.PsiSocModel
import com.evdaro.w.installer.reactive.DefaultTransformer
import io.reactivex.Completable
import io.reactivex.Single
import javax.inject.Inject

private const val TAG = "FirebaseComponents"

class RemoteConfigManager @Inject
constructor(
    private val context: Context,
    var preferences: Preferences
) {
    // This is the process-wide singleton, so settings applied here affect every other user of it.
    var remoteConfig: FirebaseRemoteConfig = FirebaseRemoteConfig.getInstance()

    // Three days, in seconds
    private val minimumFetchInterval: Long
        get() = (24 * 60 * 60 * 3).toLong()

    // The returned Tasks are not awaited, and the interval works out to 3 × 86,400 = 259,200
    // seconds.
    init {
        val configSettings = FirebaseRemoteConfigSettings.Builder()
            .setMinimumFetchIntervalInSeconds(minimumFetchInterval)
            .build()
        remoteConfig.setConfigSettingsAsync(configSettings)
        remoteConfig.setDefaultsAsync(R.xml.remote_config_defaults)
    }

    // On success the fetch activates the new values, copies three retry settings into Preferences
    // and toasts them. On failure it only toasts the interval and leaves Preferences unchanged.
    fun fetchAndReport() {
        remoteConfig.fetchAndActivate()
            .addOnCompleteListener { task ->
                if (task.isSuccessful) {
                    // Narrowing with toInt keeps only the low 32 bits of the remote Long.
                    preferences.error_Retry_Count_Limit = remoteConfig.getLong("defaultErrorRetryLimit").toInt()

                    preferences.defaultIntervalOnError = remoteConfig.getLong("defaultIntervalOnError")

                    preferences.minRetryInterval = remoteConfig.getLong("minRetryInterval")
                    // Building this message reads modelModificationList, which parses its JSON
                    // string again at this point.
                    val message = ("Interval: " + minimumFetchInterval +
                            "\nFetch and activate succeeded " +
                            "\nError_Retry_Count_Limit : " + preferences.error_Retry_Count_Limit +
                            "\ndefaultIntervalOnError : " + preferences.defaultIntervalOnError +
                            "\nminRetryInterval : " + preferences.minRetryInterval +
                            "\nmodelList : " + modelModificationList
                            )
                    Toast.makeText(context, message, Toast.LENGTH_SHORT).show()
                } else {
                    Toast.makeText(
                            context,
                            "Interval: $minimumFetchInterval\nFetch failed",
                            Toast.LENGTH_SHORT).show()
                }
            }
    }

    // Nothing runs until subscription, and each subscriber starts its own fetchAndActivate. On
    // success the flag is set and the Completable completes, so the chained Single reads the flag,
    // clears it and emits true. On failure the flag is cleared and the error propagates, so the
    // Single is never evaluated.
    fun fetchConfigAsync(): Single<Boolean> =
        Completable
                .create { subscriber ->
                    remoteConfig.fetchAndActivate()
                        .addOnSuccessListener {
                            Logger.logDebug(TAG, "Firebase Constants pull Success Model Modification List : $modelModificationList")
                            Logger.logDebug(TAG, "Carrier List ${remoteConfig.getString("carrierList")}")
                            preferences.firebaseRequestSatus = true
                            subscriber.onComplete()
                        }
                        .addOnFailureListener { exception ->
                            Logger.logInfo(javaClass.simpleName, "Firebase Constants pull Failed")
                            preferences.firebaseRequestSatus = false
                            subscriber.onError(exception)
                        }
                }
                .andThen(Single.fromCallable { consumeFirebaseRequestStatus() }.compose(DefaultTransformer()))

    // Returns the stored request status and clears it once read
    fun consumeFirebaseRequestStatus(): Boolean {
        // A false flag causes no write, so after one successful fetch repeated calls return true
        // once and then false.
        with(preferences) {
            val wasFirebaseRequestPending = firebaseRequestSatus

            if (wasFirebaseRequestPending) {
                firebaseRequestSatus = false
            }

            return wasFirebaseRequestPending
        }
    }

    // The list is parsed afresh from the activated string on every access, and nothing is cached.
    val modelModificationList: List<String>
        get() = JsonHelper.parseStringList(remoteConfig.getString("modelModificationList"), ModelModificationListType().type)

    val carrierList: Map<String, String>
        get() = JsonHelper.parseStringMap(remoteConfig.getString("carrierList"), CarrierMapType().type)

    // Each access re-reads the activated value and logs it before returning it.
    val isDeviceBrandingCheckDisabled: Boolean
        get() = remoteConfig
                .getBoolean("isDeviceBrandingCheckDisabled")
                .also { Logger.logDebug(TAG, "isDeviceBrandingCheckDisabled is responded successful as $it") }

    val installAppCount: Long
        get() = remoteConfig
                .getLong("installAppCount")
                .also { Logger.logDebug(TAG, "installAppCount is responded successful as $it") }

    val checkCarrier: List<String>
        get() = JsonHelper.parseStringListOrDefault(remoteConfig.getString("checkCarrier"),
            CheckCarrierListType().type)

    // The revert or normal key is chosen from preferences.isDeviceRevert, read at call time.
    fun getProcessAppList(): List<PsiSocModel> {
        val processAppSerializedList: String = if (preferences.isDeviceRevert) {
            Logger.logInfo(TAG, "Response is for Revert")
            remoteConfig.getString("processAppListRevert")
        } else {
            Logger.logInfo(TAG, "Response is for XP")
            remoteConfig.getString("processAppList")
        }

        // An empty string, which getString returns for an undefined key, yields an empty list
        // without calling the deserializer.
        return if (processAppSerializedList == null || processAppSerializedList.isEmpty() == true) {
            emptyList()
        } else JsonHelper.deserializePsiSocList(processAppSerializedList)
    }

    fun isBroadcastValidatorEnabled() = remoteConfig.getBoolean("isBroadcastValidatorEnabled")

    // These subclasses capture the generic types so Gson can rebuild List<String> and Map<String,
    // String> at runtime despite erasure.
    private class ModelModificationListType internal constructor() : TypeToken<List<String>>()
    private class CarrierMapType internal constructor() : TypeToken<Map<String, String>>()
    private class CheckCarrierListType internal constructor() : TypeToken<List<String>>()
}
