package jp.norvemex.mobileid.installer.service;

import android.app.AlarmManager;
import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Random;

import jp.norvemex.mobileid.a.Logger;
import jp.norvemex.mobileid.http.tasks.c.ContextIdStore;
import jp.norvemex.mobileid.http.tasks.mts.MTSClient;
import jp.norvemex.mobileid.http.tasks.mts.ReportStatusConsumerTask;
import jp.norvemex.mobileid.installer.DefaultConfigurationActivtiy;
import jp.norvemex.mobileid.installer.util.Preferences;
import jp.norvemex.mobileid.installer.util.Util;
import jp.norvemex.mobileid.jv.hubble.tasks.reportstatus.ReportStatus;
import jp.norvemex.mobileid.jv.hubble.tasks.reportstatus.ReportStatusSerializer;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class ReportStatusConsumerService extends IntentService {
	
	private static final Logger log = Logger.getLogger(ReportStatusConsumerService.class);
	private static final SimpleDateFormat mDateFormat = new SimpleDateFormat("yyyy MMM dd EEE z HH:mm:ss.SSS");
	/**
	 * A constructor is required, and must call the super <code>IntentService(String)</code>
	 * constructor with a name for the worker thread.
	 */
	public ReportStatusConsumerService() {
		super("ReportStatusConsumerService");
	}
	
	public ReportStatusConsumerService(String name) {
		super(name);
	}
	
	/**
	 * The IntentService calls this method from the default worker thread with
	 * the intent that started the service. When this method returns, IntentService
	 * stops the service, as appropriate.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		log.d("ReportStatusConsumerService onHandleIntent:" + intent);
		
		boolean usePowerConnect = Util.isAppStandby(getApplicationContext());
		
		if(intent.getBooleanExtra(SET_ALARM, false)){
			setupAlarm(getApplicationContext(),false);
			if(usePowerConnect){
				Preferences.setSendReportByPowConnect(true);
			}
		}
		if(usePowerConnect){
			log.d("onHandleIntent ignore for AppStandby");
		}else{
			Preferences.setSendReportByPowConnect(false);
			ReportStatusSerializer.init(getApplicationContext());
			ReportStatusSerializer rs = new ReportStatusSerializer();
			if(DefaultConfigurationActivtiy.shouldRegisterUpdate()) {
				log.d("in ReportStatusConsumerService");
				new MTSClient(getApplicationContext()).resetContextId();
			}
			try {
				ReportStatusSerializer.PersistWrapper wrapper;
				while(true){
					wrapper = rs.fetchPersistedWrapper();
					if ( wrapper == null){
						break;
					}
					sendStatusesToMts(wrapper);
				}
			} catch (Exception e) {
				e.printStackTrace();
				// Reset so that we can resend the last statuses.
				rs.resetFetchedModifiedTimeStamp();
			}
		}
	}
	public static int REQUEST_ID_SEND_REPORT = 20151218; 
	public static String SET_ALARM = "SET_ALARM";
	public static void setupAlarm(Context context){
		setupAlarm(context,true);
	}
	/**
	 *   May be called repeatedly; the alarm time is only recalculated when isInitial is set
	 *   or the stored next send time has already passed.
	 */
	public static void setupAlarm(Context context,boolean isInitial){
		log.d("ReportStatusConsumerService setupAlarm");
		Date currentDate = new Date();
		long currentTime = currentDate.getTime();
		long nextScheduledTime = Preferences.getNextSendReportTime();
		AlarmManager pendingMgr = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
		Intent serviceIntent = new Intent(context, ReportStatusConsumerService.class);
		serviceIntent.putExtra(SET_ALARM,true);
		PendingIntent servicePendingIntent = PendingIntent.getService(context, REQUEST_ID_SEND_REPORT , serviceIntent,PendingIntent.FLAG_UPDATE_CURRENT);

		if (pendingMgr != null){
			pendingMgr.cancel(servicePendingIntent);
		}
		if(isInitial || currentTime > nextScheduledTime){
			log.d("Initial alarm time set. isInitial:" + isInitial);
			// Set this alarm to run once a day.
			Random rand = Util.getRandomWithIMEI();
			int randomHour =  rand.nextInt(6);
			int randomMin =  rand.nextInt(59);

			Calendar alarmTime = Calendar.getInstance();
			alarmTime.setTimeInMillis(System.currentTimeMillis());
			if (randomHour < alarmTime.get(Calendar.HOUR_OF_DAY) || !isInitial){
				alarmTime.add(Calendar.DAY_OF_YEAR, 1); // move to the next day
			}
			alarmTime.set(Calendar.HOUR_OF_DAY,randomHour);
			alarmTime.set(Calendar.MINUTE, randomMin);
			nextScheduledTime = alarmTime.getTimeInMillis();
		}else{
			log.d("still NOT need to reset SendReport alarm. current:"+mDateFormat.format(currentTime)+" Next:"+mDateFormat.format(nextScheduledTime));
		}
		pendingMgr.set(AlarmManager.RTC_WAKEUP, nextScheduledTime, servicePendingIntent);
		Preferences.setNextSendReportTime(nextScheduledTime);
		if (log.isDebugLoggable()) {
			log.d("setupAlarm(): Daily alarm set for: " + mDateFormat.format(new Date(nextScheduledTime)));
		}
	}

	private void sendStatusesToMts(ReportStatusSerializer.PersistWrapper wrapper){
		ArrayList<ReportStatus> statusArray = (ArrayList<ReportStatus>)wrapper.getStatuses();
		if(statusArray.get(0).getPckId().equals(ReportStatusConsumerTask.packIDZero) && statusArray.get(0).getVer().equals("")){
			log.d("sendStatusesToMts() packid == 0 && packVersion == ");
			File outFile = new File(ReportStatusSerializer.sFilesDir, wrapper.getFileName());
			outFile.delete();
			return;
		}
		
		log.d("sendStatusesToMts() wrapper = " + wrapper);
		String data = wrapper.formatRequestBody();
		ReportStatusConsumerTask rsct = new ReportStatusConsumerTask(this, data, wrapper.getIdentifier());
		rsct.call(ContextIdStore.get(getApplicationContext()));
	}
}
