/*
 * Runs a started service that fetches one pack manifest by ID and reports the result to a client
 * Messenger taken from the start intent. onStartCommand calls init, which must run first because
 * it sets the MTSClient and the shared MtsDiscoveryCallbackManager singleton. A worker thread then
 * registers a listener with that manager and asks the client for the pack. When onPackByID
 * answers, a second thread parses the manifest with Gson and MtsServicePackParser and sends a
 * Message whose bundle holds the result under "sp". Every reply path removes the listener and
 * stops the service once the manager has no callbacks left.
 */
package jp.norvemex.mobileid.installer.mts;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import com.google.gson.Gson;

import jp.norvemex.mobileid.a.Logger;
import jp.norvemex.mobileid.http.a.a.ErrorInfo;
import jp.norvemex.mobileid.http.tasks.mts.MTSClient;
import jp.norvemex.mobileid.installer.mts.exception.MtsRequirePermissionException;
import jp.norvemex.mobileid.installer.pack.model.MtsPackListGson;
import jp.norvemex.mobileid.installer.pack.model.ServicePackMts;

public class MtsPackContentService extends Service {
	static Logger log = Logger.getLogger(MtsPackContentService.class);

	public static final String EXTRA_PACK_ID = "extra.pack.id";
	public static final String EXTRA_CLIENT_MESSENGER = "extra.client.messenger";

	private MTSClient client;
	private Context context;
	private MtsDiscoveryCallbackManager mtsPackContentCallbackManager;

	@Override
	public IBinder onBind(Intent paramIntent) {
		// Binding is not supported, so clients can only reach the service by starting it and
		// passing a Messenger.
		return null;
	}

	@Override
	public void onCreate() {
		log.d("onCreate() ");
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		log.d("onStartCommand() ");

		// Without an intent there is no pack ID or Messenger to work with, so the service stops at
		// once.
		if (intent == null) {
			stopSelf();
			return START_STICKY;
		}

		final Messenger clientMessenger = (Messenger) intent.getParcelableExtra(EXTRA_CLIENT_MESSENGER);
		// A missing extra gives 0, which fetchPackManifest reports as a pack error.
		final Long packId = intent.getLongExtra(EXTRA_PACK_ID, 0);
		init(clientMessenger);

		new Thread(new Runnable() {
			@Override
			public void run() {
				// Takes the service monitor, the same lock as the synchronized init, so the
				// messenger set here and the one init sets for an overlapping start cannot
				// interleave.
				synchronized (MtsPackContentService.this) {
					mClientMessenger = clientMessenger;
					fetchPackManifest(packId);
				}
			}
		}).start();
		// Not restarted by the system if killed while the fetch is pending.
		return START_NOT_STICKY;
	}

	/**
	 * Messenger of the latest start; the service-level sendMessage reads it, while each listener
	 * keeps its own copy.
	 */
	Messenger mClientMessenger;

	private synchronized void init(Messenger messenger) {
		mClientMessenger = messenger;
		client = new MTSClient(this);
		context = this;
		mtsPackContentCallbackManager = MtsDiscoveryCallbackManager.getInstance();
	}

	public void fetchPackManifest(final Long packID) {
		// The listener is registered before the request is sent, and the manager itself is the
		// callback handed to the client, so the answer cannot arrive before a listener exists.
		DiscoveryCallbacksListener discoveryCallbackListener = new DiscoveryCallbacksListener(mClientMessenger, packID);
		mtsPackContentCallbackManager.registerListener(discoveryCallbackListener);

		// Pack ID 0 is never sent to the server; the client gets WHAT_MESSAGE_ERROR_PACK_BY_ID and
		// the listener is removed at once.
		if (packID != 0) {
			log.d("onConnected() requestPayload packID:" + packID);
			client.requestPackByID(packID, mtsPackContentCallbackManager); 
		} else {
			sendMessage(MtsDownloadActivity.WHAT_MESSAGE_ERROR_PACK_BY_ID, null);
			disconnect(discoveryCallbackListener);
			return;
		}

	}

	/**
	 * The bundle always carries the "sp" key, holding null when there is no pack.
	 */
	private void sendMessage(int what, ServicePackMts sp) {
		Message message = Message.obtain();
		Bundle data = new Bundle();
		data.putSerializable("sp", sp);
		message.setData(data);

		message.what = what;
		if (mClientMessenger != null) {
			try {
				log.v("Messenger#send instance[" + mClientMessenger.toString() + "],what=[" + message.what + "]", message.getData());
				mClientMessenger.send(message);
			} catch (RemoteException e) {
				log.w("onBatchComplete error", e);
			}
		}

	}

