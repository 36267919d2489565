/*
 * Installs an APK file and exposes a Messenger interface to clients that pass a signature check.
 * When started with a file path, it skips the install and stops while the ID activity is in the
 * foreground. Otherwise it reads the archive, decides on the replace-existing flag from a version
 * comparison and calls the install helper, deleting the file if that throws. The install observer
 * deletes the file and stops the service using the start id that onStartCommand stored. Messages
 * from bound clients pass through the signature check in sendMessageAtTime before handleMessage
 * sees them.
 */
package jp.norvemex.mobileid.installer.service;

import android.app.Service;
import android.content.Intent;
import android.content.pm.IPackageInstallObserver;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.util.Log;

import java.io.File;

import jp.norvemex.mobileid.a.Logger;
import jp.norvemex.mobileid.installer.util.InstallerUtil;
import jp.norvemex.mobileid.installer.util.Util;

public class InstallerService extends Service {

    public static final int MSG_AUTH_FAIL = 0;
    public static final int MSG_AUTH_SUCESS = 1;

    /**
     * Read at construction, outside any binder transaction, so it holds this process's own uid;
     * sendMessageAtTime compares callers against it.
     */
    private final int serviceUID = Binder.getCallingUid();

    static Logger log = Logger.getLogger(InstallerService.class);


    Handler handler;

    final Messenger mMessenger = new Messenger(new IncomingHandler());


    private String mPackFilePath = "";

    private String updater = "";

    boolean isActivityFound = false;
    private boolean mSilentUpdate = false;
    /**
     * Start id of the latest onStartCommand; it is -1 until then, and stopSelf(mStartId) is
     * skipped while it is negative.
     */
    private int mStartId = -1;
    
    public static final String KEY_APK_URL = "apk_url";
    public static final String KEY_UPDATER = "InstallerService.updater";
    public static final String KEY_SILENT_UPDATE = "InstallerService.silent_update";
    public static final String KEY_FILEPATH = "InstallerService.file_path";
    
    

    @Override
    public IBinder onBind(Intent intent) {

        log.d("onBind() serviceUID:" + serviceUID);
        return mMessenger.getBinder();
    }

    @Override
    public void onCreate() {
        log.d("onCreate()");
        handler = new Handler();


    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        mStartId = startId;
        // A null intent arrives when the system restarts this sticky service after killing it;
        // there is no file to install, so this start is stopped.
        if (intent == null) {
            stopSelf(startId);
            return Service.START_STICKY;
        }
        mSilentUpdate = intent.getBooleanExtra(KEY_SILENT_UPDATE, false);

        // While the ID activity is visible the install is deferred; stopSelf() with no id stops
        // the service whatever starts are pending.
        isActivityFound = Util.isIdInForeground(this);
        if (!isActivityFound) {
            log.d("onStartCommand(): ID activity no longer in foreground; installing update");
            String mPackFilePath = intent.getStringExtra(KEY_FILEPATH);
            // This local shadows the field; installApk copies it into mPackFilePath for
            // removeFile. The silent flag passed here is the constant true.
            installApk(mPackFilePath, true);
        } else {
            log.d("onStartCommand(): ID activity still in foreground; stopping install to defer to next interval check.");
            stopSelf();
        }
        return Service.START_STICKY;
    }

    private void downloadFile(String apkUrl) {
        new Thread(new Runnable() {
            @Override
            public void run() {
            }
        }).start();
    }


    final void installApk(String packFilePath, boolean silentUpdate) {
        mPackFilePath = packFilePath;
        int installFlags = 0;
        PackageManager pm = getPackageManager();
        // A null path or an archive that can't be parsed leaves pi null and ends this start
        // without deleting the file.
        final PackageInfo pi = packFilePath == null ? null : pm.getPackageArchiveInfo(packFilePath, 0);
        if (pi == null) {
            log.d("Unable to read package archive: " + packFilePath);
            if (mStartId >= 0) {
                stopSelf(mStartId);
            }
            return;
        }
        if(silentUpdate) {
            installFlags |= InstallerUtil.PackageManagerValues.INSTALL_REPLACE_EXISTING;
        }
        String pathToApk = "file://" + packFilePath;
        Uri packageURI = Uri.parse(packFilePath);

        log.d("Installing package: mPackFilePath=" + mPackFilePath);

        pi.applicationInfo.sourceDir = packFilePath;
        pi.applicationInfo.publicSourceDir = packFilePath;

        try {
            try {
                PackageInfo pinfo = pm.getPackageInfo(pi.packageName, 0);
                log.d("Package " + pi.packageName + " new versionCode: " + pi.versionCode + " - installed versionCode=" + pinfo.versionCode);
                // Replacement is requested only for a newer archive: installed 5 with archive 7
                // sets the flag, while installed 7 with archive 7 leaves the flags as chosen
                // above.
                if(pinfo.versionCode < pi.versionCode) {
                    installFlags |= InstallerUtil.PackageManagerValues.INSTALL_REPLACE_EXISTING;
                }
            } catch (PackageManager.NameNotFoundException e) {
                // A package that isn't installed yet has nothing to replace, so the flags stay as
                // set above.
                log.d("Package " + pi.packageName + " - not yet installed");
            }

            IPackageInstallObserver observer = new InstallObserver();
            InstallerUtil.installPackage(pm, packageURI, packFilePath);
        }catch(Exception x) {
            // On any exception from the version lookup or the install call, the archive at the
            // given path is deleted.
            log.w("Failed to invoke installPackage", x);

            log.d("Removing file " + packFilePath);
            File file = new File(packFilePath);
            file.delete();
        }

    }

