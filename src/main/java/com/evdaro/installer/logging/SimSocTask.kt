/*
 * Fetches the subscriber's current option codes on a background coroutine and, depending on the
 * carrier stored in preferences, schedules a follow-up check through AppController. fetchSocs sets
 * simSocTriggered and obtains a client-credentials OAuth token. It then runs runPrecheck, whose
 * one-entry map is keyed true with the codes or false with an empty list, and passes that map to
 * onPostExecute. The token, connectivityFailed and fetchCount fields carry over between steps and
 * between repeated fetches, since a failed result calls fetchSocs again.
 */
package com.evdaro.installer.logging

import android.content.Context

import com.evdaro.ms.smf.OAuthServices
import com.evdaro.ms.smf.exceptions.GenericErrorException
import com.evdaro.ms.smf.exceptions.RecoverableAuthException
import com.evdaro.ms.smf.oauth.OAuthToken
import com.evdaro.ms.smf.oauth.OAuthTokenStore
import com.evdaro.ms.smf.subscriber.SubscriberManager
import com.evdaro.core.installer.scheduling.AppController
import com.evdaro.installer.di.RemoteConfigManager
import com.evdaro.installer.logging.Logger.Companion.logDebug
import com.evdaro.installer.logging.Logger.Companion.logError
import com.evdaro.installer.logging.Logger.Companion.logInfo
import com.evdaro.installer.logging.Logger.Companion.logVerbose
import com.evdaro.w.installer.model.Preferences
import com.evdaro.w.installer.scheduling.EventBus
import com.evdaro.w.installer.security.KeyStor

import javax.inject.Inject

