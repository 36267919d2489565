/*
 * Downloads and installs a service pack in an Android started service, mostly by reacting to
 * status messages from other services. A start with the sideload action installs the pack carried
 * in the intent. Any other start asks MtsPayloadService for the default payload, handing over
 * mClientMessenger so that replies arrive in IncomingHandler. A payload-complete message starts
 * DownloadServicebySDK with the same messenger. Progress messages start a Timer that repeatedly
 * broadcasts the shared percentage, and completion or error messages cancel it, broadcast the
 * outcome, update preference flags and usually stop the service.
 */
package jp.norvemex.mobileid.installer.mts;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;

import java.util.Timer;
import java.util.TimerTask;

import jp.norvemex.mobileid.a.Logger;
import jp.norvemex.mobileid.installer.interfaces.DataParameter;
import jp.norvemex.mobileid.installer.pack.model.ServicePackMts;
import jp.norvemex.mobileid.installer.receiver.ConnectivityChangeReceiver;
import jp.norvemex.mobileid.installer.receiver.SetupWizardListener;
import jp.norvemex.mobileid.installer.service.DownloadServicebySDK;
import jp.norvemex.mobileid.installer.service.ServiceUninstaller;
import jp.norvemex.mobileid.installer.util.ConfigItems;
import jp.norvemex.mobileid.installer.util.DownloadCPHelper;
import jp.norvemex.mobileid.installer.util.Preferences;
import jp.norvemex.mobileid.installer.util.Util;
import jp.norvemex.mobileid.jv.hubble.tasks.reportstatus.ReportStatusHelper;

public class MtsDefaultService extends Service {

    public static final String ACTION_UPDATE_PACK = "action.update.pack";
    public static final String ACTION_UPDATE_PACK_FROM_SIDELOAD = "action.update.pack.from.sideload";
    /**
     * Read into isDownloadOnly by onStartCommand; when true, a completed download is installed
     * only if the param-update preference flag is also set.
     */
    public static final String EXTRA_DOWNLOAD_ONLY = "extra.download.only";

    static Logger log = Logger.getLogger(MtsDefaultService.class);
    /**
     * Given to MtsPayloadService and DownloadServicebySDK so their replies are handled by
     * IncomingHandler; the Handler is bound to the looper of the thread that creates the service.
     */
    final Messenger mClientMessenger = new Messenger(new IncomingHandler());
    /**
     * Overwritten by every start with a non-null intent, so a later start changes how an earlier
     * download's completion is handled.
     */
    boolean isDownloadOnly = false;

