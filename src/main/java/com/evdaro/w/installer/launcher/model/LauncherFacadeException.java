package com.evdaro.w.installer.launcher.model;

/**
 * If there is an exception during applying or sending a desktop via
 * LauncherFacade, it will be wrapped in this exception. 
 */
public class LauncherFacadeException extends Exception {

	/**
	 * This is a checked exception, so callers must catch it or declare it. The cause keeps the
	 * underlying failure.
	 */
	public LauncherFacadeException(String message, Throwable cause) {
		super(message, cause);
	}
	
	public LauncherFacadeException(String message) {
		super(message);
	}
	
	public LauncherFacadeException(Throwable cause) {
		super(cause);
	}


}
