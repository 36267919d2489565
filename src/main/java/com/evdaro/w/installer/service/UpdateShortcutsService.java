package com.evdaro.w.installer.service;

import android.app.Service;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.IPackageDeleteObserver;
import android.content.pm.PackageManager;
import android.os.IBinder;
import android.os.RemoteException;

import com.evdaro.id.logger.Logger;
import com.evdaro.w.installer.ContentProvider;
import com.evdaro.w.installer.launcher.IDLauncherFacade;
import com.evdaro.w.installer.launcher.IDLauncherFacadeFactory;
import com.evdaro.w.installer.launcher.model.Desktop;
import com.evdaro.w.installer.launcher.model.DesktopItem;
import com.evdaro.w.installer.launcher.model.ItemType;
import com.evdaro.w.installer.launcher.model.LauncherFacadeException;

import java.util.ArrayList;
import java.util.List;

/**
 * Look for installer shortcuts and update them. The update process involves looking for current/old 
 * home screen layout for the shortcut. The shortcut could be a stub, or full ID package. 
 * If the full app is available then replace, if not then just update the stub. After that it needs  
 * to search the ID favorites provider and replace the old reference there with the updated one.
 */
public class UpdateShortcutsService extends Service
{
	Logger log = Logger.getLogger(UpdateShortcutsService.class);
	final String logPrefix = "onStartCommand(): ";

	final Object mPackageManagerSignal = new Object();
	final IPackageDeleteObserver mAppDeleteObserver = new DeleteObserver();
	boolean mDeleteDone = false;
	boolean mDeleteSucceeded = false;

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {				
		// If it was triggered by the package added intent then 
		// remove the value pack and return
		if (Intent.ACTION_PACKAGE_ADDED.equals(intent.getAction())){
			String packageName = intent.getStringExtra("packageName");
			uninstallApp (this, packageName + ".vpl");
		} else {		
			Intent exIntent = intent.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
			if (exIntent != null) {
				replaceShortcut(exIntent, startId);
			} else {
				stopSelf(startId);
			}
		}
		return Service.START_NOT_STICKY;
	}
	
	public class DeleteObserver extends IPackageDeleteObserver.Stub {
		@Override
		public void packageDeleted(String pn, int rc) throws RemoteException {
			if (rc != PackageManager.DELETE_SUCCEEDED) {
				log.w("Delete failed for an app"); 
			}
			synchronized (mPackageManagerSignal) {
				mDeleteSucceeded = rc == PackageManager.DELETE_SUCCEEDED;
				mDeleteDone = true;
				mPackageManagerSignal.notifyAll();
			}
		}
	}
	
