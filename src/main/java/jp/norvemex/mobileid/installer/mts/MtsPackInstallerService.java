/*
 * Installs service packs one at a time from a started Android service. Incoming intents that carry
 * a pack are put on a bounded static queue unless a queued or running intent has the same pack id;
 * when nothing is running, the next intent is polled and installPack runs on a new thread. That
 * thread installs application contents first, waiting on a shared lock until an install callback
 * (the observer or the status intent routed through onStartCommand) wakes it, then handles the
 * other content types and reports the outcome through dialogs, broadcasts and report status. The
 * static flags isInstallationRun, runningIntent and isNeedPopNextIntentInQueue coordinate the
 * queue, and when popping is requested at the end of an installation a BUTTON_INTENT self-start
 * pulls the next pack. A five-minute watchdog alarm, re-armed by each non-final dialog, restarts
 * the service to release the running state.
 */
package jp.norvemex.mobileid.installer.mts;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;

import java.io.File;
import java.util.Iterator;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import jp.norvemex.mobileid.a.Logger;
import jp.norvemex.mobileid.installer.BuildConfig;
import jp.norvemex.mobileid.installer.LayoutManager;
import jp.norvemex.mobileid.installer.MobileIdHomeFragment;
import jp.norvemex.mobileid.installer.R;
import jp.norvemex.mobileid.installer.edge.EdgeLayout;
import jp.norvemex.mobileid.installer.enterprise.BusinessHomeScreenHelper;
import jp.norvemex.mobileid.installer.interfaces.DataParameter;
import jp.norvemex.mobileid.installer.mts.install.AbstractCommonInstallObserver;
import jp.norvemex.mobileid.installer.pack.model.MtsPackListGson.PackMts.Content;
import jp.norvemex.mobileid.installer.pack.model.PackInfo;
import jp.norvemex.mobileid.installer.pack.model.RingtoneSetting;
import jp.norvemex.mobileid.installer.pack.model.ServicePack;
import jp.norvemex.mobileid.installer.pack.model.ServicePackMts;
import jp.norvemex.mobileid.installer.receiver.SetupWizardListener;
import jp.norvemex.mobileid.installer.service.DownloadServicebySDK;
import jp.norvemex.mobileid.installer.service.ReportStatusConsumerService;
import jp.norvemex.mobileid.installer.util.ConfigItems;
import jp.norvemex.mobileid.installer.util.DownloadCPHelper;
import jp.norvemex.mobileid.installer.util.HomeAppHelper;
import jp.norvemex.mobileid.installer.util.InstallerUtil;
import jp.norvemex.mobileid.installer.util.Preferences;
import jp.norvemex.mobileid.installer.util.Util;
import jp.norvemex.mobileid.jv.hubble.tasks.reportstatus.ReportStatusHelper;

public class MtsPackInstallerService extends Service {
    static final Logger log = Logger.getLogger(MtsPackInstallerService.class);
    /**
     * Intent extra key holding the serialized ServicePackMts; its pack id is what compareIntent
     * uses to detect duplicates, so intents without this extra are not queued.
     */
    public static final String EXTRA_SERVICE_PACK_MTS = "MtsPackInstallerService.Extra.service.pack";
    /**
     * Written by the cancel receiver and read by the install thread between items; both accesses
     * go through synchronized methods so the worker sees the change.
     */
    private boolean mAbortInstall = false;
    /**
     * Assigned in installPackTask before the worker thread starts; installPack uses it for the
     * wake lock, so installPack depends on installPackTask having run first.
     */
    private PowerManager mPowerManager;
    /**
     * Monitor that the install thread waits on during each APK install;
     * InstallObserver.packageInstalled and packageInstalled(Intent) call notifyAll on it to let
     * the thread continue.
     */
    private final Object mLockObject = new Object();
    /**
     * Short reason strings that convertPackageInstallerStatusToInstallReason stores on a content
     * for PackageInstaller statuses; success keeps its numeric status as text instead.
     */
    private static final String PACKAGE_INSTALLER_STATUS_FAILURE = "P1";
    private static final String PACKAGE_INSTALLER_STATUS_FAILURE_BLOCKED = "P2";
    private static final String PACKAGE_INSTALLER_STATUS_FAILURE_ABORTED = "P3";
    private static final String PACKAGE_INSTALLER_STATUS_FAILURE_INVALID = "P4";
    private static final String PACKAGE_INSTALLER_STATUS_FAILURE_CONFLICT = "P5";
    private static final String PACKAGE_INSTALLER_STATUS_FAILURE_STORAGE = "P6";
    private static final String PACKAGE_INSTALLER_STATUS_FAILURE_INCOMPATIBLE = "P7";
    private static final String PACKAGE_INSTALLER_STATUS_PENDING_USER_ACTION = "P-1";

    /**
     * The content whose APK is being installed, set under mLockObject just before installApp so
     * the callbacks can record the reason code on it; the instanceof checks skip it while it is
     * null.
     */
    private Object mState = null;

    /**
     * Suffix only; getWatchdogAction prefixes the package name so the action is specific to this
     * app.
     */
    private static final String ACTION_SHOW_DIALOG_WATCHDOG_TIMEOUT = ".action.show.dialog.watchdog.timeout";
    /**
     * Request code for the watchdog PendingIntent; setting and cancelling both rebuild it with
     * this code, action and target class, so the cancel matches the alarm that was set.
     */
    private static final int ID_SHOW_DIALOG_WATCHDOG = 20160401;
    /**
     * 5 * 60 * 1000 = 300000 ms, that is five minutes of elapsed realtime before the watchdog
     * fires.
     */
    private static final int TIME_SHOW_DIALOG_WATCHDOG = 5 * 60 * 1000;

    /**
     * Pause in milliseconds used by sendBroadcastDelayed and before finishInstall deletes the
     * pack's temporary folder.
     */
    private static final int SEND_BROADCAST_DELAY_MS = 2000;

    // installTaskQueue is maximum 20
    private static BlockingQueue<Object> installTaskQueue = new LinkedBlockingQueue<Object>(20);
    /**
     * True from the moment onStartCommand polls a pack until installPack releases it, the watchdog
     * fires, or handleInstallError hits a no-space error; while it is true, new intents are only
     * queued.
     */
    private static boolean isInstallationRun = false;
    /**
     * Intent of the pack being installed; onStartCommand compares incoming intents against it so
     * the running pack is not queued a second time.
     */
    private static Intent runningIntent = null;
    /**
     * When set, the end of installPack calls popNextIntentInQueue instead of just clearing the
     * running state; it is set by a BUTTON_INTENT arriving mid-install, by a cancel, and by a pack
     * with an empty content list.
     */
    private static boolean isNeedPopNextIntentInQueue = false;

    /**
     * Binding is not supported; the service is driven only by startService intents.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    private String getWatchdogAction() {
          return getPackageName() + ACTION_SHOW_DIALOG_WATCHDOG_TIMEOUT;
    }

    /**
     * Delivering this PendingIntent starts this service with the watchdog action, which
     * onStartCommand treats as a timeout.
     */
    private PendingIntent createWatchdogIntent() {
        Intent intent = new Intent(getWatchdogAction());
        intent.setClass(this, MtsPackInstallerService.class);
        return PendingIntent.getService(this, ID_SHOW_DIALOG_WATCHDOG, intent, 0);
      }

    /**
     * ELAPSED_REALTIME_WAKEUP fires even while the device sleeps, and setting an alarm for an
     * equal PendingIntent replaces the earlier one, so each dialog shown restarts the five-minute
     * countdown.
     */
    public void setWatchdogAlarm() {
        log.d("setWatchdogAlarm()");
        AlarmManager am = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        am.set(AlarmManager.ELAPSED_REALTIME_WAKEUP,
                SystemClock.elapsedRealtime() + TIME_SHOW_DIALOG_WATCHDOG,
                createWatchdogIntent());
    }

