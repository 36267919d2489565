/*
 * Runs once when the app process starts. It sets up logging, schedules the updater and registers a
 * receiver for package removals. It then resolves the primary launcher strategy and an optional
 * OEM launcher strategy, and keeps the OEM one only when its package differs from the primary. It
 * runs a one-time first-run migration and makes sure an active pack and at least a HOME screen
 * config exist. PREF_INIT_COMPLETE is written false first and true last, so other code can tell
 * whether startup finished. The two static strategies are shared through the static getters.
 */
package com.evdaro.w.installer;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Build;
import android.os.Environment;
import android.preference.PreferenceManager;

import com.evdaro.id.logger.Logger;
import com.evdaro.id.updater.UpdaterService;
import com.evdaro.w.installer.env.LauncherStrategy;
import com.evdaro.w.installer.env.LauncherStrategyFactory;
import com.evdaro.w.installer.launcher.IDLauncherFacade;
import com.evdaro.w.installer.launcher.IDLauncherFacadeFactory;
import com.evdaro.w.installer.launcher.IDLauncherFacadeSprintImpl;
import com.evdaro.w.installer.launcher.model.Desktop;
import com.evdaro.w.installer.launcher.model.DesktopItem;
import com.evdaro.w.installer.launcher.model.LauncherFacadeException;
import com.evdaro.w.installer.launcher.model.LauncherInfo;
import com.evdaro.w.installer.util.Util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.List;

public class WInstallerApp extends McmApplication {
	/**
	 * Assigned in onCreate before any other method runs; every helper below logs through it.
	 */
	Logger log;
	/**
	 * Stays false if onCreate throws before its last line, because it is reset to false at the
	 * start of every process launch.
	 */
	public static final String PREF_INIT_COMPLETE = "WInstallerApp.PREF_INIT_COMPLETE";
	public static final String PREF_VERY_FIRST_RUN = "WInstallerApp.PREF_VERY_FIRST_RUN"; //FIRST Run after Install; Need to do this only ONCE per install
	/**
	 * Prefix only; a pack id is appended, e.g. pack "HOME" gives
	 * "WInstallerApp.ID_INSTALLED_BEFORE_UPDATE_HOME".
	 */
	public static final String PREF_ID_INSTALLED_BEFORE_UPDATE = "WInstallerApp.ID_INSTALLED_BEFORE_UPDATE_";

