/*
 * Fetches a VoWiFi address-update URL for a caller that holds an OAuth token or comes from a
 * trusted package, then shows an entry fragment for it and returns a result code to the caller.
 * onCreate reads the token and shows the loading fragment. It then starts a coroutine that
 * validates the token and requests the service on the IO dispatcher, builds the URL and passes it
 * to onUrlLoaded on the main thread. The volatile errorCode carries the outcome of that background
 * work to the UI code, which finishes with that code when no URL results. retrieveStatus shows the
 * loading fragment again and finishes with the VoWiFi status attached to the result.
 */
package com.evdaro.ms.smf.activities

import android.content.Context
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.os.Bundle
import android.widget.Toast

import androidx.fragment.app.FragmentActivity

import com.evdaro.ms.smf.DegHelper
import com.evdaro.ms.smf.Preferences
import com.evdaro.ms.smf.R
import com.evdaro.ms.smf.ServicesHelper
import com.evdaro.ms.smf.SmfContract
import com.evdaro.ms.smf.internal.http.HttpRequest
import com.evdaro.ms.smf.internal.util.Logger
import com.evdaro.ms.smf.internal.util.SmfPackageChecker
import com.evdaro.ms.smf.oauth.OAuthClient
import com.evdaro.ms.smf.oauth.OAuthToken
import com.evdaro.ms.smf.oauth.OAuthTokenImpl

import java.util.Date

import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import org.json.JSONException
import org.json.JSONObject

/**
 * This activity lets the user set up VoWiFi by entering an address.
 *
 * The activity loads the address update url through the DegHelper, showing a loading fragment meanwhile, and then shows the AddressEntryFragment.
 */
class VowifiEnablement : FragmentActivity() {

    /**
     * Both fragments are created on first use and then reused, so every replace call swaps in the
     * same instance.
     */
    private val loadingFragment: AddressLoadingFragment by lazy { AddressLoadingFragment() }
    private val entryFragment: AddressEntryFragment by lazy { AddressEntryFragment() }

    internal val degHelper: DegHelper by lazy { DegHelper[this] }
    private var token: OAuthToken? = null
    /**
     * Overwritten from the "Status" field of the VoWiFi response, with -3 kept when that field is
     * absent.
     */
    private var beforeStatus = -3

    /**
     * Set to STATE_LOADING or STATE_ENTRY when a fragment is requested, and 0 before that;
     * onBackPressed and onUrlLoaded both branch on it.
     */
    private var currentState = 0

    /**
     * Set only by onUrlLoaded; stays null until the load finishes, and also when it fails.
     */
    internal var url: String? = null
        private set

