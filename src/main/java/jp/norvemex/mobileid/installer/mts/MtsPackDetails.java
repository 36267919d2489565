/*
 * Shows the details of one service pack passed in an intent extra and lets the user install,
 * reinstall, update, cancel a running download or start the installer once the download is ready.
 * onCreate first decides whether to send the user to EnterpriseActivity instead; otherwise it
 * reads the pack from the intent, while onSaveInstanceState and onRestoreInstanceState carry the
 * pack, action and progress across recreation. onResume validates the pack, builds the detail list
 * and picks the button state from the download status, the action and the stored pack records.
 * While a download runs, a DownloadCallbacksListener registered with MtsDownloadCallbackManager
 * drives the progress views and switches the button when the batch ends; onStop unregisters it.
 */
package jp.norvemex.mobileid.installer.mts;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;
import android.text.Html;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.Serializable;
import java.util.Arrays;
import java.util.List;

import jp.norvemex.mobileid.a.Logger;
import jp.norvemex.mobileid.http.a.a.ErrorInfo;
import jp.norvemex.mobileid.http.a.a.ErrorCode;
import jp.norvemex.mobileid.installer.ChameleonActivity;
import jp.norvemex.mobileid.installer.DefaultConfigurationActivtiy;
import jp.norvemex.mobileid.installer.EnterpriseActivity;
import jp.norvemex.mobileid.installer.R;
import jp.norvemex.mobileid.installer.adapter.PackDetailsListAdapter;
import jp.norvemex.mobileid.installer.interfaces.DataParameter;
import jp.norvemex.mobileid.installer.interfaces.DataServerFactory;
import jp.norvemex.mobileid.installer.pack.model.MtsPackListGson;
import jp.norvemex.mobileid.installer.pack.model.PackInfo;
import jp.norvemex.mobileid.installer.pack.model.ServicePack;
import jp.norvemex.mobileid.installer.pack.model.ServicePackMts;
import jp.norvemex.mobileid.installer.util.CustomTextView;
import jp.norvemex.mobileid.installer.util.DownloadCPHelper;
import jp.norvemex.mobileid.installer.util.PackCPHelper;
import jp.norvemex.mobileid.installer.util.Preferences;
import jp.norvemex.mobileid.installer.util.Util;
import jp.norvemex.mobileid.installer.widget.AlertDialogFragment;
import jp.norvemex.mobileid.installer.widget.DialogPackDetailsError;
import jp.norvemex.mobileid.jv.hubble.tasks.reportstatus.ReportStatusHelper;

public class MtsPackDetails  extends ChameleonActivity {
	
	/**
	 * Receives messages sent through mClientMessenger; it keeps the activity passed to its
	 * constructor so it can close that activity.
	 */
	private static class IncomingHandler extends Handler {
		
        private final Logger log = Logger.getLogger(IncomingHandler.class);
        
        Activity mActivity = null;
        public IncomingHandler(Activity activity) {
          super();
          mActivity=activity;
        }

        @Override
        public void handleMessage(Message msg) {
            log.d("IncomingHandler.handleMessage() what:"+msg.what);
            switch (msg.what) {
            
            // mClientMessenger wraps this handler and is handed to DialogPackDetailsError in
            // onResume, so a dismiss message on it ends the activity; every other what value is
            // ignored.
            case DataParameter.InstallingWhatMsg.WHAT_MESSAGE_DISMISS_DIALOG:
            	mActivity.finish();
                break;
            default:
                break;
            }
        }
    }
	
	final Logger log = Logger.getLogger(MtsPackDetails.class);
	
    /**
     * Base URL for loadDataWithBaseURL, so the relative font file in the CSS resolves under the
     * assets fonts folder.
     */
    private final String ASSETS_PATH = "file:///android_asset/fonts/";
    /**
     * The single quotes are part of the value because the string is pasted verbatim into the CSS
     * url() and font-family rules.
     */
    private final String ROBOTO_LIGHT_PATH = "'Roboto-Light.ttf'";
    private final String ROBOTO_LIGHT_NAME = "'Roboto-Light'";
    /**
     * Body padding in dp; setWebViewCSS converts it with dpToPx.
     */
    int padding = 4;
    
    /**
     * Last batch percentage seen, kept in the saved state so initButton can show it before the
     * next callback arrives.
     */
    private int progress;
    
