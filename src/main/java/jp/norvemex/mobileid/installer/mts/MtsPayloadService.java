/*
 * Runs the retrieval step of a pack install: a start intent picks the default, core or numbered
 * pack, the matching MTS request is sent, and the outcome goes back to the caller as a Message on
 * the Messenger passed in the intent. Each request registers a DiscoveryCallbacksListener with the
 * shared MtsDiscoveryCallbackManager singleton, and that manager is what the client is handed as
 * its callback. onPayload then parses the JSON on a worker thread into a ServicePackMts. When it
 * is an update run, the pack's content list is trimmed. A result or error code is sent, and
 * disconnect unregisters the listener and stops the service.
 */
package jp.norvemex.mobileid.installer.mts;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import java.io.IOException;
import java.util.Vector;

import jp.norvemex.mobileid.a.Logger;
import jp.norvemex.mobileid.http.a.a.ErrorInfo;
import jp.norvemex.mobileid.http.a.a.ErrorCode;
import jp.norvemex.mobileid.http.tasks.mts.MTSClient;
import jp.norvemex.mobileid.installer.interfaces.DataParameter;
import jp.norvemex.mobileid.installer.mts.exception.MtsRequirePermissionException;
import jp.norvemex.mobileid.installer.pack.model.ComponentsRow;
import jp.norvemex.mobileid.installer.pack.model.MtsPackListGson;
import jp.norvemex.mobileid.installer.pack.model.PackInfo;
import jp.norvemex.mobileid.installer.pack.model.ServicePack;
import jp.norvemex.mobileid.installer.pack.model.ServicePackMts;
import jp.norvemex.mobileid.installer.util.DownloadCPHelper;
import jp.norvemex.mobileid.installer.util.Util;

/**
 * Started service, never bound; all replies to the caller travel through the Messenger taken from
 * the start intent.
 */
public class MtsPayloadService extends Service {
    static Logger log = Logger.getLogger(MtsPayloadService.class);

    private MTSClient mMTSClient;
    /**
     * Process-wide singleton shared by every listener this service registers; listeners are added
     * before each request and removed in disconnect.
     */
    private MtsDiscoveryCallbackManager mMtsPackContentCallbackManager;

    public static final String ACTION_DEFAULT_PACK = "eaction.default.pack";
    public static final String ACTION_CORE_PACK = "eaction.core.pack";
    public static final String ACTION_NON_DEFAULT_PACK = "eaction.nondefault.pack";
    public static final String CATEGORY_UPDATE_PROCESS = "category.update.process";
    /**
     * Read with getLongExtra and a default of 0, so an intent without this extra yields pack id 0
     * rather than null.
     */
    public static final String EXTRA_PACK_ID = "extra.pack.id";
    /**
     * Parcelable Messenger of the caller; when absent, every sendMessage call silently does
     * nothing.
     */
    public static final String EXTRA_CLIENT_MESSENGER = "extra.client.messenger";

    /**
     * Called on each non-null start command, so each start builds a new MTSClient; the manager is
     * the same instance every time.
     */
    private void init() {
        // Initialize the MTSClient
        mMTSClient = new MTSClient(this);
        mMtsPackContentCallbackManager = MtsDiscoveryCallbackManager.getInstance();
    }

    /**
     * Default-pack request: the listener is built with the default flag set and the fixed default
     * pack id, and is registered before the request so it is already in place when the manager is
     * called back.
     */
    public void startDefaultPackProcess(Messenger messenger, boolean isUpdateProcess) {
        DiscoveryCallbacksListener callbacksListener =
                new DiscoveryCallbacksListener(true, messenger, DataParameter.DEFAULT_PACK_ID, isUpdateProcess);
        mMtsPackContentCallbackManager.registerListener(callbacksListener);
        log.d("startDefaultPackProcess() requestDefaultPayload:");
        mMTSClient.requestDefaultPayload(mMtsPackContentCallbackManager);
    }

    /**
     * Core-pack request; the default flag is false and isCorePack is set after construction, which
     * sends onPayload into its core branch.
     */
    public void startCorePackProcess(Messenger messenger, boolean isUpdateProcess) {
        DiscoveryCallbacksListener callbacksListener =
                new DiscoveryCallbacksListener(false, messenger, DataParameter.CORE_PACK_ID, isUpdateProcess);
        callbacksListener.isCorePack = true;
        mMtsPackContentCallbackManager.registerListener(callbacksListener);
        log.d("startCorePackProcess() requestCorePayload:");
        mMTSClient.requestCorePayload(mMtsPackContentCallbackManager);
    }

