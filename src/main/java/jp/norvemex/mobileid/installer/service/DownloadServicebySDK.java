/*
 * Runs pack downloads as an Android started service: each start intent carries a pack and an
 * optional client Messenger, and a worker thread turns the pack's uninstalled items into download
 * requests for an MTSClient. Batch events come back through the shared MtsDownloadCallbackManager
 * to a listener made for that start. The listener writes status and progress to the downloads
 * content provider, updates a per-pack notification and sends the client Messenger messages that
 * carry the pack under "sp". Errors are mapped to notification texts, message codes and install
 * reason codes on the failing content, and an enterprise-connection failure also schedules a retry
 * alarm. Each completed, failed or cancelled batch unregisters its client and listener, and the
 * service stops itself once the callback manager reports no listeners, while core packs get no
 * notification at all.
 */
package jp.norvemex.mobileid.installer.service;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.os.SystemClock;
import android.text.Html;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

import jp.norvemex.mobileid.a.Logger;
import jp.norvemex.mobileid.http.a.a.ErrorInfo;
import jp.norvemex.mobileid.http.a.a.ErrorCode;
import jp.norvemex.mobileid.http.tasks.mts.MTSClient;
import jp.norvemex.mobileid.installer.BuildConfig;
import jp.norvemex.mobileid.installer.ContentProvider;
import jp.norvemex.mobileid.installer.R;
import jp.norvemex.mobileid.installer.interfaces.DataParameter;
import jp.norvemex.mobileid.installer.mts.MtsDataServerManager;
import jp.norvemex.mobileid.installer.mts.MtsDefaultPackActivity;
import jp.norvemex.mobileid.installer.mts.MtsDownloadActivity;
import jp.norvemex.mobileid.installer.mts.MtsDownloadCallbackManager;
import jp.norvemex.mobileid.installer.mts.MtsDownloadClientManager;
import jp.norvemex.mobileid.installer.mts.MtsPackDetails;
import jp.norvemex.mobileid.installer.mts.MtsPackInstallerService;
import jp.norvemex.mobileid.installer.pack.model.MtsPackListGson;
import jp.norvemex.mobileid.installer.pack.model.ServicePack;
import jp.norvemex.mobileid.installer.pack.model.ServicePackMts;
import jp.norvemex.mobileid.installer.util.ConfigItems;
import jp.norvemex.mobileid.installer.util.DownloadCPHelper;
import jp.norvemex.mobileid.installer.util.InstallerUtil;
import jp.norvemex.mobileid.installer.util.Preferences;
import jp.norvemex.mobileid.installer.util.Util;
import jp.norvemex.mobileid.jv.au.lib.internal.discovery.models.DownloadRequest;

public class DownloadServicebySDK extends Service {
    private static Logger log = Logger.getLogger(DownloadServicebySDK.class);
    private Context context;
    /**
     * Intent extra keys read by onStartCommand: the pack is read as a Serializable and the client
     * Messenger as a Parcelable; when the Messenger is absent no messages are sent.
     */
    public static final String EXTRA_PACK_MTS = "extra.Pack.mts", EXTRA_CLIENT_MESSENGER = "extra.Client.Messenger";
    public static String EXTRA_ERROR_MESSAGE = "extra.error.message";
    /**
     * handleError compares these with the error message by exact string equality, so the leading
     * space is part of each value that has to match.
     */
    public final static String REASON_USE_WIFI = " REASON_USE_WIFI";
    public final static String REASON_CHECKSUM_FAILED = " REASON_CHECKSUM_FAILED";
    public final static String REASON_ENTERPRISE_CONNECTION = " REASON_ENTERPRISE_CONNECTION";
    /**
     * Set by init on the main thread before the worker thread starts, since connect registers
     * listeners on it.
     */
    private MtsDownloadCallbackManager mtsDownloadCallbackManager;
    /**
     * Holds the running MTSClient per pack id; connect adds one after requesting a download and
     * disconnect removes it by the same id.
     */
    final MtsDownloadClientManager mtsDownloadClientManager = MtsDownloadClientManager.getInstance();
    /**
     * Assigned in onStartCommand before any listener is built, because the listener constructor
     * already posts the first notification through it.
     */
    private NotificationManager mNotificationManager;

    /**
     * One instance per start command, bound to one pack and one client Messenger; it is registered
     * in connect and removed in disconnect.
     */
    class DownloadCallbacksListener implements MtsDownloadCallbackManager.MtsDownloadCallbacks {
        ServicePackMts servicePackMts;
        /**
         * Reused for every progress and failure update of this pack; null for core packs, and the
         * notification helpers do nothing with a null builder.
         */
        Notification.Builder builder;
        Messenger mClientMessenger;
        /**
         * Id of the content that reported a failed download, or -1 when none has;
         * setInstallReasonCode uses it to pick the content to mark.
         */
        long mDownloadErrorContentId = -1;

        DownloadCallbacksListener(ServicePackMts sp, Messenger mClientMessenger) {
            super();
            this.servicePackMts = sp;
            this.mClientMessenger = mClientMessenger;

            if (!servicePackMts.isCorePack()) {//don't create notification for core pack
                Notification.Builder builder = new Notification.Builder(DownloadServicebySDK.this);
                initNotification(builder, sp);
                // Runs after initNotification, so the first posted notification shows an
                // indeterminate bar until the first batch progress update makes it determinate.
                initialOngoingNotification(builder, sp);
                this.builder = builder;
            } else
                this.builder = null;
        }

