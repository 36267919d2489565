/*
 * Adapts an external launcher facade, built on the application context, to the installer's
 * IDLauncherFacade interface. Each public method logs at debug level, converts between the
 * installer's desktop model and the external model through the inner ModelTranslator, then
 * delegates to the facade, rethrowing the external LauncherFacadeException as the installer's own
 * with the same message and cause. Conversion walks desktops, folder children and items
 * recursively in both directions and maps the item and icon type enums case by case. App widget
 * ids are read and written by reflection, so the external item class may use either an int or a
 * long id. Launcher info getters absent from the running library are caught as NoSuchMethodError
 * and replaced with fixed defaults.
 */
package jp.norvemex.mobileid.installer.launcher;

import android.net.Uri;
import android.util.Log;

import com.evdaro.internal.id.LauncherFacade;
import com.evdaro.internal.id.model.DesktopFolder;
import com.evdaro.internal.id.model.ItemType;

import java.lang.reflect.Method;
import java.util.List;

import jp.norvemex.mobileid.a.Logger;
import jp.norvemex.mobileid.installer.launcher.model.Desktop;
import jp.norvemex.mobileid.installer.launcher.model.DesktopItem;
import jp.norvemex.mobileid.installer.launcher.model.LauncherFacadeException;
import jp.norvemex.mobileid.installer.launcher.model.LauncherInfo;
import jp.norvemex.mobileid.installer.util.Util;

public class IDLauncherFacadeExtensionImpl implements IDLauncherFacade
{
	/**
	 * Holds no state of its own; one translator per facade instance does every model conversion in
	 * both directions.
	 */
	private ModelTranslator trans;
	/**
	 * Every launcher operation goes through this facade, which the constructor creates on the
	 * application context.
	 */
	private LauncherFacade facade;
	private static Logger log = Logger.getLogger( IDLauncherFacadeExtensionImpl.class );
	
	/**
	 * At most one of these two setters is found by the static block below, because its search
	 * stops at the first match; setAppWidgetId tries the long one first.
	 */
	private static Method mSetAppWidgetIdInt;
	private static Method mSetAppWidgetIdLong;
	
	static
	{
		try
		{
			// getMethods returns public methods only, including inherited ones, so a setter
			// declared on a superclass is found as well.
			Method[] methods = Class.forName( "com.evdaro.internal.id.model.DesktopItem" ).getMethods();
			for (Method m: methods)
			{
				if ("setAppWidgetId".equals( m.getName() ))
				{
					Class<?>[] paramTypes = m.getParameterTypes();
					log.d( "STATIC: parm type = " + paramTypes[0].getName() );
					// The name of a primitive parameter class is just "int" or "long", so these
					// two cases cover both primitive setter signatures.
					if (paramTypes[0].getName().equals( "int" ))
						mSetAppWidgetIdInt = m;
					else if (paramTypes[0].getName().equals( "long" ))
						mSetAppWidgetIdLong = m;
				}
				
				// Stops after the first setter that takes an int or a long; a setAppWidgetId with
				// any other parameter type sets neither field and the search goes on.
				if (mSetAppWidgetIdInt != null || mSetAppWidgetIdLong != null)
					break;
			}
		}
		catch (Exception e)
		{
			// On failure both setter fields stay null, so setAppWidgetId later writes nothing and
			// only the item's other fields are copied.
			log.i( "STATIC: ", e );
		}
	}
	
    public IDLauncherFacadeExtensionImpl()
    {
    	this.trans = new ModelTranslator();
    	this.facade = new LauncherFacade( Util.getApplication() );
    }
    
    public Desktop getDesktop() 
   		throws LauncherFacadeException
    {
    	try
    	{
    		com.evdaro.internal.id.model.Desktop result = facade.getDesktop();
    		// A null desktop from the facade stays null, since the translator returns null for
    		// null input.
    		Desktop newResult = trans.convertToIDModel( result );
    		
    		// The whole desktop is dumped only when debug logging is enabled, so the walk over
    		// every item is skipped otherwise.
    		if (log.isLoggable( Log.DEBUG ))
    		{
    			log.d( "getDesktop()" );
    			newResult.log( log );
    		}
    		
    		return newResult;
    	}
    	catch (com.evdaro.internal.id.LauncherFacadeException e)
    	{
    		// Only the message and cause are carried into the installer exception; the external
    		// exception object itself is not kept as the cause.
    		throw new LauncherFacadeException( e.getMessage(), e.getCause() );
    	}
    }

