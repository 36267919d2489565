/*
 * Checked exception for launcher desktop operations; each constructor passes its message and cause
 * straight to Exception.
 */
package jp.norvemex.mobileid.installer.launcher.model;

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