	/**
	 * Stopping only when no listeners remain keeps the service alive for fetches started by other
	 * start commands.
	 */
	final void disconnect(DiscoveryCallbacksListener discoveryCallbackListener) {
		mtsPackContentCallbackManager.removeListerner(discoveryCallbackListener);
		if (mtsPackContentCallbackManager.getCallbackSize() == 0) {
			stopSelf();
		}
	}

	class DiscoveryCallbacksListener implements MtsDiscoveryCallbackManager.MtsDiscoveryCallbacks {
		Messenger mClientMessenger;
		long packID;

		public DiscoveryCallbacksListener(Messenger mClientMessenger, long packID) {
			this.mClientMessenger = mClientMessenger;
			this.packID = packID;
		}

		/**
		 * Only onPackByID and getPackID matter for this service; the other callbacks are left
		 * empty.
		 */
		@Override
		public void onPayload(String payload, long payloadPackID, ErrorInfo error) {
		}

		@Override
		public void onPackByID(final String manifest, final long packId, final ErrorInfo error) {
			// Parsing and replying run on a fresh thread, off the thread that delivered the
			// callback.
			new Thread(new Runnable() {

				@Override
				public void run() {
					if (error != null) {
						log.d("onPackByID() getError:" + MtsDataServerManager.getErrorMessage(error.getErrorCode()));
						sendMessage(MtsDownloadActivity.WHAT_MESSAGE_ERROR_PACK_BY_ID, null);
						disconnect(DiscoveryCallbacksListener.this);
					} else {
						// Stays null in the failure branches, so every error reply carries a null
						// "sp".
						ServicePackMts sp = null;
						try {
							// Get JSON of PackList
							MtsPackListGson mtsPackListGson = (new Gson()).fromJson(manifest, MtsPackListGson.class);
							// Gson returns null for null or empty input, which then reaches
							// parseFirstPack unchanged.
							if (mtsPackListGson != null) {
								mtsPackListGson.dump();
							}

							// A null result means the manifest had no usable pack, and it is
							// reported with the same code as a fetch error.
							sp = MtsServicePackParser.parseFirstPack(mtsPackListGson, MtsPackContentService.this);
							if (sp == null) {
								log.w("onPackByID() not exist pack");
								sendMessage(MtsDownloadActivity.WHAT_MESSAGE_ERROR_PACK_BY_ID, sp);
								disconnect(DiscoveryCallbacksListener.this);
								return;
							}
						} catch (MtsRequirePermissionException e) {
							log.w("onPackByID()", e);
							sendMessage(MtsDownloadActivity.WHAT_MESSAGE_ERROR_PAYLOAD_REQUIRE_PERMISSION, sp);
							disconnect(DiscoveryCallbacksListener.this);
							return;
						} catch (Exception e) {
							log.w("onPackByID()", e);
							sendMessage(MtsDownloadActivity.WHAT_MESSAGE_ERROR_PACK_BY_ID, sp);
							disconnect(DiscoveryCallbacksListener.this);
							return;
						}

						log.d("onPackByID() id:" + packId + " sendMessage.WHAT_MESSAGE_PACK_BY_ID_COMPLETE");
						sendMessage(MtsDownloadActivity.WHAT_MESSAGE_PACK_BY_ID_COMPLETE, sp);
						disconnect(DiscoveryCallbacksListener.this);
					}

				}
			}).start();
		}

		@Override
		public void onCategories(String categories, ErrorInfo error) {
		}

		@Override
		public void onBundlesForCategory(String categoryID, long packId, int categoryBundleCount, ErrorInfo error) {
		}

		@Override
		public void onTandCs(String text, long packId, ErrorInfo error) {
		}

		@Override
		public long getPackID() {
			return packID;
		}

		@Override
		public void onMtsPackSearch(String manifest, ErrorInfo error) {
		}

		/**
		 * Sends through the Messenger captured at construction, so a later start command that
		 * replaces the service's field does not redirect this reply.
		 */
		final void sendMessage(int what, ServicePackMts sp) {
			Message message = Message.obtain();
			Bundle data = new Bundle();
			data.putSerializable("sp", sp);
			message.setData(data);

			message.what = what;
			if (mClientMessenger != null) {
				try {
					log.v("Messenger#send instance[" + mClientMessenger.toString() + "],what=[" + message.what + "]", message.getData());
					mClientMessenger.send(message);
				} catch (RemoteException e) {
					log.w("onPackByID error", e);
				}
			}
		}

	}

}
