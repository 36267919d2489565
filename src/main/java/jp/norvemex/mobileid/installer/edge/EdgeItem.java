/*
 * Holds one panel entry that is read from a layout XML element and later written out as a row by
 * EdgeItemDAO. fromElement fills in the position, container, package, class and title from the
 * element's attributes. Along the way it turns container names into numeric codes and adds the
 * package in front of class names that start with a dot. A folder entry keeps its child entries in
 * its own list, which the writer walks once the folder's row ID is known. The static attribute
 * readers trim text, and they fall back to -1 when a number is missing or malformed.
 */
package jp.norvemex.mobileid.installer.edge;

import java.util.ArrayList;

import jp.norvemex.mobileid.a.Logger;

import org.w3c.dom.Element;

public class EdgeItem {

    /**
     * Container words are compared ignoring case, so "Desktop" and "HOTSEAT" both match; they map
     * to the two negative codes below.
     */
    private static final String CONTAINER_DESKTOP_S = "desktop";
    private static final String CONTAINER_HOTSEAT_S = "hotseat";
    private static final int CONTAINER_DESKTOP_I = -100;
    private static final int CONTAINER_HOTSEAT_I = -101;

    public static final int ITEM_TYPE_DEFAULT = 0;
    public static final int ITEM_TYPE_FOLDER = 2;
    private static final int WIDGET_ID_DEFAULT = -1;

    private static Logger log = Logger.getLogger(EdgeItem.class);

    private long mId;
    private String mPackageName;
    private String mClassName;
    /**
     * -1 means the entry has no widget. fromElement never sets this field, so items built from XML
     * keep -1.
     */
    private int mWidgetId = WIDGET_ID_DEFAULT;
    private int mType = ITEM_TYPE_DEFAULT;
    /**
     * Set from the container attribute. For a folder's children, the writer replaces it with the
     * folder's row ID before inserting.
     */
    private long mContainer;
    private int mScreen;
    private int mItemPosition;
    private String mTitle;
    /**
     * Each item gets its own empty list. getChildren returns this same list object, so changes
     * made through it change the item.
     */
    private ArrayList<EdgeItem> mChildren = new ArrayList<EdgeItem>();

    public long getId() {
        return mId;
    }

    public void setId(long id) {
        mId = id;
    }

    public String getPackageName() {
        return mPackageName;
    }

    public void setPackageName(String packageName) {
        mPackageName = packageName;
    }

    public String getClassName() {
        return mClassName;
    }

    public void setClassName(String classname) {
        mClassName = classname;
    }

    public int getWidgetId() {
        return mWidgetId;
    }

    public void setWidgetId(int widgetId) {
        mWidgetId = widgetId;
    }

    public int getType() {
        return mType;
    }

    public void setType(int type) {
        mType = type;
    }

    public long getContainer() {
        return mContainer;
    }

    public void setContainer(long container) {
        mContainer = container;
    }

    public int getScreen() {
        return mScreen;
    }

    public void setScreen(int screen) {
        mScreen = screen;
    }

    public int getItemPosition() {
        return mItemPosition;
    }

    public void setItemPosition(int itemPosition) {
        mItemPosition = itemPosition;
    }

    public String getTitle() {
        return mTitle;
    }

    public void setTitle(String title) {
        mTitle = title;
    }

    public ArrayList<EdgeItem> getChildren() {
        return mChildren;
    }

    public void setChildren(ArrayList<EdgeItem> children) {
        mChildren = children;
    }

    public void addChild(EdgeItem i) {
        mChildren.add(i);
    }

    public void clearChildren() {
        mChildren.clear();
    }

    @Override
    public String toString() {
        String mIdText = "mId=" + getId();
        String mPackageNameText = ", mPackageName=" + getPackageName();
        String mClassNameText = ", mClassName=" + getClassName();
        String mWidgetIdText = ", mWidgetId=" + getWidgetId();
        String mTypeText = ", mType=" + getType();
        String mScreenText = ", mScreen=" + getScreen();
        String mContainerText = ", mContainer=" + getContainer();
        String mItemPositionText = ", mItemPosition=" + getItemPosition();
        String mTitleText = ", mTitle=" + getTitle();

        return "DesktopItem: " + mIdText + mPackageNameText + mClassNameText + mWidgetIdText
            + mTypeText + mScreenText + mContainerText + mItemPositionText + mTitleText;
    }

