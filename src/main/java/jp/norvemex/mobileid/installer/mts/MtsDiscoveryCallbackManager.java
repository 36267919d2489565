/*
 * Fans discovery-service callbacks out to registered listeners through one shared instance.
 * Listeners are stored in a concurrent map keyed by their hashCode(), so registering the same
 * object twice keeps a single entry. Pack-specific events (onPayload, onPackByID) reach only
 * listeners whose getPackID() equals the event's pack ID. Category, bundle, terms and search
 * events go to every listener. Null entries found while iterating are removed from the map.
 */
package jp.norvemex.mobileid.installer.mts;

import java.util.concurrent.ConcurrentHashMap;

import jp.norvemex.mobileid.a.Logger;
import jp.norvemex.mobileid.http.a.a.ErrorInfo;
import jp.norvemex.mobileid.jv.au.lib.internal.discovery.DiscoveryClient;

public class MtsDiscoveryCallbackManager implements DiscoveryClient.DiscoveryCallbacks {
	/**
	 * Keyed by listener hashCode(); a second listener with the same hash value replaces the first.
	 */
	final ConcurrentHashMap<Integer,MtsDiscoveryCallbacks> hashMap = new ConcurrentHashMap<Integer,MtsDiscoveryCallbacks>();

	private static Logger log = Logger.getLogger(MtsDiscoveryCallbackManager.class);
	private static MtsDiscoveryCallbackManager mtsPackContentCallbackManager;

	private MtsDiscoveryCallbackManager() {
		// private singleton constructor
	}

	/**
	 * Created lazily on the first call; the synchronized modifier makes concurrent first calls
	 * share one instance.
	 */
	public static synchronized MtsDiscoveryCallbackManager getInstance() {
		if (mtsPackContentCallbackManager == null) {
			mtsPackContentCallbackManager = new MtsDiscoveryCallbackManager();
		}
		return mtsPackContentCallbackManager;
	}

	public void registerListener(MtsDiscoveryCallbacks callback) {
		hashMap.put(callback.hashCode(), callback);
	}

	/**
	 * Removal runs on a new thread that waits for the map lock held by the dispatch loops, so a
	 * listener may remove itself from inside a callback without blocking that dispatch. It can
	 * still receive events until that thread runs.
	 */
	public void removeListerner(final MtsDiscoveryCallbacks callback) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				synchronized (hashMap) {
					hashMap.remove(callback.hashCode());
				}
			}
		}).start();
	}

	public int getCallbackSize() {
		return hashMap != null ? hashMap.size() : 0;
	}

	@Override
	public void onPayload(String payload, long packID, ErrorInfo error) {
		if (log.isDebugLoggable()) {
			log.d("onPayload packId:" + packID + " size:" + hashMap.size());
		}
		synchronized (hashMap) {
			for (int hashCode : hashMap.keySet()) {

				MtsDiscoveryCallbacks dCallback = hashMap.get(hashCode);

				if (dCallback == null) {
					hashMap.remove(hashCode);
					continue;
				}
				// Example: a listener whose getPackID() returns 5 receives the payload for pack 5
				// and is skipped for pack 7.
				if (dCallback.getPackID() == packID) {
					dCallback.onPayload(payload, packID, error);
				}

			}
		}
	}

	@Override
	public void onPackByID(String payload, long packID, ErrorInfo error) {
		synchronized (hashMap) {
			for (int hashCode : hashMap.keySet()) {
				MtsDiscoveryCallbacks dCallback = hashMap.get(hashCode);
				if (dCallback == null) {
					hashMap.remove(hashCode);
					continue;
				}
				if (dCallback.getPackID() == packID) {
					dCallback.onPackByID(payload, packID, error);
				}
			}
		}
	}

	@Override
	public void onCategories(String categories, ErrorInfo error) {
		synchronized (hashMap) {
			for (int hashCode : hashMap.keySet()) {
				MtsDiscoveryCallbacks dCallback = hashMap.get(hashCode);
				if (dCallback == null) {
					hashMap.remove(hashCode);
					continue;
				}
				// No pack filter is applied: every listener gets the category list and decides for
				// itself whether it applies.
				dCallback.onCategories(categories, error);
			}
		}
	}

	@Override
	public void onBundlesForCategory(String bundles, long categoryID,
									 int page, ErrorInfo error) {
		synchronized (hashMap) {
			for (int hashCode : hashMap.keySet()) {
				MtsDiscoveryCallbacks dCallback = hashMap.get(hashCode);

				if (dCallback == null) {
					hashMap.remove(hashCode);
					continue;
				}

				dCallback.onBundlesForCategory(bundles, categoryID, page, error);
			}
		}

	}

	@Override
	public void onTandCs(String tandCs, long packID, ErrorInfo error) {
		// This loop does not take the map lock, so a concurrent removal is not held back until the
		// loop ends.
		for (int hashCode : hashMap.keySet()) {
			MtsDiscoveryCallbacks dCallback = hashMap.get(hashCode);
			if (dCallback == null) {
				hashMap.remove(hashCode);
				continue;
			}
			dCallback.onTandCs(tandCs, packID, error);
		}

	}

	@Override
	public void onMtsPackSearch(String mtsPackJsonResult, ErrorInfo error) {
		for (int hashCode : hashMap.keySet()) {
			MtsDiscoveryCallbacks dCallback = hashMap.get(hashCode);
			if (dCallback == null) {
				hashMap.remove(hashCode);
				continue;
			}
			dCallback.onMtsPackSearch(mtsPackJsonResult, error);
		}
	}

	/**
	 * Adds the pack ID used to filter onPayload and onPackByID dispatch.
	 */
	public static interface MtsDiscoveryCallbacks extends DiscoveryClient.DiscoveryCallbacks {
		public long getPackID();
	}

}