    public List<Uri> restoreDesktop(Desktop desktop) 
    		throws LauncherFacadeException
    {
    	// The null check keeps the debug dump from dereferencing a null desktop; a null desktop
    	// still reaches the translator and becomes null.
    	if (log.isLoggable( Log.DEBUG ) && desktop != null)
    	{
    		log.d( "restoreDesktop()" );
			desktop.log( log );
    	}
    	
    	try
    	{
        	// Items of type RESTRICTED are left out during conversion, so the facade never
        	// receives them.
        	com.evdaro.internal.id.model.Desktop dtop = trans.convertToExtModel( desktop );
        	return facade.restoreDesktop( dtop );
    	}
    	catch (com.evdaro.internal.id.LauncherFacadeException e)
    	{
    		throw new LauncherFacadeException( e.getMessage(), e.getCause() );
    	}
    }

    public List<Uri> setNewDesktop(Desktop desktop) 
    		throws LauncherFacadeException
    {
    	if (log.isLoggable( Log.DEBUG ) && desktop != null)
    	{
    		log.d( "setNewDesktop()" );
    		desktop.log( log );
    	}
    	
    	try
    	{
        	// Same conversion as restoreDesktop, including the dropping of RESTRICTED items; only
        	// the facade call differs.
        	com.evdaro.internal.id.model.Desktop dtop = trans.convertToExtModel( desktop );
        	return facade.setNewDesktop( dtop );
    	}
    	catch (com.evdaro.internal.id.LauncherFacadeException e)
    	{
    		throw new LauncherFacadeException( e.getMessage(), e.getCause() );
    	}
    }

    public Uri addDesktopItemNoNotify(DesktopItem desktopItem) 
    		throws LauncherFacadeException
    {
    	if (log.isLoggable( Log.DEBUG ) && desktopItem != null)
    	{
    		log.d( "addDesktopItemNoNotify(): title = " + desktopItem.getTitle() + " " + desktopItem.toStringLite() );
    	}
    	try
    	{
        	// A null or RESTRICTED item converts to null, and that null is what the facade then
        	// receives.
        	com.evdaro.internal.id.model.DesktopItem dtopItem = trans.convertToExtModel( desktopItem );
        	return facade.addDesktopItemNoNotify( dtopItem );
    	}
    	catch (com.evdaro.internal.id.LauncherFacadeException e)
    	{
    		throw new LauncherFacadeException( e.getMessage(), e.getCause() );
    	}
    }

    public void deleteDesktopItemsByIDNoNotify(long[] desktopItemIds) 
    		throws LauncherFacadeException
    {
    	if (log.isLoggable( Log.DEBUG ))
    	{
    		// The array is dereferenced here only when debug logging is on, so a null array fails
    		// at this point only in that case.
    		log.d( "deleteDesktopItemsByIDNoNotify(): # to delete = " + desktopItemIds.length );
    	}
    	try
    	{
        	facade.deleteDesktopItemsByIDNoNotify( desktopItemIds );
	   	}
	   	catch (com.evdaro.internal.id.LauncherFacadeException e)
	   	{
	   		throw new LauncherFacadeException( e.getMessage(), e.getCause() );
	   	}
    }

    /**
     * Widget ids are ints here, while desktop item ids above are longs.
     */
    public void deleteWidgetsFromHostByID(int[] appWidgetIds) 
    		throws LauncherFacadeException
    {
    	if (log.isLoggable( Log.DEBUG ))
    	{
    		log.d( "deleteWidgetsFromHostByID(): # to delete = " + appWidgetIds.length );
    	}
    	
    	try
    	{
        	facade.deleteWidgetsFromHostByID( appWidgetIds );
    	}
    	catch (com.evdaro.internal.id.LauncherFacadeException e)
    	{
    		throw new LauncherFacadeException( e.getMessage(), e.getCause() );
    	}
    }

