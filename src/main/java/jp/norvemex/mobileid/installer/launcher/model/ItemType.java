/*
 * Desktop item kinds, each with a fixed int code returned by getType; the codes are not
 * contiguous.
 */
package jp.norvemex.mobileid.installer.launcher.model;

public enum ItemType {
	APPLICATION(0),
	SHORTCUT(1),
	FOLDER(2),
	APPWIDGET(4),
	RESTRICTED(8), 
    WIDGET_CLOCK(1000),
	WIDGET_SEARCH(1001),
	WIDGET_PHOTO_FRAME(1002);
	
	private int type;
	
	public int getType() {
		return this.type;			
	}
	
	private ItemType(int type) {
		this.type = type;
	}
}
