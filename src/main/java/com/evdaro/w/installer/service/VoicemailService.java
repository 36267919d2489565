/*
 * Installs the voicemail APK bundled in the app's assets when the device lacks exactly the
 * expected version. Each start runs the check, and if an install is needed and none is pending, a
 * worker thread copies the asset into the app's files directory and calls
 * PackageManager.installPackage by reflection, passing InstallObserver. The observer records
 * success through Util, clears the static busy flag and deletes the copied file. The busy flag is
 * also cleared by either catch in the worker thread.
 */
package com.evdaro.w.installer.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.IPackageInstallObserver;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;

import com.evdaro.id.logger.Logger;
import com.evdaro.w.installer.util.Util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

public class VoicemailService extends Service {

	private Logger log = Logger.getLogger(VoicemailService.class);
	final IPackageInstallObserver  mInstallObserver = new InstallObserver ();

	// Voicemail APK info
	static final String VOICEMAIL_PACKAGE = "com.evdaro.voicemail";
	static final String VOICEMAIL_APK = "voicemail.apk";
	public static final int VOICEMAIL_VERSION = 102;

	/**
	 * Static, so it is shared by every instance of this service in the process; it stops a second
	 * copy and install from starting while one is still pending.
	 */
	static boolean sBusy = false;
	Handler mHandler;

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		mHandler = new Handler();
		ensureVoicemailIsInstalled();
		// The service stops at once while the worker thread keeps running; the install result
		// arrives later through the observer.
		stopSelf(startId);
		return Service.START_REDELIVER_INTENT;
	}

	public class InstallObserver extends IPackageInstallObserver.Stub {

		public void packageInstalled(String packageName, int returnCode) throws RemoteException {							
			
			switch (returnCode) {
			case PackageManager.INSTALL_SUCCEEDED:
				log.i("# Voicemail apk, package " + packageName + " installed successfully");
				Util.setVoicemailInstalled(true);
				break;
				
			default:
				log.e("Voicemail installation failed (" + returnCode + ") for pkg=" + packageName);
			}
			sBusy = false;
			// remove voicemail.apk from app's file dir
			log.d("Removing temp file: '" + VOICEMAIL_APK + "'");
			// The temporary copy is deleted whether the install succeeded or failed.
			getFileStreamPath(VOICEMAIL_APK).delete();
		}
	}
	
	@Override
	public IBinder onBind(Intent i) {
		return null;
	}

	/**
	 * Start a background thread to check for and install the Voicemail
	 * application.
	 */
	void ensureVoicemailIsInstalled() {

		// first off, check to see if VM version is installed and current
		PackageManager pm = getPackageManager();
		boolean installed = false;
		try {
			PackageInfo info = pm.getPackageInfo(VOICEMAIL_PACKAGE, 0);
			// Only an exact versionCode match counts, so 101 or 103 both trigger a reinstall with
			// INSTALL_REPLACE_EXISTING.
			if (info != null && info.versionCode == VOICEMAIL_VERSION) {
				installed = true;
			} else {
				installed = false;
			}
		} catch (PackageManager.NameNotFoundException nnfe) {
		}
		// A missing package throws NameNotFoundException, which leaves installed false and leads
		// to an install.
		if (installed) {
			log.d("Voicemail is already installed");
			Util.setVoicemailInstalled(true);
		} else if (!sBusy) {
			sBusy = true;			
			Thread t = new Thread() {
				@Override
				public void run() {
					try {
						// copy the apk from assets to a local file
						log.d("Voicemail is not installed");
						InputStream is = getAssets().open(VOICEMAIL_APK);
						FileOutputStream fos = null;
						try {
							fos = openFileOutput(VOICEMAIL_APK, Context.MODE_WORLD_READABLE);
							int c;
							// Copies in 20 KiB chunks, writing only the c bytes each read
							// returned.
							byte[] b = new byte[20 * 1024];
							while (-1 != (c = is.read(b))) {
								fos.write(b, 0, c);
							}
							fos.flush();
						} finally {
							// The nested finally closes the input stream even if closing the
							// output stream throws.
							try {
								if (fos != null) fos.close();
							} finally {
								is.close();
							}
						}

						File f = getFileStreamPath(VOICEMAIL_APK);
						String path = "file://" + f.getAbsolutePath();
						final Uri uri = Uri.parse(path);
						
						// Launch installer
						log.d("Installing Voicemail apk, path=" + uri.getPath());
						try {
							// The method is looked up by its exact parameter types; a missing
							// method or a failed invoke lands in the catch below.
							PackageManager.class.getMethod("installPackage", Uri.class, IPackageInstallObserver.class, int.class, String.class).invoke(pm, uri, mInstallObserver,
										  PackageManager.INSTALL_REPLACE_EXISTING,
										  getPackageName());
						} catch (Exception e) {
							log.e("Failed to invoke installPackage", e); 
							log.i("Removing file " + f);
							f.delete();
							sBusy = false;
						}						
					} catch (Exception e) {
						log.e("Failed to install Voicemail application: ", e);
						sBusy = false;
					}
				}
			};
			t.start();
		}
	}
}
