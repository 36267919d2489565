/*
 * Holds the launcher desktop: a list of items and an optional extras byte array. Both ways of
 * filling the list reject an APPWIDGET item that has no AppWidgetProvider. The list stays null
 * until it is set or first added to, and each method handles that null list.
 */
package com.evdaro.w.installer.launcher.model;

import com.evdaro.id.logger.Logger;

import java.util.ArrayList;
import java.util.List;

/**
 * Represents the entire desktop with all its contents.
 */
public class Desktop {

	private byte[] extras = null;
	private List<DesktopItem> desktopItems;
	
	/**
	 * @return the extras
	 */
	public byte[] getExtras() {
		return extras;
	}

	/**
	 * @param extras the extras to set
	 */
	public void setExtras(byte[] extras) {
		this.extras = extras;
	}

	public List<DesktopItem> getDesktopItems() {
		return desktopItems;
	}
	public void setDesktopItems(List<DesktopItem> desktopItems) {
		// Validate whether the AppWidgetProviders are set. If not, throw an exception.
		if(desktopItems != null) {
			// The whole list is checked before the assignment below, so a rejected list leaves the
			// previous one in place.
			for(DesktopItem di : desktopItems) {
				if(di.getItemType().equals(ItemType.APPWIDGET)) {
					if(di.getAppWidgetProvider() == null) {
						throw new IllegalArgumentException("App Widgets MUST have the AppWidgetProvider set: " + di.toString());
					}
				}
			}			
		}
		this.desktopItems = desktopItems;
	}
	public void addDesktopItem(DesktopItem desktopItem) {
		if(desktopItem != null) {
			if(desktopItem.getItemType().equals(ItemType.APPWIDGET)) {
				if(desktopItem.getAppWidgetProvider() == null) {
					throw new IllegalArgumentException("App Widgets MUST have the AppWidgetProvider set");
				}
			}
			if(desktopItems == null) {
				desktopItems = new ArrayList<DesktopItem>();
			}
			// Duplicates are not checked, so adding the same item twice stores it twice.
			desktopItems.add(desktopItem);			
		}		
	}
	public void removeDesktopItem(DesktopItem desktopItem) {
		if((desktopItems != null) && (desktopItem != null)) {
			// Only the first element equal to the argument is removed, as List.remove does.
			desktopItems.remove(desktopItem);
		}
	}
	public DesktopItem findDesktopItemById(long id) {
		if(desktopItems != null) {
			for(DesktopItem item : desktopItems) {
				// Ids are compared directly and the first match wins; null means either there is
				// no list or nothing matched.
				if(item.getId() == id) {
					return item;
				}
			}
		}
		return null;
	}
	
	@Override
	public String toString() {
		// Prints "null" rather than 0 to tell an unset list from an empty one.
		return "Desktop [desktopItems.size=" +
			(desktopItems == null ? "null" : desktopItems.size()) + "]";
	}
	
	public void log(Logger logger) {
		// 3 is the debug level
		if(logger.isLoggable(3)) {
			StringBuilder sb = new StringBuilder("Desktop [desktopItems.size=" +
				(desktopItems == null ? "null" : desktopItems.size()) + "]");
			// An empty array counts as no extras.
			if(extras != null && extras.length != 0) {
				sb.append(" HAS EXTRAS");
			}
			else {
				sb.append(" NO EXTRAS");
			}
			logger.d(sb.toString());
			if(desktopItems != null) {
				int i = 0;
				for(DesktopItem dti : desktopItems) {
					// Indexes count from zero, so two items log as "[0]" and then "[1]".
					logger.d("["+(i++)+"]" + dti.toStringLite());
				}
			}			
		}
	}
}
