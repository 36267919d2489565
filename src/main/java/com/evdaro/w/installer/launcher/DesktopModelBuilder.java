/*
 * Converts between ContentValues rows and DesktopItem models in both directions, using the same
 * column keys each way. convertToDesktopItemFromService maps the numeric itemType and iconType
 * codes onto enums and builds a DesktopFolder for folders; convertToCVForService is its inverse.
 * convertToCVForDB reuses the inverse to produce rows tagged with a packId, flattening folder
 * children into the same list. A null input yields null from each method.
 */
package com.evdaro.w.installer.launcher;

import android.content.ComponentName;
import android.content.ContentValues;

import com.evdaro.w.installer.launcher.model.DesktopFolder;
import com.evdaro.w.installer.launcher.model.DesktopItem;
import com.evdaro.w.installer.launcher.model.IconType;
import com.evdaro.w.installer.launcher.model.ItemType;

import java.util.ArrayList;
import java.util.List;

/**
 * @hide
 *
 */
public class DesktopModelBuilder 
{
	static final String SCREEN_CNT = "SCREEN_CNT";
	static final String SCREEN_HOME = "SCREEN_HOME";
	static final String CONTENT_VALUES = "CONTENT_VALUES";
	
	public static DesktopItem convertToDesktopItemFromService(ContentValues cv) 
	{
		DesktopItem d;
		if(cv != null) {

			ItemType type;
			// getAsInteger returns an Integer, so unboxing throws NullPointerException when the
			// itemType column is absent.
			int typeValue = cv.getAsInteger("itemType");
			ItemType[] types = ItemType.values();
			//default to an application when no type matches
			type = ItemType.APPLICATION;
			// The first enum constant whose code equals typeValue wins.
			for(ItemType t:types) {
				if(t.getType() == typeValue) {
					type = t;
					break;
				}
			}
			if(type.equals(ItemType.FOLDER)) {
				d = new DesktopFolder();
			} else {
				d = new DesktopItem();
			}
			d.setCellX(cv.getAsInteger("cellX"));
			d.setCellY(cv.getAsInteger("cellY"));
			d.setContainer(cv.getAsInteger("container"));
			d.setExtras(cv.getAsByteArray("extras"));
			d.setIcon(cv.getAsByteArray("icon"));
			d.setIconPackage(cv.getAsString("iconPackage"));
			d.setIconResource(cv.getAsString("iconResource"));
			typeValue = cv.getAsInteger("iconType");
			IconType[] iconTypes = IconType.values();
			// If no IconType code matches, setIconType is never called and the item keeps its
			// default icon type.
			for(IconType it:iconTypes) {
				if(it.getType() == typeValue) {
					d.setIconType(it);
					break;
				}
			}
			d.setId(cv.getAsInteger("_id"));
			d.setIntent(cv.getAsString("intent"));
			d.setItemType(type);
			d.setScreenPriority(cv.getAsInteger("screen"));
			d.setShortcut(cv.getAsBoolean("isShortcut"));
			d.setSpanX(cv.getAsInteger("spanX"));
			d.setSpanY(cv.getAsInteger("spanY"));
			d.setTitle(cv.getAsString("title"));
			d.setUri(cv.getAsString("uri"));
			// Widget provider and id are read only for APPWIDGET rows; other rows ignore those
			// columns.
			if(d.getItemType().equals(ItemType.APPWIDGET)) {
				String pkg = cv.getAsString("widgetPkgName");
				String cls = cv.getAsString("widgetClsName");
				d.setAppWidgetProvider(new ComponentName(pkg,cls));
				d.setAppWidgetId(cv.getAsInteger("appWidgetId"));
				
			}

			
		} else {
			d = null;
		}
		return d;
	}
	public static ContentValues convertToCVForService(DesktopItem d) 
	{
		ContentValues cv ;
		if(d != null) {
			cv = new ContentValues();
			cv.put("cellX",d.getCellX());
			cv.put("cellY",d.getCellY());
			cv.put("container",d.getContainer());
			cv.put("extras",d.getExtras());
			cv.put("icon",d.getIcon());
			cv.put("iconPackage",d.getIconPackage());
			cv.put("iconResource",d.getIconResource());
			// A missing icon type or item type is stored as a null value rather than throwing.
			cv.put("iconType",d.getIconType() == null ? null : d.getIconType().getType());
			cv.put("_id",d.getId());
			cv.put("intent",d.getIntent());
			cv.put("itemType",d.getItemType()!=null?d.getItemType().getType():null);
			cv.put("screen",d.getScreenPriority());
			cv.put("isShortcut",d.isShortcut());
			cv.put("spanX",d.getSpanX());
			cv.put("spanY",d.getSpanY());
			cv.put("title",d.getTitle());
			cv.put("uri",d.getUri());
			// Calling equals on the constant means a null item type simply fails the test; for
			// widgets getAppWidgetProvider must be non-null.
			if(ItemType.APPWIDGET.equals(d.getItemType())) {
				cv.put("appWidgetId",d.getAppWidgetId());
				cv.put("widgetPkgName",d.getAppWidgetProvider().getPackageName());
				cv.put("widgetClsName",d.getAppWidgetProvider().getClassName());
			}
			

		} else {
			cv = null;
		}
		return cv;
	}
	public static List<ContentValues> convertToCVForDB(List<DesktopItem> items,String packId) {
		List<ContentValues> vals ;
		if(items ==null) {
			vals = null;
		} else {
			vals = new ArrayList<ContentValues>();
			for(DesktopItem di:items) {
				// The service row is reused: packId is added, the item's id is copied to l_id and
				// _id is dropped, so the id survives only under l_id.
				ContentValues cv = convertToCVForService(di);
				cv.put("packId", packId);
				cv.put("l_id",di.getId());
				cv.put("screen",di.getScreenPriority());
				cv.remove("_id");
				vals.add(cv);
				//it may be a folder, flatten the children
				if(di instanceof DesktopFolder) {
					// Recursion places children right after their folder, depth first; e.g. folder
					// F holding A and B yields rows F, A, B.
					List<ContentValues> children = convertToCVForDB(((DesktopFolder)di).getChildren(),packId);
					if(children != null) vals.addAll(children);
				} 
				
			}
		}
		return vals;
	}
	
	
	
	
}
