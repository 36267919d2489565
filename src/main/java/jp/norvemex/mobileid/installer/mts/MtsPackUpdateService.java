/*
 * Checks installed packs against server versions in the background, raises update notifications
 * and, for a manual check, reports the outcome to the caller. onStartCommand re-arms the pack
 * update alarm, then stops early on app standby, the terms flag, no usable connection, or when
 * neither auto nor manual checking applies; otherwise init runs on a new thread. init either
 * registers a default-pack download listener, whose successful batch later triggers the check, or
 * checks at once. checkInstalledPackVersion reads installed packs from the content provider and
 * starts MtsPackVersionService with their IDs and a Messenger wrapping incomingHandler, which
 * handles the reply. isManualUpdate, isAutoUpdate and manualUpdateFeedbackMessenger are set in
 * onStartCommand and read later by the handler.
 */
package jp.norvemex.mobileid.installer.mts;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import com.google.gson.Gson;

import java.util.Calendar;
import java.util.Hashtable;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import jp.norvemex.mobileid.a.Logger;
import jp.norvemex.mobileid.http.a.a.ErrorInfo;
import jp.norvemex.mobileid.installer.ContentProvider;
import jp.norvemex.mobileid.installer.DefaultConfigurationActivtiy;
import jp.norvemex.mobileid.installer.EnterpriseActivity;
import jp.norvemex.mobileid.installer.R;
import jp.norvemex.mobileid.installer.mts.install.CorePackInstallerService;
import jp.norvemex.mobileid.installer.pack.model.MtsPackVersionListGson;
import jp.norvemex.mobileid.installer.pack.model.ServicePack;
import jp.norvemex.mobileid.installer.pack.model.ServicePackMts;
import jp.norvemex.mobileid.installer.service.DownloadServicebySDK;
import jp.norvemex.mobileid.installer.util.AlarmUtil;
import jp.norvemex.mobileid.installer.util.ConfigItems;
import jp.norvemex.mobileid.installer.util.DownloadCPHelper;
import jp.norvemex.mobileid.installer.util.Preferences;
import jp.norvemex.mobileid.installer.util.Util;

public class MtsPackUpdateService extends Service {

	/**
	 * Created and registered only on the default-configuration path of init, so a finished default
	 * pack download can start the version check.
	 */
	DownloadCallbacksListener downloadCallbacksListenerDefault;

	// Messenger for communicating with the service.
	Messenger mClientMessenger;

	/* intent extra key for the feedback Messenger */
	public static final String EXTRA_CLIENT_MESSENGER = "extra.client.messenger";

	/* intent extra flagging a manual update check */
	public static final String EXTRA_IS_MANUAL_UPDATE = "manual_update_check";

	/**
	 * Reply codes that MtsPackVersionService sends to incomingHandler: this one carries the JSON
	 * compare result, and the negative one below signals a failed request.
	 */
	public static final int WHAT_MESSAGE_PACK_VERSION_COMPARE_COMPLETE = 1;
	public static final int WHAT_MESSAGE_PACK_VERSION_COMPARE_ERRORE = -1;

	/**
	 * Built with the no-argument Handler constructor while the service object is constructed, so
	 * replies are handled on that thread's looper (the main thread for a service), not on the
	 * worker thread started in onStartCommand.
	 */
	IncomingHandler incomingHandler = new IncomingHandler();
	/**
	 * Taken from the start intent; stays null if the caller passed no Messenger, and then
	 * sendFeedbackMessage sends nothing.
	 */
	private Messenger manualUpdateFeedbackMessenger;
	/**
	 * Set on every start; the handler uses it to decide whether to send feedback and how to gate
	 * notifications while the UI is locked.
	 */
	private boolean isManualUpdate;
	private boolean isAutoUpdate;

	/**
	 * Binding is not supported; the service is driven only through startService intents.
	 */
	@Override
	public IBinder onBind(final Intent intent) {
		return null;
	}

	static Logger log = Logger.getLogger(MtsPackUpdateService.class);

	@Override
	public void onCreate() {
		log.d("onCreate() ");
	}