    /**
     * Receives install results. Each return code is only logged; every outcome deletes the archive
     * and stops this start.
     */
    public class InstallObserver extends IPackageInstallObserver.Stub {
        @Override
        public void packageInstalled(String packageName, int returnCode) {

            switch(returnCode){
                case InstallerUtil.PackageManagerValues.INSTALL_PARSE_FAILED_INCONSISTENT_CERTIFICATES:
                    log.d("packageInstalled() INSTALL_PARSE_FAILED_INCONSISTENT_CERTIFICATES");
                    break;
                case InstallerUtil.PackageManagerValues.INSTALL_FAILED_ALREADY_EXISTS:
                    log.d("packageInstalled() INSTALL_FAILED_ALREADY_EXISTS");
                    break;
                case InstallerUtil.PackageManagerValues.INSTALL_SUCCEEDED:
                    log.d("packageInstalled() INSTALL_SUCCEEDED = " + packageName);
                    break;
                default:
                    log.d("packageInstalled() returnCode:" + returnCode);
                    break;
            }
            removeFile();
            if (mStartId >= 0) {
                stopSelf(mStartId);
            }
        }
    }

    /**
     * Deletes the stored path as given, then also the same string resolved under the app's files
     * directory.
     */
    private void removeFile() {

        log.d("removeFile mPackFilePath:" + mPackFilePath);

        File packFile = new File(mPackFilePath);
        packFile.delete();

        File path = InstallerService.this.getFilesDir();
        File packFile1 = new File(path,mPackFilePath);
        packFile1.delete();
    }


    /**
     * Created in a field initialiser while the service is constructed on the main thread, so
     * messages are handled on the main looper.
     */
    public class IncomingHandler extends Handler {

        @Override
        public void handleMessage(Message msg) {
            String pakageName = msg.getData().getString(KEY_APK_URL, "");
            updater = msg.getData().getString(KEY_UPDATER, "");
            mSilentUpdate = msg.getData().getBoolean(KEY_SILENT_UPDATE, false);
            if (log.isLoggable(Log.DEBUG)) {
                log.d("handleMessage(): what: " + msg.what + " url: " + pakageName +
                        " updater: " + updater +
                        " silent update: " + mSilentUpdate);
            }
            // MSG_AUTH_SUCESS arrives here only if the signature check in sendMessageAtTime
            // passed; any other value, including a rewritten message, takes the default branch.
            switch (msg.what) {

                case MSG_AUTH_SUCESS:
                    downloadFile(pakageName);
                    break;

                default:
                    try{
                        if(msg.replyTo != null) {
                            // Replies MSG_AUTH_FAIL with arg1 = 1 to the sender's Messenger, if it
                            // gave one; send failures are only printed.
                            msg.replyTo.send(Message.obtain(null, MSG_AUTH_FAIL, 1, 0));
                        }
                    }catch (Exception e) {
                        e.printStackTrace();
                    }
                    super.handleMessage(msg);
                    break;
            }
        }

        @Override
        public boolean sendMessageAtTime(Message msg, long uptimeMillis) {

            // A Messenger.send from another process enqueues through this method on a binder
            // thread, so the calling uid here is the remote client's.
            int callingUid = Binder.getCallingUid();

            log.d("caller uid" + callingUid);

             // If the caller's signing certificates don't match this app's, the message is
             // rewritten to MSG_AUTH_FAIL before it is queued, so handleMessage rejects it.
             if (!(getPackageManager().checkSignatures(callingUid, serviceUID) == PackageManager.SIGNATURE_MATCH)) {
                 msg.what = MSG_AUTH_FAIL;
             }


            return super.sendMessageAtTime(msg, uptimeMillis);
        }
    }
}
