/*
 * Describes the stock Android launcher: the constructor builds a ComponentName whose activity
 * class depends on the platform version, and sets the home-screen icon.
 */
package jp.norvemex.mobileid.installer.env;

import android.content.ComponentName;
import android.os.Build;

import jp.norvemex.mobileid.installer.R;

public class AndroidLauncher extends BaseLauncherStrategy
{
    public static final String PACKAGE = "com.android.launcher";

    AndroidLauncher()
    {
        // Below API level 8 the activity class is com.android.launcher.Launcher; from 8 upward it
        // is launcher2.Launcher, while the package name stays the same.
        cn = new ComponentName(AndroidLauncher.PACKAGE, (Build.VERSION.SDK_INT < 8 ? "com.android.launcher.Launcher" //$NON-NLS-1$
                : "com.android.launcher2.Launcher")); //$NON-NLS-1$

        icon = R.drawable.my_home;
    }
}
