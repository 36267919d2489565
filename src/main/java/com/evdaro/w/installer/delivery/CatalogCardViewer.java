/*
 * Shows a single catalog card (icon, title, version and HTML description) and drives its one
 * button through download, cancel and install states set by the setUi methods. The card arrives in
 * one of two ways: as intent extras together with a DeliveryRequest, or, when the intent has a
 * data URI, reloaded from a private file that an earlier install click wrote. onResume registers
 * mDownloadListener with DownloadService for the delivery ID and onPause removes it. The listener
 * posts each callback to the UI thread with runOnUiThread before touching views. As the download
 * moves along, the button's click listener is swapped between mInstall, mCancelDownload and
 * mCompleteInstall.
 */
package com.evdaro.w.installer.delivery;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.evdaro.id.logger.Logger;
import com.evdaro.w.installer.DeliveryState;
import com.evdaro.w.installer.R;
import com.evdaro.w.installer.psi.ServicePack;
import com.evdaro.w.installer.service.DownloadService;
import com.evdaro.w.installer.service.DownloaderThread;
import com.evdaro.w.installer.util.UrlImageViewHelper;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

public class CatalogCardViewer extends Activity {
	private Logger log = Logger.getLogger(CatalogCardViewer.class);
	private CatalogCard mCard;
	ImageView mIcon;
	Bitmap mDefaultIcon;
	WebView mWeb;
	Button mInstallButton;
	Handler mHandler = new Handler();
	ProgressBar mProgress;
	TextView mDownloadPercentage;
	ProgressBar mDownloadProgress;
	private static final int DIALOG_DOWNLOAD_FAIL = 0;
	private static final int DIALOG_CAN_NOT_CONTINUE = 1;
	/**
	 * Set true in onResume and false in onPause; downloadCompleted uses it to start the install
	 * only while the activity is visible.
	 */
	boolean mIsForeground;
	/**
	 * Delivery ID used with DownloadService, taken from the URI's id parameter or from
	 * mDeliveryRequest; while it is null no status listener is registered or removed.
	 */
	String mDeliverRequestID;
	private DeliveryRequest mDeliveryRequest;
	final View.OnClickListener mInstall = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// A request is needed as well as a link, so on a card reopened from a URI, which has
			// no mDeliveryRequest, this click does nothing.
			if (mCard != null && mCard.link != null && mDeliveryRequest != null) {
				// Saved before handing off, so that readItemDetails can read the card back when
				// this activity is reopened with a URI whose id parameter equals this delivery ID.
				saveItemDetails();

				mDeliveryRequest.packID = mCard.id;
				mDeliveryRequest.packTerm = mCard.terms;
				mDeliveryRequest.packName = mCard.title;
				mDeliveryRequest.deliveryType = DeliveryRequest.DELIVERY_TYPE_PACK_URL;
				mDeliveryRequest.url = mCard.link;

				final Intent i = new Intent(getApplicationContext(), DeliveryHub.class);
				i.putExtra(DeliveryRequest.class.getName(), mDeliveryRequest);
				startActivity(i);
			}
		}
	};
	final WebViewClient mWebViewClient = new WebViewClient() {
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
			boolean handled = false;
			try {
				// Every link tapped in the description is sent to an ACTION_VIEW activity.
				// Returning true stops the WebView from loading it; when no activity matches,
				// false lets the WebView open it itself.
				startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
				handled = true;
			} catch (ActivityNotFoundException e) {
			}

			return handled;
		}
	};
	
	final DownloaderThread.StatusListener mDownloadListener = new DownloaderThread.StatusListener() {
		@Override
		public void progressChanged(final int percentComplete) {
			// Skipped once the activity is finishing, so no views are updated and no dialogs are
			// shown on a closing screen.
			if (!isFinishing()) {
				runOnUiThread(new Runnable() {
					public void run() {
						setUiProgressChanged(percentComplete);
					}
				});
			}
		}

		@Override
		public void downloadFailed() {
			if (!isFinishing()) {
				runOnUiThread(new Runnable() {
					public void run() {
						setUiDone();
						showDialog(DIALOG_DOWNLOAD_FAIL);
					}
				});
			}
		}

		@Override
		public void downloadCompleted(ServicePack sp, String packFilePath) {
			if (!isFinishing()) {
				runOnUiThread(new Runnable() {
					public void run() {
						// setUiReadyInstall swaps the button listener to mCompleteInstall first,
						// so the performClick below runs the install rather than starting another
						// download.
						setUiReadyInstall();
						if (mIsForeground) {
							mInstallButton.performClick();
						}
					}
				});
			}
		}		
	};
	final View.OnClickListener mCompleteInstall = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			final ServicePack sp = DownloadService.getReadyToInstallPack(getApplicationContext(), mDeliverRequestID);
			try {
				// If DownloadService returns no pack, reading installIntent throws inside this try
				// and is logged the same way as an unparseable intent URI.
				startActivity(Intent.parseUri(sp.installIntent, 0));
			} catch (Exception e) {
				log.e("Error launching intent", e);
			}
		}
	};

	final View.OnClickListener mCancelDownload = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (mDeliverRequestID != null) {
				DownloadService.cancelDownload(getApplicationContext(), mDeliverRequestID);
				// Without a request the download cannot be started again, so the button is
				// disabled and the user is told the flow cannot continue.
				if (mDeliveryRequest != null) {
					setUiReadyDownload();
				} else {
					setUiDone();
					showDialog(DIALOG_CAN_NOT_CONTINUE);
				}
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.delivery_catalog_card_viewer);

		final Uri uri = getIntent().getData();
		if (uri != null) {
			// The id parameter names both the saved card file and the delivery ID; if no card can
			// be read from that file, the activity closes at once.
			String id = uri.getQueryParameter("id");
			mCard = readItemDetails(id);
			if (mCard == null) {
				finish();
				return;
			}
			mDeliverRequestID = uri.getQueryParameter("id");
			final String status = uri.getQueryParameter("status");
			// Any status value, whatever it holds, shows the download-failed dialog.
			if (status != null) {
				showDialog(DIALOG_DOWNLOAD_FAIL);
			}
		} else {
			// Without a data URI the extras must be present and carry the card, because mCard is
			// used below without a null check.
			mCard  = ((CatalogCard)getIntent().getExtras().getParcelable(CatalogCard.class.getName()));
			mDeliveryRequest = (DeliveryRequest)getIntent().getExtras().getParcelable(DeliveryRequest.class.getName());
		}
		
		if (mDeliveryRequest != null) {
			mDeliverRequestID = mDeliveryRequest.deliveryID;
			// Records that this card was reached, passing the card id, its version and its
			// versionCode turned into a string; this happens only when a request came with the
			// intent.
			DeliveryStatus.updateRecord(this, mDeliveryRequest.deliveryID, DeliveryState.REACHED_CARD_VIEW, null, mCard.id, null, mCard.version, "" + mCard.versionCode, false);
		}
		
		mIcon = (ImageView)findViewById(R.id.id_logo);
		mDefaultIcon = BitmapFactory.decodeResource(getResources(), R.drawable.ic_default);
		UrlImageViewHelper.setUrlDrawable(mIcon, mCard.iconUrl, mDefaultIcon);
		
		final TextView title = (TextView)findViewById(R.id.title);
		title.setText(mCard.title);
		
		final TextView subTitle = (TextView)findViewById(R.id.subtitle);
		subTitle.setText(getText(R.string.version) + ": " + mCard.version);
		subTitle.setVisibility(View.VISIBLE);
		
		if (mCard.description != null) {
			FrameLayout frame = (FrameLayout)findViewById(R.id.details_frame);
			mWeb = new WebView(this);
			frame.addView(mWeb);
	
			mWeb.setWebViewClient(mWebViewClient);
	
			// The black background pairs with the white text and link colour set in the body tag
			// below; the description is inserted as raw HTML with no base URL.
			mWeb.setBackgroundColor(0xFF000000);
			String html = "<body link='#6699ff' text='#ffffff'>" + mCard.description + "</body>";
			mWeb.loadDataWithBaseURL(null, html, "text/html", "utf-8", null);
		}

		Button b = (Button)findViewById(R.id.button_install);
		mInstallButton = b;
		b.setOnClickListener(mInstall);
		
		mProgress = (ProgressBar)findViewById(R.id.progress);
		mDownloadPercentage = (TextView)findViewById(R.id.download_progress_percent);
		mDownloadProgress = (ProgressBar)findViewById(R.id.download_progress_bar);	
	}
	
	private void adjustDownloadPercentageColor(int percentComplete)
	{
		// For example, 48 gives white text, while 49 and above give black.
		if(percentComplete >= 49)
			mDownloadPercentage.setTextColor(0xff000000);
		else
			mDownloadPercentage.setTextColor(0xffffffff);
	}

	private void setUiProgressChanged(int percentComplete) {
		mDownloadProgress.setVisibility(View.VISIBLE);
		mDownloadProgress.setProgress(percentComplete);
		mDownloadPercentage.setVisibility(View.VISIBLE);
		mDownloadPercentage.setText(percentComplete + "%");
		adjustDownloadPercentageColor(percentComplete);
		// Re-enables the button, which setUiDone may have disabled, and turns it into a cancel
		// control while the download runs.
		mInstallButton.setEnabled(true);
		mInstallButton.setOnClickListener(mCancelDownload);
		mInstallButton.setText(R.string.cancel_download);
	}

	private void setUiReadyInstall() {
		mInstallButton.setEnabled(true);
		mInstallButton.setText(R.string.ready_to_install);
		mInstallButton.setOnClickListener(mCompleteInstall);
		mDownloadProgress.setVisibility(View.GONE);
		mDownloadPercentage.setVisibility(View.GONE);
	}

	/**
	 * Leaves the button disabled with its listener unchanged; it is used after a failure, before a
	 * dialog closes the activity.
	 */
	private void setUiDone() {
		mInstallButton.setEnabled(false);
		mInstallButton.setText(R.string.install);
		mDownloadProgress.setVisibility(View.GONE);
		mDownloadPercentage.setVisibility(View.GONE);
	}
	
	private void setUiReadyDownload() {
		mInstallButton.setEnabled(true);
		mInstallButton.setText(R.string.install);
		mInstallButton.setOnClickListener(mInstall);
		mDownloadProgress.setVisibility(View.GONE);
		mDownloadPercentage.setVisibility(View.GONE);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();

		if (mWeb != null) {
			mWeb.destroy();
		}
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		
		mIsForeground = false;
		
		if (mDeliverRequestID != null) {
			DownloadService.removeStatusListener(mDeliverRequestID, mDownloadListener);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		
		mIsForeground = true;
		
		if (mDeliverRequestID != null) {
			// 1: download in progress, 2: download complete
			int sc = DownloadService.addStatusListener(this, mDeliverRequestID, mDownloadListener);
			// For any other status code, the layout's initial button with mInstall stays as it is,
			// unless a request is present; in that case setUiReadyDownload resets the button from
			// an earlier progress state.
			if (sc == 1) {
				int percentComplete = DownloadService.getDownloadProgress(mDeliverRequestID);
				setUiProgressChanged(percentComplete);
			} else if (sc == 2) {
				setUiReadyInstall();
			} else {
				if (mDeliveryRequest != null) {
					setUiReadyDownload();
				}
			}
		}
	}
	
	// Card details are stored under the hex hash of the delivery ID
	private void saveItemDetails() {
		FileOutputStream fos = null;
		try {
			// Integer.toHexString prints the hash unsigned, so a hashCode of 255 gives "ff.fi" and
			// -1 gives "ffffffff.fi".
			String fileName = Integer.toHexString(mDeliveryRequest.deliveryID.hashCode()) + ".fi";
			fos = openFileOutput(fileName, Context.MODE_PRIVATE);
			ObjectOutputStream oos = new ObjectOutputStream(fos);
			oos.writeObject(mCard);
			oos.flush();
			oos.close();
			// Nulled after the object stream closed it, so the finally block does not close it a
			// second time.
			fos = null;
		} catch (Exception e) {
			log.e("Error saving CatalogCard details", e);
		} finally {
			try {
				if (fos != null) {
					fos.close();
				}
			} catch (Exception ignored) {}
		}
	}
	
	private CatalogCard readItemDetails(String id) {
		FileInputStream fis = null;
		CatalogCard fi = null;
		try {
			// Uses the same file naming as saveItemDetails. A missing or unreadable file is logged
			// and yields null, which makes onCreate finish.
			String fileName = Integer.toHexString(id.hashCode()) + ".fi";
			fis = openFileInput(fileName);
			ObjectInputStream ois = new ObjectInputStream(fis);
			fi = (CatalogCard)ois.readObject();
			ois.close();
			fis = null;
		} catch (Exception e) {
			log.e("Error reading CatalogCard details", e);
		} finally {
			try {
				if (fis != null) {
					fis.close();
				}
			} catch (Exception ignored) {}
		}
		
		return fi;
	}
	
	private void clearNotification() {
		final NotificationManager notMgr = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
		// Cancels the notification whose ID DownloadService maps from this delivery ID.
		notMgr.cancel(DownloadService.getNotificationId(mDeliverRequestID));
	}
	
	@Override
	protected Dialog onCreateDialog(int id) {
		final AlertDialog.Builder builder = new AlertDialog.Builder(this);
		// The dialog is not cancelable, so its OK button is the only way out, and both dialogs end
		// by finishing the activity.
		builder.setCancelable(false);

		switch (id) {
			case DIALOG_DOWNLOAD_FAIL:
				builder.setTitle(R.string.error);
				builder.setMessage(getString(R.string.delivery_err_msg_id_download_failed));
				
				builder.setNegativeButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
						// The failure dialog also removes the download's notification before
						// closing.
						clearNotification();
						finish();
					}
				});
				break;
			case DIALOG_CAN_NOT_CONTINUE:
				builder.setTitle(getString(R.string.delivery_err_msg_card_no_continue_title));
				builder.setMessage(getString(R.string.delivery_err_msg_card_no_continue));
				builder.setNegativeButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
						finish();
					}
				});
				break;
		}
		
		return builder.create();
	}
}
