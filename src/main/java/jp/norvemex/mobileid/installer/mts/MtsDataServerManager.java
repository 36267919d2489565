/*
 * Implements the data-server interface for the MTS back end by turning catalog, image, terms,
 * install and detail requests into helper calls, service starts and activity starts. Download and
 * install work is split by pack kind: default packs go to MtsDefaultService, core packs to
 * MtsCorePackService, and other packs to MtsResumeDownloadService or MtsPackInstallerService.
 * Progress reaches the pack browser through callbacks registered with the
 * MtsDownloadCallbackManager singleton. Shared state lives in Preferences, the downloads content
 * provider and the static terms helper field. isProvisioningComplete gates provisioning on device
 * identifiers, carrier id and SIM state.
 */
package jp.norvemex.mobileid.installer.mts;

import android.app.ActionBar;
import android.app.Activity;
import android.app.IntentService;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Messenger;
import android.telephony.TelephonyManager;
import android.text.Html;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.util.ArrayList;

import jp.norvemex.mobileid.a.Logger;
import jp.norvemex.mobileid.http.a.a.ErrorInfo;
import jp.norvemex.mobileid.http.a.a.ErrorCode;
import jp.norvemex.mobileid.http.tasks.c.NetworkUtil;
import jp.norvemex.mobileid.http.tasks.mts.MTSClient;
import jp.norvemex.mobileid.installer.ContentProvider;
import jp.norvemex.mobileid.installer.MobileIdHomeFragment;
import jp.norvemex.mobileid.installer.R;
import jp.norvemex.mobileid.installer.interfaces.DataServerFactory;
import jp.norvemex.mobileid.installer.interfaces.DataServerInterface;
import jp.norvemex.mobileid.installer.interfaces.ILoadPacks;
import jp.norvemex.mobileid.installer.mts.MtsDownloadCallbackManager.MtsDownloadCallbacks;
import jp.norvemex.mobileid.installer.mts.install.CorePackInstallerService;
import jp.norvemex.mobileid.installer.pack.model.PackInfo;
import jp.norvemex.mobileid.installer.pack.model.ServicePack;
import jp.norvemex.mobileid.installer.pack.model.ServicePackMts;
import jp.norvemex.mobileid.installer.service.ReportStatusConsumerService;
import jp.norvemex.mobileid.installer.util.ConfigItems;
import jp.norvemex.mobileid.installer.util.DownloadCPHelper;
import jp.norvemex.mobileid.installer.util.InstallerUtil;
import jp.norvemex.mobileid.installer.util.Preferences;
import jp.norvemex.mobileid.installer.util.SerializeUtil;
import jp.norvemex.mobileid.installer.util.Util;
import jp.norvemex.mobileid.jv.hubble.tasks.reportstatus.ReportStatusSerializer;

public class MtsDataServerManager implements DataServerInterface {

    static Logger log = Logger.getLogger(MtsDataServerManager.class);
    /**
     * Shared across all instances and replaced on each loadTermsAndConditions call, so it always
     * refers to the helper from the most recent request.
     */
    public static MtsTermAndConditionHelper mtsTermAndConditionHelper;

    @Override
    public void loadPacks(Activity activity, ILoadPacks iLoadPacks, final String url) {
        new MtsDiscoveryHelper(activity, iLoadPacks, url).connect();
    }

    @Override
    public void loadImgToView(ImageView imageView, final String url, TextView textView) {
        // The image (and caption, if one is given) start hidden; MtsImageHelper gets both views so
        // it can show them once the screenshot is loaded.
        imageView.setVisibility(View.GONE);
        if (null != textView) {
            textView.setVisibility(View.GONE);
        }
        new MtsImageHelper().loadScreenshot(imageView, url, textView);
    }

    @Override
    public void loadImgToView(ImageView imageView, final String url, int catalogSize) {
        NetworkUtil.getBaseHeaders(imageView.getContext()).put("x-test", "ID-TEST");
        new MtsImageHelper().loadScreenshot(imageView, url, catalogSize);
    }

