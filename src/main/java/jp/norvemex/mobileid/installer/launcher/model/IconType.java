/*
 * Two icon kinds, each carrying an int code read through getType.
 */
package jp.norvemex.mobileid.installer.launcher.model;

public enum IconType {
	RESOURCE(0),
	BITMAP(1);
	
	private int type;
	
	public int getType() {
		return this.type;
	}
	
	IconType(int type) {
		
		this.type = type;
	}
}
