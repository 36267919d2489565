package jp.norvemex.mobileid.installer.util;

import android.content.ComponentName;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;

import jp.norvemex.mobileid.a.Logger;

/**
 * <b>HomeAppHelper</b> is a helper class to store information about the installed packs
 * application info for each pack
 * Helper class to store and retrieve HomeActivity for pack specific files
 *
 */
public class HomeAppHelper {

	/** {@link HomeAppHelper}'s singleton instance */
	private static HomeAppHelper sSingleton = null;
	/** Lock object for {@link HomeAppHelper}'s initialization */
	private static final Object sLock = new Object();

	private final Logger log = Logger.getLogger(HomeAppHelper.class);
	private static final String HOME_APP_PREFIX = "homeapp_";
	private static final String HOME_APP_EXT = ".txt";
	private static final String HOME_APP_DIR = "homeapp";


	// *** METHODS ***

	/** Use {@link #instance()} to get the shared instance */
	protected HomeAppHelper() {
		// Protected constructor to enforce singleton
	}

	/** Singleton access with lazy initialization */
	public static HomeAppHelper instance() {
		// The unlocked check skips the lock once the instance exists, and init() checks again
		// under the lock so racing first callers create only one instance.
		if (sSingleton == null)
			synchronized (sLock) {
				init();
			}
		return sSingleton;
	}

	/** Initializes the singleton dependencies. */
	private static void init() {
		// This second check is what keeps the instance single when two threads both passed the
		// unlocked check in instance().
		if (sSingleton == null)
			sSingleton = new HomeAppHelper();
	}


	/**
	 * Store the home app component for the specified pack
	 * @param packId to store information against
	 * @param app home app component to store
	 * @return whether any information was added
	 */
	public boolean savePackHomeAppInfo(String packId, ComponentName app) {
		boolean infoSaved = false;
		// Each pack gets its own file, e.g. packId "p1" maps to files/homeapp/homeapp_p1.txt;
		// retrieve and has-info build the same name.
		String fileName = HOME_APP_PREFIX + packId + HOME_APP_EXT;
		File packHomeApp = new File(Util.getApplication().getFilesDir(), HOME_APP_DIR);
		// mkdir() returns false when the directory already exists, so isDirectory() covers that
		// case; if a plain file holds the name, nothing is written and false is returned.
		if (packHomeApp.mkdir() || packHomeApp.isDirectory()) {
			PrintStream ps = null;
			try {
				File pc = new File(packHomeApp, fileName);
				// Opening a PrintStream on a File truncates it, so a save replaces any earlier
				// component for the pack.
				ps = new PrintStream(pc);
				// Writes a single "package/class" line, which retrieve and remove read back with
				// readLine and unflattenFromString.
				ps.println(app.flattenToString());
				ps.flush();
				infoSaved = !ps.checkError();
				if (infoSaved && log.isVerboseLoggable()) log.v("savePackHomeAppInfo(): homeApp, " + app.toShortString() + ", saved to " + pc.getAbsolutePath());
			} catch (FileNotFoundException e) {
				log.w("savePackHomeAppInfo(): ", e);
			} finally {
				if (ps != null)
					ps.close();
			}
		}
		return infoSaved;
	}


