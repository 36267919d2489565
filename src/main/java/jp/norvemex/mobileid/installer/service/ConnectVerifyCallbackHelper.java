/*
 * Handles the result of a connect-verify request to the MTS server. On error it schedules a
 * wake-up alarm that starts MtsResumeDownloadEnterpriseConnectionService after a configured number
 * of minutes, counting attempts up to a configured limit. On success it resets the count and
 * passes every pack recorded as downloading to the data server's boot-complete handling. A single
 * static instance holds the count, so it carries over from one callback to the next.
 */
package jp.norvemex.mobileid.installer.service;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

import jp.norvemex.mobileid.a.Logger;
import jp.norvemex.mobileid.http.a.a.ErrorInfo;
import jp.norvemex.mobileid.http.tasks.mts.MTSClient;
import jp.norvemex.mobileid.http.tasks.mts.callback.RequestCallbacks;
import jp.norvemex.mobileid.installer.interfaces.DataServerFactory;
import jp.norvemex.mobileid.installer.interfaces.DataServerInterface;
import jp.norvemex.mobileid.installer.pack.model.ServicePackMts;
import jp.norvemex.mobileid.installer.util.ConfigItems;
import jp.norvemex.mobileid.installer.util.DownloadCPHelper;
import jp.norvemex.mobileid.installer.util.Preferences;
import jp.norvemex.mobileid.installer.util.Util;

public class ConnectVerifyCallbackHelper implements RequestCallbacks {
	/**
	 * Held in a static field so the retry counter survives between requests.
	 */
	private static ConnectVerifyCallbackHelper connectVerifyCallbackHelper = null;
	public MTSClient mTSClient = null;
	private static Logger log = Logger.getLogger(ConnectVerifyCallbackHelper.class);

	private int enterpriceNetworkConnectionRetryCount = 0;
	private ConnectVerifyCallbackHelper() {
	}
	
	/**
	 * Only the first call stores its client; later calls return the existing instance and ignore
	 * the argument.
	 */
	public static ConnectVerifyCallbackHelper getInstance(MTSClient user) {
		if (connectVerifyCallbackHelper == null) {
			connectVerifyCallbackHelper = new ConnectVerifyCallbackHelper();
			connectVerifyCallbackHelper.mTSClient = user;
		}
		return connectVerifyCallbackHelper;
	}

	private void disconnect() {
	}

	@Override
	public void onComplete(String reqId, int statusCode, ErrorInfo error) {
		if(error != null) {
			log.d("onComplete() has error");
			final int connectVerifyRetryCount = ConfigItems.getValueAsInt("enterpriseConnectionRetryCount");
			// Alarms are scheduled only while the count is below the limit minus one. With a limit
			// of 3, the first two errors schedule retries (count 0, then 1) and the third resets
			// the count without scheduling.
			if(enterpriceNetworkConnectionRetryCount < connectVerifyRetryCount -1) {
				int connectVerifyRetryInterval = ConfigItems.getValueAsInt("enterpriseConnectionRetryInterval");
				AlarmManager connectVerifyAlarmManager  =(AlarmManager)Util.getApplication().getSystemService(Context.ALARM_SERVICE);
				Intent intent = new Intent(Util.getApplication(), MtsResumeDownloadEnterpriseConnectionService.class);
				PendingIntent connectVerifyPendingIntent = PendingIntent.getService(Util.getApplication(), 0, intent, 0);
				
				// The interval setting is in minutes: 5 gives 5 * 60 * 1000 = 300000 ms past the
				// elapsed-realtime clock, the same clock the alarm type below uses.
				long connectVerifyScheduledTimeLong = SystemClock.elapsedRealtime() + (connectVerifyRetryInterval * 60 * 1000);
				connectVerifyAlarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, connectVerifyScheduledTimeLong, connectVerifyPendingIntent);//timer keep running even the phone is in sleep status.
				// Stores the elapsed-realtime deadline of the pending retry.
				Preferences.setNextRetryConnectVerifyTime(connectVerifyScheduledTimeLong);
				enterpriceNetworkConnectionRetryCount++;
				log.d("Reseting alarm for next retry, retry count: " + enterpriceNetworkConnectionRetryCount);
			}else {
				// Once the limit is reached the count restarts at zero, so a later error begins a
				// new series of retries.
				enterpriceNetworkConnectionRetryCount = 0;
			}
		}else {
			log.d("onComplete() ConnectVerify successfuly.");
			enterpriceNetworkConnectionRetryCount = 0;
			// receive callback from MTS server. then get info about all downloading packs from phone DB.
			ServicePackMts[] downloadingPacks = DownloadCPHelper.getMtsDownloadingPacks(Util.getApplication());
			if (downloadingPacks.length != 0) {
				for (ServicePackMts servicePack : downloadingPacks) {
					DataServerInterface instance = null;
					// A factory instance is obtained for each pack.
					instance = DataServerFactory.getInstance(Util.getApplication());
					instance.bootCompleteHandle(servicePack, Util.getApplication());
				}
			}
		}
		disconnect();
	}
	
	public MTSClient getMTSClient() {
		return mTSClient;
	}
}
