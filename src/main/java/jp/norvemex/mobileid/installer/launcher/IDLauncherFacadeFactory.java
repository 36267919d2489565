package jp.norvemex.mobileid.installer.launcher;

import android.content.ComponentName;
import android.net.Uri;

import java.util.ArrayList;
import java.util.List;

import jp.norvemex.mobileid.a.Logger;
import jp.norvemex.mobileid.installer.launcher.model.Desktop;
import jp.norvemex.mobileid.installer.launcher.model.DesktopItem;
import jp.norvemex.mobileid.installer.launcher.model.LauncherFacadeException;
import jp.norvemex.mobileid.installer.launcher.model.LauncherInfo;

public class IDLauncherFacadeFactory {

	private static final String OEM_LAUNCHER_FACADE_IMPL = "com.evdaro.internal.id.LauncherFacade";
	private static final String EXTENSION_IMPL = "jp.norvemex.mobileid.installer.launcher.IDLauncherFacadeExtensionImpl";
	private static Logger log = Logger.getLogger(IDLauncherFacadeFactory.class);
	static IDLauncherFacade facade = null;

	/**
	 * The implementation is chosen on the first call and cached for all later calls: the OEM-backed
	 * one when the OEM facade class is present, else one that answers as a device with the default
	 * launcher and an empty desktop.
	 */
	public static IDLauncherFacade getFacadeInstance() {
		if(null == facade) {
			try {
				IDLauncherFacadeFactory.class.getClassLoader().loadClass(OEM_LAUNCHER_FACADE_IMPL);
				facade = (IDLauncherFacade) Class.forName(EXTENSION_IMPL).newInstance();
				log.i("getFacadeInstance(): Using the OEM ID Extensions implementation");
			}
			catch(Exception e) {
				log.w("getFacadeInstance(): OEM Facade implementation [" + OEM_LAUNCHER_FACADE_IMPL + "] NOT found: " + e);
				facade = new DefaultLauncherFacade();
			}
		}
		return facade;
	}

	/** A device with the default launcher: its desktop starts empty and keeps what is set on it. */
	private static class DefaultLauncherFacade implements IDLauncherFacade {
		private final Desktop desktop = new Desktop();
		private long nextId = 1;

		DefaultLauncherFacade() {
			try {
				desktop.setDesktopItems(new ArrayList<DesktopItem>());
			} catch (LauncherFacadeException e) {
				throw new IllegalStateException(e);
			}
		}

		public List<Uri> setNewDesktop(Desktop d) throws LauncherFacadeException { return restoreDesktop(d); }
		public List<Uri> restoreDesktop(Desktop fromDesktop) throws LauncherFacadeException {
			desktop.setDesktopItems(new ArrayList<DesktopItem>());
			List<Uri> uris = new ArrayList<Uri>();
			if (fromDesktop != null && fromDesktop.getDesktopItems() != null) {
				for (DesktopItem item : fromDesktop.getDesktopItems()) {
					uris.add(addDesktopItemNoNotify(item));
				}
			}
			return uris;
		}
		public void deleteWidgetsFromHostByID(int[] widgetIDs) {}
		public Uri addDesktopItemNoNotify(DesktopItem item) {
			item.setId(nextId++);
			desktop.getDesktopItems().add(item);
			return Uri.parse("content://com.android.launcher2.settings/favorites/" + item.getId());
		}
		public void deleteDesktopItemsByIDNoNotify(long[] ids) {
			for (long id : ids) {
				desktop.removeDesktopItem(desktop.findDesktopItemById(id));
			}
		}
		public Desktop getDesktop() { return desktop; }
		public void notifyFavoritesChanges() {}
		public LauncherInfo getLauncherInfo() {
			LauncherInfo info = new LauncherInfo();
			info.setLauncher(new ComponentName("com.android.launcher", "com.android.launcher2.Launcher"));
			info.setHomescreenColumns(LauncherInfo.DEFAULT_HOMESCREEN_COLUMNS);
			info.setHomescreenRows(LauncherInfo.DEFAULT_HOMESCREEN_ROWS);
			info.setActiveHomeScreens(LauncherInfo.DEFAULT_ACTIVE_HOMESCREENS);
			info.setMaxHomeScreens(LauncherInfo.DEFAULT_MAX_HOMESCREENS);
			info.setMaxHotSeatCells(LauncherInfo.DEFAULT_MAX_HOTSEAT_CELLS);
			return info;
		}
	}
}