	@Override
	public int onStartCommand(final Intent intent, final int flags,
			final int startId) {
		log.d("onStartCommand() ");

		// A null intent has no flags or Messenger to act on, so the service just stops.
		if (intent == null) {
			stopSelf();
			return START_STICKY;

		} else {

			/* alarm manager set for the basic functionality of it. */
			AlarmUtil.setUpdatePackSingle(this,
					AlarmUtil.REQUEST_ID_PACK_UPDATE, false);

			isManualUpdate = intent.getBooleanExtra(EXTRA_IS_MANUAL_UPDATE,
					false);

			// In standby a scheduled (non-manual) run only sets the power-connect update flag
			// before stopping; a manual run stops without setting it.
			if (Util.isAppStandby(this)) {
				if (!isManualUpdate)
					Preferences.setPackUpdateByPowConnect(true);
				log.d("onStartCommand ignore for AppStandby");
				stopSelf();
				return START_NOT_STICKY;
			}
			// Cleared once a run actually proceeds past the standby gate.
			Preferences.setPackUpdateByPowConnect(false);

			// do not update packs untill TOS is agreed
			if (Preferences.isTosUpdated()) {
				log.i("Do not update until agree TOS");
				stopSelf();
				return START_NOT_STICKY;
			}

				// Boolean.parseBoolean gives false for null or any text other than "true"
				// (ignoring case), so a missing config key disallows roaming updates.
				Boolean allowRoaming = Boolean.parseBoolean(ConfigItems.getValue("allowUpdateCheckWhileRoaming"));

				log.i("roaming update: " + allowRoaming);
			 log.i("WiFi update: " + Util.isRoamingWithWifi(this));
			 isAutoUpdate = ConfigItems.isTrue("autoPullCheckUpdatePack");
			 log.i("isAutoUpdate: " + isAutoUpdate);
			// Needs a connection plus either the Util.isRoamingWithWifi condition or the roaming
			// config set to true.
			if (Util.isConnected(this) && (Util.isRoamingWithWifi(this) || allowRoaming)) {
				// fetch the Messenger, which used for feedback
				manualUpdateFeedbackMessenger = intent
						.getParcelableExtra(EXTRA_CLIENT_MESSENGER);

				// The non-short-circuit | evaluates both flags but yields the same result as ||: a
				// manual request runs even when auto checking is off.
				if (isAutoUpdate | isManualUpdate) {

					// init runs on its own thread, so the content provider query and service start
					// happen off the thread that delivers onStartCommand.
					new Thread(new Runnable() {

						@Override
						public void run() {

							init();

						}
					}).start();
				} else {
					// Neither auto nor manual checking applies, so no check runs.
					log.i("stopSelf() ");
					stopSelf();
				}
			} else {
				log.i("stopSelf() cannot connected");
				stopSelf();
			}

		}

		return START_NOT_STICKY;

	}

	/**
	 * When default configuration still needs registering, it broadcasts the internal
	 * parameter-update action and waits for the default pack download; otherwise it checks
	 * installed pack versions directly.
	 */
	final void init() {

		if (DefaultConfigurationActivtiy.shouldRegisterUpdate()) {
			log.i("registering update...");
			Intent intent = new Intent("chameleon.intent.action.PARAM_UPDATED_INTERNAL");
			log.v("CallSendBroadcast", intent);
			sendBroadcast(intent);

			// Pack object with ID "-1", default flag on and update flag off; the listener reads
			// only its default and core flags.
			ServicePackMts mtsPack = new ServicePackMts();
			mtsPack.setId("-1");
			mtsPack.setDefaultPack(true);
			mtsPack.setUpdateProcess(false);
			downloadCallbacksListenerDefault = new DownloadCallbacksListener(
					mtsPack);

			MtsDownloadCallbackManager.getInstance().registerListener(
					downloadCallbacksListenerDefault);
		} else {
			log.i("checkInstalledPackVersion()");
			checkInstalledPackVersion();
		}
	}

	/**
	 * With no installed packs it only logs: no version service starts, so a manual client gets no
	 * feedback from this run.
	 */
	private void checkInstalledPackVersion() {

		// check installed packs
		Map<Integer, PackInfo> mapPackInfo = getInstalledPackID();
		if (mapPackInfo.size() == 0) {

			log.w("checkInstalledPackVersion() not exist InstalledPackID");
		} else {

			Set<Integer> packIDStringes = mapPackInfo.keySet();

			Gson gson = new Gson();
			// Gson turns the Integer key array into a JSON array, e.g. keys 12 and 30 give
			// "[12,30]"; the order follows Hashtable iteration, not pack order.
			String request = gson
					.toJson(packIDStringes.toArray());

			// The handler needs this map to match each server entry with the local version, so it
			// must be set before the version service can reply.
			incomingHandler.setInstalledPackInfo(mapPackInfo);
			mClientMessenger = new Messenger(incomingHandler);

			log.d("checkPackVersion() request:" + request);

			Intent serviceIntent = new Intent();
			serviceIntent.setClass(this, MtsPackVersionService.class);
			serviceIntent.putExtra(MtsPackVersionService.EXTRA_CLIENT_MESSENGER,
					mClientMessenger);
			serviceIntent.putExtra(
					MtsPackVersionService.EXTRA_REQUEST_INSTALLED_PACK_INFO,
					request);
			log.v("CallStartService", serviceIntent);
			startService(serviceIntent);
		}

	}

