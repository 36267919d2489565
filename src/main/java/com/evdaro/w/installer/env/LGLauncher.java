/*
 * Launcher strategy pointing at the launcher2 Launcher activity of the PACKAGE launcher, with its
 * own switcher icon.
 */
package com.evdaro.w.installer.env;

import android.content.ComponentName;

import com.evdaro.w.installer.R;

public class LGLauncher extends BaseLauncherStrategy {
	public static final String PACKAGE = "com.lge.launcher2";

	LGLauncher() {
		cn = new ComponentName("com.lge.launcher2",	"com.lge.launcher2.Launcher");
		icon = R.drawable.lg_switcher_icon;
	}
}
