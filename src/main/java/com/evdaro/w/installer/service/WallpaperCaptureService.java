package com.evdaro.w.installer.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import com.evdaro.id.logger.Logger;
import com.evdaro.w.installer.PackInfo;
import com.evdaro.w.installer.PackSwitcherLoader;

/**
 * This task saves the current wallpaper for the active pack.
 * The work is done on a background thread.
 */
public class WallpaperCaptureService extends Service {

	static boolean sBusy = false;

	private Logger log = Logger.getLogger(WallpaperCaptureService.class);
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		int result = Service.START_NOT_STICKY;  // default
		
		if (sBusy) {
			log.w("Wallpaper Capture Service is already working!");
		} else {
			sBusy = true;
			
			// lookup current active pack on each run.
			final PackInfo pi = PackInfo.getActivePackInfo(this);			
			
			if(pi == null || pi.id == null)
			{
				stopSelf();	// Need to stop service if there's no active pack info
				sBusy = false;
			}
			else
			{				
				log.i("onStartCommand(): packId = " + pi.id);
	
				Thread t = new Thread("WallpaperCapture")
				{
					@Override
					public void run() {
						
						android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
						log.d("WP Capture Service starting");
						Context appContext = WallpaperCaptureService.this;
						PackSwitcherLoader.saveCurrentWallpaper(appContext, pi.id);
						sBusy = false;
						
						// Reset the in-memory drawable for the OEM and HOME defaults
						// so it is reloaded.
						log.d("WallpaperCapture: setting drawable to null for OEM or HOME pack; packId = " + pi.id);
						if ("HOME".equals(pi.id)) {
							PackSwitcherLoader.setHomeDrawable(null);
						}
						else if ("OEM".equals(pi.id)) {							
							PackSwitcherLoader.setOemDrawable(null);
						}
						else if ("OEM_AFTER_UPDATE".equals(pi.id)) {							
							PackSwitcherLoader.setOemAFterUpdateDrawable(null);							
						}
						else {
							log.d("Ignoring WP change; pack not OEM or HOME");
						}
						
						WallpaperCaptureService.this.stopSelf();
						sBusy = false;	// just in case
						
						log.d("WP Capture Service done");
					}
				};
				t.start();
				result = Service.START_STICKY;
			}
		}
		return result;
	}


	@Override
	public IBinder onBind(Intent i) {
		return null;
	}

}