        /**
         * Parses the pack id as a decimal long; a non-numeric id makes Long.valueOf throw
         * NumberFormatException.
         */
        public long getBatchID() {
            return Long.valueOf(servicePackMts.getId());
        }

        /**
         * Always -1: the listener tracks a whole batch, not a single content.
         */
        public long getContentID() {
            return -1;
        }

        public boolean isDefaultPack() {
            return servicePackMts.isDefaultPack();
        }

        public boolean isCorePack() {
            return servicePackMts.isCorePack();
        }

        /**
         * Per-content progress is ignored; the client and the notification only see batch
         * progress.
         */
        public void onProgressUpdate(long contentId, int progress) {
        }

		/**
		 * Stores the batch progress on the pack, sends it to the client, redraws the notification
		 * and writes the percent with the pack's temporary folder into its downloads row. The bar
		 * has a maximum of 100, so a progress of 42 shows as "42%" with the bar at 42 of 100.
		 */
		public void onBatchProgressUpdate(long batchId, int progress) {
            servicePackMts.downloadPercent = progress;
            sendProgressMessage(progress, MtsDownloadActivity.WHAT_MESSAGE_DOWNLOAD_PROGRESS);
            updateOngoingNotification(builder, servicePackMts);
			// Same temporary folder that addContentToReq used as the base path of every request.
			File file = new File(InstallerUtil.getPackTmpFolderPath(DownloadServicebySDK.this, servicePackMts.getId()));
            DownloadCPHelper.updateDownloadsProgress(servicePackMts.getId(), progress, file.getAbsolutePath(), context);
        }

        /**
         * On success the pack is sent to the client at 100 percent, marked READY_TO_INSTALL in the
         * provider and disconnected; on error all handling is left to handleError.
         */
        public void onBatchComplete(long batchID, ErrorInfo error) {
            log.d("onBatchComplete() at DownloadServiceBySDK batchId:" + batchID);
            if (error != null) {
                log.d("onBatchComplete() handle error:" + error.getErrorCode().getDescription() + " :" + MtsDataServerManager.getErrorMessage(error.getErrorCode()));
                handleError(error.getErrorCode());
            } else {
                sendProgressMessage(100, MtsDownloadActivity.WHAT_MESSAGE_DOWNLOAD_COMPLETE);
                servicePackMts.downloadPercent = 100;
                if (!servicePackMts.isCorePack()) {
                    // The new-default-pack broadcast goes out only for a default pack and only
                    // once the parameter update has run; core packs never reach it.
                    if (Preferences.wasParamUpdateExecuted() && servicePackMts.isDefaultPack()) {
                        log.d("Broadcast intent to send defaultPack: " + servicePackMts.getId());
                        Intent newDefaultPackIntent = new Intent("chameleon.internal.action.NEW_DEFAULT_PACK");
                        newDefaultPackIntent.putExtra("defaultId", servicePackMts.getId());
                        log.v("CallSendBroadcast", newDefaultPackIntent);
                        DownloadServicebySDK.this.sendBroadcast(newDefaultPackIntent);
                    }
                    // Posts under the same notification id, so it replaces the ongoing progress
                    // notification.
                    updateCompleteNotification(servicePackMts);
                }
                // Written before disconnect, which can stop the service when this was the last
                // listener.
                DownloadCPHelper.updateDownloadStatus(context, servicePackMts.getId(), "READY_TO_INSTALL");
                disconnect(servicePackMts, this);
            }
		}

        /**
         * Only records which content failed; the batch outcome and all user-visible handling come
         * through onBatchComplete.
         */
        public void onDownloadComplete(long contentID, ErrorInfo error) {
            log.d("onDownloadComplete()");
            if (error != null) {
                log.d("onDownloadComplete() handle error:" + MtsDataServerManager.getErrorMessage(error.getErrorCode()) + " contentId:" + contentID);
                // Completions of every pack arrive here; only the most recent failing content id of
                // this pack is kept. setInstallReasonCode marks that one content, and connect
                // resets the id to -1 at the start of each run.
                for (MtsPackListGson.PackMts.Content content : servicePackMts.getContentList()) {
                    if (String.valueOf(contentID).equals(content.getId())) {
                        mDownloadErrorContentId = contentID;
                    }
                }
            }
        }

        /**
         * Shows a failure notification and tells the client with WHAT_MESSAGE_ERROR_PAUSED, but
         * does not disconnect, so the listener stays registered and the service keeps running.
         */
        public void onBatchPaused(long batchID) {
            log.d("onBatchPaused() batchId:" + batchID);
            // With no text and code 0, failedNotification falls back to the default failed title
            // and the download_failed_message text, with no expanded style.
            failedNotification(builder, servicePackMts, null, 0);

            Message m = Message.obtain();
            Bundle data = new Bundle();
            data.putSerializable("sp", servicePackMts);
            m.setData(data);
            m.what = MtsDownloadActivity.WHAT_MESSAGE_ERROR_PAUSED;
            try {
                if (mClientMessenger != null) {
                    log.v("Messenger#send instance[" + mClientMessenger.toString() + "],what=[" + m.what + "]", m.getData());
                    mClientMessenger.send(m);
                }
            } catch (RemoteException e) {
                log.w("sendErrorToCallback()", e);
            }
        }

