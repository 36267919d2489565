/*
 * Shows the state of a background default service pack download and lets the user act on it.
 * onResume reads the pack from DownloadCPHelper and picks the failed, ready-to-install or
 * in-progress view from its status string, or finishes when there is no pack. The activity is
 * opened through a PendingIntent from createPendingIntent, fired either by an alarm set in
 * addDefaultPackAlarm or by a notification, and onCreate passes those two actions to
 * processActions. Two counters kept in the default SharedPreferences last across launches: alarm
 * firings, which cancel the alarm once they reach MAX_ALARM_CNT, and No Thanks clicks made with
 * the checkbox ticked. The button listeners cancel the alarm and the pack's notification, retry
 * the download, or hand the pack to MtsSelectActivity.
 */
package jp.norvemex.mobileid.installer.mts;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Html;
import android.text.Spanned;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;
import android.widget.Toast;

import jp.norvemex.mobileid.a.Logger;
import jp.norvemex.mobileid.installer.ChameleonActivity;
import jp.norvemex.mobileid.installer.R;
import jp.norvemex.mobileid.installer.interfaces.DataServerFactory;
import jp.norvemex.mobileid.installer.pack.model.ServicePack;
import jp.norvemex.mobileid.installer.receiver.MiscReceiver;
import jp.norvemex.mobileid.installer.service.DownloadServicebySDK;
import jp.norvemex.mobileid.installer.util.DownloadCPHelper;
import jp.norvemex.mobileid.installer.util.Util;

/**
 * Activity responsible for displaying the Default Pack download activity.
 * 
 *         Activity can be launched either by:
 *         <ul>
 *         <li>Notification click</li>
 *         <li>Expiry of the alarm</li>
 *         </ul>
 * 
 */
