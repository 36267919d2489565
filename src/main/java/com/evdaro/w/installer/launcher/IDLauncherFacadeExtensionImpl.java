/*
 * Adapts the device's internal launcher facade to the IDLauncherFacade interface. Each public
 * method logs at debug level when enabled and converts this package's model objects to the
 * internal model classes, or back, through the inner ModelTranslator. It then calls the wrapped
 * LauncherFacade and rethrows the internal LauncherFacadeException as this package's exception,
 * keeping the same message and cause. Translation walks folders recursively and copies every
 * shared item field. The appWidgetId field, whose type in the internal DesktopItem may be int or
 * long, is read and written through reflection; the setter Methods are found once in a static
 * initializer and shared by all instances.
 */
package com.evdaro.w.installer.launcher;

import android.net.Uri;

import com.evdaro.id.logger.Logger;
import com.evdaro.internal.id.LauncherFacade;
import com.evdaro.w.installer.launcher.model.Desktop;
import com.evdaro.w.installer.launcher.model.DesktopItem;
import com.evdaro.w.installer.launcher.model.LauncherFacadeException;
import com.evdaro.w.installer.launcher.model.LauncherInfo;
import com.evdaro.w.installer.util.Util;

import java.lang.reflect.Method;
import java.util.List;

public class IDLauncherFacadeExtensionImpl implements IDLauncherFacade {

	private static Logger log = Logger.getLogger(IDLauncherFacadeExtensionImpl.class);
	private ModelTranslator trans = new ModelTranslator();
	/**
	 * Created in the constructor, and every facade call goes through this one instance.
	 */
	private LauncherFacade facade = null;
	
	/**
	 * Filled by the static block below. Because its loop stops at the first match, at most one of
	 * these is set; when both are null, setAppWidgetId writes nothing.
	 */
	private static Method mSetAppWidgetIdInt = null;
	private static Method mSetAppWidgetIdLong = null;
	
	static {
		try {
			// Probes the internal item class by name when this class loads. If the class or the
			// lookup fails, the warning is logged and both setters stay null.
			Class<?> clazz = Class.forName("com.evdaro.internal.id.model.DesktopItem");
			Method[] methods = clazz.getMethods();
			for(Method m : methods) {
				if("setAppWidgetId".equals(m.getName())) {
					Class<?>[] parms = m.getParameterTypes();
					log.d("STATIC: parm type = " + parms[0].getName());
					// Compares primitive type names, so a setter taking a boxed Integer or Long
					// matches neither branch.
					if(parms[0].getName().equals("int")) {
						mSetAppWidgetIdInt = m;
					}
					else if(parms[0].getName().equals("long")) {
						mSetAppWidgetIdLong = m;
					}
				}
				// Stops at the first setAppWidgetId overload whose parameter is int or long, so if
				// both exist the one met first in getMethods order wins.
				if(null != mSetAppWidgetIdInt || null != mSetAppWidgetIdLong) {
					break; //don't need to continue
				}
			}
		}
		catch(Exception e) {
			log.w("STATIC: ", e);
		}
	}

	/**
	 * Needs Util's application to be available at construction time; the factory creates this only
	 * after the internal LauncherFacade class has loaded.
	 */
	public IDLauncherFacadeExtensionImpl() {
		facade = new LauncherFacade(Util.getApplication());
	}
	
	@Override
	public Desktop getDesktop() throws LauncherFacadeException {
		try {
			com.evdaro.internal.id.model.Desktop d = facade.getDesktop();
			Desktop intD = trans.convertToIDModel(d);
			// The dump walks every translated item, so it runs only when the logger reports level
			// 3 as loggable, and it logs the converted copy.
			if(log.isLoggable(3)) {
				log.d("getDesktop()");
				intD.log(log);
			}
			return intD;
		}
		catch(com.evdaro.internal.id.LauncherFacadeException e) {
			// Rewraps using the message and cause rather than the internal exception itself, so
			// callers only see this package's exception type.
			throw new LauncherFacadeException(e.getMessage(), e.getCause());
		}
	}

	@Override
	public List<Uri> restoreDesktop(Desktop desktop) throws LauncherFacadeException {
		// The null check only guards the debug dump; a null desktop still goes on and translates
		// to null before it reaches the facade.
		if(log.isLoggable(3) && null != desktop) {
			log.d("restoreDesktop()");
			desktop.log(log);
		}
		try {
			com.evdaro.internal.id.model.Desktop d = trans.convertToExtModel(desktop);
			// The Uris come back from the wrapped facade unchanged.
			return facade.restoreDesktop(d);
		}
		catch(com.evdaro.internal.id.LauncherFacadeException e) {
			throw new LauncherFacadeException(e.getMessage(), e.getCause());
		}
	}

