/*
 * Implements ServicesHelper by handing entitlement queries to DegHelper and by launching
 * activities through intents with fixed actions. Each request method targets the package that
 * SmfPackageChecker reports, or the calling activity's own package when that name is null or
 * empty. It then starts the activity for result and turns an ActivityNotFoundException into false.
 * One instance is created lazily in the companion and shared; only the application context of the
 * given Context is passed on.
 */
package com.evdaro.ms.smf

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import com.evdaro.ms.smf.internal.util.SmfPackageChecker
import com.evdaro.ms.smf.oauth.OAuthToken

class ServicesHelperImpl constructor(c: Context) : BaseHelper(c.applicationContext), ServicesHelper {

    /**
     * Obtained once at construction from the application context and used only for the Wi-Fi
     * calling status.
     */
    private val degHelper: DegHelper

    init {
        degHelper = DegHelper.get(c.applicationContext)
    }

    /**
     * Returns the DegHelper status unchanged; force is passed straight through.
     */
    override fun getWifiCallingEntitlement(token: OAuthToken?, force: Boolean): Int =
            degHelper.getVoWiFiStatus(token, force)


    override fun requestCallingPlusHelp(launchPoint: Activity, requestCode: Int): Boolean {
        Intent(LAUNCH_CALLING_PLUS_HELP).also { intent ->
            val smfPackage = SmfPackageChecker.getSmfPackageName(mConnector.context)
            // Setting a package makes the intent explicit. With no SMF package name, the action is
            // resolved inside the caller's own package, and if nothing there handles it, the start
            // fails below.
            if (smfPackage.isNullOrEmpty()) {
                intent.setPackage(launchPoint.packageName)
            } else {
                intent.setPackage(smfPackage)
            }
            // A missing handler surfaces as ActivityNotFoundException and becomes false; any other
            // exception from startActivityForResult propagates to the caller.
            return try {
                launchPoint.startActivityForResult(intent, requestCode)
                true
            } catch (ignored: ActivityNotFoundException) {
                false
            }

        }
    }

    /**
     * Same package choice and result handling as requestCallingPlusHelp, with the VoLTE help
     * action.
     */
    override fun requestVolteHelp(launchPoint: Activity, requestCode: Int): Boolean {
        Intent(LAUNCH_VOLTE_HELP).also { intent ->
            val smfPackage = SmfPackageChecker.getSmfPackageName(mConnector.context)
            if (smfPackage.isNullOrEmpty()) {
                intent.setPackage(launchPoint.packageName)
            } else {
                intent.setPackage(smfPackage)
            }
            return try {
                launchPoint.startActivityForResult(intent, requestCode)
                true
            } catch (ignored: ActivityNotFoundException) {
                false
            }

        }
    }


    /**
     * Same package choice and result handling as requestCallingPlusHelp, with the quick start
     * action.
     */
    override fun requestCallingPlusQuickStart(launchPoint: Activity, requestCode: Int): Boolean {
        Intent(LAUNCH_CALLING_PLUS_QUICK_START).also { intent ->
            val smfPackage = SmfPackageChecker.getSmfPackageName(mConnector.context)
            if (smfPackage.isNullOrEmpty()) {
                intent.setPackage(launchPoint.packageName)
            } else {
                intent.setPackage(smfPackage)
            }
            return try {
                launchPoint.startActivityForResult(intent, requestCode)
                true
            } catch (ignored: ActivityNotFoundException) {
                false
            }

        }
    }


    /**
     * Same package choice and result handling as the other request methods, plus an optional token
     * extra.
     */
    override fun requestManageWifiCalling(token: OAuthToken?, launchPoint: Activity, requestCode: Int): Boolean {
        Intent(MANAGE_WIFI_CALLING).also { intent ->
            val smfPackage = SmfPackageChecker.getSmfPackageName(mConnector.context)
            if (smfPackage.isNullOrEmpty()) {
                intent.setPackage(launchPoint.packageName)
            } else {
                intent.setPackage(smfPackage)
            }

            // A null token adds no extra; otherwise the token goes as its JSON string under
            // smf_oauth_token.
            if (token != null) {
                intent.putExtra("smf_oauth_token", token.toJsonString())
            }

            return try {
                launchPoint.startActivityForResult(intent, requestCode)
                true
            } catch (ignored: ActivityNotFoundException) {
                false
            }

        }
    }


    companion object {

        @Volatile
        internal var sInstance: ServicesHelperImpl? = null

        /**
         * Double-checked creation: the first caller's context builds the shared instance, and
         * contexts passed later are ignored.
         */
        fun get(context: Context) : ServicesHelperImpl =
                sInstance ?: synchronized(this) {
                    sInstance ?: ServicesHelperImpl(context).also {sInstance = it}
                }

        /**
         * Intent actions, one used by each request method above.
         */
        const private val MANAGE_WIFI_CALLING = "com.evdaro.ms.smf.action.MANAGE_WIFI_CALLING"
        const private val LAUNCH_CALLING_PLUS_QUICK_START = "com.evdaro.ms.smf.action.LAUNCH_CALLING_PLUS_QUICK_START"
        const private val LAUNCH_CALLING_PLUS_HELP = "com.evdaro.ms.smf.action.LAUNCH_CALLING_PLUS_HELP"
        const private val LAUNCH_VOLTE_HELP = "com.evdaro.ms.smf.action.LAUNCH_VOLTE_HELP"
    }
}
