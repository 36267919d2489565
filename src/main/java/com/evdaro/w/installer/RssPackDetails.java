/*
 * Shows one pack from a feed and drives its download and install. The item comes from intent
 * extras. When the activity is opened by a URI, it instead comes from a private file that an
 * earlier install serialized under the item's link. Install hands the link to PackInstaller. While
 * resumed, the activity listens to DownloadService for that link, and the single install button is
 * rewired between start, cancel and finish-install handlers as the download state changes.
 */
package com.evdaro.w.installer;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.view.View;
import android.webkit.HttpAuthHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.evdaro.id.logger.Logger;
import com.evdaro.w.installer.RssPackBrowser.FeedItem;
import com.evdaro.w.installer.psi.ServicePack;
import com.evdaro.w.installer.service.DownloadService;
import com.evdaro.w.installer.service.DownloaderThread;
import com.evdaro.w.installer.util.UrlImageViewHelper;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

public class RssPackDetails extends Activity {
	
	private Logger log = Logger.getLogger(RssPackDetails.class);
	
	FeedItem mFeedItem;
	Bitmap mDefaultIcon;
	ImageView mIcon;
	WebView mWeb;
	ProgressBar mProgress;
	public static final String EXTRA_RSS_ICON_URL = "iconUrl";
	public static final String EXTRA_RSS_TITLE = "title";
	public static final String EXTRA_RSS_TERMS_AND_CONDITIONS = "terms";
	
	public static final String EXTRA_FEED_ITEM = "feedItem";
	Button mInstallButton;
	ProgressBar mDownloadProgress;
	TextView mDownloadPercentage;
	/**
	 * Key shared by the saved details file, PackInstaller's data URI and every DownloadService
	 * call; onResume and onPause skip all download handling while it is null.
	 */
	String mLink;
	Handler mHandler;
	/**
	 * True between onResume and onPause; a download that completes while it is true starts the
	 * install at once.
	 */
	boolean mIsForeground;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mHandler = new Handler();
		setContentView(R.layout.delivery_catalog_card_viewer);
		Uri uri = getIntent().getData();
		// Opened by URI: the url query parameter is the item link, and its details must have been
		// saved earlier by saveItemDetails; without them there is nothing to show, so the activity
		// closes.
		if(uri!=null){
			mLink = uri.getQueryParameter("url");
			mFeedItem = readItemDetails(mLink);
			if(mFeedItem==null){
				finish();
				return;
			}
		}else{
			mFeedItem = (FeedItem) getIntent().getExtras().getSerializable(EXTRA_FEED_ITEM);
			mLink = mFeedItem.link;
		}
		mIcon = (ImageView) findViewById(R.id.id_logo);
		mDefaultIcon = BitmapFactory.decodeResource(this.getResources(), R.drawable.ic_default);
		UrlImageViewHelper.setUrlDrawable(mIcon, mFeedItem.iconUrl, mDefaultIcon);
		TextView name = (TextView) findViewById(R.id.title);
		name.setText(mFeedItem.title);
		TextView version = (TextView) findViewById(R.id.subtitle);
		version.setText(mFeedItem.version);
		// The details pane exists only when there is a description, so mWeb may stay null;
		// onDestroy checks for that.
		if (mFeedItem.description != null) {
			FrameLayout frame = (FrameLayout)findViewById(R.id.details_frame);
			mWeb = new WebView(this);
			frame.addView( mWeb );
			mWeb.setWebViewClient(mWebViewClient);
			
			mWeb.setBackgroundColor(Color.BLACK);
			// Wraps the description so links and text show against the black background set above.
			String html = "<body link='#6699ff' text='#ffffff'>" + mFeedItem.description + "</body>";
			mWeb.loadDataWithBaseURL(null, html, "text/html", "utf-8", null);
		}
		
