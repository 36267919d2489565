/*
 * Application subclass that runs process-wide startup: it sets up utilities and logging, loads
 * configuration, then, unless running for a work-profile user, picks a launcher strategy, starts
 * the request manager on a background thread, arms the pack-update and status-report alarms and
 * starts the report service. A PREF_INIT_COMPLETE flag in the default shared preferences is
 * written false at the start of onCreate and true once launcher detection has finished. The chosen
 * LauncherStrategy lives in a static field, read through getLauncherStrategy and replaced by
 * setlauncherStrategy.
 */
package jp.norvemex.mobileid.installer;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.HandlerThread;
import android.preference.PreferenceManager;
import android.util.Log;

import jp.norvemex.mobileid.a.Logger;
import jp.norvemex.mobileid.installer.debug.MobileIDDebugModel;
import jp.norvemex.mobileid.installer.env.LauncherStrategy;
import jp.norvemex.mobileid.installer.env.LauncherStrategyFactory;
import jp.norvemex.mobileid.installer.interfaces.DataServerFactory;
import jp.norvemex.mobileid.installer.launcher.IDLauncherFacadeFactory;
import jp.norvemex.mobileid.installer.launcher.model.LauncherFacadeException;
import jp.norvemex.mobileid.installer.launcher.model.LauncherInfo;
import jp.norvemex.mobileid.installer.receiver.ConnectivityChangeReceiver;
import jp.norvemex.mobileid.installer.service.ReportStatusConsumerService;
import jp.norvemex.mobileid.installer.util.AlarmUtil;
import jp.norvemex.mobileid.installer.util.ConfigItems;
import jp.norvemex.mobileid.installer.util.DownloadCPHelper;
import jp.norvemex.mobileid.installer.util.Util;
import jp.norvemex.mobileid.jv.hubble.dm.RequestManager;
import jp.norvemex.mobileid.jv.hubble.tasks.reportstatus.ReportStatusSerializer;

public class WInstallerApp extends com.evdaro.w.installer.WInstallerApp {

    Logger log;
    public static final String PREF_INIT_COMPLETE = "WInstallerApp.PREF_INIT_COMPLETE";