    /**
     * Handles an explicitly numbered pack, and marks it as the default pack when the id equals the
     * stored default pack id as a string, e.g. stored "42" and packId 42 gives true, so onPayload
     * takes the default branch and also saves the payload.
     */
    public void startNonDefaultPackProcess(Long packId, Messenger messenger, boolean isUpdateProcess) {
        String defaultPackId = DownloadCPHelper.getDefaultPackId();
        Boolean isDefaultPack = false;
        if (null != defaultPackId && defaultPackId.equals(String.valueOf(packId))) {
            isDefaultPack = true;
        }
        DiscoveryCallbacksListener callbacksListener =
                new DiscoveryCallbacksListener(isDefaultPack, messenger, packId, isUpdateProcess);
        mMtsPackContentCallbackManager.registerListener(callbacksListener);
        // The listener is registered even on the null branch; that branch only sends an error and
        // does not remove it.
        if (null != packId) {
            log.d("onConnected() requestPayload packID:" + packId);
            mMTSClient.requestPayload(packId, mMtsPackContentCallbackManager);
        } else {
            // pack ID is null, report an invalid pack ID to the client
            sendMessage(MtsDownloadActivity.WHAT_MESSAGE_ERROR_PAYLOAD_PREPARE, null, messenger);
        }
    }

    /**
     * Service-level reply without an arg1 reason; the pack, possibly null, goes into the bundle
     * under key "sp", the key the receiving handler reads it back from.
     */
    final void sendMessage(int what, ServicePackMts servicePack, Messenger mClientMessenger) {
        Message message = Message.obtain();
        // create a bundle and put the obj as value
        Bundle data = new Bundle();
        data.putSerializable("sp", servicePack);
        // set the data in the message and send
        message.setData(data);
        message.what = what;
        if (null != mClientMessenger) {
            try {
                log.v("Messenger#send instance[" + mClientMessenger.toString() + "],what=[" + message.what + "]", message.getData());
                mClientMessenger.send(message);
            } catch (RemoteException e) {
                // A failed send is only logged; the caller is not told and processing continues.
                log.w("onBatchComplete error", e);
            }
        }
    }

    /**
     * Ends one request: unregisters the listener from the shared manager and asks the service to
     * stop.
     */
    final void disconnect(DiscoveryCallbacksListener callbacksListener) {
        mMtsPackContentCallbackManager.removeListerner(callbacksListener);
        stopSelf();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // No binding is offered; callers use startService with a Messenger extra instead.
        return null;
    }

