/*
 * Distributes download events from the discovery client to registered listeners through one shared
 * instance. Content events go to listeners whose getContentID() matches, except
 * onDownloadComplete, which goes to every listener. A batch event goes to a listener whose
 * getBatchID() matches. If there is no match, it goes to default-pack or core-pack listeners when
 * the batch ID equals the recorded default or core pack ID, which registerListener updates. Every
 * dispatch loop holds the map's lock, and removal runs on a separate thread that waits for it.
 */
package jp.norvemex.mobileid.installer.mts;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.Executor;

import jp.norvemex.mobileid.a.Logger;
import jp.norvemex.mobileid.http.a.a.ErrorInfo;
import jp.norvemex.mobileid.installer.interfaces.DataParameter;
import jp.norvemex.mobileid.jv.au.lib.internal.discovery.DiscoveryClient;

/**
 * Singleton hub for download events. Batch and per-content events are dispatched under the map
 * lock.
 */
public class MtsDownloadCallbackManager implements DiscoveryClient.DownloadCallbacks {
	/**
	 * Insertion-ordered map wrapped for synchronization, so listeners are called in registration
	 * order. Iterating its keySet needs the map's own lock, which each loop here takes.
	 */
	final Map<Integer, MtsDownloadCallbacks> hashMap = Collections
			.synchronizedMap(new LinkedHashMap<Integer, MtsDownloadCallbacks>());
	private static Logger log = Logger
			.getLogger(MtsDownloadCallbackManager.class);
	/**
	 * Starts at the DataParameter constant. It is replaced by the batch ID of the most recent
	 * default-pack listener registered with a batch ID of 0 or more.
	 */
	long defaultPackID = DataParameter.DEFAULT_PACK_ID;
	long corePackID = DataParameter.CORE_PACK_ID;
	private static MtsDownloadCallbackManager mtsDownloadCallbackManager;

	private MtsDownloadCallbackManager() {
		// private singleton constructor
	}

	public static synchronized MtsDownloadCallbackManager getInstance() {
		if (mtsDownloadCallbackManager == null) {
			mtsDownloadCallbackManager = new MtsDownloadCallbackManager();
		}
		return mtsDownloadCallbackManager;
	}

	public int getCallbackSize() {
		return hashMap != null ? hashMap.size() : 0;
	}

	public void registerListener(MtsDownloadCallbacks callback) {
		hashMap.put(callback.hashCode(), callback);
		// Example: registering a default-pack listener with batch ID 42 makes later batch events
		// for 42 reach every default-pack listener, even one registered with batch ID -1.
		if (callback.isDefaultPack() && callback.getBatchID() > -1) {
			defaultPackID = callback.getBatchID();
		}
		if (callback.isCorePack() && callback.getBatchID() > -1) {
			corePackID = callback.getBatchID();
		}
	}

