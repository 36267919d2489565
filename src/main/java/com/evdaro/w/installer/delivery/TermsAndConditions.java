/*
 * Shows the general terms, read from a bundled HTML asset, together with pack-specific terms
 * passed in the launching intent, and returns RESULT_OK when the user agrees or RESULT_CANCELED
 * when they decline or the terms cannot be shown. Tapping the toggle expands the terms panel and,
 * on the first expansion, starts a LoadThread. Its onPostExecute calls MyHandler.handle, which
 * stores the text and runs mLoadContent to render both parts in the WebView. A running LoadThread
 * survives rotation through the non-configuration instance and is rebound to the new activity's
 * handler, while loaded text and the expanded state are carried through the saved-instance bundle.
 */
package com.evdaro.w.installer.delivery;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.animation.TranslateAnimation;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.evdaro.w.installer.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class TermsAndConditions extends Activity {
    
    /**
     * Intent extra holding the pack-specific terms; a missing value is treated as empty text.
     */
    public static final String EXTRA_ADDITIONAL_TERMS_AND_CONDITIONS = "terms";
    
    WebView mWeb;
    String mGeneralTc;
    String mPackTc;
    Button mAgree;
    String mPackId;
    RelativeLayout mFrame;
    /**
     * Whether the terms panel is expanded; it is saved across recreation and lets toggleTC pick
     * show or hide.
     */
    boolean tcExpanded = false;
    
    LoadThread loadThread;
    ImageView toggleArrow;
    
    /**
     * Receives the loaded general terms; after rotation a retained LoadThread is pointed at the
     * new instance's handler.
     */
    MyHandler mHandler = new MyHandler();
    /**
     * Rendering step run on the UI thread once the general terms arrive from LoadThread or are
     * restored from the bundle.
     */
    final Runnable mLoadContent = new Runnable() {
        @Override
        public void run() {
            // The activity may already be closing when the load completes, so no views are touched
            // then.
            if (isFinishing()) {
                return;
            }
            
            findViewById(R.id.progress).setVisibility(View.GONE);
            // mPackTc is never null after onCreate, so this test really depends on the general
            // terms, which stay null when reading the asset failed; that case cancels and closes
            // the screen.
            if ((mGeneralTc != null) && (mPackTc != null)) {
                // onDestroy clears mWeb, so a fresh WebView is created and added to the frame when
                // needed.
                if (mWeb == null) {
                    mWeb = new WebView(TermsAndConditions.this);
                    mWeb.setWebViewClient(mWebClient);
                    mFrame.addView(mWeb);
                }
                
                // Both parts go into one white span, general terms first, then a paragraph break
                // and the pack terms; with empty pack terms only the general text shows.
                mWeb.loadDataWithBaseURL(null, "<span style=\"color:#FFFFFF;\">" + mGeneralTc + "<p>" + mPackTc + "</span>", "text/html", "utf-8", null);
                mAgree.setEnabled(true);
            } else {
                setResult(RESULT_CANCELED);
                finish();
            }
        }
    };
    
    final View.OnClickListener mAgreeClicked = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            setResult(RESULT_OK);
            finish();
        }
    };
    
    final View.OnClickListener mDeclineClicked = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            setResult(RESULT_CANCELED);
            finish();
        }
    };
    
    final WebViewClient mWebClient = new WebViewClient() {
        // re-enable agree button when page has finished loading
        @Override
        public void onPageFinished(WebView view, String url) {
            mAgree.setEnabled(true);
        }
    };
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.terms_and_conditions);
        ((TextView) findViewById(R.id.title)).setText(R.string.title_terms_and_conditions);
        mFrame = (RelativeLayout) findViewById(R.id.terms_and_conditions_body);
        
        toggleArrow = (ImageView) findViewById(R.id.toggle_arrow);
        
        mAgree = (Button) findViewById(R.id.button_agree);
        mAgree.setOnClickListener(mAgreeClicked);
        
        mWeb = (WebView) findViewById(R.id.wv_terms_and_cond);
        mWeb.setWebViewClient(mWebClient);
        
        // Alpha is zero, so the page is drawn over the layout's own background.
        mWeb.setBackgroundColor(0x00000000);
        
        
        findViewById(R.id.button_decline).setOnClickListener(mDeclineClicked);
        
        mPackTc = getIntent().getStringExtra(EXTRA_ADDITIONAL_TERMS_AND_CONDITIONS);
        // A missing extra becomes an empty string so that the non-null check in mLoadContent does
        // not reject terms without pack text.
        if (mPackTc == null) {
            mPackTc = "";
        }
        
        // this is to let us handle the ansync thread that loads the T&C if
        // device is rotated during load.
        if (getLastNonConfigurationInstance() != null) {
            loadThread = (LoadThread) this.getLastNonConfigurationInstance();
            // The retained task still holds the previous activity's handler; swapping in mHandler
            // makes its result reach this instance.
            loadThread.setHandler(mHandler);
        }
        
        if (loadThread != null && !loadThread.getStatus().equals(AsyncTask.Status.FINISHED)) {
            // rotating during load fix. need to restart the progress dialog on
            // rotate
            findViewById(R.id.progress).setVisibility(View.VISIBLE);
            // disable agree button while load of new content is underway
            mAgree.setEnabled(false);
        }
    }
    
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Loaded text is saved so a recreated activity can render without reading the asset again.
        outState.putString("mGeneralTc", mGeneralTc);
        outState.putString("mPackTc", mPackTc);
        outState.putBoolean("tcExpanded", tcExpanded);
    }
    
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        mGeneralTc = savedInstanceState.getString("mGeneralTc");
        mPackTc = savedInstanceState.getString("mPackTc");
        tcExpanded = savedInstanceState.getBoolean("tcExpanded");
        // Renders at once only when the general text was loaded before recreation; otherwise a
        // retained LoadThread delivers it later.
        if ((mGeneralTc != null) && (mPackTc != null)) {
            mLoadContent.run();
        }
        // Reapplies the panel state, which also resets the arrow icon.
        if (tcExpanded)
            showTC();
        else
            hideTC();
    }
    
    @Override
    public Object onRetainNonConfigurationInstance() {
        // Only a task still running while the activity is merely being recreated is handed over; a
        // finished task or a finishing activity passes null, so onCreate starts without one.
        if (!isFinishing() && loadThread != null && !loadThread.getStatus().equals(AsyncTask.Status.FINISHED)) {
            return loadThread;
        } else {
            return null;
        }
    }
    
    /**
     * Click handler taking the clicked view. Example: first tap expands and, as mGeneralTc is
     * null, loads; second tap collapses; third tap expands again without reloading because the
     * text is kept.
     */
    public void toggleTC(View v) {
        if (!tcExpanded) {
            showTC();
            if (mGeneralTc == null) {
                loadContent();
            }
        } else {
            hideTC();
        }
    }
    
    private void showTC() {
        tcExpanded = true;
        mWeb.setVisibility(View.VISIBLE);
        toggleArrow.setImageResource(R.drawable.ic_disclaimer_arrow_show);
        // Slides the WebView down from one of its own heights above its place (Y delta -1 to 0)
        // over 100 ms.
        TranslateAnimation ta = new TranslateAnimation(TranslateAnimation.RELATIVE_TO_SELF, 0.0f, TranslateAnimation.RELATIVE_TO_SELF, 0.0f, TranslateAnimation.RELATIVE_TO_SELF, -1f, TranslateAnimation.RELATIVE_TO_SELF, 0.0f);
        ta.setDuration(100);
        mWeb.setAnimation(ta);
    }
    
    private void hideTC() {
        tcExpanded = false;
        mWeb.setVisibility(View.GONE);
        toggleArrow.setImageResource(R.drawable.ic_disclaimer_arrow_hide);
        // Slides the WebView up by its own height (Y delta 0 to -1) over 200 ms while it is set to
        // GONE.
        TranslateAnimation ta = new TranslateAnimation(TranslateAnimation.RELATIVE_TO_SELF, 0.0f, TranslateAnimation.RELATIVE_TO_SELF, 0.0f, TranslateAnimation.RELATIVE_TO_SELF, 0f, TranslateAnimation.RELATIVE_TO_SELF, -1.0f);
        ta.setDuration(200);
        mWeb.setAnimation(ta);
    }
    
    private void loadContent() {
        // The progress view stays visible until mLoadContent hides it.
        findViewById(R.id.progress).setVisibility(View.VISIBLE);
        loadThread = new LoadThread(mHandler);
        loadThread.execute();
    }
    
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mWeb != null) {
            // The WebView is detached from the frame before destroy, and the field is cleared so
            // mLoadContent would build a new one.
            mFrame.removeAllViews();
            mWeb.destroy();
            mWeb = null;
        }
    }
    
    private class MyHandler {
        /**
         * Called from onPostExecute, so already on the UI thread; runOnUiThread then runs
         * mLoadContent straight away.
         */
        public void handle(String genericTC) {
            mGeneralTc = genericTC;
            runOnUiThread(mLoadContent);
        }
    }
    
    private class LoadThread extends AsyncTask<Void,Void,Void> {
        MyHandler handler;
        String generalTC;
        
        public LoadThread(MyHandler handler) {
            this.handler = handler;
        }
        
        @Override
        protected Void doInBackground(Void... params) {
            try {
                InputStream mInput = getAssets().open("SprintTandC.html");
                InputStreamReader mReader = new InputStreamReader(mInput);
                BufferedReader mBufferReader = new BufferedReader(mReader);
                String mText = "";
                StringBuilder sb = new StringBuilder();
                
                // readLine drops line terminators, so lines are joined with nothing between them:
                // lines "<b>a" and "b</b>" become "<b>ab</b>".
                while ((mText = mBufferReader.readLine()) != null) {
                    sb.append(mText);
                }
                
                mInput.close();
                
                generalTC = sb.toString();
                
                return null;
                
            } catch (IOException e) {
                // On failure generalTC stays null, which makes mLoadContent cancel the screen.
                e.printStackTrace();
            }
            return null;
        }
        
        @Override
        protected void onPostExecute(Void result) {
            // Uses whichever handler was set last, so after rotation the result goes to the
            // current activity.
            handler.handle(generalTC);
        }
        
        public void setHandler(MyHandler handler) {
            this.handler = handler;
        }
    }
    
}
