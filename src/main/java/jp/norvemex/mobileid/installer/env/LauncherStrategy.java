package jp.norvemex.mobileid.installer.env;

import android.content.ComponentName;

/**
 * <p>Interface used with LauncherStrategyFactory,
 * used to store various data as to how to handle exiting from the
 * W Installer application to the home launcher applications.
 * </p>
 */
public interface LauncherStrategy {
	/**
	 * The {@link ComponentName} containing information relative to
	 * switching to the targeted launcher application.
	 * @return {@link ComponentName}
	 */
	ComponentName getComponentName();
	/**
	 * Returns the resource of the icon which should
	 * be displayed for a application which may switch
	 * to the launcher application. 
	 * @return int
	 */
	int getIconResource();
}
