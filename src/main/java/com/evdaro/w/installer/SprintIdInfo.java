/*
 * Shows a first-run welcome screen and, when the launching intent carries a ServicePack under
 * EXTRA_HAS_DEFAULT, tracks that pack's download through DownloadService. onCreate registers a
 * DownloadStatusListener and draws the UI from the status it gets back. Later callbacks redraw the
 * UI through updateUI on the UI thread. The install button launches the pack's stored install
 * intent. The continue button may clear the first-launch flag before closing. The activity reports
 * RESULT_OK unless Back is pressed.
 */
package com.evdaro.w.installer;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import com.evdaro.id.logger.Logger;
import com.evdaro.w.installer.psi.ServicePack;
import com.evdaro.w.installer.service.DownloadService;
import com.evdaro.w.installer.service.DownloaderThread;
import com.evdaro.w.installer.util.Util;

import java.net.URISyntaxException;

public class SprintIdInfo extends Activity {
    private Logger log = Logger.getLogger(SprintIdInfo.class);

    TextView mBody;
    Button mBtn;
    Button mBtnInstall;
    CheckBox mCb;
    ServicePack mPack;

    public static final String EXTRA_HAS_DEFAULT = "EXTRA_HAS_DEFAULT";

    DownloadStatusListener mListener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.sprint_id_welcome);

        mBtn = (Button) findViewById(R.id.cont);
        mBtnInstall = (Button) findViewById(R.id.install);
        mBtnInstall.setOnClickListener(mOnClickInstall);
        mCb = (CheckBox) findViewById(R.id.checkbox);
        mBody = (TextView) findViewById(R.id.body_firstrun);
        mBtn.setOnClickListener(mOnClickUpdatePrefs);
        // Appends the footer string to the body text that the layout supplies.
        mBody.setText(mBody.getText().toString() + getText(R.string.body_firstrun_footer).toString()); 
        // A missing extra leaves mPack null, so the checkbox stays visible and no listener is
        // registered.
        mPack = (ServicePack) getIntent().getSerializableExtra(EXTRA_HAS_DEFAULT);
        if (mPack != null) {
            log.d("onCreate(): Found ServicePack serializable in intent extra under key = " + EXTRA_HAS_DEFAULT);

            mCb.setVisibility(View.GONE);

            mListener = new DownloadStatusListener();
            // The status returned on registration goes straight to updateUI, so a download already
            // under way or finished shows at once without waiting for a callback.
            int status = DownloadService.addStatusListener(this, mPack.getId(), mListener);
            updateUI(status);
        } else {
            log.d("onCreate(): Did NOT find ServicePack serializable in intent extra under key = " + EXTRA_HAS_DEFAULT);
        }

        // OK is the default result; onBackPressed replaces it with RESULT_CANCELED.
        this.setResult(RESULT_OK);
    }

	@Override
	public void onBackPressed() {
		// This must run before super.onBackPressed, which finishes the activity and delivers the
		// result.
		setResult(RESULT_CANCELED);
		super.onBackPressed();
	} 

    /**
     * Only statuses 1 and 2 change the screen; 3 is only logged and any other value leaves the
     * view as it is.
     */
    private void updateUI(int status) {
        log.v("updateUI(): status = " + status);
        String txt;
        switch (status) {
            case 1:
                // STARTED
                txt = getText( R.string.body_firstrun_inprogress).toString();
                txt += String.format(getText(R.string.body_firstrun).toString(), getText(R.string.app_name).toString());
                // The first format pass puts the app name into body_firstrun; this second pass
                // fills the remaining specifiers with the pack title, so mPack must be non-null
                // here.
                txt = String.format(txt, mPack.getTitle());
                mBody.setText(txt);
                mBtn.setText(android.R.string.ok);
                // After this swap the continue button only finishes the activity and no longer
                // touches the first-launch flag.
                mBtn.setOnClickListener(mOnClickFinish);
                mBtnInstall.setVisibility(View.GONE);
                break;
            case 2:
                // COMPLETED
                txt = getText(R.string.body_firstrun_ready).toString();
                txt += String.format(getText(R.string.body_firstrun).toString(), getText(R.string.app_name).toString()); 
                txt += getText(R.string.body_firstrun_footer_default).toString();
                txt = String.format(txt, mPack.getTitle());
                mBody.setText(txt);
                mBtn.setText(R.string.not_now);
                mBtn.setOnClickListener(mOnClickFinish);
                // The install button appears only once the download has completed.
                mBtnInstall.setVisibility(View.VISIBLE);
                break;
            case 3:
                // ERROR
                log.d("updateUI(): Should not have gotten here; This is handled by DefaultPackActivity");
                break;
            default:
                break;
        }
    }

    OnClickListener mOnClickInstall = new OnClickListener()
    {   
        public void onClick(View v)
        {
            try
            {
                if (mPack != null)
                {
                    // A malformed installIntent URI is caught below and logged, and the activity
                    // then stays open.
                    Intent i = Intent.parseUri(mPack.installIntent, 0);
                    i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    SprintIdInfo.this.startActivity(i);
                    finish();
                }
            }
            catch (URISyntaxException ex)
            {
                log.e("Failed to parse the Pack Install intent URI", ex);
            }
        }
    };

    OnClickListener mOnClickUpdatePrefs = new OnClickListener()
    {   
        public void onClick(View v)
        {
            // Clear the first-launch flag if the checkbox is shown and unchecked
            if (mCb.getVisibility() == View.VISIBLE && !mCb.isChecked()) {
                // The preference write runs on its own thread, and finish() does not wait for it
                // to complete.
                new Thread (new Runnable() {
                    public void run() {
                        Util.setFirstLaunch(false); 
                    }
                }).start();
            }

            finish();
        }

    };
    
    OnClickListener mOnClickFinish = new OnClickListener()
    {   
        public void onClick(View v)
        {
            finish();
        }

    };

    /**
     * Each callback that changes the UI posts its work through runOnUiThread so views are touched
     * only on the UI thread, and it is dropped once the activity is finishing.
     */
    private class DownloadStatusListener implements DownloaderThread.StatusListener {
        /**
         * Progress updates are ignored; only completion and failure change the screen.
         */
        public void progressChanged(int progress) { }
        public void downloadCompleted(ServicePack sp, String localPackFile) {
            if(!isFinishing()) {

                runOnUiThread(new Runnable() {
                    public void run() {
                        // mPack is reloaded before updateUI(2) because the completed text formats
                        // the pack title.
                        mPack = DownloadService.hasDefaultPackToInstall(getApplicationContext());
                        updateUI(2);
                    }
                });
            }
        }
        public void downloadFailed() {
            if(!isFinishing()) {
                runOnUiThread(new Runnable() {
                    public void run() {
                        updateUI(3);
                    }
                });
            }
        }
    }
}
