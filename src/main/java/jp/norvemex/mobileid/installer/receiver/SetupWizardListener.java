/*
 * Drives pack download and installation for the setup wizard and reports progress back to it by
 * broadcast. onReceive handles ACTION_DOWNLOAD and ACTION_INSTALL, and each starts its own thread.
 * The download path either starts MtsCorePackService or, if a default pack is already past
 * downloading, reports success right away. The install path hands the first ready pack to
 * MtsDataServerManager. The static broadcast methods send status intents that only receivers
 * holding the PACK_ACTIVITY permission get. They share the setup-wizard-executed preference with
 * the runnables: the two runnables and the download action set it, and it is cleared when a pack
 * is found already downloaded or when install failure is reported.
 */
package jp.norvemex.mobileid.installer.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import jp.norvemex.mobileid.a.Logger;
import jp.norvemex.mobileid.http.tasks.mts.MTSClient;
import jp.norvemex.mobileid.installer.DefaultConfigurationActivtiy;
import jp.norvemex.mobileid.installer.mts.MtsCorePackService;
import jp.norvemex.mobileid.installer.mts.MtsDataServerManager;
import jp.norvemex.mobileid.installer.pack.model.ServicePack;
import jp.norvemex.mobileid.installer.util.DownloadCPHelper;
import jp.norvemex.mobileid.installer.util.Preferences;
import jp.norvemex.mobileid.installer.util.Util;

/**
 * Broadcast Receiver called on installation and download of packs in the Setup Wizard
 * 
 *
 */
public class SetupWizardListener extends BroadcastReceiver {
    private final static Logger log = Logger.getLogger(SetupWizardListener.class);
    
    /**
     * Incoming actions this receiver dispatches on; any other action is only logged as a warning.
     */
    private final static String ACTION_DOWNLOAD = "com.evdaro.id.ACTION_DOWNLOAD";
    private final static String ACTION_INSTALL = "com.evdaro.id.ACTION_INSTALL";

    /**
     * Called when the broadcast is received.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        if (log.isInfoLoggable() && intent != null) {
            log.i("onReceive(): action = " + intent.getAction());
        }
        if (Util.isWorkProfileUser(context)) {
            return;
        }
        if (intent != null) {
            if(ACTION_DOWNLOAD.equals(intent.getAction())) {
                // The wizard flag is set and the param-update flag cleared before any download
                // work starts, so later status broadcasts see the wizard as active.
                Preferences.setSetUpWizardExecuted(true);
                Preferences.setParamUpdateExecuted(false);
                // The MTS context id is reset only when an update registration is pending, and
                // this happens before the download thread is started.
                if (DefaultConfigurationActivtiy.shouldRegisterUpdate()) {
                    MTSClient mtsClient = new MTSClient(context);
                    mtsClient.resetContextId();
                }
                startDefaultProcess();
            } else if (ACTION_INSTALL.equals(intent.getAction())) {
                processActionInstall(context);
                
            } else {
                log.w("onReceive(): Unhandled action = " + intent.getAction());
            }
        }
    }
    
    
    private void processActionInstall(Context context) {
        new Thread(new ActionInstallRunnable()).start();
    }

    private void startDefaultProcess() {
        new Thread(new ActionDownloadRunnable()).start();
    }

    
    /**
     * Runnable that processes the download of packs
     *
     */
    private class ActionDownloadRunnable implements Runnable {
        
        /**
         * Constructor
         */
        public ActionDownloadRunnable() {
        }
        
        public void run() {
            log.d("ActionDownloadRunnable.run()");
            // When a default pack check is needed, the service is started directly without looking
            // at any pack already being downloaded.
            if (Util.shouldMakeDefaultPackCheck()){
                Intent i = new Intent();
                i.setClass(Util.getApplication(), MtsCorePackService.class);
                
                log.v("CallStartService", i);
                Util.getApplication().startService(i);
            } else {
                // A pack that is already READY_TO_INSTALL, INSTALLING or INSTALLED (compared
                // ignoring case) makes the wizard move on to its install stage. Each of these
                // reports download success and clears the wizard flag. At most one of the three
                // checks matches. Any other status, such as an ongoing download, sends nothing and
                // leaves the flag set.
                ServicePack pack = DownloadCPHelper.getDownloadingDefaultPack(Util.getApplication());
                if (pack != null) {

                    // resume sequence to install stage.stage cp existed when setup wizard running. 
                    if (pack.getStatus().equalsIgnoreCase("READY_TO_INSTALL")) {
                        broadcastDownloadSuccess();
                        Preferences.setSetUpWizardExecuted(false);
                    }
                    
                    if (pack.getStatus().equalsIgnoreCase("INSTALLING")) {
                        broadcastDownloadSuccess();
                        Preferences.setSetUpWizardExecuted(false);
                    }
                    
                    if (pack.getStatus().equalsIgnoreCase("INSTALLED")) {
                        broadcastDownloadSuccess();
                        Preferences.setSetUpWizardExecuted(false);
                    }

                    
                } else {
                    // With no downloading default pack on record, the download is started through
                    // the same service as the check path.
                    Intent i = new Intent();
                    i.setClass(Util.getApplication(), MtsCorePackService.class);
                    
                    log.v("CallStartService", i);
                    Util.getApplication().startService(i);
                }
            }
        }
    }

