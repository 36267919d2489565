/*
 * Downloads one file for a DownloadRequest and reports progress and completion to
 * DiscoveryClient.DownloadCallbacks. call() records the request with its listener in a map shared
 * by the caller, keyed by request ID, and then queues a GET FileDownloadRequest. Its events pass
 * through InternalDownloadListener to SingleFileRequestDownloadListener. That listener turns byte
 * counts into whole percentages, keeps the DownloadStatusStore status for the content ID, moves
 * the finished temp file to its target path and cleans up. A batch ID of -1 means no batch; any
 * other ID lets addRequestQueue skip content the store already reports as successful.
 */
package jp.norvemex.mobileid.http.tasks.mts;

import android.content.Context;
import android.util.Pair;

import java.io.File;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import jp.norvemex.mobileid.a.Logger;
import jp.norvemex.mobileid.http.a.a.ErrorCode;
import jp.norvemex.mobileid.http.tasks.a.DownloadStatusStore;
import jp.norvemex.mobileid.http.tasks.b.RequestQueueManager;
import jp.norvemex.mobileid.http.tasks.c.NetworkUtil;
import jp.norvemex.mobileid.http.tasks.d.DownloadResult;
import jp.norvemex.mobileid.http.tasks.d.FileDownloadRequest;
import jp.norvemex.mobileid.jv.au.lib.internal.discovery.DiscoveryClient;
import jp.norvemex.mobileid.jv.au.lib.internal.discovery.models.DownloadRequest;

public class SingleFileDownload{
	
	private final Logger log = Logger.getLogger(SingleFileDownload.class);
	
	/**
	 * The map is supplied by the caller and may be shared across instances. In call(), every read
	 * and write holds its monitor, and each new value is a CopyOnWriteArrayList, so a list can be
	 * iterated while other threads add to it.
	 */
	private final Map<Long, List<Pair<DownloadRequest, ? extends FileDownloadRequest.Listener>>> downloadCallbackHashMap;
	private final DownloadRequest downloadRequest;
	
    Context context;	

    public SingleFileDownload(Context context, DownloadRequest downloadRequest,
                   Map<Long, List<Pair<DownloadRequest, ? extends FileDownloadRequest.Listener>>> downloadCallbackHashMap) {
    	
        this.downloadRequest = downloadRequest;
        this.context = context;
        this.downloadCallbackHashMap = downloadCallbackHashMap;
    }
                   
    public void call(final DiscoveryClient.DownloadCallbacks downloadCallbacks) {
        SingleFileRequestDownloadListener downloadListener = new SingleFileRequestDownloadListener(downloadCallbacks);
        Pair<DownloadRequest, ? extends FileDownloadRequest.Listener> downloadRequestPair = Pair.create(downloadRequest, downloadListener);
        synchronized (downloadCallbackHashMap) {
            // Repeat calls for the same request ID append to the existing list instead of
            // replacing it, so earlier listeners stay registered.
            if (downloadCallbackHashMap.containsKey(downloadRequest.getId())) {
                downloadCallbackHashMap.get(downloadRequest.getId()).add(downloadRequestPair);
            } else {
                CopyOnWriteArrayList<Pair<DownloadRequest, ? extends FileDownloadRequest.Listener>> tmpList
                = new CopyOnWriteArrayList<Pair<DownloadRequest, ? extends FileDownloadRequest.Listener>>();
                tmpList.add(downloadRequestPair);
                downloadCallbackHashMap.put(downloadRequest.getId(), tmpList);
                
            }
        }

        // -1L selects the non-batch path in addRequestQueue, so a request from call() is always
        // queued.
        addRequestQueue(-1L,downloadListener);
    }
    
    public void addRequestQueue(long batchID, FileDownloadRequest.Listener downloadListener) {
        // The local downloadRequest declared below shadows the field, which is why the model is
        // reached through this.downloadRequest.
        InternalDownloadListener internalDownloadListener = new InternalDownloadListener(downloadRequest, downloadListener);
        // method 0 = GET
        FileDownloadRequest downloadRequest = new FileDownloadRequest(0, this.downloadRequest, internalDownloadListener);
        
		// With a batch, the request is passed through DownloadStatusStore.withContentStatus. A "STATUS_SUCCESS" result completes at
		// once, using getContentId() as the content ID, and nothing is queued.
		if (batchID != -1) {
			downloadRequest = DownloadStatusStore.withContentStatus(context,
					downloadRequest, batchID);

			if (downloadRequest.getStatus().equals("STATUS_SUCCESS")) {
				downloadListener.onDownloadComplete(downloadRequest.getContentId(),
						null, null);
				return;
			}
		}
        
		log.d("addRequestQueue() batchID:" + batchID);
		
		log.i("addRequestQueue() tempFile:"
						+ downloadRequest.getTempFilePath(context));

        // Queued on the shared Volley queue; download events then arrive through
        // internalDownloadListener.
        RequestQueueManager.getInstance(context).add(downloadRequest);
    }

    
	/**
	 * Adapter that forwards progress and completion to the wrapped listener unchanged; both of its
	 * getters return null.
	 */
	private class InternalDownloadListener implements FileDownloadRequest.Listener {