	@Override
	public List<Uri> setNewDesktop(Desktop desktop) throws LauncherFacadeException {
		if(log.isLoggable(3) && null != desktop) {
			log.d("setNewDesktop()");
			desktop.log(log);
		}
		try {
			com.evdaro.internal.id.model.Desktop d = trans.convertToExtModel(desktop);
			return facade.setNewDesktop(d);
		}
		catch(com.evdaro.internal.id.LauncherFacadeException e) {
			throw new LauncherFacadeException(e.getMessage(), e.getCause());
		}
	}

	@Override
	public Uri addDesktopItemNoNotify(DesktopItem desktopItem) throws LauncherFacadeException {
		if(log.isLoggable(3) && null != desktopItem) {
			log.d("addDesktopItemNoNotify(): title = " + desktopItem.getTitle() + " " + desktopItem.toStringLite());
		}
		try {
			com.evdaro.internal.id.model.DesktopItem di = trans.convertToExtModel(desktopItem);
			return facade.addDesktopItemNoNotify(di);
		}
		catch(com.evdaro.internal.id.LauncherFacadeException e) {
			throw new LauncherFacadeException(e.getMessage(), e.getCause());
		}
	}

	@Override
	public void deleteDesktopItemsByIDNoNotify(long[] ids) throws LauncherFacadeException {
		// ids.length is read only inside this logging branch.
		if(log.isLoggable(3)) {
			log.d("deleteDesktopItemsByIDNoNotify(): # to delete = " + ids.length);
		}
		try {
			facade.deleteDesktopItemsByIDNoNotify(ids);
		}
		catch(com.evdaro.internal.id.LauncherFacadeException e) {
			throw new LauncherFacadeException(e.getMessage(), e.getCause());
		}
	}

	@Override
	public void deleteWidgetsFromHostByID(int[] widgetIds) throws LauncherFacadeException {
		if(log.isLoggable(3)) {
			log.d("deleteWidgetsFromHostByID(): # to delete = " + widgetIds.length);
		}
		try {
			facade.deleteWidgetsFromHostByID(widgetIds);
		}
		catch(com.evdaro.internal.id.LauncherFacadeException e) {
			throw new LauncherFacadeException(e.getMessage(), e.getCause());
		}
	}

	@Override
	public void notifyFavoritesChanges() throws LauncherFacadeException {
		log.d("notifyFavoritesChanges()");
		try {
			facade.notifyFavoritesChanges();
		}
		catch(com.evdaro.internal.id.LauncherFacadeException e) {
			throw new LauncherFacadeException(e.getMessage(), e.getCause());
		}
	}

	@Override
	public LauncherInfo getLauncherInfo() throws LauncherFacadeException {
		try {
			com.evdaro.internal.id.model.LauncherInfo li = facade.getLauncherInfo();
			// The inner try tolerates an internal LauncherInfo without the row and column getters.
			// The NoSuchMethodError drops them from the log line, and convertToIDModel then
			// substitutes 4 by 4.
			try {
				log.d("getLauncherInfo(): " + li.getClass().getName() + " = R[" + li.getHomescreenRows() + "] C[" + li.getHomescreenColumns()+ "]");
			}
			catch(NoSuchMethodError e) {
				log.d("getLauncherInfo(): " + li.getClass().getName());
			}
			return trans.convertToIDModel(li);
		}
		catch(com.evdaro.internal.id.LauncherFacadeException e) {
			throw new LauncherFacadeException(e.getMessage(), e.getCause());
		}
	}

	//-------------------------------------------------------------------------
	private class ModelTranslator {
		/**
		 * Returns null for null input. Items that translate to null are skipped, so the result
		 * holds only the converted items, in source order.
		 */
		public Desktop convertToIDModel(com.evdaro.internal.id.model.Desktop d) {
			Desktop result = null;
			if(null != d) {
				result = new Desktop();
				result.setExtras(d.getExtras());
				List<com.evdaro.internal.id.model.DesktopItem> items = d.getDesktopItems();
				if(null != items) {
					for(com.evdaro.internal.id.model.DesktopItem di : items) {
						DesktopItem i = convertToIDModel(di);
						if(null != i) {
							result.addDesktopItem(i);
						}
					}
				}
			}
			return result;
		}

