/*
 * Shows an enablement web page inside the VowifiEnablement activity and passes the page's outcome
 * back to that activity. onCreate caches the host activity, and onCreateView then sets up the
 * WebView: user agent, JavaScript, URL and window handling, and the JavaScript bridge. The page
 * URL is loaded last. Load and certificate errors end the flow with an internal-error result. PDF
 * links and new-window requests are handed to outside apps, and bridge calls from the page either
 * refresh the account status or cancel. The host activity can call attemptGoBack to step back
 * through the page's history before it handles a back press itself.
 */
package com.evdaro.ms.smf.activities

import android.content.ActivityNotFoundException
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.net.http.SslError
import android.os.Bundle
import android.os.Message
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.JavascriptInterface
import android.webkit.SslErrorHandler
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Toast
import androidx.fragment.app.Fragment
import com.evdaro.ms.smf.R
import com.evdaro.ms.smf.ServicesHelper
import com.evdaro.ms.smf.device.doesDeviceNeedNoTouchWifiCalling
import com.evdaro.ms.smf.internal.http.HttpRequest
import com.evdaro.ms.smf.internal.util.Logger

/*@exclude*/
class AddressEntryFragment: Fragment() {

    private lateinit var webView: WebView
    /**
     * Set in onCreate, which the Fragment lifecycle runs before onCreateView reads it. If the host
     * is any other activity type, the cast there throws ClassCastException.
     */
    private lateinit var activity: VowifiEnablement

    companion object {
        private val logTag = "SMF_${AddressEntryFragment::class.java.simpleName}"
        /**
         * Page scripts reach the bridge methods under this global name, for example
         * WiFiCallingWebViewController.cancelButtonPressed().
         */
        private const val jsInterfaceName = "WiFiCallingWebViewController"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        activity = getActivity() as VowifiEnablement
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.fragment_sprint_smf_address_entry, container, false)
        webView = view.findViewById(R.id.sprint_smf_vowifi_webview)

        // The user agent is chosen before loadUrl, so even the first request carries the variant
        // that fits this device.
        if (doesDeviceNeedNoTouchWifiCalling(activity.applicationContext)) {
            webView.settings.userAgentString = HttpRequest.getUserAgentNoTouch()
        } else {
            webView.settings.userAgentString = HttpRequest.getUserAgent()
        }

        webView.settings.javaScriptEnabled = true
        webView.settings.javaScriptCanOpenWindowsAutomatically = true
        webView.settings.allowFileAccess = false
        webView.requestFocus(View.FOCUS_DOWN)
        // With multiple windows supported, a window.open call from the page is routed to
        // onCreateWindow below.
        webView.settings.setSupportMultipleWindows(true)
        webView.webViewClient = object: WebViewClient() {
            override fun onPageStarted(view: WebView, url: String, favicon: Bitmap?) {

            }

            override fun onPageFinished(view: WebView, url: String) {

            }

            // Any certificate error ends the whole flow: a toast is shown and the activity
            // completes with ACTIVITY_MANAGE_INTERNAL_ERROR.
            override fun onReceivedSslError(view: WebView, handler: SslErrorHandler, error: SslError) {
                error.primaryError
                Toast.makeText(activity, R.string.sprint_smf_activity_error_loading, Toast.LENGTH_SHORT).show()
                activity.complete(ServicesHelper.ACTIVITY_MANAGE_INTERNAL_ERROR, true)
            }

            override fun onReceivedError(view: WebView, errorCode: Int, description: String, failingUrl: String) {
                errorCode
                Toast.makeText(activity, R.string.sprint_smf_activity_error_loading, Toast.LENGTH_SHORT).show()
                activity.complete(ServicesHelper.ACTIVITY_MANAGE_INTERNAL_ERROR, true)
            }

            override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
                // The match is case-sensitive and includes any query string, so "doc.pdf" is
                // handed off but "doc.PDF" or "doc.pdf?x=1" loads in the WebView. Returning true
                // stops the WebView from loading the URL, even when no viewer app exists and only
                // a log entry results.
                return if (url.isNotEmpty() && url.endsWith(".pdf")) {
                    val i = Intent(Intent.ACTION_VIEW)
                    i.data = Uri.parse(url)
                    try {
                        view.context.startActivity(i) // PDFs are handed to an external viewer
                    } catch (exception: ActivityNotFoundException) {
                        Logger.error(logTag, exception)
                    }
                    true
                } else {
                    false
                }
            }

            override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest?): Boolean {
                // A null request becomes an empty URL, which returns false and leaves loading to
                // the WebView.
                val url = request?.url?.toString() ?: ""
                return if (url.isNotEmpty() && url.endsWith(".pdf")) {
                    val i = Intent(Intent.ACTION_VIEW)
                    i.data = Uri.parse(url)
                    try {
                        view.context.startActivity(i) // PDFs are handed to an external viewer
                    } catch (exception: ActivityNotFoundException) {
                        Logger.error(logTag, exception)
                    }
                    true
                } else {
                    false
                }
            }
        }
        webView.webChromeClient = object : WebChromeClient() {
            override fun onCreateWindow(view: WebView, isDialog: Boolean, isUserGesture: Boolean, resultMsg: Message): Boolean {

                // The new window's URL is taken from the last hit-tested link. A window opened by
                // script without a tapped link has no extra, so false is returned.
                val newWebPageResult = view.hitTestResult
                val newUrl = newWebPageResult.extra

                if (newUrl.isNullOrEmpty()) return false

                val i = Intent(Intent.ACTION_VIEW)
                i.data = Uri.parse(newUrl)
                try {
                    view.context.startActivity(i)
                } catch (exception: ActivityNotFoundException) {
                    Logger.error(logTag, exception)
                }

                // false is returned even after the URL is handed off, so resultMsg is never sent
                // and the WebView opens no window of its own.
                return false
            }
        }
        val jsBridge = JavascriptBridge().apply {}
        webView.addJavascriptInterface(jsBridge, jsInterfaceName)

        // With a null or empty URL nothing is loaded and the page stays blank.
        activity.url?.let { url ->
            if (url.isNotEmpty()) webView.loadUrl(url)
        }

        return view
    }

    /**
     * Returns false before onCreateView has run or when there is no web history, so the caller can
     * handle the back press itself.
     */
    internal fun attemptGoBack(): Boolean {
        if (this::webView.isInitialized) {
            if (webView.canGoBack()) {
                webView.goBack()
                return true
            }
        }
        return false
    }

    /*
    Subsequent calls to onCreateView() and onViewCreated() are made after the view hierarchy
    was destroyed which is a signal to teardown fragment resources.
     */
    override fun onDestroyView() {
        super.onDestroyView()
    }

    /**
     * WebView calls these methods from page JavaScript on its own background thread, not on the
     * main thread.
     */
    inner class JavascriptBridge {

        @JavascriptInterface
        fun phoneServicesAccountStatusChanged() {
            // Sent by the page when the account state changes, so the host can fetch the status
            // again.
            activity.retrieveStatus()
        }

        /*
        Definition:
        Allow user to abort registration process before provider returns SUCCESS or FAILURE
         */
        @JavascriptInterface
        fun cancelButtonPressed() {
            activity.complete(ServicesHelper.ACTIVITY_MANAGE_CANCELED, true)
        }
    }
}
