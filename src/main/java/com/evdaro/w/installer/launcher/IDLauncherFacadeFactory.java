/*
 * Picks one IDLauncherFacade and caches it. If the internal LauncherFacade class loads, it uses
 * the extension implementation that wraps it; otherwise it uses the fallback implementation.
 */
package com.evdaro.w.installer.launcher;

import com.evdaro.id.logger.Logger;

public class IDLauncherFacadeFactory {

	private static final String OEM_LAUNCHER_FACADE_IMPL = "com.evdaro.internal.id.LauncherFacade";
	private static Logger log = Logger.getLogger(IDLauncherFacadeFactory.class);
	/**
	 * Set on the first getFacadeInstance call and reused afterwards; package-visible.
	 */
	static IDLauncherFacade facade = null;


	public static IDLauncherFacade getFacadeInstance() {
		if(null == facade) {
			try {
				// Only checks that the class can be loaded, without creating an instance of it.
				IDLauncherFacadeFactory.class.getClassLoader().loadClass(OEM_LAUNCHER_FACADE_IMPL);
				facade = new IDLauncherFacadeExtensionImpl();
				log.i("getFacadeInstance(): Using the OEM ID Extensions implementation");
			}
			catch(ClassNotFoundException e) {
				log.w("Using the Sprint AOSP implementation; OEM Facade implementation [" + OEM_LAUNCHER_FACADE_IMPL + "] NOT found.");
				log.w("getFacadeInstance(): " + e.toString());
				facade = new IDLauncherFacadeSprintImpl();
			}
		}
		return facade;
	}
}