    @Override
    public void loadImgToView(ImageView imageView, final String url, Runnable onLoaded) {
        imageView.setVisibility(View.GONE);
        // Passes null for the caption view, so only the image view and the completion runnable
        // take part in the load.
        new MtsImageHelper().loadScreenshot(imageView, url, null, onLoaded);
    }

    @Override
    public String loadCopMetaData(ServicePack servicePack) {
        return null;
    }

    @Override
    public void loadTermsAndConditions(String url, String packID, Messenger mActivityMessenger, Context context) {
        mtsTermAndConditionHelper = new MtsTermAndConditionHelper(context, mActivityMessenger);
        // The url argument is parsed with Long.valueOf, so it must hold a decimal number; any
        // other text throws NumberFormatException before connect is called.
        mtsTermAndConditionHelper.connect(packID, Long.valueOf(url));
    }

    @Override
    public ArrayList<ServicePack> searchPacks(String query, int type) {
        return null;
    }

    @Override
    public void installDefaultPack(final Context context, boolean flowFromSetupWizard) {
        log.d("installDefaultPack()");

        // When the caller is an IntentService it is asked to stop before the start request; a
        // caller that is an MtsCorePackService is stopped only after the start request is sent.
        if (context instanceof IntentService)
            ((IntentService) context).stopSelf();

        Intent intent = new Intent();
        intent.setClass(context, MtsDefaultService.class);
        // The boolean decides the download-only mode of MtsDefaultService; bootCompleteHandle sets
        // the same extra from Preferences instead of a parameter.
        intent.putExtra("extra.download.only", flowFromSetupWizard);
        log.v("CallStartService", intent);
        context.startService(intent);

        if (context instanceof MtsCorePackService)
            ((MtsCorePackService) context).stopSelf();
    }

    @Override
    public void retryDownloadDefaultPack(final Context context, ServicePack servicePack) {
        // The given pack is not used: a retry restarts the whole default-pack flow with the
        // setup-wizard flag set to false.
        installDefaultPack(context, false);
    }

    @Override
    public void onConnectivityChange() {
        // A missing context id from MTSClient triggers the internal parameter-update broadcast
        // before any pending download is resumed.
        if (new MTSClient(Util.getApplication()).getContextId() == null) {
            Intent i = new Intent("chameleon.intent.action.PARAM_UPDATED_INTERNAL");
            log.v("CallSendBroadcast", i);
            Util.getApplication().sendBroadcast(i);
        }
        ServicePackMts[] packs = DownloadCPHelper.getMtsDownloadingPacks(Util.getApplication());
        if (packs.length != 0) {
            log.i("onConnectivityChange() packs.length ConnectivityReceiver: " + packs.length);
            for (ServicePackMts servicePack : packs) {
                // Each pack still marked as downloading is routed through the factory's
                // bootCompleteHandle, which picks the default, core or regular resume path by pack
                // kind.
                DataServerFactory.getInstance(Util.getApplication()).bootCompleteHandle(servicePack, Util.getApplication());
            }
        }
    }

    @Override
    public void onConnectivityChangePackBrowserRefresh() {
        MobileIdHomeFragment packBrowserFragment = MobileIdHomeFragment.getInstance();
        // Refresh runs only when the singleton fragment exists and is visible; otherwise the
        // catalog is left as it is.
        if (packBrowserFragment != null && packBrowserFragment.isVisible())
            packBrowserFragment.refreshCatalog();
    }

