/*
 * Downloads one pack or single file over HTTP on a background thread, saves it to SD card or
 * internal storage, and reports progress and outcome to DownloadService. The constructors fix the
 * source (delivery request, plain URL or PSI), then run() calls execeuteRequest, which passes a
 * chain of guards before executeDownload sends the GET and dispatches on the status code. A 200 or
 * 206 response is streamed to the file by processSuccessfulResponse. Failures go through
 * processDownloadServiceException, which allows one retry round while mRetry is true. File
 * identity is kept in Preferences keyed by mId so a later 206 can resume, and the terminal paths
 * end in finishSelf.
 */
package com.evdaro.w.installer.service;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.PowerManager;
import android.os.Process;
import android.os.StatFs;

import com.evdaro.id.logger.Logger;
import com.evdaro.internal.SystemPropertiesException;
import com.evdaro.w.installer.DeliveryState;
import com.evdaro.w.installer.DownloadServiceException;
import com.evdaro.w.installer.PsiCode;
import com.evdaro.w.installer.R;
import com.evdaro.w.installer.delivery.DeliveryRequest;
import com.evdaro.w.installer.delivery.DeliveryStatus;
import com.evdaro.w.installer.psi.PsiContentManager;
import com.evdaro.w.installer.psi.ServicePack;
import com.evdaro.w.installer.receiver.ConnectivityChangeReceiver;
import com.evdaro.w.installer.util.AlarmUtil;
import com.evdaro.w.installer.util.DownloadingFile;
import com.evdaro.w.installer.util.HttpUtil;
import com.evdaro.w.installer.util.Preferences;
import com.evdaro.w.installer.util.Util;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLEncoder;
import java.security.InvalidKeyException;
import java.util.Date;
import java.util.HashMap;
import java.util.Vector;

