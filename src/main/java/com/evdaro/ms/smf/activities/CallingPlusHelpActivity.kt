/*
 * Shows help pages in a WebView, with a preference list as the entry screen. The activity hosts
 * CallingPlusHelpListFragment, which loads one of two preference screens depending on
 * doesDeviceSupportCallingPlus. On a click, it pushes a ContentFragment onto the back stack,
 * passing a display code in the arguments bundle. ContentFragment reads that code, then on the IO
 * dispatcher sets plan from the SIM identity and decides whether the network passes
 * CellularNetworkManager.isInternetReachable(). Back on the main thread, loadHelpPage loads a page
 * under CARRIER_HUB_BASE_URL or a bundled asset, with a separate FAQ page when plan equals
 * BOOST_PLAN.
 */
package com.evdaro.ms.smf.activities

import android.app.Activity
import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ProgressBar
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat
import com.evdaro.ms.smf.R
import com.evdaro.ms.smf.device.doesDeviceSupportCallingPlus
import com.evdaro.ms.smf.internal.util.CellularNetworkManager
import com.evdaro.ms.smf.internal.util.SimIdentity
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class CallingPlusHelpActivity : FragmentActivity() {

    /**
     * The four DISPLAY_ codes travel under DISPLAY_KEY from onPreferenceClick to ContentFragment,
     * and loadHelpPage matches on them. A new page therefore needs a code here, a case in
     * onPreferenceClick and a case in loadHelpPage.
     */
    companion object {
        private const val DISPLAY_CP_OVERVIEW = 0
        private const val DISPLAY_CP_FAQ = 1
        private const val DISPLAY_WFC_OVERVIEW = 2
        private const val DISPLAY_WFC_FAQ = 3
        private const val BOOST_PLAN = "BOOST"
        /**
         * Compared only with the gid1 field of the parsed SIM identity, and only when no carrier
         * id was found.
         */
        private const val BOOST_CODE = "6230"
        private const val DISPLAY_KEY = "display"
        private const val CARRIER_HUB_BASE_URL = "https://help-pages.example/"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_sprint_smf_content)

        actionBar?.setDisplayHomeAsUpEnabled(true)

        // Set before anything can fail, so a caller that started this activity for a result gets
        // RESULT_OK however the user leaves.
        setResult(Activity.RESULT_OK)

        // Runs on every onCreate; savedInstanceState is not checked, so the list fragment is
        // placed in the container each time the activity is created.
        supportFragmentManager.beginTransaction().replace(R.id.sprint_smf_main_content, CallingPlusHelpListFragment()).commit()
    }

    /**
     * The up arrow enabled in onCreate behaves as back: from a ContentFragment it pops to the
     * list, and from the list it leaves the activity.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> {
                onBackPressed()
                return true
            }
            else -> return super.onOptionsItemSelected(item)
        }
    }

    /**
     * The companion keys must match the keys in the two preference XML screens; otherwise
     * findPreference returns null and no click listener is attached.
     */
    class CallingPlusHelpListFragment : PreferenceFragmentCompat(), Preference.OnPreferenceClickListener {

        companion object {
            private const val cpOverviewKey = "sprint_smf_cp_overview"
            private const val cpFaqKey = "sprint_smf_cp_faq"
            private const val wfcOverviewKey = "sprint_smf_wfc_overview"
            private const val wfcFaqKey = "sprint_smf_wfc_faq"
        }

        /**
         * Title, XML screen and the pair of listened keys are chosen together, so only the two
         * items of the loaded screen react to clicks.
         */
        override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
            if (doesDeviceSupportCallingPlus(activity)) {
                activity?.title = getString(R.string.sprint_smf_cp_help_title)
                setPreferencesFromResource(R.xml.sprint_smf_cp_help_prefs, rootKey)

                findPreference<Preference>(cpOverviewKey)?.onPreferenceClickListener = this
                findPreference<Preference>(cpFaqKey)?.onPreferenceClickListener = this
            } else {
                activity?.title = getString(R.string.sprint_smf_wfc_help_title)
                setPreferencesFromResource(R.xml.sprint_smf_wfc_help_prefs, rootKey)

                findPreference<Preference>(wfcOverviewKey)?.onPreferenceClickListener = this
                findPreference<Preference>(wfcFaqKey)?.onPreferenceClickListener = this
            }
        }

        /**
         * E.g. a click on wfcFaqKey stores DISPLAY_WFC_FAQ (3) under DISPLAY_KEY. A key outside
         * the four puts nothing in the bundle, so ContentFragment falls back to
         * DISPLAY_CP_OVERVIEW. Returning true marks the click as handled.
         */
        override fun onPreferenceClick(preference: Preference): Boolean {
            val key = preference.key
            val fragment = ContentFragment()
            val bundle = Bundle()
            when (key) {
                cpOverviewKey -> bundle.putInt(DISPLAY_KEY, DISPLAY_CP_OVERVIEW)
                cpFaqKey -> bundle.putInt(DISPLAY_KEY, DISPLAY_CP_FAQ)
                wfcOverviewKey -> bundle.putInt(DISPLAY_KEY, DISPLAY_WFC_OVERVIEW)
                wfcFaqKey -> bundle.putInt(DISPLAY_KEY, DISPLAY_WFC_FAQ)
            }
            fragment.arguments = bundle
            // addToBackStack makes back return to this list instead of closing the activity.
            fragmentManager?.beginTransaction()?.replace(R.id.sprint_smf_main_content, fragment)?.addToBackStack(null)?.commit()
            return true
        }

    }

    /**
     * Without arguments, onCreateView returns null, so no view is made and onViewCreated does not
     * run.
     */
    class ContentFragment : Fragment() {

        private var displayMode = 0
        /**
         * Empty until the IO block fills it from the SIM identity; loadHelpPage reads it only
         * after await, so it sees the parsed value.
         */
        var plan = ""

        override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
            arguments?: return null

            // A bundle without DISPLAY_KEY gives DISPLAY_CP_OVERVIEW.
            displayMode = arguments?.getInt(DISPLAY_KEY, DISPLAY_CP_OVERVIEW) ?: DISPLAY_CP_OVERVIEW
            return inflater.inflate(R.layout.fragment_sprint_smf_web_content, container, false)
        }

        override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
            super.onViewCreated(view, savedInstanceState)

            requireView().findViewById<WebView>(R.id.sprint_smf_content_webview)?.settings?.javaScriptEnabled = true
            requireView().findViewById<WebView>(R.id.sprint_smf_content_webview)?.settings?.javaScriptCanOpenWindowsAutomatically = true
            requireView().findViewById<WebView>(R.id.sprint_smf_content_webview)?.settings?.domStorageEnabled = true
            requireView().findViewById<WebView>(R.id.sprint_smf_content_webview)?.settings?.allowFileAccess = false
            // Hides the progress bar when any page finishes. It goes through the fragment's
            // current view, which is null once the view is destroyed, and the call is then
            // skipped.
            requireView().findViewById<WebView>(R.id.sprint_smf_content_webview)?.webViewClient = object : WebViewClient() {
                override fun onPageFinished(view: WebView, url: String) {
                    super.onPageFinished(view, url)
                    this@ContentFragment.view?.findViewById<ProgressBar>(R.id.help_progress_bar)?.visibility = View.GONE
                }
            }

            // Shown before the network check starts, so it stays up through both the check and the
            // page load.
            requireView().findViewById<ProgressBar>(R.id.help_progress_bar)?.visibility = View.VISIBLE

            // Starts on the main thread, runs the SIM and network work on IO, and resumes on main
            // for loadHelpPage, which touches the WebView.
            GlobalScope.launch(Dispatchers.Main) {
                val deferredValue: Deferred<Boolean> = async {
                    withContext(Dispatchers.IO) {
                        // decides whether the remote help pages can be loaded or the bundled assets are used
                        context?: return@withContext false
                        // When there is no context, the line above has already returned false,
                        // which means bundled assets.
                        val simIdentity = SimIdentity.PARSER.parse(context as Context)
                        //parse plan
                        plan = simIdentity.carrierId
                        // The carrier id takes precedence, and gid1 is consulted only when it is
                        // empty. E.g. an empty carrier id with gid1 equal to BOOST_CODE gives plan
                        // = BOOST_PLAN, while a non-empty carrier id is kept as it is.
                        if (plan.isEmpty() && simIdentity.gid1 == BOOST_CODE) {
                            //no carrier id found, but the code matches Boost's, so treat it as Boost
                            plan = BOOST_PLAN
                        }

                        val nfaPlan = plan
                        // A missing activity or connectivity service gives false, and the pages
                        // fall back to assets.
                        val cm = activity?.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager? ?: return@withContext false
                        //figure out what api we are running on, pre-Q there is activeNetworkInfo, which has been deprecated
                        //as of Q
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                            // From Q on, the active network's capabilities decide. Wi-Fi, cellular
                            // and Ethernet each run the reachability check; a missing network,
                            // missing capabilities or any other transport gives false.
                            val network = cm.activeNetwork ?: return@withContext false
                            val connectionProperties = cm.getNetworkCapabilities(network)
                                    ?: return@withContext false

                            //if we are connected through wifi, the mobile network or ethernet, run the connectivity check
                            if (connectionProperties.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
                                return@withContext CellularNetworkManager.isInternetReachable()
                            } else if (connectionProperties.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) {
                                return@withContext CellularNetworkManager.isInternetReachable()
                            } else if (connectionProperties.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)) {
                                return@withContext CellularNetworkManager.isInternetReachable()
                            } else {
                                //otherwise return false and just default to asset folder
                                return@withContext false
                            }
                        } else {
                            // Before Q, any connected active network runs the same reachability
                            // check, whatever its type.
                            val activeNetwork = cm.activeNetworkInfo
                            return@withContext if (activeNetwork != null && activeNetwork.isConnected) {
                                CellularNetworkManager.isInternetReachable()
                            } else {
                                //if we are not connected, return false
                                false
                            }
                        }

                    }
                }

                // await suspends without blocking the main thread. true selects the remote pages
                // and false the bundled assets.
                loadHelpPage(deferredValue.await())
            }
        }

        /**
         * Each display code maps to one page name, loaded from CARRIER_HUB_BASE_URL when online
         * and from the asset folder otherwise. Only the two FAQ codes switch to a _boost page when
         * plan equals BOOST_PLAN. E.g. DISPLAY_WFC_FAQ offline with plan BOOST_PLAN loads the
         * wfc_faq_boost.html asset. An unknown code, or a view that is already gone, loads
         * nothing.
         */
        private fun loadHelpPage(online: Boolean) {
            when (displayMode) {
                DISPLAY_CP_OVERVIEW -> {
                    if (online) view?.findViewById<WebView>(R.id.sprint_smf_content_webview)?.loadUrl("${CARRIER_HUB_BASE_URL}calling_plus_overview.html")
                    else view?.findViewById<WebView>(R.id.sprint_smf_content_webview)?.loadUrl("file:///android_asset/calling_plus_overview.html")
                }
                DISPLAY_CP_FAQ -> {
                    if (online) {
                        //online: load the remote page
                        if (plan == BOOST_PLAN) view?.findViewById<WebView>(R.id.sprint_smf_content_webview)?.loadUrl("${CARRIER_HUB_BASE_URL}calling_plus_faq_boost.html")
                        else view?.findViewById<WebView>(R.id.sprint_smf_content_webview)?.loadUrl("${CARRIER_HUB_BASE_URL}calling_plus_faq.html")
                    } else {
                        if (plan == BOOST_PLAN) view?.findViewById<WebView>(R.id.sprint_smf_content_webview)?.loadUrl("file:///android_asset/calling_plus_faq_boost.html")
                        else view?.findViewById<WebView>(R.id.sprint_smf_content_webview)?.loadUrl("file:///android_asset/calling_plus_faq.html")
                    }
                }
                DISPLAY_WFC_OVERVIEW -> {
                    if (online) view?.findViewById<WebView>(R.id.sprint_smf_content_webview)?.loadUrl("${CARRIER_HUB_BASE_URL}wfc_overview.html")
                    else view?.findViewById<WebView>(R.id.sprint_smf_content_webview)?.loadUrl("file:///android_asset/wfc_overview.html")
                }
                DISPLAY_WFC_FAQ -> {
                    if (online) {
                        if (plan == BOOST_PLAN) view?.findViewById<WebView>(R.id.sprint_smf_content_webview)?.loadUrl("${CARRIER_HUB_BASE_URL}wfc_faq_boost.html")
                        else view?.findViewById<WebView>(R.id.sprint_smf_content_webview)?.loadUrl("${CARRIER_HUB_BASE_URL}wfc_faq.html")
                    } else {
                        if (plan == BOOST_PLAN) view?.findViewById<WebView>(R.id.sprint_smf_content_webview)?.loadUrl("file:///android_asset/wfc_faq_boost.html")
                        else view?.findViewById<WebView>(R.id.sprint_smf_content_webview)?.loadUrl("file:///android_asset/wfc_faq.html")
                    }
                }
            }
        }

    }
}
