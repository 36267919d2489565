package com.evdaro.w.installer.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.IBinder;

import com.evdaro.id.logger.Logger;
import com.evdaro.w.installer.ContentProvider;
import com.evdaro.w.installer.PackInstaller;
import com.evdaro.w.installer.delivery.DeliveryRequest;
import com.evdaro.w.installer.psi.ServicePack;
import com.evdaro.w.installer.receiver.BootListener;

import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Downloads packs in the background, one DownloaderThread per pack id, keeps the downloads
 * (table downloads: status, progress, install intent), shows their notifications and tells the
 * status listeners of the screens.
 *
 * Status of a download: INITIATED, STARTED, DOWNLOADING, READY_TO_INSTALL, INSTALLING, INSTALLED,
 * or a failure (FAILED_...) or CANCELED.
 */
public class DownloadService extends Service {

	private static final Logger log = Logger.getLogger(DownloadService.class);

	public static final String ACTION_DOWNLOAD_FROM_PSI = "com.evdaro.action.DOWNLOAD_FROM_PSI";
	public static final String ACTION_DOWNLOAD_FROM_URL = "com.evdaro.action.DOWNLOAD_FROM_URL";
	public static final String ACTION_DOWNLOAD_FROM_DELIVERY_REQUEST = "com.evdaro.action.DOWNLOAD_FROM_DELIVERY_REQUEST";
	public static final String ACTION_CLEANUP = "com.evdaro.action.ACTION_CLEANUP";

	/** Statuses of a default pack, each followed by the next (setDefaultPackNextStatus). */
	private static final List<String> STATUS_ORDER = Arrays.asList("INITIATED", "STARTED", "DOWNLOADING",
			"READY_TO_INSTALL", "INSTALLING", "INSTALLED");

