package com.evdaro.ms.smf

import android.app.Activity
import android.app.AlertDialog
import android.app.Dialog
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.TaskStackBuilder
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.Settings

import com.evdaro.ms.smf.exceptions.ClientException
import com.evdaro.ms.smf.internal.util.SmfPackageChecker

/**
 * Provides a mechanism for interacting with the client.
 */
@Suppress("WeakerAccess")
object FrameworkClient {
    /**
     * Result status indicating SUCCESS.
     */
    const val SUCCESS = 0

    /**
     * Result status indicating client is required.
     */
    const val CLIENT_MISSING = 1

    /**
     * Result status indicating client is disabled.
     */
    const val CLIENT_DISABLED = 2

    /**
     * Default services client package name.
     */
    const val SPRINT_MOBILE_FRAMEWORK_PACKAGE = "com.evdaro.ms.smf.services"

    /**
     * Alternative services client package name.
     */
    const val TMOBILE_MOBILE_FRAMEWORK_PACKAGE = "com.valsaro.ms.smf.carrierhub"

    /**
     * Internal error notification identifier.
     */
    private const val NOTIFICATION_ID = 54685

    /**
     * On O and later the channel is created once, only when absent, with high importance.
     */
    private const val CHANNEL_ID = "com.evdaro.ms.smf"

    private const val CHANNEL_NAME = "Mobile Framework"

    /**
     * Determine if the client is available.
     * @param context The calling context.
     * @return Status code indicating client status.
     */
    fun isClientAvailable(context: Context): Int {
        // A null or empty name means no usable client. The lookup with true then tells a disabled
        // install from a missing one.
        return if (SmfPackageChecker.getSmfPackageName(context).isNullOrEmpty()) {
            // try to find app matching package (will be disabled)
            if (SmfPackageChecker.findSmfPackage(context, true).isNullOrEmpty()) CLIENT_MISSING else CLIENT_DISABLED
        } else SUCCESS
    }

    /**
     * Gets an error dialog corresponding to the given error code
     *
     * @param activity The activity to use if the error can be fixed.
     * @param errorCode The error code to display.
     * @param requestCode If the error code is resolved, resume with this request code
     * @param packageName The optional client package name
     * @return The dialog to display, or null if the error code was OK. Callers are responsible
     * for showing the dialog.
     */
    @JvmOverloads
    fun getErrorDialog(activity: Activity, errorCode: Int, requestCode: Int,
                       packageName: String = SPRINT_MOBILE_FRAMEWORK_PACKAGE,
                       cancelListener: DialogInterface.OnCancelListener? = null): Dialog? {
        // Any code other than SUCCESS gets a dialog; unknown codes get the generic error title and
        // message.
        if (errorCode == SUCCESS) return null

        val builder = AlertDialog.Builder(activity)
        builder.setTitle(getErrorTitleRes(errorCode))
        builder.setMessage(getErrorMessageRes(errorCode))
        builder.setIcon(android.R.drawable.stat_sys_warning)
        // Pressing OK starts the resolution intent. For codes other than missing or disabled that
        // intent is empty.
        builder.setPositiveButton(android.R.string.ok, createRetryListener(activity, errorCode, requestCode, packageName))
        if (cancelListener != null) builder.setOnCancelListener(cancelListener)
        return builder.create()
    }