	/**
	 * Listens for download events of one pack; only onBatchComplete does anything, and only for a
	 * default pack.
	 */
	class DownloadCallbacksListener implements MtsDownloadCallbackManager.MtsDownloadCallbacks {

		ServicePackMts servicePackMts;

		DownloadCallbacksListener(ServicePackMts servicePackMts) {
			this.servicePackMts = servicePackMts;
		}

		@Override
		public void onProgressUpdate(long id, int progress) {

		}

		@Override
		public void onBatchProgressUpdate(long id, int progress) {

		}

		@Override
		public void onDownloadComplete(long id, ErrorInfo error) {

		}

		@Override
		public void onBatchComplete(long id, ErrorInfo error) {

			log.d("onBatchComplete() batchId:" + id);
			// A failed batch is only logged; no version check follows.
			if (error != null) {

				log.d("onBatchComplete() handle error:" + error.getErrorCode().getDescription());
			} else {

				if (servicePackMts.isDefaultPack()) {
					checkInstalledPackVersion();
				}

			}

		}

		@Override
		public void onDownloadPaused(long id) {

		}

		@Override
		public void onBatchPaused(long id) {

		}

		/**
		 * Fixed IDs (-1 batch, 0 content) instead of values taken from the pack.
		 */
		@Override
		public long getBatchID() {
			return -1L;
		}

		@Override
		public long getContentID() {
			return 0;
		}

		@Override
		public boolean isDefaultPack() {
			return servicePackMts.isDefaultPack();
		}

		@Override
		public boolean isCorePack() {
			return servicePackMts.isCorePack();
		}
	}

	/**
	 * Sends the status text and pack ID under the bundle keys "updateStatus" and "packId"; it does
	 * nothing without a client Messenger, and a RemoteException from a gone client is only logged.
	 */
	private void sendFeedbackMessage(int what, String updateStatus, String packId) {

		Message message = Message.obtain();
		Bundle bundle = new Bundle();
		bundle.putString("updateStatus", updateStatus);
		bundle.putString("packId", packId);
		message.setData(bundle);
		message.what = what;

		if (manualUpdateFeedbackMessenger != null) {
			try {
				log.v("Messenger#send"
						+ " instance["
						+ manualUpdateFeedbackMessenger.toString() + "]"
						+ ",what=[" + message.what + "]", message.getData());

				manualUpdateFeedbackMessenger.send(message);

			} catch (RemoteException e) {
				log.w("send manualUpdate feedback error", e);
			}
		}
	}

	/**
	 * One row of the packs table: ID and version are strings, and packType is parsed from the
	 * "packType" column.
	 */
	private class PackInfo {
		public String packId;
		public String version;
		public String title;
		public ServicePack.PackType packType;
	}

	/**
	 * Receives the compare reply from MtsPackVersionService and acts on each pack entry in it.
	 */
	class IncomingHandler extends Handler {

		Map<Integer, PackInfo> mapPackInfo;

		public void setInstalledPackInfo(Map<Integer, PackInfo> mapPackInfo) {
			this.mapPackInfo = mapPackInfo;
		}

