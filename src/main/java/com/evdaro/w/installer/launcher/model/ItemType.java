/*
 * Desktop item kinds with fixed integer codes; the codes skip 3 and jump to 1000.
 */
package com.evdaro.w.installer.launcher.model;

public enum ItemType {
	APPLICATION (0),
	SHORTCUT (1),
	FOLDER (2),
	APPWIDGET (4),
	WIDGET_CLOCK (1000),
	WIDGET_SEARCH (1001),
	WIDGET_PHOTO_FRAME (1002);
	
	private int type;
	public int getType() {	return type; }
	
	ItemType(int type) {
		this.type = type;
	}
}
