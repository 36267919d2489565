/*
 * Launcher strategy that pairs the PACKAGE package with the com.android.launcher2.Launcher class
 * name and a switcher icon.
 */
package com.evdaro.w.installer.env;

import android.content.ComponentName;

import com.evdaro.w.installer.R;

public class SecLauncher extends BaseLauncherStrategy {
	public static final String PACKAGE = "com.sec.android.app.launcher";

	SecLauncher() {
		cn = new ComponentName(PACKAGE, "com.android.launcher2.Launcher");
		icon = R.drawable.samsung_switcher_icon;
	}
}
