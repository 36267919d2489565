/*
 * Handles one maintenance action per intent on the IntentService worker thread. onHandleIntent
 * matches the intent's action against the ACTION_* constants and calls one private handler; a null
 * intent or an unknown action does nothing. The handlers copy the app's private data directory to
 * external storage, open the home activity, replay a setup-completion broadcast, switch ID on or
 * off through Util, reset or mark the default pack, or reload ConfigItems. The handlers share no
 * state besides the logger, so they do not depend on the order of calls.
 */
package jp.norvemex.mobileid.installer.service;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;

import jp.norvemex.mobileid.a.Logger;
import jp.norvemex.mobileid.installer.MobileIdHomeActivity;
import jp.norvemex.mobileid.installer.interfaces.DataServerFactory;
import jp.norvemex.mobileid.installer.receiver.MiscReceiver;
import jp.norvemex.mobileid.installer.util.ConfigItems;
import jp.norvemex.mobileid.installer.util.Preferences;
import jp.norvemex.mobileid.installer.util.Util;

public class TestService extends IntentService
{
    private final Logger log = Logger.getLogger(TestService.class);
    
	/**
	 * Each action string equals its constant's name, and a sender must set exactly that string as
	 * the intent action.
	 */
	public static final String ACTION_DUMP_DATA = "ACTION_DUMP_DATA";
	public static final String ACTION_LAUNCH_ID = "ACTION_LAUNCH_ID";
	public static final String ACTION_HTC_INTENT = "ACTION_HTC_INTENT";
	public static final String ACTION_ENABLE_ID = "ACTION_ENABLE_ID";
	public static final String ACTION_DISABLE_ID = "ACTION_DISABLE_ID";
	public static final String ACTION_DEFAULT_PACK = "ACTION_DEFAULT_PACK";
	public static final String ACTION_SET_DEFAULT_PACK_INSTALLED = "ACTION_SET_DEFAULT_PACK_INSTALLED";
	
	public static final String ACTION_REFRESH_CONFIG_ITEMS = "ACTION_REFRESH_CONFIG_ITEMS";
	public static final String ACTION_REFRESH_CONFIG_LOCALOVERRIDE_ITEMS = "ACTION_REFRESH_CONFIG_LOCALOVERRIDE_ITEMS";
	
	/**
	 * The platform needs this no-argument constructor to create the service; the name labels the
	 * worker thread.
	 */
	public TestService()
	{
		super("TestService");
	}

    public TestService(String name)
    {
        super(name);
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        log.i("onHandleIntent(): ");

        if (intent != null)
        {
            String action = intent.getAction();
            
            log.i("onHandleIntent(): " + action);
            
            // Calling equals on the constant means a null action matches no branch and does not
            // throw.
            if (ACTION_DUMP_DATA.equals(action))
            {
            	dumpDataToDisk();
            }
			else if (ACTION_LAUNCH_ID.equals(action))
            {
            	launchIdClient();
            }
			else if (ACTION_HTC_INTENT.equals(action))
            {
            	fakeCompleteIntent();
            }
			else if (ACTION_ENABLE_ID.equals(action))
            {
            	enableId();
            }
			else if (ACTION_DISABLE_ID.equals(action))
            {
            	disableId();
            }
			else if (ACTION_DEFAULT_PACK.equals(action))
            {
            	redownloadDefaultPack();
            }
			else if (ACTION_SET_DEFAULT_PACK_INSTALLED.equals(action))
            {
            	setDefaultPackInstalled();
            }
			else if (ACTION_REFRESH_CONFIG_ITEMS.equals(action))
            {
            	refreshConfigItems();
            }
			else if (ACTION_REFRESH_CONFIG_LOCALOVERRIDE_ITEMS.equals(action))
            {
            	refreshLocalOverride();
            }
        }
    }

	private void dumpDataToDisk()
	{
		log.i("dumpDataToDisk(): ");
		
        try {
            File sd = Environment.getExternalStorageDirectory();
            File data = Environment.getDataDirectory();

            // The copy runs only when external storage is writable; otherwise only a warning is
            // logged.
            if (sd.canWrite()) {
            	
            	final String packageName = Util.getApplication().getPackageName();
            	
                // java.io.File collapses the doubled slashes, so this resolves to the data
                // directory plus "/data/<package>", the app's private data folder.
                File currentDB = new File(data, "//data//" + packageName);
                File backupDB = new File(sd, packageName);

                copyDirectory(currentDB, backupDB);
            } else {
            	log.w("dumpDataToDisk(): Unable to write to SD card.");
            }
        } catch (Exception e) {
        	log.i("dumpDataToDisk(): ", e);
        }
    }

