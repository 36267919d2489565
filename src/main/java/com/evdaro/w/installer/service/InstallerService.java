package com.evdaro.w.installer.service;

import android.content.Intent;
import android.content.pm.IPackageInstallObserver;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import com.evdaro.id.logger.Logger;
import com.evdaro.w.installer.psi.ServicePack;

import java.io.File;

public class InstallerService extends DownloadService {

    private static Logger log = Logger.getLogger(InstallerService.class);
    public static final int MSG_AUTH_FAIL = 0;
    public static final int MSG_AUTH_SUCESS = 1;
    private int serviceUID = Binder.getCallingUid();

    /**
     * Target we publish for clients to send messages to IncomingHandler.
     */
    final Messenger mMessenger = new Messenger(new IncomingHandler());
    private String mPackFilePath = "";

    /**
     * When binding to the service, we return an interface to our messenger
     * for sending messages to the service.
     */
    @Override
    public IBinder onBind(Intent intent) {
        log.d("onBind() serviceUID:" + serviceUID);
        return mMessenger.getBinder();
    }

    @Override
    void notifyFailed(ServicePack sp, String msg) {
        return;
    }

    @Override
    void updateOngoingNotification(String packId, String packName, int percentComplete, String mPackFilePath, boolean fromUrl, String url, boolean isDefault) {
        return;
    }

    @Override
    void notifyComplete(ServicePack sp, String packFilePath, boolean downloadFromUrl, String fileUrl) {
        log.d("notifyComplete() packFilePath:"+ packFilePath + " url:" + fileUrl);
        installApk(packFilePath, true);
    }

    @Override
    void notifyCanceled(String packId) {
        return;
    }

    private boolean installApk(String path, boolean replace) {
        boolean wasInstallSuccessful = false;
        mPackFilePath = path;
        int flags = 0;

        PackageManager pm = super.getPackageManager();
        InstallObserver observer = new InstallObserver();
        PackageInfo infoNew = pm.getPackageArchiveInfo(path, 0);

        try {
            if (replace) {
                flags = pm.INSTALL_REPLACE_EXISTING;
            }
            String pathUri = "file://" + path;
            Uri uri = Uri.parse(pathUri);

            log.d("Installing package: mPackFilePath=" + mPackFilePath);

            // Point the archive's application info at the downloaded file
            infoNew.applicationInfo.sourceDir = path;
            infoNew.applicationInfo.publicSourceDir = path;
            try {
                PackageInfo infoOld = pm.getPackageInfo(infoNew.packageName, 0);
                log.d("Package " + infoNew.packageName + " new versionCode: " + infoNew.versionCode + " - installed versionCode=" + infoOld.versionCode);
                if (infoOld.versionCode < infoNew.versionCode) {
                    flags |= pm.INSTALL_REPLACE_EXISTING;
                }
            } catch (PackageManager.NameNotFoundException e) {
                log.d("Package " + infoNew.packageName + " - not yet installed");
            }

            PackageManager.class.getMethod("installPackage", Uri.class, IPackageInstallObserver.class, int.class, String.class).invoke(pm, uri, observer, flags, getPackageName());

            wasInstallSuccessful = true;

        } catch (Exception ex) {
            log.e("Failed to invoke installPackage", ex);
            // If the installPackage does NOT succeed then remove the downloaded file. If it
            // does complete successfully then the InstallObserver's removeFile( ) will take care of this.
            log.i("Removing file " + path);
            File file = new File(path);
            file.delete();
        }

        return wasInstallSuccessful;
    }

    private void removeFile(){
        log.d("removeFile mPackFilePath:" + mPackFilePath);
        File filePath = new File(mPackFilePath);
        filePath.delete();
        filePath = new File(getFilesDir(), mPackFilePath);
        filePath.delete();
    }

    /**
     * Called by the PackageManager to process the completion of the installation
     */
    public class InstallObserver extends IPackageInstallObserver.Stub {
        public void packageInstalled(String packageName, int returnCode) throws RemoteException {
            switch (returnCode) {
            case -104:
                log.d("packageInstalled() INSTALL_PARSE_FAILED_INCONSISTENT_CERTIFICATES");
                break;
            case -1:
                log.d("packageInstalled() INSTALL_FAILED_ALREADY_EXISTS");
                break;
            case 1:
                log.d("packageInstalled() INSTALL_SUCCEEDED");
                break;
            default:
                log.d("packageInstalled() returnCode:" + returnCode);
                break;
            }

            removeFile();
        }
    }

    /**
     * Handler of incoming messages from clients.
     */
    public class IncomingHandler extends Handler {

        @Override
        public void handleMessage(Message msg) {
            String url;
            Bundle bundle = msg.getData();
            url = bundle.getString("apk_url", "");

            log.d("handleMessage() what:" + msg.what + " url:" + url);
            switch (msg.what) {
                case MSG_AUTH_SUCESS:
                    DownloaderThread downloader = new DownloaderThread(InstallerService.this, Uri.parse(url), true);
                    downloader.start();
                    break;
                default:
                    try{
                        if(msg.replyTo!=null) msg.replyTo.send(Message.obtain(null, MSG_AUTH_FAIL, 1, 0));
                    }catch (Exception e){
                        e.printStackTrace();
                    }

                    super.handleMessage(msg);
            }
        }

        @Override
        public boolean sendMessageAtTime(Message msg, long uptimeMillis) {
            int callerUID = Binder.getCallingUid();
            log.d("caller uid" + callerUID);
            // Only callers signed like this service may trigger a download
            PackageManager pm = getPackageManager();
            int callerSignatures = pm.checkSignatures(callerUID, serviceUID);
            if (callerSignatures != PackageManager.SIGNATURE_MATCH) {
                msg.what = MSG_AUTH_FAIL;
            }
            return super.sendMessageAtTime(msg, uptimeMillis);
        }
    }
}
