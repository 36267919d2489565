/*
 * Builds device requests for an SMF service and turns their JSON replies into result objects. It
 * also offers two ways to start device activation. Each credential overload gets a token from
 * retrieveToken and calls its token overload; on a RecoverableAuthException it refreshes the token
 * once and retries, and otherwise falls back to null, false or -1. Each token overload fills a
 * Bundle and picks a path from services.clientApiLevel: level 1 or lower throws
 * GenericErrorException, and levels 2 to 5 use flat paths with identifier flags. From level 6, all
 * but validateDevice use templated paths. One shared instance comes from get.
 */
package com.evdaro.ms.smf.device

import android.app.Activity
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.TaskStackBuilder
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.graphics.BitmapFactory
import android.os.Build
import android.os.Bundle

import com.evdaro.ms.smf.BaseManager
import com.evdaro.ms.smf.R
import com.evdaro.ms.smf.SmfContract
import com.evdaro.ms.smf.SprintServices
import com.evdaro.ms.smf.exceptions.GenericErrorException
import com.evdaro.ms.smf.exceptions.RecoverableAuthException
import com.evdaro.ms.smf.internal.util.Logger
import com.evdaro.ms.smf.internal.util.SmfPackageChecker
import com.evdaro.ms.smf.oauth.OAuthToken

import java.lang.ref.WeakReference

import org.json.JSONObject

/**
 * [DeviceManager] implementation backed by the SMF device endpoints.
 */
