/*
 * Launcher strategy for the homescreen package in PACKAGE, targeting its Launcher activity and
 * supplying a matching switcher icon.
 */
package com.evdaro.w.installer.env;

import android.content.ComponentName;

import com.evdaro.w.installer.R;

public class MotorolaLauncher extends BaseLauncherStrategy {
	public static final String PACKAGE = "com.motorola.homescreen";

	MotorolaLauncher() {
		cn = new ComponentName("com.motorola.homescreen", "com.motorola.homescreen.Launcher");
		icon = R.drawable.moto_switcher_icon;
	}
}
