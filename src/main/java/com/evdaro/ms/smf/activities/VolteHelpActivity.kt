/*
 * Shows help pages in a FragmentActivity: a preference list of two FAQ entries is shown first, and
 * tapping an entry replaces it with a ContentFragment whose arguments carry a display mode. The
 * mode selects both the activity title and which page the WebView loads. ContentFragment checks
 * network reachability on the IO dispatcher, then loads either a remote page under HELP_BASE_URL
 * or a bundled asset page. The variant of that page depends on carrierType. A back stack listener
 * restores the help title after the content page is popped.
 */
package com.evdaro.ms.smf.activities

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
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
import androidx.annotation.RequiresPermission
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat
import com.evdaro.ms.smf.R
import com.evdaro.ms.smf.internal.util.CellularNetworkManager
import com.evdaro.ms.smf.internal.util.SimIdentity
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class VolteHelpActivity : FragmentActivity() {

    companion object {

        private const val VOLTE_FAQ_KEY: String = "sprint_smf_volte_faq"
        private const val WFC_FAQ_KEY: String = "sprint_smf_wfc_faq"

        /**
         * These modes are stored under DISPLAY_ARG_KEY in the fragment arguments, and
         * ContentFragment reads them to pick its title and page.
         */
        private const val VOLTE_DISPLAY_MODE: Int = 0
        private const val WFC_DISPLAY_MODE: Int = 1

        /**
         * carrierType is set to BOOST_TAG only when the SIM's carrier id is empty and gid1 equals
         * BOOST_CARRIER_ID, and BOOST_TAG selects the _boost page files.
         */
        private const val BOOST_TAG: String = "BOOST"
        private const val BOOST_CARRIER_ID = "6230"

        private const val DISPLAY_ARG_KEY = "display"

        /**
         * loadHelpPage appends a page file name to this base when the network check succeeds.
         */
        private const val HELP_BASE_URL: String = "https://faq-pages.example/"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_sprint_smf_content)

        val actionBar = actionBar
        actionBar?.setDisplayHomeAsUpEnabled(true)

        // The result is set up front, so every exit from the activity returns RESULT_OK.
        setResult(RESULT_OK)
        title = getString(R.string.sprint_smf_volte_help_title)

        // The list is not added to the back stack, so pressing back while it is showing finishes
        // the activity instead of leaving an empty container.
        supportFragmentManager
            .beginTransaction()
            .replace(R.id.sprint_smf_main_content, VolteHelpListFragment())
            .commit()

        // ContentFragment overwrites the activity title, so when its entry is popped and the stack
        // is empty again, this puts the list title back.
        supportFragmentManager.addOnBackStackChangedListener {
            if (supportFragmentManager.backStackEntryCount == 0) {
                setTitle(R.string.sprint_smf_volte_help_title)
            }
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return if (item.itemId == android.R.id.home) {
            // The up arrow acts like back: it pops the content page if one is shown, otherwise it
            // finishes the activity.
            onBackPressed()

            true
        } else {
            super.onOptionsItemSelected(item)
        }
    }

    class VolteHelpListFragment : PreferenceFragmentCompat(), Preference.OnPreferenceClickListener {


        override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
            setPreferencesFromResource(R.xml.sprint_smf_volte_help_prefs, rootKey)

            // Both FAQ entries share this fragment as their click listener, and a key absent from
            // the XML yields null and is skipped.
            var pref: Preference? = findPreference(VOLTE_FAQ_KEY)
            pref?.onPreferenceClickListener = this

            pref = findPreference(WFC_FAQ_KEY)
            pref?.onPreferenceClickListener = this
        }

        override fun onPreferenceClick(preference: Preference): Boolean {

            val displayFor: String? = preference?.key
            val pageFragment = ContentFragment()
            val argBundle = Bundle()

            // Any other key leaves the bundle empty, and ContentFragment then falls back to
            // VOLTE_DISPLAY_MODE through the getInt default.
            when (displayFor) {
                VOLTE_FAQ_KEY -> argBundle.putInt(DISPLAY_ARG_KEY, VOLTE_DISPLAY_MODE)
                WFC_FAQ_KEY -> argBundle.putInt(DISPLAY_ARG_KEY, WFC_DISPLAY_MODE)
            }

            pageFragment.arguments = argBundle

            // addToBackStack lets back or up return to the list, which in turn fires the
            // activity's back stack listener.
            fragmentManager?.beginTransaction()
                ?.replace(R.id.sprint_smf_main_content, pageFragment)
                ?.addToBackStack(null)
                ?.commit()

            return true
        }

        override fun onDestroyView() {

            super.onDestroyView()
        }
    }

    class ContentFragment : Fragment() {

        /**
         * displayMode is set in onCreateView, and carrierType is written by networkCheck before
         * loadHelpPage reads it, because loadHelpPage only runs after the await.
         */
        private var displayMode: Int = 0
        private var carrierType: String = ""

        override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
        ): View? {
            // Returning no view means onViewCreated is not called, so no page is loaded.
            val bundleArgs = arguments ?: return null

            displayMode = bundleArgs.getInt(DISPLAY_ARG_KEY, VOLTE_DISPLAY_MODE)
            when (displayMode) {
                VOLTE_DISPLAY_MODE -> activity?.title = getString(R.string.sprint_smf_volte_faq_title)
                WFC_DISPLAY_MODE -> activity?.title = getString(R.string.sprint_smf_wfc_faq_title)
            }

            return inflater.inflate(R.layout.fragment_sprint_smf_web_content, container, false)
        }

        override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
            super.onViewCreated(view, savedInstanceState)

            val webView = view.findViewById<WebView?>(R.id.sprint_smf_content_webview)

            webView?.settings?.javaScriptEnabled = true
            webView?.settings?.javaScriptCanOpenWindowsAutomatically = true
            webView?.settings?.domStorageEnabled = true
            webView?.settings?.allowFileAccess = false

            // The progress bar is looked up again through the fragment's current view, so if the
            // view is already gone by the time a page finishes, the safe call does nothing.
            webView?.webViewClient = object : WebViewClient() {
                override fun onPageFinished(view: WebView, url: String) {
                    super.onPageFinished(view, url)

                    val progressBar = this@ContentFragment.view
                        ?.findViewById<ProgressBar?>(R.id.help_progress_bar)

                    progressBar?.visibility = View.GONE
                }
            }

            // The bar is shown before the network check starts, so it stays visible through both
            // the check and the page load.
            val progressBar = view.findViewById<ProgressBar?>(R.id.help_progress_bar)
            progressBar?.visibility = View.VISIBLE

            // The check runs on the IO dispatcher while the page is loaded back on the main
            // dispatcher, where WebView calls belong. A null result counts as false and picks the
            // bundled asset.
            GlobalScope.launch(Dispatchers.Main) {
                val network: Deferred<Boolean?> = async {
                    return@async withContext(Dispatchers.IO) {
                        networkCheck()
                    }
                }

                loadHelpPage(
                    network.await() ?: false
                )
            }
        }

        @RequiresPermission(value = "android.permission.ACCESS_NETWORK_STATE")
        private suspend fun networkCheck(): Boolean? {
            // Without a context the fragment is detached, so the check returns false and
            // carrierType keeps its empty value, which means the default pages are used.
            val cxt = context ?: return false

            val simIdentity: SimIdentity = SimIdentity.PARSER.getInstance(cxt)
            carrierType = simIdentity.carrierId

            // Example: carrierId is "" and gid1 equals BOOST_CARRIER_ID, so carrierType becomes
            // BOOST_TAG. A non-empty carrierId is kept as it is and leads to the default pages
            // unless it equals BOOST_TAG.
            if (carrierType.isEmpty()) {
                when (simIdentity.gid1) {
                    BOOST_CARRIER_ID -> carrierType = BOOST_TAG
                    else -> {}
                }
            }

            val conMan =
                activity?.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager? ?: return false


            // On Q and later, a missing active network or missing capabilities returns false. A
            // cellular, Wi-Fi or ethernet transport still has to pass the reachability check, and
            // any other transport returns false.
            return when {
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q -> {
                    val nw: Network = conMan.activeNetwork ?: return false
                    val nwcap: NetworkCapabilities = conMan.getNetworkCapabilities(nw) ?: return false

                    when {
                        nwcap.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> {
                            CellularNetworkManager.isInternetReachable()
                        }
                        nwcap.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> {
                            CellularNetworkManager.isInternetReachable()
                        }
                        nwcap.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> {
                            CellularNetworkManager.isInternetReachable()
                        }
                        else -> {
                            false
                        }
                    }
                }
                else -> {
                    // Before Q, the deprecated NetworkInfo must report the device as connected and
                    // the reachability check must also pass.
                    @Suppress("DEPRECATION")
                    return conMan.activeNetworkInfo?.isConnected == true && CellularNetworkManager.isInternetReachable()
                }
            }
        }

        @Suppress("DEPRECATION")
        private fun loadHelpPage(isNetworkAvailable: Boolean) {

            val webView = view?.findViewById<WebView?>(R.id.sprint_smf_content_webview)
            when (displayMode) {
                VOLTE_DISPLAY_MODE -> {
                    webView?.let {
                        when (isNetworkAvailable) {
                            true -> {
                                when (carrierType) {
                                    BOOST_TAG -> {
                                        it.loadUrl("${HELP_BASE_URL}volte_faq_boost.html")
                                    }
                                    else -> {
                                        it.loadUrl("${HELP_BASE_URL}volte_faq.html")
                                    }
                                }
                            }
                            else -> {
                                when (carrierType) {
                                    BOOST_TAG -> {
                                        it.loadUrl("file:///android_asset/volte_faq_boost.html")
                                    }
                                    else -> {
                                        it.loadUrl("file:///android_asset/volte_faq.html")
                                    }
                                }
                            }
                        }
                    }
                }
                WFC_DISPLAY_MODE -> {
                    webView?.let {
                        when (isNetworkAvailable) {
                            true -> {
                                when (carrierType) {
                                    BOOST_TAG -> {
                                        it.loadUrl("${HELP_BASE_URL}wfc_faq_boost.html")
                                    }
                                    else -> {
                                        it.loadUrl("${HELP_BASE_URL}wfc_faq.html")
                                    }
                                }
                            }
                            else -> {
                                when (carrierType) {
                                    BOOST_TAG -> {
                                        it.loadUrl("file:///android_asset/wfc_faq_boost.html")
                                    }
                                    else -> {
                                        it.loadUrl("file:///android_asset/wfc_faq.html")
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }

        override fun onDestroyView() {

            super.onDestroyView()
        }
    }
}
