/*
 * Checked exception LauncherFacade uses to wrap RemoteException from provider calls; constructors
 * take a message, a cause, or both.
 */
package com.evdaro.internal.id;

public class LauncherFacadeException extends Exception {
	public LauncherFacadeException(String detailMessage, Throwable throwable) {
		super(detailMessage, throwable);
	}

	public LauncherFacadeException(String detailMessage) {
		super(detailMessage);
	}

	public LauncherFacadeException(Throwable throwable) {
		super(throwable);
	}
}
