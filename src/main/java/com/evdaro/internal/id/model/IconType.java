package com.evdaro.internal.id.model;

/**
 * The type of icon: resource or bitmap
 */
public enum IconType {
    /**
     * The icon is a package resource
     */
    RESOURCE(0),
    /**
     * The icon is a bitmap
     */
    BITMAP(1);

    /**
     * An explicit code, independent of declaration order: RESOURCE is 0 and BITMAP is 1.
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
     */
    private IconType(int type) {
        this.type = type;
    }

}