    class IncomingHandler extends Handler
    {
        /**
         * Created on the first progress message and cancelled by completion and error messages.
         */
        Timer timer = null;
        @Override
        public void handleMessage(Message msg) {
            if (log.isDebugLoggable()) log.d("handleMessage(): what: " + msg.what);
            // Every message is expected to carry the pack under the key "sp"; the download-error,
            // progress, completion and payload-complete cases dereference it.
            ServicePackMts sp = (ServicePackMts) msg.getData().getSerializable("sp");

            switch (msg.what)
            {
                // Most error cases follow the same order: stop progress broadcasts, optionally
                // show a dialog, broadcast the failure, clear the setup-wizard and param-update
                // flags, then stop the service.
                case MtsDownloadActivity.WHAT_MESSAGE_ERROR_DUPLICATE_REGISTRATION:
                    if (timer != null) {
                        timer.cancel();
                    }
                    // A dialog appears when the "setupWizardWithDialogs" config item is true or
                    // the setup wizard has not run; with the item false and the wizard already
                    // run, only the broadcast is sent.
                    if(ConfigItems.isTrue("setupWizardWithDialogs") || !Preferences.wasSetUpWizardExecuted()) {
                        showDialog(MtsDialogActivity.ACTION_SHOW_DIALOG_DUPLICATE_REGISTRATION, sp, DataParameter.ErrorCode.DUPLICATE_REGISTRATION);
                    }
                    // Duplicate registration, missing permission and missing provisioning
                    // broadcast "Fatal"; checksum, network, server and download errors use the
                    // no-argument form.
                    SetupWizardListener.broadcastDownloadFailed("Fatal");
                    Preferences.setSetUpWizardExecuted(false);
                    Preferences.setParamUpdateExecuted(false);
                    stopSelf();
                    break;

                case MtsDownloadActivity.WHAT_MESSAGE_ERROR_PAYLOAD_REQUIRE_PERMISSION:
                    if (timer != null) {
                        timer.cancel();
                    }
                    if(ConfigItems.isTrue("setupWizardWithDialogs") || !Preferences.wasSetUpWizardExecuted()) {
                        showDialog(MtsDialogActivity.ACTION_SHOW_DIALOG_PREPARING, sp, DataParameter.ErrorCode.DOWNLOAD_ERROR_REQUIRE_PERMISSION);
                    }
                    SetupWizardListener.broadcastDownloadFailed("Fatal");
                    Preferences.setSetUpWizardExecuted(false);
                    Preferences.setParamUpdateExecuted(false);
                    stopSelf();
                    break;

                case MtsDownloadActivity.WHAT_MESSAGE_ERROR_CHECKSUM_FAILED:
                    if (timer != null) {
                        timer.cancel();
                    }
                    if(ConfigItems.isTrue("setupWizardWithDialogs") || !Preferences.wasSetUpWizardExecuted()) {
                        showDialog(MtsDialogActivity.ACTION_SHOW_DIALOG_PREPARING, sp, DataParameter.ErrorCode.CANNOT_CONNECT_TO_SERVER);
                    }
                    SetupWizardListener.broadcastDownloadFailed();
                    Preferences.setSetUpWizardExecuted(false);
                    Preferences.setParamUpdateExecuted(false);
                    stopSelf();
                    break;

                // Unlike the other errors, this keeps both preference flags and enables the
                // connectivity receiver before broadcasting "Retry"; recordDefaultPackInstalled
                // disables that receiver again.
                case MtsDownloadActivity.WHAT_MESSAGE_ERROR_REGISTER_REJECT:
                    if (timer != null) {
                        timer.cancel();
                    }
                    if(ConfigItems.isTrue("setupWizardWithDialogs") || !Preferences.wasSetUpWizardExecuted()) {
                        showDialog(MtsDialogActivity.ACTION_SHOW_DIALOG_PREPARING, sp, DataParameter.ErrorCode.FAIL_REGISTER);
                    }
                    ConnectivityChangeReceiver.enable(Util.getApplication());
                    SetupWizardListener.broadcastDownloadFailed("Retry");
                    stopSelf();
                    break;

                case MtsDownloadActivity.WHAT_MESSAGE_ERROR_NO_PROVISION:
                    if (timer != null) {
                        timer.cancel();
                    }
                    if(ConfigItems.isTrue("setupWizardWithDialogs") || !Preferences.wasSetUpWizardExecuted()) {
                        showDialog(MtsDialogActivity.ACTION_SHOW_DIALOG_PROVISIONING, sp, DataParameter.ErrorCode.DEVICE_NOT_PROVISIONED);
                    }
                    SetupWizardListener.broadcastDownloadFailed("Fatal");
                    Preferences.setSetUpWizardExecuted(false);
                    Preferences.setParamUpdateExecuted(false);
                    stopSelf();
                    break;

                // These three share one dialog; msg.what is passed as the error reason so the
                // dialog can tell them apart.
                case MtsDownloadActivity.WHAT_MESSAGE_ERROR_PAYLOAD_PREPARE:
                case MtsDownloadActivity.WHAT_MESSAGE_ERROR_PAYLOAD:
                case MtsDownloadActivity.WHAT_MESSAGE_ERROR_NO_NETWORK:
                    if (timer != null) {
                        timer.cancel();
                    }
                    if(ConfigItems.isTrue("setupWizardWithDialogs") || !Preferences.wasSetUpWizardExecuted()) {
                        showDialog(MtsDialogActivity.ACTION_SHOW_DIALOG_FAIL_NETWORK, sp, DataParameter.ErrorCode.CANNOT_CONNECT_TO_SERVER, msg.what);
                    }
                    SetupWizardListener.broadcastDownloadFailed();
                    Preferences.setSetUpWizardExecuted(false);
                    Preferences.setParamUpdateExecuted(false);
                    stopSelf();
                    break;

                case MtsDownloadActivity.WHAT_MESSAGE_ERROR_SERVER:
                    if (timer != null) {
                        timer.cancel();
                    }
                    if(ConfigItems.isTrue("setupWizardWithDialogs") || !Preferences.wasSetUpWizardExecuted()) {
                        // Passes msg.arg1 as the reason instead; an arg1 of 0 leaves the reason
                        // extra out, because showDialog skips zero.
                        showDialog(MtsDialogActivity.ACTION_SHOW_DIALOG_SERVER_ERROR, sp, DataParameter.ErrorCode.CANNOT_CONNECT_TO_SERVER, msg.arg1);
                    }
                    SetupWizardListener.broadcastDownloadFailed();
                    Preferences.setSetUpWizardExecuted(false);
                    Preferences.setParamUpdateExecuted(false);
                    stopSelf();
                    break;

                case MtsDownloadActivity.WHAT_MESSAGE_ERROR_DOWNLOAD:
                    {
                        // Records the failure in the pack's status report first, when a reporter
                        // exists for that pack id, then falls into the same handling as the other
                        // service error.
                        ReportStatusHelper instance = ReportStatusHelper.getInstance(sp.getPackId());
                        if (instance != null) {
                            instance.setErrorOccurredDuringDownload();
                            instance.logReportStatuses(sp, Boolean.valueOf(false));
                        }
                    }
                    // falls through to the contents download error handling

                case MtsDownloadActivity.WHAT_MESSAGE_ERROR_HUBBLE_SERVICE:
                    if (timer != null) {
                        timer.cancel();
                    }
                    if(ConfigItems.isTrue("setupWizardWithDialogs") || !Preferences.wasSetUpWizardExecuted()) {
                        showDialog(MtsDialogActivity.ACTION_SHOW_DIALOG_CONTENTS_DOWNLOAD_ERROR, sp
                                , DataParameter.ErrorCode.CANNOT_CONNECT_TO_SERVER, msg.what);
                    }
                    SetupWizardListener.broadcastDownloadFailed();
                    Preferences.setSetUpWizardExecuted(false);
                    Preferences.setParamUpdateExecuted(false);
                    stopSelf();
                    break;

                case MtsDownloadActivity.WHAT_MESSAGE_DOWNLOAD_PROGRESS:
                    // Written on the handler thread and read by the Timer thread.
                    percentage = sp.downloadPercent;
                    sp.getVersion();

                    // Only the first progress message creates the timer, which broadcasts at once
                    // (delay 0) and then every "statusBroadcastInterval" milliseconds; later
                    // messages only update percentage, so each tick sends the latest value.
                    if (timer == null) {
                        timer = new Timer();
                        timer.scheduleAtFixedRate(new TimerTask() {
                            @Override
                            public void run() {
                                SetupWizardListener.broadcastDownloading(percentage);
                            }
                        }, 0, ConfigItems.getValueAsInt("statusBroadcastInterval"));
                    }
                    break;

                case MtsDownloadActivity.WHAT_MESSAGE_DOWNLOAD_COMPLETE:
                    if (timer != null) {
                        timer.cancel();
                    }
                    // Cleared first so the flag reflects only this completion.
                    Preferences.setDefaultPackSameVersion(false);
                    // If the downloaded pack has the same version and pack id as the recorded
                    // default pack, it is marked as the same version and "no action" is broadcast.
                    // For example, a recorded version and id of V and P, with a downloaded pack of
                    // V and P, take this branch.
                    if (DownloadCPHelper.getDefaultPackVersion() != null &&
                            DownloadCPHelper.getDefaultPackVersion().equals(sp.getVersion()) &&
                            DownloadCPHelper.getDefaultPackId().equals(sp.getPackId())) {
                        Preferences.setDefaultPackSameVersion(true);
                        SetupWizardListener.broadcastNoAction();

                    } else if (Long.valueOf(sp.getPackId()) == DataParameter.DEFAULT_PACK_ID) {
                        SetupWizardListener.broadcastNoAction();
                    } else {
                        SetupWizardListener.broadcastDownloadSuccess();
                    }
                    // Installs unless this was a download-only start with no param update pending;
                    // only the install path calls stopSelf in this case.
                    if(Preferences.wasParamUpdateExecuted() || !isDownloadOnly){
                        installServicePack(sp);
                        Preferences.setParamUpdateExecuted(false);
                    }

                    Preferences.setSetUpWizardExecuted(false);

                    if (log.isDebugLoggable()) {
                        log.d("IncomingHandler() saveDownloadedPack: (wait for install from setup wizard) " + sp.toString());
                    }
                    break;

                // The payload is ready, so the pack download itself is started.
                case MtsDownloadActivity.WHAT_MESSAGE_PAYLOAD_COMPLETE:
                    downloadDefaultPack(sp);
                    break;

                default:
                    break;
            }
        }
    }