    /**
     * Broadcasts a message that the pack is downloading.
     * 
     * @param progress - current download progress percentage
     */
    public static void broadcastDownloading(int progress) {
        Intent i = new Intent("com.evdaro.id.STATUS_DOWNLOADING");
        // The percentage travels as a string, so receivers read EXTRA_STATUS as text; for example
        // 42 is sent as "42".
        i.putExtra("com.evdaro.id.EXTRA_STATUS", Integer.toString(progress));
        // The permission string restricts delivery to receivers that hold PACK_ACTIVITY.
        Util.getApplication().sendBroadcast(i, "com.evdaro.id.permission.PACK_ACTIVITY");

        if (log.isInfoLoggable()) {
            log.i("Sending broadcast to setup wizard: " + i.getAction());
            if (log.isDebugLoggable()) {
                log.d("Intent: " + i.toUri(0));
                log.v("CallSendBroadcast", i);
            }
        }
    }

    /**
     * Broadcasts a message that downloading of pack is complete.
     */
    public static void broadcastDownloadSuccess() {
        Intent i = new Intent("com.evdaro.id.STATUS_DOWNLOAD_SUCCESS");
        Util.getApplication().sendBroadcast(i, "com.evdaro.id.permission.PACK_ACTIVITY");
        
        if (log.isInfoLoggable()) {
            log.i("Sending broadcast to setup wizard: " + i.getAction());
            if (log.isDebugLoggable()) {
                log.d("Intent: " + i.toUri(0));
                log.v("CallSendBroadcast", i);
            }
        }
    }

    /**
     * Broadcasts a message that downloading of pack failed
     * @param status - failure status
     */
    public static void broadcastDownloadFailed(String status) {
        // Unlike the no-argument overload below, this one carries the failure status in
        // EXTRA_STATUS.
        Intent i = new Intent("com.evdaro.id.STATUS_DOWNLOAD_FAILED");
        i.putExtra("com.evdaro.id.EXTRA_STATUS", status);
        Util.getApplication().sendBroadcast(i, "com.evdaro.id.permission.PACK_ACTIVITY");

        if (log.isInfoLoggable()) {
            log.i("Sending broadcast to setup wizard: " + i.getAction());
            if (log.isDebugLoggable()) {
                log.d("Intent: " + i.toUri(0));
                log.v("CallSendBroadcast", i);
            }
        }
    }


    /**
     * Broadcasts a message that downloading of pack failed
     */
    public static void broadcastDownloadFailed() {
        Intent i = new Intent("com.evdaro.id.STATUS_DOWNLOAD_FAILED");
        Util.getApplication().sendBroadcast(i, "com.evdaro.id.permission.PACK_ACTIVITY");
        
        if (log.isInfoLoggable()) {
            log.i("Sending broadcast to setup wizard: " + i.getAction());
            if (log.isDebugLoggable()) {
                log.d("Intent: " + i.toUri(0));
                log.v("CallSendBroadcast", i);
            }
        }
    }
    

    /**
     * Broadcasts a message that the pack is installing.
     * @param progress - current installation progress percentage
     */
    public static void braodcastInstalling(int progress) {
        // Shares the STATUS_INSTALLING action with broadcastIdUpdating, so receivers tell progress
        // from an ID update only by the EXTRA_STATUS value: a number versus "updating".
        Intent i = new Intent("com.evdaro.id.STATUS_INSTALLING");
        i.putExtra("com.evdaro.id.EXTRA_STATUS", Integer.toString(progress));
        Util.getApplication().sendBroadcast(i, "com.evdaro.id.permission.PACK_ACTIVITY");
        
        if (log.isInfoLoggable()) {
            log.i("Sending broadcast to setup wizard: " + i.getAction());
            if (log.isDebugLoggable()) {
                log.d("Intent: " + i.toUri(0));
                log.v("CallSendBroadcast", i);
            }
        }
    }