		Button b = (Button) findViewById(R.id.button_install);
		mInstallButton = b;
		b.setOnClickListener(mInstall);
		mProgress = (ProgressBar) findViewById(R.id.progress);
		mDownloadPercentage = (TextView)findViewById(R.id.download_progress_percent);
		mDownloadProgress = (ProgressBar)findViewById(R.id.download_progress_bar);
	}
	
	/**
	 * Serializes the current item to private storage so that a later URI launch with the same link
	 * can rebuild it through readItemDetails. Failures are only logged, so the install still
	 * proceeds.
	 */
	private void saveItemDetails(){
		FileOutputStream fos = null;
		try {
			// The file name is the link's hash in unsigned hex: a hash of 255 gives ff.fi, and -1
			// gives ffffffff.fi. readItemDetails uses the same formula and must stay in step with
			// it. Different links with equal hashes share one file.
			String fileName = Integer.toHexString(mFeedItem.link.hashCode()) + ".fi";
			fos = openFileOutput(fileName, Context.MODE_PRIVATE);
			ObjectOutputStream oos = new ObjectOutputStream(fos);
			oos.writeObject(mFeedItem);
			oos.flush();
			oos.close();
			// Closing the object stream already closed fos, so clearing it keeps the finally block
			// from closing it again.
			fos = null;
		}catch(Exception e){
			log.e("Error saving feed item details", e);
		}finally{
			try{if(fos!=null)fos.close();}catch(Exception e){}
		}
	}
	
	/**
	 * Saves the item, then asks PackInstaller to install from the link. It passes terms, title and
	 * icon under the keys declared above, plus pack name, user id and password extras.
	 */
	private void installPack(){
		if(mFeedItem==null||mFeedItem.link==null)
			return;
		mLink = mFeedItem.link;
		saveItemDetails();
		Intent i = new Intent( getApplicationContext(),
		PackInstaller.class );
		FeedItem fi = mFeedItem;
		i.putExtra(EXTRA_RSS_TERMS_AND_CONDITIONS, fi.terms);
		i.putExtra(EXTRA_RSS_TITLE, fi.title);
		i.putExtra(EXTRA_RSS_ICON_URL, fi.iconUrl);
		i.setAction( "com.evdaro.ACTION_INSTALL_FROM_URL" );
		i.setData(Uri.parse(fi.link));
		i.putExtra("packName", fi.title);
		i.putExtra("userid", fi.userId);
		i.putExtra("password", fi.password);
		startActivity( i );		
	}
	
	/**
	 * Inverse of saveItemDetails: returns null when the file is missing or cannot be deserialized,
	 * and onCreate then finishes the activity.
	 */
	private FeedItem readItemDetails(String link){
		FeedItem fi = null;
		FileInputStream fis = null;
		try {
			String fileName = Integer.toHexString(link.hashCode()) + ".fi";
			fis = openFileInput(fileName);
			ObjectInputStream ois = new ObjectInputStream(fis);
			fi = (FeedItem) ois.readObject();
			ois.close();
			fis = null;
		}catch(Exception e){
			log.e("Error reading feed item details", e);
		}finally{
			try{if(fis!=null)fis.close();}catch(Exception e){}
		}
		return fi;
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if(mWeb!=null){
			mWeb.destroy();
		}
	}

	/**
	 * Without mounted external storage the user is warned first, and the dialog's install button
	 * still calls installPack.
	 */
	final android.view.View.OnClickListener mInstall = new android.view.View.OnClickListener() {
		public void onClick(View v) {
			if(!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())){
				showDialog(DIALOG_NO_SD_CARD);
			}else
				installPack();
		}
	};
	
	final WebViewClient mWebViewClient = new WebViewClient(){
		@Override
		public void onPageFinished(WebView view, String url) {
			mProgress.setVisibility(View.INVISIBLE);
		}
		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			mProgress.setVisibility(View.VISIBLE);
		}
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			try{
				startActivity(new Intent( Intent.ACTION_VIEW, Uri.parse(url) ));
				return true;
			}catch(ActivityNotFoundException e){
				return false;
			}
		}
		@Override
		public void onReceivedHttpAuthRequest(WebView view,	HttpAuthHandler handler, String host, String realm) {
			super.onReceivedHttpAuthRequest(view, handler, host, realm);
		}
	};
	
	/**
	 * Switches the percentage label colour at 49: 48% is drawn white, while 49% and above are
	 * drawn black.
	 */
	private void adjustDownloadPercentageColor(int percentComplete){
		if(percentComplete >= 49){
			mDownloadPercentage.setTextColor( Color.BLACK );
		}else{
			mDownloadPercentage.setTextColor( Color.WHITE );
		}		
	}
	
	/**
	 * Receives download events for mLink from DownloadService while registered in onResume. UI
	 * work is posted with runOnUiThread so it runs on the UI thread whichever thread the callback
	 * comes from, and nothing is done once the activity is finishing.
	 */
	final DownloaderThread.StatusListener mDownloadListener = new DownloaderThread.StatusListener(){
		public void progressChanged(final int percentComplete) { 
			if(!isFinishing()){
				runOnUiThread(new Runnable() {
					public void run() {
						mDownloadProgress.setVisibility(View.VISIBLE);
						mDownloadPercentage.setVisibility(View.VISIBLE);
						mDownloadProgress.setProgress(percentComplete);
						mDownloadPercentage.setText(Integer.toString(percentComplete)+"%");
						adjustDownloadPercentageColor(percentComplete);
						// Each progress tick rewires the button to cancel, whatever state it held
						// before.
						mInstallButton.setOnClickListener(mCancelDownload);
						mInstallButton.setText(R.string.cancel_download);						
					}
				});
			}
		}		
		public void downloadFailed() {
			if(!isFinishing()){
				runOnUiThread(new Runnable() {
					public void run() {
						mInstallButton.setEnabled(true);
						mInstallButton.setText(R.string.install);
						mInstallButton.setOnClickListener(mInstall);
						mDownloadProgress.setVisibility(View.GONE);
						mDownloadPercentage.setVisibility(View.GONE);
					}
				});
			}
		}		
		public void downloadCompleted(final ServicePack sp, final String packFilePath) {
			if(!isFinishing()){
				runOnUiThread(new Runnable() {
					public void run() {
						mInstallButton.setEnabled(true);
						mInstallButton.setText(R.string.ready_to_install);
						mInstallButton.setOnClickListener(mCompleteInstall);
						mDownloadProgress.setVisibility(View.GONE);
						mDownloadPercentage.setVisibility(View.GONE);
						// performClick runs mCompleteInstall, so the install starts at once; in
						// the background the button just waits in the ready state.
						if(mIsForeground){
							// Start the install right away while the user is watching
							mInstallButton.performClick();
						}
					}
				});
			}
		}
	};
	
	final View.OnClickListener mCompleteInstall = new View.OnClickListener(){
		public void onClick(View v) {
			// Looks up the finished pack for this link; its installIntent is an intent URI string.
			// Any failure here, including a missing pack, is logged and the button goes back to
			// plain install.
			ServicePack sp = DownloadService.getReadyToInstallPack( getApplicationContext(), mLink );
			try {
				Intent intent = Intent.parseUri(sp.installIntent, 0);
				startActivity(intent);
			} catch (Exception e) {
				log.e( "Error launching intent", e );
				mInstallButton.setText( R.string.install );
				mInstallButton.setOnClickListener( mInstall );
			}
		}		
	};
	
	/**
	 * Cancels through DownloadService and resets the button and progress views immediately,
	 * without waiting for a callback.
	 */
	final View.OnClickListener mCancelDownload = new View.OnClickListener(){
		public void onClick(View v) {			
			if(mLink!=null){
				DownloadService.cancelDownload(getApplicationContext(), mLink);
				mDownloadProgress.setVisibility(View.GONE);
				mDownloadPercentage.setVisibility(View.GONE);
				mInstallButton.setText( R.string.install );
				mInstallButton.setOnClickListener( mInstall );				
			}
		}
	};
	
	@Override
	protected void onResume() {
		super.onResume();
		mIsForeground = true;
		if(mLink!=null){
			// Registering returns the link's current state, so the button matches it before any
			// callback arrives; any code other than 1 or 2 is treated as no download.
			int sc = DownloadService.addStatusListener(this, mLink, mDownloadListener);
			// 1: download in progress, 2: ready to install
			if(sc == 1){
				mDownloadProgress.setVisibility(View.VISIBLE);
				mDownloadPercentage.setVisibility(View.VISIBLE);
				int progress = DownloadService.getDownloadProgress(mLink);
				mDownloadPercentage.setText(Integer.toString(progress)+"%");
				mDownloadProgress.setProgress(progress);
				adjustDownloadPercentageColor(progress);
				mInstallButton.setOnClickListener(mCancelDownload);
				mInstallButton.setText(R.string.cancel_download);				
			}else if(sc == 2){
				mInstallButton.setEnabled(true);
				mInstallButton.setText(R.string.ready_to_install);
				mInstallButton.setOnClickListener(mCompleteInstall);
				mDownloadProgress.setVisibility(View.GONE);
				mDownloadPercentage.setVisibility(View.GONE);
			}else{
				mDownloadProgress.setVisibility(View.GONE);
				mDownloadPercentage.setVisibility(View.GONE);
				mInstallButton.setEnabled(true);
				mInstallButton.setText(R.string.install);
				mInstallButton.setOnClickListener(mInstall);				
			}
		}
	}
	
	/**
	 * Unregisters so no callbacks reach the activity in the background; a download finishing
	 * meanwhile is picked up in onResume as state 2.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		mIsForeground = false;
		if(mLink!=null){
			DownloadService.removeStatusListener(mLink, mDownloadListener);
		}
	}

	static final int DIALOG_NO_SD_CARD = 102;
	
	@Override
	protected Dialog onCreateDialog(int id) {
		// Only the storage warning is built here; every other id is delegated to DialogFactory.
		if(DIALOG_NO_SD_CARD == id){
			return
			new AlertDialog.Builder(RssPackDetails.this)
			.setTitle(getString(R.string.sd_title))
			.setMessage(getString(R.string.sd_message))
             .setPositiveButton(R.string.install, new DialogInterface.OnClickListener() {
                 public void onClick(DialogInterface dlg, int whichButton) {
                     installPack();
                 }
             })
             .setNegativeButton(android.R.string.cancel, null)
             .create();
		}
		return DialogFactory.createDialog(this, id);
	}
}