    /**
     * Static and volatile, so the Timer thread sees the latest value written by the handler.
     */
    static volatile int percentage = 0;
    /**
     * Runs on the worker thread started by onStartCommand and installs the pack passed in the
     * intent.
     */
    final void updateFromSideLoad(Intent intent)
    {
        ServicePackMts sp = (ServicePackMts)intent.getSerializableExtra("sp");
        installServicePack(sp);
    }

    private void downloadDefaultPack(ServicePackMts sp){
        {
            // Compares the recorded default pack id with sp.getId(); when one is recorded and it
            // differs, the old pack is uninstalled first.
            String old = DownloadCPHelper.getDefaultPackId();
            String newly = sp.getId();
            if (old != null && !old.equals(newly)) {
                Intent i = ServiceUninstaller.buildUninstallIntent(this, true, old, null, null, null, null, null, false);
                log.v("CallStartService", i);
                // startService returns without waiting, so the uninstall and the download below
                // run independently.
                startService(i);
            }
        }
        Intent contentIntent = new Intent();
        contentIntent.setClass(MtsDefaultService.this, DownloadServicebySDK.class);
        contentIntent.putExtra("extra.Pack.mts", sp);
        // The download service reports progress, errors and completion back through this
        // messenger.
        contentIntent.putExtra("extra.Client.Messenger", mClientMessenger);
        log.v("CallStartService", contentIntent);
        startService(contentIntent);

    }
    /**
     * Starts MtsPackInstallerService only for default packs, and stops this service in either
     * case.
     */
    private void installServicePack(ServicePackMts sp){

        log.d("installServicePack() isDefaultPack:" + sp.isDefaultPack());

        Intent i = new Intent();
        i.putExtra("MtsPackInstallerService.Extra.service.pack", sp);
        i.setClass(this, MtsPackInstallerService.class);
        if(sp.isDefaultPack()) {
            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            log.v("CallStartService", i);
            startService(i);
        }
        stopSelf();
    }