		@Override
		public void handleMessage(final Message msg) {

			if (log.isDebugLoggable()) {
				log.d("handleMessage(): what: " + msg.what);
			}

			final Bundle bundle = msg.getData();
			log.i("handleMessage(): message what: " + msg.what);

			// Raw result string from the version service; on the error code it holds whatever
			// status arrived with the error.
			String packStatus = bundle
					.getString(MtsPackVersionService.EXTRA_PACK_COMPARE_RESULT);

			if(log.isVerboseLoggable())
			{
			log.v("handleMessage(): packStatus: " + packStatus);
			}

			switch (msg.what) {
			// Manual clients get the enterprise error code with empty strings; the last update
			// time is not recorded on this path.
			case WHAT_MESSAGE_PACK_VERSION_COMPARE_ERRORE:
				
				// report the failed check to the manual update client
				if(isManualUpdate)
					sendFeedbackMessage(EnterpriseActivity.WHAT_MESSAGE_ENTERPRISE_PACK_ERROR, "", "");
				
				break;
			case WHAT_MESSAGE_PACK_VERSION_COMPARE_COMPLETE:

				try {
					Gson gson = new Gson();

					MtsPackVersionListGson packVerGson = gson.fromJson(
							packStatus, MtsPackVersionListGson.class);

					if (log.isDebugLoggable() && packVerGson != null
							&& packVerGson.getPackList() != null) {

						log.d("handleMessage(): packVerGson size: "
								+ packVerGson.getPackList().size());
					}

					// Each pack with a new version is compared with this ID to decide the manual
					// feedback.
					String enterprisePackId = Preferences.getEnterprisePackId();
					boolean enterpriseUpdatePackFound = false;

					if (!enterprisePackId.equals(""))
						log.i("Enterprice pack id " + Preferences.getEnterprisePackId());

					Vector<PackInfo> updatePacks = new Vector<PackInfo>();
					// One entry per pack the server answered for; it is looked up in mapPackInfo
					// by integer ID.
					for (MtsPackVersionListGson.PackVersion pv : packVerGson
							.getPackList()) {

						// Keys are Integer, so the server's string ID is converted; a non-numeric
						// ID throws NumberFormatException, which the outer catch swallows, ending
						// the loop.
						PackInfo packInfo = mapPackInfo.get(Integer.valueOf(pv.getPackId()));
						String server_version = pv.getVersion();
						// Only entries with status code "0" are compared by version.
						if (mapPackInfo != null
								&& pv.getStatusCode().equalsIgnoreCase("0")) {

							log.i("onPackVersion() packID:"
									+ packInfo.packId + " local_Ver:"
									+ packInfo.version + " server_version:"
									+ server_version);

							// Any string difference counts as an update, not an ordered
							// comparison: local "1.2" against server "1.10" triggers it, and so
							// would an older server version.
							if (!packInfo.version.equals(server_version)) {
								// A changed core pack is handed to MtsCorePackService with the
								// update action; it is not marked or notified here.
								if (ServicePack.PackType.CORE.get().equals(
										packInfo.packType.get())) {
									Intent serviceIntent = new Intent();
									serviceIntent.setClass(
											MtsPackUpdateService.this,
											MtsCorePackService.class);
									serviceIntent
											.setAction("action.update.pack");
									log.v("CallStartService", serviceIntent);
									startService(serviceIntent);
								} else {

									updatePacks.add(packInfo);

									log.i("update available for packid: "
											+ packInfo.packId);
									// mark update available for this pack
									DownloadCPHelper.setUpdateAvaiable(packInfo.packId,
											true);

									// With the UI unlocked every updated pack gets a notification;
									// while locked, only the enterprise pack does, and only on an
									// automatic, non-manual run.
									if (Preferences.isUILocked() == false){
										initNotification(packInfo);
									} else if(Preferences.getEnterprisePackId().equals(packInfo.packId) 
											&& isAutoUpdate && !isManualUpdate){
										initNotification(packInfo);

									}

								}

								// Checked for core packs too, so a core pack whose ID matches the
								// enterprise ID also counts as an enterprise update.
								if (packInfo.packId.equalsIgnoreCase(enterprisePackId)) {
									enterpriseUpdatePackFound = true;
								}
							} else {
								log.i("handleMessage(): pack version same: "
										+ packInfo.version);
							}
						} else if((pv.getStatusCode().equalsIgnoreCase("1")||pv.getStatusCode().equalsIgnoreCase("2")) && 
								ServicePack.PackType.CORE.get().equals(packInfo.packType.get())){
							// For a core pack with status "1" or "2", its stored config and
							// existing TOS are removed.
							CorePackInstallerService.removeConfig();
							CorePackInstallerService.removeExistingTOS();
						}

					}

					// notify feedback to client Activity while user manual
					// update process
					if (isManualUpdate) {
						// Manual runs get exactly one reply: "has update" with the enterprise pack
						// ID, or "no update" with an empty pack ID.
						if (enterpriseUpdatePackFound) {

							// update feedback message as found enterprise pack
							sendFeedbackMessage(EnterpriseActivity.WHAT_MESSAGE_ENTERPRISE_PACK_HAS_UPDATE, "New Enterprise update found", enterprisePackId);

						} else {

							// feedback for no update found
							sendFeedbackMessage(EnterpriseActivity.WHAT_MESSAGE_ENTERPRISE_PACK_NO_UPDATE,"Pack is up to date","");
						}
					}
					// Recorded only when the whole loop finishes without an exception.
					Preferences.setLastPackUpdateTime(Calendar.getInstance().getTimeInMillis());

				} catch (Exception e) {
					// Exceptions are logged only when debug logging is on, and no feedback is sent
					// to a manual client.
					if (log.isDebugLoggable()) {
						log.w("handleMessage()", e);
					}
				}

				break;
			}
		}

	}

