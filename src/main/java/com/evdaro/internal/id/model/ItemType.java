package com.evdaro.internal.id.model;

/**
 * Types of desktop items.
 */
public enum ItemType {
    
    /**
     * An application icon.
     */
    APPLICATION(0),
    /**
     * Shortcuts that are part of the Launcher GUI.
     */
    SHORTCUT(1),
    /**
     * Folder that appear on the home screen.
     */
    FOLDER(2),
    /**
     * Desktop item that is an App Widget.
     */
    APPWIDGET(4),
    /**
     * System Desktop Widget
     */
    WIDGET_CLOCK(1000),
    /**
     * System Desktop Widget
     */
    WIDGET_SEARCH(1001),
    /**
     * System Desktop Widget
     */
    WIDGET_PHOTO_FRAME(1002);
    
    /**
     * Codes are explicit, not ordinals, so reordering constants keeps them. Code 3 is unused, and
     * the system widgets start at 1000. Desktop rejects APPWIDGET items that have no provider.
     */
    private int type;
    /**
     * @return the type
     */
    public int getType() {
        return this.type;
    }

    /**
     * private constructor
     * @param type
     */
    private ItemType(int type) {
        this.type = type;
    }
}
