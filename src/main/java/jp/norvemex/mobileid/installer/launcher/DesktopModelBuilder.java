package jp.norvemex.mobileid.installer.launcher;

import android.content.ContentValues;

import jp.norvemex.mobileid.installer.launcher.model.DesktopFolder;
import jp.norvemex.mobileid.installer.launcher.model.DesktopItem;
import jp.norvemex.mobileid.installer.launcher.model.ItemType;

import java.util.ArrayList;
import java.util.List;

/**
 * @hide
 *
 */
public class DesktopModelBuilder 
{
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
			// A missing icon type is stored as a null column rather than omitted.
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
			// Widget columns are written only for APPWIDGET, mirroring the read side.
			if(d.getItemType().equals(ItemType.APPWIDGET)) {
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
		// A null list yields null, which callers must check, as the folder branch does.
		if(items ==null) {
			vals = null;
		} else {
			vals = new ArrayList<ContentValues>();
			for(DesktopItem di:items) {
				ContentValues cv = convertToCVForService(di);
				// The item id moves from _id to l_id so the database assigns its own _id; packId
				// tags every row with its pack.
				cv.put("packId", packId);
				cv.put("l_id",di.getId());
				cv.put("screen",di.getScreenPriority());
				cv.remove("_id");
				vals.add(cv);
				//it may be a folder, flatten the children
				if(di instanceof DesktopFolder) {
					List<ContentValues> children = convertToCVForDB(((DesktopFolder)di).getChildren(),packId);
					if(children != null) vals.addAll(children);
				} 
				
			}
		}
		return vals;
	}
	
	
	
	
}