    @Override
    public boolean isProvisioningComplete() {
        try {
            Class<?> systemPropertiesClass = Class.forName("android.os.SystemProperties");
            // SystemProperties is reached by reflection, looking up its two-argument get(key,
            // default) method.
            Method method = systemPropertiesClass.getMethod("get", new Class[]{String.class, String.class});
            final int SIM_STATE_ABSENT = 1;
            TelephonyManager telephonyManager = (TelephonyManager) Util.getApplication().getSystemService(Context.TELEPHONY_SERVICE);

            String deviceCarrier = ConfigItems.getValue("deviceCarrier");
            String MEID = ConfigItems.getValue("MEID");
            String MDN = ConfigItems.getValue("MDN");

            boolean hasSimCard = ConfigItems.isTrue("deviceHasSimCard");

            // Values come first from ConfigItems and fall back to the system property or
            // TelephonyManager only when the config value is null.
            if (deviceCarrier == null)
                deviceCarrier = (String) method.invoke(null, "ro.home.operator.carrierid", "Chameleon");

            if (MEID == null)
                MEID = telephonyManager.getDeviceId();

            if (MDN == null)
                MDN = telephonyManager.getLine1Number();

            if (!hasSimCard) {
                log.d("isProvisioningComplete() hasSimCard:" + hasSimCard);
                // A config value of false is not final: the live SIM state is used, and any state
                // other than absent (1) counts as having a SIM.
                hasSimCard = telephonyManager.getSimState() != SIM_STATE_ABSENT;
            }

            if (deviceCarrier.equalsIgnoreCase("Chameleon")) {
                return false;
            }

            // Identifiers beginning with six zeros count as unprovisioned, so an MEID of
            // "000000123" makes the method return false.
            if ((MEID == null) || MEID.startsWith("000000")) {
                log.d("isProvisioningComplete() MEID:" + MEID);
                return false;
            }

            if ((MDN == null) || MDN.startsWith("000000")) {
                log.d("isProvisioningComplete() MDN:" + MDN);
                return false;
            }

            if (!hasSimCard) {
                log.d("isProvisioningComplete() SIM_STATE_ABSENT");
                return false;
            }
        } catch (NoSuchMethodException e) {
            log.w("isProvisioningComplete()", e);
        } catch (ClassNotFoundException e) {
            log.w("isProvisioningComplete()", e);
        } catch (IllegalArgumentException e) {
            log.w("isProvisioningComplete()", e);
        } catch (IllegalAccessException e) {
            log.w("isProvisioningComplete()", e);
        } catch (InvocationTargetException e) {
            log.w("isProvisioningComplete()", e);
        }
        // Reached when every check passes or when any reflection step throws; those exceptions are
        // logged and the result is still true.
        return true;
    }

    @Override
    public void bootCompleteHandle(ServicePackMts servicePack, Context context) {
        if (servicePack.isDefaultPack()) {
            log.d("bootCompleteHandle() servicePack.isDefaultPack()");
            if (shouldMakeDefaultPackCheck(context)){
                boolean flowFromSetupWizard = Preferences.wasSetUpWizardExecuted();
                Intent intent = new Intent();
                intent.setClass(context, MtsDefaultService.class);
                intent.putExtra("extra.download.only", flowFromSetupWizard);
                log.v("CallStartService", intent);
                context.startService(intent);
            }else{
                log.d("bootCompleteHandle() Not necessary to make default pack check.");
            }
        }else if (servicePack.isCorePack()) {
            log.d("bootCompleteHandle() servicePack.isCorePack()");
            if (Util.shouldMakeDefaultPackCheck()) {
                Intent intent = new Intent(context, MtsCorePackService.class);
                // The action string tells MtsCorePackService which install path to take.
                intent.setAction("action.install.when.launching");
                log.v("CallStartService", intent);
                context.startService(intent);
            }
        } else {
            log.d("bootCompleteHandle() servicePack.regularPack()");
            Intent intent = new Intent(context, MtsResumeDownloadService.class);
            // Regular packs are resumed unconditionally, with the whole pack passed as an extra to
            // the resume service.
            intent.putExtra("servicePack", servicePack);
            log.v("CallStartService", intent);
            context.startService(intent);
        }
    }