    /**
     * onStartCommand installs the pack only for ACTION_UPDATE_PACK_FROM_SIDELOAD. With any other
     * action, the service asks for the default payload instead.
     */
    public static void startMyService(ServicePackMts sp, String action) {
        // Uses the application context, so callers need no Context; no download-only extra is set,
        // so isDownloadOnly becomes false.
        Intent intent = new Intent(action);
        intent.setClass(Util.getApplication(), MtsDefaultService.class);
        intent.putExtra("sp", sp);
        if (log.isDebugLoggable()) {
            log.d("startMyService(): Starting MtsDefaultService for action = " + action);
        }
        log.v("CallStartService", intent);
        Util.getApplication().startService(intent);
    }

    /**
     * Shows a View on top of current screen using an {@link Activity}
     * @param action dialog action to follow
     * @param sp service pack to display info from
     * @param errorCode the unique error code
     */
    private void showDialog(String action, ServicePackMts sp, int errorCode) {
        // A reason of 0 means the dialog gets no reason extra.
        showDialog(action, sp, errorCode, 0);
    }

    private void showDialog(String action, ServicePackMts sp, int errorCode, int errorReason) {
        Intent i = new Intent();
        i.setAction(action);
        i.setClass(this, MtsDialogActivity.class);
        // Started from a service, so the activity needs its own task
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);

