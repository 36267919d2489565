/*
 * Runs the pack download flow for one ServicePackMts and reports each step through dialogs. A
 * launch intent either opens the terms screen, whose result may send the user on to an app
 * permission screen, or skips straight to prepareMtsDownload. prepareMtsDownload shows a progress
 * dialog and starts MtsPayloadService. The services are handed mClientMessenger, and the Message
 * codes sent to it are handled by IncomingHandler, which swaps dialogs, starts the download or
 * install service, or logs a failure report. When an error dialog cannot be shown, the message is
 * handed to a relaunched instance of this activity through retryHandleMessage and handleNewIntent.
 */
package jp.norvemex.mobileid.installer.mts;

import android.app.Activity;
import android.app.Fragment;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import java.util.List;
import java.util.Set;

import jp.norvemex.mobileid.a.Logger;
import jp.norvemex.mobileid.installer.ChameleonActivity;
import jp.norvemex.mobileid.installer.R;
import jp.norvemex.mobileid.installer.TermsAndConditions;
import jp.norvemex.mobileid.installer.interfaces.DataParameter;
import jp.norvemex.mobileid.installer.pack.model.MtsPackListGson;
import jp.norvemex.mobileid.installer.pack.model.ServicePack;
import jp.norvemex.mobileid.installer.pack.model.ServicePackMts;
import jp.norvemex.mobileid.installer.receiver.ConnectivityChangeReceiver;
import jp.norvemex.mobileid.installer.service.DownloadServicebySDK;
import jp.norvemex.mobileid.installer.service.ReportStatusConsumerService;
import jp.norvemex.mobileid.installer.util.ConfigItems;
import jp.norvemex.mobileid.installer.util.DownloadCPHelper;
import jp.norvemex.mobileid.installer.util.Util;
import jp.norvemex.mobileid.installer.widget.AlertDialogFragment;
import jp.norvemex.mobileid.installer.widget.AlertDialogFragment.IAlertDialogFragment;
import jp.norvemex.mobileid.installer.widget.DialogDownloadPack;
import jp.norvemex.mobileid.installer.widget.DialogInstallErrorNoSpace;
import jp.norvemex.mobileid.installer.widget.DialogNoNetwork;
import jp.norvemex.mobileid.installer.widget.DialogProgressDownloadPack;
import jp.norvemex.mobileid.installer.widget.DialogUseWiFi;
import jp.norvemex.mobileid.jv.hubble.tasks.reportstatus.ReportStatusHelper;

/**
 * changeDialog, used throughout, comes from ChameleonActivity; its boolean result is treated as
 * whether the dialog was shown, and only the WHAT_MESSAGE_ERROR_DOWNLOAD case acts on it.
 */
public class MtsDownloadActivity extends ChameleonActivity {

    /**
     * Compared against resultCode, not requestCode, in onActivityResult, so a child returning it
     * from either request opens MtsAppPermissionActivity next.
     */
    public static final int RESULT_SHOW_APP_PERMISSION = 0x7D;

    /**
     * Key for the pack passed to and returned from the terms and permission screens; launch and
     * retry intents carry the pack under "sp" instead.
     */
    public static final String EXTRA_TC_SERVICE_PACK = "extra.tc.ServicePack";

    /**
     * When true on the launch intent, handleNewIntent goes straight to prepareMtsDownload without
     * the terms screen.
     */
    public static final String EXTRA_SKIP_TC = "extra.skip.tc";

    /**
     * Carries the Message what code on a retry intent; handleNewIntent reads it with a default of
     * 0.
     */
    public static final String EXTRA_WHAT_MESSAGE = "extra.what.message";

    /**
     * Marks an intent built by retryHandleMessage; onNewIntent ignores any new intent without it.
     */
    public static final String EXTRA_CREATE_RETRY = "extra.create.retry";

    /**
     * Category carried on every intent in the flow so the update state survives each screen;
     * prepareMtsDownload also turns it into a boolean extra for the payload service.
     */
    public static final String CATEGORY_UPDATE_PROCESS = "category.update.process";

    /**
     * Both request codes lead to prepareMtsDownload when the child returns RESULT_OK.
     */
    private static final int REQUEST_SHOW_TERMS_AND_CONDITIONS = 0xDF;

    private static final int REQUEST_SHOW_APP_PERMISSION = 0xE1;

    private static final String TAG_DIALOG = "dialog";

    /**
     * Message codes exchanged through the client messenger: non-negative values are steps of the
     * flow, negative values are errors or a pause. Codes with no case in IncomingHandler fall
     * through its switch and only reach the finally block, where the report flag is still false.
     */
    public static final int WHAT_MESSAGE_DOWNLOAD_COMPLETE = 2;

    public static final int WHAT_MESSAGE_RETRY_DOWNLOAD = 5;