    public void notifyFavoritesChanges()
    	throws LauncherFacadeException
    {
    	log.d( "notifyFavoritesChanges()" );
    	try
    	{
        	facade.notifyFavoritesChanges();
    	}
    	catch (com.evdaro.internal.id.LauncherFacadeException e)
    	{
    		throw new LauncherFacadeException( e.getMessage(), e.getCause() );
    	}
    }

    public LauncherInfo getLauncherInfo() 
    		throws LauncherFacadeException
    {
    	LauncherInfo newResult;
    	try
    	{
	    	com.evdaro.internal.id.model.LauncherInfo result = facade.getLauncherInfo();
	
	    	// A library without the dimension getters throws NoSuchMethodError when the call is
	    	// linked, so the log line falls back to the class name alone.
	    	try
	    	{
	    		log.d( "getLauncherInfo(): " + result.getClass().getName() +  " = R[" + result.getHomescreenRows() + "] C[" + result.getHomescreenColumns() + "]" );
	    	}
	    	catch (NoSuchMethodError e)
	    	{
	    		log.d( "getLauncherInfo(): " + result.getClass().getName() );
	    	}
	    	
	    	// The translator repeats the same guarded calls and supplies defaults where the
	    	// getters are missing.
	    	newResult = trans.convertToIDModel( result );
	    	
    	}
    	catch (com.evdaro.internal.id.LauncherFacadeException e)
    	{
    		throw new LauncherFacadeException( e.getMessage(), e.getCause() );
    	}
    	// newResult is always assigned here, because the only failure path above leaves by
    	// throwing.
    	return newResult;
    }
    
    /**
     * An inner, non-static class, so it can use the outer log and the reflective widget id
     * helpers.
     */
    private class ModelTranslator
    {
    	public ModelTranslator()
    	{
    	}
    	
    	public Desktop convertToIDModel(com.evdaro.internal.id.model.Desktop desktop)
    	{
    		Desktop result;
    		
    		if (desktop == null)
    			result = null;
    		else
    		{
    			result = new Desktop();
    			result.setExtras( desktop.getExtras() );
    			List<com.evdaro.internal.id.model.DesktopItem> dItems = desktop.getDesktopItems();
    			
    			// A null item list yields an empty desktop that keeps only the extras.
    			if (dItems != null)
    			{
	    			for (com.evdaro.internal.id.model.DesktopItem dItem: dItems)
	    			{
	    				DesktopItem idItem = convertToIDModel( dItem );
	    				if (idItem != null)
	    					result.addDesktopItem( idItem );
	    			}
    			}
    		}
    		
    		return result;
    	}
    	
