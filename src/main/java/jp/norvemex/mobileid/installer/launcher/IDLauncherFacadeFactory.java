package jp.norvemex.mobileid.installer.launcher;

import android.net.Uri;

import java.util.List;

import jp.norvemex.mobileid.a.a;
import jp.norvemex.mobileid.installer.launcher.model.Desktop;
import jp.norvemex.mobileid.installer.launcher.model.DesktopItem;
import jp.norvemex.mobileid.installer.launcher.model.LauncherFacadeException;
import jp.norvemex.mobileid.installer.launcher.model.LauncherInfo;

public class IDLauncherFacadeFactory {

	private static final String OEM_LAUNCHER_FACADE_IMPL = "com.evdaro.internal.id.LauncherFacade";
	private static final String EXTENSION_IMPL = "jp.norvemex.mobileid.installer.launcher.IDLauncherFacadeExtensionImpl";
	private static a log = a.a(IDLauncherFacadeFactory.class);
	static IDLauncherFacade facade = null;

	/**
	 * The implementation is chosen on the first call and cached for all later calls: the OEM-backed
	 * one when the OEM facade class is present, else one whose every call fails with a
	 * LauncherFacadeException, which the callers handle.
	 */
	public static IDLauncherFacade getFacadeInstance() {
		if(null == facade) {
			try {
				IDLauncherFacadeFactory.class.getClassLoader().loadClass(OEM_LAUNCHER_FACADE_IMPL);
				facade = (IDLauncherFacade) Class.forName(EXTENSION_IMPL).newInstance();
				log.c("getFacadeInstance(): Using the OEM ID Extensions implementation");
			}
			catch(Exception e) {
				log.d("getFacadeInstance(): OEM Facade implementation [" + OEM_LAUNCHER_FACADE_IMPL + "] NOT found: " + e);
				facade = new NoLauncherFacade();
			}
		}
		return facade;
	}

	private static class NoLauncherFacade implements IDLauncherFacade {
		private static LauncherFacadeException none() {
			return new LauncherFacadeException("no launcher facade on this device");
		}

		public List<Uri> setNewDesktop(Desktop desktop) throws LauncherFacadeException { throw none(); }
		public List<Uri> restoreDesktop(Desktop fromDesktop) throws LauncherFacadeException { throw none(); }
		public void deleteWidgetsFromHostByID(int[] widgetIDs) throws LauncherFacadeException { throw none(); }
		public Uri addDesktopItemNoNotify(DesktopItem item) throws LauncherFacadeException { throw none(); }
		public void deleteDesktopItemsByIDNoNotify(long[] ids) throws LauncherFacadeException { throw none(); }
		public Desktop getDesktop() throws LauncherFacadeException { throw none(); }
		public void notifyFavoritesChanges() throws LauncherFacadeException { throw none(); }
		public LauncherInfo getLauncherInfo() throws LauncherFacadeException { throw none(); }
	}
}
