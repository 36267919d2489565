package com.evdaro.w.installer.launcher.model;

import java.util.ArrayList;
import java.util.List;

/**
 * Represents a Folder (Desktop item). Each Folder is in essence also a Desktop item,
 * and so it contains all the properties from a Desktop item. But, in addition, it also
 * contains an additional property, a list of children. This list of children are
 * Desktop items. 
 */
public class DesktopFolder extends DesktopItem {
	
	private List<DesktopItem> children;
	
	public List<DesktopItem> getChildren() {
		return children;
	}
	
	public void setChildren(List<DesktopItem> children) {
		this.children = children;
	}
	
	public void addChild(DesktopItem child) {
		if(child != null) {
			if(children == null) {
				children = new ArrayList<DesktopItem>();
			}
			children.add(child);			
		}
	}
	
	public void removeChild(DesktopItem child) {
		if((children != null) && (child != null)) {
			children.remove(child);
		}
	}
	/**
	 * Matches by id rather than by object equality, so a different instance with the same id
	 * counts as contained.
	 */
	public boolean containsChild(DesktopItem child) {
		boolean ret = false;
		if(children != null) {
			for(DesktopItem item : children) {
				if(item.getId() == child.getId()) {
					ret = true;
					break;
				}
			}
		}
		return ret;
	}
	
	/**
	 * Each child is preceded by "***" and one more closes the list, so children a and b give
	 * "***a***b***". No children gives an empty list.
	 */
	@Override
	public String toString() {
		StringBuffer sb = new StringBuffer("");
		if(children != null && !children.isEmpty()) {
			for(DesktopItem di : children) {
				sb.append("***");
				sb.append(di.toString());
			}
			sb.append("***");
		}
		return "DesktopFolder ["+super.toString()+" children=[" + sb.toString() + "]]";
	}
	
}
