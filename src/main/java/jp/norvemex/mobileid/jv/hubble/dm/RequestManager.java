/*
 * Keeps one process-wide instance whose construction stores the context in a static field and
 * creates a connectivity receiver. init must run first, because both receiver methods use that
 * static context. Config items are passed straight to ConfigItemsHubble.
 */
package jp.norvemex.mobileid.jv.hubble.dm;

import android.content.Context;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Looper;

import jp.norvemex.mobileid.a.Logger;
import jp.norvemex.mobileid.http.tasks.mts.ConfigItemsHubble;

public final class RequestManager {
	private static Logger log = Logger.getLogger(RequestManager.class);

	private RequestManager(final Context context, final Looper looper) {
		super();
		RequestManager.context = context;
		connectivityReceiver = new jp.norvemex.mobileid.http.b.ConnectivityReceiver();
	}

	private static RequestManager sInstance;
	private static jp.norvemex.mobileid.http.b.ConnectivityReceiver connectivityReceiver;
	private static Context context;

	/**
	 * Checked again under the class lock, so only the first call builds the instance and later
	 * calls ignore their arguments.
	 */
	public static void init(final Context context, final Looper looper) {
		if (sInstance == null) {
			synchronized (RequestManager.class) {
				if (sInstance == null) {
					sInstance = new RequestManager(context, looper);
				}
			}
		}

	}

	public static void setConfigItem(final jp.norvemex.mobileid.http.a.a.ConfigItem item) {
		ConfigItemsHubble.setConfigItem(item);

	}

	public static void registerConnectionReceiver() {
		if (connectivityReceiver == null) {
			connectivityReceiver = new jp.norvemex.mobileid.http.b.ConnectivityReceiver();
		}
		log.i("registerConnectionReceiver()");
		context.registerReceiver(connectivityReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
	}

	/**
	 * Unregisters the same receiver object that registerConnectionReceiver used; Android throws if
	 * that receiver is not currently registered.
	 */
	public static void unRegisterConnectionReciever() {
		log.i("unRegisterConnectionReciever()");
		context.unregisterReceiver(connectivityReceiver);
	}
}
