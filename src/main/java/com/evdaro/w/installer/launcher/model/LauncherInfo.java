package com.evdaro.w.installer.launcher.model;

import android.content.ComponentName;

/**
 * Holds the information about the launcher: the launcher component and the
 * number of the rows and columns on the launcher desktop.
 */
public class LauncherInfo {

	/**
	 * Rows and columns stay 0 until they are set. No range check is made here.
	 */
	private int homescreenRows;
	private int homescreenColumns;
	/**
	 * This is null until setLauncher is called.
	 */
	private ComponentName launcher;

	/**
	 * @return the homescreenRows
	 */
	public int getHomescreenRows() {
		return homescreenRows;
	}

	/**
	 * @param homescreenRows
	 *            the homescreenRows to set
	 */
	public void setHomescreenRows(int homescreenRows) {
		this.homescreenRows = homescreenRows;
	}

	/**
	 * @return the homescreenColumns
	 */
	public int getHomescreenColumns() {
		return homescreenColumns;
	}

	/**
	 * @param homescreenColumns
	 *            the homescreenColumns to set
	 */
	public void setHomescreenColumns(int homescreenColumns) {
		this.homescreenColumns = homescreenColumns;
	}

	/**
	 * @return the launcher
	 */
	public ComponentName getLauncher() {
		return launcher;
	}

	/**
	 * @param launcher
	 *            the launcher to set
	 */
	public void setLauncher(ComponentName launcher) {
		this.launcher = launcher;
	}

}
