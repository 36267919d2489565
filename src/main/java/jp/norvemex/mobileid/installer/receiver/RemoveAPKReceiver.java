/*
 * Cleans up records for an app when the system reports that its package was removed. onReceive
 * filters out work-profile users and other actions, then hands the package name and the replacing
 * flag to a Runnable on a new thread. For package names containing ".vpl", that thread first
 * checks whether the prefix package is still installed and logs the component title. Unless the
 * removal is part of a replace, it then deletes matching favorites and component rows from the
 * ContentProvider and drops the package's home app record through HomeAppHelper.
 */
package jp.norvemex.mobileid.installer.receiver;

import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;

import java.util.List;

import jp.norvemex.mobileid.a.Logger;
import jp.norvemex.mobileid.installer.ContentProvider;
import jp.norvemex.mobileid.installer.util.HomeAppHelper;
import jp.norvemex.mobileid.installer.util.Util;

/**
 * Broadcast receiver that determines when a package has been removed.  If the package
 * is not being replaced, it deletes the favorites, component and home app records about it.
 * 
 *
 */
public class RemoveAPKReceiver extends BroadcastReceiver {
    private final Logger log = Logger.getLogger(RemoveAPKReceiver.class);


    /**
     * Called when the broadcast is received. Calls processPackageRemoved() for removed packages.
     */
    public void onReceive(final Context context, final Intent intent) {

        if (log.isDebugLoggable() && intent != null) {
            log.d("onReceive(): action = " + intent.getAction());
        }
        // Work-profile users are ignored entirely, so no records are touched for them.
        if (Util.isWorkProfileUser(context)) {
            return;
        }
        if (Intent.ACTION_PACKAGE_REMOVED.equals(intent.getAction())) {
            // For a package broadcast the data URI has the form "package:<name>", so the
            // scheme-specific part is the bare package name; EXTRA_REPLACING defaults to false
            // when absent, which means a plain uninstall.
            processPackageRemoved(intent.getData().getSchemeSpecificPart(),
                    intent.getBooleanExtra(Intent.EXTRA_REPLACING, false));
        }
    }
    
    private void processPackageRemoved(String packageName, boolean replacing) {
        // Start a new asynchronous thread to process package uninstallation
        if (log.isDebugLoggable()) {
            log.d("processPackageRemoved()");
        }

        // The queries and deletes run on their own thread rather than inside onReceive, and
        // nothing waits for that thread to finish.
        new Thread(new PackageRemovedRunnable(packageName, replacing)).start();
    }
    
    /**
     * Runnable that processes the package removal.  Deletes the unused favorites and component records associated with the package.
     */
    private static class PackageRemovedRunnable implements Runnable {
        /**
         * Set once in the constructor and only read in run().
         */
        String mPackageName = null;
        boolean mReplacing = false;
        
        private final Logger log = Logger.getLogger(PackageRemovedRunnable.class);
        
        /**
         * Constructor
         */
        protected PackageRemovedRunnable(String packageName, boolean replacing) {
            mPackageName = packageName;
            mReplacing = replacing;
        }

        @Override
        public void run() {
            if (log.isDebugLoggable()){
                log.d("run(): Package name: "+ mPackageName + ", replacing = " + mReplacing);
            }

            // The prefix is cut at the last ".vpl": for "com.a.vpl" it is "com.a". The flag ends
            // true only when the list is non-empty and no installed package equals the prefix,
            // because a match resets it to false and breaks out of the loop.
            if (mPackageName.contains(".vpl")) {
                String packagePrefix = mPackageName.substring(0 ,
                        mPackageName.lastIndexOf(".vpl"));
                log.i("package name vpl: " + packagePrefix);
                // stays false when no packages are installed at all
                boolean stubPackageRemoved = false;
                PackageManager pm = Util.getApplication().getPackageManager();
                List<PackageInfo> installedPackages = pm.getInstalledPackages(0);
                for (PackageInfo info : installedPackages) {
                    if (info.packageName.equals(packagePrefix)) {
                        stubPackageRemoved = false;
                        break;
                    }
                    stubPackageRemoved = true;
                }
                ContentResolver cr = Util.getApplication().getContentResolver();
                String[] projection = { "title" };
                String[] selectionArgs = { mPackageName };
                // The title is read before the component rows are deleted further down, so the row
                // for this package can still be found here.
                Cursor c = cr.query(ContentProvider.URI, projection,
                        "package=?", selectionArgs, null);
                try {
                    if (c.moveToFirst()) {
                        String appname = c.getString(c.getColumnIndex("title"));
                        log.i("appname: " + appname);
                    }
                } finally {
                    c.close();
                }
                if (stubPackageRemoved) {
                    log.i("stubPackageRemoved:" + stubPackageRemoved);
                }
            }

            
            // On a replace the package comes back under the same name, so its favorites,
            // components and home app entry are kept.
            if (!mReplacing) {
                // Favorites whose stored intent names the package as "component=<pkg>/" or
                // "package=<pkg>;" are deleted. The trailing "/" and ";" stop a removal of "com.a"
                // from also matching rows for "com.ab".
                int delFavorites = Util.getApplication().getContentResolver().delete(
                        ContentProvider.URI_INSTALLER_FAVORITES, "intent LIKE ? OR intent LIKE ?",
                        new String[] { "%component=" + mPackageName + "/%", "%package=" + mPackageName + ";%" });
                int delComponents = Util.getApplication().getContentResolver().delete(ContentProvider.URI, "package = ?", 
                        new String[] { mPackageName });
                
                boolean homeappRemoved = HomeAppHelper.instance().removeHomeAppInfoByPackage(mPackageName);

                if (log.isDebugLoggable()) {
                    log.d("run(): Favorite deletes = " + delFavorites + 
                            ", Component deletes = " + delComponents + 
                            ", home app removed? " + homeappRemoved);
                }
            }
        }
        
    }
    
}