        i.putExtra(MtsDialogActivity.EXTRA_INTENT_SERVICE_PACK, sp);
        i.putExtra(MtsDialogActivity.EXTRA_DIALOG_ERROR_CODE, errorCode);
        // Callers reset the setup-wizard flag only after showDialog, so the dialog receives the
        // value it had before the reset.
        i.putExtra("com.evdaro.w.installer.SETUP_WIZARD_FLOW", Preferences.wasSetUpWizardExecuted());

        if (errorReason != 0) {
            i.putExtra(MtsDialogActivity.EXTRA_DIALOG_ERROR_REASON, errorReason);
        }
        log.v("CallStartActivity", i);
        startActivity(i);
    }


    @Override
    public IBinder onBind(Intent arg0) {

        // Not bindable; clients communicate only through the Messenger passed in start intents.
        return null;
    }

    @Override
    public void onCreate() {
        log.d("onCreate() ");
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {
        log.d("onStartCommand() ");

        // A null intent carries no action or pack, so the service just stops.
        if (intent == null)
        {
            stopSelf();
            return START_STICKY;
        }

        // Set before the worker thread starts, so later completion messages see this start's
        // value.
        isDownloadOnly = intent.getBooleanExtra(EXTRA_DOWNLOAD_ONLY, false);

        // Handle the request off the main thread
        Thread thread = new Thread(new Runnable() {
            // onStartCommand runs on the main thread, so the request is handled on a new thread.
            public void run() {
                // The sideload action installs the given pack. Any other start asks for the default
                // payload; downloads are then driven by messages to IncomingHandler.
                if(ACTION_UPDATE_PACK_FROM_SIDELOAD.equals(intent.getAction())) {
                    updateFromSideLoad(intent);
                } else {
                    Intent payloadIntent = new Intent(MtsPayloadService.ACTION_DEFAULT_PACK);
                    payloadIntent.setClass(MtsDefaultService.this, MtsPayloadService.class);
                    payloadIntent.putExtra(MtsPayloadService.EXTRA_CLIENT_MESSENGER, mClientMessenger);
                    log.v("CallStartService", payloadIntent);
                    startService(payloadIntent);
                }
            }
        });
        thread.start();

        // The service is not restarted with its intent if the process is killed.
        return START_NOT_STICKY;
    }

    /**
     * Marks the default pack as installed and its next status as "INSTALLING", then disables the
     * connectivity receiver that a registration rejection enables for retries.
     */
    public static void recordDefaultPackInstalled(Context context, String version) {
        log.d("recordDefaultPackInstalled(): packId = " + version);
        // Set default pack installation
        Preferences.setDefaultPackInstalled(true);
        DownloadCPHelper.setDefaultPackNextStatus(context,version, "INSTALLING");
        // remove pending setup wizard retry from connectivity receiver
        ConnectivityChangeReceiver.disable(context);
    }

}