        public void onDownloadPaused(long contentID) {
            log.d("onDownloadPaused() contentId:" + contentID);
        }


        /**
         * Writes FAILED_NETWORK to the downloads row for every reason, cancel included, then takes
         * the first matching branch: the ErrorCode reasons are tested before the message strings,
         * and each branch but cancel picks a notification text, a message code and usually an
         * install reason code.
         */
        private void handleError(ErrorCode error) {
            DownloadCPHelper.updateDownloadStatus(context, servicePackMts.getId(), "FAILED_NETWORK");
            // Reads the status held on the in-memory pack, not the row just written above.
            if (servicePackMts.isDefaultPack() && "FAILED_NETWORK".equals(servicePackMts.getStatus())) {
                MtsDefaultPackActivity.addAlarm(Util.getApplication(), servicePackMts);
            }
            Message m = Message.obtain();
            Bundle data = new Bundle();
            data.putSerializable("sp", servicePackMts);
            m.setData(data);
            // No-space failures set no install reason code and pass 0, so the notification shows
            // no error code.
            if (error.hasReason(ErrorCode.REASON_NO_SPACE)) {
                failedNotification(builder, servicePackMts, context.getString(R.string.no_space_install_error_title),
                        context.getString(R.string.no_space_error_message), context.getString(R.string.no_space_error_message), 0, null);
                m.what = MtsDownloadActivity.WHAT_MESSAGE_ERROR_NO_SPACE;
                disconnect(servicePackMts, this);
            } else if (error.hasReason(ErrorCode.REASON_UNHANDLED_HTTP_CODE)) {
                failedNotification(builder, servicePackMts, context.getString(R.string.server_error_title),
                        context.getString(R.string.download_failed_server_error_message), context.getString(R.string.download_failed_server_error_message), DataParameter.ErrorCode.CANNOT_CONNECT_TO_SERVER,
                        MtsDownloadActivity.getCannotConnectToServerErrorExtraCode(MtsDownloadActivity.WHAT_MESSAGE_ERROR_SERVER, servicePackMts, MtsDownloadActivity.REASON_MESSAGE_ERROR_HTTP_CODE));
                // arg1 carries the HTTP sub-reason so the client can tell it apart from other
                // server errors.
                m.what = MtsDownloadActivity.WHAT_MESSAGE_ERROR_SERVER;
                m.arg1 = MtsDownloadActivity.REASON_MESSAGE_ERROR_HTTP_CODE;
                setInstallReasonCode(DataParameter.ErrorCode.CANNOT_CONNECT_TO_SERVER); //Installation error code
                disconnect(servicePackMts, this);
            } else if (error.hasReason(ErrorCode.REASON_NO_CONNECTION)) {
                failedNotification(builder, servicePackMts, context.getString(R.string.connection_fail),
                        context.getString(R.string.network_problem), context.getString(R.string.network_problem), DataParameter.ErrorCode.CANNOT_CONNECT_TO_SERVER,
                        MtsDownloadActivity.getCannotConnectToServerErrorExtraCode(MtsDownloadActivity.WHAT_MESSAGE_ERROR_NO_NETWORK, servicePackMts, 0));
                m.what = MtsDownloadActivity.WHAT_MESSAGE_ERROR_NO_NETWORK;
                disconnect(servicePackMts, this);
                setInstallReasonCode(DataParameter.ErrorCode.CANNOT_CONNECT_TO_SERVER); //Installation error code
            }
            else if(error.hasReason(ErrorCode.REASON_CANCELED)){
                disconnect(servicePackMts, this);
                cancleNotification(servicePackMts);
                return;
            }
            else if (REASON_USE_WIFI.equals(MtsDataServerManager.getErrorMessage(error))) {
                // The config value is inserted as a raw string into both the title and the
                // description formats.
                String maxPackSize = ConfigItems.getValue("maxMobileNetworkPackSize");
                failedNotification(builder, servicePackMts,
                        String.format(context.getString(R.string.packsize_over_Nmb), maxPackSize),
                        String.format(context.getString(R.string.packsize_over_Nmb_desc), maxPackSize),
                        String.format(context.getString(R.string.packsize_over_Nmb_desc), maxPackSize), 0, null);
                m.what = MtsDownloadActivity.WHAT_MESSAGE_ERROR_USE_WIFI;
                disconnect(servicePackMts, this);
            }
            else if (REASON_CHECKSUM_FAILED.equals(MtsDataServerManager.getErrorMessage(error))) {
                int errorCode = DataParameter.ErrorCode.DOWNLOAD_CHECKSUM_FAILED;
                String extraErrorCode = null;
                // A default pack reports a checksum failure as a server connection error with an
                // extra code; other packs report the checksum code alone, with no extra code.
                if (servicePackMts.isDefaultPack()) {
                    errorCode = DataParameter.ErrorCode.CANNOT_CONNECT_TO_SERVER;
                    extraErrorCode = MtsDownloadActivity.getCannotConnectToServerErrorExtraCode(MtsDownloadActivity.WHAT_MESSAGE_ERROR_CHECKSUM_FAILED, servicePackMts, 0);
                }
                failedNotification(builder, servicePackMts, context.getString(R.string.mts_title_dialog_download_error),
                        context.getString(R.string.mts_des_dialog_download_error), context.getString(R.string.mts_des_dialog_download_error), errorCode,
                        extraErrorCode);
                m.what = MtsDownloadActivity.WHAT_MESSAGE_ERROR_CHECKSUM_FAILED;
                disconnect(servicePackMts, this);
                setInstallReasonCode(errorCode);
            }
            else if (REASON_ENTERPRISE_CONNECTION.equals(MtsDataServerManager.getErrorMessage(error))) {
                failedNotification(builder, servicePackMts, context.getString(R.string.connection_fail),
                        context.getString(R.string.network_problem), context.getString(R.string.network_problem), DataParameter.ErrorCode.CANNOT_CONNECT_TO_SERVER,
                        MtsDownloadActivity.getCannotConnectToServerErrorExtraCode(MtsDownloadActivity.WHAT_MESSAGE_ERROR_NO_NETWORK, servicePackMts, 0));
                m.what = MtsDownloadActivity.WHAT_MESSAGE_ERROR_NO_NETWORK;
                disconnect(servicePackMts, this);
                setInstallReasonCode(DataParameter.ErrorCode.CANNOT_CONNECT_TO_SERVER); //Installation error code
                log.d("Setting alarm for retry");
                // The interval is read in minutes: a value of 5 gives 5 * 60 * 1000 = 300000 ms
                // after the current elapsed realtime.
                int enterpriseConnectionRetryInterval = ConfigItems.getValueAsInt("enterpriseConnectionRetryInterval");
                AlarmManager alarmManager = (AlarmManager) getApplicationContext().getSystemService(ALARM_SERVICE);
                Intent retryEnterpriseConnection = new Intent(getApplicationContext(), MtsResumeDownloadEnterpriseConnectionService.class);
                // Request code 0 with no flags makes every such failure reuse one PendingIntent,
                // so a later set replaces the pending alarm rather than adding another.
                PendingIntent retryEnterpriseConnectionIntent = PendingIntent.getService(getApplicationContext(), 0, retryEnterpriseConnection, 0);
                long nextRetry = SystemClock.elapsedRealtime() + (enterpriseConnectionRetryInterval * 60 * 1000);
                // ELAPSED_REALTIME_WAKEUP counts from boot and wakes the device when the retry is
                // due.
                alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, nextRetry, retryEnterpriseConnectionIntent);
                // Stores the same elapsed-realtime value, not a wall-clock time.
                Preferences.setNextRetryConnectVerifyTime(nextRetry);
            }
            else {
                failedNotification(builder, servicePackMts, context.getString(R.string.mts_title_dialog_download_error),
                        context.getString(R.string.download_failed_server_error_message), context.getString(R.string.download_failed_server_error_message), DataParameter.ErrorCode.CANNOT_CONNECT_TO_SERVER,
                        MtsDownloadActivity.getCannotConnectToServerErrorExtraCode(MtsDownloadActivity.WHAT_MESSAGE_ERROR_DOWNLOAD, servicePackMts, 0));
                m.what = MtsDownloadActivity.WHAT_MESSAGE_ERROR_DOWNLOAD;
                disconnect(servicePackMts, this);
                setInstallReasonCode(DataParameter.ErrorCode.CANNOT_CONNECT_TO_SERVER); //Installation error code
            }
            // A single send serves every branch that did not return; each of them has set m.what.
            try {
                if (mClientMessenger != null) {
                    log.v("Messenger#send instance[" + mClientMessenger.toString() + "],what=[" + m.what + "]", m.getData());
                    mClientMessenger.send(m);
                }
            } catch (RemoteException e) {
                log.w("sendErrorToCallback()", e);
            }
        }