		/**
		 * Folders are tested first, so a DesktopFolder becomes this package's DesktopFolder with
		 * its children converted recursively. A folder A holding B holding C is rebuilt to the
		 * same depth. Any other item becomes a plain DesktopItem, and both kinds then get the
		 * shared fields copied below.
		 */
		public DesktopItem convertToIDModel(com.evdaro.internal.id.model.DesktopItem d) {
			DesktopItem result = null;
			if(null != d) {
				if(d instanceof com.evdaro.internal.id.model.DesktopFolder) {
					result = new com.evdaro.w.installer.launcher.model.DesktopFolder();
					List<com.evdaro.internal.id.model.DesktopItem> items = ((com.evdaro.internal.id.model.DesktopFolder)d).getChildren();
					if(null != items) {
						for(com.evdaro.internal.id.model.DesktopItem c : items) {
							DesktopItem i = convertToIDModel(c);
							if(null != i) {
								((com.evdaro.w.installer.launcher.model.DesktopFolder)result).addChild(i);
							}
						}
					}
				}
				else {
					result = new DesktopItem();
				}
				//set everything at the DesktopItem level
				result.setAppWidgetId(getAppWidgetId(d));
				result.setAppWidgetProvider(d.getAppWidgetProvider());
				result.setCellX(d.getCellX());
				result.setCellY(d.getCellY());
				result.setContainer(d.getContainer());
				result.setExtras(d.getExtras());
				result.setIcon(d.getIcon());
				result.setIconPackage(d.getIconPackage());
				result.setIconResource(d.getIconResource());
				// Icon types other than BITMAP and RESOURCE leave the target's icon type unset.
				switch(d.getIconType()) {
				case BITMAP:
					result.setIconType(com.evdaro.w.installer.launcher.model.IconType.BITMAP);
					break;
				case RESOURCE:
					result.setIconType(com.evdaro.w.installer.launcher.model.IconType.RESOURCE);
					break;
				default:
					//no match, so do nothing
					break;
				}
				result.setId(d.getId());
				result.setIntent(d.getIntent());
				// Each of the seven item types maps by name, and any other value leaves the
				// target's item type unset.
				switch(d.getItemType()) {
				case APPLICATION:
					result.setItemType(com.evdaro.w.installer.launcher.model.ItemType.APPLICATION);
					break;
				case APPWIDGET:
					result.setItemType(com.evdaro.w.installer.launcher.model.ItemType.APPWIDGET);
					break;
				case FOLDER:
					result.setItemType(com.evdaro.w.installer.launcher.model.ItemType.FOLDER);
					break;
				case SHORTCUT:
					result.setItemType(com.evdaro.w.installer.launcher.model.ItemType.SHORTCUT);
					break;
				case WIDGET_CLOCK:
					result.setItemType(com.evdaro.w.installer.launcher.model.ItemType.WIDGET_CLOCK);
					break;
				case WIDGET_PHOTO_FRAME:
					result.setItemType(com.evdaro.w.installer.launcher.model.ItemType.WIDGET_PHOTO_FRAME);
					break;
				case WIDGET_SEARCH:
					result.setItemType(com.evdaro.w.installer.launcher.model.ItemType.WIDGET_SEARCH);
					break;
				default:
					//no match, so do nothing
					break;
				}
				result.setScreenPriority(d.getScreenPriority());
				result.setShortcut(d.isShortcut());
				result.setSpanX(d.getSpanX());
				result.setSpanY(d.getSpanY());
				result.setTitle(d.getTitle());
				result.setUri(d.getUri());
			}
			return result;
		}
		
		/**
		 * Copies the launcher name, then the rows and columns. If the internal class lacks those
		 * getters, the NoSuchMethodError is caught and both default to 4.
		 */
		public LauncherInfo convertToIDModel(com.evdaro.internal.id.model.LauncherInfo li) {
			LauncherInfo result = null;
			if(null != li) {
				result = new LauncherInfo();
				result.setLauncher(li.getLauncher());
				try {
					result.setHomescreenColumns(li.getHomescreenColumns());
					result.setHomescreenRows(li.getHomescreenRows());
				}
				catch(NoSuchMethodError e) {
					result.setHomescreenColumns(4);
					result.setHomescreenRows(4);
					log.w("convertToIDModel(): " + e.toString() + " - Defaulting screen rows and columns to 4");
				}
			}
			return result;
		}
		
		/**
		 * Mirrors the desktop conversion above in the other direction, with the same null and skip
		 * handling.
		 */
		public com.evdaro.internal.id.model.Desktop convertToExtModel(Desktop d) {
			com.evdaro.internal.id.model.Desktop result = null;
			if(null != d) {
				result = new com.evdaro.internal.id.model.Desktop();
				result.setExtras(d.getExtras());
				List<DesktopItem> items = d.getDesktopItems();
				if(null != items) {
					for(DesktopItem di : items) {
						com.evdaro.internal.id.model.DesktopItem i = convertToExtModel(di);
						if(null != i) {
							result.addDesktopItem(i);
						}
					}
				}
			}
			return result;
		}

