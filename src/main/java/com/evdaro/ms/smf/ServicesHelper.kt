package com.evdaro.ms.smf

import android.app.Activity
import android.content.Context
import com.evdaro.ms.smf.oauth.OAuthToken
import kotlin.jvm.JvmStatic

/**
 * Public entry point for SMF Wi-Fi calling entitlement and its management and help screens. get()
 * always returns the same process-wide instance.
 */
interface ServicesHelper {


    /**
     * Gets the Wi-Fi calling entitlement status for the account associated with the
     * supplied OAuth token without forcing a fresh query.
     *
     * @param token The OAuth token for the user's account
     * @return One of the STATUS_VOWIFI_* values
     */
    fun getWifiCallingEntitlement(token: OAuthToken?): Int = getWifiCallingEntitlement(token, false)

    /**
     * Gets the Wi-Fi calling entitlement status for the account associated with the
     * supplied OAuth token.
     *
     * @param token The OAuth token for the user's account
     * @param force Whether a fresh query of the status should be forced
     * @return One of the STATUS_VOWIFI_* values
     */
    fun getWifiCallingEntitlement(token: OAuthToken?, force: Boolean): Int


    /**
     * Requests SMF to launch the activity that manages the customer's Wi-Fi calling settings.
     * The OAuth token, if given, is passed along with the request.
     *
     * The activity result is one of the ACTIVITY_MANAGE_* values.
     *
     * @param token
     * The OAuth token for the user's account
     * @param launchPoint
     * The activity that is launching the management activity
     * @param requestCode
     * The request code used when returning to the calling activity
     * @return True if an activity was started for the request, false if none could handle it.
     */
    fun requestManageWifiCalling(
            token: OAuthToken?,
            launchPoint: Activity,
            requestCode: Int): Boolean

    /**
     * Requests SMF to launch the Calling Plus quick start activity.
     *
     * @param launchPoint
     * The activity that is launching the quick start activity
     * @param requestCode
     * The request code used when returning to the calling activity
     * @return True if an activity was started for the request, false if none could handle it.
     */
    fun requestCallingPlusQuickStart(
            launchPoint: Activity,
            requestCode: Int): Boolean

    /**
     * Requests SMF to launch the Calling Plus help activity.
     *
     * @param launchPoint
     * The activity that is launching the help activity
     * @param requestCode
     * The request code used when returning to the calling activity
     * @return True if an activity was started for the request, false if none could handle it.
     */
    fun requestCallingPlusHelp(
            launchPoint: Activity,
            requestCode: Int): Boolean

    /**
     * Requests SMF to launch the VoLTE help activity.
     *
     * @param launchPoint
     * The activity that is launching the help activity
     * @param requestCode
     * The request code used when returning to the calling activity
     * @return True if an activity was started for the request, false if none could handle it.
     */
    fun requestVolteHelp(
                        launchPoint: Activity,
                        requestCode: Int): Boolean


    companion object {
        /**
         * Values returned by getWifiCallingEntitlement. Zero and positive values are account
         * states. Negative values mean the status could not be determined: invalid token, client
         * refused, or unknown.
         */
        const val STATUS_VOWIFI_ENABLED = 0
        const val STATUS_VOWIFI_NEEDS_ATTENTION = 1
        const val STATUS_VOWIFI_INCOMPATIBLE = 2
        const val STATUS_VOWIFI_TOKEN_INVALID = -1
        const val STATUS_VOWIFI_CLIENT_FORBIDDEN = -2
        const val STATUS_VOWIFI_UNKNOWN = -3
        /**
         * Result codes the management activity delivers to onActivityResult. They don't collide
         * with Activity.RESULT_OK (-1) or RESULT_CANCELED (0).
         */
        const val ACTIVITY_MANAGE_SUCCESS = 100
        const val ACTIVITY_MANAGE_CANCELED = 101
        const val ACTIVITY_MANAGE_INTERNAL_ERROR = 102
        const val ACTIVITY_MANAGE_TOKEN_INVALID = 103
        const val ACTIVITY_MANAGE_NO_PERMISSION = 104
        const val EXTRA_VOWIFI_STATUS = "smf_vowifi_status"

        @JvmStatic fun get(context: Context) : ServicesHelper = ServicesHelperImpl.get(context)
    }
}