    /**
     * Returns true only when the default pack has never been installed and either no download
     * record exists or that record's status needs work. Example: not installed with status
     * "FAILED" gives true, not installed with status "INSTALLED" gives false, and installed gives
     * false whatever the record says.
     */
    private static boolean shouldMakeDefaultPackCheck(Context context){
        boolean shouldCheck = false;

        boolean wasDefaultPackInstalled = Preferences.wasDefaultPackInstalled();
        ServicePack downloadingDefaultPack = DownloadCPHelper.getDownloadingDefaultPack(context);

        if(!wasDefaultPackInstalled) { //no need to check if default pack is installed
            if(downloadingDefaultPack != null) {
                String status = downloadingDefaultPack.getStatus();
                // A null status never triggers a check; "FAIL" and "INITI" are prefix matches,
                // "DOWNLOADING" must match exactly.
                if(status != null && (status.startsWith("FAIL") ||  status.startsWith("INITI") || status.equals("DOWNLOADING")) ){
                    shouldCheck = true;
                }
            }else{
                shouldCheck = true;
            }
        }
        return shouldCheck;
    }

    @Override
    public void packDetail(Context context, ServicePack servicePack) {
        Intent intent = new Intent(context, MtsPackDetails.class);
        intent.putExtra("sp", servicePack);
        // The activity is started from the application context, so NEW_TASK is needed; CLEAR_TOP
        // reuses an existing details screen.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        log.v("CallStartActivity", intent);
        Util.getApplication().startActivity(intent);
    }

    @Override
    public void packDetails(Context context, ServicePack servicePack) {
        Intent intent = new Intent(context, MtsPackDetails.class);
        intent.putExtra("sp", servicePack);
        // Same as packDetail except MULTIPLE_TASK, which lets a new details task open next to an
        // existing one.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
        log.v("CallStartActivity", intent);
        Util.getApplication().startActivity(intent);
    }

    @Override
    public String getCarrierFolderId() {
        return "MTSALLFOLDER";
    }

    @Override
    public boolean isCopPack(ServicePack servicePack) {
        // Packs compare by their type's string value; only CONTENTOVERLAY and CONTENTONLY count as
        // COP packs.
        if (servicePack.getPackType().get().equals(ServicePack.PackType.CONTENTOVERLAY.get()) || servicePack.getPackType().get().equals(ServicePack.PackType.CONTENTONLY.get())) {
            return true;
        }
        return false;
    }