    /**
     * Written on the IO dispatcher and read on the main thread. It stays UNSET_ERROR until the
     * load ends, which lets showEntryFragment tell a load still running from one that failed.
     */
    @Volatile
    private var errorCode = UNSET_ERROR

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_sprint_smf_content)

        this.intent.extras?.let { bundle ->
            if (bundle.containsKey("smf_oauth_token")) {
                // A missing or null value leaves token to whatever fromJsonString returns for it;
                // the key is removed from the bundle after reading.
                val tokenJson = bundle.getString("smf_oauth_token", null)
                bundle.remove("smf_oauth_token")
                token = OAuthTokenImpl.fromJsonString(this, tokenJson)
            }
        }

        // A caller with no token gets in only when its package passes the trusted-UID check;
        // otherwise the activity finishes at once with TOKEN_INVALID and keeps the default exit
        // transition.
        if (token == null && !isCallingPackagePrivileged(callingPackage)) {
            //No token and the caller is not privileged, quit.
            complete(ServicesHelper.ACTIVITY_MANAGE_TOKEN_INVALID, false)
            return
        }

        showLoadingFragment()
        overridePendingTransition(R.anim.sprint_smf_slide_in, R.anim.sprint_smf_stay)

        // GlobalScope is not tied to this activity's lifecycle, so the fragment helpers check
        // isFinishing and isDestroyed before committing.
        GlobalScope.launch(Dispatchers.Main) {
            val url = async {
                withContext(Dispatchers.IO) {
                    // Trusted callers skip token validation; any other caller needs validateToken
                    // to return true, or the result is NO_PERMISSION.
                    if (!isCallingPackagePrivileged(callingPackage)) {
                        if (!validateToken(this@VowifiEnablement, token)) {
                            errorCode = ServicesHelper.ACTIVITY_MANAGE_NO_PERMISSION
                            return@withContext null
                        }
                    }

                    val response = degHelper.requestService(token, "VoWiFi", true)
                    if (response == null) {
                        errorCode = ServicesHelper.ACTIVITY_MANAGE_INTERNAL_ERROR
                        return@withContext null
                    }

                    // Only the first error's code picks the result. An error response whose errors
                    // list is null or empty gives INTERNAL_ERROR.
                    if (SmfContract.Responses.ErrorResponse.isErrorResponse(response)) {
                        val errors = SmfContract.Responses.ErrorResponse.fromJsonObject(response)?.errors
                        if (errors != null && errors.isNotEmpty()) {
                            //Map the first error code to a result code.
                            errorCode = when (errors[0].code) {
                                SmfContract.Responses.ErrorResponse.Error.CODE_FORBIDDEN -> ServicesHelper.ACTIVITY_MANAGE_NO_PERMISSION
                                SmfContract.Responses.ErrorResponse.Error.CODE_TOKEN_INVALID -> ServicesHelper.ACTIVITY_MANAGE_TOKEN_INVALID
                                SmfContract.Responses.ErrorResponse.Error.CODE_NOT_SUPPORTED -> ServicesHelper.ACTIVITY_MANAGE_CANCELED
                                else -> ServicesHelper.ACTIVITY_MANAGE_INTERNAL_ERROR
                            }
                            return@withContext null
                        }
                        errorCode = ServicesHelper.ACTIVITY_MANAGE_INTERNAL_ERROR
                        return@withContext null
                    }

                    try {
                        // A missing "VoWiFi" object, URL key or post-data key throws
                        // JSONException, which the catch below maps to INTERNAL_ERROR.
                        val vowifi = response.getJSONObject("VoWiFi")
                        beforeStatus = vowifi.optInt("Status", -3)
                        var updateUrl = vowifi.getString("AddrUpdate_URL")
                        val postData = vowifi.getString("AddrUpdate_POST_Data")

                        // getString throws when the key is missing, so only an empty value reaches
                        // here. errorCode is set to 102, as for a missing response. The
                        // JSONException path below does the same.
                        if (updateUrl.isNullOrEmpty()) {
                            errorCode = ServicesHelper.ACTIVITY_MANAGE_INTERNAL_ERROR
                            return@withContext null
                        }

                        //The post data is appended as the query of the url.
                        if (!postData.isNullOrEmpty()) {
                            // Example: url "base/upd" with post data "a=1" gives "base/upd?a=1";
                            // "base/upd?" with the same data gives "base/upd?a=1" without a second
                            // "?".
                            if (!updateUrl.endsWith("?")) {
                                updateUrl += "?"
                            }
                            updateUrl += postData
                        }

                        // SUCCESS is recorded only on the path that returns a non-empty URL.
                        errorCode = ServicesHelper.ACTIVITY_MANAGE_SUCCESS
                        updateUrl
                    } catch (e: JSONException) {
                        Logger.error(TAG, e)
                        errorCode = ServicesHelper.ACTIVITY_MANAGE_INTERNAL_ERROR
                        null
                    }
                }
            }.await()

            // Runs back on the main dispatcher once the IO work has finished.
            this@VowifiEnablement.onUrlLoaded(url)
        }
    }

    override fun onBackPressed() {
        val entryFragment = this.entryFragment
        //We have to check that the fragment can go back itself, otherwise we should just close.
        if (currentState == STATE_ENTRY && entryFragment.attemptGoBack()) {
            return
        }
        complete(ServicesHelper.ACTIVITY_MANAGE_CANCELED, true)
    }

    internal fun complete(code: Int, overrideTransition: Boolean) {
       // Int.MIN_VALUE as the status tells finishWithResult to attach no status extra.
       this.finishWithResult(code, Int.MIN_VALUE, overrideTransition)
    }

    internal fun retrieveStatus() {
        // Sets the state to loading, so a back press during this request cancels instead of
        // reaching the entry fragment.
        showLoadingFragment()

        GlobalScope.launch(Dispatchers.Main) {
            val status = async {
                withContext(Dispatchers.IO) {
                    degHelper.getVoWiFiStatus(token, true)
                }
            }.await()
            this@VowifiEnablement.onStatusLoaded(status)
        }
    }

    /**
     * Get the entry fragment and bring it to the front.
     */
    private fun showEntryFragment() {
        this.runOnUiThread {
            val url = this.url

            // An empty URL with an error recorded shows a toast and finishes with that code; with
            // no error recorded, the load is still running, so the loading fragment stays.
            if (url.isNullOrEmpty()) {
                if (this@VowifiEnablement.errorCode != UNSET_ERROR) {
                    Toast.makeText(this@VowifiEnablement, R.string.sprint_smf_activity_error_loading, Toast.LENGTH_SHORT).show()
                    complete(this@VowifiEnablement.errorCode, true)
                } else {
                    this.showLoadingFragment()
                }
                return@runOnUiThread
            }

            // The state changes even when the activity is finishing and the commit is skipped.
            currentState = STATE_ENTRY

            try {
                // Committing to a finishing or destroyed activity is skipped. A commit after state
                // is saved is still applied.
                if (!this.isFinishing && !this.isDestroyed) {
                    supportFragmentManager.beginTransaction()
                            .replace(R.id.sprint_smf_main_content, entryFragment)
                            .commitAllowingStateLoss()
                }
            } catch (e: Exception) {
                //Irrelevant.
            }
        }
    }

    /**
     * Return the result to the activity that launched this one.
     */
    private fun finishWithResult(code: Int, vowifiStatus: Int, overrideTransition: Boolean) {
        // Any status other than Int.MIN_VALUE, negatives such as -3 included, is returned in the
        // "smf_vowifi_status" extra.
        if (vowifiStatus > Int.MIN_VALUE) {
            val data = Intent()
            data.putExtra("smf_vowifi_status", vowifiStatus)
            setResult(code, data)
        } else {
            setResult(code)
        }

        if (overrideTransition) {
            overridePendingTransition(R.anim.sprint_smf_stay, R.anim.sprint_smf_slide_out)
        }
        finish()
    }

    private fun isCallingPackagePrivileged(pkgName: String?): Boolean {
        // callingPackage is null when the activity was not started for a result, so such callers
        // are never treated as trusted.
        if (pkgName.isNullOrEmpty()) {
            return false
        }

        val pmk = packageManager

        var appInfo: ApplicationInfo? = null
        var pInfo: PackageInfo? = null

        // A failed lookup leaves pInfo null, and the method returns false.
        try {
            pInfo = pmk.getPackageInfo(pkgName, 0)
        } catch (e: Exception) {
            //Irrelevant
        }

        // appInfo starts as null, so it always takes the value from pInfo here.
        appInfo = appInfo ?: pInfo?.applicationInfo
    
        if(appInfo == null) {
            return false;
        }

        return SmfPackageChecker.isTrustedUid(this, pInfo!!.applicationInfo.uid)
    }

    /**
     * Get the fragment used for showing the user something is happening, and bring it to the front.
     */
    private fun showLoadingFragment() {
        this.runOnUiThread {
            currentState = STATE_LOADING

            try {
                // Uses commit(), which throws if state is already saved; the catch below then
                // drops the transaction.
                if (!this.isFinishing && !this.isDestroyed) {
                    supportFragmentManager.beginTransaction()
                            .replace(R.id.sprint_smf_main_content, loadingFragment)
                            .commit()
                }
            } catch (e: Exception) {
                //Irrelevant
            }
        }
    }

    private fun onUrlLoaded(url: String?) {

        // Stored before the state check so that showEntryFragment can read it.
        this.url = url

        //We only take action if we're loading.
        if (currentState == STATE_LOADING) {
            //If the URL is good we show the entry fragment.
            if (url.isNullOrEmpty()) {
                Toast.makeText(this, R.string.sprint_smf_activity_error_loading, Toast.LENGTH_SHORT).show()
                complete(this.errorCode, true)
            } else {

                this.showEntryFragment()
            }
        }
    }

    /**
     * Asks the server whether the token grants access to the DEG info.
     */
    internal fun validateToken(context: Context, token: OAuthToken?): Boolean {
        // A null token returns false without any network request.
        if (token == null) {
            return false
        }

        val preferences = Preferences.get(context)
        // The endpoint is built from the preferences' server URL and quv path plus a fixed
        // validate path.
        val validateUrl = preferences.serverUrl + preferences.quvPath + "/smf/2.0/validate"
        val request = HttpRequest(context, validateUrl)
        HttpRequest.addHeader(request, "x-spr-date", HttpRequest.getDateFormat().format(Date()))
        request.setMethod("GET")
        request.addParameter("scope", "access_deg_info")
        // The Authorization header is added last, after the date header, method and scope
        // parameter are already on the request passed to createOAuthHeader.
        HttpRequest.addHeader(request, "Authorization", OAuthClient.createOAuthHeader(token, request))

        val response = request.execute()
        // No response or a non-success status counts as invalid.
        if (response == null) {
            context.packageName
            return false
        }
        if (!response.isSuccessful) {
            return false
        }

        val body = response.body
        try {
            // A null body is parsed as an empty string, which fails to parse and lands in the
            // catch.
            val json = JSONObject(body ?: "")
            if (SmfContract.Responses.ErrorResponse.isErrorResponse(json)) {
                return false
            }
            val data = json.getJSONArray("data")
            val length = data.length()
            var valid = false
            // The token is valid when any entry is true: [false, true] gives true, and an empty
            // array gives false. A non-boolean entry throws and yields false.
            for (i in 0 until length) {
                valid = valid or data.getBoolean(i)
            }
            return valid
        } catch (e: JSONException) {
            context.packageName
            Logger.error(TAG, e)
            return false
        }
    }

    private fun onStatusLoaded(status: Int) {
        // The result code is always SUCCESS; the fetched status travels in the extra.
        finishWithResult(ServicesHelper.ACTIVITY_MANAGE_SUCCESS, status, true)
    }

    companion object {
        private const val STATE_LOADING = 1
        private const val STATE_ENTRY = 2

        /**
         * Marks that no outcome has been recorded yet for the URL load.
         */
        private const val UNSET_ERROR = -600

        private val TAG = "SMF_" + VowifiEnablement::class.java.simpleName
    }
}