	/**
	 * The per-pack ID serves as both the notification ID and the PendingIntent request code, so a
	 * new notice for the same pack replaces the old one and FLAG_UPDATE_CURRENT refreshes its
	 * extras.
	 */
	private void initNotification(PackInfo pack) {

		int notificationId = DownloadServicebySDK.getNotificationId(pack.packId);

		long when = Calendar.getInstance().getTimeInMillis();

		Intent intent = new Intent(this, MtsUpdatePackDetailActivity.class);
		intent.putExtra("UpdatePackId", pack.packId);
		intent.putExtra("com.evdaro.w.installer.IS_UPDATE_PROCESS",
				true);
		// NEW_TASK is required to start an activity from a service context; CLEAR_TASK and
		// NO_HISTORY keep the detail screen from stacking on an earlier task.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_NO_HISTORY|Intent.FLAG_ACTIVITY_CLEAR_TASK);

		PendingIntent pendingIntent = PendingIntent.getActivity(this,
				notificationId, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		
		NotificationManager nm = (NotificationManager) this
				.getSystemService(NOTIFICATION_SERVICE);

		Notification.Builder builder = new Notification.Builder(this);

		builder.setContentTitle(pack.title + " " + this.getString(R.string.mts_title_update_notification));
		builder.setSmallIcon(R.drawable.ic_stat_notify_id);
		builder.setContentIntent(pendingIntent);
		builder.setWhen(when);
		// Auto-cancel removes the notice when tapped; not ongoing, so the user can swipe it away.
		builder.setOngoing(false);
		builder.setAutoCancel(true);

		
		Notification notification = builder.getNotification();

		nm.notify(notificationId, notification);

	}

	/**
	 * Returns pack ID to info for installed packs; any exception is logged and the rows read so
	 * far are returned, and the cursor is closed in finally either way.
	 */
	private Hashtable<Integer, PackInfo> getInstalledPackID() {
		Cursor cursor = null;
		Hashtable<Integer, PackInfo> PackIDList = null;

		try {
			log.d("getInstalledPackID");

			PackIDList = new Hashtable<Integer, PackInfo>();
			cursor = getContentResolver().query(
					ContentProvider.URI_PACKS,
					new String[] { "id", "verName",
							"name", "packType" }, null, null, null);

			String corePackId = DownloadCPHelper.getCorePackId();
			if (cursor.moveToFirst()) {

				do {

					String id = cursor.getString(cursor
							.getColumnIndex("id"));

					PackInfo pack = new PackInfo();
					pack.packId = id;
					pack.version = cursor.getString(cursor
							.getColumnIndex("verName"));
					pack.title = cursor.getString(cursor
							.getColumnIndex("name"));
					pack.packType = ServicePack.PackType.parse(cursor
							.getString(cursor.getColumnIndex("packType")));

					// Core rows other than the current core pack ID are skipped, e.g. core rows 5
					// and 9 with current ID "9" keep only pack 9.
					if (pack.packType.equals(ServicePack.PackType.CORE) && !pack.packId.equals(corePackId)) {
						log.d("ignore old core id:" + pack.packId);
					}else{
						// A repeated ID overwrites the earlier row; a non-numeric ID throws here,
						// ending the scan with the packs read so far.
						PackIDList.put(Integer.valueOf(id), pack);
					}

				} while (cursor.moveToNext());
			}

		} catch (final Exception ex) {

			log.w("Error getInstalledPackID", ex);
		} finally {

			if (cursor != null) {

				cursor.close();
			}
		}

		return PackIDList;
	}
}
