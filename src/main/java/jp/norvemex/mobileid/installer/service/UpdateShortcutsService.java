/*
 * Reacts to two kinds of start intents. A package-added intent whose "packageName" extra names an
 * installed package uninstalls that package's ".vpl" stub. Any other intent that carries a
 * shortcut intent waits two seconds and then scans the launcher's desktop items for the shortcut's
 * package, sorting matches into a full-app item and a stub item by their component. It then
 * deletes those items, uninstalls the stub, re-adds one item in the stub's position and rewrites
 * matching installer favorites rows. Uninstalls block the calling thread until DeleteObserver
 * reports back through mPackageManagerSignal and its two flags.
 */
package jp.norvemex.mobileid.installer.service;

import android.app.Service;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.IPackageDeleteObserver;
import android.content.pm.PackageManager;
import android.os.IBinder;

import java.util.ArrayList;
import java.util.List;

import jp.norvemex.mobileid.a.Logger;
import jp.norvemex.mobileid.installer.ContentProvider;
import jp.norvemex.mobileid.installer.launcher.IDLauncherFacade;
import jp.norvemex.mobileid.installer.launcher.IDLauncherFacadeFactory;
import jp.norvemex.mobileid.installer.launcher.model.DesktopItem;
import jp.norvemex.mobileid.installer.launcher.model.ItemType;
import jp.norvemex.mobileid.installer.launcher.model.LauncherFacadeException;
import jp.norvemex.mobileid.installer.util.InstallerUtil;

public class UpdateShortcutsService extends Service {
	Logger log = Logger.getLogger(UpdateShortcutsService.class);
	
