/*
 * Keeps one shared registry of MTSClient instances keyed by a caller-chosen string ID, created
 * lazily on the first getInstance() call.
 */
package jp.norvemex.mobileid.installer.mts;

import java.util.concurrent.ConcurrentHashMap;

import jp.norvemex.mobileid.a.Logger;
import jp.norvemex.mobileid.http.tasks.mts.MTSClient;

public class MtsDownloadClientManager {
	private static Logger log = Logger
			.getLogger(MtsDownloadClientManager.class);
	
	ConcurrentHashMap<String,MTSClient> hashMap = new ConcurrentHashMap<String,MTSClient>();
	
	private static MtsDownloadClientManager mtsDownloadClientManager;
	
	private MtsDownloadClientManager() {
	// 私有构造器确保单一实例
	}
	
	public static MtsDownloadClientManager getInstance() {
		if (mtsDownloadClientManager == null) {
			mtsDownloadClientManager = new MtsDownloadClientManager();
		}
		return mtsDownloadClientManager;
	}
	
	public void addClient(MTSClient mtsClient,String id){
		log.d("addClient() before put hashMap size:" + hashMap.size());
		// Putting an ID that is already present replaces the earlier client; the size logs show
		// whether a new entry was added.
		hashMap.put(id, mtsClient);
		log.d("addClient() after put hashMap size:" + hashMap.size());
	}
	
	public void removeClient(String id){
		log.d("removeClient() before remove hashMap size:" + hashMap.size());
		// Removing an unknown ID leaves the map unchanged.
		hashMap.remove(id);
		log.d("removeClient() after remove hashMap size:" + hashMap.size());
	}
	
	public MTSClient getClient(String id){
		// Returns null for an ID that was never added or has been removed.
		return hashMap.get(id);
	}
}