    @Override
    public void onCreate() {
        log.d("onCreate() ");
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {
        log.d("onStartCommand(): ");
        int retVal;

        // A null intent means there is nothing to handle, so the service stops at once.
        if (intent == null) {
            log.d("onStartCommand(): Intent is null");
            stopSelf();
            retVal = Service.START_STICKY;
        } else {
            // init runs on the main thread before the worker starts, so the client and manager
            // exist before any start method uses them.
            this.init();

            // The provisioning check, intent parsing and network request all run on this new
            // thread, keeping them off the main thread that delivers onStartCommand.
            new Thread(new Runnable() {

                @Override
                public void run() {
                    String action;
                    Long packId;
                    boolean isUpdateProcess;
                    Messenger messenger;

                    messenger = intent.getParcelableExtra(EXTRA_CLIENT_MESSENGER);

                    if (log.isDebugLoggable()) {
                        log.d("onStartCommand(): Messenger is NULL? " + ((messenger == null) ?  "YES" : "NO"));
                    }

                    // check for Provisioning status
                    MtsDataServerManager mtsDataServerManager = new MtsDataServerManager();
                    boolean isProvisioningComplete = mtsDataServerManager.isProvisioningComplete();

                    // Without complete provisioning no request is made; the caller gets
                    // NO_PROVISION with a null pack and the service keeps running.
                    if (!isProvisioningComplete) {
                        // Provisioning information are not complete.
                        sendMessage(MtsDownloadActivity.WHAT_MESSAGE_ERROR_NO_PROVISION, null, messenger);
                    } else {
                        action = intent.getAction();
                        packId = intent.getLongExtra(EXTRA_PACK_ID, 0);
                        intent.getStringExtra("scheme");
                        intent.getCategories();
                        // The update mode comes from this boolean extra; CATEGORY_UPDATE_PROCESS
                        // is not what decides it here.
                        isUpdateProcess = intent.getBooleanExtra("com.evdaro.w.installer.IS_UPDATE_PROCESS", false);

                        // Actions are matched case-insensitively; an unknown action is only logged
                        // and starts no request.
                        if (ACTION_DEFAULT_PACK.equalsIgnoreCase(action)) {
                            startDefaultPackProcess(messenger, isUpdateProcess);
                        } else if (ACTION_CORE_PACK.equalsIgnoreCase(action)) {
                            startCorePackProcess(messenger, isUpdateProcess);
                        } else if (ACTION_NON_DEFAULT_PACK.equalsIgnoreCase(action)) {
                            startNonDefaultPackProcess(packId, messenger, isUpdateProcess);
                        } else {
                            log.d("onStartCommand(): Unhandled action = [" + action + "]");
                        }
                    }
                }
            }).start();
            // The worker is already running, and if the system kills the process the service is
            // not restarted.
            retVal = Service.START_NOT_STICKY;
        }

        return retVal;
    }

    /**
     * Holds the context of one request (pack id, default/core/update flags, reply Messenger) and
     * turns the server's payload callback into a reply message; most of the other callbacks of the
     * interface are empty.
     */
    class DiscoveryCallbacksListener implements MtsDiscoveryCallbackManager.MtsDiscoveryCallbacks {

        boolean isDefaultPack = false;
        boolean isUpdateProcess = false;
        /* mClientMessenger when it was bind */
        Messenger mClientMessenger;
        boolean isCorePack = false;

        /**
         * Also returned by getPackID, identifying which pack this listener asked for.
         */
        long packID = DataParameter.DEFAULT_PACK_ID;

        /**
         * The second argument is the caller's Messenger, stored as the reply target.
         */
        public DiscoveryCallbacksListener(boolean mIsDefaultPack, Messenger iBinder, long packID,
                                          boolean isUpdateProcess) {
            this.mClientMessenger = iBinder;
            this.isDefaultPack = mIsDefaultPack;
            this.packID = packID;
            this.isUpdateProcess = isUpdateProcess;
        }

        @Override
        public void onPayload(final String payload, final long id, final ErrorInfo error) {

            // Only at verbose logging, a non-empty payload is also written out as manifest.json; a
            // write failure is logged and does not affect processing.
            if (log.isVerboseLoggable()) {
                log.v("MtsPayloadService.onPayload(): id: " + id
                        + "  isUpdateProcess: " + isUpdateProcess
                        + "  payload: " + payload);
                try {
                    if (payload != null && payload.length() > 0) {
                        Util.dumpToSdCard("manifest.json", false, payload.getBytes());
                    }
                } catch (IOException e) {
                    log.v("MtsPayloadService.onPayload(): " + e.getMessage());
                }
            }

            // Parsing and replying happen on another new thread, so the callback returns straight
            // away.
            new Thread(new Runnable() {

                @Override
                public void run() {
                    // Skeleton pack carrying only the id and flags; it is what the caller receives
                    // on errors, or when parsing yields no pack.
                    ServicePackMts mtsServicePack = new ServicePackMts();
                    mtsServicePack.setId(String.valueOf(packID));
                    mtsServicePack.setDefaultPack(isDefaultPack);
                    mtsServicePack.setUpdateProcess(isUpdateProcess);
                    if (isDefaultPack) {
                        log.d("MtsPayloadService.onPayload(): DEFAULT PAYLOAD; id = " + id);

                        mtsServicePack.setDefaultPack(true);

                        // Error mapping: a registration-rejected reason gives REGISTER_REJECT, an
                        // unhandled HTTP code of 422 gives DUPLICATE_REGISTRATION, and anything
                        // else gives ERROR_PAYLOAD.
                        if (error != null) {
                            // Error message
                            log.i("MtsPayloadService.onPayload(): getError:" + MtsDataServerManager.getErrorMessage(error.getErrorCode()));
                            if (error.getErrorCode().hasReason(ErrorCode.REASON_REJECT_REGISTRATION)) {
                                sendMessage(mClientMessenger, MtsDownloadActivity.WHAT_MESSAGE_ERROR_REGISTER_REJECT, mtsServicePack);
                            } else if (error.getErrorCode().hasReason(ErrorCode.REASON_UNHANDLED_HTTP_CODE) && error.getErrorCode().getHttpStatus() == 422) {
                                sendMessage(mClientMessenger, MtsDownloadActivity.WHAT_MESSAGE_ERROR_DUPLICATE_REGISTRATION, mtsServicePack);
                            } else {
                                sendMessage(mClientMessenger, MtsDownloadActivity.WHAT_MESSAGE_ERROR_PAYLOAD, mtsServicePack);
                            }
                            disconnect(DiscoveryCallbacksListener.this);
                            return;
                        }

                        try {
                            Gson gson = new Gson();
                            MtsPackListGson mtsPackList = gson.fromJson(payload, MtsPackListGson.class);
                            if (mtsPackList != null) {
                                mtsPackList.dump();
                            }
                            // A null parse result keeps the skeleton pack, so the caller still
                            // gets PAYLOAD_COMPLETE but without content.
                            ServicePackMts pack = MtsServicePackParser.parseFirstPack(mtsPackList, MtsPayloadService.this) ;
                            if (pack != null) {
                                mtsServicePack = pack;
                                // The raw payload is saved together with the parsed pack's version
                                // only when a pack was parsed.
                                Util.saveDefaultPayload(payload.getBytes(), pack.getVersion());
                            }

                            // Set again because the parsed pack replaces the skeleton and may not
                            // carry the default flag.
                            mtsServicePack.setDefaultPack(true);
                            setPackforUpdate(mtsServicePack, isUpdateProcess);
                        } catch (JsonSyntaxException e) {
                            log.w("MtsPayloadService.onPayload(): JsonSyntaxException");
                            sendMessage(mClientMessenger, MtsDownloadActivity.WHAT_MESSAGE_ERROR_SERVER, mtsServicePack);
                            disconnect(DiscoveryCallbacksListener.this);
                            return;
                        } catch (MtsRequirePermissionException re) {
                            log.d("MtsPayloadService.onPayload(): DEFAULT PAYLOAD; MtsRequirePermissionException");
                            sendMessage(mClientMessenger, MtsDownloadActivity.WHAT_MESSAGE_ERROR_PAYLOAD_REQUIRE_PERMISSION, mtsServicePack);
                            disconnect(DiscoveryCallbacksListener.this);
                            return;
                        } catch (Exception e) {
                            log.w("MtsPayloadService.onPayload(): ", e);
                            sendMessage(mClientMessenger, MtsDownloadActivity.WHAT_MESSAGE_ERROR_PAYLOAD, mtsServicePack);
                            disconnect(DiscoveryCallbacksListener.this);
                            return;
                        }
                        // On success control falls through to the disconnect after the branches.
                        sendMessage(mClientMessenger, MtsDownloadActivity.WHAT_MESSAGE_PAYLOAD_COMPLETE, mtsServicePack);
                    } else if (isCorePack) {
                        log.d("MtsPayloadService.onPayload(): CORE PAYLOAD; id:" + id);

                        // Marked CORE on the skeleton only; a parsed pack replacing it keeps its
                        // own type.
                        mtsServicePack.setPackType(ServicePack.PackType.CORE);

                        if (error != null) {
                            // Error message
                            log.i("MtsPayloadService.onPayload(): getError:" + MtsDataServerManager.getErrorMessage(error.getErrorCode()));
                            if (error.getErrorCode().hasReason(ErrorCode.REASON_REJECT_REGISTRATION)) {
                                sendMessage(mClientMessenger, MtsDownloadActivity.WHAT_MESSAGE_ERROR_REGISTER_REJECT, mtsServicePack);
                            } else if (error.getErrorCode().hasReason(ErrorCode.REASON_UNHANDLED_HTTP_CODE) && error.getErrorCode().getHttpStatus() == 422) {
                                sendMessage(mClientMessenger, MtsDownloadActivity.WHAT_MESSAGE_ERROR_DUPLICATE_REGISTRATION, mtsServicePack);
                            } else {
                                sendMessage(mClientMessenger, MtsDownloadActivity.WHAT_MESSAGE_ERROR_PAYLOAD, mtsServicePack);
                            }
                            disconnect(DiscoveryCallbacksListener.this);
                            return;
                        } else {
                            // success - proceed
                            log.d("MtsPayloadService.onPayload(): Payload on CORE pack without errors.");
                        }

                        try {
                            Gson gson = new Gson();
                            MtsPackListGson mtsPackList = gson.fromJson(payload, MtsPackListGson.class);
                            if (mtsPackList != null) {
                                mtsPackList.dump();
                            }
                            ServicePackMts pack = MtsServicePackParser.parseFirstPack(mtsPackList, MtsPayloadService.this) ;
                            if (pack != null) {
                                mtsServicePack = pack;
                            }
                            setPackforUpdate(mtsServicePack, isUpdateProcess);
                        } catch (NumberFormatException e) {
                            // NumberFormatException:
                            // empty String , String length is zero and
                            // first character of the string is neither a digit nor a plus(+) or a minus(-) sign
                            log.w("MtsPayloadService.onPayload(): ", e);
                            disconnect(DiscoveryCallbacksListener.this);
                            sendMessage(mClientMessenger, MtsDownloadActivity.WHAT_MESSAGE_ERROR_PAYLOAD_NUMBER_FORMAT_EXCEPTION, mtsServicePack);
                            return;
                        } catch (MtsRequirePermissionException re) {
                            sendMessage(mClientMessenger, MtsDownloadActivity.WHAT_MESSAGE_ERROR_PAYLOAD_REQUIRE_PERMISSION, mtsServicePack);
                            disconnect(DiscoveryCallbacksListener.this);
                            return;
                        } catch (JsonSyntaxException e) {
                            log.w("MtsPayloadService.onPayload(): JsonSyntaxException");
                            sendMessage(mClientMessenger, MtsDownloadActivity.WHAT_MESSAGE_ERROR_SERVER, mtsServicePack);
                            disconnect(DiscoveryCallbacksListener.this);
                            return;
                        } catch (Exception e) {
                            log.w("MtsPayloadService.onPayload(): ", e);
                            disconnect(DiscoveryCallbacksListener.this);
                            sendMessage(mClientMessenger, MtsDownloadActivity.WHAT_MESSAGE_ERROR_PAYLOAD, mtsServicePack);
                            return;
                        }
                        sendMessage(mClientMessenger, MtsDownloadActivity.WHAT_MESSAGE_PAYLOAD_COMPLETE, mtsServicePack);
                    } else {
                        // This branch only tells apart registration rejection; a 422 status here
                        // falls under ERROR_PAYLOAD.
                        if (error != null) {
                            // Error message
                            log.i("onPayload() getError:" + MtsDataServerManager.getErrorMessage(error.getErrorCode()));
                            if (error.getErrorCode().hasReason(ErrorCode.REASON_REJECT_REGISTRATION)) {
                                sendMessage(mClientMessenger, MtsDownloadActivity.WHAT_MESSAGE_ERROR_REGISTER_REJECT, mtsServicePack);
                            } else {
                                sendMessage(mClientMessenger, MtsDownloadActivity.WHAT_MESSAGE_ERROR_PAYLOAD, mtsServicePack);
                            }
                            disconnect(DiscoveryCallbacksListener.this);
                            return;
                        }
                        try {
                            Gson gson = new Gson();
                            MtsPackListGson mtsPackList = gson.fromJson(payload, MtsPackListGson.class);
                            if (mtsPackList != null) {
                                mtsPackList.dump();
                            }
                            // Unlike the other branches, the parse result replaces the skeleton
                            // directly, even when it is null.
                            mtsServicePack = MtsServicePackParser.parseFirstPack(mtsPackList, MtsPayloadService.this) ;
                            setPackforUpdate(mtsServicePack, isUpdateProcess);
                        } catch (MtsRequirePermissionException re) {
                            sendMessage(mClientMessenger, MtsDownloadActivity.WHAT_MESSAGE_ERROR_PAYLOAD_REQUIRE_PERMISSION, mtsServicePack);
                            disconnect(DiscoveryCallbacksListener.this);
                            return;
                        } catch (JsonSyntaxException e) {
                            log.w("MtsPayloadService.onPayload(): JsonSyntaxException");
                            sendMessage(mClientMessenger, MtsDownloadActivity.WHAT_MESSAGE_ERROR_SERVER, mtsServicePack);
                            disconnect(DiscoveryCallbacksListener.this);
                            return;
                        } catch (Exception e) {
                            log.w("onPayload()", e);
                            sendMessage(mClientMessenger, MtsDownloadActivity.WHAT_MESSAGE_ERROR_PAYLOAD, mtsServicePack);
                            disconnect(DiscoveryCallbacksListener.this);
                            return;
                        }
                        log.d("MtsPayloadService.onPayload() id:" + id + " sendMessage.WHAT_MESSAGE_PAYLOAD_COMPLETE");
                        sendMessage(mClientMessenger, MtsDownloadActivity.WHAT_MESSAGE_PAYLOAD_COMPLETE, mtsServicePack);
                    }
                    // Reached only after a PAYLOAD_COMPLETE reply; every error path has already
                    // disconnected and returned.
                    disconnect(DiscoveryCallbacksListener.this);
                }
            }).start();
        }

        /**
         * Listener-level reply; unlike the service-level one it adds a reason in arg1 for server
         * errors and logs when no Messenger is present.
         */
        final void sendMessage(Messenger mClientMessenger, int what, ServicePackMts servicePack) {
            Message message = Message.obtain();
            // create a bundle and put the obj as value
            Bundle data = new Bundle();
            data.putSerializable("sp", servicePack);
            // set the data in the message and send
            message.setData(data);
            message.what = what;
            // WHAT_MESSAGE_ERROR_SERVER is only sent after a JsonSyntaxException, so arg1 always
            // marks it as a JSON parse failure.
            if (what == MtsDownloadActivity.WHAT_MESSAGE_ERROR_SERVER) {
                message.arg1 = MtsDownloadActivity.REASON_MESSAGE_ERROR_JSON_PARSE;
            }

            if (null != mClientMessenger) {
                try {
                    log.v("Messenger#send instance[" + mClientMessenger.toString() + "],what=[" + message.what + "]", message.getData());
                    mClientMessenger.send(message);
                } catch (RemoteException e) {
                    log.w("sendMessage(): error", e);
                }
            } else if (log.isDebugLoggable()) {
                log.d("sendMessage(): messenger is null; message not sent");
            }
        }

        /**
         * Reduces the content list of the pack to what an update process has to download
         * @param servicePack {@link ServicePackMts}
         */
        final void setPackforUpdate(ServicePackMts servicePack, boolean isUpdateProcess) {
            // Does nothing for a normal install, so the full content list is kept; for CONTENTONLY
            // packs the list is also left unchanged.
            if (isUpdateProcess) {
                ServicePack.PackType packType = servicePack.getPackType();
                Vector<MtsPackListGson.PackMts.Content> cm = new Vector<MtsPackListGson.PackMts.Content>();
                if (!ServicePack.PackType.CONTENTONLY.get().equals(packType.get())) {
                    PackInfo activePackInfo = DownloadCPHelper.getActivePackInfo(MtsPayloadService.this);
                    // When the pack is the one currently active, only layout entries that differ
                    // from the stored layout component are kept; all non-layout entries always
                    // stay.
                    if (null != activePackInfo && servicePack.getId().equalsIgnoreCase(activePackInfo.id)) {
                        for (MtsPackListGson.PackMts.Content content : servicePack.getContentList()) {
                            // Example: stored layout component with content id "L1" and version
                            // "3": a layout entry L1 v3 is dropped, L1 v4 is kept, and L2 is kept;
                            // with no stored component, every layout entry is kept.
                            if (content.getType().equalsIgnoreCase("layout")) {
                                ComponentsRow layoutComponent = DownloadCPHelper.getLayoutComponent(servicePack.getId());
                                if (null == layoutComponent) {
                                    cm.add(content);
                                } else if (content.getId().equalsIgnoreCase(layoutComponent.MTS_contentID)) {
                                    if (!content.getVersion().equals(layoutComponent.componentVersion)) {
                                        cm.add(content);
                                    }
                                } else {
                                    cm.add(content);
                                }
                            } else {
                                cm.add(content);
                            }
                        }
                    } else {
                        // For a pack that is not active, all layout entries are removed and every
                        // other entry is kept.
                        for (MtsPackListGson.PackMts.Content content : servicePack.getContentList()) {
                            if (!content.getType().equalsIgnoreCase("layout")) {
                                cm.add(content);
                            }
                        }
                    }

                    // The filtered list replaces the original, and the pack is flagged as an
                    // update so the downloader receives only these entries.
                    servicePack.setContentList(cm);
                    servicePack.setUpdateProcess(true);
                }
            }
        }

        /**
         * Empty callbacks: this listener only handles payload results.
         */
        @Override
        public void onBundlesForCategory(String payload, long packID, int numOfBundle, ErrorInfo error) {
            // Empty implementation
        }

        @Override
        public void onMtsPackSearch(String payload, ErrorInfo error) {
            // Empty implementation
        }

        @Override
        public void onTandCs(String payload, long packID, ErrorInfo error) {
            // Empty implementation
        }

        @Override
        public void onPackByID(String payload, long packID, ErrorInfo error) {
            // Empty implementation
        }

        @Override
        public long getPackID() {
            return packID;
        }

        @Override
        public void onCategories(String payload, ErrorInfo error) {
            // Empty implementation
        }
    }
}
