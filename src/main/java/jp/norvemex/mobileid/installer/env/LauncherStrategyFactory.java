package jp.norvemex.mobileid.installer.env;

import android.content.ComponentName;

/**
 * <p>A Factory class responsible for create {@link LauncherStrategy} instances:
 * {@link LauncherStrategyFactory#getLauncherStrategy(ComponentName)} creates one for a given component.
 * </p>
 */
public class LauncherStrategyFactory
{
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
