/*
 * Shows general and pack-specific terms in a collapsible WebView and returns RESULT_OK or
 * RESULT_CANCELED to the caller. The text is fetched by a background AsyncTask the first time the
 * panel is expanded. Its results pass through MyHandler into mGeneralTc and mPackTc, and
 * mLoadContent then renders them on the UI thread or shows a retry dialog. Across configuration
 * changes, a running task is handed to the new instance through onRetainNonConfigurationInstance
 * and pointed at the new handler. Loaded text and the expansion state are carried in the
 * saved-instance bundle.
 */
package com.evdaro.w.installer;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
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

import com.evdaro.w.installer.psi.PsiContentManager;

/**
 * Show terms aync/threaded server checking
 */

public class TermsAndConditions extends Activity {
    Button mAgree;
    RelativeLayout mFrame;
    WebView mWeb;
    String mGeneralTc;
    String mPackTc;
    String mPackId;
    LoadThread loadThread;
    ImageView toggleArrow;

    static final int DIALOG_ERROR_RETRY = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.terms_and_conditions);

        // Without a pack id there is nothing to load, so the activity closes at once without
        // setting a result.
        mPackId = getIntent().getStringExtra("packId");
        if (mPackId == null)
            finish();
        else {
            TextView textTitle = (TextView) findViewById(R.id.title);
            textTitle.setText(R.string.title_terms_and_conditions);
            mFrame = (RelativeLayout) findViewById(R.id.terms_and_conditions_body);
            toggleArrow = (ImageView) findViewById(R.id.toggle_arrow);
        	mAgree = (Button) findViewById(R.id.button_agree);
            mAgree.setOnClickListener(mAgreeClicked);
            mWeb = (WebView) findViewById(R.id.wv_terms_and_cond);
            mWeb.setWebViewClient(mWebClient);
            // The background is fully transparent so the layout behind shows through, and
            // mLoadContent forces the text to white.
            mWeb.setBackgroundColor(0x00000000);
            findViewById(R.id.button_decline).setOnClickListener(
                    mDeclineClicked);

            // A task retained from the previous instance still points at that instance's handler,
            // so setHandler sends its result here instead.
            if (getLastNonConfigurationInstance() != null) {
                loadThread = (LoadThread) getLastNonConfigurationInstance();
                loadThread.setHandler(mHandler);
            }

            // While a retained task is still running, progress stays visible and Agree stays
            // disabled until mLoadContent runs.
            if (loadThread != null
                    && !loadThread.getStatus().equals(AsyncTask.Status.FINISHED)) {
                findViewById(R.id.progress).setVisibility(View.VISIBLE);
                mAgree.setEnabled(false);
            }
            
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saved text is rendered again in onRestoreInstanceState without another server request.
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
        
        // Rendering happens only when both texts survived, because mLoadContent would show the
        // error dialog if either were missing.
        if (mGeneralTc != null && mPackTc != null) {
        	mLoadContent.run();
        }
        if (tcExpanded) {
        	showTC();
        } else {
        	hideTC();
        }
    }

    @Override
    public Object onRetainNonConfigurationInstance() {
        // The running task is handed over only when the activity is being recreated, not when it
        // is finishing or the task is done.
        if (!isFinishing() && loadThread != null
                && !loadThread.getStatus().equals(AsyncTask.Status.FINISHED)) {
            return loadThread;
        } else {
            return null;
        }
    }

    
    /**
     * Tracks whether the terms panel is shown and is kept across recreation through the
     * instance-state bundle.
     */
    boolean tcExpanded = false;

    /**
     * The first expand starts the download, and later expands reuse mGeneralTc when it is already
     * set.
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

        // Slides the WebView down from one full height of itself above (Y from -1 to 0) over 100
        // ms.
        TranslateAnimation animation =
            new TranslateAnimation
            (TranslateAnimation.RELATIVE_TO_SELF, 0, 
             TranslateAnimation.RELATIVE_TO_SELF, 0, 
             TranslateAnimation.RELATIVE_TO_SELF, -1,
             TranslateAnimation.RELATIVE_TO_SELF, 0
                );
        animation.setDuration(100);

    	
    	mWeb.setAnimation(animation);
    }
    
    private void hideTC() {
    	tcExpanded = false;
    	mWeb.setVisibility(View.GONE);
    	toggleArrow.setImageResource(R.drawable.ic_disclaimer_arrow_hide);

        // Plays the reverse slide, with Y going from 0 to -1 height, over 200 ms.
        TranslateAnimation animation =
            new TranslateAnimation
            (TranslateAnimation.RELATIVE_TO_SELF, 0, 
             TranslateAnimation.RELATIVE_TO_SELF, 0, 
             TranslateAnimation.RELATIVE_TO_SELF, 0,
             TranslateAnimation.RELATIVE_TO_SELF, -1
                );
        animation.setDuration(200);

    	
    	mWeb.setAnimation(animation);
    }

    /**
     * Runs on the UI thread after a load or a restore, and renders only when both strings are
     * present; if either is missing it shows the retry dialog. The isFinishing check keeps a late
     * result from touching an activity that is closing.
     */
    final Runnable mLoadContent = new Runnable() {
        @SuppressWarnings("deprecation")
        public void run() {
            if (!isFinishing()) {
                TermsAndConditions.this.findViewById(R.id.progress)
                        .setVisibility(View.GONE);
                if (mGeneralTc != null && mPackTc != null) {
                    // The two texts are wrapped in a white span, separated by a paragraph tag, and
                    // loaded with no base URL.
                    mWeb.loadDataWithBaseURL(null, "<span style=\"color:#FFFFFF;\">" + mGeneralTc
                            + "<p>" + mPackTc +"</span>", "text/html",
                            "utf-8", null);
                    mAgree.setEnabled(true);
                } else {
                    TermsAndConditions.this.showDialog(DIALOG_ERROR_RETRY);
                }
            }
        }
    };

    final View.OnClickListener mAgreeClicked = new View.OnClickListener() {
        public void onClick(View v) {
            setResult(RESULT_OK);
            finish();
        }
    };

    final View.OnClickListener mDeclineClicked = new View.OnClickListener() {
        public void onClick(View v) {
            setResult(RESULT_CANCELED);
            finish();
        }
    };

    final WebViewClient mWebClient = new WebViewClient() {
        @Override
        public void onPageFinished(WebView view, String url) {
            // Agree is also enabled once the page has finished rendering.
            mAgree.setEnabled(true);
        }
    };

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mWeb != null) {
            // The WebView is removed from the layout before it is destroyed, and nulling mWeb
            // makes a repeat call skip this block.
            mFrame.removeAllViews();
            mWeb.destroy();
            mWeb = null;
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
        // Retry starts a new task, while Cancel or dismissing the dialog closes the activity with
        // RESULT_CANCELED.
        case DIALOG_ERROR_RETRY: {
            return new AlertDialog.Builder(this).setTitle(
                    getString(R.string.server_error_title)).setMessage(
                    getText(R.string.server_error_message)).setPositiveButton(
                    R.string.retry, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface di, int which) {
                            loadContent();
                        }
                    }).setNegativeButton(android.R.string.cancel,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface di, int which) {
                            setResult(RESULT_CANCELED);
                            finish();
                        }
                    }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                public void onCancel(DialogInterface dialog) {
                    setResult(RESULT_CANCELED);
                    finish();
                }
            }).create();
        }
        default:
            return null;
        }
    }

    @SuppressWarnings("deprecation")
    private void loadContent() {
        // Progress stays visible and Agree stays disabled until mLoadContent or onPageFinished
        // enables it.
        findViewById(R.id.progress).setVisibility(View.VISIBLE);
        mAgree.setEnabled(false);
        loadThread = new LoadThread(mHandler);
        loadThread.execute();
    }

    @SuppressWarnings("unused")
    private class LoadThread extends AsyncTask<Void, Void, Void> {
        MyHandler handler;
        String packTC;
        String generalTC;

        @SuppressWarnings("synthetic-access")
        public LoadThread(MyHandler handler) {
            this.handler = handler;
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                // The general terms use fixed arguments, and the pack terms use mPackId.
                generalTC = PsiContentManager.loadTermsAndConditions("sprint",
                        "general");
            } catch (RuntimeException ex) {
            }
            try {
                packTC = PsiContentManager.loadTermsAndConditions(mPackId,
                        "pack");
            } catch (RuntimeException ex) {
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            handler.handle(generalTC, packTC);
        }

        public void setHandler(MyHandler handler) {
            this.handler = handler;
        }
    }

    /**
     * Copies the loaded strings into the activity and then posts rendering. Because onPostExecute
     * already runs on the UI thread, runOnUiThread executes mLoadContent immediately.
     */
    private class MyHandler {
        @SuppressWarnings("synthetic-access")
        public void handle(String genericTC, String packTC) {
            mGeneralTc = genericTC;
            mPackTc = packTC;
            TermsAndConditions.this.runOnUiThread(mLoadContent);
        }
    }

    /**
     * There is one handler per activity instance, and onCreate points a retained task at it.
     */
    MyHandler mHandler = new MyHandler();

}
