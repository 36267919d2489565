/*
 * Icon sources, each with a fixed integer code: resource 0, bitmap 1.
 */
package com.evdaro.w.installer.launcher.model;

public enum IconType {
	RESOURCE (0),
	BITMAP (1);
	
	private int type;
	public int getType() {	return type; }
	
	IconType(int type) {
		this.type = type;
	}
}