    /**
     * Called before a new pack starts, when a cancel broadcast arrives, and at the end of
     * installPack, so a finished installation leaves no pending timeout.
     */
    public void cancelWatchdogAlarm() {
        log.d("cancelWatchdogAlarm()");
        AlarmManager am = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        am.cancel(createWatchdogIntent());
    }


    /**
     * Three kinds of intent arrive here: the install-status intent, handled directly and returned;
     * the watchdog intent, which releases the running state and then falls through; and start
     * requests, which are deduplicated by pack id, queued, and started when idle. START_NOT_STICKY
     * keeps the system from restarting the service with a null intent after it is killed.
     */
    @Override
    public int onStartCommand(Intent serviceIntent, int flags, int startId) {
        log.i("intent:" + serviceIntent);
        // Logging only; the pack extra is read again where it is used.
        if (serviceIntent!=null) {
            log.d(" Extra[BUTTON_INTENT]:" + serviceIntent.hasExtra("BUTTON_INTENT"));
            ServicePackMts servicePackMts = (ServicePackMts) serviceIntent.getSerializableExtra(EXTRA_SERVICE_PACK_MTS);
            log.d(" intent of servicePackMts "+ servicePackMts);
            if (servicePackMts!=null) {
                log.d("  intent of PackId "+servicePackMts.getPackId());
            }
        }

        if (serviceIntent.getAction()!=null) {
            // This intent carries PackageInstaller status extras; packageInstalled(Intent) records
            // the result on the current content and wakes the waiting install thread, and the
            // queue is left alone.
            if (serviceIntent.getAction().equals("com.evdaro.w.installer.action.CALL_FROM_INTENT_SENDER")) {
                log.d("ACTION_CALL_FROM_INTENT_SENDER received.");
                packageInstalled(serviceIntent);
                return Service.START_NOT_STICKY;
            }
            else if (serviceIntent.getAction().equals(getWatchdogAction())) {
                // watchdog timed out: release the running installation state
                isInstallationRun = false;
                // Falling through, this intent has no pack extra, so it is not queued, and the
                // idle branch below starts the next queued pack if there is one.
                runningIntent = null;
            }
        }

        // The variable first holds the incoming intent and is later reassigned to the intent
        // polled from the queue. The condition below skips intents whose pack id is already queued
        // or running; a watchdog or BUTTON_INTENT intent has no pack, so compareIntent returns
        // false and it passes.
        Intent intent = serviceIntent;
        // put intent into installTaskQueue if different
        if (!isIntentInQueue(intent)
                && (runningIntent==null
                || !compareIntent(runningIntent, intent))) {


            // installTaskQueue only have reserving intent
            if (!intent.hasExtra("BUTTON_INTENT")) {
                // A zero-timeout offer does not wait: when 20 intents are already queued the new
                // one is dropped and only logged. Intents without a pack extra are not queued.
                try {
                    ServicePackMts servicePackMts = (ServicePackMts) intent.getSerializableExtra(MtsPackInstallerService.EXTRA_SERVICE_PACK_MTS);
                    if (servicePackMts!=null) {
                        log.d("put intent of PackId "+servicePackMts.getPackId()+" in queue");
                        if (!installTaskQueue.offer(intent, 0, TimeUnit.MILLISECONDS)) {
                            log.d("installTaskQueue is full, intent of PackId "+servicePackMts.getPackId()+" not queued");
                        }
                    }

                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            // The same class monitor guards the release at the end of installPack, so checking the
            // running flag here and clearing it there cannot interleave.
            synchronized (MtsPackInstallerService.class) {
            if (isInstallationRun) {
                log.d("Another installation is running, please wait until it's done");
                if (intent.hasExtra("BUTTON_INTENT")) {
                    // pop the next intent in queue once the running installation has finished
                    isNeedPopNextIntentInQueue = true;
                }
            } else {

                // Clears the watchdog left by the previous pack; showDialog in installPackTask
                // arms a fresh one for this pack.
                cancelWatchdogAlarm();
                // Takes the oldest queued intent, or null when the queue is empty, in which case
                // nothing starts.
                intent = (Intent) installTaskQueue.poll();
                if (intent!=null) {
                    ServicePackMts servicePackMts = (ServicePackMts) intent.getSerializableExtra(MtsPackInstallerService.EXTRA_SERVICE_PACK_MTS);
                    log.d("next packId = "+servicePackMts.getPackId());
                    // Registers the static session callback the first time only; that callback
                    // just logs session events.
                    registerCallback(Util.getApplication().getPackageManager().getPackageInstaller());

                    // Flags are set before the worker starts so intents arriving meanwhile are
                    // queued; the abort flag is cleared in case an earlier cancelled pack left it
                    // set on this instance.
                    mAbortInstall = false;
                    isInstallationRun = true;
                    runningIntent = intent;
                    installPackTask(intent);

                } else {
                    log.d("installTaskQueue is empty");
                }
            }
            }
        }

        return START_NOT_STICKY;
    }

    /**
     * The session callback is static, so it is unregistered and nulled here, letting
     * registerCallback register a new one when the service is started again.
     */
    @Override
    public void onDestroy() {
        if (mSessionCallback != null) {
            Util.getApplication().getPackageManager().getPackageInstaller().unregisterSessionCallback(mSessionCallback);
            mSessionCallback = null;
        }
        super.onDestroy();
    }

    /**
     * Two intents match when both carry a pack extra with equal pack ids, for example both with
     * pack id "A"; a null intent or a missing pack extra on either side gives false.
     */
    private boolean compareIntent(Intent intent1, Intent intent2) {

        if(intent1==null || intent2==null) return false;

        ServicePackMts servicePackMts1 = (ServicePackMts) intent1.getSerializableExtra(MtsPackInstallerService.EXTRA_SERVICE_PACK_MTS);
        ServicePackMts servicePackMts2 = (ServicePackMts) intent2.getSerializableExtra(MtsPackInstallerService.EXTRA_SERVICE_PACK_MTS);

        if (servicePackMts1!=null
                && servicePackMts2!=null
                && servicePackMts1.getPackId().equals(servicePackMts2.getPackId())) {

            log.d("compareIntent() two intents have same PackId of "+servicePackMts1.getPackId());
            return true;

        }

        return false;
    }

    /**
     * BlockingQueue is drained into a temporary queue of the same capacity while each entry is
     * compared, then refilled from it, so the queue's FIFO order is kept; the scan continues past
     * a match so every entry is restored.
     */
    private boolean isIntentInQueue(Intent intent1) {

        // temporal blocking queue to save intents backups
        BlockingQueue<Object> tempQueue = new LinkedBlockingQueue<Object>(20);
        Intent intent2 = null;
        boolean result = false;

        // Putting into tempQueue does not block because it has the same capacity, 20, as
        // installTaskQueue.
        while(!installTaskQueue.isEmpty()) {
            intent2 = (Intent) installTaskQueue.poll();

            // move intent to backups queue
            try {
                // The intent is saved before comparing so it is restored whether or not it
                // matches.
                tempQueue.put(intent2);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            if(compareIntent(intent1, intent2)) {
                ServicePackMts servicePackMts = (ServicePackMts) intent1.getSerializableExtra(MtsPackInstallerService.EXTRA_SERVICE_PACK_MTS);
                if (servicePackMts!=null) {
                    log.d("isIntentInQueue() intent with PackId "+servicePackMts.getPackId()+" is already in queue");
                    result = true;
                }
            }
        }

        // restore intents from backups
        while(!tempQueue.isEmpty()) {
            try {
                installTaskQueue.put((Intent) tempQueue.poll());
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        return result;
    }

    /**
     * Runs on the caller's thread: it records the pack's state with its report-status helper,
     * fetches the PowerManager, shows the installing dialog, and then hands the slow installation
     * to a new thread.
     */
    public void installPackTask(final Intent serviceIntent) {
        final ServicePackMts servicePackMts = (ServicePackMts) serviceIntent.getSerializableExtra(MtsPackInstallerService.EXTRA_SERVICE_PACK_MTS);
        // The helper may be null, in which case state recording is skipped.
        final ReportStatusHelper helper = ReportStatusHelper.getInstance(servicePackMts.getPackId());
        if (helper != null) {
            helper.setStateOnlyOnce(PackInfo.determineState(getApplicationContext(), servicePackMts));
        }
        // Must be assigned before the thread below starts, since installPack creates its wake lock
        // from it.
        mPowerManager = (PowerManager) getSystemService(Service.POWER_SERVICE);

        log.d("installPackTask() installing packId of " + servicePackMts.getPackId());

        // showDialog posts to the main thread, and because this action is not a finishing one it
        // also arms the watchdog alarm.
        showDialog(MtsDialogActivity.ACTION_SHOW_DIALOG_INSTALLING, servicePackMts);

        // installPack blocks on lock waits and sleeps, so it runs on its own thread instead of the
        // main thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                installPack(servicePackMts);
            }
        }).start();
    }

    /**
     * Progress is itemsInstalled / totalItems * 100 truncated to int; for example with 4 contents
     * of which 1 is an APK, installApksFirst returns 1 and the first non-application item gives 2
     * / 4 * 100 = 50. Cleanup (report status, receiver, wake lock, stopSelf, queue release,
     * watchdog) runs once on the normal path and once in the catch block before rethrowing.
     */
    final void installPack(ServicePackMts servicePackMts) {

        LayoutManager.Layout layout = null;
        // Float counts keep the division fractional before truncation; for example 1 / 3 * 100 =
        // 33.33 becomes 33.
        float itemsInstalled = 0;
        float totalItems;
        int percent;
        // An empty string means no edge layout; finishInstall parses one only when this is
        // non-empty.
        String edgeLayoutFileName = "";

        // Set to true only after finishInstall returns on the non-cancelled path; the value is
        // passed to logReportStatuses.
        boolean isReportStatusSuccess = false;

        // Create a receiver to stop the installation progress safely.
        BroadcastReceiver cancelReceiver = null;
        PowerManager.WakeLock wakeLock = null;
        RingtoneSetting rs = new RingtoneSetting();
        try {
            // An abort broadcast only sets the flag and cancels the watchdog; an APK install
            // already in progress finishes, and the loops notice the flag at their next item.
            cancelReceiver = new BroadcastReceiver() {

                @Override
                public void onReceive(Context context, Intent intent) {
                    log.d("installPack(): installPack() CancelReceiver setAbortedInstall");
                    setAbortedInstall(true);
                    cancelWatchdogAlarm();
                }
            };
            // registerReceiver without a handler delivers onReceive on the main thread, so the
            // flag is set from a different thread than the one reading it.
            registerReceiver(cancelReceiver, new IntentFilter("com.evdaro.w.installer.ACTION_ABORT_INSTALL"));
            // FULL_WAKE_LOCK keeps the screen and CPU on; it is acquired with no timeout, so both
            // exit paths release it.
            wakeLock = mPowerManager.newWakeLock(PowerManager.FULL_WAKE_LOCK, Logger.getTag());
            wakeLock.acquire();

            // Broadcast status text and version for the installing dialog to display.
            updateStatus(getString(R.string.saving_config));
            log.d("installPack(): saveCurrentLayout");

            // Saves the current home layout before pack contents start to change it.
            InstallerUtil.saveCurrentLayout(this);

            log.d("installPack(): updateVersion");
            updateVersion(servicePackMts.getVersion());

            // Counts every content, including applications and send-to items, so percentages here
            // and in installApksFirst share one denominator.
            totalItems = servicePackMts.getContentList().size();
            log.d("installPack()  install content list size:" + servicePackMts.getContentList().size());

            // APKs run first and return how many they counted, so the loop below continues the
            // same progress count.
            itemsInstalled = installApksFirst(this, servicePackMts, itemsInstalled);

            for (Content content : servicePackMts.getContentList()) {

                // Checked before each item; on abort the remaining items are skipped and the
                // cancel path below cleans up.
                if (hasAbortedInstall()) {

                    log.d("installPack(): INSTALL CANCELED");
                    break;
                }

                if (log.isDebugLoggable()) {
                    log.d("installPack(): content id = " + content.getId() + ", content.getType(): " + content.getType() + " itemsInstalled: " + itemsInstalled + "/" + totalItems);
                }

                // Counted before the type is known so percent covers this item; the application
                // branch undoes it because installApksFirst already counted those.
                itemsInstalled++;
                percent = (int) (itemsInstalled / totalItems * 100);

                if (content.getType().equalsIgnoreCase("application")) {
                    itemsInstalled--;
                    continue;
                } else if (content.containsSentToUri()) {
                    if (log.isDebugLoggable()) {
                        log.d("installPack(): BHS use content; id = " + content.getId());
                    }
                    BusinessHomeScreenHelper.instance().sendFile(content);
                    continue;
                }

                // Wallpaper and thumb contents both go through installWallpaper.
                if (content.getType().equalsIgnoreCase("wallpaper")) {
                    InstallerUtil.installWallpaper(content, percent, servicePackMts, MtsPackInstallerService.this);
                }
                // thumb wallpaper loading
                if (content.getType().equalsIgnoreCase("thumb")) {
                    InstallerUtil.installWallpaper(content, percent, servicePackMts, MtsPackInstallerService.this);
                }


                // Each field of rs keeps the last non-null value returned, so a later ringtone
                // content overrides the same slot without clearing others; for example an alarm
                // from the first and a ringtone from the second leave both set.
                if (content.getType().equalsIgnoreCase("ringtone")) {
                    RingtoneSetting tempRs = InstallerUtil.installRingtone(content, percent, servicePackMts, MtsPackInstallerService.this);

                    if (tempRs != null) {
                        if (tempRs.mDefaultAlarm != null) {
                            rs.mDefaultAlarm = tempRs.mDefaultAlarm;
                        }
                        if (tempRs.mDefaultNotification != null) {
                            rs.mDefaultNotification = tempRs.mDefaultNotification;
                        }
                        if (tempRs.mDefaultRingtone != null) {
                            rs.mDefaultRingtone = tempRs.mDefaultRingtone;
                        }
                    }
                }

                // A layout that is already installed yields null; otherwise the layout and edge
                // layout path are parsed. Each layout content overwrites these variables, so
                // finishInstall receives the result of the last one.
                if (content.getType().equalsIgnoreCase("layout")) {
                    try {
                        log.d("content id " + content.getContentId() + " at mstpackinstallerservice " +
                                content.getIsInstalled());
                        if (content.getIsInstalled()) {
                            layout = null;
                        } else {
                            layout = InstallerUtil.getLayout(servicePackMts, percent, this);

                            edgeLayoutFileName = InstallerUtil.getEdgeLayoutPath(servicePackMts);
                        }
                    } catch (Exception e) {
                        if (log.isDebugLoggable()) {
                            log.d("installPack(): ", e);
                        }
                        content.setInstallReasonCode(DataParameter.ErrorCode.PACK_INSTALL_LAYOUT_PARSE);
                    }
                }

                // Bookmark contents are skipped entirely when the build sets UNSUPPORT_BOOKMARK.
                if (!BuildConfig.UNSUPPORT_BOOKMARK) {
                    if (content.getType().equalsIgnoreCase("bookmark")) {
                        InstallerUtil.parseAndAddBookmarks(content, servicePackMts.getId(), percent, this);
                    }
                }

                if (content.getType().equalsIgnoreCase("PREFERREDACTIVITY")) {
                    InstallerUtil.parsePreferredActivities(content, servicePackMts.getId(), percent, this);
                }

                // Logging only; reason codes are acted on later by finishInstall's error checks.
                if (content.getInstallReasonCode() > 0) {
                    if (log.isDebugLoggable()) {
                        log.d("installPack(): Content id = " + content.getId() + " has install error = " + content.getInstallReasonCode());
                    }
                }

            }

            // Check status one more time in case user pressed CANCEL during last app installation attempt.
            if (hasAbortedInstall()) {
                log.d("installPack(): INSTALL CANCELED");
                // The pack is unregistered only when its state is neither REINSTALL nor UPDATE, so
                // a previously installed version stays registered; downloads, the target folder
                // and the notification are cleared in every cancel.
                ReportStatusHelper.State pState = PackInfo.determineState(getApplicationContext(), servicePackMts);
                log.d("installPack(): ReportStatusHelper.State: " + pState);
                if (pState != ReportStatusHelper.State.REINSTALL && pState != ReportStatusHelper.State.UPDATE) {

                    InstallerUtil.unRegisterPack(servicePackMts.getId(), this);
                }

                DownloadCPHelper.clearDownloadsForPack(this, servicePackMts.getId());
                InstallerUtil.deleteTargetFolder(this, servicePackMts);
                cancelNotification(servicePackMts);
                log.d("installPack(): Cancel button intent was genearated and sent ");

                // Requests that the end of this method start the next queued pack.
                isNeedPopNextIntentInQueue = true;
            } else {
                log.d("installPack(): INSTALL NOT CANCELED");
                if (log.isDebugLoggable()) log.d("installPack(): INSTALL NOT CANCELED; setting homeapp default and finishing install.");
                // The home app becomes default unless the UI is locked, in which case only a pack
                // that itself sets getLockAppUi may do so.
                if (!Preferences.isUILocked()
                        || servicePackMts.getLockAppUi()) {
                    Util.setHomeAppAsDefault(servicePackMts.getPackId());
                }

                // finishInstall may itself set isNeedPopNextIntentInQueue, which the release block
                // below reads.
                finishInstall(layout, edgeLayoutFileName, rs, servicePackMts);
                isReportStatusSuccess = true;
            }
        } catch (Throwable t) {
            // Mirrors the normal cleanup with a failure report, then rethrows so the error is not
            // swallowed after the queue state is released.
            final ReportStatusHelper rsHelper = ReportStatusHelper.getInstance(servicePackMts.getPackId());
            if (rsHelper != null) {
                log.d("installPack():  helper:" + rsHelper);
                rsHelper.logReportStatuses(servicePackMts, Boolean.valueOf(false));
                final Intent rsIntent = new Intent(Util.getApplication(), ReportStatusConsumerService.class);
                log.v("CallStartService", rsIntent);
                Util.getApplication().startService(rsIntent);
            }
            if (cancelReceiver != null) {
                try {
                    unregisterReceiver(cancelReceiver);
                } catch (IllegalArgumentException iae) {
                    /*There is no way to tell if the receiver is already registered
                     * so I catch the exception to have the same effect.
                     */
                }
            }

            if (wakeLock != null && wakeLock.isHeld()) wakeLock.release();
            // stopSelf only requests the stop; onDestroy then unregisters the session callback,
            // and a startService from popNextIntentInQueue creates the service again.
            stopSelf();

            // Either starts the next queued pack, which also clears the running flags, or just
            // clears them so a later start intent can begin.
            synchronized (MtsPackInstallerService.class) {
            if (isNeedPopNextIntentInQueue) {
                log.d("do popNextIntentInQueue for isNeedPopNextIntentInQueue = true");
                popNextIntentInQueue();
            } else {

                setInstallationRun(false);
                setRunningIntent(null);
            }
            }

            cancelWatchdogAlarm();

            // Rethrows after cleanup so the worker thread ends with the original error.
            throw t;
        }

        // Reports the outcome; isReportStatusSuccess is false on the cancel path and true after
        // finishInstall.
        final ReportStatusHelper rsHelper = ReportStatusHelper.getInstance(servicePackMts.getPackId());
        if (rsHelper != null) {
            log.d("installPack():  helper:" + rsHelper);
            rsHelper.logReportStatuses(servicePackMts, Boolean.valueOf(isReportStatusSuccess));
            final Intent rsIntent = new Intent(Util.getApplication(), ReportStatusConsumerService.class);
            log.v("CallStartService", rsIntent);
            Util.getApplication().startService(rsIntent);
        }

        if (cancelReceiver != null) {
            try {
                unregisterReceiver(cancelReceiver);
            } catch (IllegalArgumentException iae) {
                /*There is no way to tell if the receiver is already registered
            * so I catch the exception to have the same effect.
            */
            }
        }

        if (wakeLock != null && wakeLock.isHeld()) wakeLock.release();

        stopSelf();

        // Same release as in the catch block, under the class monitor shared with onStartCommand.
        synchronized (MtsPackInstallerService.class) {
        if (isNeedPopNextIntentInQueue) {
            log.d("do popNextIntentInQueue for isNeedPopNextIntentInQueue = true");
            popNextIntentInQueue();
        } else {

            setInstallationRun(false);
            setRunningIntent(null);
        }
        }

        cancelWatchdogAlarm();
    }

    /**
     * The branches are checked in order: layout errors, an empty content list, install or
     * validation errors, then success. Whatever branch runs, the pack's temporary folder is
     * deleted after a 2000 ms pause, or at once if the sleep is interrupted.
     */
    private void finishInstall(LayoutManager.Layout layout, String edgeLayoutPath, RingtoneSetting rs, ServicePackMts servicePackMts) {
        log.d("finishInstall(): ");

        // Logs report statuses before the outcome is decided; installPack logs them again with the
        // success flag.
        final ReportStatusHelper rsHelper = ReportStatusHelper.getInstance(servicePackMts.getPackId());
        if (rsHelper != null) {
            rsHelper.logReportStatuses(servicePackMts);
        }
        if (servicePackMts.packHasLayoutErrors()) {
            log.d("finishInstall(): packHasLayoutErrors");

            handleInstallError(servicePackMts);
        } else if (servicePackMts.getContentList().size() == 0) {
            // With no contents, the dialog is dismissed after a 2000 ms delay, success is recorded
            // and the next queued pack is requested; this is the only branch here that sets the
            // pop flag.
            log.d("finishInstall(): getContentList().size() == 0");

            Intent intent = new Intent("com.evdaro.w.installer.ACTION_DISMISS_DIALOG");
            sendBroadcastDelayed(intent);

            setSuccessStatus(servicePackMts);

            isNeedPopNextIntentInQueue = true;

        } else if (servicePackMts.packHasInstallErrors() || !servicePackMts.passesMinimumValidation()) {
            log.d("finishInstall(): handleInstallError()");
            handleInstallError(servicePackMts);
        } else {
            // Applies the edge layout only when a layout content supplied its path.
            if (!edgeLayoutPath.equals("")) {
                EdgeLayout parser = new EdgeLayout();
                parser.parseAndApplyEdgeLayout(new File(edgeLayoutPath));
            }
            // Records this pack as the one that locked the UI.
            if (servicePackMts.packContainsUiLockingApp()) {
                Preferences.setUILockedFlag(true);
                Preferences.setEnterprisePackid(servicePackMts.getPackId());
            }

            // With a parsed layout, the pack is saved to the database; if the UI is locked by a
            // pack that does not lock it itself, the finished dialog is shown directly, otherwise
            // configureHomeScreen applies the layout and returns the wallpaper file for
            // changeFinishDialog.
            if (layout != null) {
                log.d("finishInstall(): layout != null");
                MtsServicePackParser.packIntoDB(servicePackMts, this, false);
                if (Preferences.isUILocked() && !servicePackMts.getLockAppUi()) {
                    Intent intent = new Intent("com.evdaro.w.installer.ACTION_DISMISS_DIALOG");
                    if (log.isDebugLoggable()) {
                        log.d("finishInstall(): Broadcasted intent = " + intent.toUri(0));
                        log.v("CallSendBroadcast", intent);
                    }
                    sendBroadcast(intent);
                    showDialog(MtsDialogActivity.ACTION_SHOW_DIALOG_FINISHED, servicePackMts);
                    setSuccessStatus(servicePackMts);
                } else {
                    changeFinishDialog(servicePackMts, InstallerUtil.configureHomeScreen(layout, servicePackMts, this), rs);
                }
            } else if (servicePackMts.getPackType().get().equals(ServicePack.PackType.CONTENTONLY.get())
                    || servicePackMts.isUpdateProcess() || layout == null) {

                // Reached for every pack without a parsed layout, since the condition above
                // includes layout == null; active pack info is saved only when the pack has
                // home-app info.
                if (HomeAppHelper.instance().packHasHomeAppInfo(servicePackMts.getId())) {
                    MtsServicePackParser.saveActivePackInfo(servicePackMts, this, true);
                }

                MtsServicePackParser.packIntoDB(servicePackMts, this, false);

                Intent intent = new Intent("com.evdaro.w.installer.ACTION_DISMISS_DIALOG");
                if (log.isDebugLoggable()) {
                    log.d("finishInstall(): Broadcasted intent = " + intent.toUri(0));
                    log.v("CallSendBroadcast", intent);
                }
                sendBroadcast(intent);

                showDialog(MtsDialogActivity.ACTION_SHOW_DIALOG_FINISHED, servicePackMts);

                setSuccessStatus(servicePackMts);
            }
        }

        // delete temp data when install ends
        try {
            // Waits SEND_BROADCAST_DELAY_MS before deleting the folder; an interrupt skips the
            // rest of the wait and still deletes it.
            Thread.sleep(SEND_BROADCAST_DELAY_MS);
            InstallerUtil.deleteTargetFolder(this, servicePackMts);
        } catch (InterruptedException e) {
            InstallerUtil.deleteTargetFolder(this, servicePackMts);
        }
    }

    /**
     * Blocks the calling thread for 2000 ms before broadcasting, so it is meant for the install
     * thread; an interrupted sleep is logged and the broadcast is sent at once.
     */
    private void sendBroadcastDelayed(final Intent intent) {
        log.d("sendBroadcastDelayed()");
        try {
            Thread.sleep(SEND_BROADCAST_DELAY_MS);
        } catch (InterruptedException e) {
            log.w("sendBroadcastDelayed() ", e);
        }

        log.d("sendBroadcastDelayed() after sleep.");
        log.v("CallSendBroadcast", intent);
        sendBroadcast(intent);
    }

    /**
     * Clears all three flags, then starts this service with a BUTTON_INTENT; that intent has no
     * pack extra, so onStartCommand finds the service idle and polls the next queued pack.
     * startService returns immediately, so the poll happens later on the main thread, after the
     * caller's monitor is released.
     */
    private void popNextIntentInQueue() {
        isInstallationRun = false;
        runningIntent = null;
        isNeedPopNextIntentInQueue = false;

        Intent intent = new Intent(this, MtsPackInstallerService.class);
        intent.putExtra("BUTTON_INTENT", "Yes");
        log.v("CallStartService", intent);
        MtsPackInstallerService.this.startService(intent);
    }

    /**
     * Offers defaults only for a CONTENTOVERLAY pack that produced a wallpaper or at least one
     * ringtone, notification or alarm URI; otherwise it dismisses the dialog, shows the finished
     * dialog and records success. setSuccessStatus is not called on the offer path here.
     */
    private void changeFinishDialog(ServicePackMts servicePackMts, File wallpaperUri, RingtoneSetting rs) {
        if (log.isDebugLoggable()) {
            log.d("changeFinishDialog(): ");
        }
        log.d("changeFinishDialog(): mDefaultWallpaper:" + wallpaperUri);
        if ((servicePackMts != null)
                && (ServicePack.PackType.CONTENTOVERLAY.get().equals(servicePackMts.getPackType().get()))
                && ((wallpaperUri != null) || (rs.mDefaultAlarm != null) || (rs.mDefaultNotification != null) || (rs.mDefaultRingtone != null))) {
            log.d("changeFinishDialog(): offerDefaults()");
            offerDefaults(wallpaperUri, rs, servicePackMts);
        } else {
            Intent intent = new Intent("com.evdaro.w.installer.ACTION_DISMISS_DIALOG");
            log.v("CallSendBroadcast", intent);
            sendBroadcast(intent);
            showDialog(MtsDialogActivity.ACTION_SHOW_DIALOG_FINISHED, servicePackMts);
            setSuccessStatus(servicePackMts);
        }
    }

    /**
     * Success handling has three parts: a default pack whose version differs notifies the setup
     * wizard and may close its dialog; a default pack is recorded as installed with its old
     * payload removed; and the notification is cancelled, the download marked INSTALLED and
     * cleared.
     */
    private void setSuccessStatus(ServicePackMts servicePackMts) {
        if (log.isInfoLoggable()) {
            log.i("setSuccessStatus() isDefaultPack:" + servicePackMts.isDefaultPack() + " wasSetUpWizardExecuted:" + Preferences.wasSetUpWizardExecuted());
        }

        if (null != servicePackMts) {
            if (servicePackMts.isDefaultPack() && !Preferences.isDefaultPackSameVersion()) {
                SetupWizardListener.broadcastInstallSuccess();

                // The setup-wizard dialog is closed here when the pack had no contents, or the
                // wizard ran and the setupWizardWithDialogs config item is not true.
                if (servicePackMts.getContentList().size() == 0
                        || (Preferences.wasSetUpWizardExecuted() && !ConfigItems.isTrue("setupWizardWithDialogs"))) {
                    SetupWizardListener.broadcastInstallDialogDismiss();
                    showDialog(MtsDialogActivity.ACTION_FINISH_DIALOG, null);
                }
                Preferences.setSetUpWizardExecuted(false);
            }

            // Recording the default pack, storing register info and removing older default
            // payloads happen for any default pack, version check aside.
            if (servicePackMts.isDefaultPack()) {
                log.v("setSuccessStatus() - setting default pack install to TRUE");
                MtsDefaultService.recordDefaultPackInstalled(MtsPackInstallerService.this, servicePackMts.getId());

                Util.storeRegisterInfo();
                Util.deleteOldDefaultPayload(servicePackMts.getVersion());

                // The home fragment refreshes its pack list only when an instance exists.
                if (MobileIdHomeFragment.getInstance() != null) {
                    MobileIdHomeFragment.getInstance().invalidatePackList();
                }
            }

            cancelNotification(servicePackMts);
            DownloadCPHelper.setUpdateAvaiable(servicePackMts.getId(), false);
            DownloadCPHelper.updateDownloadStatus(this, servicePackMts.getId(), "INSTALLED");

            DownloadCPHelper.clearDownloadsForPack(this, servicePackMts.getId());
        }
    }

    /**
     * Two routes depend on whether a layout error exists and the pack passes minimum validation.
     * With neither problem, the pack is still saved to the database and marked INSTALLED, and the
     * error dialog shows the first content error; otherwise the pack is unregistered. Both routes
     * start MtsDialogActivity with the error intent and clear the pack's downloads.
     */
    private void handleInstallError(ServicePackMts servicePackMts) {

        if (log.isDebugLoggable()) {
            log.d("handleInstallError(): packID = " + (servicePackMts == null ? "PACK IS NULL" : servicePackMts.getId()));
        }

        if (servicePackMts != null) {
            // A default pack whose version differs tells the setup wizard the install failed and
            // resets the wizard and default-pack flags.
            if (servicePackMts.isDefaultPack() && !Preferences.isDefaultPackSameVersion()) {
                SetupWizardListener.broadcastInstallFailed();
                Preferences.setSetUpWizardExecuted(false);
                Preferences.setDefaultPackInstalled(false);
            }

            cancelNotification(servicePackMts);
            int contentErrors = servicePackMts.getContentInstallErrorCount();

            if (log.isDebugLoggable()) {
                log.d("handleInstallError(): Pack install errors found = " + contentErrors);
            }

            Intent intent = new Intent("com.evdaro.w.installer.ACTION_FINISHED_INSTALL_WITH_ERRORS");
            intent.putExtra("com.evdaro.w.installer.PACK_ID", servicePackMts.getId());

            // The title is used only for a pack that passes validation; otherwise the generic
            // "Pack" name is shown.
            if (servicePackMts.passesMinimumValidation()) {
                intent.putExtra("com.evdaro.w.installer.PACK_NAME", servicePackMts.getTitle());
            } else {
                intent.putExtra("com.evdaro.w.installer.PACK_NAME", "Pack");
            }

            intent.putExtra("com.evdaro.w.installer.ERROR_COUNT", contentErrors);
            intent.putExtra(MtsDialogActivity.EXTRA_INTENT_SERVICE_PACK, servicePackMts);

            // Fire off an error intent to notify the user of failed file(s).
            Content errorContent = servicePackMts.getFirstLayoutError();

            // No layout error and a valid pack means the failures are content errors, so the pack
            // is kept as installed.
            if (errorContent == null && servicePackMts.passesMinimumValidation()) {
                DownloadCPHelper.setUpdateAvaiable(servicePackMts.getId(), false);
                DownloadCPHelper.updateDownloadStatus(this, servicePackMts.getId(), "INSTALLED");

                MtsServicePackParser.packIntoDB(servicePackMts, this, true);
                Intent dismiss = new Intent("com.evdaro.w.installer.ACTION_DISMISS_DIALOG");
                log.v("CallSendBroadcast", dismiss);
                sendBroadcast(dismiss);
                errorContent = servicePackMts.getFirstError();
                if (errorContent != null) {
                    intent.putExtra("com.evdaro.w.installer.ERROR_CODE", errorContent.getInstallReasonCode());
                    intent.putExtra("com.evdaro.w.installer.ERROR_REASON", errorContent.getInstallReason());
                    // A no-space error switches the dialog action to the no-space variant,
                    // releases the running state and drops every queued intent.
                    if (errorContent.getInstallReasonCode() == DataParameter.ErrorCode.PACK_INSTALL_APK_NO_SPACE) {
                        intent.setAction(MtsDialogActivity.ACTION_SHOW_DIALOG_FAIL_INSTALL_NO_SPACE);

                        // no space left: stop the running installation and drop queued ones
                        isInstallationRun = false;
                        runningIntent = null;
                        log.d("handleInstallError():  clear installation queue ");
                        while (!installTaskQueue.isEmpty()) {
                            installTaskQueue.poll();
                        }
                    }
                } else {
                    // No content error found: the dialog gets PACK_INSTALL_UNKNOWN and an empty
                    // reason.
                    intent.putExtra("com.evdaro.w.installer.ERROR_CODE", DataParameter.ErrorCode.PACK_INSTALL_UNKNOWN);
                    intent.putExtra("com.evdaro.w.installer.ERROR_REASON", "");
                }
                intent.setClass(MtsPackInstallerService.this, MtsDialogActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                log.v("CallStartActivity", intent);
                startActivity(intent);
            } else {
                Intent dismiss = new Intent("com.evdaro.w.installer.ACTION_DISMISS_DIALOG");
                log.v("CallSendBroadcast", dismiss);
                sendBroadcast(dismiss);

                if (errorContent != null) {
                    intent.putExtra("com.evdaro.w.installer.ERROR_CODE", errorContent.getInstallReasonCode());
                    intent.putExtra("com.evdaro.w.installer.ERROR_REASON", errorContent.getInstallReason());
                    InstallerUtil.unRegisterPack(servicePackMts.getId(), Util.getApplication());
                }

                // putExtra replaces an earlier value, so for an invalid pack the code 380
                // overrides any code taken from a layout error above.
                if (!servicePackMts.passesMinimumValidation()) {
                    intent.putExtra("com.evdaro.w.installer.ERROR_CODE", 380);
                    InstallerUtil.unRegisterPack(servicePackMts.getId(), Util.getApplication());
                }

                intent.setClass(MtsPackInstallerService.this, MtsDialogActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                log.v("CallStartActivity", intent);

                startActivity(intent);
            }

            // Sends a further dismiss when no error content was found, in either route.
            if (errorContent == null) {
                Intent dismiss = new Intent("com.evdaro.w.installer.ACTION_DISMISS_DIALOG");
                log.v("CallSendBroadcast", dismiss);
                sendBroadcast(dismiss);
            }
            // Clears the pack's downloads on both routes.
            DownloadCPHelper.clearDownloadsForPack(Util.getApplication(), servicePackMts.getId());
        }
    }

    /**
     * Install all apk files first because they could take an additional time to install.
     *
     * @param servicePackMts
     * @param itemsInstalled number of items already counted as installed
     * @return itemsInstalled
     */
    private float installApksFirst(Context context, ServicePackMts servicePackMts, float itemsInstalled) {
        // Uses the same denominator as installPack so both phases report consistent percentages.
        float totalItems = servicePackMts.getContentList().size();
        int percent;
        boolean isNeedInstall = false;

        // InstallObserver is shared by all apk's installations
        final InstallObserver installObserver = new InstallObserver(servicePackMts);

        for (Iterator<? extends Content> iter = servicePackMts.getContentList().iterator(); iter.hasNext(); ) {

            final Content c = iter.next();
            // Clears a previous attempt's error code before the abort check, so after an abort
            // only the contents reached have been reset.
            c.setInstallReasonCode(0);

            if (hasAbortedInstall()) {
                log.d("installApksFirst(): hasAbortedInstall");
                break;
            }

            if (log.isDebugLoggable()) {
                log.d("installApksFirst(): install app: " + c.getStoredPath());
            }

            // An already installed application is registered but not counted in itemsInstalled.
            if (c.getIsInstalled()) {
                if ("application".equalsIgnoreCase(c.getType())) {
                    InstallerUtil.registerApp(servicePackMts, c, context);
                    continue;
                }
            }

            // Only application contents with a non-empty stored path are counted and possibly
            // installed.
            if (c.getType().equalsIgnoreCase("application")
                    && c.getStoredPath() != null && c.getStoredPath().length() > 0) {


                itemsInstalled++;
                percent = (int) (itemsInstalled / totalItems * 100);
                String apkFileName = c.getStoredPath();
                if (apkFileName != null && apkFileName.length() > 0) {
                    try {
                        // NameNotFoundException marks the content as failed but still forces an
                        // install attempt.
                        isNeedInstall = InstallerUtil.isNeedInstall(c, servicePackMts, percent, context);
                        log.d("installPack()  isNeedInstall:" + isNeedInstall);
                    } catch (PackageManager.NameNotFoundException e) {
                        c.setInstallReasonCode(DataParameter.ErrorCode.PACK_INSTALL_APK);
                        isNeedInstall = true;
                    }
                }
                if (isNeedInstall) {
                    // mState and installApp are set while this thread holds the lock, and wait
                    // releases it; a callback on another thread must take the same lock to notify,
                    // so its notifyAll comes after this wait has begun.
                    synchronized (mLockObject) {
                        mState = c;
                        InstallerUtil.installApp(c, servicePackMts, installObserver, this);
                        try {
                            log.d("installApksFirst(): lock wait");
                            // Blocks until an install callback calls notifyAll or the thread is
                            // interrupted; the interrupt is logged and the loop continues.
                            mLockObject.wait();
                            log.d("installApksFirst(): lock notified, install continues");
                        } catch (InterruptedException ex) {
                            log.e("installApksFirst(): Something really bad happen while installing this app " + ex.toString());

                        }
                    }
                }
                log.d("installApksFirst(): content.getInstallReasonCode():" + c.getInstallReasonCode());

                // The app is registered unless its install recorded PACK_INSTALL_APK or
                // PACK_INSTALL_APK_NO_SPACE.
                if (c.getInstallReasonCode() != DataParameter.ErrorCode.PACK_INSTALL_APK
                        && c.getInstallReasonCode() != DataParameter.ErrorCode.PACK_INSTALL_APK_NO_SPACE) {
                    InstallerUtil.registerApp(servicePackMts, c, context);
                }
            }
        }

        // Returns the count of application contents handled here so installPack's progress carries
        // on from it.
        return itemsInstalled;
    }

    /**
     * The notification id comes from the pack id through DownloadServicebySDK; any exception is
     * caught and logged as no previous notification.
     */
    public static void cancelNotification(ServicePack servicePack) {
        try {
            final String ns = Context.NOTIFICATION_SERVICE;
            NotificationManager mNotificationManager = (NotificationManager) Util.getApplication().getSystemService(ns);
            int notificationId = DownloadServicebySDK.getNotificationId(servicePack.getId());
            mNotificationManager.cancel(notificationId);
        } catch (Exception e) {
            log.d("no previous notification");
        }
    }

    /********************************************************
     * Private Classes
     ********************************************************/
    private class InstallObserver extends AbstractCommonInstallObserver {

        /**
         * One observer is passed to InstallerUtil.installApp for every APK of the pack; when its
         * packageInstalled(String, int) is called, it writes the result onto the content held in
         * mState and wakes the install thread.
         */
        public InstallObserver(ServicePackMts pk) {
            super(pk);
        }

        /**
         * Writes the outer service's mState, the same field installApksFirst sets before each
         * install.
         */
        public void setState(final Object state) {
            mState = state;
        }

        /**
         * Insufficient storage maps to PACK_INSTALL_APK_NO_SPACE; every other non-success code
         * maps to PACK_INSTALL_APK, and success leaves the reason code as it was.
         */
        @Override
        public void packageInstalled(String packageName, int returnCode) {
            if (log.isDebugLoggable()) {
                log.d("packageInstalled(): returnCode:" + returnCode + " packageName:" + packageName);
            }
            switch (returnCode) {
                case InstallerUtil.PackageManagerValues.INSTALL_SUCCEEDED: // install succeeded
                    log.d("packageInstalled(): InstallObserver() package " + packageName + " installed successfully");
                    break;
                case InstallerUtil.PackageManagerValues.INSTALL_FAILED_INSUFFICIENT_STORAGE: // insufficient storage
                    log.e("packageInstalled(): INSTALL_FAILED_INSUFFICIENT_STORAGE for package:" + packageName);
                    if (mState instanceof Content) {
                        ((Content) mState).setInstallReasonCode(DataParameter.ErrorCode.PACK_INSTALL_APK_NO_SPACE);
                    }
                    break;
                case InstallerUtil.PackageManagerValues.INSTALL_FAILED_ALREADY_EXISTS: // already exists
                    log.e("packageInstalled(): INSTALL_FAILED_ALREADY_EXISTS for package:" + packageName);
                    if (mState instanceof Content) {
                        ((Content) mState).setInstallReasonCode(DataParameter.ErrorCode.PACK_INSTALL_APK);
                    }
                    break;
                case InstallerUtil.PackageManagerValues.INSTALL_FAILED_INVALID_URI: // invalid uri
                    log.e("packageInstalled(): Invalid uri for package:" + packageName);
                    if (mState instanceof Content) {
                        ((Content) mState).setInstallReasonCode(DataParameter.ErrorCode.PACK_INSTALL_APK);
                    }
                    break;
                default:
                    log.e("packageInstalled(): Installation failed (" + returnCode + ") for pkg=" + packageName);
                    if (mState instanceof Content) {
                        ((Content) mState).setInstallReasonCode(DataParameter.ErrorCode.PACK_INSTALL_APK);
                    }
                    break;
            }
            // Stores the raw return code as text, success included.
            if (mState instanceof Content) {
                ((Content) mState).setInstallReason(String.valueOf(returnCode));
            }

            if (log.isDebugLoggable()) {
                log.d("packageInstalled(): Ready to notify lock.");
            }
            // The superclass is called before the waiting thread is woken.
            super.packageInstalled(packageName, returnCode);
            // notifyAll requires holding the monitor, so the lock is taken just for the wake-up.
            synchronized (mLockObject) {
                mLockObject.notifyAll();
            }
        }

    }

    /**
     * Synchronized on the service instance, pairing with hasAbortedInstall so the install thread
     * sees a flag set from the main thread.
     */
    final synchronized void setAbortedInstall(final boolean abort) {
        this.mAbortInstall = abort;
    }

    /**
     * Both status updates use ACTION_UPDATE_STATUS and differ only in the extra they carry.
     */
    private void updateStatus(String status) {
        Intent intent = new Intent("com.evdaro.w.installer.ACTION_UPDATE_STATUS");
        intent.putExtra("com.evdaro.w.installer.EXTRA_STATUS", status);
        log.v("CallSendBroadcast", intent);
        sendBroadcast(intent);
    }

    private void updateVersion(String version) {
        Intent intent = new Intent("com.evdaro.w.installer.ACTION_UPDATE_STATUS");
        intent.putExtra("com.evdaro.w.installer.EXTRA_VERSION", version);
        log.v("CallSendBroadcast", intent);
        sendBroadcast(intent);
    }

    /**
     * Starts MtsDialogActivity with the wallpaper file and the three ringtone URIs; fields left
     * null in the RingtoneSetting are passed as null extras.
     */
    private void offerDefaults(File wall, RingtoneSetting ringtone, ServicePackMts servicePackMts) {
        Intent intent = new Intent();
        intent.setAction("com.evdaro.w.installer.ACTION_OFFER_DEFAULTS");
        intent.setClass(MtsPackInstallerService.this, MtsDialogActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra(MtsDialogActivity.EXTRA_INTENT_SERVICE_PACK, servicePackMts);
        intent.putExtra("com.evdaro.w.installer.EXTRA_WALLPAPER_URI", wall);
        intent.putExtra("com.evdaro.w.installer.EXTRA_RINGTONE_URI", ringtone.mDefaultRingtone);
        intent.putExtra("com.evdaro.w.installer.EXTRA_NOTIFICATION_URI", ringtone.mDefaultNotification);
        intent.putExtra("com.evdaro.w.installer.EXTRA_ALARM_URI", ringtone.mDefaultAlarm);
        log.v("CallStartActivity", intent);
        startActivity(intent);
    }

    private synchronized boolean hasAbortedInstall() {
        return mAbortInstall;
    }

    /**
     * Posts to the main looper so the activity start and alarm scheduling run on the main thread
     * whatever thread calls this; it returns before the activity starts. Every action except
     * ACTION_SHOW_DIALOG_FINISHED and ACTION_FINISH_DIALOG re-arms the watchdog, for example the
     * installing dialog does.
     */
    private void showDialog(final String action, final ServicePackMts servicePackMts) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Intent intent = new Intent();
                intent.setAction(action);
                intent.setClass(MtsPackInstallerService.this, MtsDialogActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.putExtra(MtsDialogActivity.EXTRA_INTENT_SERVICE_PACK, servicePackMts);
                // Tells the dialog whether the setup wizard flow is active.
                intent.putExtra("com.evdaro.w.installer.SETUP_WIZARD_FLOW", Preferences.wasSetUpWizardExecuted());
                log.v("CallStartActivity", intent);
                startActivity(intent);

                if ((!action.equals(MtsDialogActivity.ACTION_SHOW_DIALOG_FINISHED)) && (!action.equals(MtsDialogActivity.ACTION_FINISH_DIALOG))) {
                    setWatchdogAlarm();
                }
            }
        });
        log.d("new Handler().post() called.");
    }

    /**
     * Returns the live static queue itself.
     */
    public static BlockingQueue<Object> getInstallTaskQueue() {
        return installTaskQueue;
    }

    /**
     * These static accessors read and write the shared flags without taking the class monitor.
     */
    public static boolean isInstallationRun() {
        return isInstallationRun;
    }

    public static void setInstallationRun(boolean isInstallationRun) {
        MtsPackInstallerService.isInstallationRun = isInstallationRun;
    }

    public static Intent getRunningIntent() {
        return runningIntent;
    }

    public static void setRunningIntent(Intent runningIntent) {
        MtsPackInstallerService.runningIntent = runningIntent;
    }


    /**
     * Handles the install-status intent on the main thread. A missing status defaults to
     * STATUS_FAILURE and so counts as a failure; storage failure maps to PACK_INSTALL_APK_NO_SPACE
     * and any other non-success status, STATUS_PENDING_USER_ACTION included, to PACK_INSTALL_APK.
     * The reason string is stored and the install thread is woken.
     */
    private void packageInstalled(Intent intent) {
        int sessionId = intent.getIntExtra(PackageInstaller.EXTRA_SESSION_ID, 0);
        int status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE);
        final String packageName = intent.getStringExtra(PackageInstaller.EXTRA_PACKAGE_NAME);

        log.d("packageInstalled() sessionID:" + sessionId + " packageName:" + packageName + " status:" + status);

        String message = intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE);
        log.d("packageInstalled() message:" + message);

        switch (status) {
            case PackageInstaller.STATUS_SUCCESS:
                log.d("packageInstalled() package " + packageName + " installed successfully");
                break;
            case PackageInstaller.STATUS_FAILURE_STORAGE:
                log.e("packageInstalled()STATUS_FAILURE_STORAGE for package:" + packageName);
                if (mState instanceof Content) {
                    ((Content) mState).setInstallReasonCode(DataParameter.ErrorCode.PACK_INSTALL_APK_NO_SPACE);
                }
                break;
            default:
                log.e("packageInstalled()Installation failed (" + status + ") for pkg=" + packageName);
                if (mState instanceof Content) {
                    ((Content) mState).setInstallReasonCode(DataParameter.ErrorCode.PACK_INSTALL_APK);
                }
                break;
        }
        // The short reason code replaces the numeric status as the content's install reason.
        String reason = convertPackageInstallerStatusToInstallReason(status);
        log.d("packageInstalled() reason:" + reason);
        if (mState instanceof Content) {
            ((Content) mState).setInstallReason(reason);
        }

        if (log.isDebugLoggable()) {
            log.d("packageInstalled()Ready to notify lock.");
        }

        synchronized (mLockObject) {
            mLockObject.notifyAll();
        }


    }

