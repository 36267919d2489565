/*
 * Shows the details of one service pack and lets the user download, install or reinstall it. The
 * pack comes from the launch URI, which is read from its "product" query or, for the "install"
 * host, its "id" query, or else from a serialized extra. onCreate wires the views, then a
 * background thread checks the network and loads details and metadata while holding the
 * mServicePack lock. setUI then fills the header and builds mListItems, which DetailsAdapter
 * renders and mItemClicked dispatches. onResume registers a download status listener, whose status
 * code and later callbacks switch the install button among three click listeners: install, cancel
 * download and install downloaded file.
 */
package com.evdaro.w.installer.psi;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.Settings;
import android.text.Html;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.evdaro.id.logger.Logger;
import com.evdaro.w.installer.DialogFactory;
import com.evdaro.w.installer.PackInfo;
import com.evdaro.w.installer.PackInstaller;
import com.evdaro.w.installer.PackSwitcherLoader;
import com.evdaro.w.installer.R;
import com.evdaro.w.installer.ScreenshotViewer;
import com.evdaro.w.installer.SprintIdHome;
import com.evdaro.w.installer.service.DownloadService;
import com.evdaro.w.installer.service.DownloaderThread;
import com.evdaro.w.installer.util.UrlImageViewHelper;
import com.evdaro.w.installer.util.Util;

import java.net.URISyntaxException;
import java.util.ArrayList;

public class PsiPackDetails extends Activity
{
	/**
	 * Dialog ids handled by onCreateDialog; any id not matched there, such as the pack-limit
	 * dialog, goes to DialogFactory.createDialog.
	 */
	static final int DIALOG_ERROR_RETRY = 100;
	static final int DIALOG_PACK_REPLACE = 101;
	static final int DIALOG_NO_SD_CARD = 102;
	static final int DIALOG_NETWORK_CONNECTED_NO_INTERNET = 103;
	static final int DIALOG_NO_NETWORK = 104;
	static final int DIALOG_USE_MOBILE_NETWORK = 105;
	/**
	 * onActivityResult calls installPack only when this request code returns RESULT_OK.
	 */
	static final int REQUEST_UNINSTALL_CONTENT = 1;

	public static final String EXTRA_PACK_NAME = "packName";
	/**
	 * Key of the serialized ServicePack extra, read in onCreate when there is no URI and passed on
	 * to PackInstaller by installPack.
	 */
	public static final String EXTRA_SERVICE_PACK = "sp";

	TextView mPackName;
	TextView mPackVendor;
	TextView mPackDesc;
	ProgressBar mProgress;
	ProgressDialog mProgressDialog;
	Button mInstallButton;

	/**
	 * The pack being shown. It also serves as the monitor shared by the loader thread and setUI,
	 * so setUI waits until a running load has finished with it. onRestoreInstanceState replaces
	 * it.
	 */
	ServicePack mServicePack;
	/**
	 * Computed once in onCreate; it picks the "reinstall" or "install" label wherever the button
	 * returns to install mode, and the label of the no-SD dialog's button.
	 */
	boolean mInstalled;

	Bitmap mDefaultIcon;
	ImageView mPackIcon;

	ListAdapter mAdapter;

	private Logger log = Logger.getLogger(PsiPackDetails.class);

	ProgressBar mDownloadProgress;
	TextView mDownloadPercentage;
	
	/**
	 * True between onResume and onPause; downloadCompleted clicks the button for the user only
	 * while this is set.
	 */
	boolean isForeground;
	/**
	 * Static, so it is shared by every instance and written from worker threads; it holds the
	 * result of internetConnectionPresent, so true means an internet connection was found.
	 */
	public static boolean isNetError = false;
	