    	public DesktopItem convertToIDModel(com.evdaro.internal.id.model.DesktopItem desktopItem)
    	{
    		DesktopItem result;
    		
    		if (desktopItem == null)
    			result = null;
    		else
    		{
    			// First create correct objects
    			if (desktopItem instanceof DesktopFolder)
    			{
    				// The object's class, not its item type, decides whether a folder is built; a
    				// mismatch is only logged as a warning.
    				if (desktopItem.getItemType() != ItemType.FOLDER)
    				{
    					log.w( "convertToIDModel(): Object is DesktopFolder, but ItemType is " + desktopItem.getItemType().toString() );
    				}
    				// Fully qualified because the simple name DesktopFolder refers to the imported
    				// external class.
    				result = new jp.norvemex.mobileid.installer.launcher.model.DesktopFolder();
    				List<com.evdaro.internal.id.model.DesktopItem> dFolder = ((DesktopFolder)desktopItem).getChildren();
    				
    				if (dFolder != null)
    				{
	    				for (com.evdaro.internal.id.model.DesktopItem dItem: dFolder)
	    				{
	    					// Recursion converts nested folders at any depth; null entries in the
	    					// child list are skipped.
	    					DesktopItem idItem = convertToIDModel( dItem );
	    					if (idItem != null)
	    						((jp.norvemex.mobileid.installer.launcher.model.DesktopFolder)result).addChild( idItem );

	    				}
    				}
    			}
    			else 
    			{
    				if (desktopItem.getItemType() == ItemType.FOLDER)
    				{
    					log.w( "convertToIDModel(): ItemType is FOLDER, but Object is " + desktopItem.getClass().getName() );
    				}
    				result = new DesktopItem();
    			}
    			
    			// Set result
    			result.setAppWidgetId( getAppWidgetId( desktopItem ) );
    			// The widget id comes from getAppWidgetId above, which yields -1 when the external
    			// getter cannot be read.
    			result.setAppWidgetProvider( desktopItem.getAppWidgetProvider() );
    			result.setCellX( desktopItem.getCellX() );
    			result.setCellY( desktopItem.getCellY() );
    			result.setContainer( desktopItem.getContainer() );
    			result.setExtras( desktopItem.getExtras() );
    			result.setIcon( desktopItem.getIcon() );
    			result.setIconPackage( desktopItem.getIconPackage() );
    			result.setIconResource( desktopItem.getIconResource() );
      	    	// Only BITMAP and RESOURCE are mapped; any other icon type leaves the result's
      	    	// icon type unset.
      	    	switch (desktopItem.getIconType())
    	    	{
    	    	case BITMAP:
    	    		result.setIconType( jp.norvemex.mobileid.installer.launcher.model.IconType.BITMAP );
    	    		break;
    	    		
    	    	case RESOURCE:
    	    		result.setIconType( jp.norvemex.mobileid.installer.launcher.model.IconType.RESOURCE );
    	    		break;
    	    	}
				result.setId( desktopItem.getId() );
				result.setIntent( desktopItem.getIntent() );
				// Each listed constant maps to the installer constant of the same name; an
				// unlisted value leaves the item type unset.
				switch (desktopItem.getItemType())
				{
				case APPLICATION:
					result.setItemType( jp.norvemex.mobileid.installer.launcher.model.ItemType.APPLICATION );
					break;
					
				case APPWIDGET:
					result.setItemType( jp.norvemex.mobileid.installer.launcher.model.ItemType.APPWIDGET );
					break;
					
				case FOLDER:
					result.setItemType( jp.norvemex.mobileid.installer.launcher.model.ItemType.FOLDER );
					break;
					
				case SHORTCUT:
					result.setItemType( jp.norvemex.mobileid.installer.launcher.model.ItemType.SHORTCUT );
					break;
					
				case WIDGET_CLOCK:
					result.setItemType( jp.norvemex.mobileid.installer.launcher.model.ItemType.WIDGET_CLOCK );
					break;
					
				case WIDGET_PHOTO_FRAME:
					result.setItemType( jp.norvemex.mobileid.installer.launcher.model.ItemType.WIDGET_PHOTO_FRAME );
					break;
					
				case WIDGET_SEARCH:
					result.setItemType( jp.norvemex.mobileid.installer.launcher.model.ItemType.WIDGET_SEARCH );
					break;
				}
				result.setScreenPriority( desktopItem.getScreenPriority() );
				result.setShortcut( desktopItem.isShortcut() );
				result.setSpanX( desktopItem.getSpanX() );
				result.setSpanY( desktopItem.getSpanY() );
				result.setTitle( desktopItem.getTitle() );
				result.setUri( desktopItem.getUri() );
    		}
    		
    		return result;
    	}
    	
    	public LauncherInfo convertToIDModel(com.evdaro.internal.id.model.LauncherInfo launcherInfo)
    	{
    		LauncherInfo result;
    		if (launcherInfo == null)
    			result = null;
    		else
    		{
    			result = new LauncherInfo();
    			result.setLauncher( launcherInfo.getLauncher() );
    			
    			try
    			{
    				// Both setters share one try, so if columns exist but rows do not, columns are
    				// set first and then overwritten with 4, giving a 4 by 4 grid either way.
    				result.setHomescreenColumns( launcherInfo.getHomescreenColumns() );
    				result.setHomescreenRows( launcherInfo.getHomescreenRows() );
    			}
    			catch (NoSuchMethodError e)
    			{
    				// Older launcher API without screen dimensions
    				result.setHomescreenColumns( 4 );
    				result.setHomescreenRows( 4 );
    				log.w( "convertToIDModel(): " + e.toString() + " - Defaulting screen rows and columns to 4" );
    			}
    			
    			// Called on both paths, so the newer fields are filled whether or not the
    			// dimension getters exist.
    			convertToIDModelV2( launcherInfo, result );
    		}

    		return result;
    	}
    	
