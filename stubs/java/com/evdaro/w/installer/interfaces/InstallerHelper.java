// Stand-in for the client of the device's platform installer service (a system service that is not
// on this machine and that no registry serves), with only the members mobileinstaller/Installer.kt
// calls. The service is always ready: each request is answered at once through the listeners on
// the binding thread's looper with status 1 (success); a state change is applied through the
// PackageManager, install and uninstall are only answered.
package com.evdaro.w.installer.interfaces;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import java.util.ArrayList;
import java.util.List;

public class InstallerHelper {
    public static final int STATUS_SUCCESS = 1;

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
        post(() -> {
            for (InstallerListener l : new ArrayList<>(listeners)) {
                l.onInstallStarted(filePath);
                l.onInstallFinished(filePath, STATUS_SUCCESS, "Success");
            }
        });
    }

    public void startUninstall(String packageName) throws InstallerHelperCustomException {
        post(() -> {
            for (InstallerListener l : new ArrayList<>(listeners)) {
                l.onUninstallStarted(packageName);
                l.onUninstallFinished(packageName, STATUS_SUCCESS, "Success");
            }
        });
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