	/**
	 * Retrieve the home app component stored for the specified pack
	 * @param packId to retrieve information for
	 * @return the stored home app component, or null if none could be read
	 */
	public ComponentName retrievePackHomeAppInfo(String packId) {
		ComponentName componentName = null;
		String fileName = HOME_APP_PREFIX + packId + HOME_APP_EXT;
		File packHomeApp = new File(Util.getApplication().getFilesDir(), HOME_APP_DIR);
		File pc = new File(packHomeApp, fileName);
		// A pack with no saved file yields null without logging an error.
		if (pc.exists()) {
			FileInputStream fis = null;
			BufferedReader fin = null;
			String cn;
			try {
				fis = new FileInputStream(pc.getAbsolutePath());
				fin = new BufferedReader(new InputStreamReader(fis));
				// Only the first line is read, matching the single line save writes.
				cn = fin.readLine();
				componentName = cn == null ? null : ComponentName.unflattenFromString(cn);
			} catch (FileNotFoundException e) {
				log.i("retrievePackHomeAppInfo(): ", e);
			} catch (IOException e) {
				log.i("retrievePackHomeAppInfo(): ", e);
			} finally {
				// Close failures are logged only; they do not change the returned component.
				if (fis != null)
					try {
						fis.close();
					} catch (IOException e) {
						log.d("retrievePackHomeAppInfo(): " + e.toString());
					}
				if (fin != null)
					try {
						fin.close();
					} catch (IOException e) {
						log.d("retrievePackHomeAppInfo(): " + e.toString());
					}
			}
		}
		if (log.isVerboseLoggable()) log.v("retrievePackHomeAppInfo(): Returning = " + (componentName == null ? "NULL" : componentName.toString()));
		return componentName;
	}


	/**
	 * Check whether information about the home app for a specific pack exists.
	 * @param packId to check
	 * @return boolean indicating whether information is available
	 */
	public boolean packHasHomeAppInfo(String packId) {
		String fileName = HOME_APP_PREFIX + packId + HOME_APP_EXT;
		File packHomeApp = new File(Util.getApplication().getFilesDir(), HOME_APP_DIR);
		File file = new File(packHomeApp, fileName);
		// Reports presence only; the content is not parsed, so this can be true while retrieve
		// returns null.
		return file.exists();
	}


	/**
	 * Look through all of the home app info files for any that contain the specified package in the
	 * component name and delete the file if it does
	 * @param packageName to delete
	 * @return whether file was deleted or not
	 */
	public boolean removeHomeAppInfoByPackage(String packageName) {
		String packHomeAppDir = HOME_APP_DIR;
		boolean deleted = false;
		if (log.isDebugLoggable())
			log.d("removeHomeAppInfoByPackage(); packageName = " + packageName);
		File packHomeApp = new File(Util.getApplication().getFilesDir(), packHomeAppDir);
		// listFiles() is null when the directory has not been created yet, and the method then
		// returns false.
		File[] files = packHomeApp.listFiles();
		if (files != null) {
			FileInputStream fis = null;
			BufferedReader fin = null;
			// Every file in the directory is checked, whatever its name, in the order listFiles()
			// gives.
			for (File f : files) {
				try {
					fis = new FileInputStream(f.getAbsolutePath());
					fin = new BufferedReader(new InputStreamReader(fis));
					String cn = fin.readLine();
					ComponentName homeApp = cn == null ? null : ComponentName.unflattenFromString(cn);
					if (log.isDebugLoggable())
						log.d("removeHomeAppInfoByPackage(); Checking file = " + f.getName() + " - homeApp = " + homeApp);
					if (homeApp != null && homeApp.getPackageName().equals(packageName)) {
						// Delete file and break out of loop
						deleted = f.delete();
						if (log.isDebugLoggable())
							log.d("removeHomeAppInfoByPackage(); File delete attempted-packages match; result = " + deleted);
						// Stops at the first match, so if several packs share a home app package
						// only one of their files is removed.
						break;
					}
				} catch (FileNotFoundException e) {
					log.i("removeHomeAppInfoByPackage(); ", e);
				} catch (IOException e) {
					log.i("removeHomeAppInfoByPackage(); ", e);
				} finally {
					if (fis != null)
						try {
							fis.close();
						} catch (IOException e) {
							log.d("removeHomeAppInfoByPackage(); finally block - " + e.toString());
						}
					if (fin != null)
						try {
							fin.close();
						} catch (IOException e) {
							log.d("removeHomeAppInfoByPackage(); finally block - " + e.toString());
						}
				}
			}
			if (log.isVerboseLoggable()) log.v("removeHomeAppInfoByPackage(); Result = " + deleted);
		}
		return deleted;
	}
}
