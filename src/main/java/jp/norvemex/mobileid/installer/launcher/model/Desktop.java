/*
 * Holds the desktop layout as a list of DesktopItem objects plus an opaque extras byte array, with
 * helpers to add, remove, look up and log items. The list stays null until setDesktopItems or the
 * first addDesktopItem supplies one, so every reader checks for null. Both setters reject an app
 * widget item without an AppWidgetProvider. Only the logging walks into folder children.
 */
package jp.norvemex.mobileid.installer.launcher.model;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import jp.norvemex.mobileid.a.Logger;

/**
 * Class used to programmatically configure a device's desktop from the launcher
 * app. Items on the Desktop are stored in a List.
 */
public class Desktop {

    /**
     * Null until set or first added to; getDesktopItems returns this same list, so edits by
     * callers change the desktop.
     */
    private List<DesktopItem> desktopItems;
    private byte[] extras = null;
    
    public byte[] getExtras() {
		return extras;
	}

	public void setExtras(byte[] extras) {
		this.extras = extras;
	}

	public List<DesktopItem> getDesktopItems() {
        return desktopItems;
    }
	
	/**
	 * Builds a new list of the top-level items whose container is -101, in list order; folder
	 * children are not scanned, and a null list gives an empty result.
	 */
	public List<DesktopItem> getHotseatItems() {
		List<DesktopItem> hotseatItems = new ArrayList<DesktopItem>();
		if(desktopItems != null) {
			for (DesktopItem desktopItem : desktopItems) {
				if(desktopItem.getContainer() == -101) {
					hotseatItems.add(desktopItem);
				}
			}
		}
		return hotseatItems;
	}

    /**
     * Every item is checked before assigning, so a rejected list leaves the previous one in place;
     * null clears the items without any check.
     */
    public void setDesktopItems(List<DesktopItem> desktopItems)
            throws LauncherFacadeException {
        if (desktopItems != null) {
            for (DesktopItem item : desktopItems) {
                if (item.getItemType().equals(ItemType.APPWIDGET)) {
                    if (item.getAppWidgetProvider() == null)
                        throw new LauncherFacadeException(
                                new IllegalArgumentException(
                                        "App Widgets MUST have the AppWidgetProvider set: "
                                                + item.toString()));
                }
            }

        }
        this.desktopItems = desktopItems;
    }

    public void addDesktopItem(DesktopItem desktopItem) {
        // The method declares no checked exception, so the LauncherFacadeException thrown below
        // leaves through rethrow unchanged; a null item is ignored, and duplicates are appended
        // again.
        try {
            if (desktopItem != null) {
                if (desktopItem.getItemType().equals(ItemType.APPWIDGET)) {
                    if (desktopItem.getAppWidgetProvider() == null)
                        throw new LauncherFacadeException(
                                new IllegalArgumentException(
                                        "App Widgets MUST have the AppWidgetProvider set"));
                }
                if (desktopItems == null)
                    this.desktopItems = new ArrayList<DesktopItem>();
                desktopItems.add(desktopItem);
            }
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }

    public void removeDesktopItem(DesktopItem desktopItem) {
        if (desktopItems != null) {
            if (desktopItem != null) {
                // Removes only the first top-level entry that is equal by equals; items inside
                // folders are untouched.
                desktopItems.remove(desktopItem);
            }
        }
    }

    /**
     * Returns the first top-level match or null; folder children are not searched.
     */
    public DesktopItem findDesktopItemById(long id) {
        if (desktopItems != null) {
            for (DesktopItem desktopItem : desktopItems) {
                if (desktopItem.getId() == id) {
                    return desktopItem;
                }
            }
        }
        return null;
    }

    @Override
    public String toString() {
        StringBuilder buff = new StringBuilder(
                "Desktop [desktopItems.size="
                        + (desktopItems == null ? "null" : desktopItems.size())
                        + "]");

        return buff.toString();
    }

    /**
     * Nothing is built or written unless log.isLoggable(Log.DEBUG) returns true. Extras count as present only when
     * non-null and non-empty.
     */
    public void log(Logger log) {
        if (log.isLoggable(Log.DEBUG)) {
            StringBuilder buff = new StringBuilder(
                    "Desktop [desktopItems.size="
                            + (desktopItems == null ? "null" : desktopItems.size()) + "]");
            if (extras != null && extras.length != 0) {
                buff.append(" HAS EXTRAS");
            }
            else{
                buff.append(" NO EXTRAS");
            }
            log.d(buff.toString());
            
            if(desktopItems != null) {
            	// Top-level items are numbered from 0 with no prefix, so their tags read [0], [1]
            	// and so on.
            	int index = 0;
        		for (DesktopItem item : desktopItems) {
        			logItem(log, null, index, item);
        			index++;
        		}
            }
        }
    }
    
    /**
     * Recurses into folders and extends the tag with the parent's path: the first child of the
     * item at index 2 is tagged [2-0], and its own first child [2-0-0].
     */
    public void logItem(Logger log, String prefix, int index, DesktopItem item) {

		StringBuilder indexStr = new StringBuilder();
		
		if(prefix != null) {
			indexStr.append(prefix).append("-");
		}
		
		indexStr.append(index);
		
		log.d("[" + indexStr.toString() + "]" + item.toStringLite());
		if(item instanceof DesktopFolder ) {
			DesktopFolder folder = (DesktopFolder) item;
			List<DesktopItem> children = folder.getChildren();
			if(children != null) {
				log.d("[" + indexStr.toString()+ "] is DesktopFolder. getChildren().size() = " + children.size());
				int folderIndex = 0;
				for (DesktopItem desktopItem : folder.getChildren()) {
					logItem(log, indexStr.toString(), folderIndex, desktopItem);
					folderIndex++;
				}
			}
		}
    }

    // Rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // T is inferred as RuntimeException at the call site and the cast is unchecked, so the
        // throwable leaves unchanged; the return type only lets callers write throw rethrow(t).
        throw (T) thrown;
    }
}