	/** Running downloads by pack id. */
	public static final Map<String, DownloaderThread> sAllDownloads = new HashMap<String, DownloaderThread>();
	/** Finished downloads waiting to be installed, by pack id. */
	private static final Map<String, DownloaderThread> sReadyToInstall = new HashMap<String, DownloaderThread>();

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		String action = intent == null ? null : intent.getAction();
		log.d("onStartCommand(): action = " + action);
		DownloaderThread t = null;
		if (ACTION_DOWNLOAD_FROM_PSI.equals(action)) {
			t = new DownloaderThread(this, intent.getStringExtra("extra.PSI_PRODUCT_ID"),
					intent.getStringExtra("extra.PACK_NAME"), startId, true,
					intent.getBooleanExtra("extra.IS_DEFAULT", false));
		} else if (ACTION_DOWNLOAD_FROM_URL.equals(action)) {
			t = new DownloaderThread(this, Uri.parse(intent.getStringExtra("extra.PACK_URL")),
					intent.getStringExtra("extra.PACK_NAME"), startId,
					intent.getStringExtra("extra.USERID"), intent.getStringExtra("extra.PASSWORD"));
		} else if (ACTION_DOWNLOAD_FROM_DELIVERY_REQUEST.equals(action)) {
			t = new DownloaderThread(this,
					(DeliveryRequest) intent.getParcelableExtra(DeliveryRequest.class.getName()), startId);
		} else if (ACTION_CLEANUP.equals(action)) {
			cleanup(this);
			sendBroadcast(new Intent(BootListener.STALE_DOWNLOADS_CLEARED).setPackage(getPackageName()));
			if (sAllDownloads.isEmpty()) stopSelf(startId);
			return START_NOT_STICKY;
		}
		if (t == null) {
			if (sAllDownloads.isEmpty()) stopSelf(startId);
			return START_NOT_STICKY;
		}
		synchronized (sAllDownloads) {
			if (sAllDownloads.containsKey(t.mId)) {
				log.d("onStartCommand(): already downloading " + t.mId);
				return START_NOT_STICKY;
			}
			sAllDownloads.put(t.mId, t);
		}
		sReadyToInstall.remove(t.mId);
		ContentValues cv = new ContentValues();
		cv.put("packId", t.mId);
		cv.put("title", t.mName);
		cv.put("isDefault", t.mPack.isDefaultPack() ? 1 : 0);
		cv.put("source", t.mPack.getSource());
		cv.put("percentComplete", 0);
		cv.put("status", "INITIATED");
		getContentResolver().delete(ContentProvider.URI_DOWNLOADS, "packId=?", new String[] {t.mId});
		getContentResolver().insert(ContentProvider.URI_DOWNLOADS, cv);
		t.start();
		return START_NOT_STICKY;
	}

	/** Drops the downloads a finished process left unfinished (boot), but a default pack's. */
	private static void cleanup(Context context) {
		int n = context.getContentResolver().delete(ContentProvider.URI_DOWNLOADS,
				"status<>? AND (isDefault IS NULL OR isDefault=0)", new String[] {"READY_TO_INSTALL"});
		log.d("cleanup(): removed " + n + " stale downloads");
	}

	// ------------------------------------------------------------------ starting

	public static void startMyService(Context context, ServicePack sp) {
		Intent i = new Intent(ACTION_DOWNLOAD_FROM_PSI);
		i.setClass(context, DownloadService.class);
		i.putExtra("extra.PSI_PRODUCT_ID", sp.getId());
		i.putExtra("extra.PACK_NAME", sp.getTitle());
		// only the default pack's downloads start here (DefaultPackService, ConnectivityChangeReceiver)
		i.putExtra("extra.IS_DEFAULT", true);
		context.startService(i);
	}

	public static void startMyService(Context context, String action) {
		Intent i = new Intent(action);
		i.setClass(context, DownloadService.class);
		context.startService(i);
	}

	// ------------------------------------------------------------------ listeners

	/**
	 * Adds the listener to the running download of the pack; returns 1 while it downloads, 2 when
	 * it is ready to install, 3 after an error, 0 when there is no such download.
	 */
	public static int addStatusListener(Context context, String packId, DownloaderThread.StatusListener listener) {
		DownloaderThread t = sAllDownloads.get(packId);
		if (t != null) {
			t.mListeners.add(listener);
			return t.mStatus;
		}
		return getReadyToInstallPack(context, packId) != null ? 2 : 0;
	}

	public static void removeStatusListener(String packId, DownloaderThread.StatusListener listener) {
		DownloaderThread t = sAllDownloads.get(packId);
		if (t != null) {
			t.mListeners.remove(listener);
		}
	}

	public static int getDownloadProgress(String packId) {
		DownloaderThread t = sAllDownloads.get(packId);
		return t == null ? 0 : t.mProgress;
	}

	public static void removeDownloader(DownloaderThread t) {
		synchronized (sAllDownloads) {
			if (sAllDownloads.get(t.mId) == t) {
				sAllDownloads.remove(t.mId);
			}
		}
	}

	public static void addReadyToInstall(DownloaderThread t) {
		sReadyToInstall.put(t.mId, t);
	}

	// ------------------------------------------------------------------ kept downloads

	private static ServicePack[] query(Context context, String where, String[] args) {
		List<ServicePack> packs = new ArrayList<ServicePack>();
		Cursor c = context.getContentResolver().query(ContentProvider.URI_DOWNLOADS, null, where, args, "_id");
		if (c != null) {
			while (c.moveToNext()) {
				ServicePack sp = new ServicePack();
				sp.setId(c.getString(c.getColumnIndexOrThrow("packId")));
				sp.setTitle(c.getString(c.getColumnIndexOrThrow("title")));
				sp.setStatus(c.getString(c.getColumnIndexOrThrow("status")));
				sp.setSource(c.getString(c.getColumnIndexOrThrow("source")));
				sp.setDefaultPack(c.getInt(c.getColumnIndexOrThrow("isDefault")) == 1);
				sp.setDownloadFilePath(c.getString(c.getColumnIndexOrThrow("filepath")));
				sp.installIntent = c.getString(c.getColumnIndexOrThrow("installIntent"));
				sp.downloadPercent = c.getInt(c.getColumnIndexOrThrow("percentComplete"));
				packs.add(sp);
			}
			c.close();
		}
		return packs.toArray(new ServicePack[packs.size()]);
	}

	/** The download of the pack, whatever its status, or null. */
	public static ServicePack retrieveDownload(Context context, String packId) {
		ServicePack[] sps = query(context, "packId=?", new String[] {packId});
		return sps.length > 0 ? sps[0] : null;
	}

	/** The default pack's download unless it is installed, or null. */
	public static ServicePack hasDefaultPackToInstall(Context context) {
		ServicePack[] sps = query(context, "isDefault=1 AND status<>?", new String[] {"INSTALLED"});
		return sps.length > 0 ? sps[0] : null;
	}

	public static ServicePack[] getReadyToInstallPacks(Context context) {
		return query(context, "status=?", new String[] {"READY_TO_INSTALL"});
	}

	public static ServicePack getReadyToInstallPack(Context context, String packId) {
		ServicePack[] sps = query(context, "status=? AND packId=?", new String[] {"READY_TO_INSTALL", packId});
		return sps.length > 0 ? sps[0] : null;
	}

	public static ServicePack[] getDownloadingPacks(Context context) {
		return query(context, "status IN (?,?,?)", new String[] {"INITIATED", "STARTED", "DOWNLOADING"});
	}

	/** Forgets the finished download of the pack (the default pack's download stays kept). */
	public static void clearReadyToInstallDownload(String packId) {
		sReadyToInstall.remove(packId);
	}

	public static void clearReadyToInstallDownload(Context context, String packId) {
		clearReadyToInstallDownload(packId);
		context.getContentResolver().delete(ContentProvider.URI_DOWNLOADS, "packId=?", new String[] {packId});
		cancelNotification(context, packId);
	}

	/**
	 * Moves the default pack's download to the status after {@code currentStatus}, if it has that
	 * status now; returns whether it moved.
	 */
	public static boolean setDefaultPackNextStatus(Context context, String packId, String currentStatus) {
		ServicePack sp = retrieveDownload(context, packId);
		int i = STATUS_ORDER.indexOf(currentStatus);
		if (sp == null || !sp.isDefaultPack() || !currentStatus.equals(sp.getStatus()) || i < 0
				|| i + 1 >= STATUS_ORDER.size()) {
			return false;
		}
		updateDownloadStatus(context, packId, STATUS_ORDER.get(i + 1));
		return true;
	}

	public static void updateDownloadStatus(Context context, String packId, String status) {
		ContentValues cv = new ContentValues();
		cv.put("status", status);
		context.getContentResolver().update(ContentProvider.URI_DOWNLOADS, cv, "packId=?", new String[] {packId});
	}

	void updateDownloadStatus(String packId, String status) {
		updateDownloadStatus(this, packId, status);
	}

	public static void cancelDownload(Context context, String packId) {
		DownloaderThread t = sAllDownloads.get(packId);
		if (t != null) {
			t.mCanceled = true;
		}
		context.getContentResolver().delete(ContentProvider.URI_DOWNLOADS, "packId=?", new String[] {packId});
		cancelNotification(context, packId);
	}

	// ------------------------------------------------------------------ notifications

	public static int getNotificationId(String packId) {
		return packId == null ? 0 : packId.hashCode();
	}

	public static void cancelNotification(Context context, String packId) {
		((NotificationManager) context.getSystemService(NOTIFICATION_SERVICE)).cancel(getNotificationId(packId));
	}

	/** The notification that opens the installer of a downloaded pack, or null without one. */
	public static Notification getCompleteNotification(Context context, ServicePack sp) {
		ServicePack kept = getReadyToInstallPack(context, sp.getId());
		if (kept == null || kept.installIntent == null) {
			return null;
		}
		try {
			Intent i = Intent.parseUri(kept.installIntent, 0);
			PendingIntent pi = PendingIntent.getActivity(context, getNotificationId(sp.getId()), i,
					PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
			return new Notification.Builder(context).setSmallIcon(android.R.drawable.stat_sys_download_done)
					.setContentTitle(kept.getTitle()).setContentIntent(pi).setAutoCancel(true).build();
		} catch (URISyntaxException e) {
			log.e("getCompleteNotification()", e);
			return null;
		}
	}

	private void notify(String packId, Notification n) {
		((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).notify(getNotificationId(packId), n);
	}

	void updateOngoingNotification(String packId, String packName, int percentComplete, String packFilePath,
			boolean fromUrl, String url, boolean isDefault) {
		ContentValues cv = new ContentValues();
		cv.put("percentComplete", percentComplete);
		cv.put("filepath", packFilePath);
		getContentResolver().update(ContentProvider.URI_DOWNLOADS, cv, "packId=?", new String[] {packId});
		notify(packId, new Notification.Builder(this).setSmallIcon(android.R.drawable.stat_sys_download)
				.setContentTitle(packName).setProgress(100, percentComplete, false).setOngoing(true).build());
		DownloaderThread t = sAllDownloads.get(packId);
		if (t != null) {
			for (DownloaderThread.StatusListener l : new ArrayList<DownloaderThread.StatusListener>(t.mListeners)) {
				l.progressChanged(percentComplete);
			}
		}
	}

	void notifyComplete(ServicePack sp, String packFilePath, boolean downloadFromUrl, String fileUrl) {
		boolean delivery = "DELIVERY".equals(sp.getSource());
		Uri.Builder data = new Uri.Builder().scheme("sop").authority("install")
				.appendQueryParameter("id", sp.getId())
				.appendQueryParameter("name", sp.getTitle())
				.appendQueryParameter("path", packFilePath);
		if (!delivery) {
			if (sp.getNotifyUrl() != null) data.appendQueryParameter("notify", sp.getNotifyUrl());
			data.appendQueryParameter("isDefault", Boolean.toString(sp.isDefaultPack()));
			data.appendQueryParameter("fromUrl", Boolean.toString(downloadFromUrl));
			if (fileUrl != null) data.appendQueryParameter("url", fileUrl);
		}
		Intent i = new Intent(delivery ? PackInstaller.ACTION_INSTALL_FROM_BG_DOWNLOAD_DELIVERY
				: PackInstaller.ACTION_INSTALL_FROM_BG_DOWNLOAD, data.build());
		i.setClass(this, PackInstaller.class);
		sp.installIntent = i.toUri(0);
		ContentValues cv = new ContentValues();
		cv.put("installIntent", sp.installIntent);
		cv.put("filepath", packFilePath);
		cv.put("percentComplete", 100);
		getContentResolver().update(ContentProvider.URI_DOWNLOADS, cv, "packId=?", new String[] {sp.getId()});
		Notification n = getCompleteNotification(this, sp);
		if (n != null) notify(sp.getId(), n);
		DownloaderThread t = sAllDownloads.get(sp.getId());
		if (t != null) {
			for (DownloaderThread.StatusListener l : new ArrayList<DownloaderThread.StatusListener>(t.mListeners)) {
				l.downloadCompleted(sp, packFilePath);
			}
			// done: the pack is kept as ready to install, and a later download of it may start
			removeDownloader(t);
		}
	}

	void notifyFailed(ServicePack sp, String msg) {
		notify(sp.getId(), new Notification.Builder(this).setSmallIcon(android.R.drawable.stat_notify_error)
				.setContentTitle(sp.getTitle()).setContentText(msg).setAutoCancel(true).build());
		DownloaderThread t = sAllDownloads.get(sp.getId());
		if (t != null) {
			for (DownloaderThread.StatusListener l : new ArrayList<DownloaderThread.StatusListener>(t.mListeners)) {
				l.downloadFailed();
			}
		}
	}

	void notifyCanceled(String packId) {
		cancelNotification(this, packId);
	}
}
