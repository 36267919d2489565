/*
 * Shows the combined terms for a pack and reports the user's choice as the activity result. Agree
 * gives RESULT_OK, while decline or giving up after an error gives RESULT_CANCELED. General terms
 * are read from a bundled HTML asset on a background thread. mLoadContent then runs on the UI
 * thread, appends the pack's own terms from the intent and shows both in a WebView. Agree stays
 * disabled until that content has been loaded.
 */
package com.evdaro.w.installer;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class RssTermsAndConditions extends Activity {

	static final int DIALOG_ERROR_RETRY = 0;

	RelativeLayout mFrame;

	WebView mWeb;

	Button mAgree;

	ImageView toggleArrow;

	/**
	 * Pack-specific terms, defaulted to empty in onCreate so that only a failed asset read leads
	 * to the error dialog.
	 */
	String mPackTc;

	/**
	 * General terms: null until the asset has been read, and still null after a read error.
	 */
	String mGeneralTc;

	/**
	 * Runs once the reader thread ends. The WebView is created on the first success and reused
	 * after a retry.
	 */
	final Runnable mLoadContent = new Runnable() {
		public void run() {

			if (isFinishing())
				return;
			RssTermsAndConditions.this.findViewById(R.id.progress).setVisibility(View.INVISIBLE);
			if (mGeneralTc == null || mPackTc == null)
				showDialog(DIALOG_ERROR_RETRY);
			else {
				if (mWeb == null) {
					mWeb = new WebView(RssTermsAndConditions.this);
					mWeb.setWebViewClient(mWebClient);
					mFrame.addView(mWeb);
				}
				mWeb.loadDataWithBaseURL(null, mGeneralTc + "<p>" + mPackTc, "text/html", "utf-8", null);

				mAgree.setEnabled(true);
			}
		}
	};

	final WebViewClient mWebClient = new WebViewClient() {
		public void onPageFinished(WebView view, String url) {
			mAgree.setEnabled(true);
		}
	};

	boolean tcExpanded = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.terms_and_conditions);
		((TextView) findViewById(R.id.title)).setText(R.string.title_terms_and_conditions);
		mFrame = (RelativeLayout) findViewById(R.id.terms_and_conditions_body);
		toggleArrow = (ImageView) findViewById(R.id.toggle_arrow);
		mAgree = (Button) findViewById(R.id.button_agree);
		mAgree.setEnabled(false);
		mAgree.setOnClickListener(mAgreeClicked);
		findViewById(R.id.button_decline).setOnClickListener(mDeclineClicked);

		mPackTc = getIntent().getStringExtra(EXTRA_RSS_TERMS_AND_CONDITIONS);
		if (mPackTc == null)
			mPackTc = "";

		loadContent();
	}

	private void loadContent() {
		findViewById(R.id.progress).setVisibility(View.VISIBLE);
		Thread t = new Thread() {
			private InputStream mInput;
			private InputStreamReader mReader;
			private BufferedReader mBufferReader;

			public void run() {
				try {
					String mLine = "";
					mInput = getAssets().open("SprintTandC.html");
					mReader = new InputStreamReader(mInput);
					mBufferReader = new BufferedReader(mReader);
					StringBuilder mTandC = new StringBuilder();
					// readLine drops line endings, so the asset's lines are joined with nothing
					// between them.
					while ((mLine = mBufferReader.readLine()) != null) {
						mTandC.append(mLine);
					}
					mInput.close();
					mGeneralTc = mTandC.toString();
				} catch (IOException e) {
					e.printStackTrace();
				}
				// Posted even after an IOException, so the spinner is hidden and the retry dialog
				// appears.
				runOnUiThread(mLoadContent);
			}
		};
		t.start();
	}

	final View.OnClickListener mAgreeClicked = new View.OnClickListener() {
		public void onClick(View v) {
			setResult(Activity.RESULT_OK);
			finish();
		}
	};
	final View.OnClickListener mDeclineClicked = new View.OnClickListener() {
		public void onClick(View v) {
			setResult(Activity.RESULT_CANCELED);
			finish();
		}
	};
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Detaches the view from the layout before destroying it.
		if ( mWeb != null ){
			mFrame.removeAllViews();
			mWeb.destroy();
			mWeb = null;
		}
	}
	
	@Override
	protected Dialog onCreateDialog(int id) {
		if (id == DIALOG_ERROR_RETRY) {
			return new AlertDialog.Builder(this).setTitle(getString(R.string.server_error_title))
					.setMessage(getText(R.string.server_error_message))
					.setPositiveButton(R.string.retry, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface di, int which) {
							// Retry starts a fresh reader thread; mGeneralTc is still null from
							// the failed attempt.
							loadContent();
						}
					}).setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							setResult(Activity.RESULT_CANCELED);
							finish();
						}
					}).setOnCancelListener(new DialogInterface.OnCancelListener() {
						public void onCancel(DialogInterface arg0) {
							setResult(Activity.RESULT_CANCELED);
							finish();
						}
					}).create();
		}
		return null;
	}
	/**
	 * Same value as the key RssPackDetails uses for its pack terms extra.
	 */
	static final String EXTRA_RSS_TERMS_AND_CONDITIONS = "terms";
}