public class MtsDefaultPackActivity  extends
ChameleonActivity {

    static Logger log = Logger.getLogger(MtsDefaultPackActivity.class);
    
    /**
     * Action added to intent triggered by the alarm
     */
    public static final String ACTION_ALARM = "com.evdaro.w.installer.ACTION_ALARM";
    
    /**
     * Intent action that makes processActions cancel the notification of the pack carried in
     * EXTRA_SERVICEPACK.
     */
    public static final String ACTION_NOTIFICATION = "com.evdaro.w.installer.ACTION_NOTIFICATION";
    
    public static final String EXTRA_FROM_NOTIFICATION = "DefaultPackActivity.FROM_NOTIFICATION";
    
    /** Extra used to carry a download's ServicePack along in intent */
    public static final String EXTRA_SERVICEPACK = "EXTRA_SERVICEPACK";

    /**
     * Looked up once in onCreate; their text and visibility are rewritten by the setView methods
     * on every onResume.
     */
    TextView mTitle, mBodyState, mBody1, mBody2, mBody3;
    /**
     * Container of mBody2, hidden as a whole for a headless client so the indented block leaves no
     * empty space.
     */
    View mBody2Parent;

    /**
     * Both buttons are reused across states, with their listeners swapped per view: btCancel
     * becomes OK, No Thanks or Cancel, and btRetry becomes Retry or Install.
     */
    Button btCancel, btRetry;

    /**
     * Shown only in the ready-to-install view; when ticked, a No Thanks click increments the
     * persisted No Thanks counter instead of cancelling the notification.
     */
    CheckBox mCheckBox;

    /**
     * Preference key for how many times an alarm has opened the activity, read and written by
     * getAlarmCount and setAlarmCount.
     */
    private static final String SP_ALARM_CNT = "DefaultPackActivity.ALARM_CNT";
    public static final String SP_DEFAULT_NO_THANKS_CNT = 
        "DefaultConfiguration.DEFAULT_NO_THANKS_CNT";
    /**
     * Example: stored counts 0, 1 and 2 become 1, 2 and 3 on successive alarm launches, and the
     * third launch, where the count equals 3, cancels the alarm.
     */
    private static final int MAX_ALARM_CNT = 3;
    /**
     * The checkbox stays visible while the stored count is 0 to 3; in security mode the
     * notification is dropped once the incremented count exceeds 3.
     */
    private static final int MAX_NO_THANKS_CNT = 3;
    
    /**
     * Reloaded in each onResume; a null value makes the activity finish, and the click listeners
     * read whatever was loaded last.
     */
    ServicePack mPack;

    
    /**
     * Called by platform when Activity first created.
     * Configures the UI with correct fonts and layout, and handles
     * the alarm or notification action the Activity was launched with.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        log.d("onCreate()");
        
        setContentView(R.layout.default_pack_activity);

        mTitle = (TextView) findViewById(R.id.body_title);
        mBodyState = (TextView) findViewById(R.id.body_state);
        mBody1 = (TextView) findViewById(R.id.body_one);
        mBody2Parent = findViewById(R.id.indented_parent);
        mBody2 = (TextView) findViewById(R.id.body_two);
        mBody3 = (TextView) findViewById(R.id.body_three);

        btCancel = (Button) findViewById(R.id.btCancel);
        btRetry = (Button) findViewById(R.id.btRetry);
        
        mCheckBox = (CheckBox)findViewById(R.id.checkbox);
        
        /**
         * Intent may carry a ServicePack if launch is due to the alarm
         * or a click on an existing notification.
         */
        Intent intent = getIntent();
        
        // Only alarm and notification launches need extra handling; a null or different action
        // goes straight to view styling.
        if (intent != null) {
            String action = intent.getAction();
            
            if (action != null &&
                (action.equals(ACTION_ALARM) ||
                     action.equals(ACTION_NOTIFICATION))) {
                // Runs in onCreate, before onResume loads mPack, so the alarm count and the
                // notification are handled from the Intent's own pack extra.
                processActions(action);
            }
        }
        
        // Fonts are set once here because the views keep them across resumes; onResume only
        // changes text and visibility.
        Util.setTypeface(mTitle, "fonts/Roboto-Regular.ttf");  // Header title
        
        Util.setTypeface(btCancel, "fonts/Roboto-Regular.ttf");
        Util.setTypeface(btRetry, "fonts/Roboto-Regular.ttf");
        
        Util.setTypeface(mBody1, "fonts/Roboto-Light.ttf");
        Util.setTypeface(mBody2, "fonts/Roboto-Light.ttf");
        Util.setTypeface(mBody3, "fonts/Roboto-Light.ttf");
        Util.setTypeface(mCheckBox, "fonts/Roboto-Regular.ttf");
        
        Util.setActionBarTitleToDefaultTypeface(this);
    }
    
    /**
     * Configures the UI based on current download status of Default Pack
     */
    @Override
    protected void onResume() {
        super.onResume();
        log.d("onResume()");
        
        // Set title
        if(Util.isHeadlessClient()) {
            // A headless client titles the screen with the carrier-formatted default configuration
            // string; otherwise the action bar shows the app name and the header embeds it in the
            // welcome text.
            getActionBar().setTitle(String.format(getText(R.string.default_configuration).toString(), Util.getCarrier()));
            mTitle.setText(String.format(getText(R.string.default_configuration).toString(), Util.getCarrier()));
        } else {
            getActionBar().setTitle(getText(R.string.app_name));
            mTitle.setText(String.format(getText(R.string.default_welcome).toString(), getText(R.string.app_name)));
        }
        
        // reset visibility (maybe it was reused..)
        mBody1.setVisibility(View.VISIBLE);
        mBody2Parent.setVisibility(View.VISIBLE);
        // The checkbox starts hidden on every resume; only setViewReadyToInstall can show it
        // again.
        mCheckBox.setVisibility(View.GONE);
        
        // Fetched fresh on each resume, so a status change since the screen was last shown picks
        // the matching view.
        mPack = DownloadCPHelper.getDownloadingDefaultPack(
                getApplicationContext());       
        
        if ( mPack != null) {
            log.d("onResume(): status = " + mPack.getStatus());
            
            // Any status starting with FAIL, such as FAILED_NETWORK, leads to the failed view,
            // where setViewFailedDownload then chooses the network or generic message.
            if (mPack.getStatus().startsWith("FAIL")) {
                setViewFailedDownload();
            } else if ("READY_TO_INSTALL".equals(
                    mPack.getStatus())) {
                setViewReadyToInstall();
            } else if ("INITIATED".equals(mPack.getStatus()) ||
                    "STARTED".equals(mPack.getStatus()) ||
                    "DOWNLOADING".equals(mPack.getStatus())){
                // The three early download stages share one view with a single OK button.
                setViewInProgress();
            } else {
                // Unknown state?
                setViewFailedDownload();
            }
        } else {
            // no Default Pack in progress... close activity
            finish();
        }
    }
    
    /**
     * In-progress view: state text, first body block and, unless headless, the coloured body text,
     * with one OK button that closes the screen and leaves the alarm and notification as they are.
     */
    private void setViewInProgress() {
        mBodyState.setText(String.format(
                getText(R.string.default_body_inprogress_block1).
                toString(), Util.getCarrier()));       
        mBody1.setText(String.format(
                getText(R.string.default_body_block1).toString(),
                getText(R.string.app_name)));
        mBody1.setVisibility(View.VISIBLE);
        
        if(Util.isHeadlessClient()) {
            // A headless client hides the whole indented block, including mBody2.
            mBody2Parent.setVisibility(View.GONE);
        } else {
            mBody2.setText(createCustomBodyText());
            mBody2.setVisibility(View.VISIBLE);            
        }
        
        mBody3.setVisibility(View.GONE);
        
        // Only leave the click of OK to dismiss Activity
        btCancel.setText(android.R.string.ok);
        btCancel.setOnClickListener(mOnClickOk);
        
        // Retry makes no sense while the download is still running, so that button is hidden.
        btRetry.setVisibility(View.GONE);        
    }
    
    /**
     * Saves the No Thanks counter with commit, which writes synchronously, so the value is stored
     * before the activity finishes; the boolean result is only logged.
     */
    final void setNoThanksCount(final int count) {
        SharedPreferences prefs = PreferenceManager.
                getDefaultSharedPreferences(getApplicationContext());
        boolean result = prefs.edit().putInt(
                SP_DEFAULT_NO_THANKS_CNT, count).commit();
        log.d("setNoThanksCount(): count = " + count + " Result = " + result);
    }
    
    /**
     * Ready-to-install view. A headless client never sees it and the activity just closes;
     * otherwise Install hands the pack to MtsSelectActivity, and the cancel button becomes No
     * Thanks unless installation is forced.
     */
    private void setViewReadyToInstall() {
        if(Util.isHeadlessClient()) {
            this.finish();
        } else {
            log.d("setViewReadyToInstall(): ");
            
            mBodyState.setText(String.format(
                    getText(R.string.default_body_ready_block1).
                    toString(), Util.getCarrier()));         
            mBody1.setText(String.format(
                    getText(R.string.default_body_block1).toString(),
                    getText(R.string.app_name)));
            mBody2.setText(createCustomBodyText());
            mBody2.setVisibility(View.VISIBLE);   
            mBody3.setText(String.format(
                    getText(R.string.default_ready_footer).toString(),
                    Util.getCarrier()));
            mBody3.setVisibility(View.VISIBLE);
            
            // With forced installation the only choice offered is Install.
            if (Util.forceDefaultPackInstall()) {
                // No Thanks not available
                btCancel.setVisibility(View.GONE);
            } else {
                btCancel.setText(R.string.no_thanks);
                btCancel.setOnClickListener(mOnClickNoThanks);
                
                // Example: a stored count of 3 still shows the checkbox, while 4 keeps it hidden,
                // so every later No Thanks click takes the unticked path.
                if (getNoThanksCount() <= MAX_NO_THANKS_CNT) {
                    mCheckBox.setVisibility(View.VISIBLE);                  
                }
            }
            
            btRetry.setText(R.string.default_install);
            btRetry.setOnClickListener(mOnClickInstall);
            btRetry.setVisibility(View.VISIBLE);            
        }
    }
        
    /**
     * Cancel on the failed view: cancels the pack's alarm, cancels its notification when a pack is
     * loaded, and closes the screen.
     */
    View.OnClickListener mOnClickCancel = new View.OnClickListener() {
        
        @Override
        public void onClick(View v) {
            log.d("mOnClickCancel: onClick()");
            // Stop the default configuration notification
            // and activity alarm from running
            MtsDefaultPackActivity.removeDefaultPackAlarm(mPack);
            
            // The notification id comes from the pack id, so it can only be cancelled when a pack
            // is loaded.
            if ( mPack != null) {
                NotificationManager nm =
                    (NotificationManager) getApplicationContext().
                        getSystemService(Context.NOTIFICATION_SERVICE);
                nm.cancel(DownloadServicebySDK.getNotificationId(mPack.getId()));
            }
            
            MtsDefaultPackActivity.this.finish();
        }
    };
    
    /**
     * Retry checks the network state. With the network available it toasts and asks the data
     * server to download again; with airplane mode on it shows the wireless settings dialog;
     * otherwise it shows the data roaming settings dialog.
     */
    View.OnClickListener mOnClickRetry = new View.OnClickListener() {
        
        @Override
        public void onClick(View v) {
            log.d("mOnClickRetry: onClick()");
            if(Util.checkNWCondition(getBaseContext()) == Util.NW_RESOURCE_AVAILABLE) {
                log.d("mOnClickRetry: Network available");
                MtsDefaultPackActivity.this.retryDownloadDefaultPack(mPack);
            } else if(Util.checkNWCondition(getBaseContext()) == Util.NW_AIRPLANE_MODE_ON) {
                log.d("mOnClickRetry: airplane mode on");
                runOnUiThread(new NetworkDialogRunnable(MtsDefaultPackActivity.this));
            } else {
                log.d("mOnClickRetry: default data off");
                runOnUiThread(new NetworkSettingsDialogRunnable(MtsDefaultPackActivity.this));
                
            }
            // finish runs on all three paths, right after the retry request or after the dialog
            // has been posted.
            finish();
        }
    };
    
    /**
     * No Thanks always cancels the alarm and then closes. With the box ticked it counts the
     * refusal and may keep the notification; with it unticked the notification is cancelled too
     * and the counter is left alone.
     */
    View.OnClickListener mOnClickNoThanks = new View.OnClickListener() {
        
        @Override
        public void onClick(View v) {
            log.d("mOnClickNoThanks: onClick()");
            
            if (mCheckBox.isChecked()) {
                MtsDefaultPackActivity.removeDefaultPackAlarm(mPack);
                // Example: a stored count of 3 becomes 4, which exceeds MAX_NO_THANKS_CNT, so with
                // pref_securitymode true the notification is cancelled and 4 is saved.
                int count = getNoThanksCount();
                // Once No Thanks was clicked more than MAX_NO_THANKS_CNT
                // times, the notification is removed as well
                boolean secMode = PreferenceManager.
                        getDefaultSharedPreferences(
                                getApplicationContext())
                      .getBoolean("pref_securitymode", false);                
                if(++count > MAX_NO_THANKS_CNT &&
                        /* Only remove notification in secu mode */
                        secMode) {
                    if ( mPack != null) {
                        NotificationManager nm =
                                (NotificationManager) getApplicationContext().
                                    getSystemService(Context.NOTIFICATION_SERVICE);
                        nm.cancel(DownloadServicebySDK.getNotificationId(
                                mPack.getId()));
                    }  
                }
                // Saved whether or not the notification was removed, so every ticked refusal
                // counts.
                setNoThanksCount(count);
            } else {                
                // Stop the default configuration notification
                // and activity alarm from running
                if (Util.forceDefaultPackInstall()) {
                    // Both branches do the same thing: the alarm and the pack's notification are
                    // cancelled whatever the forced-install setting is.
                    removeDefaultPackAlarm(mPack);
                    if ( mPack != null) {
                        NotificationManager nm =
                            (NotificationManager) getApplicationContext().
                                getSystemService(Context.NOTIFICATION_SERVICE);
                        nm.cancel(DownloadServicebySDK.getNotificationId(
                                mPack.getId()));
                    }
                } else {
                    removeDefaultPackAlarm(mPack);
                    if ( mPack != null) {
                        NotificationManager nm =
                            (NotificationManager) getApplicationContext().
                                getSystemService(Context.NOTIFICATION_SERVICE);
                        nm.cancel(DownloadServicebySDK.getNotificationId(
                                mPack.getId()));
                    }
                }
            }
            
            MtsDefaultPackActivity.this.finish();
        }
    };
    
    /**
     * Install: forwards the pack to MtsSelectActivity as EXTRA_SERVICEPACK_AGAIN, flagged as
     * coming from the short notification, then cancels the notification and closes this screen.
     */
    View.OnClickListener mOnClickInstall = new View.OnClickListener() {
        
        @Override
        public void onClick(View v) {
            log.d("mOnClickInstall: onClick()");
            // Install the default pack now!
            
            Intent mIntent = new Intent(getApplicationContext(),
                    MtsSelectActivity.class)
            .putExtra(MtsSelectActivity.EXTRA_SERVICEPACK_AGAIN, mPack)
            .putExtra(MtsSelectActivity.EXTRA_FROM_SHORT_NOTIFICATION,
                    MtsSelectActivity.TRUE);
            
            /**
             * Started with the application Context instead of this
             * Activity, so FLAG_ACTIVITY_NEW_TASK is required.
             */
            mIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                    Intent.FLAG_ACTIVITY_CLEAR_TOP);      
            
            // The notification is cancelled before the select activity starts, so it no longer
            // offers the same install.
            if ( mPack != null) {
                NotificationManager nm =
                    (NotificationManager) getApplicationContext().
                        getSystemService(Context.NOTIFICATION_SERVICE);
                nm.cancel(
                    DownloadServicebySDK.getNotificationId(mPack.getId()));
            }
            
            // CLEAR_TOP brings an existing MtsSelectActivity instance to the top instead of
            // stacking a second one.
            getApplicationContext().startActivity(mIntent);  
            
            finish();
        }
    };
    
    /**
     * OK only closes the screen; alarm, notification and counters stay unchanged.
     */
    View.OnClickListener mOnClickOk = new View.OnClickListener() {
        
        @Override
        public void onClick(View v) {
            log.d("mOnClickOk: onClick()");
            MtsDefaultPackActivity.this.finish();
        }
    };
    
    /**
     * Handles the action the Activity was launched with: an alarm expiry
     * updates the alarm count, a notification click removes the notification.
     * 
     * @param action
     *            Action of the launching Intent
     */
    private void processActions(String action) {
        // The pack comes from the launching Intent, not from mPack, because onResume has not run
        // yet; it is null when createPendingIntent received no pack.
        ServicePack pack = (ServicePack) getIntent().
                getSerializableExtra(EXTRA_SERVICEPACK);
        
        if (action.equals(ACTION_ALARM)) {
            // Example: a stored count of 2 becomes 3, equals MAX_ALARM_CNT, so the alarm is
            // cancelled and 3 is saved.
            int count = this.getAlarmCount();
            count++;
            if (count == MAX_ALARM_CNT) {
                removeDefaultPackAlarm(pack); // No repeat necessary 
            }
            this.setAlarmCount(count);
        } else if (action.equals(ACTION_NOTIFICATION)) {
            // A notification launch reads the pack's status and id from the Intent extra.
            log.d("processActions(): status = " + pack.getStatus());
            // Remove the notification
            NotificationManager nm = (NotificationManager) getApplicationContext()
                    .getSystemService(Context.NOTIFICATION_SERVICE);
            nm.cancel(DownloadServicebySDK.getNotificationId(pack.getId()));
        }
    }
    
    /**
     * Returns 0 when no count has been stored yet, so the first alarm launch yields 1.
     */
    private int getAlarmCount() {
        SharedPreferences prefs = PreferenceManager.
                getDefaultSharedPreferences(getApplicationContext());
        int result = prefs.getInt(SP_ALARM_CNT, 0);
        log.d("getAlarmCount(): Returning count = " + result);
        return result;
    }
    
    /**
     * Returns 0 when no No Thanks click has been counted yet.
     */
    private int getNoThanksCount() {
        SharedPreferences prefs = PreferenceManager.
                getDefaultSharedPreferences(getApplicationContext());
        int result = prefs.getInt(SP_DEFAULT_NO_THANKS_CNT, 0);
        log.d("getNoThanksCount(): Returning NoThanks count = " + result);
        return result;
    }

    /**
     * Writes the alarm counter synchronously with commit; the result is only logged.
     */
    private void setAlarmCount(final int count) {
        SharedPreferences prefs = PreferenceManager.
                getDefaultSharedPreferences(getApplicationContext());
        boolean result = prefs.edit().putInt(SP_ALARM_CNT, count).commit();
        log.d("incrementAlarmCount(): count = " + count + " Result = " + result);
    }
    
    /**
     * Stops the alarm Intent for launching this Activity.
     * @param pack
     */
    public static void removeDefaultPackAlarm(ServicePack pack) {
        // Both branches call removeAlarm with the application context, so the forced-install
        // setting does not change the result; the application context lets static callers use it
        // without an activity.
        if (Util.forceDefaultPackInstall())
            removeAlarm(Util.getApplication(), pack);
        else
            removeAlarm(Util.getApplication(), pack);
    }
    
    /**
     * Rebuilds the PendingIntent with the same component and ACTION_ALARM. AlarmManager.cancel
     * matches by Intent.filterEquals, which ignores extras, so the pack value does not change
     * which alarm is cancelled.
     */
    public static void removeAlarm(Context context, ServicePack pack) {        
        /* Create a PendingIntent corresponding to the ACTION_ALARM
         * to delete the alarm intent that starts this Activity
         */
        PendingIntent pi = createPendingIntent(context, pack, ACTION_ALARM);
        AlarmManager am = (AlarmManager) context
                .getSystemService(Context.ALARM_SERVICE);
        am.cancel(pi);      
    }
    
    /**
     * Failed view, used for FAIL-prefixed and unrecognised statuses: Cancel stops the alarm and
     * notification, and Retry asks for the download again.
     */
    private void setViewFailedDownload() {
        btCancel.setText(R.string.cancel);
        btCancel.setOnClickListener(mOnClickCancel);
        
        btRetry.setText(R.string.retry);
        btRetry.setVisibility(View.VISIBLE);
        btRetry.setOnClickListener(mOnClickRetry);
        
        // FAILED_NETWORK gets network-specific text; any other status, including unknown ones,
        // gets the generic failure text.
        if ("FAILED_NETWORK".equals(mPack.getStatus())) {
            mBodyState.setText(String.format(
                    getText(R.string.default_body_firstrun_failednetwork).
                    toString(), Util.getCarrier()));            
        } else {
            mBodyState.setText(String.format(
                    getText(R.string.default_body_firstrun_failedother).
                    toString(), Util.getCarrier()));            
        }
        
        // A headless client shows only the state text and the two buttons.
        if(Util.isHeadlessClient()) {
            mBody1.setVisibility(View.GONE);
            mBody2Parent.setVisibility(View.GONE);
        } else {
            mBody1.setText(String.format(
                    getText(R.string.default_body_block1).toString(),
                    getText(R.string.app_name)));
            mBody1.setVisibility(View.VISIBLE);
            mBody2.setText(createCustomBodyText());
            mBody2.setVisibility(View.VISIBLE);   
        }
        mBody3.setVisibility(View.GONE);
    }
    
    /**
     * Builds HTML from three string resources coloured grey, highlight and grey, with spaces
     * around the middle part; Html.fromHtml turns it into a Spanned so the TextView shows the
     * colours.
     */
    private Spanned createCustomBodyText() {
        return Html.fromHtml(
                new StringBuilder()
                .append("<font color=\"#7f7f7f\">")
                .append(getText(R.string.default_body_block2a))
                .append("</font>")
                .append("<font color=\"#fed000\"> ")
                .append(getText(R.string.default_body_block2b))
                .append(" </font>")
                .append("<font color=\"#7f7f7f\">")
                .append(getText(R.string.default_body_block2c))
                .append("</font>")
                .toString());  
    }
    
    /**
     * Starts a retry download of the indicated Service Pack.
     * @param pack The Service Pack to download
     */
    final void retryDownloadDefaultPack(ServicePack pack) {
        // Shows a long toast that the user will be notified later, then hands the retry to the
        // DataServerFactory instance with this activity as context.
        log.d("downloadDefaultPack()");
        Toast.makeText(this, R.string.network_error_notify_later,
                Toast.LENGTH_LONG).show();
        DataServerFactory.getInstance(this).retryDownloadDefaultPack(this, pack);
    }
    
    /**
     * 
     * @param context
     *            Android context for Intent creation
     * @param pack
     *            Service Pack carried as extra, if not null
     * @param action
     *            Action of the Intent
     * @return PendingIntent launching this Activity
     */
    public static PendingIntent createPendingIntent(Context context,
            ServicePack pack, String action) {
        
     // The component and request code 0 are the same for alarm and notification intents, so the
     // action alone tells them apart and each action maps to its own PendingIntent.
     Intent intent = new Intent(context, MtsDefaultPackActivity.class);
        
        intent.setAction(action);
        
        // With a null pack no extra is set, and processActions then reads null from the Intent.
        if (pack != null) {
            intent.putExtra(MtsDefaultPackActivity.EXTRA_SERVICEPACK, pack);
        }
        
        // Used to activate and bring this Activity to the foreground
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                Intent.FLAG_ACTIVITY_CLEAR_TOP);
        
        log.d("createPendingIntent(): intent = " + intent.toString());
        
        // FLAG_UPDATE_CURRENT reuses a matching PendingIntent and replaces its extras, so the most
        // recent pack is the one delivered.
        return PendingIntent.getActivity(context, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT);
    }
    
    /**
     * Schedules the launch alarm only once device setup has been reported. Two device checks wait
     * for a flag from MiscReceiver, and other devices schedule at once. Forced install uses a
     * one-shot alarm, otherwise a daily repeating one.
     */
    public static void addDefaultPackAlarm(ServicePack pack) {
        if (Util.isHtcDevice()) {
            log.d("addDefaultPackAlarm(): device is HTC");
            // If the flag has not arrived yet, nothing is scheduled here.
            if (MiscReceiver.htcLoadCompleteReceived()) {
                log.d("addDefaultPackAlarm(): HTC OOBE complete received; " +
                        "adding notify alarm for default pack.");
                if (Util.forceDefaultPackInstall())
                    addAlarm(Util.getApplication(), pack);
                else // Repeat download attempt
                    addAlarmRepeat(Util.getApplication(), pack);
            } else {
                // Do not add the notification, we haven't received the
                // post-OOBE Activity load complete broadcast yet
                log.d("addDefaultPackAlarm(): HTC load complete NOT received yet...");
            }
        } else if (Util.deviceImplementsAndr262()) {
            // Same gating as the branch above, with the other setup flag from MiscReceiver.
            log.d("addDefaultPackAlarm(): Device broadcasts setup intent");
            if (MiscReceiver.sprintSetupCompleteReceived()) {
                log.d("addDefaultPackAlarm(): Setup intent received; " +
                        "adding notify alarm for default pack.");
                if (Util.forceDefaultPackInstall())
                    addAlarm(Util.getApplication(), pack);
                else // Repeat download attempt
                    addAlarmRepeat(Util.getApplication(), pack);
            } else {
                // Do not add the notification, we haven't received Setup intent
                // broadcast yet
                log.d("addDefaultPackAlarm(): Setup intent NOT received yet...");
            }
        } else {
            // No setup flag is needed on other devices, so the alarm is added at once.
            log.d("addDefaultPackAlarm(): Adding notify alarm for default pack.");
            if (Util.forceDefaultPackInstall())
                addAlarm(Util.getApplication(), pack);
            else // Repeat download attempt
                addAlarmRepeat(Util.getApplication(), pack);
        }
    }
    
    /**
     * The first firing is at the current time, then one every INTERVAL_DAY. RTC does not wake the
     * device, so a firing during sleep arrives at the next wake-up. Example: firings on days 0, 1
     * and 2 bring the count to 3, and processActions cancels the alarm.
     */
    private static void addAlarmRepeat(Context context, ServicePack pack) {
        PendingIntent pi = createPendingIntent(context, pack, ACTION_ALARM);
        AlarmManager am = (AlarmManager) context
                .getSystemService(Context.ALARM_SERVICE);
        am.setRepeating(AlarmManager.RTC,
                System.currentTimeMillis(),
                AlarmManager.INTERVAL_DAY, pi);
    }
    
    /**
     * One-shot alarm due immediately. Setting an alarm with an equal PendingIntent replaces any
     * earlier alarm that used it, including a repeating one.
     */
    public static void addAlarm(Context context, ServicePack pack) {
        PendingIntent pi = createPendingIntent(context, pack, ACTION_ALARM);
        AlarmManager am = (AlarmManager) context
                .getSystemService(Context.ALARM_SERVICE);
        am.set(AlarmManager.RTC,
                System.currentTimeMillis(),
                pi);      
    }

}
