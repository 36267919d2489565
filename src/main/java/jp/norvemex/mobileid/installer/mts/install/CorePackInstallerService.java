package jp.norvemex.mobileid.installer.mts.install;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.PowerManager;
import android.os.RemoteException;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

import jp.norvemex.mobileid.a.Logger;
import jp.norvemex.mobileid.installer.interfaces.DataParameter;
import jp.norvemex.mobileid.installer.mts.MtsCorePackService;
import jp.norvemex.mobileid.installer.mts.MtsServicePackParser;
import jp.norvemex.mobileid.installer.pack.model.MtsPackListGson;
import jp.norvemex.mobileid.installer.pack.model.PackInfo;
import jp.norvemex.mobileid.installer.pack.model.ServicePackMts;
import jp.norvemex.mobileid.installer.util.ConfigItems;
import jp.norvemex.mobileid.installer.util.DownloadCPHelper;
import jp.norvemex.mobileid.installer.util.InstallerUtil;
import jp.norvemex.mobileid.installer.util.Preferences;
import jp.norvemex.mobileid.installer.util.Util;
import jp.norvemex.mobileid.jv.hubble.tasks.reportstatus.ReportStatusHelper;

/**
 * Started service that installs one core pack per start request on a background thread. It tells
 * the client through its Messenger with what 102 on success or -103 on install errors, then stops
 * itself.
 */
public class CorePackInstallerService extends Service {

    private static final Logger log = Logger.getLogger(CorePackInstallerService.class);

    public static final String EXTRA_CLIENT_MESSENGER = "extra.Client.Messenger";
    public static final String EXTRA_SERVICE_PACK_MTS = "MtsPackInstallerService.Extra.service.pack";

    private final Object lock = new Object();
    private PowerManager mPowerManager;
    private int mActiveInstalls;
    private int mLastStartId;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        final ServicePackMts servicePack = (ServicePackMts) intent
                .getSerializableExtra(EXTRA_SERVICE_PACK_MTS);
        final Messenger messenger = (Messenger) intent
                .getParcelableExtra(EXTRA_CLIENT_MESSENGER);
        mPowerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
        // set the appropriate state for reporting status
        ReportStatusHelper helper = ReportStatusHelper.getInstance(servicePack.getPackId());
        if (helper != null){
            helper.setStateOnlyOnce(PackInfo.determineState(this.getApplicationContext(), servicePack));
        }

        // Spawn off a thread to do the actual installation
        final InstallObserver observer = new InstallObserver(servicePack, messenger);
        synchronized (this) {
            mActiveInstalls++;
            mLastStartId = startId;
        }
        // The work runs off the main thread because installAPK blocks on lock.wait() until
        // InstallObserver.packageInstalled calls notifyAll.
        new Thread(new Runnable() {
            public void run() {
                installCorePack(servicePack, messenger, observer);
            }
        }).start();

