package com.evdaro.internal.id.model;

import com.evdaro.internal.id.LauncherFacadeException;

import java.util.ArrayList;
import java.util.List;

import lombok.SneakyThrows;

/**
 * The Desktop class contains desktop related information. 
 * At a minimum it contains all desktop items. Also contains optional extras
 */
public class Desktop {

    /** list of DesktopItem objects Note: the value of this may be null or of zero length */
    private List<DesktopItem> desktopItems;

    /**
     * Extras
     */
    private byte[] extras;

    /**
     * @return the extras
     */
    public byte[] getExtras() {
        return this.extras;
    }

    /**
     * @param extras
     *            the extras to set
     */
    public void setExtras(byte[] extras) {
        this.extras = extras;
    }

    /**
     * @return the itemList
     */
    public List<DesktopItem> getDesktopItems() {
        return desktopItems;
    }

    /**
     * @param itemList
     *            the itemList to set
     */
    public void setDesktopItems(List<DesktopItem> itemList) {
        // Every item is checked before the list is stored, so a rejected list leaves the previous
        // list in place. A null list is accepted and stored as is. Elements and their item types
        // must be non-null.
        if (itemList != null) {
            for (DesktopItem item : itemList) {
                if (item.getItemType().equals(ItemType.APPWIDGET) && item.getAppWidgetProvider() == null) {
                    throw new IllegalArgumentException("App Widgets MUST have the AppWidgetProvider set: " + item.toString());
                }
            }
        }
        // The caller's list is stored by reference, so later changes to it show up here.
        this.desktopItems = itemList;
    }

    /**
     * Helper to add a desktop item
     * 
     * @param item
     *            - the desktop item to add to the list if desktop items
     * @throws LauncherFacadeException
     *             - if an App Widget is provided but does NOT contian an App Widget Provider
     */
    @SneakyThrows
    public void addDesktopItem(DesktopItem item) {
        if (item == null) {
            return;
        }

        // This path reports the same rule as setDesktopItems, but wrapped in
        // LauncherFacadeException and thrown through SneakyThrows, so callers must handle both
        // exception kinds. The check runs before the list is created, so a rejected first item
        // leaves the list null.
        if (item.getItemType().equals(ItemType.APPWIDGET) && item.getAppWidgetProvider() == null) {
            throw new LauncherFacadeException(new IllegalArgumentException("App Widgets MUST have the AppWidgetProvider set"));
        }

        // The list is created on the first add. Duplicates are not filtered.
        if (desktopItems == null) {
            desktopItems = new ArrayList<DesktopItem>();
        }

        desktopItems.add(item);
    }

    /**
     * Helper to remove a desktop item
     * 
     * @param item
     *            - the desktop item to remove from the list of desktop items
     */
    public void removeDesktopItem(DesktopItem item) {
        if (desktopItems == null || item == null) {
            return;
        }
        // Removes the first element equal to item, if any. It is a no-op when the item is absent.
        desktopItems.remove(item);
    }

    /**
     * Find a desktop item by Id
     * <p>
     * This makes a best efforts search of the root hierarchy of desktop items.
     * </p>
     * 
     * @param desktopId
     *            - the id of the desktop item to find
     * @return - the desktop item or null if it was not found
     */
    public DesktopItem findDesktopItemById(long desktopId) {
        // Only the top level is searched. Children of DesktopFolder items are not visited. With
        // duplicate ids, the first match in list order wins.
        if (desktopItems != null) {
            for (DesktopItem item : desktopItems) {
                if (item.getId() == desktopId) {
                    return item;
                }
            }
        }

        return null;
    }

    /**
     * 
     * @see Object#toString()
     */
    @Override
    public String toString() {
        // Prints the list size, or null, and only whether extras exist, never their bytes.
        return "Desktop [desktopItems.size=" + ((this.desktopItems == null) ? "null" : this.desktopItems.size()) + ", hasExtras=" + (this.extras != null)
                + "]";
    }

}