		/**
		 * Mirrors the internal-to-local item conversion, so folder nesting and the shared fields
		 * are carried the same way.
		 */
		public com.evdaro.internal.id.model.DesktopItem convertToExtModel(DesktopItem d) {
			com.evdaro.internal.id.model.DesktopItem result = null;
			if(null != d) {
				if(d instanceof com.evdaro.w.installer.launcher.model.DesktopFolder) {
					result = new com.evdaro.internal.id.model.DesktopFolder();
					List<DesktopItem> items = ((com.evdaro.w.installer.launcher.model.DesktopFolder)d).getChildren();
					if(null != items) {
						for(DesktopItem c : items) {
							com.evdaro.internal.id.model.DesktopItem i = convertToExtModel(c);
							if(null != i) {
								((com.evdaro.internal.id.model.DesktopFolder)result).addChild(i);
							}
						}
					}
				}
				else {
					result = new com.evdaro.internal.id.model.DesktopItem();
				}
				//set everything at the DesktopItem level
				IDLauncherFacadeExtensionImpl.this.setAppWidgetId(result, d);
				result.setAppWidgetProvider(d.getAppWidgetProvider());
				result.setCellX(d.getCellX());
				result.setCellY(d.getCellY());
				result.setContainer(d.getContainer());
				result.setExtras(d.getExtras());
				result.setIcon(d.getIcon());
				result.setIconPackage(d.getIconPackage());
				result.setIconResource(d.getIconResource());
				// A null icon type is skipped here, leaving the target's icon type unset.
				if(null != d.getIconType()) {
					switch(d.getIconType()) {
					case BITMAP:
						result.setIconType(com.evdaro.internal.id.model.IconType.BITMAP);
						break;
					case RESOURCE:
						result.setIconType(com.evdaro.internal.id.model.IconType.RESOURCE);
						break;
					default:
						//no match, so do nothing
						break;
					}
				}
				result.setId(d.getId());
				result.setIntent(d.getIntent());
				switch(d.getItemType()) {
				case APPLICATION:
					result.setItemType(com.evdaro.internal.id.model.ItemType.APPLICATION);
					break;
				case APPWIDGET:
					result.setItemType(com.evdaro.internal.id.model.ItemType.APPWIDGET);
					break;
				case FOLDER:
					result.setItemType(com.evdaro.internal.id.model.ItemType.FOLDER);
					break;
				case SHORTCUT:
					result.setItemType(com.evdaro.internal.id.model.ItemType.SHORTCUT);
					break;
				case WIDGET_CLOCK:
					result.setItemType(com.evdaro.internal.id.model.ItemType.WIDGET_CLOCK);
					break;
				case WIDGET_PHOTO_FRAME:
					result.setItemType(com.evdaro.internal.id.model.ItemType.WIDGET_PHOTO_FRAME);
					break;
				case WIDGET_SEARCH:
					result.setItemType(com.evdaro.internal.id.model.ItemType.WIDGET_SEARCH);
					break;
				default:
					//no match, so do nothing
					break;
				}
				result.setScreenPriority(d.getScreenPriority());
				result.setShortcut(d.isShortcut());
				result.setSpanX(d.getSpanX());
				result.setSpanY(d.getSpanY());
				result.setTitle(d.getTitle());
				result.setUri(d.getUri());
			}
			return result;
		}
		
	} // ModelTranslator Class
	
	//-------------------------------------------------------------------------
	// The OEM DesktopItem class may declare appWidgetId either as an int or as a long;
	// these helpers use reflection to read and write it either way, translating to and from long
	
	private long getAppWidgetId(com.evdaro.internal.id.model.DesktopItem dti) {
		// Remains -1 when the getter is missing, throws, or returns something other than Integer
		// or Long.
		long id = -1l;
		try {
			// Looks the getter up on the runtime class at each call, unlike the setters, which are
			// cached once.
			Method m = dti.getClass().getMethod("getAppWidgetId");
			Object o = m.invoke(dti);
			if(o instanceof Integer) {
				id = ((Integer)o).longValue();
			}
			else if (o instanceof Long) {
				id = (Long)o;
			}
		}
		catch(Exception e) {
			log.w("getAppWidgetId()", e);
		}
		return id;
	}
	
	private void setAppWidgetId(com.evdaro.internal.id.model.DesktopItem lhs, DesktopItem rhs) {
		try {
			// Prefers the long setter. With the int setter the id is narrowed by a plain cast that
			// keeps the low 32 bits, so 4294967297 (2^32 + 1) becomes 1.
			if(null != mSetAppWidgetIdLong) {
				mSetAppWidgetIdLong.invoke(lhs, rhs.getAppWidgetId());
			}
			else if(null != mSetAppWidgetIdInt) {
				mSetAppWidgetIdInt.invoke(lhs, (int)rhs.getAppWidgetId());
			}
		}
		catch (Exception e) {
			// Reflection failures are logged and swallowed; the id is left unset and the
			// conversion carries on.
			log.w("setAppWidgetId(): ", e);
		}
	}
}