    public static final int WHAT_MESSAGE_RETRY_TAndC = 8;

    public static final int WHAT_MESSAGE_ERROR_DOWNLOAD = -2;

    public static final int WHAT_MESSAGE_ERROR_CHECKSUM_FAILED = -13;

    public static final int WHAT_MESSAGE_ERROR_PAYLOAD = -7;

    public static final int WHAT_MESSAGE_ERROR_NO_SPACE = -4;

    public static final int WHAT_MESSAGE_ERROR_SERVER = -5;

    public static final int WHAT_MESSAGE_ERROR_NO_NETWORK = -6;

    public static final int WHAT_MESSAGE_ERROR_PAYLOAD_PREPARE = -8;

    public static final int WHAT_MESSAGE_ERROR_DUPLICATE_REGISTRATION = -16;

    public static final int WHAT_MESSAGE_ERROR_HUBBLE_SERVICE = -1;

    public static final int WHAT_MESSAGE_ERROR_NO_PROVISION = -10;

    public static final int WHAT_MESSAGE_ERROR_REGISTER_REJECT = -11;

    public static final int WHAT_MESSAGE_PAYLOAD_COMPLETE = 6;

    public static final int WHAT_MESSAGE_PACK_BY_ID_COMPLETE = 7;

    public static final int WHAT_MESSAGE_ERROR_PACK_BY_ID = -9;

    public static final int WHAT_MESSAGE_ERROR_PAYLOAD_NUMBER_FORMAT_EXCEPTION = -14;

    public static final int WHAT_MESSAGE_ERROR_PAYLOAD_REQUIRE_PERMISSION = -15;
    
    public static final int WHAT_MESSAGE_ERROR_USE_WIFI = -12;

    public static final int WHAT_MESSAGE_ERROR = -17;

    public static final int WHAT_MESSAGE_DOWNLOAD_PROGRESS = 1;

    public static final int WHAT_MESSAGE_ERROR_PAUSED = -3;

    public static final int WHAT_MESSAGE_USER_CANCLE_DOWNLOAD = 3;

    /**
     * Static so that the static IncomingHandler can log without holding an extra activity
     * reference.
     */
    static Logger log = Logger.getLogger(MtsDownloadActivity.class);

    /**
     * onStop calls unbindService only while this is true, then resets it.
     */
    boolean mBound = false;

    /**
     * Starts true, is false from onResume until onStop; installServicePack starts the installer
     * service only while it is false.
     */
    private boolean isActivityStop = true;

    /**
     * Wraps IncomingHandler; passed to services and dialogs so their replies run on the handler.
     * It must exist before handleNewIntent, which sends to it or hands it on.
     */
    Messenger mClientMessenger = null;

