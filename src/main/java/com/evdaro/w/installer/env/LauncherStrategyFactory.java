package com.evdaro.w.installer.env;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

import com.evdaro.id.logger.Logger;

import java.util.List;

/**
 * <p>A Factory class responsible for create various {@link LauncherStrategy} instances.
 * {@link LauncherStrategyFactory#getLauncherStrategy(Context)} creates instances based
 * on the execution environment, {@link LauncherStrategyFactory#getLauncherStrategy(ComponentName)}
 * creates one for a given component.
 * </p>
 *
 */
public class LauncherStrategyFactory
{
	private static Logger log = Logger.getLogger(LauncherStrategyFactory.class);

	/**
	 * Returns the strategy for the first recognised home launcher.
	 * @param ctx
	 * @return the strategy, or null if no known launcher is installed
	 */
    public static LauncherStrategy getLauncherStrategy(Context ctx) 
    {
    	// Stays null when no recognised launcher is found; callers must handle null.
    	LauncherStrategy result = null;

        PackageManager pm = ctx.getPackageManager();
        Intent launcherIntent = new Intent("android.intent.action.MAIN");
        launcherIntent.addCategory("android.intent.category.HOME");

        // Matches are tried in the order this query returns. The first recognised package wins, so
        // a device with several home apps gets whichever is listed first.
        List<ResolveInfo> riList = pm.queryIntentActivities(launcherIntent , 0);
        for(ResolveInfo ri : riList) 
        {
	        String packageName = ri.activityInfo.packageName; 
	        String className = ri.activityInfo.name;
			log.d("HOME: po: " + ri.preferredOrder + " cmp: "
							+ packageName + "/" + className);
    		
        	// Only the package name is compared; the activity class is ignored.
        	if ("com.sec.android.app.twlauncher".equals(ri.activityInfo.packageName)) {
        		log.d("Found Touchwiz Launcher");
	            result = new TouchwizLauncher();
	            break;
	        } else if ("com.htc.launcher".equals(ri.activityInfo.packageName)) {
	        	log.d("Found HTC Sense Launcher");
	            result = new HtcSenseLauncher();
	            break;
	        } else if ("com.sec.android.app.launcher".equals(ri.activityInfo.packageName)) {
	        	log.d("Found SecLauncher");
	        	result = new SecLauncher();
	        	break;
	        }  else if ("com.motorola.homescreen".equals(ri.activityInfo.packageName)) {
	        	log.d("Found MotorolaLauncher");
	        	result = new MotorolaLauncher();
	        	break;
	        } else if ("com.lge.launcher2".equals(ri.activityInfo.packageName)) {
        		log.d("Found LGLauncher");
        		result = new LGLauncher();
	        	break;
        	} else if ("com.android.launcher".equals(ri.activityInfo.packageName)) {
        		//only default android keeps this unknown
        		log.d("Found Android Launcher");
        	}
        }

        // Also reached when only the stock Android launcher is present, because that branch is
        // logged but sets no strategy.
        if ( result == null) {
        	log.i("Could not find a Launcher Strategy");
        }
        
		return result;
    }

    
	/**
	 * Creates a barebones LauncherStrategy.
	 * @param cn a {@link ComponentName} object to construct with
	 * @return A new {@link LauncherStrategy} instance
	 */
	public static LauncherStrategy getLauncherStrategy(ComponentName cn) {
		// AndroidLauncher supplies only its icon here; its component is replaced by cn.
		BaseLauncherStrategy result = new AndroidLauncher();
		result.cn = cn;
		return result;
	}
    
}