		/**
		 * Marks only the content recorded by onDownloadComplete and stops at the first match;
		 * while the id is still -1 it marks nothing unless a content id is literally "-1".
		 */
		private void setInstallReasonCode(int errorCode) {
            // Content ids are parsed with Long.parseLong, which throws NumberFormatException for a
            // non-numeric id.
            for (MtsPackListGson.PackMts.Content content : servicePackMts.getContentList()) {
                log.d("setInstallReasonCode() ID:" + content.getId() + " mDownloadErrorContentId:" + mDownloadErrorContentId);
                // mark the content whose download reported an error
                if (Long.parseLong(content.getId()) == mDownloadErrorContentId) {
                    content.setInstallReasonCode(errorCode);
                    break;
                }
            }
        }

		/**
		 * resId is the Message what code, not a resource; the progress is also stored on the pack
		 * before the pack is put into the bundle.
		 */
		private void sendProgressMessage(int progress, int resId) {
			Message m = Message.obtain();
			Bundle data = new Bundle();

			servicePackMts.downloadPercent = progress;

			data.putSerializable("sp", servicePackMts);
			m.setData(data);
			m.what = resId;
			if (mClientMessenger != null) {
				try {
					log.v("Messenger#send instance[" + mClientMessenger.toString() + "],what=[" + m.what + "]", m.getData());
					mClientMessenger.send(m);
				} catch (RemoteException e) {
					log.w("onBatchComplete error", e);
				}
			}
		}
    }

    public DownloadServicebySDK(ServicePackMts pack, Messenger messenger, Context context) {

    }

    /**
     * Android creates services through this no-argument constructor.
     */
    public DownloadServicebySDK() {

    }

    /**
     * Returns null, so the service cannot be bound; clients talk to it only through the Messenger
     * in the start intent.
     */
    @Override
    public IBinder onBind(Intent arg0) {
        return null;
    }

    /**
     * Fetches the shared callback manager into the field; must run before connect.
     */
    private void init(Context context) {
        mtsDownloadCallbackManager = MtsDownloadCallbackManager.getInstance();
    }

    public void onCreate() {
        log.d("onCreate() ");
    }

    /**
     * Each call starts an independent download of one pack; several packs can run at once, all
     * sharing the one callback manager.
     */
    public int onStartCommand(Intent intent, int flags, int startId) {
        log.d("onStartCommand() ");
        // A null intent carries no pack, so the service stops itself.
        if (intent == null) {
            stopSelf();
            return START_STICKY;
        }

        final ServicePackMts sp = (ServicePackMts) intent.getSerializableExtra(EXTRA_PACK_MTS);
        final Messenger mClientMessenger = (Messenger) intent.getParcelableExtra(EXTRA_CLIENT_MESSENGER);

        // Both fields must be set before the listener is constructed, since its constructor builds
        // and posts the notification with them.
        mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        context = this;

        final DownloadCallbacksListener listener = new DownloadCallbacksListener(sp,  mClientMessenger);

        init(this);
        // connect does provider writes and request setup, so it runs on its own thread rather than
        // the main thread that delivers onStartCommand.
        Thread requestToDownServer = new Thread(new Runnable() {
            @Override
            public void run() {
                connect(mClientMessenger, listener, sp);
            }
        });
        requestToDownServer.start();

        // START_NOT_STICKY keeps the system from restarting the service after its process is
        // killed.
        return START_NOT_STICKY;
    }

    /**
     * Resets progress and the failing content id, registers the listener, then either completes at
     * once, fails for lack of space, or starts the download; every outcome except a started
     * download ends with disconnect.
     */
    public void connect(Messenger messenger, DownloadCallbacksListener downloadCallbacksListener, ServicePackMts sp) {
        sp.downloadPercent = 0;
        downloadCallbacksListener.mDownloadErrorContentId = -1;
        log.d("connect() mtsDownloadCallbackManager.registerListener(downloadCallbacksListener)");
        // Registered before the request is issued, so callbacks for this batch have a listener to
        // reach.
        mtsDownloadCallbackManager.registerListener(downloadCallbacksListener);
        MTSClient mtsClient = new MTSClient(context);
        List<DownloadRequest> content = addContentToReq(sp);
        Message m = null;
        try {
            // An empty list means every item was already installed or skipped, so the pack goes
            // straight to READY_TO_INSTALL without downloading.
            if (content.size() <= 0) {
                DownloadCPHelper.createDownloadsRecord(sp, context);
                DownloadCPHelper.updateDownloadStatus(context, sp.getId(), "READY_TO_INSTALL");
                m = Message.obtain();
                Bundle data = new Bundle();
                data.putSerializable("sp", sp);
                m.setData(data);
                m.what = MtsDownloadActivity.WHAT_MESSAGE_DOWNLOAD_COMPLETE;
                if (messenger != null) {
                    try {
                        log.v("Messenger#send instance[" + messenger.toString() + "],what=[" + m.what + "]", m.getData());
                        messenger.send(m);
                    } catch (RemoteException e) {
                        log.w("RemoteException", e);
                    }
                }
                // disconnect runs first, so this listener is already removed from the manager when
                // the manager is told the batch completed.
                disconnect(sp, downloadCallbacksListener);
                mtsDownloadCallbackManager.onBatchComplete(Long.valueOf(sp.getId()), null);
            } else {
                // Computed before the space check but stored in the downloads row only when there
                // is room.
                int packSize = MtsDownloadActivity.getPackFileSize(sp);
                // On too little space the client gets WHAT_MESSAGE_ERROR_NO_SPACE and the
                // notification is removed; no downloads row is created on this path.
                if(!DownloadCPHelper.isSpaceEnoughForPackDownloading(content, sp)) {
                    m = Message.obtain();
                    Bundle data = new Bundle();
                    data.putSerializable("sp", sp);
                    m.setData(data);
                    m.what = MtsDownloadActivity.WHAT_MESSAGE_ERROR_NO_SPACE;
                    if (messenger != null) {
                        try {
                            log.v("Messenger#send instance[" + messenger.toString() + "],what=[" + m.what + "]", m.getData());
                            messenger.send(m);
                        } catch (RemoteException e) {
                            e.printStackTrace();
                            log.w("RemoteException", e);
                        }
                    }
                    disconnect(sp, downloadCallbacksListener);
                    cancleNotification(sp);
                } else {
                    DownloadCPHelper.createDownloadsRecord(sp, context);
                    ContentValues values = new ContentValues();
                    values.put("packSize", packSize);
                    // The update needs the row that createDownloadsRecord just made, matched by
                    // packId.
                    getContentResolver().update(ContentProvider.URI_DOWNLOADS, values, "packId=?", new String[]{sp.getId()});
                    Bundle b = new Bundle();
                    // Core and default packs turn off the network-type check; for other packs the
                    // bundle has no such key.
                    if (sp.isCorePack() || sp.isDefaultPack()) {
                        b.putBoolean("bundleKeyIsNeedCheckNetworkType", false);
                    }
                    mtsClient.requestDownload(Long.valueOf(sp.getId()), content, mtsDownloadCallbackManager, b);
                    // Added only after requestDownload returns, so a request that throws leaves no
                    // client for the pack.
                    mtsDownloadClientManager.addClient(mtsClient, sp.getId());
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            m = Message.obtain();
            Bundle data = new Bundle();
            data.putSerializable("sp", sp);
            m.setData(data);
            m.what = MtsDownloadActivity.WHAT_MESSAGE_ERROR_HUBBLE_SERVICE;
            if (messenger != null) {
                try {
                    log.v("Messenger#send instance[" + messenger.toString() + "],what=[" + m.what + "]", m.getData());
                    messenger.send(m);
                } catch (RemoteException e1) {
                    log.w("RemoteException", e1);
                }
            }
            log.w("downloadContent", e);
            DownloadCPHelper.updateDownloadStatus(context, sp.getId(), "FAILED_NETWORK");
            disconnect(sp, downloadCallbacksListener);
            cancleNotification(sp);
        }
    }

    /**
     * Removes the pack's client and the listener, and stops the service only once the shared
     * callback manager holds no listeners, so another pack still downloading keeps it running;
     * with a null listener it stops at once.
     */
    private void disconnect(ServicePackMts sp, DownloadCallbacksListener downloadCallbacksListener) {
        MtsDownloadClientManager.getInstance().removeClient(sp.getId());
        if (downloadCallbacksListener != null) {
            MtsDownloadCallbackManager mgCallbackManager = MtsDownloadCallbackManager.getInstance();
            mgCallbackManager.removeListerner(downloadCallbacksListener);
            if (mgCallbackManager.getCallbackSize() == 0) {
                stopSelf();
            }
        } else {
            stopSelf();
        }
    }

    /**
     * Sets the title, the tap action and a 0% determinate bar on the builder without posting;
     * initialOngoingNotification posts it.
     */
    private void initNotification(Notification.Builder builder, ServicePackMts servicePackMts) {
        boolean defaultPack;
        String notTitle = servicePackMts.getTitle() + " pack";
        defaultPack = servicePackMts.isDefaultPack();

        long ts = Calendar.getInstance().getTimeInMillis();
        StringBuilder sb = new StringBuilder();

        // A default pack is titled "Default <carrier> Configuration"; any other pack uses its
        // title followed by " pack".
        if (defaultPack) {
            sb.append("Default ");
            sb.append(Util.getCarrier());
            sb.append(" Configuration");
        } else {
            sb.append(notTitle);
        }
        Intent intent;
        if (defaultPack) {
            intent = new Intent(context, MtsDefaultPackActivity.class);
            intent.putExtra("EXTRA_HAS_DEFAULT", servicePackMts);
            intent.putExtra("DefaultPackActivity.FROM_NOTIFICATION", true);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        } else {
            intent = new Intent(context, MtsPackDetails.class);
            intent.putExtra("sp", servicePackMts);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);

        }
        int notId = getNotificationId(servicePackMts.getId());
        // Uses the notification id as the request code so each pack gets its own PendingIntent,
        // and FLAG_UPDATE_CURRENT refreshes the pack extra on reuse.
        PendingIntent contentIntent = PendingIntent.getActivity(context, notId, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        builder.setContentTitle(sb.toString());
        builder.setContentText("0" + "%");
        builder.setSmallIcon(android.R.drawable.stat_sys_download);
        builder.setContentIntent(contentIntent);
        builder.setProgress(100, servicePackMts.downloadPercent,false);
        builder.setWhen(ts);
        // Stays ongoing until updateCompleteNotification or failedNotification posts a non-ongoing
        // one under the same id.
        builder.setOngoing(true);
    }

    /**
     * Shows an indeterminate bar until the first progress value arrives.
     */
    private synchronized void initialOngoingNotification(Notification.Builder builder, ServicePack pack) {
        if (builder != null) {
            builder.setProgress(100, 0, true);
            mNotificationManager.notify(getNotificationId(pack.getId()), builder.build());
        }
    }

    private synchronized void updateOngoingNotification(Notification.Builder builder, ServicePack pack) {
        if (builder != null) {
            // The title becomes the bare pack title, dropping the " pack" or default-pack wording
            // set by initNotification.
            builder.setContentTitle(pack.getTitle());
            builder.setSmallIcon(android.R.drawable.stat_sys_download);
            builder.setContentText(pack.downloadPercent + "%");
            builder.setProgress(100, pack.downloadPercent, false);
            // Clears an expanded style that a failure notification may have left on this reused
            // builder.
            builder.setStyle(null);
            mNotificationManager.notify(getNotificationId(pack.getId()), builder.build());
        }
    }

    /**
     * Uses a fresh builder, so none of the progress settings carry over; tapping it starts
     * MtsPackInstallerService with the pack.
     */
    private synchronized void updateCompleteNotification(ServicePack pack) {
        log.d("updateCompleteNotification() packid:" + pack.getId());
        Notification.Builder notificationBuilder = new Notification.Builder(context);
        Intent actionIntent = new Intent();
        actionIntent.putExtra("MtsPackInstallerService.Extra.service.pack", pack);
        actionIntent.setClass(context, MtsPackInstallerService.class);
        int notId = getNotificationId(pack.getId());
        PendingIntent intent = PendingIntent.getService(context, notId, actionIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        notificationBuilder.setContentIntent(intent);
        notificationBuilder.setOngoing(false);
        notificationBuilder.setSmallIcon(android.R.drawable.stat_sys_download_done);
        notificationBuilder.setContentTitle(context.getString(R.string.download_complete_title));
        notificationBuilder.setContentText(Html.fromHtml(String.format(context.getString(R.string.download_complete_message), pack.getTitle())));
        mNotificationManager.notify(getNotificationId(pack.getId()), notificationBuilder.build());
    }

    /**
     * The String argument goes into the text slot, not the title slot, so the title always falls
     * back to download_failed_title here.
     */
    synchronized void failedNotification(Notification.Builder builder, ServicePackMts sp, String title, int errorCode) {
        failedNotification(builder, sp, null, title, null, errorCode, null);
    }

    /**
     * Turns the pack's notification into a non-ongoing error entry under the same id; core packs,
     * whose builder is null, get nothing. A null title or text falls back to the default failed
     * strings, and text1 feeds the expanded view.
     */
    synchronized void failedNotification(Notification.Builder builder, ServicePackMts sp, String title, String text, String text1, int errorCode, String extraErrorCode) {
        CharSequence message = text;
        if (builder != null) {

            long when = System.currentTimeMillis();
            builder.setOngoing(false);
            builder.setSmallIcon(android.R.drawable.stat_notify_error);
            if (sp.isDefaultPack()) {
                builder.setTicker(String.format(context.getText(R.string.default_download_failed_ticker).toString(), Util.getCarrier()));
            } else {
                builder.setTicker(context.getText(R.string.download_failed_ticker));
            }

            if (text == null) {
                message = Html.fromHtml(String.format(context.getString(R.string.download_failed_message), sp.getTitle()));
            }
            builder.setWhen(when);
            // Keeps the bar at the percent reached when the failure happened.
            builder.setProgress(100, sp.downloadPercent,false);
            if (title != null) {
                builder.setContentTitle(title);
            } else {
                builder.setContentTitle(context.getText(R.string.download_failed_title));
            }

            builder.setContentText(message);
            // The shown code is errorCode followed directly by extraErrorCode, e.g. 7 with "x"
            // gives "7x", formatted with eh_pack_code; it goes after text1 in a big-text view, or
            // on its own line below the message when text1 is null.
            if (errorCode != 0) {
                String code = String.valueOf(errorCode);
                if (extraErrorCode != null) {
                    code = code + extraErrorCode;
                }
                String codeString = String.format(Util.getApplication().getResources().getString(R.string.eh_pack_code), String.valueOf(code));
                if (text1 != null) {
                    builder.setStyle(new Notification.BigTextStyle().bigText(text1 + codeString));
                }
                else
                    builder.setStyle(new Notification.InboxStyle().addLine(message).addLine(codeString));
            }
            else if (text1 != null) {
                // With no error code, only text1, when given, is shown expanded.
                builder.setStyle(new Notification.BigTextStyle().bigText(text1));
            }

            mNotificationManager.notify(getNotificationId(sp.getId()), builder.build());
        }
    }

    /**
     * Removes the pack's notification; any exception from the cancel is only logged.
     */
    private void cancleNotification(ServicePack pack) {
        try {
            mNotificationManager.cancel(getNotificationId(pack.getId()));
        }catch (Exception e){
            log.d("no previous notification");
        }
    }

    /**
     * String.hashCode gives the same id for the same pack id on every call, so notify, cancel and
     * the PendingIntent request codes all address one notification; two different pack ids can
     * share a hash.
     */
    public static int getNotificationId(String packId) {
        return packId.hashCode();
    }

    /**
     * Builds the download requests for the pack's content, icons, logos and terms.
	 */
	private List<DownloadRequest> addContentToReq(ServicePackMts sp) {
		// Here we're adding the content into downloadrequest if not already installed
		// by looking into content.isInstalled field
		List<DownloadRequest> content = new ArrayList<DownloadRequest>();
		// The pack's temporary folder, the base path of every request.
		File packTmpFolder = new File(InstallerUtil.getPackTmpFolderPath(this, sp.getId()));
		// One empty header map is shared by all requests.
		HashMap<String, String> headers = new HashMap<String, String>();

		int contentIndex = 0;
		for (MtsPackListGson.PackMts.Content packContent : sp.getContentList()) {
			if (log.isDebugLoggable()) {
				log.d("addContentToReq(): Checking filename: [" + contentIndex++ + "] id: " + packContent.getId() + ", file: "
						+ packContent.getFileName());
			}
			// The skip comes from the else-if chain itself, since the continue runs only when
			// debug logging is on.
			if (BuildConfig.UNSUPPORT_BOOKMARK && packContent.getType().equalsIgnoreCase("bookmark")) {
				if (log.isDebugLoggable()) {
					log.d("addContentToReq(): DownloadRequest ignore bookmark");
					continue;
				}
			} else if (packContent.getType().equalsIgnoreCase("ringtone") && Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
				if (log.isDebugLoggable()) {
					log.d("addContentToReq(): DownloadRequest ignore Ringtone for above N");
					continue;
				}
			} else if (!packContent.getIsInstalled()) {
                String filePath = packTmpFolder.getAbsolutePath();
                // Ids and sizes are parsed with Long.parseLong, so non-numeric values throw
                // NumberFormatException.
                long id = Long.parseLong(packContent.getId());
                long size = Long.parseLong(packContent.getSize());
				String url = packContent.getURL();
				String checksum = packContent.getMd5sum();
                // The file name is the last segment of the stored path, e.g. "a/b/c.png" gives
                // "c.png".
                String fileName = Uri.parse(packContent.getStoredPath()).getLastPathSegment();
				String contentVersion = packContent.getVersion();
                if (packContent.getType().equalsIgnoreCase("wallpaper")) {
                    filePath = packTmpFolder.getAbsolutePath() + "/wallpapers/";
                    // Made now: the batch's space check reads the free space of a request's folder (0 while missing).
                    new File(filePath).mkdirs();
                }
				DownloadRequest con = new DownloadRequest(id, size, url, checksum, fileName, contentVersion, filePath, headers);
                if (log.isDebugLoggable()) {
                    log.d("addContentToReq(): Download fileName added: " + fileName + " filePath: " + filePath);
                }
                content.add(con);
            }
        }
        // Icons, logos and terms are each requested only when not yet installed, named through
        // InstallerUtil.getUniFileName and saved in the folder root; a null list is skipped.
        if (sp.getIconList() != null) {
        for (MtsPackListGson.PackMts.Content iconContent : sp.getIconList()) {
				Long id = Long.parseLong(iconContent.getId());
                long size = Long.parseLong(iconContent.getSize());
                String url = iconContent.getURL();
                String checksum = iconContent.getMd5sum();
				String fileName = InstallerUtil.getUniFileName(iconContent.getId(), iconContent.getFileName());
                String contentVersion = iconContent.getVersion();
                String filePath = packTmpFolder.getAbsolutePath();
            // Built before the installed check, but only added when the icon is not installed.
            DownloadRequest con = new DownloadRequest(id, size, url, checksum, fileName, contentVersion, filePath, headers);
            if (!iconContent.getIsInstalled()) {
					log.d("onConnected() fileName:" + fileName + " filePath:" + filePath);
                content.add(con);
                }
            }
        }
        if (sp.getLogoList() != null) {
        for (MtsPackListGson.PackMts.Content logoContent : sp.getLogoList()) {
				Long id = Long.parseLong(logoContent.getId());
                long size = Long.parseLong(logoContent.getSize());
                String url = logoContent.getURL();
                String checksum = logoContent.getMd5sum();
				String fileName = InstallerUtil.getUniFileName(logoContent.getId(), logoContent.getFileName());
                String contentVersion = logoContent.getVersion();
                String filePath = packTmpFolder.getAbsolutePath();
            DownloadRequest con = new DownloadRequest(id, size, url, checksum, fileName, contentVersion, filePath, headers);
            if (!logoContent.getIsInstalled()) {
                    log.d("onConnected() fileName:" + fileName + " filePath:" + filePath);
                    content.add(con);
                }
            }
        }
        // An empty terms list is skipped like a null one.
        if (sp.getTandCList() != null && sp.getTandCList().size() > 0){
            for (MtsPackListGson.PackMts.Content termsAndConiditionsContent : sp.getTandCList()) {
                if (!termsAndConiditionsContent.getIsInstalled()) {
                    Long id = Long.parseLong(termsAndConiditionsContent.getId());
                    long size = Long.parseLong(termsAndConiditionsContent.getSize());
                    String url = termsAndConiditionsContent.getURL();
                    String checksum = termsAndConiditionsContent.getMd5sum();
                    String fileName = InstallerUtil.getUniFileName(termsAndConiditionsContent.getId(), termsAndConiditionsContent.getFileName());
                    String contentVersion = termsAndConiditionsContent.getVersion();
                    String filePath = packTmpFolder.getAbsolutePath();
                    DownloadRequest con = new DownloadRequest(id, size, url, checksum, fileName, contentVersion, filePath, headers);
                    if (log.isDebugLoggable()) {
						log.d("onConnected() fileName:" + fileName + " filePath:" + filePath);
                    }
                    content.add(con);
                }


            }
        }
        // May be empty, which connect treats as an already complete pack.
        return content;
    }

}