		private final FileDownloadRequest.Listener downloadListener;

		public Long getBatchID() {
			return null;
		}

		@Override
		public DiscoveryClient.DownloadCallbacks getDownloadCallbacks() {
			return null;
		}

		public InternalDownloadListener(
				DownloadRequest downloadRequest,
				FileDownloadRequest.Listener downloadListener) {
			this.downloadListener = downloadListener;
		}

		@Override
		public void onDownloadComplete(final long contentID,
				final jp.norvemex.mobileid.http.a.a.ErrorInfo error, final DownloadResult downloadContainer) {
			downloadListener.onDownloadComplete(contentID, error, downloadContainer);
		}

		@Override
		public void onProgressUpdate(final FileDownloadRequest downloadRequest,
				final long batchID, final long bytesDownloaded,
				final long totalBytes) {
			downloadListener.onProgressUpdate(downloadRequest, batchID, bytesDownloaded, totalBytes);
		}
	}

	
	private class SingleFileRequestDownloadListener implements FileDownloadRequest.Listener {
		
		DiscoveryClient.DownloadCallbacks downloadCallbacks;
		private int percentComplete = 0;
		
		public SingleFileRequestDownloadListener(
				DiscoveryClient.DownloadCallbacks downloadCallbacks) {
			this.downloadCallbacks = downloadCallbacks;
		}

		@Override
		public void onProgressUpdate(final FileDownloadRequest downloadRequest,
				final long batchID, final long bytesDownloaded,
				final long totalBytes) {
			
			long contentID = downloadRequest.getContentId();
			// This is an integer percentage, computed in long before the cast: 512 of 2048 bytes
			// gives 51200 / 2048 = 25. totalBytes must be non-zero, or the division throws
			// ArithmeticException.
			int newPercentComplete = (int) ((100 * bytesDownloaded) / totalBytes);
			// Only a change in the whole percentage notifies callers and writes STATUS_RUNNING, so
			// several chunks within the same percent cost no callbacks or store writes.
			if (percentComplete != newPercentComplete) {
				percentComplete = newPercentComplete;
				downloadCallbacks.onProgressUpdate(contentID, percentComplete);
				DownloadStatusStore.setContentStatus(context,
						-1L, contentID,
						"STATUS_RUNNING");
			}
		}

		@Override
		public void onDownloadComplete(final long contentID,
				jp.norvemex.mobileid.http.a.a.ErrorInfo error,
				final DownloadResult downloadContainer) {
			
				if (error != null) {
					log.i("RequestDownload.java onDownloadComplete() error:"
							+ NetworkUtil.describe(error.getErrorCode()));
				}

				try {
					if (error == null) {
						// Runs only without an error. NetworkUtil.moveFile gets the temp file path and the target
						// path getLocalFile() + separator + getName().
						NetworkUtil.moveFile(downloadRequest.getTempFilePath(),
								downloadRequest.getLocalFile() + File.separator
										+ downloadRequest.getName());
						
						DownloadStatusStore.setContentStatus(context,
								-1, contentID,
								"STATUS_SUCCESS");
					}

					// Runs after both success and error results, but is skipped when moveFile or
					// setContentStatus throws first.
					NetworkUtil.cleanUp(context, -1,
							downloadRequest.getId(),
							downloadRequest.getTempFilePath());
					
				} catch (Exception e) {
					log.w("onDownloadComplete()", e);
					// Any exception above replaces the error with a local error built from ERROR_REQUEST and
					// REASON_NO_SPACE.
					ErrorCode LocalError = new ErrorCode(
							ErrorCode.ERROR_REQUEST, ErrorCode.REASON_NO_SPACE);
					error = new jp.norvemex.mobileid.http.a.a.ErrorInfo(LocalError);
				}

				// Callers get one completion per download event, carrying the original error, null
				// on success, or the replacement local error.
				downloadCallbacks.onDownloadComplete(contentID, error);
		}

		/**
		 * Not part of FileDownloadRequest.Listener; it forwards straight to the callbacks.
		 */
		public void onDownloadPaused(long contentID) {
			downloadCallbacks.onDownloadPaused(contentID);
		}

		@Override
		public DiscoveryClient.DownloadCallbacks getDownloadCallbacks() {
			return downloadCallbacks;
		}

		public Long getBatchID() {
			return null;
		}
	}
                   
    
    
    
}