	/**
	 * Mirrors sourceLocation into targetLocation recursively, creating directories and copying
	 * files through channels. If a target directory cannot be created, it throws an IOException
	 * that ends the walk. A failed file copy is only logged, so its siblings are still copied.
	 */
	private void copyDirectory(File sourceLocation, File targetLocation)
	throws IOException
	{
		if (sourceLocation.isDirectory())
		{
		    if (!targetLocation.exists()) {
		        if (!targetLocation.mkdirs()) {
		            throw new IOException("Cannot create directory " + 
		                    targetLocation.getAbsolutePath());
		        }
		    }
		
		    String[] children = sourceLocation.list();
		    for (int i = 0; i < children.length; i++) {
		        copyDirectory(new File(sourceLocation, children[i]),
		                new File(targetLocation, children[i]));
		    }
		}
		else
		{
			// make sure the parent directory of the target file exists
		    File directory = targetLocation.getParentFile();
		    // The exists() check runs first, so mkdirs() returning false for a directory that
		    // already exists does not count as an error.
		    if ((directory != null) && !directory.exists() && !directory.mkdirs()) {
		        throw new IOException("Cannot create directory " + 
		                directory.getAbsolutePath());
		    }
		
			FileChannel source = null;
			FileChannel destination = null;
			FileInputStream sIn = null;
			FileOutputStream sOut = null;
			try {
			    sIn = new FileInputStream(sourceLocation);
				source = sIn.getChannel();
				sOut = new FileOutputStream(targetLocation);
			    destination = sOut.getChannel();
			    // FileOutputStream truncates an existing target, and transferFrom writes
			    // source.size() bytes from position 0, so the copy replaces the old file.
			    destination.transferFrom(source, 0, source.size());
			} catch (Exception e) {
				log.i("copyDirectory(): ", e);
			}
			finally
			{
				// Each close has its own try block, so an error on one close does not keep the
				// others from running.
				if (source != null)
				{
					try {
						source.close();
					} catch (Exception e) { }
				}									
				if (sIn != null)
				{
					try {
						sIn.close();
					} catch (Exception e) { }
				}									
				if (destination != null)
				{
					try {
						destination.close();
					} catch (Exception e) { }
				}									
				if (sOut != null)
				{
					try {
						sOut.close();
					} catch (Exception e) { }
				}									
			}
		}
	}

	private void launchIdClient()
	{
		log.d("launchIdClient(): ");
		
		Intent i = new Intent(getApplicationContext(), MobileIdHomeActivity.class);
		// A service context needs NEW_TASK to start an activity; CLEAR_TOP removes any activities
		// above an existing home activity instead of stacking a new one.
		i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
    	startActivity(i);
	}

	private void fakeCompleteIntent()
	{
		Context context = this;
		
		// At most one completion path runs, and the first check takes priority; a device that
		// matches neither check gets nothing.
		if (Util.isHtcDevice())
		{
			MiscReceiver.processHtcLoadingComplete(context, "com.htc.launcher.intent.LOADING_COMPLETE");
		}
		else if (Util.deviceImplementsAndr262())
		{
			MiscReceiver.processActionSetupComplete(context, "com.evdaro.android.ACTION_SETUP_COMPLETED");
		}
	}

	private void enableId()
	{
		log.d("enableId(): ");
		
		Util.enableId();
	}
		
	private void disableId()
	{
		log.d("disableId(): ");
		
		Util.disableId();
	}

	private void redownloadDefaultPack()
	{
		log.d("redownloadDefaultPack(): ");
		
		// The installed flag is cleared first so the default pack is treated as missing, then the
		// data server is asked to install it again.
		Preferences.setDefaultPackInstalled(false);
		DataServerFactory.getInstance(this).installDefaultPack(this, false);
	}

	private void setDefaultPackInstalled()
	{
		log.d("setDefaultPackInstalled(): ");
		
		// Only the preference changes; nothing is downloaded or installed.
		Preferences.setDefaultPackInstalled(true);
	}
	
	private void refreshConfigItems()
	{
		log.d("refreshConfigItems(): ");
		
		ConfigItems.refresh();
		// The reloaded values are logged so the refresh can be checked.
		log.d("refreshConfigItems(): " + ConfigItems.instance().toStringLite());
	}

	private void refreshLocalOverride()
	{
		log.d("refreshLocalOverride(): ");
		
		ConfigItems.refreshLocalOverride();
		// The local-override reload gets the same log line, so the resulting values can be
		// compared.
		log.d("refreshLocalOverride(): " + ConfigItems.instance().toStringLite());
	}
}