    /**
     * Show error notification
     *
     * @param context The calling context.
     * @param errorCode The error code to display.
     * @param packageName The optional client package name
     */
    @JvmOverloads
    fun showErrorNotification(context: Context, errorCode: Int,
                              packageName: String = SPRINT_MOBILE_FRAMEWORK_PACKAGE) {
        if (errorCode == SUCCESS) return
        // Returns silently when the notification service is unavailable.
        val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager?
                ?: return
        val taskStackBuilder = TaskStackBuilder.create(context)
        // The parent stack is added so Back from the resolution screen has somewhere to go.
        taskStackBuilder.addNextIntentWithParentStack(createErrorIntent(errorCode, packageName))
        // With request code 0 and FLAG_UPDATE_CURRENT, each new error updates the same pending
        // intent instead of creating another.
        val intent = taskStackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT or
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) PendingIntent.FLAG_IMMUTABLE else 0)

        // Below O there are no channels, so priority is set on the builder instead. Both branches
        // use NOTIFICATION_ID, so a new error replaces the shown one.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (notificationManager.getNotificationChannel(CHANNEL_ID) == null) {
                val channel = NotificationChannel(CHANNEL_ID, CHANNEL_NAME, NotificationManager.IMPORTANCE_HIGH)
                notificationManager.createNotificationChannel(channel)
            }
            notificationManager.notify(NOTIFICATION_ID, Notification.Builder(context, CHANNEL_ID)
                    .setContentTitle(context.getString(getErrorTitleRes(errorCode)))
                    .setContentText(context.getString(getErrorMessageRes(errorCode)))
                    .setSmallIcon(android.R.drawable.stat_sys_warning)
                    .setContentIntent(intent)
                    .setAutoCancel(true)
                    .build())
        } else {
            notificationManager.notify(NOTIFICATION_ID, Notification.Builder(context)
                    .setPriority(Notification.PRIORITY_HIGH)
                    .setContentTitle(context.getString(getErrorTitleRes(errorCode)))
                    .setContentText(context.getString(getErrorMessageRes(errorCode)))
                    .setSmallIcon(android.R.drawable.stat_sys_warning)
                    .setContentIntent(intent)
                    .setAutoCancel(true)
                    .build())
        }
    }

    /**
     * Show system application info screen for client.
     * @param context The calling context.
     */
    fun showClientAppInfo(context: Context) {
        // Throws ClientException with code 1 when no client package is found, not even a disabled
        // one.
        val packageName = SmfPackageChecker.findSmfPackage(context, true) ?:
                throw ClientException(SmfContract.Responses.ErrorResponse().addError(1, "client_error"))
        val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
        // Needed because the context may not be an Activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        // Produces "package:<name>", the same form createErrorIntent builds.
        intent.data = Uri.fromParts("package", packageName, null)
        context.startActivity(intent)
    }

    /**
     * Gets the title for the error string resource for the given error code
     *
     * @param errorCode The error code
     * @return int an R.string error id
     */
    private fun getErrorTitleRes(errorCode: Int): Int {
        // Codes other than missing and disabled fall back to the generic strings.
        return when (errorCode) {
            CLIENT_MISSING -> R.string.sprint_hub_required_title
            CLIENT_DISABLED -> R.string.sprint_hub_disabled_title
            else -> R.string.sprint_hub_error_title
        }
    }

    /**
     * Gets the message for the error string resource for the given error code
     *
     * @param errorCode The error code
     * @return int an R.string error id
     */
    private fun getErrorMessageRes(errorCode: Int): Int {
        return when (errorCode) {
            CLIENT_MISSING -> R.string.sprint_hub_required_message
            CLIENT_DISABLED -> R.string.sprint_hub_disabled_message
            else -> R.string.sprint_hub_error_message
        }
    }

    /**
     * Create the error resolution intent.
     * @param errorCode The error code to display.
     * @param packageName The optional client package name
     */
    internal fun createErrorIntent(errorCode: Int, packageName: String): Intent {
        // Missing opens the store listing; disabled opens the app details screen where the client
        // can be enabled. Other codes get an empty Intent.
        return when (errorCode) {
            CLIENT_MISSING -> Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=${packageName}"))
            CLIENT_DISABLED -> Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS).apply {
                data = Uri.parse("package:$packageName")
            }
            else -> Intent()
        }
    }

    /**
     * Gets a dialog factory to help us resolve errors
     *
     * @param activity The activity to use if the error can be fixed.
     * @param requestCode If the error code is resolved, resume with this request code
     * @return The factory to use.
     */
    private fun createRetryListener(activity: Activity, errorCode: Int, requestCode: Int, packageName: String): DialogInterface.OnClickListener {
        return ErrorDialogClickListener(errorCode, packageName, activity, requestCode)
    }

    /**
     * A Listener that fixes problems with connection failures via user interaction
     */
    private class ErrorDialogClickListener(
            private val errorCode: Int,
            private val packageName: String,
            private val activity: Activity?,
            private val requestCode: Int
    ) : DialogInterface.OnClickListener {

        /**
         * Starting the activity may throw, for example with no store app for the market URI. The
         * exception is swallowed, so the click then does nothing further.
         */
        override fun onClick(di: DialogInterface, i: Int) {
            val intent = createErrorIntent(errorCode, packageName)
            try {
                // The result comes back to the activity with requestCode.
                activity?.startActivityForResult(intent, requestCode)
            } catch (ex: ActivityNotFoundException) {
                // ignored when no activity can resolve the intent
            }
        }
    }
}