	private void replaceShortcut(Intent exIntent, int startId)
	{
		DesktopItem newCV = null;
		DesktopItem fullApp, appStub;
		fullApp = appStub = null;
		
		// get the name if assigned 
		String scName = exIntent.getStringExtra(Intent.EXTRA_SHORTCUT_NAME);
		log.d("Found shortcut intent; name = " + scName);
		
		if (exIntent.getAction()==null)
			exIntent.setAction( Intent.ACTION_VIEW ); 
			
		// pull string representation as parcelable isnt going to work
		String uri = (exIntent != null) ? exIntent.toUri(0) : null;	
		log.d(logPrefix + "Shortcut URI: " + uri);
		String packageName = getIntentKeyValue(uri, "package");
		
		log.d(logPrefix + "Shortcut PKG: " + packageName);
		if (packageName == null) {
			stopSelf(startId);
 			return;
		}
		
		// wait briefly before reading the home screen
		Object ob = new Object();
		try {
			synchronized (ob) {
				ob.wait(2000);
			}
		} catch (InterruptedException e1) {
			e1.printStackTrace();
		}

		try {
			IDLauncherFacade facade = IDLauncherFacadeFactory.getFacadeInstance();
			
			// first find what apps base on the package name are on the home screen
			int cnt = 0;
			Desktop desktop = facade.getDesktop();
			List<DesktopItem> favs = desktop.getDesktopItems();
			for (DesktopItem cv: favs) 
			{
				// Only look at items whose intent mentions the package.
				if (cv.getIntent() != null && cv.getIntent().contains(packageName)) {
					cnt++; 
					
					// Examine the full app entry which could already be on the home screen...
					// determine either it it's the full app then replace; if it's a stub
					// then just update the values only if full app replacement isnt the case.
					log.d(logPrefix + "Shortcut intent = " + cv.getIntent());
					String comp = getIntentKeyValue(cv.getIntent(), "component");
					log.d(logPrefix + "comp returned = " + comp);
					if (comp != null) {
						// the only difference should come down to the classname 
						if (comp.startsWith(packageName)){
							if (!comp.contains(".vpl/")){
								log.d("Found the full app");
								log.d("Values: " + cv.toStringLite());
								fullApp = cv;
								
								// also set this vals to be used with updating the ID favorites content provider
								newCV = cv;
								continue;
							}
						}
						log.d("Found the stub app");
						log.d("Values: " + cv.toStringLite());
						appStub = cv;
						continue;						
					} else 
						log.w(logPrefix + "Unable to parse component from intent, should not happen;skipping..."
							+ "intent = " + cv.getIntent());
				}
			}
				
			// prepare for atomic operations which occur if 
			// there are 2 entries one for stub, and the other full app
			if ((cnt == 1 || cnt == 2) && appStub != null)
			{
				ArrayList<Long> deletes = new ArrayList<Long>();
				log.d("Updating the current home screen");
				
				// always delete the stub from the home screen
				deletes.add(appStub.getId());	// enqueue stub for deletion
					
				// if the full app is present then just replace the 
				// values ONLY using the existing stub which is already on the HS.
				if (fullApp != null)
				{
					deletes.add(fullApp.getId());
					newCV.setCellX(appStub.getCellX());
					newCV.setCellY(appStub.getCellY());
					newCV.setScreenPriority(appStub.getScreenPriority());
				} else {
					// replace the values in the current stub app 
					// and provide the actual values from the shortcut.
					newCV = appStub;			// update the values from the shortcut
					newCV.setIntent( uri ); 				
	    			newCV.setTitle(scName == null ? appStub.getTitle() : scName);      
	    			newCV.setItemType(ItemType.APPLICATION);
	    			newCV.setIconPackage(null);
	    			newCV.setIconResource(null);
				}
				
				int cnt1 = 0;
				long[] dontExist = new long[deletes.size()];
				for (Long id: deletes)
					dontExist[cnt1++] = (long) id;
				
				// perform deletes as atomic; one notification of changes according to facade 
				facade.deleteDesktopItemsByIDNoNotify(dontExist);
				
				uninstallApp(this, packageName + ".vpl");
				log.d("newCV Values: " + newCV.toString());

				// add the updated item back to the home screen
				log.d(logPrefix + "LauncherFacade.addDesktopItemNoNotify()");
				facade.addDesktopItemNoNotify(newCV);
				
				// now notify of changes to the facade after adds.
				log.d(logPrefix + "LauncherFacade.notifyFavoritesChanges()");
				facade.notifyFavoritesChanges();	
			}
			
			// update the ID favorites:
			// this needs to update the intent into the existing item
			// with the item provided by the updated shortcut.
			if (newCV != null)
				updateIDFavorites(newCV.getIntent(), newCV.getTitle(), packageName);
			else
				updateIDFavorites(uri, scName, packageName);
		
		} catch (LauncherFacadeException e) {
			log.e("encountered a problem updating shortcut", e);
		}
		stopSelf(startId);		
	}

	private void updateIDFavorites(String uri, String appName, String packageName)
	{	
		if (uri != null) {	
			log.d("Updating ID favs: " + appName);
			log.d("----------------: " + uri);
			ContentResolver cr = this.getContentResolver();
			ContentValues values = new ContentValues();
			values.put("intent", uri);
			if (appName != null)
				values.put("title", appName);
			values.put("itemType", 0);
			values.putNull("iconPackage");
			values.putNull("iconResource");

			int i = cr.update(ContentProvider.URI_INSTALLER_FAVORITES, 
					values, "intent LIKE ? AND intent NOT LIKE ?",
					new String[] { "%" + packageName + "%", "%component=" + packageName + "%" });
			log.d("Updated records: " + i);
		}
	}

	private String getIntentKeyValue(String uri, String key)
	{
		String comp = null;
		// split the uri string and find the key= portion
		String[] components = uri.split(";");
		for (String component:components) {		
			if (component.startsWith(key)) {
				String[] strComp = component.split("=");
				comp = strComp[1];
				break;
			}
		}
		
		return comp;
	}
	
	@Override
	public IBinder onBind(Intent intent)
	{
		return null;
	}
	
	
	private void uninstallApp(Context context, String packageName)
	{
		// remove the package and wait for the delete observer to signal completion
		PackageManager mPackageManager = context.getPackageManager();
		synchronized (mPackageManagerSignal) {
			mDeleteDone = false;
		}
		mPackageManager.deletePackage(packageName, mAppDeleteObserver, 0); 
		
		synchronized (mPackageManagerSignal) {
			try {
				while (!mDeleteDone) {
					mPackageManagerSignal.wait();
				}
			} catch (InterruptedException ioe) { }
			if (!mDeleteSucceeded) {
				return;
			}
		}	
		context.getContentResolver().delete(ContentProvider.URI_INSTALLER_FAVORITES, 
				"intent LIKE ?", new String[] { "%" + packageName + "%" });
	}
}