	public static final String ACTION_UPDATE_PACK = "action.update.pack";
	
	public static final String ACTION_INSTALL_FROM_SCHEME = "action.install_from_scheme";
	
	public static final String EXTRA_SERVICE_PACK = "sp";
	
	/**
	 * Request time compared by Preferences.checkAndUpdateLastUpdateTime; a missing extra reads as
	 * 0 and skips the check.
	 */
	public static final String EXTRA_TIME_UPDATE_REQUESTED = "time_update_requested";
	
	/**
	 * Also used as the Bundle key for progress in the saved instance state.
	 */
	public static final String PACK_DOWNLOAD_PROGRESS = "progress";
	
	/**
	 * Pack on display; set from the launch intent, onNewIntent or restored state, and dereferenced
	 * without a null check in onResume.
	 */
	ServicePackMts mServicePackMts = null;
	
	Messenger mClientMessenger = null;
	
	Button mInstallButton = null;
	TextView mDownloadPercentage = null;
	ProgressBar mDownloadProgress = null;
	PackDetailsListAdapter mAdapter = null;
	WebView mPackDesc = null;
	NotificationManager mNotificationManager;
	/**
	 * Created only in the downloading branch of initButton and unregistered in onStop.
	 */
	DownloadCallbacksListener downloadCallbacksListener;
	/**
	 * Intent action kept so initButton can offer update mode and downloadPack can add the update
	 * category.
	 */
	String action;
	