    	/**
    	 * Each getter has its own try, so one missing method defaults only its own field to 5; for
    	 * example, a library with getActiveHomeScreens but no getMaxHomeScreens keeps the real
    	 * active count and gets 5 as the maximum.
    	 */
    	private void convertToIDModelV2(com.evdaro.internal.id.model.LauncherInfo launcherInfo, LauncherInfo result)
    	{
			try
			{
				result.setActiveHomeScreens( launcherInfo.getActiveHomeScreens() );
			}
			catch (NoSuchMethodError e)
			{
				result.setActiveHomeScreens( 5 );
				log.w( "convertToIDModelV2(): " + e.toString() + " - Defaulting active home screens to 5" );
			}
    	
			try
			{
				result.setMaxHomeScreens( launcherInfo.getMaxHomeScreens() );
			}
			catch (NoSuchMethodError e)
			{
				result.setMaxHomeScreens( 5 );
				log.w( "convertToIDModelV2(): " + e.toString() + " - Defaulting max home screens to 5" );
			}
    	
			try
			{
				result.setMaxHotSeatCells( launcherInfo.getMaxHotseatCells() );
			}
			catch (NoSuchMethodError e)
			{
				result.setMaxHotSeatCells( 5 );
				log.w( "convertToIDModelV2(): " + e.toString() + " - Defaulting max hotseat cells to 5" );
			}
    	}
    	
    	public com.evdaro.internal.id.model.Desktop convertToExtModel(Desktop desktop)
    	{
    		com.evdaro.internal.id.model.Desktop result;
    		
    		if (desktop == null)
    			result = null;
    		else
    		{
    			result = new com.evdaro.internal.id.model.Desktop();
    			result.setExtras( desktop.getExtras() );
    			List<DesktopItem> dItems = desktop.getDesktopItems();
    			
    			// A null item list yields an external desktop that carries only the extras.
    			if (dItems != null)
    			{
	    			for (DesktopItem dItem: dItems)
	    			{
	    				com.evdaro.internal.id.model.DesktopItem idItem = convertToExtModel( dItem );
	    				if (idItem != null)
	    					result.addDesktopItem( idItem );
	    			}
    			}
    		}
    		
    		return result;
    	}
    	
