package com.evdaro.internal.id.model;

import android.content.ComponentName;

/**
 * One item of the home screen (application, shortcut, widget or folder): the columns of a
 * launcher favorites row.
 */
public class DesktopItem {

	private long id;
	private long container;
	private long appWidgetId = -1;
	private ComponentName appWidgetProvider;
	private int cellX;
	private int cellY;
	private int spanX;
	private int spanY;
	private int screenPriority;
	private byte[] extras;
	private byte[] icon;
	private String iconPackage;
	private String iconResource;
	private String intent;
	private String uri;
	private String title;
	private IconType iconType;
	private ItemType itemType;
	private boolean shortcut;

	public DesktopItem() {
	}

	public long getId() { return id; }
	public void setId(long id) { this.id = id; }
	public long getContainer() { return container; }
	public void setContainer(long container) { this.container = container; }
	public long getAppWidgetId() { return appWidgetId; }
	public void setAppWidgetId(long appWidgetId) { this.appWidgetId = appWidgetId; }
	public ComponentName getAppWidgetProvider() { return appWidgetProvider; }
	public void setAppWidgetProvider(ComponentName appWidgetProvider) { this.appWidgetProvider = appWidgetProvider; }
	public int getCellX() { return cellX; }
	public void setCellX(int cellX) { this.cellX = cellX; }
	public int getCellY() { return cellY; }
	public void setCellY(int cellY) { this.cellY = cellY; }
	public int getSpanX() { return spanX; }
	public void setSpanX(int spanX) { this.spanX = spanX; }
	public int getSpanY() { return spanY; }
	public void setSpanY(int spanY) { this.spanY = spanY; }
	public int getScreenPriority() { return screenPriority; }
	public void setScreenPriority(int screenPriority) { this.screenPriority = screenPriority; }
	public byte[] getExtras() { return extras; }
	public void setExtras(byte[] extras) { this.extras = extras; }
	public byte[] getIcon() { return icon; }
	public void setIcon(byte[] icon) { this.icon = icon; }
	public String getIconPackage() { return iconPackage; }
	public void setIconPackage(String iconPackage) { this.iconPackage = iconPackage; }
	public String getIconResource() { return iconResource; }
	public void setIconResource(String iconResource) { this.iconResource = iconResource; }
	public String getIntent() { return intent; }
	public void setIntent(String intent) { this.intent = intent; }
	public String getUri() { return uri; }
	public void setUri(String uri) { this.uri = uri; }
	public String getTitle() { return title; }
	public void setTitle(String title) { this.title = title; }
	public IconType getIconType() { return iconType; }
	public void setIconType(IconType iconType) { this.iconType = iconType; }
	public ItemType getItemType() { return itemType; }
	public void setItemType(ItemType itemType) { this.itemType = itemType; }
	public boolean isShortcut() { return shortcut; }
	public void setShortcut(boolean shortcut) { this.shortcut = shortcut; }

	public String toStringLite() {
		return "[id=" + id + " container=" + container + " screen=" + screenPriority + " x=" + cellX
				+ " y=" + cellY + " itemType=" + itemType + " intent=" + intent + "]";
	}

	@Override
	public String toString() {
		return "DesktopItem [id=" + id + ", container=" + container + ", appWidgetId=" + appWidgetId
				+ ", appWidgetProvider=" + appWidgetProvider + ", cellX=" + cellX + ", cellY=" + cellY
				+ ", spanX=" + spanX + ", spanY=" + spanY + ", screenPriority=" + screenPriority
				+ ", iconPackage=" + iconPackage + ", iconResource=" + iconResource + ", intent=" + intent
				+ ", uri=" + uri + ", title=" + title + ", iconType=" + iconType + ", itemType=" + itemType
				+ ", shortcut=" + shortcut + "]";
	}
}