    /**
     * Maps a PackageInstaller status to a reason string: success keeps its numeric value as text,
     * known failures map to their short codes (storage gives "P6"), and STATUS_FAILURE or any
     * unlisted status gives "P1".
     */
    private String convertPackageInstallerStatusToInstallReason(int status) {
        String reasonString = null;

        switch (status) {
            case PackageInstaller.STATUS_PENDING_USER_ACTION:
                reasonString = PACKAGE_INSTALLER_STATUS_PENDING_USER_ACTION;
                break;
            case PackageInstaller.STATUS_SUCCESS:
                reasonString = String.valueOf(status);
                break;
            case PackageInstaller.STATUS_FAILURE_BLOCKED:
                reasonString = PACKAGE_INSTALLER_STATUS_FAILURE_BLOCKED;
                break;
            case PackageInstaller.STATUS_FAILURE_ABORTED:
                reasonString = PACKAGE_INSTALLER_STATUS_FAILURE_ABORTED;
                break;
            case PackageInstaller.STATUS_FAILURE_INVALID:
                reasonString = PACKAGE_INSTALLER_STATUS_FAILURE_INVALID;
                break;
            case PackageInstaller.STATUS_FAILURE_CONFLICT:
                reasonString = PACKAGE_INSTALLER_STATUS_FAILURE_CONFLICT;
                break;
            case PackageInstaller.STATUS_FAILURE_STORAGE:
                reasonString = PACKAGE_INSTALLER_STATUS_FAILURE_STORAGE;
                break;
            case PackageInstaller.STATUS_FAILURE_INCOMPATIBLE:
                reasonString = PACKAGE_INSTALLER_STATUS_FAILURE_INCOMPATIBLE;
                break;
            case PackageInstaller.STATUS_FAILURE:
            default:
                reasonString = PACKAGE_INSTALLER_STATUS_FAILURE;
                break;
        }
        return reasonString;
    }

