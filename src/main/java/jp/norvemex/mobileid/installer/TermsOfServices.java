/*
 * Shows the terms of service in a WebView; on accept it clears the pending terms-update flag and
 * routes onward. onCreate reads the routing extras (showSplash, UpdatePackId, scheme) and loads
 * the terms for the device locale, or moves on at once when none are returned. showNextScreen
 * forwards the scheme and pack id, picks a splash, welcome, enterprise or home screen or the
 * pack-details service, then closes this screen.
 */
package jp.norvemex.mobileid.installer;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;

import jp.norvemex.mobileid.installer.mts.MtsSchemeGetPackDetailsService;
import jp.norvemex.mobileid.installer.util.Preferences;
import jp.norvemex.mobileid.installer.util.Util;

public class TermsOfServices extends ChameleonActivity {
    public static final String TOS_UPDATE_AVAILABLE = "tos update available";
    private Button mBtnAccept;
    private WebView mToSWebView;
    private boolean showSplashScreen;
    String packid;
    String scheme;
    View.OnClickListener mOnClickUpdatePrefs = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Preferences.setTosUpdateFlag(false);
            setResult(RESULT_OK);
            showNextScreen();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The result defaults to cancelled, so only the accept button turns it into RESULT_OK;
        // leaving by back or by the no-terms shortcut keeps it cancelled.
        setResult(RESULT_CANCELED);
        setContentView(R.layout.activity_terms_of_services);
        showSplashScreen = getIntent().getBooleanExtra("showSplash", false);
        packid = getIntent().getStringExtra("UpdatePackId");
        scheme = getIntent().getStringExtra("scheme");
        mBtnAccept = (Button) findViewById(R.id.tos_accept_button);
        mBtnAccept.setText(R.string.agree);
        mBtnAccept.setOnClickListener(mOnClickUpdatePrefs);
        mToSWebView = (WebView) findViewById(R.id.tos_webview);
        
        getActionBar().setTitle(R.string.app_name);

        // Both branches load the same terms; an update only adds the update subtitle.
        if (getIntent().hasExtra(TOS_UPDATE_AVAILABLE)) {
            getActionBar().setSubtitle(R.string.update_tos_subtitle);
            String tos = Util.getTerms(getApplication().getResources()
                    .getConfiguration().locale);
            if (tos != null) {
                mToSWebView.loadDataWithBaseURL(
                        "http://www.norvemex.jp", tos, "text/html",
                        "utf-8", "");
            } else {
                // No terms came back for the locale, so the screen moves straight on.
                showNextScreen();
            }
        } else {
            String tos = Util.getTerms(getApplication().getResources()
                    .getConfiguration().locale);
            if (tos != null) {
                mToSWebView.loadDataWithBaseURL(
                        "http://www.norvemex.jp", tos, "text/html",
                        "utf-8", "");
            } else {
                showNextScreen();
            }
        }
        // JUST_TOS makes the screen read-only: with the accept button hidden, back is the only way
        // out.
        if (getIntent().hasExtra("JUST_TOS")) {
            mBtnAccept.setVisibility(View.GONE);
        } 
        Util.setActionBarTitleToDefaultTypeface(this);
    }


    @Override
    public void onBackPressed() {
        finish();
        super.onBackPressed();
    }


    @Override
    protected void onStop() {
        super.onStop();
    }

    final void showNextScreen() {

        Intent intent = new Intent();
        intent.putExtra("scheme", scheme);
        intent.putExtra("UpdatePackId", packid);
        // Splash takes priority over every other route. After it, first launch beats a scheme, a
        // scheme beats the UI lock, and home is the fallback.
        if (showSplashScreen) {
            intent.setClass(this, SplashScreen.class);
            log.v("CallStartActivity", intent);

            startActivity(intent);
        } else {
            if (Preferences.isFirstLaunch()) {
                intent.setClass(this, WelcomeActivity.class);
                log.v("CallStartActivity", intent);
                startActivity(intent);
            } else if (scheme != null) {
                // A scheme starts a service rather than an activity.
                intent.setClass(this, MtsSchemeGetPackDetailsService.class);
                log.v("CallStartService", intent);
                startService(intent);

            } else if (Preferences.isUILocked()) {
                // The enterprise route finishes and returns here; every other route reaches the
                // finish below.
                EnterpriseActivity.startEnterpriseActivity(this);
                finish();
                return;
            } else {
                intent.setClass(this, MobileIdHomeActivity.class);
                log.v("CallStartActivity", intent);
                startActivity(intent);
            }
        }
        finish();
    }

}
