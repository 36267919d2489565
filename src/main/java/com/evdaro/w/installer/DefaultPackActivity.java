/*
 * Shows the state of the pending default pack and lets the user install it, decline it, retry it
 * or dismiss the screen. When created, it reads the launching intent's action. An alarm launch
 * increments a persisted fire count and cancels the daily alarm on the third fire, and a
 * notification launch cancels that pack's notification. Each resume asks DownloadService for the
 * default pack and picks a failed, ready or in-progress screen from its status string, or
 * finishes. The in-progress screen registers a DownloadStatusListener that redraws on completion
 * or failure, and onPause and the ready screen unregister it. The static helpers schedule and
 * cancel the daily alarm through one PendingIntent built by createPendingIntent, which lets a
 * cancel match an earlier add.
 */
package com.evdaro.w.installer;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.Html;
import android.text.Spanned;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.evdaro.id.logger.Logger;
import com.evdaro.w.installer.psi.ServicePack;
import com.evdaro.w.installer.receiver.MiscReceiver;
import com.evdaro.w.installer.service.DownloadService;
import com.evdaro.w.installer.service.DownloaderThread;
import com.evdaro.w.installer.util.Util;

import java.net.URISyntaxException;

/**
 * The Default pack installation notification activity when the device is first launched.
 * Also, this activity displays the download|installation status of the default pack when the user
 * click on the "Installer: Downloading" Notification.
 */
public class DefaultPackActivity extends Activity {

	private static Logger log = Logger.getLogger(DefaultPackActivity.class);

	/**
	 * Number of alarm fires after which processActions cancels the repeating alarm; the stored
	 * count starts at 0, so the third fire removes it.
	 */
	private static final int MAX_ALARM_CNT = 3;
	/**
	 * The reminder checkbox is offered while the stored decline count is at most this value;
	 * declining with the box unchecked stores this value plus one (4), which hides the checkbox
	 * from then on.
	 */
	private static final int MAX_NO_THANKS_CNT = 3;
	
	/**
	 * Both counters live in the default shared preferences, so they persist across launches of the
	 * activity.
	 */
	private static final String SP_ALARM_CNT = "DefaultPackActivity.ALARM_CNT";
	private static final String SP_DEFAULT_NO_THANKS_CNT = "DefaultPackActivity.DEFAULT_NO_THANKS_CNT";

	/**
	 * Extra that carries the serialized ServicePack in the intents built by createPendingIntent.
	 */
	public static final String EXTRA_SERVICEPACK = "EXTRA_SERVICEPACK";
	
	public static final String ACTION_ALARM = "com.evdaro.w.installer.ACTION_ALARM";
    public static final String ACTION_NOTIFICATION = "com.evdaro.w.installer.ACTION_NOTIFICATION";
    
	public static final String EXTRA_FROM_NOTIFICATION = "DefaultPackActivity.FROM_NOTIFICATION";

	TextView mHeaderTitle;
	TextView mTitle;
	TextView mBodyState;
	TextView mBody1;
	View mBody2Parent;
	TextView mBody2;
	TextView mBody3;
	Button mBtn1;
	Button mBtn2;
	ImageView mCheckBox;
	TextView mCheckBoxText;
	/**
	 * Tracks the reminder toggle because the ImageView holds no checked state of its own; every
	 * resume resets it to false and the ready screen sets it to true when the box is shown.
	 */
	boolean mCheckBoxChecked = false;
	
	/**
	 * Current default pack, reloaded on each resume, by the Cancel button and by listener
	 * callbacks; null means nothing is pending.
	 */
	ServicePack mPack;
	Handler mHandler;
	/**
	 * Non-null only while registered with DownloadService, which lets unsetStatusListener know
	 * whether there is anything to remove.
	 */
	DownloadStatusListener mListener;
	
	/**
	 * Only the launch bookkeeping happens here; which screen to show is decided in onResume, so it
	 * tracks the pack's current state.
	 */
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		log.d("onCreate()");

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		setContentView(R.layout.default_pack_activity);

