/*
 * Launcher strategy whose component targets the Launcher activity of the PACKAGE launcher, with a
 * matching switcher icon.
 */
package com.evdaro.w.installer.env;

import android.content.ComponentName;

import com.evdaro.w.installer.R;

public class HtcSenseLauncher extends BaseLauncherStrategy {
	public static final String PACKAGE = "com.htc.launcher";
	HtcSenseLauncher() {
		cn = new ComponentName(PACKAGE , "com.htc.launcher.Launcher");
		icon = R.drawable.htc_switcher_icon;
	}
}