import org.apache.http.HttpResponse;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class DownloaderThread extends Thread {
	/**
	 * Connection and socket timeout for the plain DefaultHttpClient built in httpClient(): 60 * 2
	 * * 1000 = 120000 ms, two minutes. The auth client keeps its own settings.
	 */
	public static final int CONNECTION_TIMEOUT = 60 * 2 * 1000;

	public static boolean isNetError = false;

	private static Logger log = Logger.getLogger(DownloaderThread.class);

	/**
	 * Passed into the pack as its default flag. A failed default pack enables
	 * ConnectivityChangeReceiver and schedules a restart alarm.
	 */
	private boolean mDefault;
	/**
	 * True after any of the three Uri/delivery constructors. It is false only when the
	 * four-argument constructor is called directly; the pack source is then PSI and the URL comes
	 * from PsiContentManager.
	 */
	private boolean mFromUrl;
	/**
	 * Starts true, so the first failure gets one retry round. It is cleared once the retry starts,
	 * or once the 90 s window in retryDownload runs out.
	 */
	private boolean mRetry;
	/**
	 * Recomputed by every httpClient() call. When true, the request is routed through the auth
	 * proxy with a cookie.
	 */
	private boolean mAccessViaAuth;
	/**
	 * Picks the connectivity check in hasLostSevice and feeds HttpUtil.isAuthDownload.
	 */
	private boolean mIsPsiCall;

	/**
	 * Set only by the single-file constructor. It skips PSI prep and every status update, saves as
	 * .apk, and on an exception fails at once without retry.
	 */
	boolean isSingleFile = false;

	/**
	 * Set by findDownloadTarget to either a bare name inside the app files dir or an absolute SD
	 * path. Code elsewhere tells the two apart by the external-storage prefix.
	 */
	public String mPackFilePath;
	ServicePack mPack;
	DownloadService mDownloadService;

	/**
	 * Checked inside the read loop and after it. When true, the loop stops, the request is aborted
	 * and the cancel is reported.
	 */
	boolean mCanceled;

	InputStream mInputStream;
	/**
	 * Bytes written in this session only, excluding any resumed startByte, refreshed at most every
	 * 300 ms.
	 */
	long mProgressBytes;

	DefaultHttpClient mClient;

	/**
	 * Non-null only through the delivery constructor. It gates every DeliveryStatus.updateRecord
	 * call.
	 */
	DeliveryRequest mDeliveryRequest = null;
	Uri mUrl;
	String mId;
	String mName;

	String mUserId;
	String mPassword;
	PowerManager.WakeLock mWakeLock;
	/**
	 * Handed to stopSelf in finishSelf. It is -1 for the single-file constructor.
	 */
	int mStartId;

	int mProgress;
	/**
	 * 0 idle, 1 running, 2 complete, 3 error, as mapped in updateServicePackStatus.
	 */
	int mStatus;
	int mLength;
	PowerManager mPowerManager;

	/**
	 * Reset when a retry round begins; retryDownload gives up once more than 90 s have passed
	 * since it.
	 */
	long downloadStartTime = 0;
	/**
	 * Used for every sleep between network checks in both retry methods.
	 */
	int waitTime = 10000; // 再試行の間隔(ミリ秒)
	/**
	 * Filled by validAuthCookieSetup. If the fetch throws, the previous value is kept, which is
	 * null on the first attempt.
	 */
	private String authCookie = null;

	// * ダウンロード進捗のためのリスナー
	//

	Vector<StatusListener> mListeners = new Vector<StatusListener>();

	// * 進捗率とダウンロード完了が通知される
	//

	public interface StatusListener {
		public void progressChanged(int progress);

		public void downloadCompleted(ServicePack pack, String fileName);

		public void downloadFailed();
	}

	/**
	 * Uses the URL string as the id, so the same URL always maps to the same file name and
	 * partial-download entry. isPsi is true and def is false. packInit runs again because the
	 * delegated constructor built the pack while mFromUrl was still false, which gave source PSI.
	 */
	public DownloaderThread(DownloadService downloadService, Uri url,
			String name, int startId, String userId, String password) {
		this(downloadService, url.toString(), name, startId, true, false);
		mUrl = url;
		mUserId = userId;
		mPassword = password;
		mFromUrl = true;
		packInit();
	}

	/**
	 * Single-file form: id is the URL, name is null, start id is -1, and no credentials are set.
	 */
	public DownloaderThread(DownloadService downloadService, Uri url,
			boolean isSingleFile) {
		this(downloadService, url.toString(), null, -1, false, false);
		this.isSingleFile = isSingleFile;
		mUrl = url;
		mUserId = null;
		mPassword = null;
		mFromUrl = true;
		packInit();
	}

	/**
	 * The id is the delivery ID and the title is the pack name. mDeliveryRequest is assigned
	 * before packInit, so the pack source becomes DELIVERY.
	 */
	public DownloaderThread(DownloadService downloadService,
			DeliveryRequest deliveryRequest, int startId) {
		this(downloadService, deliveryRequest.deliveryID,
				deliveryRequest.packName, startId, false, false);
		mUrl = Uri.parse(deliveryRequest.url);
		mUserId = deliveryRequest.authenticationCredentialsUser;
		mPassword = deliveryRequest.authenticationCredentialsPassword;

		mFromUrl = true;
		mDeliveryRequest = deliveryRequest;

		packInit();
	}

	/**
	 * mIsPsiCall must be assigned before httpClient() reads it. The wake lock is only created
	 * here; execeuteRequest acquires it and finishSelf releases it.
	 */
	public DownloaderThread(DownloadService downloadService, String id,
			String name, int startId, boolean isPsi, boolean def) {
		super("Downloader-" + id);
		mDownloadService = downloadService;
		mId = id;
		mName = name;
		mStartId = startId;
		mDefault = def;
		mRetry = true;
		mIsPsiCall = isPsi;
		this.httpClient();

		mPowerManager = (PowerManager) mDownloadService
				.getSystemService(Context.POWER_SERVICE);
		mWakeLock = mPowerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
				Logger.getTag() + "-" + this.getName());
		packInit();

	}

	/**
	 * Builds a fresh ServicePack on every call, dropping any earlier status. The source is
	 * DELIVERY when a delivery request is set, else URL when mFromUrl is true, else PSI.
	 */
	private void packInit() {
		mPack = new ServicePack();
		mPack.setId(mId);
		mPack.setTitle(mName);
		mPack.setDefaultPack(mDefault);
		if (mFromUrl) {
			if (isFromDeliveryRequest()) {
				mPack.setSource("DELIVERY");
			} else {
				mPack.setSource("URL");
			}
		} else {
			mPack.setSource("PSI");
		}
	}

	public boolean isFromDeliveryRequest() {
		return (mDeliveryRequest != null);
	}

	/**
	 * Removes this thread from DownloadService.sAllDownloads and releases the wake lock. The
	 * service is stopped with this thread's start id only when no downloads remain.
	 */
	public void finishSelf() {
		DownloadService.removeDownloader(this);
		if (mWakeLock.isHeld()) {
			mWakeLock.release();
		}
		log.d("finishSelf(): sAllDownloads.size(): "
				+ DownloadService.sAllDownloads.size());
		if (DownloadService.sAllDownloads.isEmpty()) {
			mDownloadService.stopSelf(mStartId);
		}

	}

	@Override
	public void run() {
		log.i("run()");
		execeuteRequest();
		if (mClient != null) {
			mClient.getConnectionManager().shutdown();
		}
	}

	/**
	 * Prepares download on PSI server
	 */
	private boolean validPsiPrep(ServicePack sp) {
		// On any exception from prepareForDownload, marks FAILED_PREP, notifies, schedules a
		// restart for default packs and ends the thread. A false return makes execeuteRequest
		// stop.
		boolean _return = true;
		try {
			PsiContentManager.prepareForDownload(sp);
		} catch (Exception e) {
			log.i("validPsiPrep() handle Exception:" + e.getMessage());
			updateServicePackStatus("FAILED_PREP");
			_return = false;
			mDownloadService.notifyFailed(mPack, e.getMessage());
			restartDownloadPack(mPack);
			log.i("validPsiPrep finishSelf");
			finishSelf();
		}
		log.i("validPsiPrep(): " + _return + " Pack DL URL: "
				+ sp.getDownloadUrl());
		return _return;
	}

	/**
	 * Update status is user canceled, notify PSI server and download
	 */
	private boolean userCanceled(boolean canceled) {
		// A cancel before the request marks CANCELED, reports USER_CANCELLED to the PSI server and
		// ends the thread. A true return skips the download.
		if (canceled) {
			log.i("Notifying server of canceled download...");
			updateServicePackStatus("CANCELED");
			PsiContentManager.notify90X(mPack, PsiCode.USER_CANCELLED);
			log.i("processForbiddenResponse finishSelf");
			finishSelf();
		}
		log.i("userCanceled(): " + canceled);
		return canceled;
	}

	/**
	 * Check for url is available for download, update status when it is not
	 * available for download
	 */
	private boolean noUrlAvailable(ServicePack sp) {
		boolean _return = false;
		// Only PSI packs can lack a URL, because URL and delivery downloads use mUrl. The failure
		// also schedules a restart alarm for default packs.
		if (!mFromUrl && (sp.getDownloadUrl() == null)) {
			_return = true;

			updateServicePackStatus("FAILED_PREP");
			mDownloadService.notifyFailed(mPack, String.format(mDownloadService
					.getString(R.string.download_failed_preparing_message),
					mName));
			log.i("processForbiddenResponse finishSelf");
			restartDownloadPack(mPack);
			finishSelf();
		}
		log.i("noUrlAvailable(): " + _return);
		return _return;
	}

	/**
	 * Requests an auth cookie and adds the auth headers to the request
	 */
	private boolean validAuthCookieSetup(HttpGet httpGetRequest, ServicePack sp) {
		boolean _return = true;

		try {
			log.i("authcookie: inside");
			// Exceptions are only printed, so a failed fetch leaves authCookie as before, and the
			// null check below catches the first-attempt failure.
			authCookie = HttpUtil.httpAuthRequest();
		} catch (IOException ioe) {
			ioe.printStackTrace();
		} catch (InvalidKeyException ike) {
			ike.printStackTrace();
		} catch (SystemPropertiesException spe) {
			spe.printStackTrace();
		}

		if (null == authCookie) {
			log.i("authcookie: " + authCookie);

			updateServicePackStatus("FAILED_PREP");
			mDownloadService.notifyFailed(mPack, String.format(mDownloadService
					.getString(R.string.download_failed_preparing_message),
					mName));
			log.i("processForbiddenResponse finishSelf");
			finishSelf();
			_return = false;
		} else {
			try {
				log.i("authcookie1: received");
				// The proxy request carries the UA profile, the session cookie and the app id.
				httpGetRequest.addHeader("x-wap-profile", Util.getUaProfile());
				httpGetRequest.addHeader("Accept", "*/*");
				httpGetRequest.addHeader("Cookie", authCookie);
				httpGetRequest.addHeader("AppAuth", HttpUtil.AUTH_APP_ID);
			} catch (Exception e) {
				log.i("authcookie: catch");

				updateServicePackStatus("FAILED_PREP");
				mDownloadService.notifyFailed(mPack,
						String.format(mDownloadService
								.getString(R.string.download_failed_preparing_message),
								mName));
				log.i("processForbiddenResponse finishSelf");
				finishSelf();
				_return = false;
			}
		}
		log.i("validAuthCookieSetup(): " + _return);
		return _return;
	}

	/**
	 * Execute the download from HttpGet request, -Finished download execution
	 * update the status in database
	 */
	private void executeDownload(HttpGet httpGetRequest) {
		log.i("executeDownload()");

		log.i("executeDownload() cookie: "
				+ httpGetRequest.getHeaders("set-cookie"));
		try {
			updateServicePackStatus("DOWNLOADING");
			// Asking for bytes 0- makes a range-aware server answer 206, which routes through
			// getPartialResponse to check for a saved partial file.
			httpGetRequest.addHeader("Range", "bytes=0-");
			HttpResponse resp = executeHttpRequest(httpGetRequest);
			log.i("DownloadService.sAllDownloads1:"
					+ DownloadService.sAllDownloads.size());
			// The first digit of the status code: 404 gives '4' and 503 gives '5', both sent to
			// processPsiError. Codes such as 3xx match no branch and fall through.
			char psiStatusCodeChar = String.valueOf(
					resp.getStatusLine().getStatusCode()).charAt(0);
			log.i("statuscode:" + resp.getStatusLine().getStatusCode());
			log.i("reasonPhrase:" + resp.getStatusLine().getReasonPhrase());
			if (resp.getStatusLine().getStatusCode() == 200) {
				processSuccessfulResponse(httpGetRequest, resp);
			} else if (resp.getStatusLine().getStatusCode() == 206) {
				// May replace the response with a fresh one that starts at the resume offset.
				resp = getPartialResponse(httpGetRequest, resp);
				processSuccessfulResponse(httpGetRequest, resp);
			} else if (resp.getStatusLine().getStatusCode() == 403) {
				processForbiddenResponse();
			} else if ((psiStatusCodeChar == '4') || (psiStatusCodeChar == '5')) {
				processPsiError();
			}
		} catch (DownloadServiceException e) {
			// Download Service Exception is used within this class
			// to bundle IOExceptions and to allow for flagging as an error
			log.i("executeDownload() processDownloadServiceException");
			// Single files fail immediately and are not retried.
			if (!isSingleFile) {
				processDownloadServiceException(httpGetRequest, e);
			} else {
				mDownloadService.notifyFailed(mPack, null);
				finishSelf();
			}
		}

		// Runs after whichever path ran, because mCanceled can turn true during the read loop.
		if (mCanceled) {
			updateServicePackStatus("CANCELED");
			mDownloadService.notifyCanceled(mId);
			log.i("executeDownload() Notifying server of canceled download...");
			if (!isSingleFile) {
				PsiContentManager.notify90X(mPack, PsiCode.USER_CANCELLED);
			}
			if (mDeliveryRequest != null) {
				DeliveryStatus.updateRecord(
						mDownloadService.getApplicationContext(), mId,
						DeliveryState.CANCEL_DOWNLOAD, null, true);
			}
		}
		log.i("executeDownload() finish");
	}

	/**
	 * Execute HTTPrequest based on Client
	 */
	private HttpResponse executeHttpRequest(HttpGet httpGetRequest)
			throws DownloadServiceException {
		// Wraps any client exception. throwDownloadServiceException turns it into LOST_SERVICE
		// when the network is gone, and a null response becomes SERVER_ERROR.
		log.i("executeHttpRequest()");
		HttpResponse resp = null;
		try {
			log.i("Sending GET request to: " + httpGetRequest.getURI().toString());
			resp = mClient.execute(httpGetRequest);

		} catch (Exception e) {
			throwDownloadServiceException(PsiCode.SERVER_ERROR, e);
		}
		if (resp == null) {
			throw new DownloadServiceException(PsiCode.SERVER_ERROR,
					new NullPointerException("HttpResponse was null"));
		}
		return resp;
	}

	/**
	 * Get partial response when download restart from break
	 */
	private HttpResponse getPartialResponse(HttpGet httpGetRequest,
			HttpResponse httpResponse) throws DownloadServiceException {
		// Resumes only when a saved entry for mId matches the new response on total size, file
		// name and Last-Modified. Otherwise the entry and file are discarded and the request
		// restarts from 0. Example: the local file holds 400000 bytes of a 1000000-byte pack, so
		// the request is resent with Range bytes=400000-. With no saved entry, the first response
		// is returned unchanged.
		log.i("getPartialResponse");
		HttpResponse httpResponse2 = null;
		HashMap<String, DownloadingFile> partialDownloadMap = Preferences
				.getpartialDownloadMap(mDownloadService);
		if (null != partialDownloadMap) {
			DownloadingFile dFile = partialDownloadMap.get(mId);
			if (null != dFile) {
				long startByte = 0;
				int totalSize = Util.getFileTotalSize(httpResponse);
				String fileName = Util.getResponseFileName(httpResponse);
				String lastModify = Util.getLastModified(httpResponse);
				if ((totalSize == dFile.fileLength)
						& fileName.equals(dFile.fileName)
						& lastModify.equals(dFile.lastModify)) {
					File file = null;
					// Resolves the path the same way findDownloadTarget built it: an absolute SD
					// path, or a name under the app files dir.
					if (dFile.filePath.startsWith(Environment
							.getExternalStorageDirectory().getPath())) {
						file = new File(dFile.filePath);
					} else {
						file = mDownloadService.getFileStreamPath(dFile.filePath);
					}
					// The resume offset is the current length of the local file.
					startByte = file.length();
				} else {
					removeDownloadingFileInPref();
					if (mPackFilePath != null) {
						removeFile();
					}
				}
				httpGetRequest.removeHeaders("Range");
				httpGetRequest.addHeader("Range", "bytes=" + startByte + "-");

				log.i("getPartialResponse startByte:" + startByte);
				httpResponse2 = executeHttpRequest(httpGetRequest);

				System.gc();
				return httpResponse2;
			}
		}
		return httpResponse;
	}

	/**
	 * Get download response from target service, download, write to device and
	 * update final record
	 */
	private void processSuccessfulResponse(HttpGet httpGetRequest,
			HttpResponse resp) throws DownloadServiceException {

		// findDownloadTarget sets mPackFilePath, then the file identity is saved to Preferences
		// before writing so an interrupted download can resume. Bytes are appended to the file,
		// progress is pushed to the service, and success is reported only when the byte count
		// matches.
		log.i("processSuccessfulResponse(): ");
		log.i("inside processSuccessfulResponse");
		FileOutputStream fos = null;
		BufferedInputStream is = null;
		BufferedOutputStream bos = null;
		boolean isFosOpen = false;

		if (resp != null) {

			resp.getFirstHeader("Accept-Ranges");
			// The total size is 0 when unknown; the space check and the percentage are then
			// skipped.
			int len = Util.getFileTotalSize(resp);
			mLength = len;
			if (!findDownloadTarget(len)) {
				updateServicePackStatus("FAILED_DEVICE");
			} else {
				DownloadingFile dFile = getDownloadingFile(resp);
				// The response's own start byte, used to tell a fresh download from a resumed one.
				int startByte = Util.getStartByte(resp);
				dFile.filePath = mPackFilePath;
				setDownloadingFileInPref(dFile);
				log.i("mPackFilePath:" + mPackFilePath);
				log.i("startByte:" + startByte);
				// The output is opened in append mode below, so leftover bytes from an earlier
				// attempt would sit in front of a fresh stream; deleting the file avoids that.
				if (startByte <= 0) {
					removeFile();
				}
				try {
					is = new BufferedInputStream(resp.getEntity().getContent());
					mInputStream = is;

				} catch (Exception e) {
					throwDownloadServiceException(PsiCode.SERVER_ERROR, e);
				}

				boolean errorThrown = false;
				try {
					if (mPackFilePath.startsWith(Environment
							.getExternalStorageDirectory().getPath())) {
						fos = new FileOutputStream(mPackFilePath, true);
					} else {
						fos = mDownloadService.openFileOutput(mPackFilePath,
								Context.MODE_APPEND);
					}
				} catch (FileNotFoundException e) {
					errorThrown = true;
					throw new DownloadServiceException(PsiCode.OC, e);
				} catch (Exception e) {
					errorThrown = true;
					throw new DownloadServiceException(PsiCode.OC, e);
				} finally {
					// When the output cannot be opened, the response stream is closed before the
					// exception propagates.
					if (errorThrown) { // make sure streams are closed upon
										// exception
						if (is != null) {
							try {
								is.close();
							} catch (IOException e) {
								log.d("processSuccessfulResponse(): ", e);
							}
						}
						if (isFosOpen) {
							try {
								fos.flush();
								fos.close();
							} catch (IOException e) {
								log.d("processSuccessfulResponse(): ", e);
							}
						}
					}
				}
				bos = new BufferedOutputStream(fos);
				// 50 KB read buffer.
				byte[] buffer = new byte[50 * 1024];
				int complete = 0;
				int r;
				long lastUpdate = 0;
				try {
					while (!mCanceled && (-1 != (r = is.read(buffer)))) {
						try {
							bos.write(buffer, 0, r);
						} catch (IOException e) {
							throw new DownloadServiceException(PsiCode.OC,
									e);
						}
						complete += r;
						// Counts resumed bytes too. Example: len 2000000, startByte 500000 and
						// complete 500000 give 50.
						int percentComplete = (len > 0) ? (int) (100.0 * (complete + startByte) / len) : 0;
						long now = System.currentTimeMillis();
						// update the progress at most every 300 ms
						if (300 + lastUpdate < now) {
							lastUpdate = now;
							mProgressBytes = complete;
							mProgress = percentComplete;
							if (!mCanceled) {
								mDownloadService.updateOngoingNotification(mId,
										mName, percentComplete, mPackFilePath,
										mFromUrl, mFromUrl ? mUrl.toString()
												: null, mDefault);
								// Broadcasts the ACTION_FINISH intent on each throttled progress
								// update.
								sendCloseNotifyinstallDefaultPackActivity();
							}
						}
					}
				} catch (IOException e) {
					// throwDownloadServiceException is passed LOST_SERVICE, so both its branches
					// yield that code for read errors.
					throwDownloadServiceException(PsiCode.LOST_SERVICE, e);
				} finally {

					if (is != null) {
						try {
							is.close();
						} catch (IOException e) {
							log.d("processSuccessfulResponse(): ", e);
						}
					}
					if (bos != null) {
						try {
							bos.flush();
							bos.close();
						} catch (IOException e) {
							log.d("processSuccessfulResponse(): ", e);
						}
					}
					// Aborting on cancel drops the connection without reading the rest of the
					// body.
					if (mCanceled) {
						httpGetRequest.abort();
					}
				}

				log.i("Download done; canceled=" + mCanceled);
				log.i("Download done; complete=" + complete + " startByte:"
						+ startByte + " total:" + (complete + startByte)
						+ " len:" + len);
				// Example: len 1000, startByte 400 and complete 500 give 900, not 1000, which
				// throws JAR_SIZE_MISMATCH. When len is unknown, no check is made.
				if ((!mCanceled) && (len > 0) && (complete + startByte != len)) {
					throw new DownloadServiceException(
							PsiCode.JAR_SIZE_MISMATCH,
							"Pack file shorter than expected");
				}
				if (!mCanceled) {
					updateServicePackStatus("READY_TO_INSTALL");
					if (!isSingleFile) {
						// Single files are not added to the ready-to-install list.
						DownloadService.addReadyToInstall(this);
					}
					mDownloadService.notifyComplete(mPack, mPackFilePath,
							mFromUrl, mFromUrl ? mUrl.toString() : null);
					if (mDeliveryRequest != null) {
						DeliveryStatus.updateRecord(
								mDownloadService.getApplicationContext(), mId,
								DeliveryState.SUCCESS_DOWNLOAD, null, false);
					}
					// The saved entry is removed only on success, so a finished file is never
					// resumed.
					removeDownloadingFileInPref();
				}
			}
		}
	}

	/**
	 * A 403 marks FAILED_SECURITY, records FAIL_AUTH for deliveries, notifies the PSI server only
	 * for PSI packs, and ends the thread without retry.
	 */
	private void processForbiddenResponse() {
		updateServicePackStatus("FAILED_SECURITY");
		mDownloadService.notifyFailed(mPack, String.format(mDownloadService
				.getString(R.string.download_failed_forbidden_message), mName));
		if (mDeliveryRequest != null) {
			DeliveryStatus.updateRecord(
					mDownloadService.getApplicationContext(), mId,
					DeliveryState.FAIL_AUTH, "403 pack", true);
		}
		if (!mFromUrl) {
			PsiContentManager.notify90X(mPack, PsiCode.FORBIDDEN);
		}
		log.i("processForbiddenResponse finishSelf");
		finishSelf();
	}

	/**
	 * Any other 4xx or 5xx marks FAILED_SERVER and ends the thread without retry.
	 */
	private void processPsiError() {
		updateServicePackStatus("FAILED_SERVER");
		mDownloadService.notifyFailed(mPack, String.format(mDownloadService
				.getString(R.string.download_failed_server_error_message),
				mName));
		if (mDeliveryRequest != null) {
			DeliveryStatus.updateRecord(
					mDownloadService.getApplicationContext(), mId,
					DeliveryState.FAIL_DOWNLOAD, null, true);
		}
		if (!mFromUrl) {
			PsiContentManager.notify90X(mPack, PsiCode.SERVER_ERROR);
		}
		log.i("processPsiError finishSelf");
		finishSelf();
	}

	/**
	 * Handles exceptions thrown and returns them back for retry handling. Marks
	 * the servicepack status as error when retry is no More.
	 */
	private void processDownloadServiceException(final HttpGet httpGetRequest,
			final DownloadServiceException e) {
		// Closes the input stream first. A failure status is written only when no retry is left:
		// LOST_SERVICE gives FAILED_NETWORK, OC gives FAILED_DEVICE, JAR_SIZE_MISMATCH gives
		// FAILED_FILE, and anything else gives FAILED_SERVER. With a retry left, it records a
		// retry and either reruns the request at once or waits and hands over to retryDownload.
		log.i("processDownloadServiceException()");
		try {
			if (mInputStream != null) {
				mInputStream.close();
			}
		} catch (IOException e1) {
		}
		log.i("mRetry: " + String.valueOf(mRetry));
		if (mRetry == false) {
			if (e.getPsiCode() == PsiCode.LOST_SERVICE) {
				updateServicePackStatus("FAILED_NETWORK");
			} else if (e.getPsiCode() == PsiCode.OC) {
				updateServicePackStatus("FAILED_DEVICE");
			} else if (e.getPsiCode() == PsiCode.JAR_SIZE_MISMATCH) {
				updateServicePackStatus("FAILED_FILE");
			} else {
				updateServicePackStatus("FAILED_SERVER");
			}
		}
		log.e("Error while downloading a pack. CODE: " + e.getCode(), e);
		if (mPackFilePath != null) {
			// OC errors delete the file at both possible locations and forget the saved entry, so
			// the next attempt starts from byte zero instead of resuming.
			if (e.getPsiCode() == PsiCode.OC) {
				new File(Environment.getExternalStorageDirectory().getPath()
						+ File.separator + mPackFilePath).delete();
				new File(mDownloadService.getFilesDir(), mPackFilePath).delete();
				removeDownloadingFileInPref();
				removeFile();
			}
		}

		if (!mCanceled && !mRetry) {
			mDownloadService.notifyFailed(mPack, null);
			restartDownloadPack(mPack);
			finishSelf();
			// The server report runs on its own thread, so this thread can finish without waiting
			// for it.
			new Thread() {
				@Override
				public void run() {
					if (!mCanceled) {
						if (!mFromUrl) {
							PsiContentManager.notify90X(mPack, e.getPsiCode());
						} else if (mDeliveryRequest != null) {
							DeliveryStatus.updateRecord(
									mDownloadService.getApplicationContext(),
									mId, DeliveryState.FAIL_LOSS_DATA, null,
									mDeliveryRequest.packID, null, null, null,
									true);
						}

					}
				};
			}.start();
		}

		// On the waiting paths mRetry stays true until retryDownload's 90 s window runs out.
		if (mRetry) {
			if (mDeliveryRequest != null) {
				DeliveryStatus.updateRecord(
						mDownloadService.getApplicationContext(), mId,
						DeliveryState.NEW_RECORD, "Retrying", false);
			}
			downloadStartTime = System.currentTimeMillis();
			if (Util.isAnyDataNetworkAvailable(mDownloadService
					.getApplicationContext())) {
				if (Util.internetConnectionPresent(mDownloadService
						.getApplicationContext())) {
					// Cleared before rerunning, so a failure in the nested request takes the
					// final-failure path.
					mRetry = false;
					httpClient();
					execeuteRequest();
					// The nested request has already run to its end, so the abort below is
					// skipped.
					return;
				} else {
					try {
						sleep(waitTime);
						retryDownload(httpGetRequest, e);
						return;
					} catch (Exception e1) {
						log.w(e1.getMessage());
					}

				}
			} else {
				try {
					sleep(waitTime);
					retryDownload(httpGetRequest, e);
					return;
				} catch (Exception e2) {
					log.w(e2.getMessage());
				}
			}
		}
		try {
			// Releases the request's connection after the final failure.
			httpGetRequest.abort();
		} catch (Exception e2) {
			log.w(e2.getMessage());
		}

	}

	/**
	 * Retries the download, although Connection is established but still it can
	 * be a slow signal strength and if not failed by then this method re-tries
	 * and try the download again, until Max Idle timeout (90s).
	 */
	private void retryDownload(final HttpGet httpGetRequest,
			final DownloadServiceException e) {
		// Polls every waitTime until a data network and an internet connection are both present,
		// then rebuilds the client and reruns the request. If more than 90000 ms pass since
		// downloadStartTime first, it clears mRetry and calls processDownloadServiceException
		// again, which then takes the failure path.
		boolean restart = true;
		if (Util.isAnyDataNetworkAvailable(mDownloadService
				.getApplicationContext())) {
			if (Util.internetConnectionPresent(mDownloadService
					.getApplicationContext())) {
				// Rebuilding shuts down the old connection manager and re-decides auth routing for
				// the network now available.
				httpClient();
				execeuteRequest();
			} else {
				long currentTime = System.currentTimeMillis();
				if ((currentTime - downloadStartTime) > 90 * 1000) {
					restart = false;
					mRetry = restart;
					processDownloadServiceException(httpGetRequest, e);
				} else {
					try {
						sleep(waitTime);
						retryDownload(httpGetRequest, e);
					} catch (Exception e1) {
					}
				}
			}
		} else {
			long currentTime = System.currentTimeMillis();
			if ((currentTime - downloadStartTime) > 90 * 1000) {
				restart = false;
				mRetry = restart;
				processDownloadServiceException(httpGetRequest, e);
			} else {
				try {
					sleep(waitTime);
					retryDownload(httpGetRequest, e);
				} catch (Exception e1) {
				}
			}

		}
	}

	/**
	 * Acquires the wake lock, which stays held until finishSelf, and lowers the thread priority.
	 * Single files go straight to the download. Other downloads pass through guards that each end
	 * the thread themselves on failure.
	 */
	private void execeuteRequest() {
		HttpGet httpGetRequest = null;
		if (!mWakeLock.isHeld()) {
			mWakeLock.acquire();
		}
		Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
		if (isSingleFile) {
			httpGetRequest = new HttpGet(mUrl.toString());
			executeDownload(httpGetRequest);
		} else {
			updateServicePackStatus("STARTED");
			// URL and delivery downloads skip PSI preparation.
			if (mFromUrl || validPsiPrep(mPack)) {
				if (!userCanceled(mCanceled)) {
					if (!noUrlAvailable(mPack)) {
						if (mAccessViaAuth) {
							try {
								log.i("WIFi");
								URL u = new URL("https://"
										+ HttpUtil.AUTH_PROXY_HOST + ":"
										+ HttpUtil.AUTH_PROXY_PORT + "/?uri="
										+ URLEncoder
												.encode(
														mFromUrl ? mUrl
																.toString()
																: mPack
																		.getDownloadUrl(),
														"UTF-8"));
								log.i("URL (via AUTH Server):" + u.toString());
								httpGetRequest = new HttpGet(u.toString());
								if (!validAuthCookieSetup(httpGetRequest, mPack))
									return;
							} catch (Exception e) {
							}
						} else {
							log.i("DATA");
							httpGetRequest = new HttpGet(mFromUrl ? mUrl
									.toString() : mPack.getDownloadUrl());
						}

						// bind the credentials to the URL's host and port

						if (mUserId != null) {
							AuthScope authScope = new AuthScope(mUrl.getHost(),
									mUrl.getPort());

							UsernamePasswordCredentials creds = new UsernamePasswordCredentials(
									mUserId, mPassword);
							mClient.getCredentialsProvider().setCredentials(
									authScope, creds);
						}
						executeDownload(httpGetRequest);
					}
				}
			}
		}
	}

	/**
	 * Shuts down any previous client, recomputes mAccessViaAuth, and builds either the auth client
	 * or a DefaultHttpClient with two-minute connect and read timeouts.
	 */
	private void httpClient() {
		if (mClient != null) {
			mClient.getConnectionManager().shutdown();
		}
		mAccessViaAuth = HttpUtil.isAuthDownload(mIsPsiCall);
		if (mAccessViaAuth) {
			log.i("getAuthHttpClient");
			mClient = HttpUtil.getAuthHttpClient();
		} else {
			mClient = new DefaultHttpClient();
			log.i("DefaultHttpClient");
			HttpParams params = mClient.getParams();
			HttpConnectionParams.setConnectionTimeout(params,
					CONNECTION_TIMEOUT);
			HttpConnectionParams.setSoTimeout(params, CONNECTION_TIMEOUT);
		}
	}

	/**
	 * Single-file downloads skip all of this. Otherwise the status goes to the service, a failed
	 * default pack enables ConnectivityChangeReceiver, and the status maps to mStatus; for
	 * example, FAILED_NETWORK falls to the last branch and gives 3.
	 */
	private void updateServicePackStatus(String status) {
		if (!this.isSingleFile) {
			mPack.setStatus(status);
			mDownloadService.updateDownloadStatus(mPack.getId(),
					mPack.getStatus());

			/*
			 * When a default pack fails, enable the connectivity receiver
			 */
			if (mPack.hasFailureStatus() && mPack.isDefaultPack()) {
				log.i("updateServicePackStatus(): status = " + status
						+ " enabling ConnectivityChangeReceiver");
				ConnectivityChangeReceiver.enable(mDownloadService
						.getApplicationContext());
			}

			if ("STARTED".equals(status) || "DOWNLOADING".equals(status)
					|| "INITIATED".equals(status)) {
				mStatus = 1; // running
			} else {
				if ("READY_TO_INSTALL".equals(status)) {
					mStatus = 2; // complete
				} else if ("INSTALLING".equals(status)
						|| "INSTALLED".equals(status)
						|| "CANCELED".equals(status)) {
					mStatus = 0; // idle
				} else {
					mStatus = 3; // error
				}
			}
		}
	}

	/**
	 * Throws a {@link DownloadServiceException} with LOST_SERVICE if the
	 * network was lost, otherwise with the specified code.
	 *
	 * @throws DownloadServiceException
	 */
	private void throwDownloadServiceException(PsiCode code, Throwable t)
			throws DownloadServiceException {
		// A lost network overrides the caller's code, so the retry handler classifies the failure
		// as FAILED_NETWORK.
		if (hasLostSevice())
			throw new DownloadServiceException(PsiCode.LOST_SERVICE, t);
		throw new DownloadServiceException(code, t);
	}

	/**
	 * Check if there are any issues with the network connectivity when
	 * downloading the pack.
	 */
	private boolean hasLostSevice() {

		// PSI calls use the PSI-specific connection check; others accept any data network.
		if (mIsPsiCall) {
			return !Util.isAnyPsiDataConnectionAvailable(mDownloadService
					.getApplicationContext());
		} else {
			return !Util.isAnyDataNetworkAvailable(mDownloadService
					.getApplicationContext());
		}
	}

	/**
	 * Checks for storage space availability and whether the download is
	 * performed on-device or SD card.
	 *
	 * @param length
	 * @return True, if the pack can be saved
	 */
	private boolean findDownloadTarget(long length) {
		// Names the file "." + hex of mId.hashCode() + ".spk", or ".apk" for single files; a hash
		// of 255 gives .ff.spk. The SD card is chosen only when its free space exceeds length.
		// Internal storage must exceed 1.5 times length, plus length again when not on SD. With
		// length 0 no check runs, the internal name is kept and true is returned. A null mId
		// returns false without any notification.
		boolean _return = true;

		if (mId == null) {
			_return = false;
		} else {
			if (isSingleFile) {
				mPackFilePath = "." + Integer.toHexString(mId.hashCode())
						+ ".apk";
			} else {
				mPackFilePath = "." + Integer.toHexString(mId.hashCode())
						+ ".spk";
			}
			if (length > 0) {
				// Make sure the SD card is mounted and has enough space
				boolean sdGood = false;
				String state = Environment.getExternalStorageState();
				if (Environment.MEDIA_MOUNTED.equals(state)) {
					StatFs sfs = new StatFs(Environment
							.getExternalStorageDirectory().getPath());
					long avail = (long) sfs.getAvailableBlocks()
							* sfs.getBlockSize();
					sdGood = (avail > length);
					log.i("SD card available: " + avail);
				} else {
					log.i("SD card not in usable state: " + state);
				}

				// Internal ('data') storage needs room for 1.5x the pack, plus
				// the pack itself if it can't go on SD.
				boolean internalGood = false;
				StatFs sfs = new StatFs(Environment.getDataDirectory().getPath());
				// Example: length 10 MB with SD unusable needs more than 25 MB free internally.
				long neededInternal = length + length / 2;
				if (!sdGood)
					neededInternal += length;
				long avail = (long) sfs.getAvailableBlocks()
						* sfs.getBlockSize();
				internalGood = (avail > neededInternal);

				log.i("Internal available: " + avail);
				log.i("Needed internal: " + neededInternal);
				if (internalGood) {
					if (sdGood) {
						mPackFilePath = Environment
								.getExternalStorageDirectory().getPath()
								+ File.separator + mPackFilePath;
						log.i("Using SD");
					} else {
						log.i("Using internal");
					}
				} else {
					// Not enough internal storage
					_return = false;
				}
			}
			log.i("Content-Length was 0, defaulting to TRUE");

			// A space failure notifies the user, records FAIL_INSUFFICIENT_MEMORY for deliveries,
			// tells the PSI server for PSI packs, and ends the thread.
			if (!_return) {
				mDownloadService.notifyFailed(mPack, String.format(
						mDownloadService
								.getString(R.string.download_failed_full_message),
						mName));

				if (mDeliveryRequest != null) {
					DeliveryStatus.updateRecord(
							mDownloadService.getApplicationContext(), mId,
							DeliveryState.FAIL_INSUFFICIENT_MEMORY, null, true);
				}

				if (!mFromUrl) {
					PsiContentManager.notify90X(mPack,
							PsiCode.INSUFFICIENT_MEMORY);
				}
				log.i("findDownloadTarget finishSelf");
				finishSelf();

			}
		}
		return _return;
	}

	/**
	 * Snapshot of the response identity that getPartialResponse compares before resuming.
	 */
	private DownloadingFile getDownloadingFile(HttpResponse resp) {
		DownloadingFile dFile = new DownloadingFile();
		dFile.fileLength = Util.getFileTotalSize(resp);
		dFile.fileName = Util.getResponseFileName(resp);
		dFile.lastModify = Util.getLastModified(resp);
		return dFile;
	}

	/**
	 * Reads the whole map, creates it when absent, puts the entry under mId and writes the map
	 * back, replacing any earlier entry for this id.
	 */
	private void setDownloadingFileInPref(DownloadingFile dFile) {
		HashMap<String, DownloadingFile> partialDownloadMap = Preferences
				.getpartialDownloadMap(mDownloadService);
		if (null == partialDownloadMap) {
			partialDownloadMap = new HashMap<String, DownloadingFile>();
			log.i("setpartialDownloadMap new HashMap");
		}
		partialDownloadMap.put(mId, dFile);
		log.i("setpartialDownloadMap");
		Preferences.setpartialDownloadMap(mDownloadService, partialDownloadMap);
	}

	/**
	 * Does nothing when no map has been saved yet.
	 */
	private void removeDownloadingFileInPref() {
		HashMap<String, DownloadingFile> partialDownloadMap = Preferences
				.getpartialDownloadMap(mDownloadService);
		if (null != partialDownloadMap) {
			partialDownloadMap.remove(mId);
			Preferences.setpartialDownloadMap(mDownloadService,
					partialDownloadMap);
		}
	}

	/**
	 * Deletes the path as given, which covers absolute SD paths, and also the same name under the
	 * app files dir.
	 */
	private void removeFile() {
		log.i("removeFile mPackFilePath:" + mPackFilePath);
		new File(mPackFilePath).delete();
		new File(mDownloadService.getFilesDir(), mPackFilePath).delete();
	}

	/**
	 * Only default packs get a restart alarm, set 60 s from now. The parameter shadows the field.
	 */
	private void restartDownloadPack(ServicePack mPack) {
		if (mPack.isDefaultPack()) {
			log.i("connection fail. will redownload again in 60s.");
			long wait60s = 60 * 1000;
			long firstAlertTime = new Date().getTime() + wait60s;
			AlarmUtil.setRestartDownloadSingle(mDownloadService
					.getApplicationContext(),
					AlarmUtil.REQUEST_ID_RESTART_DOWNLOAD, firstAlertTime,
					mPack);
		}
	}

	/**
	 * Broadcasts the finish action; nothing is sent when the service reference is null.
	 */
	private void sendCloseNotifyinstallDefaultPackActivity() {

		Intent intent = new Intent();
		intent.setAction("com.evdaro.w.installer.NotifyInstallDefaultPackActivity.ACTION_FINISH");
		if (mDownloadService != null) {
			mDownloadService.sendBroadcast(intent);
		}

	}
}