	/**
	 * Remains null for the process if the launcher facade throws during onCreate.
	 */
	private static LauncherStrategy launcher;
	/**
	 * Cleared to null when it names the same package as launcher, so non-null means a second,
	 * separate launcher is present.
	 */
	private static LauncherStrategy oemLauncher;
	AppStateReceiver mASR;
	@Override
	public void onCreate() {
		super.onCreate();
		
		//Set flag to indicate no init complete before running.
		PreferenceManager.getDefaultSharedPreferences(this).edit().putBoolean(PREF_INIT_COMPLETE, false).commit();
		
		// Debuggable builds pass 2 to Logger.initialize and others pass 3; log must be set in both
		// branches because later code uses it unconditionally.
		boolean isDebuggable =  ( 0 != ( getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE ) );
		if(isDebuggable) {
			Logger.initialize(this, 2);
			log = Logger.getLogger(WInstallerApp.class);
			log.v("onCreate(): Logger initialized; android:debuggable set to TRUE in AndroidManifest");
		}else {
			Logger.initialize(this, 3);
			log = Logger.getLogger(WInstallerApp.class);
			log.d("onCreate(): Logger initialized; android:debuggable set to FALSE in AndroidManifest or not present");
		}
		
		Util.setApplication(this);	
		UpdaterService.schedule(this, true);
		mASR = new AppStateReceiver();
		// Package broadcasts carry a "package:" data URI, so without the data scheme this filter
		// would match none of them.
		IntentFilter packageIntentFilter = new IntentFilter(Intent.ACTION_PACKAGE_REMOVED);
		packageIntentFilter.addDataScheme("package");
		this.registerReceiver(mASR, packageIntentFilter);
		performStartupHousekeeping();
		try {
			IDLauncherFacade mLauncherFacade = IDLauncherFacadeFactory.getFacadeInstance();
			LauncherInfo mLauncherInfo = mLauncherFacade.getLauncherInfo();
			launcher = LauncherStrategyFactory.getLauncherStrategy(mLauncherInfo.getLauncher());
			log.d("Found Launcher: " + launcher.getComponentName().toString());
			
		}catch(LauncherFacadeException e) {
			log.e("Could not get the Launcher ComponentName");
		}
		// May return null, so the log below is guarded.
		oemLauncher = LauncherStrategyFactory.getLauncherStrategy(this);
		if(oemLauncher != null)
		{
			log.d("Found OEM Launcher: " + oemLauncher.getComponentName().toString());
		}
		
		// Same package in both strategies means there is really one launcher, so the OEM strategy
		// is dropped.
		if(launcher != null && oemLauncher != null && (oemLauncher.getComponentName().getPackageName().equals(launcher.getComponentName().getPackageName())))
		{
			log.d("NO Dual Launcher");
			oemLauncher = null;
			
		}
		
		PackInfo activePack = PackInfo.getActivePackInfo(this);
		SharedPreferences shPrefs = PreferenceManager.getDefaultSharedPreferences(this);
		String manufacturer = android.os.Build.MANUFACTURER.toLowerCase();
		android.os.Build.MODEL.toLowerCase();
		// Entered only when there is no separate OEM launcher and the flag is unset. On
		// dual-launcher devices the flag is never written, so this check repeats on every start.
		if(oemLauncher == null && !shPrefs.getBoolean(PREF_VERY_FIRST_RUN, false))
		{
			duplicateOemFiles();
			
			// Manufacturer is lower-cased above, so "Samsung" and "SAMSUNG" both match.
			if(manufacturer.equals("samsung"))
	    	{
	    		handleFirstRunAfterInstall(activePack);
	    	}
			
			shPrefs.edit().putBoolean(PREF_VERY_FIRST_RUN, true).commit();
			
		}
		
		// With no active pack yet, OEM is chosen only if the system's default home activity
		// belongs to the OEM launcher package; otherwise HOME is chosen and its screen config is
		// saved.
		if(activePack == null)
		{
			boolean isDefaultOEMEnabled = false;
			if(oemLauncher != null)
			{
				PackageManager pm = getPackageManager();
				Intent intent = new Intent(Intent.ACTION_MAIN);
				intent.addCategory(Intent.CATEGORY_HOME);
				// With flags 0 this returns the activity that would handle HOME, or null; a null
				// result selects HOME.
				ResolveInfo resInfo = pm.resolveActivity(intent, 0);
				isDefaultOEMEnabled = (resInfo == null) ? false : resInfo.activityInfo.packageName.equals(oemLauncher.getComponentName().getPackageName());
				
				
			}
			PackInfo tmpPInfo; 
			if(isDefaultOEMEnabled)
			{
				tmpPInfo = new PackInfo();
				tmpPInfo.name = "OEM";
				tmpPInfo.id = "OEM";
			}else {
				tmpPInfo = new PackInfo();
				tmpPInfo.name = "My ID";
				tmpPInfo.id = "HOME";
				PackSwitcherLoader.saveHomeScreenConfig(this, "HOME");
				
			}
			PackInfo.saveActivePackInfo(this, tmpPInfo, false);
		}
		
		ArrayList<PackInfo> packsInfo = PackInfo.loadAllPackDetails(this);
		// With no stored packs, and only when there is a single launcher, the HOME row is renamed
		// to the manufacturer. For example, MANUFACTURER "samsung" makes the HOME pack's name
		// "samsung".
		if(packsInfo.size() == 0)
		{
			if(oemLauncher == null)
			{
				ContentValues cv = new ContentValues();
				cv.put("name", Build.MANUFACTURER);
				String where = "id=?";
				String[] selectionArgs = {"HOME"};
				this.getContentResolver().update(ContentProvider.URI_PACKS, cv, where, selectionArgs);
			}
			PackSwitcherLoader.saveHomeScreenConfig(this, "HOME");
		}
		
		//Set flag indicating init complete
		PreferenceManager.getDefaultSharedPreferences(this).edit().putBoolean(PREF_INIT_COMPLETE, true).commit();
	}
	