    /**
     * The callbacks only log; the object is kept so onStop can pass the same connection to
     * unbindService.
     */
    private final ServiceConnection mConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            if (log.isDebugLoggable())log.d("onServiceConnected() name=" + className.flattenToString());
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            if (log.isDebugLoggable())log.d("onServiceDisconnected()");
        }
    };

    /**
     * Shares the value -1 with WHAT_MESSAGE_ERROR_HUBBLE_SERVICE, so
     * getCannotConnectToServerErrorExtraCode gives both the same "(K)" or "(L)" suffix.
     */
    public static final int REASON_MESSAGE_ERROR_JSON_PARSE = -1;

    /**
     * Shares the value -2 with WHAT_MESSAGE_ERROR_DOWNLOAD.
     */
    public static final int REASON_MESSAGE_ERROR_HTTP_CODE = -2;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        log.d("onCreate()");
        // Created before handleNewIntent because both of its branches use the messenger.
        mClientMessenger = new Messenger(new IncomingHandler(this));
        // A non-null saved state means the activity is being recreated, so the flow is not started
        // a second time.
        if(savedInstanceState == null){
            handleNewIntent(getIntent());
        }
        super.onCreate(savedInstanceState);

    }

    @Override
    protected void onDestroy() {
        log.d("onDestroy()");
        super.onDestroy();

    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Only retry intents, sent with FLAG_ACTIVITY_SINGLE_TOP to an instance already on top,
        // restart handling here.
        if (intent.getBooleanExtra(EXTRA_CREATE_RETRY, false)) {
            handleNewIntent(intent);
        }
    }

    @Override
    protected void onStop() {
        log.d("onStop()");
        super.onStop();
        // Set before unbinding so a DOWNLOAD_COMPLETE arriving after this point finishes without
        // starting the installer.
        isActivityStop = true;
        if (mBound) {
            unbindService(mConnection);
            mBound = false;
        }
    }

    @Override
    protected void onPause() {
        log.d("onPause()");
        super.onPause();
    }

    @Override
    protected void onResume() {
        log.d("onResume()");
        super.onResume();
        isActivityStop = false;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        log.d("onActivityResult() requestCode:" + requestCode + " resultCode:" + resultCode);
        // The first two branches read data without a null check, so the child must return an
        // intent carrying the pack extra.
        switch (resultCode) {
            case RESULT_SHOW_APP_PERMISSION:
                Set<String> categories_app_permission = data.getCategories();
                boolean isUpdateProcess_app_permission = false;
                if (categories_app_permission != null) {
                    isUpdateProcess_app_permission = categories_app_permission.contains(CATEGORY_UPDATE_PROCESS);
                }
                Bundle bundle_app_permission = data.getExtras();
                ServicePackMts servicePackTc_app_permission = (ServicePackMts) bundle_app_permission
                        .getSerializable(EXTRA_TC_SERVICE_PACK);
                // Forwards the same pack and the update category, so the permission screen's
                // RESULT_OK comes back here with what prepareMtsDownload needs.
                Intent intent_permission = new Intent();
                intent_permission.setClass(MtsDownloadActivity.this, MtsAppPermissionActivity.class);
                if (isUpdateProcess_app_permission) {
                    intent_permission.addCategory(CATEGORY_UPDATE_PROCESS);
                }
                intent_permission.putExtra(MtsDownloadActivity.EXTRA_TC_SERVICE_PACK, servicePackTc_app_permission);
                log.v("CallStartActivityForResult", intent_permission);
                startActivityForResult(intent_permission, REQUEST_SHOW_APP_PERMISSION);
                break;
            case Activity.RESULT_OK:
               Set<String> categories = data.getCategories();
                boolean isUpdateProcess = false;
                if (categories != null) {
                    isUpdateProcess = categories.contains(CATEGORY_UPDATE_PROCESS);
                }
                Bundle bundle = data.getExtras();
                ServicePackMts servicePackTc = (ServicePackMts) bundle.getSerializable(EXTRA_TC_SERVICE_PACK);
                // A RESULT_OK for any other request code is ignored.
                switch (requestCode) {
                    case REQUEST_SHOW_TERMS_AND_CONDITIONS:
                        prepareMtsDownload(servicePackTc, isUpdateProcess);
                        break;
                    case REQUEST_SHOW_APP_PERMISSION:
                        prepareMtsDownload(servicePackTc, isUpdateProcess);
                        break;

                }
                break;
            // Cancelling either screen finishes this activity and ends the flow.
            case Activity.RESULT_CANCELED:
                finish();
                break;
            default:
                break;
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    private Messenger getMessenger() {
        return mClientMessenger;
    }

    private void handleNewIntent(Intent intent) {
        boolean newIntent = intent.getBooleanExtra(EXTRA_CREATE_RETRY, false);
        if (newIntent) {
            log.i("handleNewIntent() create and message retry");
            // Posting to its own messenger, rather than calling handleMessage directly, runs the
            // retried code asynchronously on the handler with the same what and pack. A missing
            // what extra gives 0.
            Message message = Message.obtain();
            Bundle bundle = new Bundle();
            ServicePackMts tmp_servicePack = (ServicePackMts) intent.getSerializableExtra("sp");
            int tmp_EXTRA_WHAT_MESSAGE = intent.getIntExtra(EXTRA_WHAT_MESSAGE, 0);
            bundle.putSerializable("sp", tmp_servicePack);
            message.setData(bundle);
            message.what = tmp_EXTRA_WHAT_MESSAGE;
            try {
                // The target is a local handler, so a RemoteException is only logged and the retry
                // is dropped.
                mClientMessenger.send(message);
            } catch (RemoteException e) {
                log.w("handleNewIntent() error", e);
            }
        } else {
            Set<String> categories = intent.getCategories();
            boolean isUpdateProcess = false;
            if (categories != null) {
                isUpdateProcess = categories.contains(CATEGORY_UPDATE_PROCESS);
            }
            log.i("handleNewIntent() isUpdateProcess = " + isUpdateProcess);
            // May be null if the intent has no "sp" extra; both paths below then dereference it.
            ServicePackMts servicePack = (ServicePackMts) intent.getSerializableExtra("sp");
            if (intent.getBooleanExtra(EXTRA_SKIP_TC, false)) {
                prepareMtsDownload(servicePack, isUpdateProcess);
            } else {
                showTermsAndConditions(servicePack, isUpdateProcess);
            }
        }
    }

    /**
     * Sends the pack both as a serializable extra and as its id under "packId"; the result comes
     * back to onActivityResult with REQUEST_SHOW_TERMS_AND_CONDITIONS.
     */
    private void showTermsAndConditions(ServicePack servicePack, boolean isUpdateProcess_tc) {
        Bundle bundle_tc = new Bundle();
        bundle_tc.putSerializable(EXTRA_TC_SERVICE_PACK, servicePack);
        Intent intent_tc = new Intent(MtsDownloadActivity.this, TermsAndConditions.class);
        intent_tc.putExtra("packId", servicePack.getId());
        intent_tc.putExtras(bundle_tc);
        if (isUpdateProcess_tc) {
            intent_tc.addCategory(CATEGORY_UPDATE_PROCESS);
        }
        log.v("CallStartActivityForResult", intent_tc);
        startActivityForResult(intent_tc, REQUEST_SHOW_TERMS_AND_CONDITIONS);

    }

    private void prepareMtsDownload(ServicePackMts servicePack, boolean isUpdateProcess) {
        log.i("prepareMtsDownload()");
        // The progress dialog goes up first so that a later DOWNLOAD_PROGRESS message finds it
        // under the dialog tag and can replace it.
        changeDialog(DialogProgressDownloadPack.newInstance(servicePack, getMessenger()));
        log.i("prepareMtsDownload() changeDialog");
        final Intent intent = new Intent();
        intent.setClass(this, MtsPayloadService.class);
        // The action tells MtsPayloadService whether the pack is a default pack.
        if (servicePack.isDefaultPack()) {
            intent.setAction("eaction.default.pack");
        } else {
            intent.setAction("eaction.nondefault.pack");
        }
        // The update state goes to the service twice, as a category and as a boolean extra.
        if (isUpdateProcess) {
            intent.addCategory(CATEGORY_UPDATE_PROCESS);
            intent.putExtra("com.evdaro.w.installer.IS_UPDATE_PROCESS", true);
        }
        // Handing over the messenger lets the service reply to IncomingHandler; the pack id is
        // sent boxed as a Long.
        intent.putExtra("extra.client.messenger", getMessenger());
        intent.putExtra("extra.pack.id", Long.valueOf(servicePack.getId()));
        log.v("CallStartService", intent);
        startService(intent);
        log.i("prepareMtsDownload() startService");
    }

    /**
     * Called on RETRY_DOWNLOAD and from startDownloadNonDefaultPack; it sends the whole pack and
     * the same messenger to DownloadServicebySDK.
     */
    private void downloadMtsPack(ServicePackMts servicePack) {
        log.d("downloadMtsPack()  ");
        final Intent intent = new Intent();
        intent.setClass(this, DownloadServicebySDK.class);
        intent.putExtra("extra.Pack.mts", servicePack);
        intent.putExtra("extra.Client.Messenger", getMessenger());
        log.v("CallStartService", intent);
        MtsDownloadActivity.this.startService(intent);
    }

    private void startDownloadNonDefaultPack(ServicePackMts servicePack) {
        // A missing or non-numeric config value makes Integer.parseInt throw
        // NumberFormatException, which nothing in this method catches.
        String mobileNetworkPackSize = ConfigItems.getValue("maxMobileNetworkPackSize");
        int packSize = Integer.parseInt(mobileNetworkPackSize);
        log.d("config value pack size: " + packSize);
        int serviePackSize = getPackFileSize(servicePack);
        log.d("Mts pack size: " + serviePackSize);
        // Both sizes are whole mebibytes, since getPackFileSize divides by 1024*1024. With a limit
        // of 20, a 25 MiB pack on mobile data shows DialogUseWiFi, while a 20 MiB pack downloads
        // at once. When the mobile check is false, the size is not compared.
        if (Util.isMobileNetworkAvailable(getApplicationContext())) {
            if (getPackFileSize(servicePack) > packSize) {
                changeDialog(new DialogUseWiFi(getMessenger(), servicePack));
            } else {
                downloadMtsPack(servicePack);
            }
        } else {
            downloadMtsPack(servicePack);
        }
    }

    /**
     * Only results 1 and 2 from Util.findDownloadTargetAvailabale count as available; any other
     * value gives false.
     */
    private boolean findDownloadTargetAvailabale(int packSize) {
        log.d("findDownloadTargetAvailabale() packSize:" + packSize);
        boolean availabale = false;
        switch (Util.findDownloadTargetAvailabale(packSize)) {
            case 1:
                availabale = true;
                break;
            case 2:
                availabale = true;
                break;
            default:
                break;
        }
        return availabale;
    }

    /**
     * Static so it does not implicitly capture the activity; it keeps an explicit reference
     * instead. Built with the no-argument Handler constructor during onCreate, so messages run on
     * that thread's Looper.
     */
    private static class IncomingHandler extends Handler {

        MtsDownloadActivity mActivity = null;

        IncomingHandler(MtsDownloadActivity activity) {
            mActivity = activity;
        }

        @Override
        public void handleMessage(Message msg) {
            log.d("IncomingHandler() what:" + msg.what);
            // Read before the switch and may be null when the sender put no "sp" in the data; the
            // finally block checks for null, but several cases dereference it directly.
            ServicePackMts servicePack = (ServicePackMts) msg.getData().getSerializable("sp");
            // whether the download error is flagged when the report status is logged
            boolean flagLog = false;
            // whether the report status of the failed pack is logged
            boolean logFailedPackReportStatus = false;
            try {
                switch (msg.what) {
                    // Sets the report flag but not flagLog, so the report is logged without the
                    // download-error mark.
                    case WHAT_MESSAGE_ERROR_NO_SPACE:
                        log.d("MtsDownloadActivity handleMessage WHAT_MESSAGE_ERROR_NO_SPACE");
                        logFailedPackReportStatus = true;
                        DialogInstallErrorNoSpace dialogNoSpace = new DialogInstallErrorNoSpace(servicePack.getId(),
                                mActivity.getMessenger());
                        mActivity.changeDialog(dialogNoSpace);
                        break;
                    case WHAT_MESSAGE_ERROR_DOWNLOAD:
                        log.d("MtsDownloadActivity handleMessage WHAT_MESSAGE_ERROR_DOWNLOAD");
                        logFailedPackReportStatus = true;
                        flagLog = true;
                        // changeDialog returning false clears both flags so the finally block logs
                        // nothing here; the report is left to the redelivered message. For a pack
                        // that is neither core nor default, the suffix is "(J)".
                        if (!mActivity.changeDialog(
                            mActivity.buildAlertDialogFragment(R.string.mts_title_dialog_download_error,
                                mActivity.getString(R.string.download_failed_server_error_message)
                                    + mActivity.getErrorCode(DataParameter.ErrorCode.CANNOT_CONNECT_TO_SERVER, getCannotConnectToServerErrorExtraCode(msg.what, servicePack, 0))))) {
                            // the dialog could not be shown, so the message is redelivered through a new activity
                            logFailedPackReportStatus = false;
                            flagLog = false;
                            retryHandleMessage(msg.what, servicePack);
                        }
                        break;
                    case WHAT_MESSAGE_DOWNLOAD_PROGRESS:
                        // Only the first progress message, while DialogProgressDownloadPack is
                        // still under the tag, swaps in DialogDownloadPack. Later ones find that
                        // dialog and leave it in place.
                        Fragment dialog = mActivity.getFragmentManager().findFragmentByTag(TAG_DIALOG);
                        if (dialog != null && dialog instanceof DialogProgressDownloadPack) {
                            DialogDownloadPack tmp_dialogDownloadPack = DialogDownloadPack.newInstance(servicePack,
                                    mActivity.mClientMessenger);
                            boolean result = mActivity.changeDialog(tmp_dialogDownloadPack);
                            if (log.isDebugLoggable())log.d("handleMessage(): removed dialog = " + dialog.getClass().getName()
                                    + "; result = " + result);
                            flagLog = false;
                        }

                        break;
                    case WHAT_MESSAGE_DOWNLOAD_COMPLETE:
                        log.d("MtsDownloadActivity handleMessage WHAT_MESSAGE_DOWNLOAD_COMPLETE");
                        // installServicePack finishes the activity whether or not it starts the
                        // installer.
                        mActivity.installServicePack(servicePack);
                        flagLog = false;
                        break;

                    case WHAT_MESSAGE_USER_CANCLE_DOWNLOAD:
                        mActivity.finish();
                        flagLog = false;
                        break;
                    case WHAT_MESSAGE_RETRY_DOWNLOAD:
                        // Restarts DownloadServicebySDK with the same pack the message carried.
                        mActivity.downloadMtsPack(servicePack);
                        break;
                    case WHAT_MESSAGE_PAYLOAD_COMPLETE:
                        // Reached once the payload step succeeds; the size check there decides
                        // between a Wi-Fi prompt and an immediate download.
                        mActivity.startDownloadNonDefaultPack(servicePack);
                        break;
                    case DataParameter.InstallingWhatMsg.WHAT_MESSAGE_DISMISS_DIALOG:
                        mActivity.finish();
                        break;
                    case WHAT_MESSAGE_ERROR_PAUSED:
                        // The dialog text is taken as sent by the download service under its
                        // EXTRA_ERROR_MESSAGE key.
                        mActivity.changeDialog(mActivity.buildAlertDialogFragment(R.string.download_pause_title,
                                msg.getData().getString(DownloadServicebySDK.EXTRA_ERROR_MESSAGE)));
                        break;
                    case WHAT_MESSAGE_ERROR_USE_WIFI:
                        // The Wi-Fi prompt opens as a separate MtsDialogActivity in a new task;
                        // this activity and its current dialog stay as they are.
                        Intent intent_wifi = new Intent();
                        intent_wifi.setAction(MtsDialogActivity.ACTION_SHOW_DIALOG_USE_WIFI);
                        intent_wifi.setClass(mActivity, MtsDialogActivity.class);
                        intent_wifi.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        log.v("CallStartActivity", intent_wifi);
                        mActivity.startActivity(intent_wifi);
                        break;
                    case WHAT_MESSAGE_ERROR_HUBBLE_SERVICE:
                        // Because this code is -1, the same value as
                        // REASON_MESSAGE_ERROR_JSON_PARSE, the suffix is "(K)" for core or default
                        // packs and "(L)" otherwise. flagLog stays false.
                        mActivity.changeDialog(mActivity.buildAlertDialogFragment(R.string.mts_title_dialog_download_error,
                                mActivity.getString(R.string.download_failed_server_error_message)
                                        + mActivity.getErrorCode(DataParameter.ErrorCode.CANNOT_CONNECT_TO_SERVER, getCannotConnectToServerErrorExtraCode(msg.what, servicePack, 0))));
                        logFailedPackReportStatus = true;
                        break;
                    case WHAT_MESSAGE_ERROR_SERVER:
                        log.d("MtsDownloadActivity handleMessage WHAT_MESSAGE_ERROR_SERVER");
                        logFailedPackReportStatus = true;
                        flagLog = true;
                        // msg.arg1 is passed as the server response code: -1 gives "(E)" or "(F)",
                        // any other value "(G)" or "(H)", and a null pack "(D)".
                        mActivity.changeDialog(mActivity.buildAlertDialogFragment(R.string.server_error_title,
                                mActivity.getString(R.string.download_failed_server_error_message)
                                        + mActivity.getErrorCode(DataParameter.ErrorCode.CANNOT_CONNECT_TO_SERVER, getCannotConnectToServerErrorExtraCode(msg.what, servicePack, msg.arg1))));
                        break;
                    case WHAT_MESSAGE_ERROR_PAYLOAD:
                        log.d("MtsDownloadActivity handleMessage WHAT_MESSAGE_ERROR_PAYLOAD");
                        logFailedPackReportStatus = true;
                        mActivity.changeDialog(mActivity.buildAlertDialogFragment(R.string.connection_fail,
                                mActivity.getString(R.string.network_problem)
                                        + mActivity.getErrorCode(DataParameter.ErrorCode.CANNOT_CONNECT_TO_SERVER, getCannotConnectToServerErrorExtraCode(msg.what, servicePack, 0))));
                        break;
                    case WHAT_MESSAGE_ERROR_REGISTER_REJECT:
                        // Enables ConnectivityChangeReceiver and shows the FAIL_REGISTER code with
                        // no suffix. No report is logged for this case.
                        ConnectivityChangeReceiver.enable(Util.getApplication());
                        mActivity.changeDialog(mActivity.buildAlertDialogFragment(R.string.mts_title_dialog_download_error,
                            mActivity.getString(R.string.mts_des_dialog_download_error)
                                + mActivity.getErrorCode(DataParameter.ErrorCode.FAIL_REGISTER, "")));
                        break;
                    case WHAT_MESSAGE_ERROR_CHECKSUM_FAILED:
                        log.d("MtsDownloadActivity handleMessage WHAT_MESSAGE_ERROR_CHECKSUM_FAILED");
                        logFailedPackReportStatus = true;
                        flagLog = true;
                        // Dismisses whichever download dialog is showing, marks the stored
                        // download status FAILED_NETWORK, then shows the checksum error in
                        // MtsDialogActivity with the pack attached.
                        Fragment dialogFragment = mActivity.getFragmentManager().findFragmentByTag(TAG_DIALOG);
                        if (dialogFragment != null && dialogFragment instanceof DialogDownloadPack) {
                            DialogDownloadPack dialog1 = (DialogDownloadPack) dialogFragment;
                            dialog1.getDialog().dismiss();
                        } else if (dialogFragment != null && dialogFragment instanceof DialogProgressDownloadPack) {
                            DialogProgressDownloadPack dialog1 = (DialogProgressDownloadPack) dialogFragment;
                            dialog1.getDialog().dismiss();
                        }
                        DownloadCPHelper.updateDownloadStatus(Util.getApplication(), servicePack.getId(),
                            "FAILED_NETWORK");
                        Intent intent = new Intent();
                        intent.setAction(MtsDialogActivity.ACTION_SHOW_DIALOG_CHECKSUM_FAILED);
                        intent.setClass(mActivity, MtsDialogActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        intent.putExtra(MtsDialogActivity.EXTRA_DIALOG_ERROR_CODE, DataParameter.ErrorCode.DOWNLOAD_CHECKSUM_FAILED);
                        intent.putExtra(MtsDialogActivity.EXTRA_INTENT_SERVICE_PACK, servicePack);
                        log.v("CallStartActivity", intent);
                        mActivity.startActivity(intent);
                        break;
                    case WHAT_MESSAGE_ERROR_PAYLOAD_REQUIRE_PERMISSION:
                        logFailedPackReportStatus = true;
                        mActivity.changeDialog(mActivity.buildAlertDialogFragment(R.string.mts_title_dialog_download_error,
                            mActivity.getString(R.string.mts_des_dialog_download_error)
                                + mActivity.getErrorCode(DataParameter.ErrorCode.DOWNLOAD_ERROR_REQUIRE_PERMISSION, "")));
                        break;
                    case WHAT_MESSAGE_ERROR_NO_NETWORK:
                        log.d("MtsDownloadActivity handleMessage WHAT_MESSAGE_ERROR_NO_NETWORK");
                        logFailedPackReportStatus = true;
                        flagLog = true;
                        // Reads the same bundle key as before the switch, so it yields the same
                        // pack. Unlike the other cases, the error code is passed to the dialog as
                        // the raw what value rather than a letter suffix.
                        servicePack = (ServicePackMts) msg.getData().getSerializable("sp");
                        DialogNoNetwork diaNoNetwork = new DialogNoNetwork(mActivity.getMessenger(), servicePack);
                        diaNoNetwork.setErrorCode(DataParameter.ErrorCode.CANNOT_CONNECT_TO_SERVER, msg.what);
                        mActivity.changeDialog(diaNoNetwork);
                        break;
                    case WHAT_MESSAGE_ERROR_PAYLOAD_PREPARE:
                        log.d("MtsDownloadActivity handleMessage WHAT_MESSAGE_ERROR_PAYLOAD_PREPARE");
                        logFailedPackReportStatus = true;
                        // The empty extra code means the message shows CANNOT_CONNECT_TO_SERVER
                        // with no letter suffix.
                        mActivity.changeDialog(mActivity.buildAlertDialogFragment(R.string.mts_title_dialog_prepare_download_error,
                            mActivity.getString(R.string.mts_des_dialog_download_error)
                                + mActivity.getErrorCode(DataParameter.ErrorCode.CANNOT_CONNECT_TO_SERVER, "")));
                        break;
                }
            } finally {
                log.d("MtsDownloadActivity finally logFailedPackReportStatus = " + logFailedPackReportStatus);
                log.d("MtsDownloadActivity finally msg.what = " + msg.what);
                // In finally, so a case that sets the flag and then throws still has its report
                // logged. The report needs a non-null pack and a helper for its getPackId; flagLog
                // marks the download error before the statuses are logged, and
                // ReportStatusConsumerService is then started.
                if (logFailedPackReportStatus) {
                    ReportStatusHelper reportStatusHelper = null;
                    if (servicePack != null) {
                        reportStatusHelper = ReportStatusHelper.getInstance(servicePack.getPackId());
                    }
                    if (reportStatusHelper != null) {
                        if (flagLog) {
                            reportStatusHelper.setErrorOccurredDuringDownload();
                        }
                        reportStatusHelper.logReportStatuses(servicePack, false);
                        Intent reportStatusServiceIntent = new Intent(Util.getApplication(), ReportStatusConsumerService.class);
                        log.v("CallStartService", reportStatusServiceIntent);
                        Util.getApplication().startService(reportStatusServiceIntent);
                    }
                }
            }
        }
        /**
         * Starts MtsDownloadActivity carrying the message code and pack as extras. Its onCreate, or
         * onNewIntent when an instance is already on top, sees EXTRA_CREATE_RETRY and posts the
         * same what and pack to its own handler, so the message is handled again there.
         */
        private void retryHandleMessage(int what,ServicePackMts servicePack){
            Intent intent = new Intent();
            intent.setClass(mActivity, MtsDownloadActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            intent.putExtra(EXTRA_CREATE_RETRY, true);
            intent.putExtra(EXTRA_WHAT_MESSAGE, what);
            intent.putExtra("sp", servicePack);
            log.v("CallStartActivity", intent);
            mActivity.startActivity(intent);
        }
    }

    /**
     * If a completion arrives after onStop, the activity finishes without starting
     * MtsPackInstallerService.
     */
    private void installServicePack(ServicePackMts servicePack) {
        final Intent intent = new Intent();
        intent.putExtra("MtsPackInstallerService.Extra.service.pack", servicePack);
        intent.setClass(this, MtsPackInstallerService.class);
        if (!isActivityStop) {
            log.v("CallStartService", intent);
            startService(intent);
        }
        finish();

    }

    /**
     * Parses each entry's size as an int, adds up all four lists, then divides by 1024*1024 with
     * integer division. For example, 3,145,728 + 2,097,152 + 262,144 + 524,288 = 6,029,312, and
     * 6,029,312 / 1,048,576 = 5.75, which becomes 5. A null list throws NullPointerException, a
     * non-numeric size throws NumberFormatException, and a sum above Integer.MAX_VALUE wraps to a
     * negative number.
     */
    public static int getPackFileSize(ServicePackMts pack) {
        int packSize = 0;
        // contentList,logoList,iconList,screenshotList
        List<MtsPackListGson.PackMts.Content> contentList = pack.getContentList();
        for (MtsPackListGson.PackMts.Content content_app : contentList) {
            String appSize = content_app.getSize();
            int app_size = Integer.parseInt(appSize);
            packSize = packSize + app_size;
        }
        List<MtsPackListGson.PackMts.Content> logoList = pack.getLogoList();
        for (MtsPackListGson.PackMts.Content content_logo : logoList) {
            String logoSize = content_logo.getSize();
            int logo_size = Integer.parseInt(logoSize);
            packSize = packSize + logo_size;
        }
        List<MtsPackListGson.PackMts.Content> iconList = pack.getIconList();
        for (MtsPackListGson.PackMts.Content content_icon : iconList) {
            String iconSize = content_icon.getSize();
            int icon_size = Integer.parseInt(iconSize);
            packSize = packSize + icon_size;
        }
        List<MtsPackListGson.PackMts.Content> screenshotList = pack.getScreenshotList();
        for (MtsPackListGson.PackMts.Content content_screenShot : screenshotList) {
            String screenShotSize = content_screenShot.getSize();
            int screenShot_size = Integer.parseInt(screenShotSize);
            packSize = packSize + screenShot_size;
        }
        log.d("getPackFileSize() packSize:" + packSize);
        int factor = 1024 * 1024;
        packSize = packSize / factor;
        return packSize;
    }

    /**
     * Builds the letter suffix added to a CANNOT_CONNECT_TO_SERVER code from the message code and
     * the pack kind. The DOWNLOAD, CHECKSUM and JSON_PARSE branches dereference the pack, so it
     * must be non-null for them. Only SERVER and NO_NETWORK check for null.
     */
    public static String getCannotConnectToServerErrorExtraCode(int errType, ServicePackMts servicePack,
            int serverResponseCode) {
        String result = "";
        switch (errType) {
            case WHAT_MESSAGE_ERROR_DOWNLOAD:
                if (servicePack.isCorePack() || servicePack.isDefaultPack()) {
                    result = "(I)";
                } else {
                    result = "(J)";
                }
                break;
            case WHAT_MESSAGE_ERROR_SERVER:
                if (servicePack == null) {
                    result = "(D)";
                } else if (serverResponseCode == -1) {
                    if (servicePack.isCorePack() || servicePack.isDefaultPack()) {
                        result = "(E)";
                    } else {
                        result = "(F)";
                    }
                } else {
                    if (servicePack.isCorePack() || servicePack.isDefaultPack()) {
                        result = "(G)";
                    } else {
                        result = "(H)";
                    }
                }
                break;
            // A checksum failure on a pack that is neither core nor default keeps the empty
            // suffix.
            case WHAT_MESSAGE_ERROR_CHECKSUM_FAILED:
                if (servicePack.isCorePack() || servicePack.isDefaultPack()) {
                    result = "(M)";
                }
                break;
            case WHAT_MESSAGE_ERROR_PAYLOAD:
                result = "(A)";
                break;
            case WHAT_MESSAGE_ERROR_NO_NETWORK:
                if (servicePack == null) {
                    result = "(B)";
                } else {
                    result = "(C)";
                }
                break;
            case REASON_MESSAGE_ERROR_JSON_PARSE:
                if (servicePack.isCorePack() || servicePack.isDefaultPack()) {
                    result = "(K)";
                } else {
                    result = "(L)";
                }
                break;
            default:
                result = "";
                break;
        }
        return result;
    }

    /**
     * Appends the suffix to the numeric code and formats the pair into the eh_pack_code string.
     * For example, code 7 with "(J)" is formatted with "7(J)". A negative code gives an empty
     * string, so the dialog message carries no code.
     */
    private String getErrorCode(int code, String extraCode) {
        String tmp_errorCode = code + extraCode;
        String result = "";
        if (code >= 0) {
            String str = Util.getApplication().getResources().getString(R.string.eh_pack_code);
            result = String.format(str, tmp_errorCode);
        }
        return result;
    }

    /**
     * Both the done button and cancelling the dialog finish the activity, so every error dialog
     * built here ends the flow.
     */
    private AlertDialogFragment buildAlertDialogFragment(int title, String message) {
        AlertDialogFragment dialog = new AlertDialogFragment();
        dialog.setTitle(getString(title));
        dialog.setMessage(message);
        dialog.setCancelable(true);
        dialog.setPositiveButtonText(getString(R.string.done));
        dialog.setPositiveListener(new IAlertDialogFragment() {

            @Override
            public void onClickDone() {
                finish();
            }
        });
        dialog.setCancelListener(new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface d) {
                finish();
            }
        });
        return dialog;
    }

}
