package com.evdaro.internal.id.model;

/**
 * Simple class to represent an application's ordering position on a
 * Launcher application.
 */
public class AppOrderItem {

    /**
     * Identifier of this ordering entry; toString prints it under the label _id, not id.
     */
    private long id;

    private String packageName;

    private String className;

    /**
     * toString prints this flag under the label isFeatured.
     */
    private boolean featured;

    /**
     * @return the _id
     */
    public long getId() {
        return this.id;
    }

    /**
     * @param id
     *            the _id to set
     */
    public void setId(long id) {
        this.id = id;
    }

    /**
     * @return the packageName
     */
    public String getPackageName() {
        return this.packageName;
    }

    /**
     * @param packageName
     *            the packageName to set
     */
    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    /**
     * @return the className
     */
    public String getClassName() {
        return this.className;
    }

    /**
     * @param className
     *            the className to set
     */
    public void setClassName(String className) {
        this.className = className;
    }

    /**
     * @return the isFeatured
     */
    public boolean isFeatured() {
        return this.featured;
    }

    /**
     * @param featured
     *            the featured to set
     */
    public void setFeatured(boolean featured) {
        this.featured = featured;
    }

    /**
     * 
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString() {
        // Unset name fields print as the text null because of string concatenation; the output is
        // for logging only.
        return "AppOrderItem [_id=" + this.id + ", packageName=" + this.packageName + ", className=" + this.className
                + ", isFeatured=" + this.featured + "]";
    }

}
