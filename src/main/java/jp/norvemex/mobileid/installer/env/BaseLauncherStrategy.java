package jp.norvemex.mobileid.installer.env;

import android.content.ComponentName;

/**
 * Subclasses fill cn and icon in their constructors. Until then cn is null and icon is 0.
 */
public class BaseLauncherStrategy implements LauncherStrategy {
	ComponentName cn;
	int icon;

	public BaseLauncherStrategy() {
		super();
	}

	public ComponentName getComponentName() {
		return cn;
	}

	public int getIconResource() {
		return icon;
	}
}
