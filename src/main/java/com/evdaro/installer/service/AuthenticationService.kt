/*
 * Runs the authentication stage as a scheduled job. On start it marks the client process as
 * running and checks asynchronously whether the device is provisioned. Only a provisioned device
 * goes on to the branding and carrier steps and then the authentication call. An unprovisioned
 * device or any stream error goes to handleError. A response whose token is stored in mKeyStore is
 * reported as success and ends the job with the retry count reset. A missing token or a failed
 * store is treated as an error, and each subscription is registered through addDisposable.
 */
package com.evdaro.installer.service

import android.app.job.JobParameters
import com.evdaro.installer.config.AppConfig
import com.evdaro.installer.logging.DeviceProvisioner
import com.evdaro.w.installer.logging.PackageUtils
import com.evdaro.installer.logging.Logger
import com.evdaro.installer.usecase.AuthenticationUseCase
import com.evdaro.w.installer.model.api.AuthenticationResponse
import com.evdaro.w.installer.reactive.DefaultTransformer
import com.evdaro.w.installer.security.KeyStor
import javax.inject.Inject

class AuthenticationService : BaseService() {

    val serviceName = "AuthenticationService"

    @Inject
    lateinit var mKeyStore: KeyStor

    init {
        mAppState = AppConfig.ProcessStage.AUTHENTICATION
        // serviceName is declared above this init block, so it is already set here; Kotlin runs
        // property initializers and init blocks in declaration order.
        mLogTag = serviceName
    }

    @Inject
    lateinit var authenticateClient: AuthenticationUseCase

    @Inject
    lateinit var mSmfProperties: DeviceProvisioner

    override fun onStartJob(parameters: JobParameters?): Boolean {
        preferences.isClientProcessRunning = true
        // The boot-complete flag is cleared at every start, before the provisioning result is
        // known.
        preferences.isBootCompleteOOBEFlowTriggered = false

        Logger.logInfo(serviceName, "Job Started at ${PackageUtils.getCurrentTimestamp()} " +
                "Retry Count:${preferences.RETRY_COUNT}")

        // The provisioning check finishes after onStartJob has returned, and its result decides
        // between authenticating and the error path.
        addDisposable(mSmfProperties.checkProvisionedAsync()
                .compose(DefaultTransformer())
                .subscribe( {
                    if (it) {
                        authenticate(parameters)
                    } else {
                        Logger.logDebug(serviceName, "Device Not provisioned. Client would execute after device Provisioning")
                        Logger.logVerbose(serviceName, "Device Not provisioned.")
                        handleError(Exception("Device Not Provisioned"), parameters)
                    }
                },
                        {
                            handleError(it, parameters)
                            Logger.logVerbose(serviceName, "Device Not provisioned.")
                        }
                ))

        // Returns the base class answer at once, while the provisioning check and authentication
        // continue in the background.
        return super.onStartJob(parameters)
    }

    private fun authenticate(parameters: JobParameters?) {
        // Branding and carrier id are applied before the network call, so they stay in place even
        // if authentication then fails.
        mSmfProperties.applyMcmBranding()
        mSmfProperties.saveCarrierId()
        addDisposable(authenticateClient.authenticate(DefaultTransformer()).subscribe({
            handleAuthenticationResponse(it, parameters)
        }, {
            handleError(it, parameters)
        }))
    }

    private fun handleAuthenticationResponse(response: AuthenticationResponse?, parameters: JobParameters?) {

        Logger.logDebug("MCM", response.toString())
        val token = response?.authenticationToken

        // A null response or missing token is handled as an error.
        if (token == null) {
            handleError(Exception("Authentication token missing"), parameters)
            return
        }
        token?.let {
            // A false result from setToken is logged and handled as an error.
            if (mKeyStore.setToken(it))

                Logger.logInfo(serviceName, "Authentication: Token stored Successfully ${PackageUtils.getCurrentTimestamp()}")
            else {
                Logger.logInfo(serviceName, "Authentication: Error storing the Token ${PackageUtils.getCurrentTimestamp()}")
                handleError(Exception("Authentication token not stored"), parameters)
                return
            }
        }

        // Reached only after the token has been stored successfully.
        Logger.logInfo(serviceName, "Authentication: Job Executed Successfully at ${PackageUtils.getCurrentTimestamp()}")
        reportSuccess(AppConfig.ProcessStage.AUTHENTICATION)
        // Only the success path resets the retry count here; every failure goes through
        // handleError instead.
        super.resetRetryAndFinish(parameters)
    }

    override fun handleError(error: Throwable, parameters: JobParameters?) {
        // Every failure in this service comes through here, adds a verbose log, and then goes to
        // the base class error handling.
        Logger.logVerbose(serviceName, "Authentication Error")
        super.handleError(error, parameters)
    }

    override fun onStopJob(job: JobParameters?): Boolean {
        Logger.logError("MCM", "$serviceName::onStopJob()")
        return super.onStopJob(job)
    }


}
