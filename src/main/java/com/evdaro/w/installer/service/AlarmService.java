package com.evdaro.w.installer.service;

import android.app.IntentService;
import android.content.Intent;

import com.evdaro.id.logger.Logger;
import com.evdaro.w.installer.delivery.ReportPostService;

/**
 * Started by the daily alarm that BootListener sets: posts the delivery reports still pending.
 */
public class AlarmService extends IntentService {
	private static final Logger log = Logger.getLogger(AlarmService.class);

	public AlarmService() {
		super("AlarmService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		log.d("onHandleIntent(): daily alarm");
		startService(new Intent(this, ReportPostService.class));
	}
}