	/**
	 * Android calls onTerminate only in emulated process environments, so on devices the receiver
	 * and updater schedule are not undone here.
	 */
	@Override
	public void onTerminate() {
		super.onTerminate();
		
		UpdaterService.unschedule(this);
		if(mASR != null)
		{
			this.unregisterReceiver(mASR);
		}
	}
	
		
	/**
	 * Returns null when the facade lookup failed in onCreate.
	 */
	public static LauncherStrategy getLauncherStrategy() { return launcher; }
	
	public static LauncherStrategy getOEMLauncherStrategy() { return  oemLauncher; }
	
	/**
	 * Order matters. Favorites are resynced first, then the current home screen is saved into an
	 * OEM_AFTER_UPDATE pack, and every non-active pack is flagged as installed before the update.
	 * An active OEM pack is then swapped for OEM_AFTER_UPDATE, and finally that pack's desktop is
	 * pushed to the launcher.
	 */
	private void handleFirstRunAfterInstall(PackInfo activePInfo)
	{
		if(activePInfo != null)
		{
			log.i("handleFirstRunAfterInstall(): Pack Id = " + activePInfo.id);
			resyncActivePackWithLauncherDb(activePInfo.id);
			saveDesktopToNewOEMPack(this);
			
			// Marks HOME when another pack is active. The loop then marks every pack whose id
			// differs from the active one. For example, active "P1" with packs HOME, P1 and P2
			// sets the HOME and P2 keys to true.
			if(!activePInfo.id.equals("HOME"))
			{
				String homeIdPref = PREF_ID_INSTALLED_BEFORE_UPDATE + "HOME";
				PreferenceManager.getDefaultSharedPreferences(this).edit().putBoolean(homeIdPref, true).commit(); // indicates whether ID was installed before update
			}
			ArrayList<PackInfo> allPacks = PackInfo.loadAllPackDetails(this);
			for (PackInfo packInfo : allPacks) {
				if(!activePInfo.id.equals(packInfo.id))
				{
					String homeIdPref = PREF_ID_INSTALLED_BEFORE_UPDATE + packInfo.id;
					PreferenceManager.getDefaultSharedPreferences(this).edit().putBoolean(homeIdPref, true).commit(); // indicates whether ID was installed before update
				}
			}	
			// OEM_AFTER_UPDATE is explicitly recorded as not installed before the update, even if
			// the loop above set it true.
			String homeIdPref = PREF_ID_INSTALLED_BEFORE_UPDATE + "OEM_AFTER_UPDATE";
			PreferenceManager.getDefaultSharedPreferences(this).edit().putBoolean(homeIdPref, false).commit(); 
			if(activePInfo.id.equals("OEM"))
			{
				// Replaces the old OEM pack with the pack created by saveDesktopToNewOEMPack and
				// makes it active.
				activePInfo = PackInfo.loadPackDetails(this, "OEM_AFTER_UPDATE");
				log.d("handleFirstRunAfterInstall(): OEM after update Pack Id = " + ((activePInfo == null) ? "NULL" : activePInfo.id));
				PackInfo.saveActivePackInfo(this, activePInfo, false);
			}
			Desktop desktop = ContentProvider.getDesktop(this, activePInfo.id);
			try {
				if(desktop == null)
				{
					log.w("handleFirstRunAfterInstall(): ContentProvider.getDesktop() returned NULL for packId ="+ activePInfo.id+"; unable to set new desktop.");
				}else {
					log.d("handleFirstRunAfterInstall(): currentPackInfo.id:"+activePInfo.id);
					// The OEM_AFTER_UPDATE desktop is pushed as saved; other packs are reset
					// before being pushed.
					if(!activePInfo.id.equals("OEM_AFTER_UPDATE"))
					{
						log.d("handleFirstRunAfterInstall(): PackSwitcherLoader.resetDesktop()");
						PackSwitcherLoader.resetDesktop(desktop);
					}
					log.d("handleFirstRunAfterInstall(): LauncherFacade.setNewDesktop(): packId = " + activePInfo.id);
					IDLauncherFacade mLauncherFacade = IDLauncherFacadeFactory.getFacadeInstance();
					mLauncherFacade.setNewDesktop(desktop);
				}
			}catch(LauncherFacadeException e) {
				
				log.w("Remote Error trying to restore the launcher", e);
			}
		}else {
			log.i("handleFirstRunAfterInstall(): NO current pack info.");
		}
		
	}
	