    	public com.evdaro.internal.id.model.DesktopItem convertToExtModel(DesktopItem desktopItem)
    	{
    		com.evdaro.internal.id.model.DesktopItem result;
    		
    		// RESTRICTED items become null and every caller skips nulls, so a RESTRICTED folder
    		// drops its whole subtree of children.
    		if (desktopItem == null || desktopItem.getItemType() == jp.norvemex.mobileid.installer.launcher.model.ItemType.RESTRICTED)
    			result = null;
    		else
    		{
    			// First create correct objects
    			if (desktopItem instanceof jp.norvemex.mobileid.installer.launcher.model.DesktopFolder)
    			{
    				// The imported external folder class, the counterpart of the installer folder
    				// checked above.
    				result = new DesktopFolder();
    				List<DesktopItem> dFolder = ((jp.norvemex.mobileid.installer.launcher.model.DesktopFolder)desktopItem).getChildren();
    				
    				if (dFolder != null)
    				{
    					// Children are converted recursively; null and RESTRICTED children are
    					// left out of the external folder.
    					for (DesktopItem dItem: dFolder)
	    				{
	    					com.evdaro.internal.id.model.DesktopItem extItem = convertToExtModel( dItem );
	    					if (extItem != null)
	    						((DesktopFolder)result).addChild( extItem );
	    				}
    				}
    			}
    			else 
    				result = new com.evdaro.internal.id.model.DesktopItem();
    			
    			// Set result
    			setAppWidgetId( result, desktopItem );
    			// The widget id was written just above by reflection; when only the int setter
    			// exists the long is narrowed, so 4294967297 becomes 1.
    			result.setAppWidgetProvider( desktopItem.getAppWidgetProvider() );
    			result.setCellX( desktopItem.getCellX() );
    			result.setCellY( desktopItem.getCellY() );
    			result.setContainer( desktopItem.getContainer() );
    			result.setExtras( desktopItem.getExtras() );
    			result.setIcon( desktopItem.getIcon() );
    			result.setIconPackage( desktopItem.getIconPackage() );
    			result.setIconResource( desktopItem.getIconResource() );
    			// Switching on a null enum throws NullPointerException, so a null icon type is
    			// skipped and the external default stays.
    			if (desktopItem.getIconType() != null)
	    			switch (desktopItem.getIconType())
	    	    	{
	    	    	case BITMAP:
	    	    		result.setIconType( com.evdaro.internal.id.model.IconType.BITMAP );
	    	    		break;
	    	    		
	    	    	case RESOURCE:
	    	    		result.setIconType( com.evdaro.internal.id.model.IconType.RESOURCE );
	    	    		break;
	    	    	}
				result.setId( desktopItem.getId() );
				result.setIntent( desktopItem.getIntent() );
				// RESTRICTED never reaches this switch because it is filtered out at the top;
				// other unlisted values leave the item type unset.
				switch (desktopItem.getItemType())
				{
				case APPLICATION:
					result.setItemType( ItemType.APPLICATION );
					break;
					
				case APPWIDGET:
					result.setItemType( ItemType.APPWIDGET );
					break;
					
				case FOLDER:
					result.setItemType( ItemType.FOLDER );
					break;
					
				case SHORTCUT:
					result.setItemType( ItemType.SHORTCUT );
					break;
					
				case WIDGET_CLOCK:
					result.setItemType( ItemType.WIDGET_CLOCK );
					break;
					
				case WIDGET_PHOTO_FRAME:
					result.setItemType( ItemType.WIDGET_PHOTO_FRAME );
					break;
					
				case WIDGET_SEARCH:
					result.setItemType( ItemType.WIDGET_SEARCH );
					break;
				}
				result.setScreenPriority( desktopItem.getScreenPriority() );
				result.setShortcut( desktopItem.isShortcut() );
				result.setSpanX( desktopItem.getSpanX() );
				result.setSpanY( desktopItem.getSpanY() );
				result.setTitle( desktopItem.getTitle() );
				result.setUri( desktopItem.getUri() );
    		}
    		
    		return result;
    	}
    }
    
    /**
     * Looks up the public getter on the item's runtime class on every call, widening an Integer to
     * long; for example Integer 42 gives 42L. A missing method, a failed call or a value of any
     * other type returns -1.
     */
    private long getAppWidgetId(com.evdaro.internal.id.model.DesktopItem desktopItem)
    {
    	long result = -1;
    	
    	try
    	{
	        Method m = desktopItem.getClass().getMethod( "getAppWidgetId" );
	        Object value = m.invoke( desktopItem );
	        if (value instanceof Integer)
	        	result = ((Integer)value).longValue();
	        else if (value instanceof Long)
	        	result = (Long)value;
    	}
    	catch (Exception e)
    	{
    		log.i( "getAppWidgetId()", e );
    	}
    	return result;
    }
    
    /**
     * Prefers the long setter and narrows to int only when the int setter alone was found; if
     * neither was found, nothing is written. Reflection failures are logged at info and not
     * rethrown.
     */
    private void setAppWidgetId(com.evdaro.internal.id.model.DesktopItem desktopItem, DesktopItem idDesktopItem)
    {
    	try
    	{
    		if (mSetAppWidgetIdLong != null)
    			mSetAppWidgetIdLong.invoke( desktopItem, idDesktopItem.getAppWidgetId() );
    		else if (mSetAppWidgetIdInt != null)
				mSetAppWidgetIdInt.invoke( desktopItem, (int)idDesktopItem.getAppWidgetId() );
    	}
    	catch (Exception e)
    	{
    		log.i( "setAppWidgetId(): ", e );
    	}
    }
}
