package com.evdaro.internal.id.model;

import java.util.ArrayList;
import java.util.List;

/**
 * The DesktopFolder represents a folder that contains items.
 */
public class DesktopFolder extends DesktopItem {

    /**
     * Child desktop items within this folder
     */
    private List<DesktopItem> children;

    public DesktopFolder() {
        super();
    }

    /**
     * @return the children
     */
    public List<DesktopItem> getChildren() {
        return children;
    }

    /**
     * @param children
     *            the children to set
     */
    public void setChildren(List<DesktopItem> children) {
        // Stored by reference. Null is allowed, and addChild creates a list on demand.
        this.children = children;
    }

    /**
     * Helper to add a desktop item
     * 
     * @param child
     *            - the desktop item to add to the list if desktop items
     */
    public void addChild(DesktopItem child) {
        // Null children are ignored. Duplicates are kept.
        if (child == null) {
            return;
        }

        // Check for null list
        if (this.children == null) {
            this.children = new ArrayList<DesktopItem>();
        }

        this.children.add(child);
    }

    /**
     * Helper to remove a desktop item from this folder's children
     * 
     * @param child
     *            - the child to remove from the folder
     */
    public void removeChild(DesktopItem child) {
        if (this.children == null || child == null) {
            return;
        }
        // No-op when the list is unset or the child is absent.
        this.children.remove(child);
    }

    /**
     * 
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString() {
        // Children A and B give "***A***B***". A null list and an empty list both print as
        // children=[].
        StringBuffer childBuf = new StringBuffer("");
        if (this.children != null && !this.children.isEmpty()) {
            for (DesktopItem child : this.children) {
                childBuf.append("***").append(child.toString());
            }
            // Close it again so we don't get confused on where this item finishes
            childBuf.append("***");
        }
        return "DesktopFolder [" + super.toString() + " children=[" + childBuf.toString() + "]]";
    }

}