	/**
	 * Creates the pack, named after the manufacturer, only when absent. The home screen config is
	 * saved under its id on every call.
	 */
	private void saveDesktopToNewOEMPack(Context context)
    {
    	PackInfo oemAfterUpdatePInfo = PackInfo.loadPackDetails(context, "OEM_AFTER_UPDATE");
    	if(oemAfterUpdatePInfo == null)
    	{
    		oemAfterUpdatePInfo = new PackInfo();
	    	oemAfterUpdatePInfo.id = "OEM_AFTER_UPDATE";
	    	oemAfterUpdatePInfo.name = Build.MANUFACTURER;
    		PackInfo.savePackDetails(context, oemAfterUpdatePInfo);
    	}
    
    	PackSwitcherLoader.saveHomeScreenConfig(context, oemAfterUpdatePInfo.id);
    }

	private void resyncActivePackWithLauncherDb(String packId)
	{
		log.d("resyncActiveWithLauncherDb(): packId = " + packId);
    	// OEM packs are skipped because their content comes from the OEM launcher, not the ID
    	// favorites.
    	if(!packId.equals("OEM") && !packId.equals("OEM_AFTER_UPDATE"))
    	{
    		migrateFavoritesFromSprintLauncher(packId);
    	}
	}
	
	/**
	 * Any Throwable is swallowed, so a device without the launcher API simply skips migration. An
	 * empty or null list leaves the pack's existing favorites untouched.
	 */
	private void migrateFavoritesFromSprintLauncher(String packId)
	{
		log.d("migrateFavoritesFromSprintLauncher(): PackID = " + packId);
		
		try {
			List<DesktopItem> currentFavorites = IDLauncherFacadeSprintImpl.getCurrentFavorites();
			
			if(currentFavorites == null || currentFavorites.size() == 0)
			{
				log.d("migrateFavoritesFromSprintLauncher(): No need to migrate; launcher has no favorites for packId = "+packId);
				return;
			
			}else {
				
				// Existing favorites are removed before adding, so repeated runs do not duplicate
				// entries.
				PackInfo.removeFavoritesByPackId(this, packId);
				PackInfo.addDesktopItemsToFavorites(this, packId, currentFavorites);
			}
		}catch(Throwable t) {
			log.d("migrateFavoritesFromSprintLauncher(): No need to migrate = " + t.getClass().getName() + " - " + t.getMessage());
			return;
		}
	}
	
	/**
	 * Each before-update OEM file is copied to its OEM_AFTER_UPDATE name: notification and
	 * ringtone files, then the wallpaper and its thumbnail.
	 */
	private void duplicateOemFiles(){
        String f1 = "rt-notificationOEM";
        String f2 = "rt-notificationOEM_AFTER_UPDATE";
        
        checkBeforeAndAfterOemFiles(f1, f2);
        
        f1 = "rt-ringtoneOEM";
        f2 = "rt-ringtoneOEM_AFTER_UPDATE";
        
        checkBeforeAndAfterOemFiles(f1, f2);

        f1 = "wp-OEM.png";
        f2 = "th-wp-OEM.png";
        
        String f3 = "wp-OEM_AFTER_UPDATE.png";
        String f4 = "th-wp-OEM_AFTER_UPDATE.png";

        checkBeforeAndAfterOemFiles(f1, f3);
        checkBeforeAndAfterOemFiles(f2, f4);
    }