	final String logPrefix = "onStartCommand(): ";
	/**
	 * This monitor guards mDeleteDone and mDeleteSucceeded, which the observer callback writes and
	 * uninstallApp waits on.
	 */
	final Object mPackageManagerSignal = new Object();
	/**
	 * One shared observer instance receives the result of every uninstall this service requests.
	 */
	final IPackageDeleteObserver mAppDeleteObserver = new DeleteObserver();
	boolean mDeleteDone = false;
	boolean mDeleteSucceeded = false;
	
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) 
    {
        if (   "android.intent.action.PACKAGE_ADDED".equals(intent.getAction()))
        {
			String appName = intent.getStringExtra("packageName");
			if (isPackageInstalled(appName))
			{
	    		// The stub's package name is the full package name plus ".vpl", e.g.
	    		// "com.example.app" becomes "com.example.app.vpl".
	    		appName = appName + ".vpl";
	    		
	        	uninstallApp(this, appName);
			}
        }
        else
        {
        
	        Intent new_intent = intent.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
	
	        if (new_intent != null) 
	        {
				String shortcutName = new_intent.getStringExtra(Intent.EXTRA_SHORTCUT_NAME);
				log.d("Found shortcut intent; name = " + shortcutName);
				
				// A shortcut intent without an action gets ACTION_VIEW, so its URI form carries an
				// action.
				if (new_intent.getAction() == null)
					new_intent.setAction(Intent.ACTION_VIEW);
				
				String newIntentStr = null;
				
				if (new_intent != null)
				{
					// toUri(0) produces the "#Intent;key=value;...;end" form, whose parts
					// getIntentKeyValue splits apart.
					newIntentStr = new_intent.toUri(0);
				}
				
				log.d(logPrefix + "Shortcut URI: " + newIntentStr);
				
				String newPackage = getIntentKeyValue(newIntentStr, "package");
				
				log.d(logPrefix + "Shortcut PKG: " + newPackage);
				
				// Without a package there is nothing to match on the desktop, so the request ends
				// here.
				if (newPackage == null)
				{
					stopSelf(startId);
					return android.app.Service.START_NOT_STICKY;
				}
		
				// wait two seconds before reading the desktop items
				Object obj = new Object();
				
				try
				{
					synchronized (obj)
					{
						// A timed wait on a private object acts as a sleep; an interrupt only
						// prints a stack trace and processing continues.
						obj.wait(2000);
					}
				}
				catch (InterruptedException e)
				{
					e.printStackTrace();
				}
		
				int numberOfReplacements = 0;
				
				DesktopItem oldCV = null;
				DesktopItem newCV = null;
		        
				try
				{
					IDLauncherFacade launcher = IDLauncherFacadeFactory.getFacadeInstance();
		
				    List<DesktopItem> shortcuts = launcher.getDesktop().getDesktopItems();
				    
				    if (shortcuts != null)
				    {
					    for (DesktopItem cv : shortcuts)
					    {
					        if (cv.getIntent() != null)
					        {
					        	// This is a substring match, so the stub's intent also matches
					        	// because the stub's package name begins with the full package
					        	// name.
					        	if (cv.getIntent().contains(newPackage))
					        	{
					        		numberOfReplacements++;
					        		log.d(logPrefix + "Shortcut intent = " + cv.getIntent());
					        		
					        		String intentComp = getIntentKeyValue(cv.getIntent(), "component");
					        		
					        		log.d(logPrefix + "comp returned = " + intentComp);
					        		
					        		if (intentComp != null)
					        		{
					        			//Check if the shortcut is to full app or stub app
				        				if (intentComp.startsWith(newPackage) && !intentComp.contains(".vpl/"))
				        				{
						        			log.d("Found the full app");
						        			log.d("Values: " + cv.toStringLite());
						        			newCV = cv;
				        				}
				        				else
				        				{
						        			log.d("Found the stub app");
						        			log.d("Values: " + cv.toStringLite());
						        			oldCV = cv;
				        				}
					        		}
					        		else
					        		{
						        		log.w(logPrefix + "Unable to parse component from intent, should not happen;skipping..." +
						        				"intent = " + cv.getIntent());
					        		}
								}
					        }
					    }
				    }
					
					// Only one or two matches change the desktop; zero or three or more matches
					// leave it alone, but the favorites are still updated below.
					if (numberOfReplacements == 1 || numberOfReplacements == 2)
					{
						// A lone full-app match with no stub item leaves the desktop unchanged.
						if (oldCV != null)
						{
							log.d("Updating the current home screen");
							//Update HS DB
							List<Long> oldIds = new ArrayList<Long>();
							oldIds.add(oldCV.getId());
		
							// When both items exist, the full-app item takes the stub's cell and
							// screen priority, and both originals are deleted before it is
							// re-added.
							if (newCV != null)
							{
								oldIds.add(newCV.getId());
								
								newCV.setCellX(oldCV.getCellX());
								newCV.setCellY(oldCV.getCellY());
								newCV.setScreenPriority(oldCV.getScreenPriority());
							}
							else
							{
								// When only the stub exists, it is reused as an application item
								// that points at the new shortcut intent. It keeps its position,
								// keeps its old title when shortcutName is null, and has its icon
								// fields cleared.
								newCV = oldCV;
								newCV.setIntent(newIntentStr);
								newCV.setTitle(shortcutName != null ? shortcutName : newCV.getTitle());
								newCV.setItemType(ItemType.APPLICATION);
								newCV.setIconPackage(null);
								newCV.setIconResource(null);
							}
							
							long[] ids = new long[oldIds.size()];
							
							int i = 0;
							
							for (Long id : oldIds)
							{
								ids[i++] = id.longValue();
							}
							
							// Items are deleted and added without notification; the launcher gets
							// one notification after the add.
							launcher.deleteDesktopItemsByIDNoNotify(ids);
				
							//Uninstall the stub app
							uninstallApp(this, newPackage + ".vpl");
					        
							log.d("newCV Values: " + newCV.toString());
							
							log.d(logPrefix + "LauncherFacade.addDesktopItemNoNotify()");
							launcher.addDesktopItemNoNotify(newCV);
							
							log.d(logPrefix + "LauncherFacade.notifyFavoritesChanges()");
							launcher.notifyFavoritesChanges();
						}
					}
					
					//Update ID's Favorites table
					if (newCV != null)
					{
						// Favorites take the chosen desktop item's intent and title when there is
						// one, and the raw shortcut values otherwise.
						updateIDFavorites(newCV.getIntent(), newCV.getTitle(), newPackage);
					}
					else
					{
						updateIDFavorites(newIntentStr, shortcutName, newPackage);
					}
				}
				catch (LauncherFacadeException e)
				{
					log.w("encountered a problem updating shortcut", e);
				}
				
	            stopSelf(startId);
	        } 
	        else 
	        {
	            stopSelf(startId);
	        }
        }
        
        return android.app.Service.START_NOT_STICKY;   
    }
    
    /**
     * Rewrites favorites rows whose intent mentions newPackage but contains no "component=" +
     * newPackage. That pattern also excludes stub components, since
     * "component=com.example.app.vpl" contains "component=com.example.app", so mostly package-only
     * intents are updated. A null intent updates nothing, and the title is written only when one
     * is given.
     */
    private void updateIDFavorites(String intent, String shortcutName, String newPackage)
    {
        //Update ID's Favorites table
		if (intent != null)
		{
			log.d("Updating ID favs: " + shortcutName);
			log.d("----------------: " + intent);
			
			ContentResolver resolver = getContentResolver();
			ContentValues vals = new ContentValues();
			vals.put("intent", intent);
	
			if (shortcutName != null)
			vals.put("title", shortcutName);
			
			vals.put("itemType", 0);
	
			vals.putNull("iconPackage");
			vals.putNull("iconResource");
	
			String selection = "intent LIKE ?" +
						" AND " +
						"intent NOT LIKE ?";
			String[] selectionArgs = { "%" + newPackage + "%", "%component=" + newPackage + "%" };
			
			int numRowsUpdated = resolver.update(ContentProvider.URI_INSTALLER_FAVORITES, vals, selection, selectionArgs);
			
			log.d("Updated records: " + numRowsUpdated);
		}
    }
    
	/**
	 * Returns the text between the first and second "=" of the first ";"-separated part that
	 * starts with key, or null if no part starts with it. For example,
	 * "#Intent;action=android.intent.action.VIEW;package=com.example.app;end" with key "package"
	 * gives "com.example.app".
	 */
	private String getIntentKeyValue(String intent, String key)
	{
		String result = null;
		
		String[] values = intent.split(";");
		
		for (String value : values)
		{
			if (value.startsWith(key))
			{
				result = value.split("=")[1];
				break;
			}
		}
		
		return result;
	}
	
    @Override
    public IBinder onBind(Intent intent) {
        // The service only supports being started, so binding returns no binder.
        return null;
    }

    private boolean isPackageInstalled(String packageName) {
        // A null name counts as not installed; otherwise the package counts as installed when
        // getPackageInfo does not throw NameNotFoundException.
        if (packageName == null) {
            return false;
        }
        try {
            getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    private void uninstallApp(Context context, String packageName) {
        PackageManager pm = context.getPackageManager();

        // The flags are reset under the lock before the delete request, so a result left from an
        // earlier uninstall cannot be read as this one's.
        synchronized (mPackageManagerSignal) {
            mDeleteDone = false;
            mDeleteSucceeded = false;
        }

        InstallerUtil.deletePackage(pm, packageName, mAppDeleteObserver);

        // wait until the delete observer reports the result
        synchronized (mPackageManagerSignal) {
            try {
                // The loop re-checks after spurious wakeups. If an interrupt ends the wait before
                // the observer reports, mDeleteSucceeded is still false and the method returns.
                while (!mDeleteDone) {
                    mPackageManagerSignal.wait();
                }
            } catch (InterruptedException e) {
            }
            if (!mDeleteSucceeded) {
                return;
            }
        }
        
        ContentResolver resolver = context.getContentResolver();
        
        // After a successful uninstall, every favorites row whose intent mentions the package name
        // anywhere is removed.
        String selection = "intent LIKE ?";
        String[] selectionArgs = { "%" + packageName + "%" };

        resolver.delete(ContentProvider.URI_INSTALLER_FAVORITES, selection, selectionArgs);
    }

    public class DeleteObserver extends IPackageDeleteObserver.Stub {
        @Override
        public void packageDeleted(String packageName, int returnCode) {
            if (returnCode != InstallerUtil.PackageManagerValues.DELETE_SUCCEEDED) {
            	log.w("Delete failed for an app");
            }
             
            synchronized (mPackageManagerSignal) {
                // Both flags are set and all waiters are woken under the same lock, so the waiting
                // thread sees the result together with mDeleteDone.
                mDeleteSucceeded = (returnCode == 1);
                mDeleteDone = true;
                mPackageManagerSignal.notifyAll();
            }
        }
    }


}