    /**
     * Broadcasts a message that installation of pack failed
     */
    public static void broadcastInstallFailed() {
        // Nothing is sent unless the wizard flag is set. The flag is cleared after sending, so a
        // second failure is not broadcast until a download or install action sets the flag again.
        if (Preferences.wasSetUpWizardExecuted()) {
            Intent i = new Intent("com.evdaro.id.STATUS_INSTALL_FAILED");
            Util.getApplication().sendBroadcast(i, "com.evdaro.id.permission.PACK_ACTIVITY");
            
            if (log.isInfoLoggable()) {
                log.i("Sending broadcast to setup wizard: " + i.getAction());
                if (log.isDebugLoggable()) {
                    log.d("Intent: " + i.toUri(0));
                    log.v("CallSendBroadcast", i);
                }
            }
            Preferences.setSetUpWizardExecuted(false);
        }

    }
    
    /**
     * Broadcasts a message that installation of pack succeeded
     */
    public static void broadcastInstallSuccess() {
        Intent i = new Intent("com.evdaro.id.STATUS_INSTALL_SUCCESS");
        Util.getApplication().sendBroadcast(i, "com.evdaro.id.permission.PACK_ACTIVITY");
        
        if (log.isInfoLoggable()) {
            log.i("Sending broadcast to setup wizard: " + i.getAction());
            if (log.isDebugLoggable()) {
                log.d("Intent: " + i.toUri(0));
                log.v("CallSendBroadcast", i);
            }
        }
    }

    /**
     * Broadcasts a message that the ID is being updated
     */
    public static void broadcastIdUpdating() {
        // Same action as the installing progress broadcast, but with the fixed status "updating"
        // instead of a percentage.
        Intent i = new Intent("com.evdaro.id.STATUS_INSTALLING");
        i.putExtra("com.evdaro.id.EXTRA_STATUS", "updating");
        Util.getApplication().sendBroadcast(i, "com.evdaro.id.permission.PACK_ACTIVITY");
        
        if (log.isInfoLoggable()) {
            log.i("Sending broadcast to setup wizard: " + i.getAction());
            if (log.isDebugLoggable()) {
                log.d("Intent: " + i.toUri(0));
                log.v("CallSendBroadcast", i);
            }
        }
    }


    
    /**
     * Broadcasts a message that no download or installation action is needed
     */
    public static void broadcastNoAction() {
        Intent i = new Intent("com.evdaro.id.STATUS_DOWNLOAD_NO_ACTION");
        Util.getApplication().sendBroadcast(i, "com.evdaro.id.permission.PACK_ACTIVITY");
        
        if (log.isInfoLoggable()) {
            log.i("Sending broadcast to setup wizard: " + i.getAction());
            if (log.isDebugLoggable()) {
                log.d("Intent: " + i.toUri(0));
                log.v("CallSendBroadcast", i);
            }
        }
    }


    public static void broadcastInstallDialogDismiss(){
        // This action uses a different prefix from the other status broadcasts but is guarded by
        // the same permission.
        Intent i = new Intent("jp.norvemex.mobileid.INSTALL_DIALOG_DISMISS");
        Util.getApplication().sendBroadcast(i, "com.evdaro.id.permission.PACK_ACTIVITY");
        
        if (log.isInfoLoggable()) {
            log.i("Sending broadcast to setup wizard: " + i.getAction());
            if (log.isDebugLoggable()) {
                log.d("Intent: " + i.toUri(0));
                log.v("CallSendBroadcast", i);
            }
        }    	
    }
    
    /**
     * Runnable that processes the installation of packs
     *
     */
    private class ActionInstallRunnable implements Runnable {
        
        /**
         * Constructor
         */
        public ActionInstallRunnable() {
        }

        public void run() {
            log.d("ActionInstallRunnable.run()");
            // The flag is set first so that broadcastInstallFailed, which only fires while it is
            // true, can report a failure from this install.
            Preferences.setSetUpWizardExecuted(true);
            
            ServicePack[] packs = DownloadCPHelper.getReadyToInstallDefaultPacks(Util.getApplication());
            // Only packs[0] is installed, and any further ready packs are left alone. When the
            // default pack has the same version, "no action" is broadcast, yet the install still
            // starts.
            if(packs.length > 0){
                if(Preferences.isDefaultPackSameVersion()){
                    broadcastNoAction();
                }
                ServicePack pack = packs[0];
                MtsDataServerManager dsManager = new MtsDataServerManager();
                dsManager.startInstallerFromDB(Util.getApplication(), pack.installIntent, pack.getId());
            } else {
                // An empty result tells the wizard that nothing needs to be installed.
                broadcastNoAction();
            }
        }
    }
}
