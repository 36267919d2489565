package com.evdaro.internal.id;

import android.content.Context;
import android.net.Uri;

import com.evdaro.internal.id.model.Desktop;
import com.evdaro.internal.id.model.DesktopItem;
import com.evdaro.internal.id.model.LauncherInfo;

import java.util.List;

/**
 * Getters return null, or 0 for getActiveHomeScreens; void methods do nothing, and the Context is
 * not kept.
 */
public class LauncherFacade {
	public static final int API_VERSION = 2;

	public LauncherFacade(Context context) {
	}

	public LauncherInfo getLauncherInfo() {
		return null;
	}

	public Desktop getDesktop() {
		return null;
	}

	public int getActiveHomeScreens() {
		return 0;
	}

	public List<Uri> restoreDesktop(Desktop desktop) {
		return null;
	}

	public Uri addDesktopItemNoNotify(DesktopItem desktopItem) {
		return null;
	}

	public void deleteDesktopItemsByIDNoNotify(long[] desktopItemID) {
	}

	public void deleteWidgetsFromHostByID(int[] folderID) {
	}

	public void notifyFavoritesChanges() {
	}

	public List<Uri> setNewDesktop(Desktop desktop) {
		return null;
	}

}