import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class SimSocTask  @Inject constructor(
    private val context: Context,
    private val mKeyStore: KeyStor,
    private val appController: AppController,
    private val mFirebaseComponents: RemoteConfigManager,
    private val mPreferences: Preferences,
    private val eventBus: EventBus
) {

    /**
     * Assigned in fetchSocs just before it is awaited, so the connectivity-failure path never
     * touches it.
     */
    private lateinit var socResponse: Deferred<Map<Boolean, List<String>>>

    /**
     * Set by ensureToken on a connectivity_failure message; fetchSocs checks it right after the
     * token step and stops.
     */
    private var connectivityFailed: Boolean = false
    /**
     * Incremented before the comparison in onPostExecute, so the sixth failed result starts the
     * last fetch and the seventh stops.
     */
    private var fetchCount: Int = 0
    private var tokenRequested: Boolean = false
    private var token: OAuthToken? = null

    private var socTasks: MutableList<Deferred<Unit>> = mutableListOf()

    private val store: OAuthTokenStore by lazy {
        OAuthTokenStore.get(context)
    }

    /**
     * The client id and secret are read from KeyStor only when a token is first requested.
     */
    private val oAuthServices: OAuthServices by lazy {
        OAuthServices(context)
            .setClientId(mKeyStore.getSMFClientID())
            .setClientSecret(mKeyStore.getSMFSecretKey())
    }

    fun fetchSocs() {


        // GlobalScope ties this work to no caller's lifecycle, so it is not cancelled along with
        // any caller.
        GlobalScope.launch(Dispatchers.IO) {

            // Set before the token step; in the shown code only onPostExecute's not-eligible
            // branch sets it back to false.
            mPreferences.simSocTriggered = true

            // Runs synchronously here and fills token and connectivityFailed, which the next check
            // reads.
            ensureToken()

            if (connectivityFailed) {

                logError(SOC_TAG, "Token cal failed")
                // Returns without calling onPostExecute, so this path neither counts toward
                // fetchCount nor retries.
                return@launch

            } else {
                socResponse = async {
                    runPrecheck()
                }
            }

            val map = socResponse.await()
            onPostExecute(map)
        }

    }

    private fun ensureToken() {
        // A cached client_credentials token is reused; only a null result from the store leads to
        // a network request.
        token = store.getAccessTokenForGrant("client_credentials")
        if (token == null) {
            logDebug(SOC_TAG, "setToken(): Token is NULL")
            try {

                token = oAuthServices.requestClientCredentialsToken()
            } catch (e: GenericErrorException) {
                logError(SOC_TAG, "setToken(): Failed to request a token", e)
                // If the message lacks connectivity_failure (case ignored), token stays null and
                // the flag is not set, so runPrecheck later returns the false result.
                e.message?.let {
                    if (it.contains("connectivity_failure", true)) {
                        logError(
                            SOC_TAG,
                            "setToken(): PSI product received connectivity_failure"
                        )
                        connectivityFailed = true
                    }
                }
            }
        }
    }

    internal suspend fun runPrecheck() = withContext(Dispatchers.IO) {
        logDebug(SOC_TAG, "PrecheckTask-doInBackgroud(): Token is: $token")
        // The empty payload used for every false result.
        val currState = emptyList<String>()
        // Each pass either returns or, after an exception, loops again, so at most MAX_RETRIES (7)
        // passes run before the final false result.
        for (i in 0 until MAX_RETRIES) {
            logDebug(SOC_TAG, "Retry Count = $i")
            try {
                // With no token, the first pass returns the false result without calling
                // SubscriberManager.
                token?.let {
                    val subscriberManager = SubscriberManager.get(
                        context
                    )
                    // Options without a code are dropped, and a null result becomes an empty list,
                    // which still counts as success.
                    val socs = token?.let {
                        subscriberManager.getCurrentOptions(
                            it,
                            false
                        )
                    }?.mapNotNull { it.code } ?: emptyList()

                    if (socs.isNotEmpty()) {
                        logDebug(
                            SOC_TAG,
                            "current socs=$socs"
                        )
                    } else {
                        logDebug(
                            SOC_TAG,
                            "current socs list is empty"
                        )
                    }
                    // The key marks the outcome: an empty code list is still returned under true.
                    return@withContext mapOf(true to socs)
                }
                return@withContext mapOf(false to currState)
            } catch (e: RecoverableAuthException) {
                logError(
                    SOC_TAG,
                    "PrecheckTask-doInBackgroud(): Issue with oauth token",
                    e
                )

                // The rejected token is removed from the store so later ensureToken calls do not
                // reuse it; a fresh one is requested for the next pass.
                token?.let {
                    store.removeAccessToken(it)
                }

                try {
                    token = oAuthServices.requestClientCredentialsToken()
                    if (token != null) {
                        logDebug(
                            SOC_TAG,
                            "PrecheckTask-doInBackgroud(): Token refreshed"
                        )
                    }
                } catch (e1: GenericErrorException) {
                    logError(
                        SOC_TAG,
                        "PrecheckTask-doInBackgroud(): Failed to retrieve a secondary oauth token",
                        e1
                    )
                    // A failed refresh ends the precheck at once rather than using the remaining
                    // passes.
                    return@withContext mapOf(false to currState)
                }

            } catch (e: Exception) {
                // Any other error is only logged, and the next pass retries with the same token.
                logError(
                    SOC_TAG,
                    "PrecheckTask-doInBackgroud(): Failed to check status",
                    e
                )
            }
        }
        return@withContext mapOf(false to currState)

    }

    private fun onPostExecute(map: Map<Boolean, List<String>>) {
        // Only the key is checked, so {true=[]} counts as success and goes on to the carrier test.
        val success = map.containsKey(true)
        logDebug(SOC_TAG, "onPostExecute Result $success")
        if (success) {
            logInfo(SOC_TAG, "SOC call completed")

            val socList = map[true]
            logInfo(SOC_TAG, "SOC list is $socList")
            socList?.let {
                // Eligible when the carrier is SPRINT and the list has XPREVERT, or the carrier is
                // TMOBILE or TMOBILEXP and the list has TMONTWK. For example, TMOBILE with
                // [TMONTWK] schedules the check with isDeviceRevert false.
                if (((mPreferences.ottCheckCarrier == "SPRINT") && (socList.contains(
                        REVERT_SOC_CODE
                    ))) || ((mPreferences.ottCheckCarrier == "TMOBILEXP")
                            || (mPreferences.ottCheckCarrier == "TMOBILE")) && socList.contains(
                        TMO_NTWK_SOC_CODE
                    )
                ) {
                    logVerbose(SOC_TAG, "Device is eligible for Transition flow")
                    logDebug(
                        SOC_TAG,
                        "Triggering transition flow isDeviceRevert: ${socList.contains(REVERT_SOC_CODE)}"
                    )
                    // A SPRINT match always stores true; a T-Mobile match stores true only if
                    // XPREVERT is also in the list.
                    mPreferences.isDeviceRevert = socList.contains(REVERT_SOC_CODE)
                    appController.scheduleSocCheck()
                } else {
                    // The flag is cleared only on this branch; on the eligible branch it stays
                    // true.
                    mPreferences.simSocTriggered = false
                    logVerbose(SOC_TAG, "Device is not eligible for Transition flow")
                }
            }
        } else {
            logError(SOC_TAG, "SOC call failed : ${!map.containsKey(true)}")
            // A failed result starts the whole fetch again, including setting the triggered flag,
            // up to MAX_RETRIES fetches in all.
            if (++fetchCount < MAX_RETRIES) fetchSocs()
        }
    }

}

private const val SOC_TAG = "GetSimSoc"

//Number of times retries should happen
private const val MAX_RETRIES: Int = 7
/**
 * Matched against the fetched code list in onPostExecute.
 */
private const val REVERT_SOC_CODE = "XPREVERT"
private const val TMO_NTWK_SOC_CODE = "TMONTWK"
