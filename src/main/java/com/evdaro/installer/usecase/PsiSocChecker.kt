/*
 * Works out which packages to flag by joining the subscriber's current SOC codes, fetched with a
 * client-credentials OAuth token, with a package list from remote configuration. execute runs on a
 * background coroutine: it first obtains the token, then runs both fetches in parallel and passes
 * both results to onPostExecute. Each fetch returns a one-entry map keyed true on success or false
 * on failure. Only when both are keyed true is the package map saved to preferences and then
 * either a removal broadcast sent or a registration-completion event posted. The token, the
 * connectivity flag and the deferred results are instance fields, so overlapping execute calls
 * would overwrite each other's state.
 */
package com.evdaro.installer.usecase

import android.app.job.JobParameters
import android.content.Context
import android.content.Intent
import android.os.Process
import com.evdaro.ms.smf.OAuthServices
import com.evdaro.ms.smf.exceptions.GenericErrorException
import com.evdaro.ms.smf.exceptions.RecoverableAuthException
import com.evdaro.ms.smf.oauth.OAuthToken
import com.evdaro.ms.smf.oauth.OAuthTokenStore
import com.evdaro.ms.smf.subscriber.PriceQuote
import com.evdaro.ms.smf.subscriber.SubscriberContentManager
import com.evdaro.ms.smf.subscriber.SubscriberManager
import com.evdaro.installer.di.RemoteConfigManager
import com.evdaro.installer.logging.Logger
import com.evdaro.w.installer.logging.PackageUtils
import com.evdaro.w.installer.model.Preferences
import com.evdaro.w.installer.model.api.PsiSocModel
import com.evdaro.w.installer.scheduling.EventBus
import com.evdaro.w.installer.security.KeyStor
import com.evdaro.w.installer.ui.viewiterface.IRegisterCompletion
import com.evdaro.installer.service.PsiSocService
import javax.inject.Inject
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The keystore supplies the OAuth client credentials, the remote config manager supplies the
 * package list, preferences receive the result and the event bus carries job status and completion
 * events.
 */
