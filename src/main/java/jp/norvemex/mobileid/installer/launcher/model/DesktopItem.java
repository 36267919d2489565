package jp.norvemex.mobileid.installer.launcher.model;

import android.content.ComponentName;

/**
 * One item of the home screen (application, shortcut, folder, widget) as the launcher stores it.
 */
public class DesktopItem {

	private ItemType itemType;
	private long container;
	private int screenPriority;
	private int cellX;
	private int cellY;
	private int spanX;
	private int spanY;
	private String title;
	private String intent;
	private IconType iconType;
	private String iconPackage;
	private String iconResource;
	private byte[] icon;
	private long appWidgetId;
	private ComponentName appWidgetProvider;
	private String uri;
	private boolean shortcut;
	private long id;
	private byte[] extras;
	private int priority;

	public ItemType getItemType() {
		return itemType;
	}

	public void setItemType(ItemType itemType) {
		this.itemType = itemType;
	}

	public long getContainer() {
		return container;
	}

	public void setContainer(long container) {
		this.container = container;
	}

	public int getScreenPriority() {
		return screenPriority;
	}

	public void setScreenPriority(int screenPriority) {
		this.screenPriority = screenPriority;
	}

	public int getCellX() {
		return cellX;
	}

	public void setCellX(int cellX) {
		this.cellX = cellX;
	}

	public int getCellY() {
		return cellY;
	}

	public void setCellY(int cellY) {
		this.cellY = cellY;
	}

	public int getSpanX() {
		return spanX;
	}

	public void setSpanX(int spanX) {
		this.spanX = spanX;
	}

	public int getSpanY() {
		return spanY;
	}

	public void setSpanY(int spanY) {
		this.spanY = spanY;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getIntent() {
		return intent;
	}

	public void setIntent(String intent) {
		this.intent = intent;
	}

	public IconType getIconType() {
		return iconType;
	}

	public void setIconType(IconType iconType) {
		this.iconType = iconType;
	}

	public String getIconPackage() {
		return iconPackage;
	}

	public void setIconPackage(String iconPackage) {
		this.iconPackage = iconPackage;
	}

	public String getIconResource() {
		return iconResource;
	}

	public void setIconResource(String iconResource) {
		this.iconResource = iconResource;
	}

	public byte[] getIcon() {
		return icon;
	}

	public void setIcon(byte[] icon) {
		this.icon = icon;
	}

	public long getAppWidgetId() {
		return appWidgetId;
	}

	public void setAppWidgetId(long appWidgetId) {
		this.appWidgetId = appWidgetId;
	}

	public ComponentName getAppWidgetProvider() {
		return appWidgetProvider;
	}

	public void setAppWidgetProvider(ComponentName appWidgetProvider) {
		this.appWidgetProvider = appWidgetProvider;
	}

	public String getUri() {
		return uri;
	}

	public void setUri(String uri) {
		this.uri = uri;
	}

	public boolean isShortcut() {
		return shortcut;
	}

	public void setShortcut(boolean shortcut) {
		this.shortcut = shortcut;
	}

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public byte[] getExtras() {
		return extras;
	}

	public void setExtras(byte[] extras) {
		this.extras = extras;
	}

	/** Order of the item among the items of its pack. */
	public void setPriority(int priority) {
		this.priority = priority;
	}

	public ItemType getType() {
		return itemType;
	}

	public String toStringLite() {
		return "DesktopItem [id=" + id + ", itemType=" + itemType + ", title=" + title + ", container=" + container
				+ ", screen=" + screenPriority + ", cellX=" + cellX + ", cellY=" + cellY + "]";
	}

	@Override
	public String toString() {
		return toStringLite() + " [spanX=" + spanX + ", spanY=" + spanY + ", intent=" + intent + ", iconType=" + iconType
				+ ", iconPackage=" + iconPackage + ", iconResource=" + iconResource + ", appWidgetId=" + appWidgetId
				+ ", appWidgetProvider=" + appWidgetProvider + ", uri=" + uri + ", shortcut=" + shortcut + ", priority=" + priority + "]";
	}
}
