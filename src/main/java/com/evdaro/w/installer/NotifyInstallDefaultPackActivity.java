/*
 * Shows a full-screen dialog, also over the lock screen, about the pending default service pack:
 * download progress, a ready-to-install prompt, or a network failure message. The activity asks
 * DownloadService for that pack and registers a DownloadStatusListener for it. The
 * NotificationDialog fragment reads the pack status again each time it builds its content.
 * Progress events update the shown dialog in place, while completion or failure replace it with a
 * freshly built one. A reminder count in the default shared preferences decides whether the user
 * may postpone, and the static helpers schedule or cancel an alarm that reopens this activity.
 */
package com.evdaro.w.installer;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog.Builder;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.evdaro.id.logger.Logger;
import com.evdaro.w.installer.psi.ServicePack;
import com.evdaro.w.installer.service.DownloadService;
import com.evdaro.w.installer.service.DownloaderThread;
import com.evdaro.w.installer.util.Util;

import java.net.URISyntaxException;

public class NotifyInstallDefaultPackActivity extends Activity {
    public static final String ACTION_ALARM = "com.evdaro.w.installer.ACTION_ALARM";
    public static final String ACTION_FINISH = "com.evdaro.w.installer.NotifyInstallDefaultPackActivity.ACTION_FINISH";
    public static final String ACTION_NOTIFY = "com.evdaro.w.installer.ACTION_NOTIFY";

    /**
     * Preference key counting how often the user chose to be reminded later; it is removed when
     * the user declines for good or continues.
     */
    public static final String NOTIFY_DEFAULT_CNT = "NOTIFY_DEFAULT_CNT";

    public static final String EXTRA_SERVICEPACK = "EXTRA_SERVICEPACK";


    private static Logger log = Logger.getLogger(NotifyInstallDefaultPackActivity.class);

    String mPackId = "";

    private NotifyInstallDefaultPackActivityReceiver mReceiver =
            new NotifyInstallDefaultPackActivityReceiver();

