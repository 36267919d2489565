/*
 * Keeps six fixed activities of this package switched on or off according to which package
 * SmfPackageChecker names. WorkManager calls doWork, which hands off to updateComponentStates.
 * That method either disables all six at once, or, when no other package is named, first asks
 * areAllComponentsEnabled and only then enables all six. The chosen state is stored by the
 * PackageManager as an explicit component setting, so it lasts beyond this worker and each run
 * reapplies the same decision. The work always reports success.
 */
package com.evdaro.ms.smf.configuration

import android.content.ComponentName
import android.content.Context
import android.content.pm.PackageManager
import androidx.work.Worker
import androidx.work.WorkerParameters
import com.evdaro.ms.smf.internal.util.SmfPackageChecker

/**
 * Enables or disables the SMF activities of this package depending on whether
 * another package provides them.
 */
class ConfigurationWork(appContext: Context, params: WorkerParameters) :
    Worker(appContext, params) {

    /**
     * Kept from the constructor so doWork can reach the PackageManager and this package's name.
     */
    private val context = appContext

    /**
     * Runs synchronously on WorkManager's background thread. Success is returned whatever the
     * component updates do, so this work is never retried on its own.
     */
    override fun doWork(): Result {
        updateComponentStates(context)
        return Result.success()
    }

    private fun updateComponentStates(context: Context) {
        val smfPackageName = SmfPackageChecker.getSmfPackageName(context)
        // If smfPackageName is null or empty, smf package is not available
        // If smfPackageName not equals our application package name, SMF package should be used
        if (!smfPackageName.isNullOrEmpty() && smfPackageName != context.packageName) {
            // Disabling is written every time without reading the current states first, so
            // repeated runs rewrite DISABLED on all six.
            setComponentsEnabled(context, false)
        } else {
            // Enabling is skipped when all six already read ENABLED. A component never set
            // explicitly reports DEFAULT, so the first run on a fresh install still writes ENABLED
            // to all six.
            if (!areAllComponentsEnabled(context)) {
                setComponentsEnabled(context, true)
            }
        }
    }

    /**
     * Builds a ComponentName for each of the six class names inside this package and reads its
     * stored setting.
     */
    private fun areAllComponentsEnabled(context: Context):Boolean {
        val pm = context.packageManager
        val volteHelpActivityComponent = ComponentName(context.packageName, volteHelpActivity)
        val callingPlusHelpActivityComponent = ComponentName(context.packageName, callingPlusHelpActivity)
        val callingPlusQuickStartActivityComponent = ComponentName(context.packageName, callingPlusQuickStartActivity)
        val vowifiEnablementActivityComponent = ComponentName(context.packageName, vowifiEnablementActivity)
        val oAuthAuthorizeActivityComponent = ComponentName(context.packageName, oAuthAuthorizeActivity)
        val permissionsActivityComponent = ComponentName(context.packageName, permissionsActivity)

        val volteHelpActivityState = pm.getComponentEnabledSetting(volteHelpActivityComponent)
        val callingPlusHelpActivityState = pm.getComponentEnabledSetting(callingPlusHelpActivityComponent)
        val callingPlusQuickStartActivityState = pm.getComponentEnabledSetting(callingPlusQuickStartActivityComponent)
        val vowifiEnablementActivityState = pm.getComponentEnabledSetting(vowifiEnablementActivityComponent)
        val oAuthAuthorizeActivityState = pm.getComponentEnabledSetting(oAuthAuthorizeActivityComponent)
        val permissionsActivityState = pm.getComponentEnabledSetting(permissionsActivityComponent)

        // True only when every one of the six reads exactly ENABLED. DEFAULT or DISABLED on any
        // single one, for example five ENABLED and one DEFAULT, returns false.
        if ((vowifiEnablementActivityState == PackageManager.COMPONENT_ENABLED_STATE_ENABLED) &&
            (oAuthAuthorizeActivityState == PackageManager.COMPONENT_ENABLED_STATE_ENABLED) &&
            (callingPlusQuickStartActivityState == PackageManager.COMPONENT_ENABLED_STATE_ENABLED) &&
            (permissionsActivityState == PackageManager.COMPONENT_ENABLED_STATE_ENABLED) &&
            (callingPlusHelpActivityState == PackageManager.COMPONENT_ENABLED_STATE_ENABLED) &&
            (volteHelpActivityState == PackageManager.COMPONENT_ENABLED_STATE_ENABLED))  {
            return true
        }
        return false
    }

    /**
     * Writes one state to all six components, then reads each back so the result reports whether
     * every write took effect.
     */
    private fun setComponentsEnabled(context: Context, enabled: Boolean) : Boolean {
        val pm = context.packageManager
        val volteHelpActivityComponent = ComponentName(context.packageName, volteHelpActivity)
        val callingPlusHelpActivityComponent = ComponentName(context.packageName, callingPlusHelpActivity)
        val callingPlusQuickStartActivityComponent = ComponentName(context.packageName, callingPlusQuickStartActivity)
        val vowifiEnablementActivityComponent = ComponentName(context.packageName, vowifiEnablementActivity)
        val oAuthAuthorizeActivityComponent = ComponentName(context.packageName, oAuthAuthorizeActivity)
        val permissionsActivityComponent = ComponentName(context.packageName, permissionsActivity)

        // False maps to explicit DISABLED rather than DEFAULT, so the manifest's own enabled flag
        // is overridden in both directions.
        val state = if (enabled) PackageManager.COMPONENT_ENABLED_STATE_ENABLED else
            PackageManager.COMPONENT_ENABLED_STATE_DISABLED
        // DONT_KILL_APP keeps the running process alive while its own components change, so this
        // worker is not terminated mid-update.
        pm.setComponentEnabledSetting(volteHelpActivityComponent, state,
            PackageManager.DONT_KILL_APP)
        pm.setComponentEnabledSetting(callingPlusHelpActivityComponent, state,
            PackageManager.DONT_KILL_APP)
        pm.setComponentEnabledSetting(callingPlusQuickStartActivityComponent, state,
            PackageManager.DONT_KILL_APP)
        pm.setComponentEnabledSetting(vowifiEnablementActivityComponent, state,
            PackageManager.DONT_KILL_APP)
        pm.setComponentEnabledSetting(oAuthAuthorizeActivityComponent, state,
            PackageManager.DONT_KILL_APP)
        pm.setComponentEnabledSetting(permissionsActivityComponent, state,
            PackageManager.DONT_KILL_APP)

        // Check that the states were updated correctly
        val volteHelpActivityState = pm.getComponentEnabledSetting(volteHelpActivityComponent)
        val callingPlusHelpActivityState = pm.getComponentEnabledSetting(callingPlusHelpActivityComponent)
        val callingPlusQuickStartActivityState = pm.getComponentEnabledSetting(callingPlusQuickStartActivityComponent)
        val vowifiEnablementActivityState = pm.getComponentEnabledSetting(vowifiEnablementActivityComponent)
        val oAuthAuthorizeActivityState = pm.getComponentEnabledSetting(oAuthAuthorizeActivityComponent)
        val permissionsActivityState = pm.getComponentEnabledSetting(permissionsActivityComponent)

        if ((callingPlusHelpActivityState == state) &&
            (callingPlusQuickStartActivityState == state) &&
            (vowifiEnablementActivityState == state) &&
            (oAuthAuthorizeActivityState == state) &&
            (permissionsActivityState == state) &&
            (volteHelpActivityState == state)) {
            return true
        }
        return false
    }

    /**
     * Fully qualified class names are combined with context.packageName, so each must name an
     * activity declared in this same package for the lookups and writes to target it.
     */
    companion object {
        private const val volteHelpActivity = "com.evdaro.ms.smf.activities.VolteHelpActivity"
        private const val callingPlusHelpActivity = "com.evdaro.ms.smf.activities.CallingPlusHelpActivity"
        private const val callingPlusQuickStartActivity = "com.evdaro.ms.smf.activities.CallingPlusQuickStartActivity"
        private const val vowifiEnablementActivity = "com.evdaro.ms.smf.activities.VowifiEnablement"
        private const val oAuthAuthorizeActivity = "com.evdaro.ms.smf.activities.OAuthAuthorize"
        private const val permissionsActivity = "com.evdaro.ms.smf.activities.PermissionsActivity"
    }
}
