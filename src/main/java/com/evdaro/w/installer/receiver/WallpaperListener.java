/*
 * On every broadcast it receives, starts WallpaperCaptureService with an explicit intent that
 * carries no action or extras, leaving all capture work to that service.
 */
package com.evdaro.w.installer.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.evdaro.id.logger.Logger;
import com.evdaro.w.installer.service.WallpaperCaptureService;

/**
 * Receiver for wallpaper. */
public class WallpaperListener extends BroadcastReceiver {
	private Logger log = Logger.getLogger(WallpaperListener.class);

	public WallpaperListener() {
		super();
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		log.d("WP Changed!");
		Intent i = new Intent(context, WallpaperCaptureService.class);
		context.startService(i);
	}

}