	/**
	 * The removal thread waits for the map lock, so a listener may remove itself from inside a
	 * callback. A null callback is ignored.
	 */
	public void removeListerner(final MtsDownloadCallbacks callback) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				synchronized (hashMap) {
					if (callback != null) {
						hashMap.remove(callback.hashCode());
					}
				}
			}
		}).start();
	}

	@Override
	public void onProgressUpdate(long contentId, int percent) {
		synchronized (hashMap) {
		for (int hashCode : hashMap.keySet()) {
			MtsDownloadCallbacks dCallback = hashMap.get(hashCode);
			// Null entries are skipped here but left in the map, whereas the batch loops remove
			// them.
			if (dCallback == null) {
				continue;
			}

			if (dCallback.getContentID() == contentId) {
				dCallback.onProgressUpdate(contentId, percent);
			}
		}
		}

	}

	// runs posted batch callbacks on the calling thread
	private final Executor mResponsePoster =
			new Executor() {

				@Override
				public void execute(Runnable r) {
					r.run();
				}

			};

	@Override
	public void onBatchProgressUpdate(final long batchId, final int percent) {
		mResponsePoster.execute(new Runnable() {
			@Override
			public void run() {
				synchronized (hashMap) {
					for (int hashCode : hashMap.keySet()) {
						MtsDownloadCallbacks dCallback = hashMap
								.get(hashCode);

						if (dCallback == null) {
							hashMap.remove(hashCode);
							continue;
						}
						// An exact batch ID match takes precedence. Otherwise, a listener flagged
						// as both default and core pack is checked against the default pack ID
						// first.
						if (dCallback.getBatchID() == batchId) {
							dCallback.onBatchProgressUpdate(batchId, percent);
						} else {
							if (dCallback.isDefaultPack()
									&& batchId == defaultPackID) {
								dCallback
										.onBatchProgressUpdate(batchId, percent);
							} else if (dCallback.isCorePack()
									&& batchId == corePackID) {
								dCallback
										.onBatchProgressUpdate(batchId, percent);
							}
						}
					}
				}

			}
		});

	}

	@Override
	public void onDownloadComplete(long contentId, ErrorInfo error) {
		log.d("MtsDownloadCallbackManager onDownloadComplete() contentId:" + contentId);
		synchronized (hashMap) {
		for (int hashCode : hashMap.keySet()) {
			MtsDownloadCallbacks dCallback = hashMap.get(hashCode);

			if (dCallback == null) {
				continue;
			}

			// No content ID filter is applied: every listener sees every completed content and
			// must check the ID itself.
			dCallback.onDownloadComplete(contentId, error);
		}
		}

	}

	@Override
	public void onBatchComplete(final long batchId, final ErrorInfo error) {
		mResponsePoster.execute(new Runnable() {
			@Override
			public void run() {
				synchronized (hashMap) {
					for (int hashCode : hashMap.keySet()) {
						MtsDownloadCallbacks dCallback = hashMap
								.get(hashCode);

						if (dCallback == null) {
							hashMap.remove(hashCode);
							continue;
						}
						if (dCallback.getBatchID() == batchId) {
							dCallback.onBatchComplete(batchId, error);
						} else if (dCallback.isDefaultPack()
								&& batchId == defaultPackID) {
							dCallback.onBatchComplete(batchId, error);
						} else if (dCallback.isCorePack() && batchId == corePackID) {
							dCallback.onBatchComplete(batchId, error);
						}

					}
				}
			}
		});

	}

	@Override
	public void onDownloadPaused(long contentId) {
		synchronized (hashMap) {
		for (int hashCode : hashMap.keySet()) {
			MtsDownloadCallbacks dCallback = hashMap.get(hashCode);
			if (dCallback == null) {
				continue;
			}
			if (dCallback.getContentID() == contentId) {
				dCallback.onDownloadPaused(contentId);
			}
		}
		}

	}

	@Override
	public void onBatchPaused(final long batchId) {

		mResponsePoster.execute(new Runnable() {
			@Override
			public void run() {
				synchronized (hashMap) {
					for (int hashCode : hashMap.keySet()) {
						MtsDownloadCallbacks dCallback = hashMap
								.get(hashCode);

						if (dCallback == null) {
							hashMap.remove(hashCode);
							continue;
						}
						if (dCallback.getBatchID() == batchId) {
							dCallback.onBatchPaused(batchId);
						} else {
							if (dCallback.isDefaultPack()
									&& batchId == defaultPackID) {
								dCallback.onBatchPaused(batchId);
							} else if (dCallback.isCorePack()
									&& batchId == corePackID) {
								dCallback.onBatchPaused(batchId);
							}
						}
					}
				}

			}
		});

	}

	/**
	 * Adds the IDs and pack flags that the dispatch methods match events against.
	 */
	public interface MtsDownloadCallbacks extends DiscoveryClient.DownloadCallbacks {
		public boolean isDefaultPack();

		public boolean isCorePack();

		public long getBatchID();

		public long getContentID();
	}

}
