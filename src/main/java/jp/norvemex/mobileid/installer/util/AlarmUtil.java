/*
 * Schedules a one-shot wake-up alarm that starts MtsPackUpdateService to update packs.
 * setUpdatePackSingle picks the trigger time from config items and stored preferences.
 * registerUpdatePackAlarm replaces any alarm with the same request code and saves the chosen time.
 * getPackUpdateStartTime supplies a randomized start hour some days ahead. The saved time is read
 * back by the next setUpdatePackSingle call, so each call builds on what the previous one
 * registered.
 */
package jp.norvemex.mobileid.installer.util;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import java.util.Calendar;
import java.util.Date;

import jp.norvemex.mobileid.a.Logger;
import jp.norvemex.mobileid.installer.mts.MtsPackUpdateService;

/**
 * アラームを設定するクラス.<br/>
 *
 */
public class AlarmUtil {

	private static Logger log = Logger.getLogger(AlarmUtil.class);

	public static int REQUEST_ID_PACK_UPDATE = 20140519;

	/*
	 * パックの自動更新をかけるアラームの設定.<br/>
	 * <br/>
	 * 現在日時 - 前回の更新日時 > updateCheckInterval : コンフィグ間隔（日）かつ手動更新チェックの場合
	 *   → 現在日時の20秒後にアラームを設定する.<br/>
	 * <br/>
	 * 上記条件以外の場合
	 *  現在日時 - アラーム時刻 > 0 : 開始時刻を設定
	 *                   その他の場合： 前回のアラームの時刻を設定
	 */
	public static void setUpdatePackSingle(Context context, int REQUEST_ID, boolean manualCheck) {

		// Computed on every call, drawing a new random offset, though only the second branch below
		// uses it.
		long alarmTime = getPackUpdateStartTime();
		long updateCheckInterval = ConfigItems.getValueAsInt("updateCheckInterval");
		// Converts days to milliseconds; the variable is a long, so the product stays in long
		// arithmetic, e.g. 7 days gives 604800000.
		updateCheckInterval = updateCheckInterval * 24 * 60 * 60 * 1000;

		final long current = new Date().getTime();
		final long alarmNextUpdateTime = Preferences.getNextPackUpdateTime();
		final long alarmLastUpdateTime = Preferences.getLastPackUpdateTime();

		// Only logs; the branch choice below is made separately.
		if(current > alarmNextUpdateTime){
			log.d("setUpdatePackSingle() current:" + current + "> alarmNextUpdateTime:" + alarmNextUpdateTime);
		} else {
			log.d("setUpdatePackSingle() current:" + current + "<= alarmNextUpdateTime:" + alarmNextUpdateTime);
		}

		long diff = current - alarmLastUpdateTime;
		log.d("setUpdatePackSingle() current-alarmLastUpdateTime=" + diff + " updateTime:"+alarmTime);
		// Only a manual check can take the immediate path. For example, with a 7-day interval and
		// the last update 8 days ago, the alarm fires 20 seconds from now with the manual flag
		// set.
		if (diff > updateCheckInterval && manualCheck) {
			/* 前回の更新からの期間が経過 & 手動更新チェック
			 */
			long time = current + 20 * 1000;
			registerUpdatePackAlarm(context, REQUEST_ID, time, true);
		} else if(current - alarmNextUpdateTime > 0){
			// The stored next time has passed, so a fresh randomized start time replaces it.
			registerUpdatePackAlarm(context, REQUEST_ID, alarmTime, false);
		} else {
			// The stored time is still ahead of or equal to now, so that same time is registered
			// again.
			registerUpdatePackAlarm(context, REQUEST_ID, alarmNextUpdateTime, false);
		}
	}

	/*
	 * 更新用サービスへのアラーム設定.<br/>
	 * 既にアラーム設定されているものがある場合は削除.<br/>
	 */
	private static void registerUpdatePackAlarm(Context context, int REQUEST_ID, long alarmTime, boolean manualCheck) {

		Intent intent = new Intent();
		intent.setClass(context, MtsPackUpdateService.class);
		// Lets the service tell the immediate manual-check alarm from a scheduled one.
		intent.putExtra("manual_update_check", manualCheck);

		PendingIntent pendingIntent = PendingIntent.getService(context, REQUEST_ID, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		final AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		// Cancel removes an alarm registered with an equal PendingIntent, so only one pack-update
		// alarm per request code stays pending.
		alarmManager.cancel(pendingIntent);
		alarmManager.set(AlarmManager.RTC_WAKEUP, alarmTime, pendingIntent);

		log.d("registerUpdatePackAlarm alarmTime:" + (new Date(alarmTime)).toString());

		// Saved so the next setUpdatePackSingle call compares against this time.
		Preferences.setNextPackUpdateTime(alarmTime);
	}

	/*
	 * コンフィグに設定されているスケジュール設定時刻の間からランダムで開始時刻を求め、それをアラーム時間とする.<br/>
	 * 利用するコンフィグアイテムは以下３つ <br/>
	 * updateCheckInterval : スケジュール設定間隔<br/>
	 * updateCheckWindow   : 自動パック更新チェック時間帯<br/>
	 * updateCheckStartHour: 自動パック更新チェック開始時間<br/>
	 */
	private static long getPackUpdateStartTime() {
		int updateCheckStartHour = ConfigItems.getValueAsInt("updateCheckStartHour");
		int updateCheckWindow = ConfigItems.getValueAsInt("updateCheckWindow");
		int updateCheckInterval = ConfigItems.getValueAsInt("updateCheckInterval");

		Calendar gc = Calendar.getInstance();
		// Counts the hours from now until the start hour tomorrow, e.g. at 10:xx with start hour 3
		// this is 17.
		int nextDay = 24 - gc.get(Calendar.HOUR_OF_DAY) + updateCheckStartHour;

		// Starts later today only when the start hour is more than one hour ahead, otherwise
		// tomorrow. It then adds 0 to updateCheckWindow-1 random hours, and nextInt needs a
		// positive window. Example: at 10:25 with start hour 3 and random 2, it adds 17 + 2 hours,
		// giving 05:25 tomorrow; minutes and seconds are kept from now.
		gc.add(Calendar.HOUR, (updateCheckStartHour - gc.get(Calendar.HOUR_OF_DAY) > 1 ? updateCheckStartHour - gc.get(Calendar.HOUR_OF_DAY) : nextDay) + Util.getRandomWithIMEI().nextInt(updateCheckWindow));
		// Shifts the result by updateCheckInterval days, so with an interval of 1 the example
		// lands two days ahead.
		gc.add(Calendar.DATE, updateCheckInterval);

		return gc.getTimeInMillis();
	}
}