    @Override
    public Object registerStatusListener(Context context, final PackInfo packInfo, final MobileIdHomeFragment fragment, final TextView textView, final ArrayList<PackInfo> packList) {
        // Only the batch events act; per-download events do nothing, since the manager matches
        // this listener by batch id.
        MtsDownloadCallbacks callbacks = new MtsDownloadCallbacks() {

            @Override
            public void onProgressUpdate(long downloadId, int progress) {
            }

            @Override
            public void onDownloadPaused(long downloadId) {
            }

            @Override
            public void onDownloadComplete(long downloadId, ErrorInfo errorMessage) {
            }

            @Override
            public void onBatchProgressUpdate(long batchId, final int downloadPercent) {
                // The percent is stored on the PackInfo even when the fragment is detached, so a
                // later redraw can show it; for 40 the string resource is formatted with 40.
                packInfo.downloadPercent = downloadPercent;
                if (fragment.getActivity() != null) {
                    fragment.getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            textView.setText(Html.fromHtml(String.format(fragment.getString(R.string.pack_downloading_msg), downloadPercent)));
                        }
                    });
                }
            }

            @Override
            public void onBatchPaused(long batchId) {
            }

            @Override
            public void onBatchComplete(long batchId, ErrorInfo errorMessage) {
                MtsDataServerManager.log.d("onBatchComplete() batchId:" + batchId);
                if (errorMessage != null) {
                    MtsDataServerManager.log.d("onBatchComplete() handle error:" + errorMessage.getErrorCode().getDescription());
                    // On failure the pack is dropped from the list the fragment shows, before the
                    // refresh below redraws it.
                    packList.remove(packInfo);
                }
                if (fragment.getActivity() != null) {
                    fragment.getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            fragment.refreshSwitchablePacks();
                        }
                    });
                }

                // The listener unregisters itself after the first batch completion, success or
                // failure, so no further events reach this fragment.
                MtsDownloadCallbackManager.getInstance().removeListerner(this);
            }

            @Override
            public long getContentID() {
                return 0;
            }

            @Override
            public long getBatchID() {
                // The batch id is the pack id parsed as a long, so PackInfo.id must be a decimal
                // number string.
                return Long.valueOf(packInfo.id);
            }

            @Override
            public boolean isDefaultPack() {
                return packInfo.isDefaultPack();
            }

            @Override
            public boolean isCorePack() {
                return packInfo.packType == ServicePack.PackType.CORE;
            }
        };
        MtsDownloadCallbackManager.getInstance().registerListener(callbacks);

        // The callbacks object is returned as an opaque token that the caller passes back to
        // removeStatusListener.
        return callbacks;
    }

    @Override
    public Object removeStatusListener(PackInfo packInfo, Object callbacks) {
        // PackInfo is not used; only a token of the MTS callback type is unregistered, and null is
        // always returned.
        if (callbacks instanceof MtsDownloadCallbacks) {
            MtsDownloadCallbacks mtsCallbacks = (MtsDownloadCallbacks) callbacks;
            MtsDownloadCallbackManager.getInstance().removeListerner(mtsCallbacks);
        }
        return null;
    }

    @Override
    public void startInstallerFromDB(Context context, final String installIntent, final String id) {
        if (MtsDataServerManager.log.isDebugLoggable()) MtsDataServerManager.log.d("startInstallerFromDB()");
        try {
            // The install intent is a serialized ServicePackMts string; a deserialization or cast
            // failure lands in the catch below.
            ServicePackMts servicePack = (ServicePackMts) SerializeUtil.StringTOObject(installIntent);
            Intent intent = new Intent();
            intent.putExtra("MtsPackInstallerService.Extra.service.pack", servicePack);
            // The service learns whether the setup wizard ran from Preferences, not from the
            // caller.
            intent.putExtra("com.evdaro.w.installer.SETUP_WIZARD_FLOW", Preferences.wasSetUpWizardExecuted());
            intent.setClass(context, MtsPackInstallerService.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            log.v("CallStartService", intent);
            context.startService(intent);
        } catch (Exception e) {
            //remove the wrong pack
            int removedID = context.getContentResolver().delete(ContentProvider.URI_DOWNLOADS, "packId=?", new String[]{id});
            // Logs how many rows were deleted; zero means no download row had that pack id.
            MtsDataServerManager.log.d("startInstallerFromDB(): removing pack = " + id + " removed = " + removedID);
        }
    }

    @Override
    public void startDetailFromDB(Context context, PackInfo packInfo) throws IOException, ClassNotFoundException {
        // Unlike startInstallerFromDB, failures here propagate to the caller and no download row
        // is removed.
        ServicePackMts servicePack = (ServicePackMts) SerializeUtil.StringTOObject(packInfo.installIntent);
        Intent intent = new Intent(context, MtsPackDetails.class);
        intent.putExtra("sp", servicePack);
        log.v("CallStartActivity", intent);
        context.startActivity(intent);
    }

    /**
     * Returns an empty string when no constant matches. Every message starts with a space so it
     * can be appended to Logger log line. The first match wins.
     */
    public static String getErrorMessage(ErrorCode errorType) {
        String errMsg = "";
        if (errorType.hasReason(ErrorCode.REASON_NO_CONNECTION)) {
            // Checks run in a fixed order, so an error carrying both no-connection and timeout
            // reasons reports only " REASON_NO_CONNECTION".
            errMsg = " REASON_NO_CONNECTION";
        } else if (errorType.hasReason(ErrorCode.REASON_NO_SPACE)) {
            errMsg = " REASON_NO_SPACE";
        } else if (errorType.hasReason(ErrorCode.REASON_TIMEOUT)) {
            errMsg = " REASON_TIMEOUT";
        } else if (errorType.hasReason(ErrorCode.REASON_UNHANDLED_HTTP_CODE)) {
            // Only this branch adds detail; an HTTP status of 503 yields "
            // REASON_UNHANDLED_HTTP_CODE http_status:503".
            errMsg = " REASON_UNHANDLED_HTTP_CODE" + " http_status:" + errorType.getHttpStatus();
        } else if (errorType.hasReason(ErrorCode.REASON_CANCELED)) {
            errMsg = " REASON_CANCELED";
        } else if (errorType.hasReason(ErrorCode.REASON_UNKNOWN)) {
            errMsg = " REASON_UNKNOWN";
        } else if (errorType.hasReason(ErrorCode.ERROR_REQUEST)) {
            errMsg = " ERROR_REQUEST";
        } else if (errorType.hasReason(ErrorCode.ERROR_DOWNLOAD)) {
            errMsg = " ERROR_DOWNLOAD";
        } else if (errorType.hasReason(ErrorCode.REASON_REJECT_REGISTRATION)) {
            errMsg = " REASON_REJECT_REGISTRATION";
        } else if (errorType.hasReason(ErrorCode.REASON_USE_WIFI)) {
            errMsg = " REASON_USE_WIFI";
        } else if (errorType.hasReason(ErrorCode.REASON_ENTERPRISE_CONNECTION)) {
            errMsg = " REASON_ENTERPRISE_CONNECTION";
        } else if (errorType.hasReason(ErrorCode.REASON_CHECKSUM_FAILED)) {
            errMsg = " REASON_CHECKSUM_FAILED";
        }
        return errMsg;
    }

    @Override
    public void initTandC(Activity activity) {
        ActionBar actionBar = activity.getActionBar();
        actionBar.setDisplayShowCustomEnabled(true);
        // The custom view has to be set before the title lookup below, because the title TextView
        // lives inside that layout.
        actionBar.setCustomView(R.layout.action_bar_title_layout);

        TextView title = (TextView) activity.findViewById(R.id.action_bar_title);
        title.setText(R.string.mts_title_terms_and_conditions);
    }

    @Override
    public ComponentName getSearchComponemt() {
        return new ComponentName("com.evdaro.w.installer", "jp.norvemex.mobileid.installer.mts.MtsSearchActivity");
    }

    @Override
    public void AfterIDUpdateItself(Context context) {
        log.d("AfterIDUpdateItself(): ");
        // When the app update happened during the setup wizard, the default-pack flow restarts in
        // download-only mode.
        if (Preferences.getIDAPKUpdatingInSetupWizard()) {
            DataServerFactory.getInstance(context).installDefaultPack(context, true);
        }

        ServicePackMts servicePackMts = Preferences.getCorePackBeforeUpdateAPK();
        log.d("AfterIDUpdateItself() servicePackMts:" + servicePackMts);

        for (String packID : DownloadCPHelper.getCorePackIDs()) {
            // Only the core pack saved before the update is handled, and only when its id is among
            // the current core pack ids.
            if (servicePackMts != null && servicePackMts.getId().equals(packID)) {
                CorePackInstallerService.registerInDB(servicePackMts);
                InstallerUtil.deleteTargetFolder(context,servicePackMts);
                // Clearing the saved pack keeps a later call from registering it and deleting its
                // folder a second time.
                Preferences.setCorePackBeforeUpdateAPK(null);

                ReportStatusSerializer rss = new ReportStatusSerializer();
                // The report service starts only when the serializer records the successful
                // update; the break then ends the search after the first match.
                if (rss.processSuccessfulClientUpdate(packID, servicePackMts.getVersion(), null)) {
                    Intent intent = new Intent(Util.getApplication(), ReportStatusConsumerService.class);
                    log.v("CallStartService", intent);
                    Util.getApplication().startService(intent);
                }
                break;
            }
        }
        // The setup-wizard flag is cleared on every call, whether or not any pack matched.
        Preferences.setIDAPKUpdatingInSetupWizard(false);
    }

    @Override
    public boolean isMTS() {
        return true;
    }

    @Override
    public int internetConnectionStatus() {
        // Always reports HTTP 200 without any network request.
        return HttpURLConnection.HTTP_OK;
    }

    @Override
    public String getCarrierName() {
        return Util.getApplication().getString(R.string.app_name);
    }
}
