/*
 * A desktop item that owns child items, in a list created lazily on the first addChild; null
 * children are ignored on add and remove.
 */
package jp.norvemex.mobileid.installer.launcher.model;

import java.util.ArrayList;
import java.util.List;

public class DesktopFolder extends DesktopItem {

	private List<DesktopItem> children;

	public List<DesktopItem> getChildren() {
		return children;
	}

	public void setChildren(List<DesktopItem> children) {
		this.children = children;
	}

	public void addChild(DesktopItem child) {
		if (child != null) {
			if (this.children == null)
				this.children = new ArrayList<DesktopItem>();
			children.add(child);
		}
	}

	public void removeChild(DesktopItem child) {
		if (children != null) {
			if (child != null) {
				children.remove(child);
			}
		}
	}

	/**
	 * Matches by id, whereas removeChild relies on equals.
	 */
	public boolean containsChild(DesktopItem child) {
		if (children != null) {
			for (DesktopItem item : children) {
				if (item.getId() == child.getId())
					return true;
			}
		}
		return false;
	}

	@Override
	public String toString() {

		// Each child is preceded by *** and one more closes the run, so two children give
		// ***a***b***; with no children the string stays empty.
		StringBuffer childString = new StringBuffer("");
		if (children != null && !children.isEmpty()) {
			for (DesktopItem child : children) {
				childString.append("***");
				childString.append(child.toString());
			}
			childString.append("***");
		}

		return "DesktopFolder [" + super.toString() + " children=["
				+ childString.toString() + "]]";
	}

}