    /**
     * Copies only when the source exists and the destination does not, so an existing after-update
     * file is never overwritten and repeat calls do nothing.
     */
    private void checkBeforeAndAfterOemFiles(String f1, String f2){
        // File collapses the doubled slashes. With a data directory of "/data", f1
        // "rt-ringtoneOEM" resolves to /data/data/com.evdaro.w.installer/files/rt-ringtoneOEM.
        String sdDirPath = "//data//com.evdaro.w.installer//files//";
                        
        File wpFileBeforeUpdate = new File(Environment.getDataDirectory(), sdDirPath+f1);
        File wpFileAfterUpdate = new File(Environment.getDataDirectory(), sdDirPath+f2);

        if(wpFileBeforeUpdate.exists() && !wpFileAfterUpdate.exists()){
            copyFiles(wpFileBeforeUpdate, wpFileAfterUpdate);
        }
    }

    private void copyFiles(File srcF, File dstF){
        FileInputStream is = null;
        FileOutputStream os = null;
        FileChannel src = null;
        FileChannel dst = null;
        try {
        	log.d("copyFiles(): Copying files from = "+srcF.toString()+" to = "+dstF.toString());
            is = new FileInputStream(srcF);
            src = is.getChannel();
            os = new FileOutputStream(dstF);
            dst = os.getChannel();
            
            // Copies from position 0 for the source's current size in one transfer call.
            dst.transferFrom(src, 0, src.size());
        } catch (Exception e) {
        	log.d("copyFiles(): ",e);
        	// Removes a partial destination so the next existence check treats it as missing and
        	// copies again.
        	dstF.delete();
        }finally{
        	// Each close has its own try so one failing close does not skip the rest.
        	try{
	        	if(src!=null)src.close();
	        } catch(Exception e){}
	        
        	try{
        		if(is != null)is.close();
	        } catch(Exception e){}
        	
	        try{
		        if(dst!=null)dst.close();
	        } catch(Exception e){}
	        
	        try{
		        if(os != null) os.close();
	        } catch(Exception e) {}
        }
    }
    
    private void performStartupHousekeeping()
    {
    	// Headless clients get the ".SprintIdHomeFake" component disabled; every other device gets
    	// it enabled again, so the state follows the current device on each start.
    	if(Util.isHeadlessClient()){
    		log.d("performStartupHousekeeping(): Headless device; disabling ID");
    		Util.componentDisable(getApplicationContext(), ".SprintIdHomeFake");
    	}else{
    		log.d("performStartupHousekeeping(): Non-Headless device; enabling ID");
    		Util.componentEnable(getApplicationContext(), ".SprintIdHomeFake");
    	}
    }


	/**
	 * Registered in onCreate for ACTION_PACKAGE_REMOVED: an app the user removed (not replaced by
	 * an update) no longer counts as content of the packs that installed it.
	 */
	public static class AppStateReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// EXTRA_REPLACING is true while a package is being updated, so update broadcasts are
			// ignored.
			if (intent.getData() != null && !intent.getBooleanExtra(Intent.EXTRA_REPLACING, false)) {
				// For a URI such as "package:com.example.app" this yields "com.example.app".
				String packageName = intent.getData().getSchemeSpecificPart();
				// Only rows for that package with itemType 0 are deleted; rows of other item types
				// remain.
				context.getContentResolver().delete(ContentProvider.URI, "package=? AND itemType=0",
						new String[] {packageName});
			}
		}
	}
}
