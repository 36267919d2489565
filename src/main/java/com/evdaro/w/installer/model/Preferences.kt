package com.evdaro.w.installer.model

import android.content.SharedPreferences

/**
 * The app's stored state and settings; each property is kept under its own name in the given
 * SharedPreferences (see PreferencesKt).
 */
class Preferences(preferences: SharedPreferences) {
    // process state (AppConfig.ProcessStage values) and flow flags
    var currentAppState by long(preferences)
    var isOTTFlow by boolean(preferences)
    var isOobiFlowExecuted by boolean(preferences)
    var isClientProcessRunning by boolean(preferences)
    var isBootCompleteOOBEFlowTriggered by boolean(preferences)
    var isMCMBrandingCompleted by boolean(preferences)
    var isIdUpdatedToMcm by boolean(preferences)
    var isClearMemoryEnabled by boolean(preferences)
    var isForceRetryEnabled by boolean(preferences)
    var isJobReregistered by boolean(preferences)
    var isInstallCompeted by boolean(preferences)
    var isContentFailedToDownload by boolean(preferences)
    var failedInstall by boolean(preferences)
    var failedInstallRetryCount by Int(preferences)
    var dataSpeedSlow by boolean(preferences)
    var updateAvailable by boolean(preferences)
    var reportMcmComplition by boolean(preferences)
    var deviceEventToBeReported by boolean(preferences)
    var firebaseRequestSatus by boolean(preferences)
    var mcmSetupTrigLastReceivedTimeStamp by long(preferences)
    var latestUpdateCycleTimeStamp by long(preferences)
    var lastApiCallMs by long(preferences)
    var mcmInternalVersion by long(preferences)
    var lastDBVersion by Int(preferences)

    // device and carrier
    var contextId by long(preferences)
    var previousContextID by long(preferences)
    var carrierID by string(preferences)
    var previousCarrierID by string(preferences)
    var carrierCheckID by string(preferences)
    var ottCheckCarrier by string(preferences)
    var isCarrierIDNull by boolean(preferences)
    var isDeviceNotXP by boolean(preferences)
    var isDeviceXPCheckFailed by boolean(preferences)
    var isDeviceRevert by boolean(preferences)
    var isSimChangeTriggered by boolean(preferences)
    var simSocTriggered by boolean(preferences)
    var simBroadcastRetry by Int(preferences)

    // client credentials (KeyStor) and server environment (0..4, MobileIdUrls.getHost)
    var pref_Key1 by string(preferences)
    var pref_Key2 by string(preferences)
    var serverEnvironment by Int(preferences)

    // retries and intervals (milliseconds); a negative maximum means unlimited retries
    var RETRY_COUNT by Int(preferences)
    var maxRetryCount by long(preferences, -1)
    var minRetryInterval by long(preferences)
    var error_Retry_Count_Limit by Int(preferences)
    var defaultIntervalOnError by long(preferences)
    var periodicUpdatePollInterval by long(preferences)
    var smfTimeout by long(preferences)

    // download, install and layout progress
    var downloadCount by Int(preferences)
    var processedCount by Int(preferences)
    var layoutSetupIsError by boolean(preferences)
    var layoutSetupIsRetry by Int(preferences)
    // the app tray is supported unless the device config turns it off; the branding check runs once
    var isAppTraySupported by boolean(preferences, true)
    var isBrandCheckEnable by boolean(preferences, true)

    // app usage; -1 until the registration response sets the interval
    var isAppUsageServiceEnabled by boolean(preferences)
    var isAppUsageServiceAuthFailed by boolean(preferences)
    var appUsageCollectInterval by long(preferences, -1)
    var startAppUsageCollect by long(preferences)
    var appUsageInterval by Int(preferences)
    var appUsageStartInterval by Int(preferences)
    var appUsagePackage by string(preferences)

    // OTT transition: package filters, the PSI/SOC show map and the user's response (JSON)
    var listOTTAppFilter by setList(preferences, emptySet())
    var listDeletedAppFilter by setList(preferences, emptySet())
    var listPsiSocValues by string(preferences)
    var ottResponse by string(preferences)
}