        return Service.START_NOT_STICKY; // Service.START_NOT_STICKY should avoid restarts and re-installs when killed
    }

    /**
     * The order is configs, then ToS, then applications, then finishInstall. The only application
     * installed is this app's own package (see installAPK), so config and ToS files are in place
     * before that install starts.
     */
    final void installCorePack(ServicePackMts servicePackMts, Messenger messenger,
            InstallObserver observer) {
        log.d("installCorePack()  servicePackMts:" + servicePackMts);
        // insure a WakeLock until install is done
        final PowerManager.WakeLock wl = mPowerManager.newWakeLock(PowerManager.FULL_WAKE_LOCK,
                Logger.getTag());
        // The wake lock covers the whole run. The finally block releases it and, once no other
        // install runs, calls stopSelf, so the service stops even if a step throws.
        wl.acquire();
        try {
            // list of one or more configurations provisioned by MTS pack........
            // extract the config file from CorePack contents and add to the ConfigItems object
            if(servicePackMts.getContentList() != null && servicePackMts.getContentList().size() > 0) {
                Boolean containsConfig = false;
                for (MtsPackListGson.PackMts.Content content : servicePackMts.getContentList()) {
                    // for saving config file for use later
                    if ("configuration".equalsIgnoreCase(content.getType())) {
                        containsConfig = true;
                        installConfig(content, servicePackMts);
                    }
                }
                // The old config is dropped only when the content list is non-empty and has no
                // configuration entry. A null or empty list leaves the existing config in place.
                if(!containsConfig) {
                    removeConfig();
                }

            }
            // content for list of Terms of Service provisioned by service pack........
            // for saving TOS data for use later - There will be default flag for each locale TOS since multiple terms of services
            // are possible with one core pack.
            if (servicePackMts.getTandCList() != null && servicePackMts.getTandCList().size() > 0) {
                for (MtsPackListGson.PackMts.Content content : servicePackMts.getTandCList()) {
                    if (log.isDebugLoggable()) {
                        log.d("CorePack Install ToS content-TOS version = " + content.getVersion() + ", id = " + content.getContentId());
                    }
                    // ToS already installed counts as success (reason 0). A failed move is
                    // recorded as 372, which finishInstall then sees as a pack error.
                    if (content.getIsInstalled()) {
                        content.setInstallReasonCode(0);
                    } else {
                        if (moveTOfSContents(content, servicePackMts.getId(), servicePackMts)) {
                            content.setInstallReasonCode(0);
                        } else {
                            content.setInstallReasonCode(DataParameter.ErrorCode.PACK_INSTALL_CORE_TOS);
                        }
                    }
                }
            }
            else // CoreServicePack does not contain a TOS
            {
                // Since there is no TOS downloaded, clear the existing ones. Otherwise, no TOS might show.
                removeExistingTOS();
            }

            // This is a second pass over the same list, installing only "application" entries,
            // after every config has been handled.
            if(servicePackMts.getContentList() != null && servicePackMts.getContentList().size() > 0) {
                for (MtsPackListGson.PackMts.Content content : servicePackMts.getContentList()) {
                    log.d("installCorePack()  content_fileName: " + content.getFileName());
                    if ("application".equalsIgnoreCase(content.getType())) {
                        observer.setContent(content);
                        installAPK(content, servicePackMts, observer);
                    }
                }
            }
            // This runs whether or not individual contents failed. finishInstall decides the
            // outcome from the reason codes set above.
            finishInstall(servicePackMts, messenger);
        } finally {
            if (wl.isHeld()) {
                wl.release();
            }
            synchronized (this) {
                if (--mActiveInstalls == 0) {
                    stopSelf(mLastStartId);
                }
            }
        }
    }

    /**
     * Remove the existing config from ConfigItem, the data base row and file
     */
    public static void removeConfig() {
        // Type 8 is the config type, matching registerFile(8, ...) in installConfig.
        ArrayList<String> configContentIdList = InstallerUtil.getContentIdByType(8, Util.getApplication().getApplicationContext());
        if(configContentIdList.size() > 0) {
            // only the first registered config is removed, as there is only one config which could be updated by later pack
            InstallerUtil.unRegisterAndDeleteFileByContentId(configContentIdList.get(0), Util.getApplication().getApplicationContext());
            // In-memory config items are cleared only when a registered config row existed.
            ConfigItems.instance().removeAllItems();
        }
        int configPackLimit = Integer.parseInt(ConfigItems.getValue("maxMobileNetworkPackSize"));
        if (log.isDebugLoggable()) {
            log.d("configPackSizeLimit:" + configPackLimit);
        }
    }

    /**
     * Remove the existing TOSs from the database row and memory
     */
    public static void removeExistingTOS() {
        // when the updated pack is down-loaded, the ToS flag will be reset for checking that TOS should be overwritten or not
        Preferences.setTosUpdateFlag(false);
        // Type 9 is the ToS type, matching registerFile(9, ...) in moveTOfSContents.
        ArrayList<String> contentIdList = InstallerUtil.getContentIdByType(9, Util.getApplication().getApplicationContext());
        if (log.isDebugLoggable()) {
            log.d("removeExistingTOS(): TOS content IDs are: " + contentIdList.toString());
        }
        if(contentIdList.size() >= 0) {
            for (int i = 0; i < contentIdList.size(); i++) {
                InstallerUtil.unRegisterAndDeleteFileByContentId(contentIdList.get(i), Util.getApplication().getApplicationContext());
            }
        }
    }

    /**
     * Test version of the removeExistingTOS() method.
     */
    public static void testRemoveExistingTOS() {
        // get all TOS registered in db
        ArrayList<String> contentIdList = InstallerUtil.getContentIdByType(9, Util.getApplication().getApplicationContext());
        // Iterate and remove all of them
        for (int i = 0; i < contentIdList.size(); i++) {
            // remove the file from file storage
            InstallerUtil.deleteFileByContentId(contentIdList.get(i), Util.getApplication().getApplicationContext());
        }
    }

    /**
     * Only content whose "package" attribute equals this app's package name is installed. Any
     * other package returns false without setting a reason code. It returns true when no install
     * was needed.
     */
    private boolean installAPK(MtsPackListGson.PackMts.Content content,
            ServicePackMts servicePackMts, InstallObserver observer) {
        log.d("installAPK(): ");
        boolean isUpdated = true;
        if (content.getAttributeValue("package").equalsIgnoreCase(getPackageName())) {
            boolean isNeedInstall;
            try {
                isNeedInstall = InstallerUtil.isNeedInstall(content,
                        servicePackMts,
                        0, this);

                // Content already installed, or not needing install, skips the lock and falls
                // through to return true.
                if (isNeedInstall && !content.getIsInstalled()) {
                    synchronized (lock) {
                        log.d("installAPK(): storedPath:" + content.getStoredPath() 
                                + " getFileName:" + content.getFileName());
                        // This flag is set only after the setup wizard has run. packageInstalled
                        // always clears it, whatever the return code.
                        if(Preferences.wasSetUpWizardExecuted()) {
                            Preferences.setIDAPKUpdatingInSetupWizard(true);
                        }
                        // The pack is saved before the install starts. InstallObserver resets it
                        // to null once the install result arrives.
                        Preferences.setCorePackBeforeUpdateAPK(servicePackMts);
                        observer.setContent(content);
                        InstallerUtil.installApp(content, servicePackMts, observer, Util.getApplication());
                        try {
                            log.d("installAPK(): lock wait");
                            // wait() releases the monitor on lock, so packageInstalled can enter
                            // its synchronized block and call notifyAll.
                            lock.wait();
                            log.d("installAPK(): lock notified, install continues:");
                        } catch (InterruptedException e) {
                            log.e("installAPK(): Something really bad happen while installing this app; Exception = " + e.toString());
                            // An interrupted wait is treated as a failed install, with the same
                            // reason code 312 as the exceptions below.
                            content.setInstallReasonCode(DataParameter.ErrorCode.PACK_INSTALL_APK_CLIENT);
                            isUpdated = false;
                        }
                        return isUpdated;
                    }
                }
                if (log.isDebugLoggable()) {
                    log.d("installAPK(): isNeedInstall = " + isNeedInstall
                            + "; contentAPK.getStoredPath() = "
                            + content.getStoredPath());
                }
            } catch (PackageManager.NameNotFoundException e) {
                // NameNotFoundException and NullPointerException from the need-install check both
                // record 312 and return false.
                isUpdated = false;
                log.w("updateAPK() Na", e);
                content.setInstallReasonCode(DataParameter.ErrorCode.PACK_INSTALL_APK_CLIENT);
            } catch(NullPointerException e) {
                isUpdated = false;
                log.w("updateAPK() Nu", e);
                content.setInstallReasonCode(DataParameter.ErrorCode.PACK_INSTALL_APK_CLIENT);
            }
        } else {
            isUpdated = false;
        }

        return isUpdated;
    }
    /**
     * Final step of install; for applications; for config; and for TOS alike
     */
    private void finishInstall(ServicePackMts servicePackMts, Messenger messenger) {
        log.d("CorePackInstallerService: finishInstall(): ");
        // log the report statuses for this pack
        ReportStatusHelper helper = ReportStatusHelper.getInstance(servicePackMts.getPackId());
        if (helper != null){
            log.d("finishInstall(): helper != null helper.createReportStatus");
            // Report statuses are logged before the error check, so both failed and successful
            // packs are reported.
            helper.logReportStatuses(servicePackMts);
        }
        if (servicePackMts.packHasInstallErrors()) {
            if (log.isDebugLoggable()) {
                log.d("CorePackInstallerService: finishInstall(): Pack has install errors; count = "
                        + servicePackMts.getContentInstallErrorCount());
            }
            // Mark the download as failed to install
            DownloadCPHelper.updateDownloadStatus(Util.getApplication(),
                    servicePackMts.getId(), "FAILED_INSTALL");
            // send error message back to client (activity)
            sendMessage(DataParameter.InstallingWhatMsg.WHAT_MESSAGE_ERROR_INSTALL,
                    servicePackMts, messenger);
        } else {
            if (log.isDebugLoggable()) {
                log.d("CorePackInstallerService: finishInstall(): Pack has NO install errors");
            }
            // Registration comes before deleteTargetFolder and before the 102 message, so the
            // client is told only after the DB rows exist.
            registerInDB(servicePackMts);
            // Clean up the pack's files after registering it in the DB
            InstallerUtil.deleteTargetFolder(this, servicePackMts);
            sendMessage(DataParameter.InstallingWhatMsg.WHAT_MESSAGE_FINISHED_INSTALL,
                    servicePackMts, messenger);
        }
    }

    /**
     * Install the config file to configuration folder
     * @param content containing the config file
     * @param servicePackMts only for registering the file
     */
    private void installConfig(MtsPackListGson.PackMts.Content content, ServicePackMts servicePackMts) {
        log.d("installConfig() config file = " + content.getStoredPath());
        File configFile = ConfigItems.getConfigItemsFile();
        // On a failed copy the reason is 371 and the config is neither refreshed nor registered.
        if(copyFile(new File(content.getStoredPath()), configFile)) {
            content.setInstallReasonCode(0); // set success in content
            // refresh reloads the items from the file just written, before it is registered.
            ConfigItems.refresh();
            // For a file path, this yields the file name, e.g. "/a/b/items.json" gives
            // "items.json".
            String configUri = Uri.parse(configFile.getAbsolutePath()).getLastPathSegment();
            InstallerUtil.registerFile(8, configFile.getAbsolutePath(), servicePackMts, configUri, this, content);
        } else {
            content.setInstallReasonCode(DataParameter.ErrorCode.PACK_INSTALL_CORE_CONFIG);
        }
    }

    /**
     * Specific method for a TOS content based on locale with an associated default attribute.
     */
    private boolean moveTOfSContents(MtsPackListGson.PackMts.Content content, String packId, ServicePackMts servicePackMts) {
        log.d("moveTOfSContents(): ");
        boolean moved = false;
        String locale = content.getAttributeValue("locale");
        // Sanity check...a ToS without a locale is skipped
        if (locale == null || locale.length() == 0) {
            log.w("moveTOfSContents(): locale attribute not set for ToS; packId: " + packId + " ...skipping");
        } else {
            String defaultLocale = content.getAttributeValue("default");
            if (log.isDebugLoggable()) {
                log.d("moveTOfSContents(): Lang [" + locale + "] - tOfS file = " + content.getStoredPath());
            }
            // This takes the text after the last separator, e.g. "/x/y/tos_en.html" gives
            // "tos_en.html". With no separator, lastIndexOf is -1 and the whole path is kept.
            String filename = content.getStoredPath().substring(content.getStoredPath().lastIndexOf(File.separatorChar) + 1);
            File newFile = new File(content.getStoredPath());
            File myTosDir = MtsCorePackService.getTosDir();
            File myFile = new File(myTosDir, filename);
            if (copyFile(newFile, myFile)) {
                moved = true;
                Preferences.setTermsFilename(locale == null ? "UNASSIGNED" : locale, filename);
                // A ToS becomes the default only for "yes" or "true", ignoring case. A missing
                // "default" attribute leaves the default unchanged.
                if ("yes".equalsIgnoreCase(defaultLocale) || "true".equalsIgnoreCase(defaultLocale)) {
                    Preferences.setDefaultTermsFilename(filename);
                }
                // setting TosUpdateFlag to true - Assumption : Only one TOS set having multiple locale TOSs for a single core pack version.
                Preferences.setTosUpdateFlag(true); 
                log.d("moveTOfSContents(): !!!!!!! TOS FLAG SET TO TRUE !!!!!!!");
                // Don't delete the TOS if newFile and myFile are the same
                if (! newFile.getAbsolutePath().equals(myFile.getAbsolutePath())) {
                    // The source is deleted only after a successful copy. When source and
                    // destination are the same path, copyFile returns true without copying, so
                    // deleting would remove the only copy.
                    newFile.delete();
                }
                if (log.isDebugLoggable()) {
                    log.d("moveTOfSContents(): Copying successful of ToS for language = " + locale);
                }

                InstallerUtil.registerFile(9, myFile.getAbsolutePath(), servicePackMts, filename, this, content);

            } else {
                log.w("moveTOfSContents(): " + newFile + " not copied successfully; continuing to try others");
            }
        }

        return moved;
    }

    /**
     * Copy file to destination overwriting if needed.
     *
     * @param src the file to copy
     * @param dest the destination file
     * @return boolean true if successful
     */
    private boolean copyFile(File src, File dest) {
        // sanity stuff
        if (src.getAbsoluteFile().equals(dest.getAbsoluteFile())) {
            if (log.isDebugLoggable()) {
                log.d("copyFile(): Files are same; " + src.getAbsolutePath());
            }
            return true;
        }
        if (!src.exists() || !src.isFile() || !src.canRead()) {
            return false;
        }

        int bufferSize = 4096;
        byte[] buffer = new byte[bufferSize];
        BufferedInputStream inputStream = null;
        BufferedOutputStream outputStream = null;
        boolean success = true;

        try {
            inputStream = new BufferedInputStream(new FileInputStream(src));
            // false truncates the destination, so an existing file is fully overwritten.
            outputStream = new BufferedOutputStream(new FileOutputStream(dest, false));
            int bytesRead;

            while ((bytesRead = inputStream.read(buffer)) != -1) {
                // Only bytesRead bytes are written, so a short final read is not padded with stale
                // buffer data.
                outputStream.write(buffer, 0, bytesRead);
            }
            // Flushing here lets a write error reach the IOException catch and set success to
            // false. Errors from close below are ignored.
            outputStream.flush();
            if (log.isDebugLoggable()) {
                log.d("copyFile(): Successfully copied " + src.getAbsolutePath()
                        + " to " + dest.getAbsolutePath());
            }
        } catch (FileNotFoundException e) {
            success = false;
            log.w("copyFile(): FAILED copy " + src.getAbsolutePath() + " to "
                    + dest.getAbsolutePath() + " -- " + e.toString());
        } catch (IOException e) {
            success = false;
            log.w("copyFile(): FAILED copy " + src.getAbsolutePath() + " to "
                    + dest.getAbsolutePath() + " -- " + e.toString());
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) { }
            }
            if (outputStream != null) {
                try {
                    outputStream.close();
                } catch (IOException e) { }
            }
        }

        return success;
    }

    /**
     * Parse this pack into the DB.
     */
    public static void registerInDB(ServicePackMts servicePackMts) {
        if (log.isVerboseLoggable()) {
            log.v("registerInDB(): Pack = " + servicePackMts.toString());
        }

        // The download status is set to INSTALLED before the pack's download rows are cleared.
        MtsServicePackParser.packIntoDB(servicePackMts, Util.getApplication(), false);
        DownloadCPHelper.updateDownloadStatus(Util.getApplication(),
                servicePackMts.getId(), "INSTALLED");
        // After an install complete, remove it from the downloads database
        DownloadCPHelper.clearDownloadsForPack(Util.getApplication(), servicePackMts.getId());
    }

    /**
     * Sends asynch message to the caller with ServicePackMts payload and the indicated what.
     * If client cannot receive message (e.g., MobileID was updated or otherwise dead) then we
     * will ignore.
     * @param what this is the Message.what field
     * @param servicePackMts payload will we bundle in Message.getData under the Key "sp"
     */
    private void sendMessage(int what, ServicePackMts servicePackMts,
            Messenger messenger) {
        log.d("sendMessage()");
        // With a null messenger the message is built but never sent. A RemoteException is logged
        // and dropped.
        Message msg = Message.obtain();
        // Put service pack as part of the outgoing message
        Bundle bundle = new Bundle();
        bundle.putSerializable("sp", servicePackMts);
        msg.setData(bundle);
        msg.what = what;
        if(messenger != null) {
            try {
                log.v("Messenger#send instance[" + messenger.toString()
                        + "],what=[" + msg.what + "]", msg.getData());
                messenger.send(msg);
            } catch (RemoteException e) {
                log.w("sendMessage error", e);
            }
        }
    }

    /**
     * This is the install callback for installAPK. It clears the update flags, passes the result
     * on to the base observer, then wakes the thread waiting in installAPK.
     */
    class InstallObserver extends AbstractCommonInstallObserver {
        Messenger mClientMessenger;

        public InstallObserver(ServicePackMts servicePackMts, Messenger messenger) {
            super(servicePackMts);
            mClientMessenger = messenger;
        }

        @Override
        public void packageInstalled(String packageName, int returnCode) {
            Preferences.setIDAPKUpdatingInSetupWizard(false);
            switch (returnCode) {
                case InstallerUtil.PackageManagerValues.INSTALL_SUCCEEDED:
                    log.i("InstallObserver package " + packageName + " installed successfully");
                    break;
                case InstallerUtil.PackageManagerValues.INSTALL_FAILED_ALREADY_EXISTS:
                    log.e("INSTALL_FAILED_ALREADY_EXISTS for package:" + packageName);
                    break;
                case InstallerUtil.PackageManagerValues.INSTALL_FAILED_INVALID_URI:
                    log.e("Invalid uri for package:" + packageName);
                    break;
                // Insufficient storage is not logged here but is still passed to
                // super.packageInstalled like every other code.
                case InstallerUtil.PackageManagerValues.INSTALL_FAILED_INSUFFICIENT_STORAGE:
                    break;
                case -25: // INSTALL_FAILED_VERSION_DOWNGRADE
                    log.e("INSTALL_FAILED_VERSION_DOWNGRADE  package:" + packageName);
                    break;
                default:
                    log.e("Installation failed (" + returnCode + ") for pkg=" + packageName);
                    break;
            }
            // This is cleared before notifyAll, so the resumed install thread sees the reset
            // state.
            Preferences.setCorePackBeforeUpdateAPK(null);
            super.packageInstalled(packageName, returnCode);
            // notifyAll must be called while holding the same lock object that installAPK waits
            // on.
            synchronized (CorePackInstallerService.this.lock) {
                CorePackInstallerService.this.lock.notifyAll();
            }
        }
    }
}
