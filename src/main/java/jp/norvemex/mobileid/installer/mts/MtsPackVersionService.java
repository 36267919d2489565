/*
 * Runs one pack version request against the server and passes the result back to the caller's
 * Messenger. onStartCommand reads the client Messenger and the JSON list of installed pack IDs
 * from the intent, creates an MTSClient and a DiscoveryCallbacksListener, and calls packVersion on
 * a new thread. When onPackVersion fires, the listener sends a complete or error message holding
 * the raw result string, then stops the service.
 */
package jp.norvemex.mobileid.installer.mts;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import jp.norvemex.mobileid.a.Logger;
import jp.norvemex.mobileid.http.a.a.ErrorInfo;
import jp.norvemex.mobileid.http.tasks.mts.MTSClient;
import jp.norvemex.mobileid.jv.au.lib.internal.discovery.DiscoveryClient;

public class MtsPackVersionService extends Service {

	@Override
	public IBinder onBind(final Intent intent) {
		return null;
	}

	private static Logger log = Logger.getLogger(MtsPackVersionService.class);

	/* intent extra key for the pack compare result from MtsPackVersionService */
	public static final String EXTRA_PACK_COMPARE_RESULT = "extra.pack.acompare.result";

	/**
	 * Extra keys that MtsPackUpdateService uses when starting this service.
	 */
	public static final String EXTRA_CLIENT_MESSENGER = "extra.client.messenger";
	public static final String EXTRA_REQUEST_INSTALLED_PACK_INFO = "extra.request.installed.pack.info";

	private MTSClient client;

	@Override
	public int onStartCommand(final Intent intent, final int flags,
			final int startId) {
		log.d("onStartCommand() ");

		// Without an intent there is no request or Messenger, so the service just stops.
		if (intent == null) {

			stopSelf();
			return START_STICKY;

		} else {

			// fetch the Messenger, which used for feedback
			final Messenger clientMessenger = (Messenger) intent
					.getParcelableExtra(EXTRA_CLIENT_MESSENGER);

			// Kept in the fields for checkPackVersion; a later start replaces them, while the
			// worker thread keeps its own local references.
			final MTSClient requestClient = new MTSClient(this);
			client = requestClient;

			final DiscoveryCallbacksListener requestListener = new DiscoveryCallbacksListener(
					clientMessenger);
			discoveryCallbacksListener = requestListener;

			new Thread(new Runnable() {

				@Override
				public void run() {

					String request_installed_pack_info = intent
							.getStringExtra(EXTRA_REQUEST_INSTALLED_PACK_INFO);
					requestClient.packVersion(request_installed_pack_info,
							requestListener);

				}
			}).start();

		}

		return START_NOT_STICKY;
	}

	/**
	 * Uses the client from the latest onStartCommand; client is null before any start with an
	 * intent.
	 */
	final void checkPackVersion(String request,
			Messenger clientMessenger,
			DiscoveryClient.UpdateCallbacks discoveryCallbacksListener) {
		client.packVersion(request, discoveryCallbacksListener);
	}

	/**
	 * Stopping the service ends this request; any result still pending is not waited for.
	 */
	private void disconnect(DiscoveryClient.UpdateCallbacks discoveryCallbacksListener) {
		stopSelf();
	}

	DiscoveryCallbacksListener discoveryCallbacksListener;

	class DiscoveryCallbacksListener implements DiscoveryClient.UpdateCallbacks {

		Messenger mClientMessenger;

		public DiscoveryCallbacksListener(Messenger clientMessenger) {
			this.mClientMessenger = clientMessenger;
		}

		@Override
		public void onPackVersion(String packStatus, ErrorInfo error) {

			MtsPackVersionService.log.d("onPackVersion() packStatus:" + packStatus);

			// Both branches send the received status string, only with a different what code, and
			// then stop the service.
			if (error != null) {
				MtsPackVersionService.log
						.d("onPackVersion() getError:"
								+ MtsDataServerManager.getErrorMessage(error
										.getErrorCode()));

				sendMessage(MtsPackUpdateService.WHAT_MESSAGE_PACK_VERSION_COMPARE_ERRORE,
						packStatus);

				disconnect(this);

			} else {
				sendMessage(MtsPackUpdateService.WHAT_MESSAGE_PACK_VERSION_COMPARE_COMPLETE,
						packStatus);
				disconnect(this);
			}
		}

		/**
		 * Puts the status under EXTRA_PACK_COMPARE_RESULT; it does nothing without a Messenger,
		 * and a RemoteException is only logged.
		 */
		private void sendMessage(int what, String packStatus) {

			Message message = Message.obtain();
			Bundle bundle = new Bundle();
			bundle.putString(
					MtsPackVersionService.EXTRA_PACK_COMPARE_RESULT,
					packStatus);
			message.setData(bundle);
			message.what = what;

			if (mClientMessenger != null) {
				try {
					MtsPackVersionService.log.v("Messenger#send" + " instance["
							+ mClientMessenger.toString() + "]" + ",what=["
							+ message.what + "]", message.getData());

					mClientMessenger.send(message);

				} catch (RemoteException e) {
					MtsPackVersionService.log.w("onBatchComplete error",
									e);
				}
			}
		}
	}
}
