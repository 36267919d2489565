/*
 * Launcher strategy for the stock launcher package, choosing the launcher2 activity class from
 * Froyo onward and the older class below it.
 */
package com.evdaro.w.installer.env;

import android.content.ComponentName;
import android.os.Build;

import com.evdaro.w.installer.R;

public class AndroidLauncher extends BaseLauncherStrategy {
	public static final String PACKAGE = "com.android.launcher";
	AndroidLauncher() {	
		cn = new ComponentName(PACKAGE, 
				Build.VERSION.SDK_INT < Build.VERSION_CODES.FROYO ? "com.android.launcher.Launcher" : "com.android.launcher2.Launcher");   
		
		icon = R.drawable.my_home;
	}
}
