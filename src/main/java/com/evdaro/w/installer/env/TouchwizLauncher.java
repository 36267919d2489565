/*
 * Launcher strategy targeting the twlauncher Launcher activity in PACKAGE; its icon resource is
 * the same one SecLauncher uses.
 */
package com.evdaro.w.installer.env;

import android.content.ComponentName;

import com.evdaro.w.installer.R;

public class TouchwizLauncher extends BaseLauncherStrategy {
	public static final String PACKAGE = "com.sec.android.app.twlauncher";

	TouchwizLauncher() {
		cn = new ComponentName(PACKAGE, "com.sec.android.app.twlauncher.Launcher");
		icon = R.drawable.samsung_switcher_icon;
	}
}
