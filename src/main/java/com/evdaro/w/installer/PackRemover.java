/*
 * Removes an installed content pack, named by the pack ID extra, while a progress dialog is shown.
 * A worker thread walks the pack's item rows in the content provider and uninstalls an app or
 * deletes a file for each row. It then deletes the pack's provider rows, widgets and stored files,
 * broadcasts the removal and finishes on the UI thread with RESULT_OK. Each app uninstall is made
 * synchronous: the worker waits on mPackageManagerSignal until DeleteObserver reports completion.
 */
package com.evdaro.w.installer;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.pm.IPackageDeleteObserver;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.Bundle;
import android.os.RemoteException;

import com.evdaro.id.logger.Logger;
import com.evdaro.w.installer.launcher.IDLauncherFacade;
import com.evdaro.w.installer.launcher.IDLauncherFacadeFactory;
import com.evdaro.w.installer.launcher.model.LauncherFacadeException;

import java.io.File;
import java.util.ArrayList;

public class PackRemover extends Activity {

	private static Logger log = Logger.getLogger(PackRemover.class);
	ProgressDialog mProgresDialog;

	final Object mThreadSyncLock = new Object();

	/**
	 * Posted to the UI thread as the worker's last step, so the result is set and the activity
	 * finishes only after all removal work and the broadcast.
	 */
	final Runnable mDone = new Runnable() {
		public void run() {
			setResult(RESULT_OK);
			finish();
		}
	};
	/**
	 * Monitor shared by the worker thread and DeleteObserver; the worker waits on it until
	 * mAppDeleteDone becomes true.
	 */
	final Object mPackageManagerSignal = new Object();
	boolean mAppDeleteDone;
	final IPackageDeleteObserver mAppDeleteObserver = new DeleteObserver();
	PackageManager mPackageManager;
	private boolean mKeepUserManagedItems;
	private boolean mLoadHome;
	public static final String EXTRA_PACK_ID = "com.evdaro.w.installer.EXTRA_PACK_ID";
	public static final String EXTRA_LOAD_HOME = "com.evdaro.w.installer.EXTRA_LOAD_HOME";
	public static final String EXTRA_CLEANUP = "EXTRA_CLEANUP";
	public static final String EXTRA_KEEP_USER_MANAGED_ITEMS = "keepUserContent";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mPackageManager = getPackageManager();

		// Without a pack ID nothing is removed and the activity finishes at once with no result
		// set.
		final String packId = getIntent().getStringExtra(EXTRA_PACK_ID);

		mKeepUserManagedItems = getIntent().getBooleanExtra(EXTRA_KEEP_USER_MANAGED_ITEMS, false);
		mLoadHome = getIntent().getBooleanExtra(EXTRA_LOAD_HOME, false);

