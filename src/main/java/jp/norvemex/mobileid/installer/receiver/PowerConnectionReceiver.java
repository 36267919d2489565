/*
 * When the charger is connected, waits briefly for a network in a background thread. It then
 * starts up to three services whose stored due times have passed or whose power-connect flag is
 * set: status reporting, pack update checking and the enterprise connection retry. Work profile
 * users and any other action are ignored. The report and pack checks share one wall-clock
 * timestamp taken after the wait, while the retry check uses time since boot.
 */
package jp.norvemex.mobileid.installer.receiver;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

import java.util.Date;

import jp.norvemex.mobileid.a.Logger;
import jp.norvemex.mobileid.installer.mts.MtsPackUpdateService;
import jp.norvemex.mobileid.installer.service.MtsResumeDownloadEnterpriseConnectionService;
import jp.norvemex.mobileid.installer.service.ReportStatusConsumerService;
import jp.norvemex.mobileid.installer.util.Preferences;
import jp.norvemex.mobileid.installer.util.Util;

public class PowerConnectionReceiver extends BroadcastReceiver {
	/**
	 * Number of one-second polls in waitUntilNetworkConnected, which gives a wait of at most about
	 * 30 seconds.
	 */
	private static final int WAIT_MAX_COUNT = 30;
	
	private static final Logger log = Logger.getLogger(PowerConnectionReceiver.class);

	@Override
	public void onReceive(final Context context, Intent intent) {
		if (log.isInfoLoggable()) {
			if (intent != null) log.i("onReceive(): action = " + intent.getAction());
		}

		if ((intent != null)
			&& (Intent.ACTION_POWER_CONNECTED.equals(intent.getAction()))) {

			if(Util.isWorkProfileUser(context)) {
				log.d("PowerConnectionReceiver intent ignore!");
				return;
			}

			// The work runs off the main thread because the wait can block for up to 30 seconds.
			new Thread(new Runnable() {
				@Override
				public void run() {
					waitUntilNetworkConnected(context);
					// Taken after the wait, so the due-time checks compare against the moment the
					// services are actually started.
					long current = System.currentTimeMillis();
					startSendReportService(context, current);
					startPackUpdateService(context, current);
					startRetryConnectVerify(context);
				}
			}).start();
		}
	}
	
	/**
	 * Waits for up to 30 seconds for the network to connect.
	 * 
	 * @param context used to check connectivity
	 */
	final void waitUntilNetworkConnected(Context context) {
		if (Util.isConnected(context)) return;
		int count = 0;
		try {
			// Stops as soon as Util reports a connection or after 30 polls. For example, if the
			// network comes up after 4 seconds, the loop exits with count 4. The caller goes on
			// either way, even with no connection.
			while (!Util.isConnected(context) && count < WAIT_MAX_COUNT) {
				Thread.sleep(1000L);
				count++;
				log.d("waitUntilNetworkConnected count:" + count);
			}
		} catch (InterruptedException e) {
			// eat it
		}
	}
	
	/**
	 * Starts the report service for MDM servers if the time interval is satisfied.
	 * 
	 * @param context used to start the service
	 * @param current current time in milliseconds
	 */
	final void startSendReportService(Context context, long current) {
		long alarmNextSendReportTime = Preferences.getNextSendReportTime();
		
		log.d("isSendReportByPowConnect:" + Preferences.isSendReportByPowConnect());
		// A stored time of 0 never counts as due, so in that case only the power-connect flag can
		// start the service. For example, with a next time of 1000 and current 1001 the service
		// starts, but with current 1000 it does not.
		if ((alarmNextSendReportTime != 0L && current > alarmNextSendReportTime)
				|| Preferences.isSendReportByPowConnect()) {
			log.d("Passed NexSendReportTime, so start reportstatuservice. current:" + (new Date(current).toString()) 
					+ " > alarmNexSendReportTime:" + (new Date(alarmNextSendReportTime).toString()));
			Intent reportIntent = new Intent();
			reportIntent.setClass(context, ReportStatusConsumerService.class);
			reportIntent.putExtra(ReportStatusConsumerService.SET_ALARM, true);
			context.startService(reportIntent);
		} else {
			log.d("NOT passed NexSendReportTime. current:" + (new Date(current).toString()) 
					+ " <= alarmNexSendReportTime:" + (new Date(alarmNextSendReportTime).toString()));
		}
	}

	/**
	 * Starts the pack update service if time interval is satisfied.
	 */
	final void startPackUpdateService(Context context, long current) {
		long alarmNextUpdateTime = Preferences.getNextPackUpdateTime();
		log.d("isPackUpdateByPowConnect:" + Preferences.isPackUpdateByPowConnect());
		// Same rule as the report check: either a nonzero due time strictly before current, or the
		// power-connect flag.
		if ((alarmNextUpdateTime != 0L && current > alarmNextUpdateTime)
				|| Preferences.isPackUpdateByPowConnect()) {
			log.d("Passed NextUpdateTime, so start updateservice. current:" + (new Date(current).toString()) 
					+ " > alarmNextUpdateTime:" + (new Date(alarmNextUpdateTime).toString()));
			Intent updateIntent = new Intent();
			updateIntent.setClass(context, MtsPackUpdateService.class);
			updateIntent.putExtra("manual_update_check", false);
			context.startService(updateIntent);
		} else {
			log.d("NOT passed NextUpdateTime. current:" + (new Date(current).toString())
					+ " <= alarmNextUpdateTime:" + (new Date(alarmNextUpdateTime).toString()));
		}
	}

	/**
	 * Checks whether the enterprise connection retry is due and, if so, starts
	 * the ResumeDownloadEnterpriseConnectionService.
	 * 
	 * @param context the service context
	 */
	final void startRetryConnectVerify(Context context) {
		long alarmRetryTime = Preferences.getNextRetryConnectVerifyTime();
		// Unlike the other checks, this one uses time since boot, so the stored retry time is
		// compared on that clock rather than against wall-clock time.
		long currentTime = SystemClock.elapsedRealtime();
		log.d("isRetryConnectVerifyByPowConnect:" + Preferences.isRetryConnectVerifyByPowConnect());
		if ((alarmRetryTime != 0L && currentTime > alarmRetryTime)
				|| Preferences.isRetryConnectVerifyByPowConnect()) {
			log.d("Passed NextRetryConnectVerifyTime, so start ResumeDownloadEnterpriseConnectionService. current:" + currentTime 
					+ " > alarmRetryTime:" + alarmRetryTime);
			Intent itConnectVerify = new Intent();
			itConnectVerify.setClass(context, MtsResumeDownloadEnterpriseConnectionService.class);
			context.startService(itConnectVerify);
			
			// Cancel any pending retry alarm for the service
			AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
			// Built from the same intent, which has only a component and no extras, with request
			// code 0. It therefore matches and cancels an alarm set with an equal intent and code
			// 0, since the retry is being run now.
			PendingIntent recreateAlarm = PendingIntent.getService(context, 0, itConnectVerify, 0);
			alarmManager.cancel(recreateAlarm);
			
		} else {
			log.d("NOT passed NextRetryConnectVerifyTime. current:" + currentTime 
					+ " <= alarmRetryTime:" + alarmRetryTime);
		}
	}
}
