package jp.norvemex.mobileid.installer.launcher;

import jp.norvemex.mobileid.a.a;

public class IDLauncherFacadeFactory {

	private static final String OEM_LAUNCHER_FACADE_IMPL = "com.evdaro.internal.id.LauncherFacade";
	private static final String EXTENSION_IMPL = "jp.norvemex.mobileid.installer.launcher.IDLauncherFacadeExtensionImpl";
	private static a log = a.a(IDLauncherFacadeFactory.class);
	static IDLauncherFacade facade = null;

	/**
	 * The OEM-backed implementation is the only one this version has; it is created on the first
	 * call when the OEM facade class is present and cached for all later calls, else null.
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
			}
		}
		return facade;
	}
}