    /**
     * Static so one callback is shared by all service instances; onDestroy unregisters it and
     * resets it to null.
     */
    private static PackageInstaller.SessionCallback mSessionCallback = null;

    /**
     * Registers the callback only when none is registered; its methods only log session events and
     * do not touch installation state.
     */
    private void registerCallback(PackageInstaller packageInstaller) {
        if (mSessionCallback == null) {
            mSessionCallback = new PackageInstaller.SessionCallback() {
                final String sessionCallbackName = "PackageInstaller.SessionCallback";

                @Override
                public void onCreated(int sessionId) {
                    final String name = sessionCallbackName;
                    final String method = "onCreated";

                    log.d(name + "#" + method + "(" + sessionId + ")");
                }

                @Override
                public void onBadgingChanged(int sessionId) {
                    final String name = sessionCallbackName;
                    final String method = "onBadgingChanged";

                    log.d(name + "#" + method + "(" + sessionId + ")");
                }

                @Override
                public void onActiveChanged(int sessionId, boolean active) {
                    final String name = sessionCallbackName;
                    final String method = "onActiveChanged";

                    log.d(name + "#" + method + "(" + sessionId + ", " + active + ")");
                }

                @Override
                public void onProgressChanged(int sessionId, float progress) {
                    final String name = sessionCallbackName;
                    final String method = "onProgressChanged";

                    // Progress arrives as a fraction and is logged as a whole percent; for example
                    // 0.456 is logged as 45.
                    log.d(name + "#" + method + "(" + sessionId + ", " + (int) (progress * 100) + ")");
                }

                @Override
                public void onFinished(int sessionId, boolean success) {
                    final String name = sessionCallbackName;
                    final String method = "onFinished";

                    log.d(name + "#" + method + "(" + sessionId + ", " + success + ")");
                }
            };

            packageInstaller.registerSessionCallback(mSessionCallback);
        }
    }
}
