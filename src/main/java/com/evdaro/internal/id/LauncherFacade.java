package com.evdaro.internal.id;

import android.content.ComponentName;
import android.content.Context;
import android.net.Uri;

import com.evdaro.internal.id.model.Desktop;
import com.evdaro.internal.id.model.DesktopItem;
import com.evdaro.internal.id.model.LauncherInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the OEM launcher library (no registry serves it): it answers as a device whose
 * launcher is the default one (com.android.launcher) with an empty desktop. Changes to the desktop
 * are accepted and dropped: the restore and set methods return an empty list of item URIs, adding
 * an item returns null (no URI), the delete and notify methods do nothing. The Context is not kept.
 */
public class LauncherFacade {
	public static final int API_VERSION = 2;

	public LauncherFacade(Context context) {
	}

	public LauncherInfo getLauncherInfo() throws LauncherFacadeException {
		return new LauncherInfo(new ComponentName("com.android.launcher", "com.android.launcher2.Launcher"));
	}

	public Desktop getDesktop() throws LauncherFacadeException {
		Desktop desktop = new Desktop();
		desktop.setDesktopItems(new ArrayList<DesktopItem>());
		return desktop;
	}

	public int getActiveHomeScreens() {
		return 0;
	}

	public List<Uri> restoreDesktop(Desktop desktop) throws LauncherFacadeException {
		return new ArrayList<Uri>();
	}

	public Uri addDesktopItemNoNotify(DesktopItem desktopItem) throws LauncherFacadeException {
		return null;
	}

	public void deleteDesktopItemsByIDNoNotify(long[] desktopItemID) throws LauncherFacadeException {
	}

	public void deleteWidgetsFromHostByID(int[] folderID) throws LauncherFacadeException {
	}

	public void notifyFavoritesChanges() throws LauncherFacadeException {
	}

	public List<Uri> setNewDesktop(Desktop desktop) throws LauncherFacadeException {
		return new ArrayList<Uri>();
	}

}