	/**
	 * Alias for the activity, used inside anonymous listeners where this would mean the listener.
	 */
	Context context = this;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.psi_pack_details);

		// Get the intent, so we can see what data it holds
		Uri data = getIntent().getData();
		String id;

		if( data != null)
		{
			// The "product" parameter wins; "id" is read only when "product" is absent and the
			// host is "install", and that path also starts the installer before the details screen
			// is built for the same id.
			id = data.getQueryParameter("product");
			if( id == null && "install".equals(data.getHost()) )
			{
				id = data.getQueryParameter("id");
				if( id != null )
				{
					// We want to kick off the installer. Ask the downloader
					// for the intent to launch the installer.
					ServicePack sp = DownloadService.getReadyToInstallPack(this, id);
					Intent i;
					try
					{
						i = Intent.parseUri(sp.installIntent, 0);
						// setClass forces the parsed intent to PackInstaller whatever component
						// the URI named.
						i.setClass(this, PackInstaller.class);
						startActivity(i);
					}
					catch( Exception e )
					{
						log.e("", e);
					}
				}
			}

			if( id != null )
			{
				// finish() does not stop onCreate, so the pack object is still built below even
				// when home is launched.
				if( PackInfo.isPSIPackInstalled(this, id) )	
				{
					Intent intent = new Intent(this, SprintIdHome.class);
					this.startActivity(intent);
					this.finish();
				}
				mServicePack = new ServicePack();
				mServicePack.setId(id);
				// A default pack gets its install button hidden (GONE) by setUI and onResume.
				mServicePack.setDefaultPack(getIntent().getBooleanExtra("extra.IS_DEFAULT", false));
			}
		}
		else
		{
			// Without a URI the pack must arrive as a serialized extra; if it is absent,
			// mServicePack stays null and the check below finishes the activity.
			Bundle extras = getIntent().getExtras();
			if( extras != null )
				mServicePack = (ServicePack)extras.getSerializable(EXTRA_SERVICE_PACK);
		}

		if( mServicePack == null )
		{
			log.e("Expected extra: " + EXTRA_SERVICE_PACK);
			// Finishing inside onCreate makes the framework skip onResume, which would otherwise
			// dereference the null pack.
			finish();
		}
		else
		{
			mInstalled = PackInfo.isPSIPackInstalled(this, mServicePack.getId());
			
			mDefaultIcon = BitmapFactory.decodeResource(getResources(), R.drawable.ic_default);
			mPackIcon = (ImageView)findViewById(R.id.id_logo);
			UrlImageViewHelper.setUrlDrawable(mPackIcon, mServicePack.getIconUrl(), mDefaultIcon);

			mPackName = (TextView)findViewById(R.id.title);
			mPackName.setText(mServicePack.getTitle());
			mPackVendor = (TextView)findViewById(R.id.subtitle);

			// pack_desc is optional in the layout; when it is missing, setUI puts the description
			// into the list as rows instead.
			mPackDesc = findViewById(R.id.pack_desc) instanceof TextView ? (TextView)findViewById(R.id.pack_desc) : null;

			mInstallButton = (Button)findViewById(R.id.button_install);
			mInstallButton.setOnClickListener(mInstall);
			// onResume makes the button visible again, but in the idle case it stays disabled
			// until setUI enables it after a successful load.
			mInstallButton.setVisibility(View.INVISIBLE);
			mInstallButton.setEnabled(false);

			mProgress = (ProgressBar)findViewById(R.id.progress);
			mProgress.setVisibility(View.VISIBLE);

			mDownloadProgress = (ProgressBar)findViewById(R.id.download_progress);
			mDownloadProgress.setMax(100);

			mProgressDialog = new ProgressDialog(this);
			mDownloadPercentage = (TextView)findViewById(R.id.download_progress_percentage);
			// On recreation the details are not fetched again; onRestoreInstanceState restores the
			// already loaded pack and calls setUI directly.
			if( savedInstanceState == null )
				loadPackDetails();
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		// Saving the loaded pack lets a recreated activity skip the network load.
		outState.putSerializable("mServicePack", mServicePack);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
		// This overwrites the bare pack built in onCreate with the one that already carries loaded
		// details.
		mServicePack = (ServicePack)savedInstanceState.getSerializable("mServicePack");
		setUI();
	}

	private void loadPackDetails()
	{
		// Network checks and loads block, so they run on this thread, and every view change is
		// posted with runOnUiThread.
		Thread t = new Thread()
		{
			@Override
			public void run()
			{
				try
				{
					synchronized( mServicePack )
					{
						// There are three outcomes: no data network shows DIALOG_NO_NETWORK, a
						// network without internet shows DIALOG_NETWORK_CONNECTED_NO_INTERNET, and
						// only with both are details and metadata loaded.
						isNetError = Util.internetConnectionPresent(getApplicationContext());
						if (Util.isAnyDataNetworkAvailable(getApplicationContext()))
						{	if(isNetError)
							{	
								// An exception from loadDetails reaches the outer catch and the
								// retry dialog, while the inner catch keeps metadata failures from
								// doing the same.
								PsiContentManager.loadDetails(mServicePack);
								// Load metadata now too, before the UI is set up.
								try
								{
									PsiContentManager.loadMetadata(mServicePack);
								}
								catch( RuntimeException e )
								{
									// Metadata failures must not keep the details screen from showing.
									log.e("RIA refuses to work for this pack!", e);
								}
							}
							else
							{
								runOnUiThread(new Runnable() 
								{
									public void run() 
									{
										if(!isFinishing()) 
										{
											log.i("PsiPackDetails DIALOG_NETWORK_CONNECTED_NO_INTERNET");
											showDialog(DIALOG_NETWORK_CONNECTED_NO_INTERNET);
											mProgress.setVisibility(View.INVISIBLE);
										}
									}
									});
								// Returning skips setUI, so the list stays empty and the button
								// stays disabled; the dialog's Settings button is the only way
								// forward.
								return;
							}
						}
						else
						{
							runOnUiThread(new Runnable() 
							{
								public void run() 
								{
									if(!isFinishing()) 
									{
										log.i("PsiPackDetails DIALOG_NO_NETWORK");
										showDialog(DIALOG_NO_NETWORK);
										mProgress.setVisibility(View.INVISIBLE);
									}
								}
							});
							return;
						}
					}
				}
				catch( Exception e )
				{
					// A failed load offers the retry dialog instead of setting up the UI.
					log.e("Error loading pack details", e);
					runOnUiThread(new Runnable() {
						public void run()
						{
							// The thread can outlive the activity, so no dialog is shown once it
							// is finishing.
							if( !isFinishing() )
							{
								showDialog(DIALOG_ERROR_RETRY);
								mProgress.setVisibility(View.INVISIBLE);
							}
						}
					});
					return;
				}
				// Reached only when details loaded without an exception.
				runOnUiThread(new Runnable() {
					public void run()
					{
						setUI();
					}
				});
			}
		};
		t.start();
	}

	private void setUI()
	{
		// Takes the same lock as the loader, so on restore the UI thread waits for any load still
		// running.
		synchronized( mServicePack )
		{
			if( !isFinishing())
			{
				mPackName.setText(mServicePack.getTitle());
				String cp = mServicePack.getSupportName();
				// Falls back to a localized "unknown developer" label when no support name is set.
				mPackVendor.setText(cp == null ? getString(R.string.details_unknown_developer) : cp);
				mPackVendor.setVisibility(View.VISIBLE);
				mInstallButton.setVisibility(mServicePack.isDefaultPack() ? View.GONE : View.VISIBLE);

				// Setup the list...
				ListView list = (ListView)findViewById(R.id.list_of_pack_details);
				mAdapter = new DetailsAdapter();
				list.setAdapter(mAdapter);
				list.setOnItemClickListener(mItemClicked);
				// setUI can run more than once (after a retry or a restore), so the rows are
				// cleared to avoid duplicates. The adapter reads mListItems directly, so rows
				// added after setAdapter are what it shows.
				mListItems.clear();
				// In list mode the description row is rendered by getView from getPackDescription,
				// not from the WebViewItem's content.
				if( mPackDesc == null )
				{
					mListItems.add(new DividerItem(getString(R.string.description)));
					mListItems.add(new WebViewItem(mServicePack.getDescription()));
				}
				else
				{
					mPackDesc.setText(getPackDescription());
				}
				// The screenshot section depends only on the first URL; a missing second one is
				// handled in getView.
				String ss1 = mServicePack.getScreenShot1();
				if( ss1 != null && ss1.length() > 0 )
				{
					mListItems.add(new DividerItem(getString(R.string.details_screenshots)));
					mListItems.add(new ScreenshotsItem(this, ss1, mServicePack.getScreenShot2()));
				}
				String v = mServicePack.getVideoUrl();
				if( v != null && v.length() > 0 )
				{
					mListItems.add(new DividerItem(getString(R.string.details_video)));
					mListItems.add(new PlayVideoItem(this, mServicePack.getVideoUrl()));
				}
				// The author, web site and e-mail dividers are added even when their value is
				// null, leaving a header with no row under it.
				mListItems.add(new DividerItem(getString(R.string.details_author)));
				String data = mServicePack.getSupportName();
				if( data != null )
				{
					mListItems.add(new OneLiner(data));
				}
				mListItems.add(new DividerItem(getString(R.string.details_web_site)));
				data = mServicePack.getSupportWebsite();
				if( data != null )
				{
					// The web address serves as both the shown line and the target URL.
					mListItems.add(new WebSiteItem(this, getString(R.string.details_visit_web), data, data));
				}
				mListItems.add(new DividerItem(getString(R.string.details_email)));
				data = mServicePack.getSupportEmail();
				if( data != null )
				{
					mListItems.add(new EmailItem(this, getString(R.string.details_email_developer), data, data, mServicePack.getTitle()));
				}
				mProgress.setVisibility(View.INVISIBLE);
				// This is where the button becomes usable after a successful load.
				mInstallButton.setEnabled(true);
			}
		}
	}

	private void installPack()
	{
		// A new pack can't be added once six are installed.
		if( !Util.isPsiPackInstalled(this, mServicePack.getId()) && Util.getUniquePackCount(this) >= PackSwitcherLoader.MAX_PACKS )
		{
			runOnUiThread(new Runnable() {
				public void run()
				{
					showDialog(DialogFactory.DIALOG_PACK_LIMIT_EXCEEDED);
				}
			});
		}
		else
		{
			// send an intent to the installer.
			Intent i = new Intent(this, PackInstaller.class);
			// The action and the serialized pack extra tell PackInstaller that the request came
			// from this screen.
			i.setAction("com.evdaro.ACTION_INSTALL_FROM_PSI");
			i.putExtra(EXTRA_SERVICE_PACK, mServicePack);

			// skipTc is set only when both version and support e-mail are null.
			if( mServicePack.getVersion() == null && mServicePack.getSupportEmail() == null )
				i.putExtra("skipTc", true);

			startActivity(i);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// We are only interested in an uninstall result
		if( requestCode == REQUEST_UNINSTALL_CONTENT && resultCode == Activity.RESULT_OK )
		{
			// it was an uninstall which returned RESULT_OK, we can now install
			// the
			// new content
			installPack();
		}
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		isForeground = true;
		String id = mServicePack.getId();
		// The status code picks the button mode: 1 means a download is running, 2 means a file is
		// downloaded and ready, and anything else is idle. onPause removes the listener again.
		final int sc = DownloadService.addStatusListener(this, id, mDownloadListener);
		if( sc == 1 )
		{
			mInstallButton.setText(R.string.cancel_download);
			mInstallButton.setEnabled(true);
			mInstallButton.setOnClickListener(mCancelDownload);
			mInstallButton.setVisibility(mServicePack.isDefaultPack() ? View.GONE : View.VISIBLE);
			// The progress is seeded only when the bar is hidden, so a bar the listener is already
			// updating isn't reset. For example, returning mid-download at 40 sets the bar to 40
			// and shows "40%".
			if( mDownloadProgress.getVisibility() != View.VISIBLE )
			{
				int progress = DownloadService.getDownloadProgress(id);
				mDownloadProgress.setProgress(progress);
				mDownloadProgress.setVisibility(View.VISIBLE);
				mDownloadPercentage.setText(progress + "%");
				// White matches progressChanged's colour for values under 50.
				mDownloadPercentage.setTextColor(Color.WHITE);
				mDownloadPercentage.setVisibility(View.VISIBLE);
			}
		}
		else if( sc == 2 )
		{
			mInstallButton.setEnabled(true);
			mInstallButton.setText(R.string.ready_to_install);
			mInstallButton.setOnClickListener(mInstallDownloadedFile);
			mInstallButton.setVisibility(mServicePack.isDefaultPack() ? View.GONE : View.VISIBLE);
			mDownloadProgress.setVisibility(View.GONE);
			mDownloadPercentage.setVisibility(View.GONE);
		}
		else
		{
			// Idle mode changes label and listener only and leaves the enabled state as it was.
			mInstallButton.setText(mInstalled ? R.string.reinstall_pack : R.string.install);
			mInstallButton.setOnClickListener(mInstall);
			mInstallButton.setVisibility(mServicePack.isDefaultPack() ? View.GONE : View.VISIBLE);
			mDownloadProgress.setVisibility(View.GONE);
			mDownloadPercentage.setVisibility(View.GONE);

		}
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		isForeground = false;
		DownloadService.removeStatusListener(mServicePack.getId(), mDownloadListener);
	}

	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog result;
		// Legacy managed dialogs are created once per id and then reused, so texts built here,
		// such as the replace message, reflect the pack at first creation.
		switch( id )
		{
		case DIALOG_ERROR_RETRY:
			result = new AlertDialog.Builder(this).setTitle(getString(R.string.server_error_title)).setMessage(getText(R.string.server_error_message))
			.setPositiveButton(R.string.retry, new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface arg0, int arg1)
				{
					// Retry reruns the whole loader, network checks included.
					loadPackDetails();
				}
			}).setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface arg0, int arg1)
				{
					finish();
				}
			}).create();
			break;
		case DIALOG_PACK_REPLACE:
			result = new AlertDialog.Builder(this)
			.setTitle(getString(R.string.replace_title))
			.setMessage(Html.fromHtml(String.format(getString(R.string.msg_pack_replace), mServicePack.getTitle(), mServicePack.getTitle())))
			.setPositiveButton(R.string.replace, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dlg, int whichButton)
				{
					installPack();
				}
			}).setNegativeButton(android.R.string.cancel, null).create();
			break;
		case DIALOG_NO_SD_CARD:
			result = new AlertDialog.Builder(this).setTitle(getString(R.string.sd_title)).setMessage(getString(R.string.sd_message))
			.setPositiveButton(mInstalled ? R.string.reinstall_pack : R.string.install, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dlg, int whichButton)
				{
					installPack();
				}
			}).setNegativeButton(android.R.string.cancel, null).create();
			break;
			
			// The three network dialogs are identical: a network-problem message and one button
			// that opens system settings.
			case DIALOG_NETWORK_CONNECTED_NO_INTERNET:
				result = new AlertDialog.Builder(PsiPackDetails.this)
						.setMessage(R.string.network_problem)
						.setPositiveButton("Settings", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								Intent i = new Intent(new Intent(Settings.ACTION_SETTINGS));
								startActivity(i);
							}
						}).create();
				break;
			
			case DIALOG_NO_NETWORK:
				result = new AlertDialog.Builder(PsiPackDetails.this)
						.setMessage(R.string.network_problem)
						.setPositiveButton("Settings", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								Intent i = new Intent(new Intent(Settings.ACTION_SETTINGS));
								startActivity(i);
							}
						}).create();
				break;
			
			case DIALOG_USE_MOBILE_NETWORK:
				result = new AlertDialog.Builder(PsiPackDetails.this)
						.setMessage(R.string.network_problem)
						.setPositiveButton("Settings", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								Intent i = new Intent(new Intent(Settings.ACTION_SETTINGS));
								startActivity(i);
							}
						}).create();
				break;
			
		default:
			result = DialogFactory.createDialog(this, id);
			break;
		}
		return result;
	}

	final View.OnClickListener mInstall = new View.OnClickListener() {

		@Override
		public void onClick(View v)
		{
			// The checks run in this order: storage mounted, pack already installed (ask before
			// replacing), then the network check on a worker thread.
			String state = Environment.getExternalStorageState();
			if( !Environment.MEDIA_MOUNTED.equals(state) )
			{
				showDialog(DIALOG_NO_SD_CARD);
			}
			else if( Util.isPsiPackInstalled(PsiPackDetails.this, mServicePack.getId()) )
			{
				showDialog(DIALOG_PACK_REPLACE);
			}
			else
			{
				// Check the network off the UI thread before installing
			Thread t = new Thread()
			{
				public void run()
				{
					// This has the same three outcomes as the loader, but on success installPack
					// runs on this worker thread.
					isNetError = Util.internetConnectionPresent(getApplicationContext());
					if (Util.isAnyDataNetworkAvailable(getApplicationContext()))
				{
						if(isNetError) 
							{
								log.i("installPack() in isNet Error");
								installPack();
							}
							else
							{
								log.i("inside else");
								runOnUiThread(new Runnable() {
									public void run() {
										if(!isFinishing()) {
											log.i("DIALOG_NETWORK_CONNECTED_NO_INTERNET");
											showDialog(DIALOG_NETWORK_CONNECTED_NO_INTERNET);
										}
									}
								});
							}
						}
						else
						{
							runOnUiThread(new Runnable() {
								public void run() {
									if(!isFinishing()) {
										log.i("DIALOG_NO_NETWORK");
										showDialog(DIALOG_NO_NETWORK);
									}
								}
							});
						}
				};
			}; // END THREAD 
			t.start();
		}
		}
	};

	/**
	 * Download callbacks touch views only through runOnUiThread, and only while the activity isn't
	 * finishing.
	 */
	final DownloaderThread.StatusListener mDownloadListener = new DownloaderThread.StatusListener() {

		@Override
		public void progressChanged(final int percentComplete)
		{
			if(!isFinishing()){
			runOnUiThread(new Runnable() {
				public void run()
				{
					mDownloadProgress.setProgress(percentComplete);
					mDownloadPercentage.setText(percentComplete + "%");
					// The text colour flips at 50: 49 gives white and 50 gives black.
					mDownloadPercentage.setTextColor(percentComplete < 50 ? Color.WHITE : Color.BLACK);
				}
			});
			}
		}

		@Override
		public void downloadFailed()
		{	
			if(!isFinishing()){
			// The network probe may block, so it runs on a new thread before returning to the UI
			// thread. The dialogs are built directly rather than through showDialog, so each
			// failure builds a new one.
			new Thread() {
				public void run()
				{
					final boolean dataAvailable = Util.isAnyDataNetworkAvailable(context);
					// The && skips the internet probe when there is no data network. When both are
					// present, no dialog appears and only the button is reset.
					final boolean internet = dataAvailable && Util.internetConnectionPresent(context);
			runOnUiThread(new Runnable() {
				public void run()
				{
					if (dataAvailable) 
					{
						if (!internet) {
					new AlertDialog.Builder(context)
					.setMessage(R.string.network_problem)
					.setPositiveButton("Settings", new DialogInterface.OnClickListener() { 
						@Override
						public void onClick(DialogInterface dialog, int which) {
							Intent i = new Intent(new Intent(Settings.ACTION_SETTINGS));
							context.startActivity(i);
								}
							}).show();
						}
					} else {
						new AlertDialog.Builder(context).setMessage(R.string.network_problem)
								.setPositiveButton("Settings", new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										Intent i = new Intent(new Intent(Settings.ACTION_SETTINGS));
										context.startActivity(i);
									}
								}).show();
					}
					// The button goes back to install mode whether or not a dialog was shown.
					mInstallButton.setEnabled(true);
					mInstallButton.setText(mInstalled ? R.string.reinstall_pack : R.string.install);
					mInstallButton.setOnClickListener(mInstall);
					mDownloadProgress.setVisibility(View.GONE);
					mDownloadPercentage.setVisibility(View.GONE);
				}
			});
				}
			}.start();
			}
		}

		@Override
		public void downloadCompleted(ServicePack sp, String packFilePath)
		{
			if(!isFinishing()){
			runOnUiThread(new Runnable() {
				public void run()
				{
					mInstallButton.setEnabled(true);
					mInstallButton.setText(R.string.ready_to_install);
					mInstallButton.setOnClickListener(mInstallDownloadedFile);
					mDownloadProgress.setVisibility(View.GONE);
					mDownloadPercentage.setVisibility(View.GONE);
					// Take the install action immediately while in the foreground,
					// so the user doesn't have to tap twice.
					if( isForeground )
						mInstallButton.performClick();
				
				}
			});
			}
		}
	};

	final View.OnClickListener mCancelDownload = new View.OnClickListener() {

		@Override
		public void onClick(View arg0)
		{
			// The UI resets at once instead of waiting for a callback; the button keeps its
			// enabled state.
			DownloadService.cancelDownload(PsiPackDetails.this, mServicePack.getId());
			mDownloadProgress.setVisibility(View.GONE);
			mDownloadPercentage.setVisibility(View.GONE);
			mInstallButton.setText(mInstalled ? R.string.reinstall_pack : R.string.install);
			mInstallButton.setOnClickListener(mInstall);
		}
	};

	final View.OnClickListener mInstallDownloadedFile = new View.OnClickListener() {

		@Override
		public void onClick(View v)
		{
			if( mServicePack != null )
			{
				// A null result means nothing is ready, and the click does nothing. The stored
				// installIntent is a URI string parsed back into an Intent and redirected to
				// PackInstaller.
				ServicePack sp = DownloadService.getReadyToInstallPack(getApplicationContext(), mServicePack.getId());
				if( sp != null )
				{
					try
					{
						Intent i = Intent.parseUri(sp.installIntent, 0);
						i.setClass(PsiPackDetails.this, PackInstaller.class);
						startActivity(i);
					}
					catch( URISyntaxException e )
					{
						log.e("", e);
					}
				}
			}
		}
	};

	private String getPackDescription()
	{
		String version = mServicePack.getVersion();
		if( version == null )
			version = "???";
		// A null version shows as "???". fromHtml followed by toString yields plain text, so a
		// description "<b>Maps</b>" with version "1.2" becomes "Maps", two line breaks, then
		// "Version 1.2".
		final String html = mServicePack.getDescription() + "<br><br>Version " + version;
		Spanned span = Html.fromHtml(html);
		return span.toString();
	}

	/**
	 * Rows built by setUI and read by position in DetailsAdapter and mItemClicked, all on the UI
	 * thread.
	 */
	ArrayList<ListItem> mListItems = new ArrayList<ListItem>();

	/**
	 * The type constants double as adapter view types: getViewTypeCount returns TYPE_COUNT, so
	 * every type must stay below it, and adding a type means raising TYPE_COUNT.
	 */
	abstract static class ListItem
	{
		static final int TYPE_DIVIDER = 0;
		static final int TYPE_WEBVIEW = 1;
		static final int TYPE_CLICKABLE_TWOLINER = 2;
		static final int TYPE_PLAY_VIDEO = 3;
		static final int TYPE_SCREENSHOTS = 4;
		static final int TYPE_ONELINER = 5;
		static final int TYPE_COUNT = 6;
		/**
		 * Set by each subclass constructor and never changed afterwards.
		 */
		int mType;

		int getType()
		{
			return mType;
		}

	}

	static class DividerItem extends ListItem
	{
		String mTitle;

		public DividerItem(String title)
		{
			mTitle = title;
			mType = TYPE_DIVIDER;
		}
	}

	static class OneLiner extends ListItem
	{
		String mTitle;

		public OneLiner(String title)
		{
			mTitle = title;
			mType = TYPE_ONELINER;
		}
	}

	static class WebViewItem extends ListItem
	{
		String mContent;

		public WebViewItem(String content)
		{
			mType = TYPE_WEBVIEW;
			mContent = content;
		}
	}

	/**
	 * getView shows only mSecondaryTitle, and mItemClicked calls clicked() when the row is tapped.
	 */
	static abstract class ClickableTwoLiner extends ListItem
	{
		String mTitle;
		String mSecondaryTitle;

		public ClickableTwoLiner(String title, String secondaryTitle)
		{
			mTitle = title;
			mSecondaryTitle = secondaryTitle;
			mType = TYPE_CLICKABLE_TWOLINER;
		}

		abstract void clicked();
	}

	static class EmailItem extends ClickableTwoLiner
	{
		String mEmail;
		String mSubject;
		Context mContext;

		public EmailItem(Context context, String title, String secondaryTitle, String email, String subjectLine)
		{
			super(title, secondaryTitle);
			mEmail = email;
			mSubject = subjectLine;
			mContext = context;
		}

		@Override
		public void clicked()
		{
			// A blank address does nothing. Otherwise a mailto intent carrying the address and
			// subject opens through a chooser.
			if( mEmail.trim().length() > 0 )
			{
				Intent i = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + mEmail));
				i.putExtra(Intent.EXTRA_EMAIL, mEmail);
				i.putExtra(Intent.EXTRA_SUBJECT, mSubject);
				mContext.startActivity(Intent.createChooser(i, mContext.getString(R.string.details_email_developer)));
			}
		}
	}

	static class WebSiteItem extends ClickableTwoLiner
	{
		String mUrl;
		Logger log = Logger.getLogger(WebSiteItem.class);
		Context mContext;

		public WebSiteItem(Context context, String title, String secondaryTitle, String url)
		{
			super(title, secondaryTitle);
			mUrl = url;
			mContext = context;
		}

		@Override
		public void clicked()
		{
			if( mUrl.trim().length() > 0 )
			{
				Intent i = new Intent(Intent.ACTION_VIEW);
				try
				{
					if( mUrl.startsWith("http://") || mUrl.startsWith("https://") )
					{
						i.setData(Uri.parse(mUrl));
					}
					else
					{
						i.setData(Uri.parse("http://" + mUrl));
					}
					mContext.startActivity(i);
				}
				catch( Exception e )
				{
					log.w("clicked() - ensure website is prefixed by http://; WEBSITE = " + mUrl, e);
					Toast.makeText(mContext, R.string.cant_launch_website, Toast.LENGTH_LONG).show();
				}
			}
		}
	}

	static class PlayVideoItem extends ListItem
	{
		String mUrl;
		Context mContext;

		public PlayVideoItem(Context context, String url)
		{
			mUrl = url;
			mType = TYPE_PLAY_VIDEO;
			mContext = context;
		}

		public void play()
		{
			Intent i = new Intent(Intent.ACTION_VIEW);
			i.setDataAndType(Uri.parse(mUrl), "video/*");
			mContext.startActivity(i);
		}
	}

	static class ScreenshotsItem extends ListItem
	{
		String mUrl1;
		String mUrl2;

		Context mContext;

		public View.OnClickListener mShortcut1Clicked = new View.OnClickListener() {

			@Override
			public void onClick(View v)
			{
				launch(0);
			}
		};

		public View.OnClickListener mShortcut2Clicked = new View.OnClickListener() {

			@Override
			public void onClick(View v)
			{
				launch(1);
			}
		};

		public ScreenshotsItem(Context context, String url1, String url2)
		{
			mContext = context;
			mUrl1 = url1;
			mUrl2 = url2;
			mType = TYPE_SCREENSHOTS;
		}

		/**
		 * The list holds only non-empty URLs, and indx is a position in it. Because this row
		 * exists only when the first URL is non-empty, the list is either [url1] or [url1, url2],
		 * and index 1 is used only when the second listener was attached, which happens only for a
		 * non-empty second URL.
		 */
		private void launch(int indx)
		{
			ArrayList<String> urls = new ArrayList<String>();
			if( mUrl1 != null && mUrl1.length() > 0 )
				urls.add(mUrl1);
			if( mUrl2 != null && mUrl2.length() > 0 )
				urls.add(mUrl2);
			Intent i = new Intent(mContext, ScreenshotViewer.class);
			i.putExtra("URLS", urls);
			i.putExtra("INDX", indx);
			mContext.startActivity(i);
		}
	}

	/**
	 * getItem returns null, so callers index mListItems directly. Views are recycled per
	 * getItemViewType, so each cast of convertView below matches its row type.
	 */
	private class DetailsAdapter extends BaseAdapter
	{

		@Override
		public int getCount()
		{
			return mListItems.size();
		}

		@Override
		public Object getItem(int arg0)
		{
			return null;
		}

		@Override
		public long getItemId(int id)
		{
			return (long)id;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			Context c = PsiPackDetails.this;
			View v = null;
			ListItem item = mListItems.get(position);
			switch( item.getType() )
			{
			case ListItem.TYPE_DIVIDER:
				DividerView sv = (DividerView)convertView;
				if( sv == null )
					sv = new DividerView(PsiPackDetails.this);
				sv.mTitle.setText(((DividerItem)item).mTitle);
				v = sv;
				break;
			case ListItem.TYPE_ONELINER:
				TextItemView t = (TextItemView)convertView;
				if( t == null )
					t = new TextItemView(PsiPackDetails.this);
				OneLiner ol = (OneLiner)item;
				t.mTitle.setText(ol.mTitle);
				v = t;
				break;
			case ListItem.TYPE_WEBVIEW:
				View web = convertView;
				if( web == null )
					web = LayoutInflater.from(c).inflate(R.layout.pack_description, null);
				((TextView)web.findViewById(R.id.pack_version)).setText(getPackDescription());
				v = web;
				break;
			case ListItem.TYPE_CLICKABLE_TWOLINER:
				t = (TextItemView)convertView;
				if( t == null )
					t = new TextItemView(PsiPackDetails.this);
				ClickableTwoLiner ctl = (ClickableTwoLiner)item;
				// The secondary title goes into mTitle because TextItemView detaches its second
				// text view.
				t.mTitle.setText(ctl.mSecondaryTitle);
				v = t;
				break;
			case ListItem.TYPE_PLAY_VIDEO:
				PlayVideoView pv = (PlayVideoView)convertView;
				if( pv == null )
					pv = new PlayVideoView(PsiPackDetails.this);
				v = pv;
				break;
			case ListItem.TYPE_SCREENSHOTS:
				ScreenshotsView ssv = (ScreenshotsView)convertView;
				if( ssv == null )
					ssv = new ScreenshotsView(PsiPackDetails.this);
				ScreenshotsItem ssi = (ScreenshotsItem)item;
				// The tag carries the item on the view.
				ssv.setTag(ssi);
				if( ssi.mUrl1 != null && ssi.mUrl1.length() > 0 )
				{
					ssv.mImage1.setOnClickListener(ssi.mShortcut1Clicked);
					UrlImageViewHelper.setUrlDrawable(ssv.mImage1, ssi.mUrl1);
				}
				else
					ssv.mImage1.setVisibility(View.GONE);
				if( ssi.mUrl2 != null && ssi.mUrl2.length() > 0 )
				{
					ssv.mImage2.setOnClickListener(ssi.mShortcut2Clicked);
					UrlImageViewHelper.setUrlDrawable(ssv.mImage2, ssi.mUrl2);
				}
				else
					ssv.mImage2.setVisibility(View.INVISIBLE);
				v = ssv;
				break;
			}
			return v;
		}

		@Override
		public int getItemViewType(int position)
		{
			return mListItems.get(position).getType();
		}

		@Override
		public int getViewTypeCount()
		{
			return ListItem.TYPE_COUNT;
		}

		@Override
		public boolean areAllItemsEnabled()
		{
			return false;
		}

		/**
		 * Only clickable two-liners, video rows and screenshot rows accept taps. Screenshot taps
		 * are handled by the image listeners, since mItemClicked has no case for them.
		 */
		@Override
		public boolean isEnabled(int position)
		{
			boolean result = false;
			ListItem item = mListItems.get(position);
			switch( item.getType() )
			{
			case ListItem.TYPE_CLICKABLE_TWOLINER:
			case ListItem.TYPE_PLAY_VIDEO:
			case ListItem.TYPE_SCREENSHOTS:
				result = true;
				break;
			}
			return result;
		}
	}

	/**
	 * Dispatches a tap by row type: two-liners run clicked() and video rows run play().
	 */
	AdapterView.OnItemClickListener mItemClicked = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> av, View v, int pos, long id)
		{
			ListItem item = mListItems.get(pos);
			switch( item.getType() )
			{
			case ListItem.TYPE_CLICKABLE_TWOLINER:
				ClickableTwoLiner ctl = (ClickableTwoLiner)item;
				ctl.clicked();
				break;
			case ListItem.TYPE_PLAY_VIDEO:
				PlayVideoItem pvi = (PlayVideoItem)item;
				pvi.play();
				break;
			}
		}
	};

	class ScreenshotsView extends RelativeLayout
	{
		ImageView mImage1;
		ImageView mImage2;

		public ScreenshotsView(Context context)
		{
			super(context);
			LayoutInflater.from(context).inflate(R.layout.pack_details_screenshots_item, this);
			mImage1 = (ImageView)findViewById(R.id.screenshot1);
			mImage2 = (ImageView)findViewById(R.id.screenshot2);
		}
	}

	class PlayVideoView extends RelativeLayout
	{
		public PlayVideoView(Context context)
		{
			super(context);
			LayoutInflater.from(context).inflate(R.layout.pack_details_video_item, this);
		}

	}

	class TextItemView extends RelativeLayout
	{
		TextView mTitle;
		TextView mSecondaryTitle;

		public TextItemView(Context context)
		{
			super(context);
			LayoutInflater.from(context).inflate(R.layout.pack_details_item, this);
			mTitle = (TextView)findViewById(R.id.title);
			mSecondaryTitle = (TextView)findViewById(R.id.secondary_title);
			// Detaching the secondary view leaves a single line; the field still refers to the
			// detached view.
			removeView(mSecondaryTitle);
		}
	}

	static class DividerView extends RelativeLayout
	{
		TextView mTitle;

		public DividerView(Context context)
		{
			super(context);
			// View.inflate attaches the separator layout to this view, and mTitle is then looked
			// up inside it.
			inflate(context, R.layout.details_separator, this);
			mTitle = (TextView)findViewById(R.id.title);
		}

		public void setTitle(CharSequence title)
		{
			mTitle.setText(title);
		}
	}
}