    @Override
    public int hashCode() {
        // Every call throws, so an EdgeItem must not be used as a key in a HashMap or as an
        // element of a HashSet.
        throw new UnsupportedOperationException("hashCode not implemented in EdgeItem");
    }

    /**
     * Reads only attributes, not child elements. The ID, widget ID and type keep their current
     * values. A missing numeric attribute becomes -1, and a missing text attribute becomes the
     * empty string that DOM returns for an absent attribute.
     */
    public void fromElement(Element e) {
        setContainer(getContainerValue(e));
        setScreen(getIntElement(e, EdgeLayout.LAYOUT_ELEM_SCREEN));
        setItemPosition(getIntElement(e, EdgeLayout.LAYOUT_ELEM_ITEM_POSITION));

        setPackageName(getStringElement(e, EdgeLayout.LAYOUT_ELEM_PACKAGE));

        String classname = getStringElement(e, EdgeLayout.LAYOUT_ELEM_CLASS);
        boolean isClassnameFullyQualified = false;
        // A leading dot marks a class that is relative to the package. For example, package p.q
        // with class .Main is stored as p.q.Main, while p.q.Main is kept as it is. A missing class
        // attribute reads as empty and is stored unchanged.
        if (classname.startsWith(".")) {
            isClassnameFullyQualified = false;
        }
        else {
            isClassnameFullyQualified = true;
        }
        if (isClassnameFullyQualified) {
            setClassName(classname);
        } else {
            setClassName(getPackageName() + classname);
        }

        setTitle(getStringElement(e, EdgeLayout.LAYOUT_ELEM_TITLE));
    }

    public static String getStringElement(Element e, String elementName) {
        // DOM's getAttribute gives empty text, not null, for an absent attribute, so callers see
        // "" for anything that is missing.
        String retStr = e.getAttribute(elementName);
        if (retStr != null) {
            retStr = retStr.trim();
        }
        if (log.isVerboseLoggable()) {
            log.v(new StringBuilder("getStringElement(): ").append("elementName = ")
                    .append(elementName).append(", value = ").append(retStr).toString());
        }
        return retStr;
    }

    public static int getIntElement(Element e, String elementName) {
        String retStr = e.getAttribute(elementName);
        // Returns -1 when the attribute is absent or is not an integer. This text is not trimmed,
        // so " 3" also gives -1 along with a warning.
        int retInt = -1;

        try {
            if (retStr != null) {
                retInt = Integer.parseInt(retStr);
            }
        } catch (NumberFormatException nfe) {
            log.w("getIntElement(): " + nfe.getMessage());
        }
        if (log.isVerboseLoggable()) {
            log.v(new StringBuilder("getIntElement(): ").append("elementName = ")
                    .append(elementName).append(", value = ").append(retInt).toString());
        }
        return retInt;
    }

    private long getContainerValue(Element e) {
        // Starts at the desktop code, so any value that can't be read places the item on the
        // desktop. For example, "Hotseat" gives -101, "desktop" gives -100 and "7" gives 7. Empty
        // text or "abc" gives -100 after a parse warning.
        long retInt = CONTAINER_DESKTOP_I;
        String value = getStringElement(e, EdgeLayout.LAYOUT_ELEM_CONTAINER);
        if (value != null && value.length() > 0) {
            if (CONTAINER_DESKTOP_S.equalsIgnoreCase(value)) {
                retInt = CONTAINER_DESKTOP_I;
            } else if (CONTAINER_HOTSEAT_S.equalsIgnoreCase(value)) {
                retInt = CONTAINER_HOTSEAT_I;
            } else {
                retInt = checkNumericContainerValue(value);
            }
        } else {
            retInt = checkNumericContainerValue(value);
        }

        if (log.isVerboseLoggable()) {
            log.v("getContainerValue(): retInt = " + retInt);
        }
        return retInt;
    }

    private int checkNumericContainerValue(String value) {
        // Integer.parseInt throws for empty or null input as well as for non-digits, so all of
        // these keep -100.
        int retInt = CONTAINER_DESKTOP_I;
        try {
            retInt = Integer.parseInt(value);
        } catch (NumberFormatException nfe) {
            log.w("checkNumericContainerValue(): " + nfe.getMessage());
        }
        return retInt;
    }

}