		mHeaderTitle = (TextView) findViewById(R.id.title);
		mTitle = (TextView) findViewById(R.id.body_title);
		mBodyState = (TextView) findViewById(R.id.body_state);
        mBody1 = (TextView) findViewById(R.id.body_one);
        mBody2Parent = findViewById(R.id.indented_parent);
        mBody2 = (TextView) findViewById(R.id.body_two);
        mBody3 = (TextView) findViewById(R.id.body_three);
		mBtn1 = (Button) findViewById(R.id.btn1);
		mBtn2 = (Button) findViewById(R.id.btn2);
		mCheckBox = (ImageView) findViewById(R.id.cb_reminder);
		mCheckBoxText = (TextView) findViewById(R.id.cb_text);
		
		mHandler = new Handler();

		Intent i = getIntent();
		if(i != null) {
		    String action = i.getAction();
		    // Only the alarm and notification actions trigger bookkeeping; any other launch just
		    // shows the screen.
		    if(action != null && (action.equals(ACTION_ALARM) || action.equals(ACTION_NOTIFICATION))) {
		        processActions(action);
		    }
		}
	}

	/**
	 * Unregistering here stops the service from calling back into a paused activity; onResume
	 * registers again through setViewInProgress if the download is still running.
	 */
	protected void onPause() {
		super.onPause();
		unsetStatusListener();
	}
	
	/**
	 * A second call does nothing because the first one clears mListener.
	 */
	private void unsetStatusListener() {
	    if(mPack != null && mListener != null) {
            DownloadService.removeStatusListener(mPack.getId(), mListener);
            mListener = null;
	    }
	}
	
	protected void onResume() {
	    super.onResume();
	    log.d("onResume()");

        // Setup the static views
		if (Util.isHeadlessClient()) {
			mHeaderTitle.setText(String.format(getText(R.string.default_configuration).toString(), Util.getCarrier()));
			mTitle.setText(String.format(getText(R.string.default_configuration).toString(), Util.getCarrier()));
		} else {
			mHeaderTitle.setText(getText(R.string.app_name));
			mTitle.setText(String.format(getText(R.string.default_welcome).toString(), getText(R.string.app_name)));
		}
        // Views are reset to their defaults because a previously shown state may have hidden them.
        mBody1.setVisibility(View.VISIBLE);
        mBody2Parent.setVisibility(View.VISIBLE);
        mCheckBox.setVisibility(View.GONE);
        mCheckBoxText.setVisibility(View.GONE);
        mCheckBoxChecked = false;
        
        // Returns null when no default pack is pending, in which case the activity closes.
        mPack = DownloadService.hasDefaultPackToInstall(getApplicationContext());
        if (mPack != null) {
            log.d("onResume(): status = " + mPack.getStatus());
            // Status is a plain string; any value starting with FAIL, such as FAILED_NETWORK,
            // selects the failed screen.
            if (mPack.getStatus().startsWith("FAIL")) {
                // Setup the screen to deal w/ the failure
                setViewFailedDownload();
            } else if ("READY_TO_INSTALL".equals(mPack.getStatus())) {
                // Setup the ready to install screen
                setViewReadyToInstall();
            } else if ("INITIATED".equals(mPack.getStatus()) ||
                "STARTED".equals(mPack.getStatus()) ||
                "DOWNLOADING".equals(mPack.getStatus())) {
                // Setup the in progress screen
                setViewInProgress();
            } else {
                // For all others, simply exit the activity without doing anything
                finish();
            }
        } else {
            // Do nothing and simply exit.
            finish();
        }
	}
	
	/**
	 * The pack comes from the intent extra rather than from mPack, because this runs in onCreate
	 * before onResume loads mPack.
	 */
	private void processActions(String action) {
	    ServicePack pack = (ServicePack) getIntent().getSerializableExtra(EXTRA_SERVICEPACK);
        if (action.equals(ACTION_ALARM)) {
            // Keep track of how many times the alarm has fired and cancel the
            // alarm after "MAX_ALARM_CNT" number of times.
            int i = getAlarmCount();
            // Example: a stored count of 2 becomes 3, which equals MAX_ALARM_CNT, so the alarm is
            // removed and 3 is stored.
            if(++i == MAX_ALARM_CNT) {
                removeDefaultPackAlarm(pack);
            }
            // The new count is stored on every alarm fire, including the fire that removes the
            // alarm.
            setAlarmCount(i);
        } else if (action.equals(ACTION_NOTIFICATION)) {
            // Cancel the notification for this pack
            log.d("processActions(): status = " + pack.getStatus());
            DownloadService.cancelNotification(getApplicationContext(), pack.getId());
        }
	}
	
	/**
	 * commit() writes synchronously and returns whether it succeeded; the log line reports that
	 * result.
	 */
	private void setAlarmCount(int i) {
	    SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
	    log.d("incrementAlarmCount(): count = " + i + " Result = " + sp.edit().putInt(SP_ALARM_CNT, i).commit());
	}

	/**
	 * Returns 0 when the alarm has never fired.
	 */
	private int getAlarmCount() {
	    SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
	    int cnt = sp.getInt(SP_ALARM_CNT, 0);
	    log.d("getAlarmCount(): Returning count = " + cnt);
	    return cnt;
	}
	
	private void setViewReadyToInstall() {
		if (Util.isHeadlessClient() || Util.forceDefaultPackInstall()) {
			finish();
		}

		log.d("setViewReadyToInstall(): ");
		mBodyState.setText(String.format(getText(R.string.default_body_ready_block1).toString(), Util.getCarrier()));
		mBody1.setText(String.format(getText(R.string.default_body_block1).toString(), getText(R.string.app_name)));
		mBody2.setText(createCustomBodyText());
		mBody2.setVisibility(View.VISIBLE);
		mBody3.setText(String.format(getText(R.string.default_ready_footer).toString(), Util.getCarrier()));
		mBody3.setVisibility(View.VISIBLE);
		// A forced install hides the decline button, so Install is the only choice left.
		if (Util.forceDefaultPackInstall()) {
			mBtn1.setVisibility(View.GONE);
		} else {
			mBtn1.setText(R.string.no_thanks);
			mBtn1.setOnClickListener(mOnClickNoThanks);	
			// Example: stored decline counts 0 to 3 show the checkbox, already checked, so
			// declining keeps reminders by default; a count of 4 hides it.
			if (getNoThanksCount() <= MAX_NO_THANKS_CNT) {
				mCheckBox.setOnClickListener(mOnClickCheckBox);
				mCheckBox.setVisibility(View.VISIBLE);
				mCheckBoxText.setVisibility(View.VISIBLE);
				mCheckBoxChecked = true;
			}
		}

		mBtn2.setText(R.string.default_install);
		mBtn2.setOnClickListener(mOnClickInstall);
		mBtn2.setVisibility(View.VISIBLE);
		
		// The ready screen needs no further download updates.
		unsetStatusListener();
	}

	/**
	 * Shows progress text with only an OK button, which just closes the screen, and registers a
	 * listener so the screen switches when the download ends.
	 */
	private void setViewInProgress() {
		mBodyState.setText(String.format(getText(R.string.default_body_inprogress_block1).toString(), Util.getCarrier()));
		mBody1.setText(String.format(getText(R.string.default_body_block1).toString(), getText(R.string.app_name)));
		mBody1.setVisibility(View.VISIBLE);
		if (Util.isHeadlessClient()) {
		    mBody2Parent.setVisibility(View.GONE);
		} else {
		    mBody2.setText(createCustomBodyText());
		    mBody2.setVisibility(View.VISIBLE);
		}
		mBody3.setVisibility(View.GONE);
		
		mBtn1.setText(android.R.string.ok);
		mBtn1.setOnClickListener(mOnClickOk);

		mBtn2.setVisibility(View.GONE);
		
		mListener = new DownloadStatusListener();
		// The listener's callbacks hop to the UI thread before touching views.
		DownloadService.addStatusListener(this, mPack.getId(), mListener);
	}
	
    private void setNoThanksCount(int i) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        log.d("setNoThanksCount(): count = " + i + " Result = " + sp.edit().putInt(SP_DEFAULT_NO_THANKS_CNT, i).commit());
    }

    private int getNoThanksCount() {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        int cnt = sp.getInt(SP_DEFAULT_NO_THANKS_CNT, 0);
        log.d("getNoThanksCount(): Returning NoThanks count = " + cnt);
        return cnt;
    }

	/**
	 * Offers Cancel and Retry; the state text differs between a network failure and any other
	 * failure.
	 */
	private void setViewFailedDownload() {
		mBtn1.setText(R.string.cancel);
		mBtn1.setOnClickListener(mOnClickCancel);

		mBtn2.setText(R.string.retry);
		mBtn2.setVisibility(View.VISIBLE);
		mBtn2.setOnClickListener(mOnClickRetry);

		if ("FAILED_NETWORK".equals(mPack.getStatus())) {
		    mBodyState.setText(String.format(getText(R.string.default_body_firstrun_failednetwork).toString(), Util.getCarrier()));
		} else {
		    mBodyState.setText(String.format(getText(R.string.default_body_firstrun_failedother).toString(), Util.getCarrier()));
		}
		
		if (Util.isHeadlessClient()) {
		    mBody1.setVisibility(View.GONE);
          mBody2Parent.setVisibility(View.GONE);
        } else {
            mBody1.setText(String.format(getText(R.string.default_body_block1).toString(), getText(R.string.app_name)));
            mBody1.setVisibility(View.VISIBLE);
            mBody2.setText(createCustomBodyText());
            mBody2.setVisibility(View.VISIBLE);
        }
		mBody3.setVisibility(View.GONE);
	}

	/**
	 * The pack's installIntent string is parsed as an intent URI and started in a new task; if
	 * parsing fails the error is logged and the screen stays open.
	 */
	View.OnClickListener mOnClickInstall = new View.OnClickListener() {
		public void onClick(View v) {
			try {
				if (mPack != null) {
				    Intent i = Intent.parseUri(mPack.installIntent, 0);
				    i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
				    log.d("Installing Pack = " + mPack.getId() + " using intent [" + i.toUri(0) + "]");
					startActivity(i);

					// User selected to install. So going forward, we don't
					// need to show any more reminders.
					removeDefaultPackAlarm(mPack);
					finish();
				}
			} catch (URISyntaxException e) {
				log.e("Failed to parse the Pack Install intent URI", e);
			}
		}
	};

	View.OnClickListener mOnClickNoThanks = new View.OnClickListener() {
		public void onClick(View v) {
			// The count is read straight from preferences, the same value getNoThanksCount
			// returns.
			int noThanksCnt = PreferenceManager.getDefaultSharedPreferences(getApplicationContext())
					.getInt(SP_DEFAULT_NO_THANKS_CNT, 0);
			// Declining changes stored state only while the reminder checkbox is shown; otherwise
			// it just closes the screen.
			if (mCheckBox.getVisibility() == View.VISIBLE) { // Remind checkbox is present
				if (mCheckBoxChecked) {
					// User selected the reminder checkbox, so increment the
					// No Thanks count
					setNoThanksCount(++noThanksCnt);
				} else {
					// User did not check the reminder checkbox. So we will not
					// be showing any more reminders.
					setNoThanksCount(MAX_NO_THANKS_CNT + 1);
					DownloadService.cancelNotification(v.getContext(), mPack.getId());
					removeDefaultPackAlarm(mPack);
				}
			}
			finish();
		}
	};

	/**
	 * Flips the tracked flag and swaps the drawable to match it.
	 */
	View.OnClickListener mOnClickCheckBox = new View.OnClickListener() {
		public void onClick(View v) {
			if (mCheckBoxChecked) {
				mCheckBoxChecked = false;
				mCheckBox.setImageDrawable(getResources().getDrawable(R.drawable.checkbox));
			} else {
				mCheckBoxChecked = true;
				mCheckBox.setImageDrawable(getResources().getDrawable(R.drawable.checkbox_selected));
			}
		}
	};

	View.OnClickListener mOnClickOk = new View.OnClickListener() {
		public void onClick(View v) {
			finish();
		}
	};

	View.OnClickListener mOnClickRetry = new View.OnClickListener() {
		public void onClick(View v) {
			// Starts a fresh download through the service and closes; the screen does not stay to
			// show progress.
			downloadDefaultPack(mPack);
			finish();
		}
	};

	View.OnClickListener mOnClickCancel = new View.OnClickListener() {
		public void onClick(View v) {
			// Check if there is already a download/install in progress that
			// finished successfully, while we have this activity displayed
			mPack = DownloadService.retrieveDownload(DefaultPackActivity.this, mPack.getId());
			if (mPack != null) {
				// A new download starts only when the status begins with FAIL and is not
				// FAILED_NETWORK; for example READY_TO_INSTALL or FAILED_NETWORK leaves the pack
				// as it is.
				if (!mPack.getStatus().startsWith("FAIL")
						|| "FAILED_NETWORK".equals(mPack.getStatus())) {
					// Lets do nothing on other states.
				} else {
					// Still in "FAILED" state, so lets try again now
					downloadDefaultPack(mPack);
				}
			}
			
			finish();
		}
	};

	/**
	 * Shows a toast, then starts DownloadService with a download action plus the pack's id, its
	 * title and a flag marking it as the default pack.
	 */
	private void downloadDefaultPack(ServicePack sp) {
		log.d("downloadDefaultPack()");
		Toast.makeText(DefaultPackActivity.this, R.string.network_error_notify_later, Toast.LENGTH_LONG).show();
		Intent i = new Intent("com.evdaro.action.DOWNLOAD_FROM_PSI");
		i.setClass(DefaultPackActivity.this, DownloadService.class);
		i.putExtra("extra.PSI_PRODUCT_ID", sp.getId());
		i.putExtra("extra.PACK_NAME", sp.getTitle());
		i.putExtra("extra.IS_DEFAULT", true);
		log.d("Starting service to download default pack");
		startService(i);
	}

	/**
	 * Wraps three string resources in font tags, with the middle one in a second colour and padded
	 * by spaces, and lets Html.fromHtml turn the markup into styled text; markup characters inside
	 * the strings are parsed too.
	 */
	private Spanned createCustomBodyText() {
		StringBuilder sb = new StringBuilder();

		sb.append("<font color=\"#ffffff\">");
		sb.append(getText(R.string.default_body_block2a));
		sb.append("</font>");

		sb.append("<font color=\"#fed000\"> ");
		sb.append(getText(R.string.default_body_block2b));
		sb.append(" </font>");

		sb.append("<font color=\"#ffffff\">");
		sb.append(getText(R.string.default_body_block2c));
		sb.append("</font>");

		return Html.fromHtml(sb.toString());
	}

	/************** DOWNLOAD STATUS LISTENER METHODS START *********************/
	private class DownloadStatusListener implements DownloaderThread.StatusListener {
		/**
		 * Percentages are not displayed on this screen.
		 */
		public void progressChanged(int percentComplete) {
		}

		public void downloadCompleted(ServicePack sp, String packFilePath) {
			// Skipped once the activity is finishing, so a closing screen is not redrawn.
			if (!isFinishing()) {
				runOnUiThread(new Runnable() {
					public void run() {
					    // Reload the default pack's current state
					    mPack = DownloadService.hasDefaultPackToInstall(getApplicationContext());
						setViewReadyToInstall();
					}
				});
			}
		}

		public void downloadFailed() {
			// Same guard and reload as for completion, but the failed screen is drawn.
			if (!isFinishing()) {
				runOnUiThread(new Runnable() {
					public void run() {
						// Reload the default pack's current state
						mPack = DownloadService.hasDefaultPackToInstall(getApplicationContext());
						setViewFailedDownload();
					}
				});
			}
		}
	}
	
	/************** DOWNLOAD STATUS LISTENER METHODS END *********************/
	
	/************** STATIC HELPER METHODS START *********************/
	public static void launchPackInstaller(Context ctx, ServicePack pack) throws URISyntaxException {
		// A null context or pack makes this do nothing; a malformed install URI throws
		// URISyntaxException to the caller.
		if(ctx!=null && pack!=null) {
			Intent i = Intent.parseUri(pack.installIntent, 0);
	        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
			ctx.startActivity(i);
		}
	}
	
    /**
     * On the two device kinds checked first, the alarm is added only after MiscReceiver reports
     * the matching setup signal, and otherwise nothing is scheduled; other devices get it at once.
     * A forced install schedules NotifyInstallDefaultPackActivity's alarm instead of this one.
     */
    public static void addDefaultPackAlarm(ServicePack sp) {
    	if (Util.isHtcDevice()) {
	    	log.d("addDefaultPackAlarm(): device is HTC");
	    	if (MiscReceiver.htcLoadCompleteReceived()) {
	    		log.d("addDefaultPackAlarm(): HTC OOBE complete received; adding notify alarm for default pack.");
    		    if (Util.forceDefaultPackInstall()) {
    		        NotifyInstallDefaultPackActivity.addAlarm(Util.getApplication(), sp);
    		    } else {
    		        addAlarm(Util.getApplication(), sp);
    		    }
	    	} else {
	    		log.d("addDefaultPackAlarm(): HTC load complete NOT received yet...");
	    	}
    	} else if (Util.deviceImplementsAndr262()) {
    		log.d("addDefaultPackAlarm(): Device broadcasts setup intent");
    		if (MiscReceiver.sprintSetupCompleteReceived()) {
    			log.d("addDefaultPackAlarm(): Setup intent received; adding notify alarm for default pack.");
                if (Util.forceDefaultPackInstall()) {
                    NotifyInstallDefaultPackActivity.addAlarm(Util.getApplication(), sp);
                } else {
                    addAlarm(Util.getApplication(), sp);
                }
    		} else {
    			log.d("addDefaultPackAlarm(): Setup intent NOT received yet...");
    		}
    	} else {
    	    log.d("addDefaultPackAlarm(): Adding notify alarm for default pack.");
            if (Util.forceDefaultPackInstall()) {
                NotifyInstallDefaultPackActivity.addAlarm(Util.getApplication(), sp);
            } else {
                addAlarm(Util.getApplication(), sp);
            }
    	}
    }

    /**
     * Makes the same forced-install choice as addDefaultPackAlarm, so the alarm that gets
     * cancelled is the one that was added.
     */
    public static void removeDefaultPackAlarm(ServicePack sp) {
        if (Util.forceDefaultPackInstall()) {
            NotifyInstallDefaultPackActivity.removeAlarm(Util.getApplication(), sp);
        } else {
            removeAlarm(Util.getApplication(), sp);
        }
    }
    
    private static void addAlarm(Context context, ServicePack sp) {
        PendingIntent pIntent = createPendingIntent(context, sp, ACTION_ALARM);
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // First fire is immediate and later fires are a day apart; RTC alarms do not wake a
        // sleeping device.
        am.setRepeating(AlarmManager.RTC, System.currentTimeMillis(), AlarmManager.INTERVAL_DAY, pIntent);
    }

    public static void removeAlarm(Context context, ServicePack sp) {
        // Cancelling works because createPendingIntent builds an intent with the same class,
        // action and request code, and extras do not count when PendingIntents are matched.
        PendingIntent pi = createPendingIntent(context, sp, ACTION_ALARM);
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        am.cancel(pi);
    }
    
    public static PendingIntent createPendingIntent(Context context, ServicePack sp, String action) {
        Intent intent = new Intent(context, DefaultPackActivity.class);
        intent.setAction(action);
        intent.putExtra(DefaultPackActivity.EXTRA_SERVICEPACK, sp);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        log.d("createPendingIntent(): intent = " + intent.toString());
        // Request code 0 is fixed, so every pack shares one PendingIntent per action;
        // FLAG_UPDATE_CURRENT replaces its extras with the latest pack.
        PendingIntent pIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        
        return pIntent;
    }
	/************** STATIC HELPER METHODS END *********************/

}