		if (packId != null) {
			// info may be null; the dialog then shows only the removing text and the cache-file
			// step below is skipped.
			final PackInfo info = PackInfo.loadPackDetails(this, packId);
			mProgresDialog = ProgressDialog.show(PackRemover.this, getText(R.string.please_wait),
					getText(R.string.removing) + (info == null ? "" : " " + info.name), true);

			final Thread t = new Thread() {
				@Override
				public void run() {
					removePackContent(packId);

					// delete cached content
					if (info != null && info.srcUrl != null && info.srcUrl.startsWith("http")) {
						// The name is the hex form of the source URL's hash code, e.g. a hash of
						// 255 gives ff.fi and a hash of -1 gives ffffffff.fi.
						File f = new File(getFilesDir(), Integer.toHexString(info.srcUrl.hashCode()) + ".fi");
						f.delete();
					}

					new BroadcastNotifier(PackRemover.this).notifyPackRemoved(info, true);
					runOnUiThread(mDone);
				}
			};

			if (mLoadHome) {
				final SwitchIDThread st = new SwitchIDThread(this, "HOME");
				synchronized (mThreadSyncLock) {
					st.start();
				}
			}
			synchronized (mThreadSyncLock) {
				t.start();
			}

		} else {
			finish();
		}
	}

	/**
	 * Reads every item row of the pack before deleting rows, since type, package and path say what
	 * to remove. With the keep flag set, a type 0 app is kept, a type 2 file is kept and a type 5
	 * file is deleted; without the flag all three are removed. A row with a null path deletes no
	 * file.
	 */
	private void removePackContent(String packId) {
		boolean shouldRemove = true;
		ContentResolver cr = getContentResolver();

		String selection = "packId=?";
		String[] selectionArgs = new String[] { packId };

		String[] projection = new String[] { "itemType", "package", "path" };
		Cursor cur = cr.query(ContentProvider.URI, projection, selection, selectionArgs, null);
		try {
			if (cur.moveToFirst()) {
				int idxType = cur.getColumnIndex("itemType");
				int idxPackage = cur.getColumnIndex("package");
				int idxPath = cur.getColumnIndex("path");

				do {
					int type = cur.getInt(idxType);
					String path = cur.getString(idxPath);
					String appPackage = cur.getString(idxPackage);

					if (type == 0) {
						if (!mKeepUserManagedItems) {
							uninstallApp(appPackage);
						}
					} else if (path != null
							&& (!mKeepUserManagedItems || (type != 1 && type != 2 && type != 3))) {
						// item types 1-3 are user-managed and kept when requested
						File f = new File(path);
						f.delete();
					}
				} while (cur.moveToNext());
			}
		} finally {
			cur.close();
		}

		if (shouldRemove) {
			// delete theme content
			cr.delete(ContentProvider.URI, selection, selectionArgs);
			// delete pack item
			cr.delete(ContentProvider.URI_PACKS, "id=?", selectionArgs);
			// Runs before the favorites rows are deleted on the next line, because deleteWidgets
			// reads the widget IDs from those rows.
			deleteWidgets(this, packId);
			cr.delete(ContentProvider.URI_INSTALLER_FAVORITES, "packId=?", selectionArgs);

			// Per-pack files named by pack ID, e.g. pack ID abc gives wp-abc.png and
			// rt-ringtoneabc.
			new File(getFilesDir(), "th-wp-" + packId + ".png").delete();
			new File(getFilesDir(), "wp-" + packId + ".png").delete();
			new File(getFilesDir(), "wp-" + packId + ".txt").delete();
			new File(getFilesDir(), "rt-notification" + packId).delete();
			new File(getFilesDir(), "rt-ringtone" + packId).delete();
		}
	}

	/**
	 * Blocks the worker thread until the uninstall ends, so apps are removed one at a time. An app
	 * listed by another pack, or no longer installed, is left alone.
	 */
	private void uninstallApp(String packageName) {

		if (isAppUnique(packageName)) {

			boolean isInstalled = true;
			try {
				mPackageManager.getApplicationInfo(packageName, 0);
			} catch (PackageManager.NameNotFoundException e) {
				isInstalled = false;
			}

			if (!isInstalled) {
				log.d("App's already removed: " + packageName);
			} else {
				synchronized (mPackageManagerSignal) {
					// Cleared before deletePackage so a completion from an earlier package cannot
					// end this wait early.
					mAppDeleteDone = false;
				}
				mPackageManager.deletePackage(packageName, mAppDeleteObserver, 0);
				synchronized (mPackageManagerSignal) {
					try {
						while (!mAppDeleteDone) {
							mPackageManagerSignal.wait();
						}
					} catch (InterruptedException e) {
					}
				}
				log.d("Removed app: " + packageName);
			}

		} else {
			log.i("Keeping app: " + packageName + " -- used by other packs");
		}
	}

	/**
	 * Counts provider rows naming this package across all packs, stopping at the second. Zero or
	 * one row gives true, two or more give false. The pack being removed still has its own row
	 * here, so one row means no other pack lists the app.
	 */
	private boolean isAppUnique(String packageName) {
		String selection = "package=?";
		String[] selectionArgs = new String[] { packageName };
		ContentResolver cr = getContentResolver();
		Cursor cur = cr.query(ContentProvider.URI, new String[] { "_id" }, selection, selectionArgs, null);
		boolean moveToFirst = false;
		boolean moveToNext = false;
		try {
			moveToFirst = cur.moveToFirst();
			if (moveToFirst) {
				moveToNext = cur.moveToNext();
				if (moveToNext) {
					return false;
				}
			} else {
				return true;
			}
		} finally {
			cur.close();
		}
		return true;
	}

	/**
	 * A failed delete is only logged; the waiting worker is released either way.
	 */
	public class DeleteObserver extends IPackageDeleteObserver.Stub {
		public void packageDeleted(String packageName, int returnCode) throws RemoteException {
			if (returnCode != PackageManager.DELETE_SUCCEEDED) {
				log.w("Delete failed for an app");
			}
			synchronized (mPackageManagerSignal) {
				mAppDeleteDone = true;
				mPackageManagerSignal.notifyAll();
			}
		}
	}

	/**
	 * Collects the appWidgetId of each type 4 favorites row for the pack into an int array and
	 * asks the launcher facade to remove them in one call. With no rows the facade is not called.
	 * A LauncherFacadeException is logged, not rethrown, so removal carries on.
	 */
	public static void deleteWidgets(Context c, String packId) {
		try {
			String[] projection = new String[] { "appWidgetId" };
			String selection = "packId=? AND itemType=4";
			String[] args = new String[] { packId };
			Cursor cur = c.getContentResolver().query(ContentProvider.URI_INSTALLER_FAVORITES, projection, selection,
					args, null);
			try {
				if (cur.moveToFirst()) {
					ArrayList<Integer> ids = new ArrayList<Integer>();
					int index = cur.getColumnIndex("appWidgetId");
					do {
						int appWidgetId = cur.getInt(index);
						ids.add(appWidgetId);
					} while (cur.moveToNext());
					int[] ints = new int[ids.size()];
					int i = 0;
					for (Integer n : ids) {
						ints[i++] = n;
					}
					IDLauncherFacade facade = IDLauncherFacadeFactory.getFacadeInstance();
					facade.deleteWidgetsFromHostByID(ints);
				}
			} finally {
				cur.close();
			}
		} catch (LauncherFacadeException e) {
			log.e("Remote Error calling IDLauncherFacade.deleteWidgetsFromHostByID()", e);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (mProgresDialog != null && mProgresDialog.isShowing()) {
			mProgresDialog.dismiss();
		}
	}
}