class PsiSocChecker @Inject constructor(val context: Context,
                                        private val mKeyStore: KeyStor,
                                        private val mFirebaseComponents: RemoteConfigManager,
                                        private val mPreferences: Preferences,
                                        private val eventBus: EventBus
) {

    /**
     * Token cache: setToken reads it first, and the retry paths remove a token from it after a
     * RecoverableAuthException.
     */
    private val store by lazy { OAuthTokenStore.get(context) }

    /**
     * Lazy, so the keystore is read for the client id and secret only when a fresh token is
     * actually requested.
     */
    private val oAuthServices : OAuthServices by lazy {
        OAuthServices(context)
            .setClientId(mKeyStore.getSMFClientID())
            .setClientSecret(mKeyStore.getSMFSecretKey())
    }

    /**
     * Assigned in execute before being awaited; reading it before execute has assigned it throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var socResponse : Deferred<Map<Boolean, List<String>>>
    private lateinit var psiResponse : Deferred<Map<Boolean, List<PsiSocModel>>>
    private var pendingJobs = mutableListOf<Deferred<Unit>>()
    /**
     * Shared by both fetch paths; fetchSocList may replace it mid-run when it refreshes after an
     * auth error.
     */
    private var token: OAuthToken? = null
    /**
     * Set only when the token request fails with a connectivity_failure message; execute resets it
     * so a failure from an earlier run cannot skip this one.
     */
    private var connectivityFailed: Boolean = false
    /**
     * Set by checkPsiProduct when an exception message mentions connectivity_failure.
     */
    private var psiConnectivityFailed: Boolean = false
    private val subscriberContentManager: SubscriberContentManager = SubscriberContentManager.get(context)

    /**
     * Entry point for Psi SOC validation
     * There will be two validations SOC & PSI
     * They will be validated in parallel
     */
    fun execute(parameters: JobParameters? = null) {
        // Fire-and-forget on GlobalScope, so execute returns at once; the outcome is reported only
        // through onPostExecute's events and broadcast.
        GlobalScope.launch(Dispatchers.IO) {
            connectivityFailed = false
            setToken()
            // On a connectivity failure both results are completed as false, so onPostExecute
            // takes its failure branch and posts the job status event with true.
            if (connectivityFailed) {
                Logger.logError(TAG, "Token cal failed")
                socResponse = async { mapOf(false to emptyList<String>()) }
                psiResponse = async { mapOf(false to emptyList<PsiSocModel>()) }
            } else {
                //1. SOC
                socResponse = async { fetchSocList() }

                //2. PSI
                psiResponse = async { fetchPsiList() }
            }

            //Collect data
            val socResponse = socResponse.await()
            // Both deferreds are awaited before onPostExecute, so it always sees both outcomes
            // together.
            val psiResponse = psiResponse.await()
            onPostExecute(socResponse,psiResponse, parameters)
        }
    }

    private fun setToken() {
        // A cached client_credentials token is reused; the network is asked only when none is
        // stored.
        token = store.getAccessTokenForGrant("client_credentials")
        if (token == null) {
            Logger.logDebug(TAG, "setToken(): Token is NULL")
            try {
                token = oAuthServices.requestClientCredentialsToken()
            } catch (e: GenericErrorException) {
                Logger.logError(TAG, "setToken(): Failed to request a token", e)
                e.message?.let {
                    // Only a connectivity_failure message sets the flag. Any other
                    // GenericErrorException leaves the token null with the flag false, so the
                    // fetches still run and fetchSocList then reports false.
                    if (it.contains("connectivity_failure", ignoreCase = true)) {
                        Logger.logError(TAG, "setToken(): PSI product received connectivity_failure")
                        this.connectivityFailed = true
                    }
                }
            }
        }
    }

    suspend fun fetchSocList(): Map<Boolean, List<String>> {
        return withContext(Dispatchers.IO) {
            Logger.logDebug(TAG, "PrecheckTask-doInBackgroud(): Token is: " + token.toString())
            // At most two attempts. A second attempt happens only after a RecoverableAuthException
            // that yields a new token, or after any other exception.
            for (x in 0 until 2) {
                try {
                    if (token != null) {
                        val socService = SubscriberManager.get(context)
                        val response = token?.let { socService.getCurrentOptions(it, "TRNZ_WZRD_90D", false) }
                        // Options without a code are dropped, and a null response counts as an
                        // empty list.
                        val socList = (response?.mapNotNull { it.code } ?: emptyList<String>())
                        if(socList.isNotEmpty()){
                            Logger.logDebug(TAG, "current socs=$socList")
                        } else {
                            Logger.logDebug(TAG, "current socs list is empty")
                        }
                        // An empty SOC list still counts as success; onPostExecute then skips SOC
                        // matching for every entry.
                        return@withContext mapOf(true to socList)
                    }
                    // A null token fails at once, without a retry.
                    return@withContext mapOf(false to emptyList<String>())
                }catch (e: RecoverableAuthException) {
                    Logger.logError(TAG, "PrecheckTask-doInBackgroud(): Issue with oauth token", e)
                    // The rejected token is removed from the store so the next cached lookup in
                    // setToken does not return it again.
                    token?.let { store.removeAccessToken(it) }
                    try {
                        token = oAuthServices.requestClientCredentialsToken()
                        token?.let { Logger.logDebug(TAG, "PrecheckTask-doInBackgroud(): Token refreshed") }
                    } catch (e1: GenericErrorException) {
                        Logger.logError(TAG, "PrecheckTask-doInBackgroud(): Failed to retrieve a secondary oauth token", e1)
                        return@withContext mapOf(false to emptyList<String>())
                    }
                } catch (e: Exception) {
                    Logger.logError(TAG, "PrecheckTask-doInBackgroud(): Failed to check status", e)
                    //Intentionally ignored; the loop retries
                }
            }
            // Reached only when both attempts threw.
            return@withContext mapOf(false to emptyList<String>())
        }
    }

    suspend fun fetchPsiList(): Map<Boolean,List<PsiSocModel>> {
        return withContext(Dispatchers.IO) {
            // Always keyed true; the remote-config list is passed on as it is.
            return@withContext mapOf(true to mFirebaseComponents.getProcessAppList())
        }
    }

    /**
     * Asks for a price quote with the current token and treats the quote types DIGITAL_RIGHT_EXIST
     * and SERVICE_PLAN as valid. Errors other than auth errors end the check at once, without a
     * retry.
     */
    private fun checkPsiProduct(debug: String): Boolean {
        var ispsiValid = false
        Logger.logDebug(TAG, "getPsiResponse(): Token is: " + token.toString())
        for (i in 0 until 2) {
            try {
                if (token != null) {
                    val priceQuote: PriceQuote? =
                        token?.let { subscriberContentManager.getPriceQuote (it, "SPRINT", debug,null) }
                    Logger.logDebug(TAG, "current socs=$priceQuote")
                    if (priceQuote != null && (priceQuote.type.equals("DIGITAL_RIGHT_EXIST") || priceQuote.type.equals("SERVICE_PLAN"))) {
                        Logger.logInfo(TAG, "PSI call Success")
                        ispsiValid = true
                    } else {
                        Logger.logInfo(TAG, "getPsiResponse(): PSI call failed ")
                    }
                    // Returns after the first quote, whether it matched or not. A null token skips
                    // to the next iteration and ends in false.
                    return ispsiValid
                }
            }catch (e: RecoverableAuthException) {
                Logger.logError(TAG, "getPsiResponse(): Issue with oauth token", e)
                token?.let { store.removeAccessToken(it) }
                try {
                    token = oAuthServices.requestClientCredentialsToken()
                    token?.let { Logger.logDebug(TAG, "getPsiResponse(): Token refreshed") }
                } catch (e1: GenericErrorException) {
                    Logger.logError(TAG, "getPsiResponse(): Failed to retrieve a secondary oauth token", e1)
                    return ispsiValid
                }
            } catch (e: Exception) {
                Logger.logError(TAG, "getPsiResponse(): Failed to check status", e)
                // A connectivity failure is recorded in psiConnectivityFailed; any other error is
                // logged as an invalid product id for the given debug value.
                if (e.message?.contains("connectivity_failure", ignoreCase = true) == true) {
                    Logger.logError(TAG, "getPsiResponse(): PSI product received connectivity_failure")
                    this.psiConnectivityFailed = true
                } else {
                    Logger.logError(TAG, "getPsiResponse(): PSI product id not valid $debug")
                }
                return ispsiValid
            }
        }
        return ispsiValid
    }

    private fun onPostExecute(socResponse: Map<Boolean, List<String>>,
                              psiResponse: Map<Boolean,List<PsiSocModel>>,
                              parameters: JobParameters?) {

        // Both lists are keyed by true on success; both must be present, otherwise nothing is
        // stored or broadcast.
        val result = socResponse.containsKey(true) && psiResponse.containsKey(true)
        Logger.logDebug(TAG, "onPostExecute Result $result")
        // Only true values are ever put in this map, so a package counts as shown by being present
        // in it.
        val psiSocShowList = mutableMapOf<String, Boolean>()
        if (result) {
            Logger.logInfo(TAG, "SOC and PSI call completed")
            val socList: List<String>? = socResponse.get(true)
            val psiServerResponse: List<PsiSocModel>? = psiResponse.get(true)
            val appsToRemove = LinkedHashMap<String, Int>()


            // A non-mandatory entry becomes mandatory when any current SOC is in its socID list.
            // For example, SOCs [A, B] and socID [B] set isMandatory to true on the model object
            // itself.
            psiServerResponse?.forEach {
                if (socList != null) {
                    val socPsi = it.socID ?: listOf()
                    if (socList.isNotEmpty() && socPsi.isNotEmpty() && !it.isMandatory) {
                        Logger.logDebug(TAG, "Validating SOC for ${it.packageName}")
                        //soc matching should be in "it"
                        if (socList.any { soc -> soc in socPsi }){
                            it.isMandatory = true
                        }
                    }
                }
                // Entries with the check enabled are included only if mandatory, whether set in
                // the config or by the SOC match above; entries with the check disabled are always
                // included.
                if(it.isSocPsiCheckEnabled) {
                    if(it.isMandatory){
                        psiSocShowList[it.packageName] = true
                    }
                } else {
                    psiSocShowList[it.packageName] = true
                }
            }
            psiSocShowList.filterValues { it }.forEach {
                // Every included package is sent with the value 406 in the removal broadcast's
                // map.
                appsToRemove[it.key] = 406
                Logger.logInfo(TAG, "Package : ${it.key}")
            }

            // The serialized map is saved before any event is posted, so receivers can read it
            // from preferences.
            mPreferences.listPsiSocValues = PackageUtils.serializeBooleanMap(psiSocShowList)
            Logger.logInfo(TAG,"SOC and PSI show list is stored")
            // The job's check (given JobParameters) ends its job and starts the transition with the
            // broadcast; the removal screen's check after registration has it show its list.
            parameters?.let {
                // false here marks a successful run; the failure branch posts the same event with
                // true.
                eventBus.postEvent(PsiSocService.JobPsiStatusEvent(it, false))
                sendRemoveAppsBroadcast(appsToRemove)
            } ?: eventBus.postOttEvent(IRegisterCompletion(true, 2))
        } else {
            parameters?.let {
                eventBus.postEvent(PsiSocService.JobPsiStatusEvent(it, true))
            }
            Logger.logError(TAG, "SOC call failed : ${socResponse.containsKey(
                    true).not()} & PSI call failed : ${psiResponse.containsKey(
                    true).not()}")
        }
    }

    /**
     * setPackage limits delivery to this app, and the permission argument limits it to receivers
     * holding com.evdaro.permission.SECURE. The HashMap travels as a Serializable extra, along
     * with the revert flag and the caller's UID.
     */
    private fun sendRemoveAppsBroadcast(apps: HashMap<String, Int>) {
        val intent = Intent("com.evdaro.w.installer.action.LAUNCH_REMOVE_APPS")
        intent.putExtra("isRevert", mPreferences.isDeviceRevert)
        intent.putExtra("response", apps)
        intent.putExtra("key1", Process.myUid())
        intent.setPackage(context.packageName)
        context.sendBroadcast(intent, "com.evdaro.permission.SECURE")
    }

    companion object {
        /**
         * Log tag shared by every message in this class.
         */
        private const val TAG = "GetPsiSocList"
    }
}