	/**
	 * Type 3 elements are cast to PlayVideoItem and played, type 2 elements are cast to
	 * ClickableTwoLiner and clicked; any other type is ignored.
	 */
	AdapterView.OnItemClickListener mItemClicked = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			PackDetailsListAdapter.ListItem element = mAdapter.getElement(position);
			switch (element.getType()) {
				case 3:
					((PackDetailsListAdapter.PlayVideoItem)element).play();
					break;
				case 2:
					((PackDetailsListAdapter.ClickableTwoLiner)element).clicked();
					break;
			}
		}
	};
	
	/**
	 * Returns true when the page must be replaced by EnterpriseActivity. When the UI is unlocked
	 * the result is always false. When it is locked, a scheme or update action yields true only if
	 * the request time is positive and checkAndUpdateLastUpdateTime returned false; any other
	 * action, including null, keeps the default true. Example: locked, ACTION_UPDATE_PACK with
	 * time 0 gives validateUpdateRequest false, so the details page is shown.
	 */
	private boolean checkNeedToStartEnterpriseActivity() {
		boolean ret = true;
		boolean validateUpdateRequest = false;
		Intent intent = getIntent();
		String action = intent.getAction();
		if (action != null) {
		   log.d("checkNeedToStartEnterpriseActivity() action = " + action);
		} else {
		   log.d("checkNeedToStartEnterpriseActivity() action = null.");
		}
		
		if (ACTION_INSTALL_FROM_SCHEME.equals(action) ||
			ACTION_UPDATE_PACK.equals(action)) {
			// This check runs before the lock test, so the preference call happens for matching
			// actions even when the UI is unlocked.
			long timeRequested = intent.getLongExtra(
					MtsPackDetails.EXTRA_TIME_UPDATE_REQUESTED, 0L);
			if (timeRequested > 0) {
				validateUpdateRequest = 
						!Preferences.checkAndUpdateLastUpdateTime(timeRequested);
			}
		}
		
		if (Preferences.isUILocked()) {
			if (ACTION_INSTALL_FROM_SCHEME.equals(action)) {
				ret = validateUpdateRequest;
			}
			else if (ACTION_UPDATE_PACK.equals(action)) {
				ret = validateUpdateRequest;
			}
		} else {
			ret = false;
		}
		return ret;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		log.d("onCreate()");
		
		// On redirect nothing else is set up; the activity finishes with all view fields still
		// null.
		if (checkNeedToStartEnterpriseActivity()) {
		    EnterpriseActivity.startEnterpriseActivity(MtsPackDetails.this);
			finish();
		} 
		else {
			mClientMessenger = new Messenger(new IncomingHandler(this));
			mNotificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
			// Theme and window features are applied before setContentView, because Android rejects
			// requestWindowFeature after content is set.
			setTheme(R.style.Theme_Base_Details);
			requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
			requestWindowFeature(Window.FEATURE_PROGRESS);
			setContentView(R.layout.psi_pack_details);
			setTitle(R.string.pack_details);
			
			Intent intent = getIntent();
			
			// Only a fresh start reads the pack from the intent; on recreation the pack arrives
			// later in onRestoreInstanceState, which Android calls after onCreate and before
			// onResume.
			if (savedInstanceState == null) {
				Serializable sObj = intent.getSerializableExtra(EXTRA_SERVICE_PACK);
				// Without a pack there is nothing to show, so the configuration activity is
				// started in a new task and the early return skips the font and status setup.
				if (sObj == null) {
    				log.w("Both savedInstanceState and mServicePackMts is null, so restart");
					Intent i = new Intent(MtsPackDetails.this, DefaultConfigurationActivtiy.class);
					i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK); 
					log.v("CallStartActivity", i );
					startActivity(i);
					finish();
					return;
				}
				mServicePackMts = (ServicePackMts) sObj;
				action = intent.getAction();
				log.d("onCreate() mServicePackMts PackId = " + mServicePackMts.getPackId());			
				
			}
			Util.setActionBarTitleToDefaultTypeface(this);
			
			CustomTextView.applyFonts(getWindow().getDecorView().findViewById(android.R.id.content));
			
	        // On recreation mServicePackMts is still null here, so the report status is reset only
	        // on a fresh launch.
	        if (mServicePackMts != null) {
	        	ReportStatusHelper.reset(mServicePackMts.getPackId());
	        }
		}
	}
	
	@Override
	public void onNewIntent(Intent intent) {
		log.d("onNewIntent()");
		// Replaces the pack and action; the following onResume rebuilds the list and button from
		// them.
		mServicePackMts = (ServicePackMts)intent.getSerializableExtra(EXTRA_SERVICE_PACK);
		action = intent.getAction();
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		log.d("onRestoreInstanceState is callled");
		if ( savedInstanceState != null) {
			progress = savedInstanceState.getInt(PACK_DOWNLOAD_PROGRESS);
			// The action string is stored under the ACTION_UPDATE_PACK key, matching
			// onSaveInstanceState.
			action = savedInstanceState.getString(ACTION_UPDATE_PACK);
			mServicePackMts = (ServicePackMts)savedInstanceState.getSerializable(EXTRA_SERVICE_PACK);
		}
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		log.d("onSaveInstanceState is callled");
		outState.putString(ACTION_UPDATE_PACK, action);
		outState.putSerializable(EXTRA_SERVICE_PACK, mServicePackMts);
		outState.putInt(PACK_DOWNLOAD_PROGRESS, progress);
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (log.isDebugLoggable()) { log.d("onResume() "); }
		
		// A locked UI whose stack check fails sends the user to EnterpriseActivity instead of
		// showing the page.
		if ( Preferences.isUILocked() && !Util.checkStack(this)) {
			log.d("This activity has already removed.");
			EnterpriseActivity.startEnterpriseActivity(MtsPackDetails.this);
		    finish();
		    return;
		}
		// A pack that fails validation gets an error dialog with code 502 and no view setup.
		if (mServicePackMts.passesMinimumValidation()) {
			log.d("mServicePackMts passesMinimumValidation");
		} else {
			DialogPackDetailsError d = new DialogPackDetailsError(mClientMessenger, null); 
			d.setErrorCode(502);
			changeDialog(d);
			return;
		}
		// initView must come first because initButton uses the button and progress views it looks
		// up.
		initView();
    	initButton();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		if (log.isDebugLoggable()) { log.d("onPause() "); }
	}

	@Override
    protected void onStop() {
    	super.onStop();
    	// Stops progress callbacks reaching a stopped activity; initButton registers a new
    	// listener on the next onResume if the download is still running.
    	if (downloadCallbacksListener != null)
    	{
        	MtsDownloadCallbackManager.getInstance().removeListerner(downloadCallbacksListener);
    	}
    }
	
	/**
	 * The button and WebView are looked up before setListView, which enables the button and
	 * chooses where the description goes based on whether the WebView exists.
	 */
	private void initView() {
		getActionBar().setTitle(mServicePackMts.getTitle());
		ListView packDetails = (ListView)findViewById(R.id.list_of_pack_details);
		
		mInstallButton = (Button)findViewById(R.id.button_install);
		
		mPackDesc = (WebView)findViewById(R.id.pack_desc);
		
		setListView();

		mDownloadProgress = (ProgressBar)findViewById(R.id.download_progress);
		mDownloadProgress.setMax(100);
		
		mDownloadPercentage = (TextView)findViewById(R.id.download_progress_percentage);
	}
	
	private void initUpdateDialog() {
		String dialogMsg = String.format(getString(R.string.msg_permission_change),
				mServicePackMts.getTitle(), mServicePackMts.getTitle());
		final AlertDialogFragment d = new AlertDialogFragment();
		d.setTitle(getString(R.string.mts_update_dialog_title));
		d.setMessage(Html.fromHtml(dialogMsg).toString());
		d.setCancelable(true);
		d.setPositiveButtonText(getString(R.string.next_button));
		d.setPositiveListener(new AlertDialogFragment.IAlertDialogFragment() {
			
			@Override
			public void onClickDone() {
			}
		});
		changeDialog(d);
	}
	
	/**
	 * Picks one of four button states in priority order: a running download, an update action, an
	 * existing pack record for this id, then a plain install. mInstall is set first so the update
	 * and install branches keep it. Example: an update intent whose pack status is DOWNLOADING
	 * still shows Cancel, because the download branch is tested first.
	 */
	private void initButton() {
		log.d("MtsPackDetails initButton");
		final String downloadStatus = DownloadCPHelper.queryDownloadStatus(this, mServicePackMts.getId());
		if (log.isDebugLoggable()) { log.d("initButton(): downloadStatus = " + downloadStatus); }
		mInstallButton.setOnClickListener(mInstall);
		// The status comparison ignores case, and a null status falls through to the later
		// branches.
		if (downloadStatus!=null && downloadStatus.equalsIgnoreCase("DOWNLOADING") ){
			mInstallButton.setText(R.string.cancel_download);
			mInstallButton.setOnClickListener(mCancel_download);
			mDownloadProgress.setVisibility(View.VISIBLE);
			mDownloadPercentage.setText(progress + "%");
			mDownloadPercentage.setVisibility(View.VISIBLE);
			// A new listener is made on each resume while downloading; onStop removes the previous
			// one.
			downloadCallbacksListener = new DownloadCallbacksListener(mServicePackMts);
			MtsDownloadCallbackManager mtsDownloadCallbackManager = MtsDownloadCallbackManager.getInstance();
			log.d("initButton() mtsDownloadCallbackManager.registerListener(downloadCallbacksListener);");
			mtsDownloadCallbackManager.registerListener(downloadCallbacksListener);
		} else if (action!=null && action.equalsIgnoreCase(ACTION_UPDATE_PACK) ){
			mInstallButton.setText(R.string.mts_update_button);
			mDownloadProgress.setVisibility(View.GONE);
			mDownloadPercentage.setVisibility(View.GONE);
			// Each non-download branch records the matching report state through setStateOnlyOnce,
			// and skips it when no helper exists for the pack.
			ReportStatusHelper reportStatusHelper = ReportStatusHelper.getInstance(mServicePackMts.getPackId());
			if (reportStatusHelper != null) {
				reportStatusHelper.setStateOnlyOnce(ReportStatusHelper.State.UPDATE);
			}
		} else if (PackCPHelper.loadPackDetails(this, mServicePackMts.getId()) != null) {
			mInstallButton.setText(R.string.reinstall_pack);
			mInstallButton.setOnClickListener(mReInstall);
			mDownloadProgress.setVisibility(View.GONE);
			mDownloadPercentage.setVisibility(View.GONE);
			ReportStatusHelper reportStatusHelper = ReportStatusHelper.getInstance(mServicePackMts.getPackId());
			if (reportStatusHelper != null) {
				reportStatusHelper.setStateOnlyOnce(ReportStatusHelper.State.REINSTALL);
			}
		} else {
			mInstallButton.setText(R.string.install);
			mDownloadProgress.setVisibility(View.GONE);
			mDownloadPercentage.setVisibility(View.GONE);
			ReportStatusHelper reportStatusHelper = ReportStatusHelper.getInstance(mServicePackMts.getPackId());
			if (reportStatusHelper != null) {
				reportStatusHelper.setStateOnlyOnce(ReportStatusHelper.State.INITIAL_INSTALL);
			}
		}
	}
	
	final View.OnClickListener mInstall = new View.OnClickListener() {
		public void onClick(View v) {
				downloadPack();
		}
	};
	
	/**
	 * Asks for confirmation first; only the positive button starts downloadPack, and the null
	 * cancel listener just closes the dialog.
	 */
	final View.OnClickListener mReInstall = new View.OnClickListener() {
		public void onClick(View v) {
			final AlertDialogFragment d = new AlertDialogFragment();
			d.setTitle(getString(R.string.replace_title));
			d.setMessage(Html.fromHtml(String.format(getString(R.string.msg_pack_replace), mServicePackMts.getTitle())).toString());
			d.setCancelable(true);
			d.setPositiveButtonText(getString(R.string.replace));
			d.setPositiveListener(new AlertDialogFragment.IAlertDialogFragment() {
				@Override
				public void onClickDone() {
					downloadPack();
				}
			});
			d.setNegativeListener(getString(android.R.string.cancel), null);
			changeDialog(d);
		}
	};
	
	/**
	 * Searches the ready-to-install packs for this pack id, ignoring case, and starts the
	 * installer for the first match only; with no match the click does nothing.
	 */
	final View.OnClickListener mReadyToInstall = new View.OnClickListener() {
		public void onClick(View v) {
			List<ServicePack> packList = Arrays.asList(DownloadCPHelper.getReadyToInstallPacks(MtsPackDetails.this));
			for (ServicePack pack: packList) { 
		    	if (pack.getId().equalsIgnoreCase(mServicePackMts.getId())) {
					PackInfo info = new PackInfo();
					info.id = pack.getId();
					info.installIntent = pack.installIntent;
					DataServerFactory.getInstance(MtsPackDetails.this).startInstallerFromDB(MtsPackDetails.this, info.installIntent, info.id);
					break;
		    	}
			}
		}
	};
	
    /**
     * Puts the button back into install mode, hides the progress views and then clears the stored
     * downloads for this pack.
     */
    final View.OnClickListener mCancel_download = new View.OnClickListener() {
        public void onClick(View v) {
        	log.d("mCancel_download clicked");
    		mInstallButton.setText(R.string.install);
    		mInstallButton.setOnClickListener(mInstall);
    		mDownloadProgress.setVisibility(View.GONE);
    		mDownloadPercentage.setVisibility(View.GONE);
    		runOnUiThread(new Runnable() {
    			@Override
    			public void run() {
    				log.d("switch to new installation page");
    				mInstallButton.setText(R.string.install);
    				mInstallButton.setOnClickListener(mInstall);
    			}
    		});
    		DownloadCPHelper.clearDownloadsForPack(MtsPackDetails.this, mServicePackMts.getId());
        }
    };
	
	/**
	 * Starts MtsDownloadActivity for the current pack.
	 */
	final void downloadPack()
	{
    	Intent intent = new Intent();
    	intent.setClass(this, MtsDownloadActivity.class);
    	intent.putExtra(EXTRA_SERVICE_PACK, mServicePackMts);
    	intent.putExtra("extra.skip.tc", false);
    	if (action!=null && action.equalsIgnoreCase(ACTION_UPDATE_PACK) ){
    		intent.addCategory("category.update.process");
    	}
    	log.v("CallStartActivity", intent );
        startActivity(intent);
	}
	
    /**
     * Passes -1 as maxHeight, so the div gets no height limit and the whole description shows.
     */
    private String getFullPackDescrptHTML(String content, String fontName, String fontPath, String fontColor, final int padding) {
        return new StringBuilder().append("<html>")
                .append(setWebViewCSS(fontName, fontPath, fontColor, -1, padding))
                .append("<body>")
                .append("<div>")
                .append(content)
                .append("</div>")
                .append("</body>")
                .append("</html>")
                .toString();
    }
    
    /**
     * Resolves the colour resource to an ARGB int and keeps only the red, green and blue parts;
     * example 0xFF336699 gives rgb(51,102,153).
     */
    private String getCSSColorValue(int color) {
        color = getResources().getColor(color);
        return new StringBuilder().append("rgb(")
                .append(String.valueOf(Color.red(color)))
                .append(",")
                .append(String.valueOf(Color.green(color)))
                .append(",")
                .append(String.valueOf(Color.blue(color)))
                .append(")")
                .toString();
    }
		    
    private String setWebViewCSS(String fontName, String fontPath, String fontColor, final int maxHeight, final int padding) {
        String maxheightStr = maxHeight == -1 ? "" : "div{" + "height:" + dpToPx(maxHeight) + "px;overflow:hidden;}";
        return "<head><style type=\"text/css\">" + "@font-face {" + "font-family: "
                + fontName + ";" + "src: url(" + fontPath
                + ")" + "}" + "body {" + "font-family: " + fontName
                + ";" + "color:" + fontColor + ";" + "margin:0;" + "padding:"
                + dpToPx(padding) + "}" + maxheightStr + ";"
                + "</style></head>";
    }

    /**
     * Scales by the vertical physical dpi over DENSITY_DEFAULT (160) and rounds; example 4 at ydpi
     * 480 gives 12.
     */
    public int dpToPx(int px) {
        Resources resources = getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        return Math.round(px * (metrics.ydpi / DisplayMetrics.DENSITY_DEFAULT));
    }
    
	/**
	 * Rebuilds the adapter on every call, so each onResume starts from an empty list. The author,
	 * web site and email dividers are always added, but their rows only when the value is
	 * non-null.
	 */
	private void setListView() {
		if (isFinishing()) { return; }
		
		getActionBar().setTitle(mServicePackMts.getTitle());
		String name = mServicePackMts.getSupportName();
		// A null support name shows the unknown-developer string instead.
		getActionBar().setSubtitle(name == null?getString(R.string.details_unknown_developer):name);
		
	   ListView packDetails = (ListView)findViewById(R.id.list_of_pack_details);
       mAdapter = new PackDetailsListAdapter(this, mServicePackMts);
       packDetails.setAdapter(mAdapter);
       packDetails.setOnItemClickListener(mItemClicked);
       mAdapter.clearAll();
       
       // Without the WebView in the layout the description becomes list rows; otherwise it is
       // rendered as HTML in the WebView with the Roboto Light font.
       if (mPackDesc==null)
       {
	       mAdapter.addElement(new PackDetailsListAdapter.ContentHeader(getString(R.string.description)));
	       mAdapter.addElement(new PackDetailsListAdapter.WebViewItem(mServicePackMts.getDescription()));
       } else {
	       String packDescription = getFullPackDescrptHTML(PackDetailsListAdapter.getPackDescriptionConvertView(mServicePackMts),
	    		   ROBOTO_LIGHT_NAME, ROBOTO_LIGHT_PATH, getCSSColorValue(R.color.body_text), padding);
	       mPackDesc.getSettings().setDefaultFontSize(14);
	       mPackDesc.loadDataWithBaseURL(ASSETS_PATH, packDescription, "text/html", "utf-8", null);
       }
       
       String title = getString(R.string.details_screenshots);

       mAdapter.addElement(new PackDetailsListAdapter.DividerItem(title));
       PackDetailsListAdapter.ScreenshotsItem screenshotsItem = new PackDetailsListAdapter.ScreenshotsItem(this);
       // All screenshot URLs go into one ScreenshotsItem, which is added after the loop together
       // with its divider.
       for (MtsPackListGson.PackMts.Content scr : mServicePackMts.getScreenshotList()) {
    	   log.d("setListView() ScreenshotsItem URL:"+scr.getURL());
    	   screenshotsItem.addScreenshotUrl(scr.getURL());
       }      
       mAdapter.addElement(screenshotsItem);

       title = getString(R.string.details_video);

       String videoUrl = mServicePackMts.getVideoUrl();
       // The video divider and row are added only for a non-null, non-empty URL.
       if (videoUrl != null && videoUrl.length() > 0) {
           mAdapter.addElement(new PackDetailsListAdapter.DividerItem(title));
           mAdapter.addElement(new PackDetailsListAdapter.PlayVideoItem(this, mServicePackMts.getVideoUrl()));
       }

       title = getString(R.string.details_author);
       mAdapter.addElement(new PackDetailsListAdapter.DividerItem(title));
       String author = mServicePackMts.getSupportName();
       if (author != null) {
    	   mAdapter.addElement(new PackDetailsListAdapter.OneLiner(author));
       }

       title = getString(R.string.details_web_site);
       mAdapter.addElement(new PackDetailsListAdapter.DividerItem(title));
       String webUrl = mServicePackMts.getSupportWebsite();
       if (webUrl != null) {
    	   mAdapter.addElement(new PackDetailsListAdapter.WebSiteItem(this, getString(R.string.details_visit_web), webUrl, webUrl));
       }

       title = getString(R.string.details_email);
       mAdapter.addElement(new PackDetailsListAdapter.DividerItem(title));
       String email = mServicePackMts.getSupportEmail();
       if (email != null) {
    	   mAdapter.addElement(new PackDetailsListAdapter.EmailItem(this,getString(R.string.details_email_developer),
        		   email, email, mServicePackMts.getTitle()));
       }
       
       // Hides the indeterminate title progress and enables the install button once the list is
       // built.
       setProgressBarIndeterminateVisibility(false);

       mInstallButton.setEnabled(true);
	}
	
	/**
	 * Acts only on batch progress and batch completion; the single-download and pause callbacks
	 * are left empty.
	 */
	class DownloadCallbacksListener implements MtsDownloadCallbackManager.MtsDownloadCallbacks {
		ServicePackMts servicePackMts;
		DownloadCallbacksListener(ServicePackMts sp) {
			servicePackMts = sp;
		}
		@Override
		public void onProgressUpdate(long batchId, int percentComplete) {
		}
		@Override
		public void onBatchProgressUpdate(long batchId, int percentComplete) {
			if (log.isVerboseLoggable()) {
				log.v("onBatchProgressUpdate() batchId: " + batchId + " percentComplete: " + percentComplete);
			}
			// The percentage is kept in progress so onSaveInstanceState can store it, and the
			// label is drawn in opaque white.
			progress = percentComplete;
			mDownloadProgress.setProgress(percentComplete);
			mDownloadPercentage.setText(percentComplete + "%");
			mDownloadPercentage.setTextColor(0xFFFFFFFF);
		}
		@Override
		public void onDownloadComplete(long contenID, ErrorInfo error) {
		}
		
		
		@Override
		public void onBatchComplete(long batchID, ErrorInfo error) {
			log.d("onBatchComplete() at MtsPackDetails batchId:"+batchID);
			if (null != error) {
				log.d("onBatchComplete() handle error:"+error.getErrorCode().getDescription());
				// Stored downloads are cleared only for error ErrorCode.REASON_CANCELED. For other errors they stay, and
				// only the button is reset to install.
				if (error.getErrorCode().hasReason(ErrorCode.REASON_CANCELED)) {
					DownloadCPHelper.clearDownloadsForPack(MtsPackDetails.this, servicePackMts.getId());
				}
				runOnUiThread(new Runnable(){
					@Override
					public void run() {
						mInstallButton.setText(R.string.install);
						mInstallButton.setOnClickListener(mInstall);
					}
				});
			}
			else {
				// After a 1000 ms delay on the button's handler, the progress views are hidden,
				// the button switches to ready-to-install and the installer starts for every ready
				// pack whose id matches, since the loop has no break.
				mInstallButton.postDelayed(new Runnable(){

					@Override
					public void run() {

	                    mDownloadProgress.setVisibility(View.GONE);
						mDownloadPercentage.setVisibility(View.GONE);
						mInstallButton.setText(R.string.ready_to_install);
						mInstallButton.setOnClickListener(mReadyToInstall);
						List<ServicePack> packList = Arrays.asList(DownloadCPHelper.getReadyToInstallPacks(MtsPackDetails.this));
						for (ServicePack pack: packList) { 
					    	if (pack.getId().equalsIgnoreCase(mServicePackMts.getId())) {
									PackInfo info = new PackInfo();
									info.id = pack.getId();
									info.installIntent = pack.installIntent;
									DataServerFactory.getInstance(MtsPackDetails.this).startInstallerFromDB(MtsPackDetails.this, info.installIntent, info.id);
					    	}
						}
					}
				}, 1000);
			}
		}
		@Override
		public void onDownloadPaused(long contenId) {
		}
		@Override
		public void onBatchPaused(long batchID) {
		}
		@Override
		public long getBatchID() {
			// The pack id string is parsed as the batch id, so a non-numeric id makes Long.valueOf
			// throw NumberFormatException.
			return Long.valueOf(servicePackMts.getId());
		}

		@Override
		public long getContentID() {
			// Always 0, because the listener tracks the whole batch rather than a single content
			// item.
			return 0;
		}
		
		@Override
		public boolean isDefaultPack() {
			return servicePackMts.isDefaultPack();
		}
		
		@Override
		public boolean isCorePack() {
			return servicePackMts.isCorePack();
		}
		
	}
}