@Suppress("ComplexMethod", "NestedBlockDepth", "MagicNumber")
internal class DeviceManagerImpl private constructor(context: Context) : BaseManager(
    context.applicationContext
), DeviceManager {

    /**
     * Every token overload reads clientApiLevel from this shared service and sends its filled
     * Bundle through its request method.
     */
    private val services: SprintServices = SprintServices.get(context.applicationContext)

    private var mContext: WeakReference<Context> = WeakReference(context.applicationContext)

    /**
     * A null token from retrieveToken gives null without any request. A RecoverableAuthException
     * from the first attempt triggers one refreshToken and one retry. A second such exception, or
     * one thrown by retrieveToken itself, is swallowed and null is returned. Exceptions of other
     * types reach the caller.
     */
    override fun addForeignDevice(
        clientId: String, clientSecret: String, brand: String, partNumber: String?, skuType: String?, useOta: Boolean
    ): AddForeignDeviceInfo? {
        try {
            val token = retrieveToken(clientId, clientSecret)
            try {
                return token?.let { addForeignDevice(it, brand, partNumber, skuType, useOta) }
            } catch (ex: RecoverableAuthException) {
                try {
                    // refreshToken may return null, in which case the retry is skipped and null
                    // comes back.
                    return token?.let { refreshToken(it) }?.let { addForeignDevice(it, brand, partNumber, skuType, useOta) }
                } catch (isex: RecoverableAuthException) {
                }
            }
        } catch (ex: RecoverableAuthException) {
        }
        return null
    }

    /**
     * Sends the brand, and adds part number and SKU type only when they are given, then returns
     * the parsed data object. Example: level 4 with useOta true adds no OTA flag, sets
     * smf_use_imei and targets the flat foreign path. Level 6 adds smf_use_ota and uses the path
     * whose {deviceId} placeholder is left unreplaced here.
     */
    override fun addForeignDevice(
        token: OAuthToken, brand: String, partNumber: String?, skuType: String?, useOta: Boolean
    ): AddForeignDeviceInfo? {
        Bundle().apply {
            putString(brandKey, brand)
            partNumber?.let { putString(partNumberKey, it) }
            skuType?.let { putString(skuTypeKey, it) }
            val clientApiLevel = services.clientApiLevel
            // OTA is requested only from level 6 upward; at lower levels useOta has no effect.
            if (useOta && clientApiLevel >= 6) {
                putBoolean("smf_use_ota", true)
            }
            var path: String
            when {
                clientApiLevel > 1 -> when {
                    clientApiLevel < 6 -> {
                        putBoolean("smf_use_imei", true)
                        path = "/smf/2.0/devices/foreign"
                    }
                    else -> path = "/smf/2.0/devices/foreign/{deviceId}"
                }
                else -> throw GenericErrorException(SmfContract.Responses.ErrorResponse().addError(SmfContract.Responses.ErrorResponse.Error.CODE_REQUEST_INVALID, "invalid_client"))
            }
            // The second argument here is 2, while getCompatibleSimKitList, getDeviceInfo and both
            // capability calls pass 0; all parameters travel in this Bundle.
            val response = services.request(token, 2, path, this)
            response?.takeIf { it.has("data") }?.run {
                // The data entry is removed from the response before parsing. A JSON null becomes
                // a Kotlin null that is still handed to fromJsonObject. A response without data
                // falls through to the null return below.
                return (this.remove("data")?.takeIf { it != JSONObject.NULL } as JSONObject?).let { output ->
                    AddForeignDeviceInfoImpl.fromJsonObject(output)
                }
            }
        }
        return null
    }

    /**
     * Same token, refresh-once and retry flow as the credential addForeignDevice, returning null
     * when no result can be obtained.
     */
    @Suppress("NestedBlockDepth")
    override fun getCompatibleSimKitList(
        clientId: String, clientSecret: String, brand: String, channel: String, useOta: Boolean
    ): CompatibleSimKitInfo? {
        try {
            val token = retrieveToken(clientId, clientSecret)
            try {
                return token?.let { getCompatibleSimKitList(it, brand, channel, useOta) }
            } catch (ex: RecoverableAuthException) {
                try {
                    return token?.let { refreshToken(it) }?.let { getCompatibleSimKitList(it, brand, channel, useOta) }
                } catch (isex: RecoverableAuthException) {
                }
            }
        } catch (ex: RecoverableAuthException) {
        }
        return null
    }

    /**
     * Brand and channel travel differently by level. Below 6 they go into the Bundle beside
     * smf_use_imei. From 6 they are substituted into the path text: brand "b1" and channel "c1"
     * give /smf/2.0/devices/simkit/{deviceId}/b1/info/c1.
     */
    override fun getCompatibleSimKitList(
        token: OAuthToken, brand: String, channel: String, useOta: Boolean
    ): CompatibleSimKitInfo? {
        Bundle().apply {
            val clientApiLevel = services.clientApiLevel
            if (useOta && clientApiLevel >= 6) {
                putBoolean("smf_use_ota", true)
            }
            val path: String
            when {
                clientApiLevel > 1 -> when {
                    clientApiLevel < 6 -> {
                        putBoolean("smf_use_imei", true)
                        putString(brandKey, brand)
                        putString(channelKey, channel)
                        path = "/smf/2.0/devices/simkit"
                    }
                    else -> path = "/smf/2.0/devices/simkit/{deviceId}/{brand}/info/{channel}".replace(
                        "{brand}", brand
                    ).replace("{channel}", channel)
                }
                else -> throw GenericErrorException(SmfContract.Responses.ErrorResponse().addError(SmfContract.Responses.ErrorResponse.Error.CODE_REQUEST_INVALID, "invalid_client"))
            }
            val response = services.request(token, 0, path, this)
            response?.takeIf { it.has("data") }?.run {
                // As in addForeignDevice, a JSON null data value reaches fromJsonObject as null.
                return (this.remove("data")?.takeIf { it != JSONObject.NULL } as JSONObject?).let { output ->
                    CompatibleSimKitInfoImpl.fromJsonObject(output)
                }
            }
        }
        return null
    }

    /**
     * Same retrieve, refresh-once and retry flow, with null as the fallback result.
     */
    override fun getDeviceInfo(clientId: String, clientSecret: String, useOta: Boolean): DeviceInfo? {
        try {
            val token = retrieveToken(clientId, clientSecret)
            try {
                return token?.let { getDeviceInfo(it, useOta) }
            } catch (ex: RecoverableAuthException) {
                try {
                    return token?.let { refreshToken(it) }?.let { getDeviceInfo(it, useOta) }
                } catch (isex: RecoverableAuthException) {
                }
            }
        } catch (ex: RecoverableAuthException) {
        }
        return null
    }

    /**
     * Levels 2 to 5 use /smf/2.0/devices with smf_use_imei; level 6 and up use the id path that
     * carries the {deviceId} placeholder.
     */
    override fun getDeviceInfo(token: OAuthToken, useOta: Boolean): DeviceInfo? {
        Bundle().apply {
            val clientApiLevel = services.clientApiLevel
            if (useOta && clientApiLevel >= 6) {
                putBoolean("smf_use_ota", true)
            }
            val path: String
            when {
                clientApiLevel > 1 -> when {
                    clientApiLevel < 6 -> {
                        putBoolean("smf_use_imei", true)
                        path = "/smf/2.0/devices"
                    }
                    else -> path = "/smf/2.0/devices/id/{deviceId}"
                }
                else -> throw GenericErrorException(
                    SmfContract.Responses.ErrorResponse().addError(SmfContract.Responses.ErrorResponse.Error.CODE_REQUEST_INVALID, "invalid_client")
                )
            }
            val response = services.request(token, 0, path, this)
            response?.takeIf { it.has("data") }?.run {
                // Unlike the other parsers here, a JSON null data value skips fromJsonObject, so
                // the method ends with the null return below.
                this.remove("data")?.takeIf { it != JSONObject.NULL }?.apply {
                    val dataAsJson = this as JSONObject
                    return dataAsJson.let { DeviceInfoImpl.fromJsonObject(it) }
                }
            }
        }
        return null
    }

    /**
     * Same retrieve, refresh-once and retry flow; capabilityId is passed unchanged to both
     * attempts.
     */
    override fun getDeviceCapabilityById(
        clientId: String, clientSecret: String, capabilityId: String, useOta: Boolean
    ): DeviceCapabilityInfo? {
        try {
            val token = retrieveToken(clientId, clientSecret)
            try {
                return token?.let { getDeviceCapabilityById(it, capabilityId, useOta) }
            } catch (ex: RecoverableAuthException) {
                try {
                    return token?.let { refreshToken(it) }?.let {
                        getDeviceCapabilityById(it, capabilityId, useOta)
                    }
                } catch (isex: RecoverableAuthException) {
                }
            }
        } catch (ex: RecoverableAuthException) {
        }
        return null
    }

    /**
     * Below level 6 this overload sets smf_use_meid rather than smf_use_imei and sends the id
     * under the capabilityId key. From level 6 the id replaces {capability_id} in the path, while
     * {deviceId} stays as written.
     */
    override fun getDeviceCapabilityById(
        token: OAuthToken, capabilityId: String, useOta: Boolean
    ): DeviceCapabilityInfo? {
        Bundle().apply {
            val clientApiLevel = services.clientApiLevel
            if (useOta && clientApiLevel >= 6) {
                putBoolean("smf_use_ota", true)
            }
            val path: String
            when {
                clientApiLevel > 1 -> when {
                    clientApiLevel < 6 -> {
                        putBoolean("smf_use_meid", true)
                        putString(capabilityIdKey, capabilityId)
                        path = "/smf/2.0/devices/capabilities"
                    }
                    else -> path = "/smf/2.0/devices/{deviceId}/capabilities/{capability_id}".replace(
                        "{capability_id}", capabilityId
                    )
                }
                else -> throw GenericErrorException(SmfContract.Responses.ErrorResponse().addError(SmfContract.Responses.ErrorResponse.Error.CODE_REQUEST_INVALID, "invalid_client"))
            }

            // The request goes out with 0 as its second argument, like the other read calls.
            val response = services.request(token, 0, path, this)
            response?.takeIf { it.has("data") }?.run {
                return (this.remove("data")?.takeIf { it != JSONObject.NULL } as JSONObject?).let { output ->
                    DeviceCapabilityInfoImpl.fromJsonObject(output)
                }
            }
        }
        return null
    }

    /**
     * Same retrieve, refresh-once and retry flow, with null as the fallback result.
     */
    override fun getDeviceCapabilities(clientId: String, clientSecret: String, useOta: Boolean): DeviceCapabilityInfo? {
        try {
            val token = retrieveToken(clientId, clientSecret)
            try {
                return token?.let { getDeviceCapabilities(it, useOta) }
            } catch (ex: RecoverableAuthException) {
                try {
                    return token?.let { refreshToken(it) }?.let { getDeviceCapabilities(it, useOta) }
                } catch (isex: RecoverableAuthException) {
                }
            }
        } catch (ex: RecoverableAuthException) {
        }
        return null
    }

    /**
     * Below level 6 it shares the flat capabilities path with getDeviceCapabilityById but sends no
     * capability id and sets smf_use_imei. From level 6 it targets the path without a capability
     * segment.
     */
    override fun getDeviceCapabilities(token: OAuthToken, useOta: Boolean): DeviceCapabilityInfo? {
        Bundle().apply {
            val clientApiLevel = services.clientApiLevel
            if (useOta && clientApiLevel >= 6) {
                putBoolean("smf_use_ota", true)
            }
            val path: String
            when {
                clientApiLevel > 1 -> when {
                    clientApiLevel < 6 -> {
                        putBoolean("smf_use_imei", true)
                        path = "/smf/2.0/devices/capabilities"
                    }
                    else -> path = "/smf/2.0/devices/{deviceId}/capabilities"
                }
                else -> throw GenericErrorException(SmfContract.Responses.ErrorResponse().addError(SmfContract.Responses.ErrorResponse.Error.CODE_REQUEST_INVALID, "invalid_client"))
            }

            val response = services.request(token, 0, path, this)
            response?.takeIf { it.has("data") }?.run {
                // A JSON null data value is passed on to fromJsonObject as null.
                val dataAsJson = this.remove("data")?.takeIf { it != JSONObject.NULL } as JSONObject?
                return dataAsJson.let {
                    DeviceCapabilityInfoImpl.fromJsonObject(it)
                }
            }
        }
        return null
    }

    /**
     * Returns false when no token is available, when both attempts end in
     * RecoverableAuthException, or when the token overload itself returns false.
     */
    override fun performResku(clientId: String, clientSecret: String, brand: String?, useOta: Boolean): Boolean {
        try {
            val token = retrieveToken(clientId, clientSecret)
            try {
                return token?.let { performResku(it, brand, useOta) } ?: false
            } catch (ex: RecoverableAuthException) {
                try {
                    return token?.let { refreshToken(it) }?.let { performResku(it, brand, useOta) } ?: false
                } catch (isex: RecoverableAuthException) {
                }
            }
        } catch (ex: RecoverableAuthException) {
        }

        return false
    }

    /**
     * Brand is sent only when it is non-empty. The result comes from the top-level success field,
     * not from data, and a null response or a missing field gives false.
     */
    override fun performResku(token: OAuthToken, brand: String?, useOta: Boolean): Boolean {
        return Bundle().run {
            if (!brand.isNullOrEmpty()) {
                putString(brandKey, brand)
            }
            val clientApiLevel = services.clientApiLevel
            if (useOta && clientApiLevel >= 6) {
                putBoolean("smf_use_ota", true)
            }
            val path: String
            when {
                clientApiLevel > 1 -> when {
                    clientApiLevel < 6 -> {
                        putBoolean("smf_use_meid", true)
                        path = "/smf/2.0/devices/resku"
                    }
                    else -> path = "/smf/2.0/devices/{deviceId}/resku"
                }
                else -> throw GenericErrorException(SmfContract.Responses.ErrorResponse().addError(SmfContract.Responses.ErrorResponse.Error.CODE_REQUEST_INVALID, "invalid_client"))
            }
            // Example: level 3 sends version 1, while level 4 or 5 sends 2 with the flat resku
            // path. Level 6 also sends 2, with the templated path.
            val version = if (clientApiLevel >= 4) 2 else 1
            val response = services.request(token, version, path, this) ?: return false
            response.optBoolean("success", false)
        }
    }

    /**
     * Starts the activation screen for a result, which comes back to launchPoint under
     * requestCode. Returns true once started; when no activity matches, it logs the error and
     * returns false.
     */
    override fun startActivationProcess(launchPoint: Activity, requestCode: Int, reason: String): Boolean {
        val intent = Intent("com.evdaro.ms.smf.services.action.ACTIVATE")
        val context = launchPoint.applicationContext
        // setPackage limits intent resolution to one package. That is the SMF package when
        // SmfPackageChecker finds one; otherwise it is the calling app's own package, which then
        // needs its own handler for this action.
        val smfPackageName = SmfPackageChecker.getSmfPackageName(context)
        if (!smfPackageName.isNullOrEmpty()) {
            intent.apply {
                setPackage(smfPackageName)
            }
        } else {
            // If SMF is not installed, we will try sending this to the ACTIVITY (whom ever that might be).
            intent.apply {
                setPackage(launchPoint.packageName)
            }
        }
        // The extra key is used with exactly this spelling, so any receiver must read the same
        // key.
        intent.putExtra("smf_activiation_reason", reason)
        try {
            launchPoint.startActivityForResult(intent, requestCode)
            return true
        } catch (e: ActivityNotFoundException) {
            Logger.error(logTag, e)
        }
        return false
    }

    /**
     * Posts a notification whose tap opens the same activation intent, with "notfication" as the
     * reason. Returns false only when no NotificationManager is available.
     */
    override fun notifyActivationProcess(context: Context): Boolean {
        val intent = Intent("com.evdaro.ms.smf.services.action.ACTIVATE")
        val smfPackageName = SmfPackageChecker.getSmfPackageName(context)
        if (!smfPackageName.isNullOrEmpty()) {
            intent.apply {
                setPackage(smfPackageName)
            }
        } else {
            // If SMF is not installed, we will try sending this to the ACTIVITY (whom ever that might be).
            intent.apply {
                setPackage(context.packageName)
            }
        }
        intent.putExtra("smf_activiation_reason", "notfication")
        val nm = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager?
        if (nm != null) {
            // addNextIntentWithParentStack also adds the parent activities the target declares, so
            // back navigation after the tap follows that chain.
            val stackBuilder = TaskStackBuilder.create(context)
            stackBuilder.addNextIntentWithParentStack(intent)
            // Request code 0 with FLAG_UPDATE_CURRENT makes repeated calls reuse one PendingIntent
            // and refresh its extras. FLAG_IMMUTABLE supplies the mutability flag that Android 12
            // and later require.
            val resultPendingIntent = stackBuilder.getPendingIntent(
                0, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )
            // From Android O a notification must name an existing channel, so the channel is
            // created on the first call and reused after that.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                if (nm.getNotificationChannel(activationChannelId) == null) {
                    nm.createNotificationChannel(
                        NotificationChannel(
                            activationChannelId, activationChannelName, NotificationManager.IMPORTANCE_HIGH
                        )
                    )
                }
                // The fixed activationNotificationId means a later call replaces the shown
                // notification instead of adding another. Ongoing keeps it from being swiped away,
                // and auto-cancel removes it when tapped.
                nm.notify(
                    activationNotificationId,
                    Notification.Builder(context, activationChannelId)
                        .setContentTitle(context.getString(R.string.activation_notification_title))
                        .setContentText(context.getString(R.string.activation_notification_message))
                        .setStyle(
                            Notification.BigTextStyle()
                                .bigText(context.getString(R.string.activation_notification_message))
                        )
                        .setSmallIcon(
                            android.R.drawable.stat_sys_warning
                        )
                        .setLargeIcon(
                            BitmapFactory.decodeResource(
                                context.resources, R.drawable.ic_warning
                            )
                        )
                        .setContentIntent(resultPendingIntent)
                        .setAutoCancel(true)
                        .setOngoing(true)
                        .build()
                )
            } else {
                // Before O there are no channels, so importance is set through PRIORITY_HIGH on
                // the builder instead.
                nm.notify(
                    activationNotificationId,
                    Notification.Builder(context)
                        .setPriority(Notification.PRIORITY_HIGH)
                        .setContentTitle(context.getString(R.string.activation_notification_title))
                        .setContentText(context.getString(R.string.activation_notification_message))
                        .setStyle(
                            Notification.BigTextStyle()
                                .bigText(context.getString(R.string.activation_notification_message))
                        )
                        .setSmallIcon(
                            android.R.drawable.stat_sys_warning
                        )
                        .setLargeIcon(
                            BitmapFactory.decodeResource(
                                context.resources, R.drawable.ic_warning
                            )
                        )
                        .setContentIntent(resultPendingIntent)
                        .setAutoCancel(true)
                        .setOngoing(true)
                        .build()
                )
            }
            return true
        }

        return false
    }

    /**
     * Returns -1 when no token is available or when both attempts end in RecoverableAuthException.
     */
    override fun validateDevice(clientId: String, clientSecret: String, brand: String?, useOta: Boolean): Int {
        try {
            val token = retrieveToken(clientId, clientSecret)
            try {
                return token?.let { validateDevice(it, brand, useOta) } ?: -1
            } catch (ex: RecoverableAuthException) {
                try {
                    return token?.let { refreshToken(it) }?.let { validateDevice(it, brand, useOta) } ?: -1
                } catch (isex: RecoverableAuthException) {
                }
            }
        } catch (ex: RecoverableAuthException) {
        }

        return -1
    }

    /**
     * Has no level 6 branch: every level above 1 targets the validate path with smf_use_imei and
     * smf_use_iccid set, plus smf_use_ota from level 6 when requested. Returns statusCode from
     * data; a missing response, data object or field all give -1, the same as a reported -1.
     */
    override fun validateDevice(token: OAuthToken, brand: String?, useOta: Boolean): Int {
        Bundle().apply {
            if (!brand.isNullOrEmpty()) {
                putString(brandKey, brand)
            }
            val clientApiLevel = services.clientApiLevel
            if (useOta && clientApiLevel >= 6) {
                putBoolean("smf_use_ota", true)
            }
            val path: String
            when {
                clientApiLevel > 1 -> {
                    putBoolean("smf_use_imei", true)
                    putBoolean("smf_use_iccid", true)
                    path = "/smf/2.0/devices/validate"
                }
                else -> throw GenericErrorException(SmfContract.Responses.ErrorResponse().addError(SmfContract.Responses.ErrorResponse.Error.CODE_REQUEST_INVALID, "invalid_client"))
            }
            val response = services.request(token, 0, path, this)
            response?.takeIf { it.has("data") }?.run {
                val dataAsJson = this.remove("data")?.takeIf { it != JSONObject.NULL } as JSONObject?
                if (dataAsJson != null) {
                    dataAsJson.apply {
                        return optInt("statusCode", -1)
                    }
                }
            }
        }
        return -1
    }

    companion object {

        private val logTag = "SMF_${DeviceManagerImpl::class.java.simpleName}"

        /**
         * One fixed id for every activation notification, so each post replaces the one before it.
         */
        private const val activationNotificationId = 54686
        /**
         * Channel id and name used when creating the activation channel on Android O and later;
         * the name is the label shown in system notification settings.
         */
        private const val activationChannelId = "com.evdaro.ms.smf.activiation"
        private const val activationChannelName = "Device Activiation"
        /**
         * Bundle keys for request parameters on the flat level 2 to 5 paths. brandKey is also sent
         * at every level by addForeignDevice, performResku and validateDevice.
         */
        private const val brandKey = "brand"
        private const val partNumberKey = "part_number"
        private const val skuTypeKey = "sku_type"
        private const val channelKey = "channel"
        private const val capabilityIdKey = "capabilityId"

        /**
         * Volatile so that a thread reading outside the lock sees the instance only once it is
         * fully published.
         */
        @Volatile
        private var sInstance: DeviceManagerImpl? = null

        /**
         * Gets an instance of DeviceManagerImpl.
         *
         * @return The current instance.
         */
        operator fun get(context: Context): DeviceManagerImpl {
            // Double-checked locking: once set, the fast path skips the lock, and the second check
            // inside synchronized stops two threads from both constructing. The context of the
            // first call fixes the instance, and later contexts are ignored.
            return sInstance ?: synchronized(this) {
                sInstance
                    ?: DeviceManagerImpl(context).apply {
                        sInstance?.mContext = WeakReference(context)
                        sInstance = this
                    }
            }
        }
    }
}
