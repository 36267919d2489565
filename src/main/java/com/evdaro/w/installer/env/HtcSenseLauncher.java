package com.evdaro.w.installer.env;

import android.content.ComponentName;

import com.evdaro.w.installer.R;

public class HtcSenseLauncher extends BaseLauncherStrategy {
	public static final String PACKAGE = "com.htc.launcher";
	HtcSenseLauncher() {
		// The class name is passed unqualified, exactly as given.
		cn = new ComponentName(PACKAGE , "Launcher");
		icon = R.drawable.htc_switcher_icon;
	}
}