    @Override
    public void onCreate() {

        super.onCreate();
        Util.init(this);
        // Written with commit(), which is synchronous, before any other work, so an early return
        // or an exception before the flag is set true leaves it false.
        PreferenceManager.getDefaultSharedPreferences(this).edit().putBoolean(PREF_INIT_COMPLETE, false).commit();

        { // Set up logger

            String logTag = getString(R.string.log_tag);
            // Debuggable builds log everything at VERBOSE; all other builds take their minimum
            // level from MobileIDDebugModel.
            if(Util.isDebuggableBuild()){

                Logger.initialize(this, logTag, Log.VERBOSE);

                log = Logger.getLogger(WInstallerApp.class);	// Cache this logger instance
                log.v("onCreate(): Logger initialized; android:debuggable set to TRUE in AndroidManifest");
            }
            else{

                Logger.initialize(this, logTag, MobileIDDebugModel.getMinLogLevel(this));

                log = Logger.getLogger(WInstallerApp.class);	// Cache this logger instance
                log.i("onCreate(): Logger initialized; prior to checking INFO on/off flag.");
            }

            log.logState();
        }

        {	// Initialize configuration settings

            // Must run before ConfigItems.isTrue and the configuration dump below, which both read
            // these settings.
            ConfigItems.init();
        }

        {
            // For a work-profile user startup stops here: no launcher strategy, request manager,
            // alarms or report service, and PREF_INIT_COMPLETE stays false.
            if(Util.isWorkProfileUser(this))
                return;
        }

        {	// Log the status of INFO messages if not a debug or snapshot build
            // Only builds that are neither debuggable nor snapshot consult the "infoLogsOn"
            // setting; when it is not true, INFO output is suppressed through Logger from here on.
            if(!Util.isDebuggableBuild() && !Util.isSnapshotBuild()){
                if(ConfigItems.isTrue("infoLogsOn"))
                    log.i("onCreate(): INFO messages will be shown.");
                else{
                    log.i("onCreate(): INFO messages will be suppressed.");
                    Logger.suppressInfo();
                }

            }
        }
        {		// Dump the configuration to the log

            if(log.isVerboseLoggable()){

                log.v("onCreate(): " + ConfigItems.instance().toStringLite());

            }
        }

        performStartupHousekeeping();

        // Determine the launcher strategy from the current launcher.
        try{

            LauncherInfo info = IDLauncherFacadeFactory.getFacadeInstance().getLauncherInfo();
            if(info.getLauncher() != null){
                log.d("onCreate(): facade.getLauncherInfo().getLauncher() = " + info.getLauncher());
            }else{
                log.d("onCreate(): facade.getLauncherInfo().getLauncher() = null.");
            }
            // The launcher from the facade may be null; when the resulting strategy has a
            // component name, setlauncherStrategy looks the strategy up again by that name and
            // replaces it.
            launcher = LauncherStrategyFactory.getLauncherStrategy(info.getLauncher());
            if (launcher.getComponentName() != null) {
                log.d("onCreate(): Found Launcher: " + launcher.getComponentName().toString());
                setlauncherStrategy(launcher.getComponentName());
            } else {
                log.e("onCreate(): Could not get the Launcher ComponentName");
            }
        }catch(LauncherFacadeException e){
            // On facade failure the static launcher field is left untouched, which is null unless
            // set earlier, so getLauncherStrategy can return null.
            log.e("onCreate(): Could not get the Launcher ComponentName");
        }

        PreferenceManager.getDefaultSharedPreferences(this).edit().putBoolean(PREF_INIT_COMPLETE, true).commit();

        {   // Starting request manager
            // RequestManager gets the looper of its own started thread so its work runs off the
            // main thread; the thread is not quit here and lives with the process.
            HandlerThread thread = new HandlerThread("RequestManager");
            thread.start();
            RequestManager.init(this, thread.getLooper());
        }

        ConfigItems.refresh();

        {   // Watch connectivity while packs are still downloading

            // The connectivity receiver is enabled only when the device is offline and at least
            // one pack download is still pending.
            if(!Util.isConnected(getApplicationContext())){

                if(DownloadCPHelper.getMtsDownloadingPacks(getApplicationContext()).length != 0){
                    ConnectivityChangeReceiver.enable(this);
                }
            }
        }

        AlarmUtil.setUpdatePackSingle(this, AlarmUtil.REQUEST_ID_PACK_UPDATE, false);

        ReportStatusSerializer.init(getApplicationContext());
        ReportStatusConsumerService.setupAlarm(getApplicationContext());
        // The service is started explicitly here as well as scheduled by the alarm above.
        Intent intent2 = new Intent(getApplicationContext(), ReportStatusConsumerService.class);
        log.v("CallStartService", intent2);
        getApplicationContext().startService(intent2);

        DataServerFactory.getInstance(this).AfterIDUpdateItself(this);
    }

    @Override
    public void onTerminate() {
        super.onTerminate();
    }

    /**
     * Shared by all callers in the process; written in onCreate and by setlauncherStrategy, with
     * no synchronization.
     */
    private static LauncherStrategy launcher = null;

    public static LauncherStrategy getLauncherStrategy(){
        return launcher;
    }

    public static void setlauncherStrategy(final ComponentName swClass){
        launcher = LauncherStrategyFactory.getLauncherStrategy(swClass);
    }

    private void performStartupHousekeeping(){
        determineHeadlessClient();
    }
    /**
     * Headless clients get ID disabled and every other device gets it enabled, on each process
     * start.
     */
    private void determineHeadlessClient(){
        if(Util.isHeadlessClient()){
            log.d("determineHeadlessClient(): Headless device; disabling ID");
            Util.disableId();
        }
        else{
            log.d("determineHeadlessClient(): Non-Headless device; enabling ID");
            Util.enableId();
        }
    }
}
