// Stand-in for the client of the device's platform installer service (a system service that is not
// on this machine and that no registry serves), with only the members mobileinstaller/Installer.kt
// calls. The service is always ready and answers through the listeners on the binding thread's
// looper. An install goes to the platform's PackageInstaller as a session holding the APK, which it
// commits; when the session's status comes back it answers 1 (success) if the package manager holds
// the package at the APK's version, else -1 with the status PackageInstaller gave. Each install waits for
// its status under an action of its own and sessions are made one at a time, as the host's session ids
// may repeat (Robolectric counts them per PackageInstaller, unguarded). A state change is applied
// through the PackageManager; an uninstall goes to PackageInstaller#uninstall and is answered 1 once the
// package manager no longer holds the package.
package com.evdaro.w.installer.interfaces;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

public class InstallerHelper {
    public static final int STATUS_SUCCESS = 1;
    public static final int STATUS_FAILED = -1;
    private static final AtomicInteger INSTALLS = new AtomicInteger();

    public interface InstallerListener {
        void notifyReady();
        void notifyNotReady();
        void onInstallStarted(String filePath);
        void onInstallStarted(ArrayList<String> filePathList);
        void onInstallFinished(String filePath, int statusCode, String statusMessage);
        void onInstallFinished(ArrayList<String> filePathList, int statusCode, String statusMessage);
        void onDownloadStarted();
        void onDownloadUpdated(int progress);
        void onDownloadFinished(int percent);
        void onUninstallStarted(String packageName);
        void onUninstallFinished(String packageName, int statusCode, String statusMessage);
        void onModifyStarted(String packageName);
        void onModifyFinished(String packageName, int statusCode, String statusMessage, int state);
    }

    public static class InstallerHelperCustomException extends Exception {
        public InstallerHelperCustomException(String message) {
            super(message);
        }
    }

    private final Context context;
    private final List<InstallerListener> listeners = new ArrayList<>();
    private Handler handler;

    public InstallerHelper(Context context) {
        this.context = context;
    }

    public void addListener(InstallerListener listener) {
        listeners.add(listener);
    }

    public void removeListener(InstallerListener listener) {
        listeners.remove(listener);
    }

    public boolean bindToInstaller() {
        handler = new Handler(Looper.myLooper() != null ? Looper.myLooper() : Looper.getMainLooper());
        post(() -> { for (InstallerListener l : new ArrayList<>(listeners)) l.notifyReady(); });
        return true;
    }

    public void unbindFromInstaller() {
        handler = null;
    }

    public String getProperFilePath(Context context, String filePath, boolean isExternal) throws InstallerHelperCustomException {
        return filePath;
    }

    public void startInstall(String filePath, String packageName) throws InstallerHelperCustomException {
        PackageInstaller installer = context.getPackageManager().getPackageInstaller();
        PackageInstaller.SessionParams params = new PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL);
        params.setAppPackageName(packageName);
        try {
            String action = "com.evdaro.w.installer.interfaces.INSTALL_STATUS." + INSTALLS.incrementAndGet();
            context.registerReceiver(new BroadcastReceiver() {
                @Override
                public void onReceive(Context c, Intent intent) {
                    context.unregisterReceiver(this);
                    PackageInfo archive = context.getPackageManager().getPackageArchiveInfo(filePath, 0);
                    boolean installed;
                    try {
                        installed = context.getPackageManager().getPackageInfo(packageName, 0).getLongVersionCode() == archive.getLongVersionCode();
                    } catch (PackageManager.NameNotFoundException e) {
                        installed = false;
                    }
                    int result = installed ? STATUS_SUCCESS : STATUS_FAILED;
                    String message = installed ? "Success" : "PackageInstaller status "
                            + intent.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE) + ": "
                            + intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE);
                    post(() -> {
                        for (InstallerListener l : new ArrayList<>(listeners)) {
                            l.onInstallStarted(filePath);
                            l.onInstallFinished(filePath, result, message);
                        }
                    });
                }
            }, new IntentFilter(action), Context.RECEIVER_NOT_EXPORTED);
            synchronized (INSTALLS) {
                int id = installer.createSession(params);
                try (PackageInstaller.Session session = installer.openSession(id)) {
                    try (InputStream in = new FileInputStream(filePath);
                         OutputStream out = session.openWrite("base.apk", 0, new File(filePath).length())) {
                        in.transferTo(out);
                        session.fsync(out);
                    }
                    session.commit(PendingIntent.getBroadcast(context, id, new Intent(action).setPackage(context.getPackageName()),
                            PendingIntent.FLAG_MUTABLE).getIntentSender());
                }
            }
        } catch (IOException e) {
            throw new InstallerHelperCustomException(e.toString());
        }
    }

    public void startUninstall(String packageName) throws InstallerHelperCustomException {
        String action = "com.evdaro.w.installer.interfaces.UNINSTALL_STATUS." + packageName;
        context.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                context.unregisterReceiver(this);
                boolean removed = false;
                try {
                    context.getPackageManager().getPackageInfo(packageName, 0);
                } catch (PackageManager.NameNotFoundException e) {
                    removed = true;
                }
                int result = removed ? STATUS_SUCCESS : STATUS_FAILED;
                String message = removed ? "Success" : "PackageInstaller status "
                        + intent.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE);
                post(() -> {
                    for (InstallerListener l : new ArrayList<>(listeners)) {
                        l.onUninstallStarted(packageName);
                        l.onUninstallFinished(packageName, result, message);
                    }
                });
            }
        }, new IntentFilter(action), Context.RECEIVER_NOT_EXPORTED);
        context.getPackageManager().getPackageInstaller().uninstall(packageName, PendingIntent.getBroadcast(context, 0,
                new Intent(action).setPackage(context.getPackageName()), PendingIntent.FLAG_MUTABLE).getIntentSender());
    }

    public void setApplicationEnabledSetting(String packageName, int state) throws InstallerHelperCustomException {
        context.getPackageManager().setApplicationEnabledSetting(packageName, state, 0);
        post(() -> {
            for (InstallerListener l : new ArrayList<>(listeners)) {
                l.onModifyStarted(packageName);
                l.onModifyFinished(packageName, STATUS_SUCCESS, "Success", state);
            }
        });
    }

    private void post(Runnable r) {
        if (handler == null) throw new IllegalStateException("not bound to the installer");
        handler.post(r);
    }
}
