package com.evdaro.w.installer.service;

import android.app.IntentService;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Environment;
import android.preference.PreferenceManager;

import com.evdaro.id.logger.Logger;
import com.evdaro.w.installer.SprintIdHome;
import com.evdaro.w.installer.dev.DeveloperPermissions;
import com.evdaro.w.installer.receiver.MiscReceiver;
import com.evdaro.w.installer.util.Preferences;
import com.evdaro.w.installer.util.Util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.nio.channels.FileChannel;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class TestService extends IntentService {

    public final static String ACTION_DUMP_DB = "ACTION_DUMP_DB";
    public static final String ACTION_LAUNCH_ID = "ACTION_LAUNCH_ID";
    public static final String ACTION_HTC_INTENT = "ACTION_HTC_INTENT";
    public static final String ACTION_ENABLE_ID = "ACTION_ENABLE_ID";
    public static final String ACTION_DISABLE_ID = "ACTION_DISABLE_ID";
    public static final String ACTION_ENABLE_DEV_MODE = "ACTION_ENABLE_DEV_MODE";
    public static final String ACTION_DISABLE_DEV_MODE = "ACTION_DISABLE_DEV_MODE";
    public static final String ACTION_DEFAULT_PACK = "ACTION_DEFAULT_PACK";

    private Logger log = Logger.getLogger(TestService.class);

    public TestService() {
        super("TestService");
    }

    public TestService(String name) {
        super(name);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        log.i("onHandleIntent(): ");
        if(intent != null) {
            String action = intent.getAction();
            log.i("onHandleIntent(): " + action);
            if(ACTION_DUMP_DB.equals(action)) {
                dumpDatabaseToDisk();
            } else if (ACTION_LAUNCH_ID.equals(action)) {
                launchIdClient();
            } else if (ACTION_HTC_INTENT.equals(action)) {
                fakeCompleteIntent();
            } else if (ACTION_ENABLE_ID.equals(action)) {
                enableId();
            } else if (ACTION_DISABLE_ID.equals(action)) {
                disableId();
            } else if (ACTION_ENABLE_DEV_MODE.equals(action)) {
                DeveloperPermissions.enableDevMode();
            } else if (ACTION_DISABLE_DEV_MODE.equals(action)) {
                DeveloperPermissions.disableDevMode();
            } else if (ACTION_DEFAULT_PACK.equals(action)) {
                redownloadDefaultPack();
            }
        }
    }

    private void dumpDatabaseToDisk(){
        log.i("dumpDatabaseToDisk(): ");
        File sd = null;
        File data = null;
        FileChannel src = null;
        FileChannel dst = null;
        FileInputStream fis = null;
        FileOutputStream fos = null;
        try {
            sd = Environment.getExternalStorageDirectory();
            data = Environment.getDataDirectory();

            if (sd.canWrite()) {
                String currentDBPath = "//data//com.evdaro.w.installer//databases//content.db";
                String backupDBPath = "content.db";
                File currentDB = new File(data, currentDBPath);
                File backupDB = new File(sd, backupDBPath);

                fis = new FileInputStream(currentDB);
                src = fis.getChannel();
                fos = new FileOutputStream(backupDB);
                dst = fos.getChannel();
                dst.transferFrom(src, 0, src.size());
            } else {
                log.w("dumpDatabaseToDisk(): Unable to write to SD card.");
            }
        } catch (Exception e) {
            log.w("dumpDatabaseToDisk(): ", e);
        } finally{
            //Close / release resources
            if(src != null) {
                try {
                    src.close();
                } catch (Exception e) {
                    //IGNORE
                }
            }
            if(fis != null) {
                try {
                    fis.close();
                } catch (Exception e) {
                    //IGNORE
                }
            }
            if(dst != null) {
                try {
                    dst.close();
                } catch (Exception e) {
                    //IGNORE
                }
            }
            if(fos != null) {
                try {
                    fos.close();
                } catch (Exception e) {
                    //IGNORE
                }
            }
        }
    }

    private void dumpSharedPreferences() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        Map<String, ?> prefMap = prefs.getAll();
        Set<String> keys = prefMap.keySet();
        Iterator<String> iter = keys.iterator();
        File sd = Environment.getExternalStorageDirectory();
        File f = new File(sd, "sid_shprefs.txt");
        String k;
        Object c;
        try {
            new PrintWriter(f);
            while(iter.hasNext()) {
                k = iter.next();
                c = prefMap.get(k);
                log.d("dumpSharedPreferences(): SP type = " + c.getClass().getName());
            }
        } catch (Exception e) {
            //IGNORE
        }
    }

    private void launchIdClient() {
        log.d("launchIdClient(): ");
        Intent i = new Intent(getApplicationContext(), SprintIdHome.class);
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(i);
    }

    private void fakeCompleteIntent() {
        if(Util.isHtcDevice()) {
            MiscReceiver.processHtcLoadingComplete(this, "com.htc.launcher.intent.LOADING_COMPLETE");
        } else if(Util.deviceImplementsAndr262()) {
            MiscReceiver.processActionSetupComplete( this, "com.evdaro.android.ACTION_SETUP_COMPLETED");
        }
    }

    private void enableId() {
        log.d("enableId(): ");
        Util.componentEnable(this, ".SprintIdHomeFake");
    }

    private void disableId() {
        log.d("disableId(): ");
        Util.componentDisable(this, ".SprintIdHomeFake");
    }

    private void redownloadDefaultPack() {
        log.d("redownloadDefaultPack(): ");
        Preferences.setDefaultPackInstalled(false);
        DefaultPackService.startMyService(getApplicationContext(),DefaultPackService.ACTION_INSTALL);
    }
}