    /**
     * Finishes the activity when an ACTION_FINISH broadcast arrives; it is registered only between
     * onResume and onPause.
     */
    public class NotifyInstallDefaultPackActivityReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(final Context context, final Intent intent) {
            finish();

        }
    }

    private static final String TAG_DIALOG = "dialog";
    /**
     * Each callback hands its UI work to runOnUiThread, so it can be called from the download
     * thread.
     */
    private class DownloadStatusListener implements DownloaderThread.StatusListener {
        @Override
        public void progressChanged(final int percentComplete) {
            // Skips the update once the activity is finishing, since there is no dialog left to
            // refresh.
            if (!isFinishing()) {

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        NotificationDialog dialog = (NotificationDialog) getFragmentManager()
                                .findFragmentByTag(TAG_DIALOG);
                        // The dialog only has a progress bar when it was built for the DOWNLOADING
                        // status; other dialogs just receive these field updates.
                        if (dialog != null) {
                            if (dialog.mProgress.isIndeterminate()) {
                                // the first progress event leaves indeterminate mode
                                dialog.mProgress.setIndeterminate(false);
                            }
                            dialog.mProgress.setProgress(percentComplete);
                            dialog.mPercent.setText(String.valueOf(percentComplete) + "%");
                            // Text is white below 50 percent and black from 50 on, e.g. 49 gives
                            // white and 50 gives black.
                            dialog.mPercent.setTextColor(
                                    percentComplete < 50 ? Color.WHITE : Color.BLACK);
                        }
                    }
                });

            }
        }

        @Override
        public void downloadCompleted(ServicePack sp, String packFilePath) {

            // The dialog is replaced rather than updated so that updateUI runs again and picks
            // content for the pack's new status.
            runOnUiThread(mReplaceDialog);

        }

        @Override
        public void downloadFailed() {

            runOnUiThread(mReplaceDialog);
        }

        // Runs on the UI thread, where the fragment manager is used.
        private final Runnable mReplaceDialog = new Runnable() {
            @Override
            public void run() {
                NotificationDialog dialog = NotificationDialog.createDialog();
                android.app.Fragment old = getFragmentManager().findFragmentByTag(TAG_DIALOG);
                if (old != null) {
                    getFragmentManager().beginTransaction().remove(old).commit();
                }
                dialog.show(getFragmentManager(), TAG_DIALOG);
            }
        };

    }

    /**
     * Set by packAvailable, which onCreate and onResume both call.
     */
    ServicePack mPack;

    /**
     * fragment that displays either a progress bar to monitor downloading of a default pack,
     * an install prompt, or a network problem message.
     *
     */
    public static class NotificationDialog extends DialogFragment {
        static final String KEY_STATUS = "status";
        ProgressBar mProgress;
        TextView mPercent;

        ServicePack mPack;

        /**
         * mIsNotifyUI is set once the ready-to-install content is built; mTouchedOkay is set once
         * the installer has been launched, which keeps onPause from scheduling a second launch.
         */
        boolean mIsNotifyUI = false;
        boolean mTouchedOkay = false;



        static NotificationDialog createDialog() {
            NotificationDialog dialog = new NotificationDialog();
            Bundle args = new Bundle();

            dialog.setArguments(args);

            return dialog;
        }

        @Override
        public void onActivityCreated(Bundle savedInstanceState) {
            super.onActivityCreated(savedInstanceState);

        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            Builder b = new Builder(getActivity());

            b.setTitle(Util.getCarrier() + " Default Configuration");

            updateUI(b);

            Dialog ret = b.create();
            // Only the back key or a button can close the dialog.
            ret.setCanceledOnTouchOutside(false);
            return ret;
        }

        @Override
        public void onCancel(DialogInterface dialog) {
            super.onCancel(dialog);
            // Cancelling with back closes the whole activity, not just the dialog.
            if (!getActivity().isFinishing()) {
                getActivity().finish();
            }
        }

        @Override
        public void onPause() {
            super.onPause();

            // Applies only to a forced install of a ready pack that has not launched yet; leaving
            // the dialog then still starts the installer.
            if (!mTouchedOkay && mIsNotifyUI && mPack != null
                    && "READY_TO_INSTALL".equals(mPack.getStatus())
                    && Util.forceDefaultPackInstall()) {

                AlarmManager am = (AlarmManager) getActivity().getSystemService(Context.ALARM_SERVICE);
                try {
                    Intent i = Intent.parseUri(mPack.installIntent, 0);
                    i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                            | Intent.FLAG_ACTIVITY_NEW_TASK);

                    // FLAG_ONE_SHOT lets this PendingIntent fire only once.
                    PendingIntent pi = PendingIntent.getActivity(getActivity(), 0, i, PendingIntent.FLAG_ONE_SHOT);

                    // RTC_WAKEUP fires the install intent 500 ms later, even if the device is
                    // asleep.
                    am.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 500, pi);
                } catch (URISyntaxException e) {
                    log.e("Error attempting to install downloaded pack", e);
                    // An installIntent that cannot be parsed drops the ready download so it is not
                    // offered again in the same state.
                    DownloadService.clearReadyToInstallDownload(getActivity(), mPack.getId());
                }
                if (!getActivity().isFinishing()) {
                    getActivity().finish();
                }
            }
        }

        private void updateUI(Builder b) {
            // The pack is read again here, so a rebuilt dialog reflects the current status.
            mPack = DownloadService.hasDefaultPackToInstall(getActivity());

            if ("READY_TO_INSTALL".equals(mPack.getStatus())) {
                mIsNotifyUI = true;

                // Stops the downloader thread for this pack, since the download has reached its
                // end state.
                if (DownloadService.sAllDownloads.size() != 0) {
                    DownloaderThread dThread = DownloadService.sAllDownloads.get(mPack.getId());
                    dThread.finishSelf();
                }

                if (!Util.forceDefaultPackInstall()) {
                    b.setMessage(String.format(getString(R.string.install_default_ready),
                            Util.getCarrier()));
                    SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getActivity());
                    // Number of earlier "remind later" choices; from 3 on, the user may only
                    // decline for good.
                    int cnt = sp.getInt(NOTIFY_DEFAULT_CNT, 0);

                    b.setPositiveButton(Util.forceDefaultPackInstall() ? android.R.string.ok : R.string.cont, mContinue);
                    b.setNegativeButton(R.string.no_thanks, cnt >= 3 ? mCloseFinal : mClose);

                    // For example, cnt 3 shows no checkbox and declining calls mCloseFinal; cnt 2
                    // shows a pre-checked "remind later" box with mClose.
                    if (cnt >= 3) {
                        b.setNegativeButton(R.string.no_thanks, mCloseFinal);
                    }
                    else {
                        b.setNegativeButton(R.string.no_thanks, mClose);
                        CheckBox check = new CheckBox(getActivity());
                        check.setText(R.string.default_remind_later);
                        check.setId(R.id.checkbox);
                        check.setChecked(true);
                        b.setView(check);
                    }
                }
                else {
                    b.setMessage(String.format(getString(R.string.install_default_msg_ready),
                            Util.getCarrier()));
                    // In forced mode no choice is offered: after 1000 ms the installer starts on
                    // its own.
                    Handler h = new Handler();
                    h.postDelayed(new Runnable() {

                        @Override
                        public void run() {
                            mTouchedOkay = true;
                            // The fragment may be detached by the time the delayed task runs, so
                            // there is no activity to launch from.
                            if (getActivity() != null) {
                                try {
                                    DefaultPackActivity.launchPackInstaller(getActivity(), mPack);
                                } catch (URISyntaxException e) {
                                    log.e("Error attempting to install downloaded pack", e);
                                    DownloadService.clearReadyToInstallDownload(getActivity(), mPack.getId());
                                }
                            }

                        }
                    }, 1000);
                }

                // The completion notification is cancelled and posted again under the pack's
                // notification id.
                Notification n = DownloadService.getCompleteNotification(getActivity().getApplicationContext(), mPack);
                if (n != null && getActivity() != null) {
                    Util.getNotificationManager(getActivity().getApplicationContext()).cancel(
                            DownloadService.getNotificationId(mPack.getId()));
                    Util.getNotificationManager(getActivity().getApplicationContext()).notify(
                            DownloadService.getNotificationId(mPack.getId()), n);
                }

            }
            else if (mPack.getStatus().startsWith("FAIL")) {
                // Covers any status starting with FAIL; the only button opens system settings.
                log.i("STATUS_DOWNLOAD_FAILED");

                if (DownloadService.sAllDownloads.size() != 0) {
                    DownloaderThread dThread = DownloadService.sAllDownloads.get(mPack.getId());
                    dThread.finishSelf();
                }

                b.setPositiveButton(R.string.settings, mSettings);
                b.setMessage(getString(R.string.network_problem));
            }
            else if ("DOWNLOADING".equals(mPack.getStatus())) {

                // The message names the pack title and Close can only postpone. Progress comes
                // from DownloadStatusListener.progressChanged.
                b.setNegativeButton(R.string.close, mClose);
                b.setMessage(String.format(getString(R.string.install_default_notready),
                        mPack.getTitle()));
                View progress = View.inflate(getActivity(), R.layout.progress, null);
                mProgress = (ProgressBar) progress.findViewById(R.id.progress);
                mProgress.setMax(100);
                // Stays indeterminate until the first progress event switches it to a 0–100 bar.
                mProgress.setIndeterminate(true);

                mPercent = (TextView) progress.findViewById(R.id.percent);
                b.setView(progress);

            }
        }

        /**
         * Failed, ready or other statuses open DefaultPackActivity with the pack, except a forced
         * ready pack, which goes straight to the installer. Any exception logs the error and
         * clears the ready download. In every case the prompt then closes as a final decision.
         */
        OnClickListener mContinue = new OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                try {
                    String status = mPack.getStatus();
                    if (status != null && status.startsWith("FAIL")) {
                        Intent i = new Intent(getActivity().getApplicationContext(),
                                DefaultPackActivity.class);
                        i.putExtra("EXTRA_HAS_DEFAULT", mPack);
                        i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                        getActivity().startActivity(i);
                    }
                    else if ("READY_TO_INSTALL".equals(mPack.getStatus())) {
                        if (Util.forceDefaultPackInstall()) {
                            DefaultPackActivity.launchPackInstaller(getActivity(), mPack);
                            mTouchedOkay = true;
                        }
                        else {
                            Intent i = new Intent(getActivity().getApplicationContext(),
                                    DefaultPackActivity.class);
                            i.putExtra("EXTRA_HAS_DEFAULT", mPack);
                            i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                            getActivity().startActivity(i);
                        }

                    }
                    else {
                        Intent i = new Intent(getActivity().getApplicationContext(),
                                DefaultPackActivity.class);
                        i.putExtra("EXTRA_HAS_DEFAULT", mPack);
                        i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                        getActivity().startActivity(i);
                    }
                } catch (Exception e) {
                    log.e("Error attempting to install downloaded pack", e);
                    DownloadService.clearReadyToInstallDownload(getActivity(), mPack.getId());
                }
                // Continuing also resets the reminder count and cancels the alarm.
                mCloseFinal.onClick(dialog, which);
            }
        };

        /**
         * A final decline: it clears the reminder count, cancels the relaunch alarm and closes the
         * activity.
         */
        OnClickListener mCloseFinal = new OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                SharedPreferences sp = PreferenceManager
                        .getDefaultSharedPreferences(getActivity().getApplicationContext());
                sp.edit().remove(NOTIFY_DEFAULT_CNT).commit();
                ((NotifyInstallDefaultPackActivity) getActivity()).cancelAlarm();
                getActivity().finish();
            }

        };

        /**
         * A decline that may be deferred: it either counts one more reminder or becomes a final
         * decline.
         */
        OnClickListener mClose = new OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                SharedPreferences sp = PreferenceManager
                        .getDefaultSharedPreferences(getActivity().getApplicationContext());

                // The box is null when the dialog has no checkbox, e.g. the downloading dialog or
                // when the count has reached 3; the activity then just finishes.
                CheckBox box = (CheckBox) getDialog().findViewById(R.id.checkbox);
                if (box != null) {
                    boolean checked = box.isChecked();

                    // Unchecking "remind later" turns this into a final decline.
                    if (!checked) {
                        mCloseFinal.onClick(dialog, which);
                        return;
                    }
                    else {
                        int i = sp.getInt(NOTIFY_DEFAULT_CNT, 0);
                        Editor e = sp.edit();
                        // Pre-increment stores the new value, e.g. 2 becomes 3, so the next prompt
                        // offers only the final decline.
                        e.putInt(NOTIFY_DEFAULT_CNT, ++i).commit();
                    }
                }

                getActivity().finish();
            }
        };

        /**
         * Opens system settings for a network failure and counts it as one reminder before
         * closing.
         */
        OnClickListener mSettings = new OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                Intent intent = new Intent(Settings.ACTION_SETTINGS);

                startActivity(intent);

                SharedPreferences sp = PreferenceManager
                        .getDefaultSharedPreferences(getActivity().getApplicationContext());
                int i = sp.getInt(NOTIFY_DEFAULT_CNT, 0);
                Editor e = sp.edit();
                e.putInt(NOTIFY_DEFAULT_CNT, ++i).commit();

                getActivity().finish();
            }
        };

    }

    DownloadStatusListener mListener;
    PendingIntent mPending;
    Handler mHandler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        log.d("onCreate(): ");
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        mHandler = new Handler();

        // Also sets mPack, which the rest of onCreate reads.
        boolean pending = packAvailable();

        if (!pending) {
            if (mPack != null) {
                log.d("onCreate(): Cancelling alarm; Pack Status = " + mPack.getStatus());
            }
            // Nothing to show, so the pending reminder alarm is cancelled too.
            cancelAlarm();
            finish();
        } else {
            // if this is first start, register for updates about download
            Window window = getWindow();
            window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
            // FLAG_SHOW_WHEN_LOCKED puts the window above the lock screen, and TYPE_SYSTEM_ALERT
            // makes it a system alert window.
            window.addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);

            window.setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);

            // After recreation the fragment manager restores the dialog itself, and mListener
            // stays null, so no listener is registered again.
            if (savedInstanceState == null) { // no saved state to restore

                mListener = new DownloadStatusListener();
                mPackId = mPack.getId();
                DownloadService.addStatusListener(this, mPackId, mListener);
                NotificationDialog dialog = NotificationDialog.createDialog();
                dialog.show(getFragmentManager(), TAG_DIALOG);

            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        // stop listening for download status updates

        if (mListener != null) {
            DownloadService.removeStatusListener(mPackId, mListener);
        }
        // Paired with registerReceiver in onResume, so the receiver is unregistered in each pause.
        unregisterReceiver(mReceiver);


    }

    @Override
    protected void onResume() {
        super.onResume();


        // start listening
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(ACTION_FINISH);
        registerReceiver(mReceiver, intentFilter);

        // Rechecks on every resume and closes the activity once the pack is no longer pending.
        boolean pending = packAvailable();
        if (pending) {
            if (mListener != null) {
                DownloadService.addStatusListener(this, mPackId, mListener);
            }
        }
        else { // pack may have been installed or error occured
            finish();
        }

    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
    }

    private void cancelAlarm() {
        // A null pack still matches the alarm set by addAlarm, because PendingIntent matching
        // ignores extras.
        removeAlarm(getApplicationContext(), null);
    }

    private boolean packAvailable() {

        mPack = DownloadService.hasDefaultPackToInstall(this);
        // Pending means READY_TO_INSTALL or FAILED_NETWORK; a null pack or any other status is not
        // pending.
        boolean pending = (mPack != null && "READY_TO_INSTALL"
                .equals(mPack.getStatus()))
                || (mPack != null && "FAILED_NETWORK".equals(mPack.getStatus()));

        return pending;
    }

    public static void addAlarm(Context context, ServicePack sp) {
        PendingIntent pIntent = createPendingIntent(context, sp,
                ACTION_ALARM);
        AlarmManager am = (AlarmManager) context.getSystemService(ALARM_SERVICE);

        // Fires right away. RTC does not wake the device, so a sleeping device gets it when it
        // next wakes.
        am.set(AlarmManager.RTC, System.currentTimeMillis(), pIntent);
    }

    public static void removeAlarm(Context context, ServicePack sp) {
        PendingIntent pi = createPendingIntent(context, sp, ACTION_ALARM);

        AlarmManager am = (AlarmManager) context.getSystemService(ALARM_SERVICE);
        // Cancels whatever alarm uses the same ACTION_ALARM PendingIntent, whichever pack it
        // carried.
        am.cancel(pi);
    }

    public static PendingIntent createPendingIntent(Context context, ServicePack sp, String action) {
        Intent intent = new Intent(context, NotifyInstallDefaultPackActivity.class);
        intent.setAction(action);
        if (sp != null) {
            intent.putExtra(EXTRA_SERVICEPACK, sp);
        }
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                | Intent.FLAG_ACTIVITY_NEW_TASK);

        // Request code 0 and the same action give the same PendingIntent each time;
        // FLAG_UPDATE_CURRENT replaces its extras with the latest pack.
        PendingIntent pIntent = PendingIntent.getActivity(context, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT);

        return pIntent;
    }
}
