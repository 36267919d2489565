package jp.norvemex.mobileid.installer.launcher;

import android.net.Uri;

import jp.norvemex.mobileid.installer.launcher.model.Desktop;
import jp.norvemex.mobileid.installer.launcher.model.DesktopItem;
import jp.norvemex.mobileid.installer.launcher.model.LauncherFacadeException;
import jp.norvemex.mobileid.installer.launcher.model.LauncherInfo;

import java.util.List;

/**
 * Launcher facade with operations that control
 * content resolver notification.
 *
 */
public interface IDLauncherFacade 
{
	/**
	 * Sets a new desktop removing any pre-existing 
	 * items in the process.  If it is needed to recover
	 * the previous state it should be backed up via the 
	 * {@link IDLauncherFacade#getDesktop()} method.
	 * 
	 * @param desktop The new {@link DesktopItem}s to add
	 * @return The added {@link Uri}s
	 * @throws LauncherFacadeException If a problem commit the desktop
	 */
	public List<Uri> setNewDesktop(Desktop desktop) throws LauncherFacadeException;
	/**
	 * Sets the new desktop restoring the state of the desktop
	 * to that passed in.
	 * 
	 * @param fromDesktop The {@link DesktopItem}s to add
	 * @return The added {@link Uri}s
	 * @throws LauncherFacadeException If a problem restoring the desktop
	 */
	public List<Uri> restoreDesktop(Desktop fromDesktop) throws LauncherFacadeException;
	/**
	 * Deletes widgets from the widget host.
	 * @param widgetIDs the IDs of the Widgets to delete
	 * @throws LauncherFacadeException
	 */
	public void deleteWidgetsFromHostByID(int[] widgetIDs) throws LauncherFacadeException;
	/**
	 * Adds a desktop item but does not notify change to the ContentResolver(s).
	 * The caller <b>MUST</b> notify using the {@link IDLauncherFacade#notifyFavoritesChanges()}
	 * when done adding.
	 * 
	 * @param item The desktop item to add.
	 * @return the URI of the added item
	 * @throws LauncherFacadeException
	 */
	public Uri addDesktopItemNoNotify(DesktopItem item) throws LauncherFacadeException;
	/**
	 * Deletes desktop items but does not notify change to the ContentResolver(s).
	 * The caller <b>MUST</b> notify using the {@link IDLauncherFacade#notifyFavoritesChanges()}
	 * when done, else ContentResolver observers won't know to update their states.
	 * 
	 * @param ids The IDs of the items to delete.
	 * @throws LauncherFacadeException
	 */
	public void deleteDesktopItemsByIDNoNotify(long[] ids) throws LauncherFacadeException;
	/**
	 * Returns the current desktop.
	 * @return Desktop
	 * @throws LauncherFacadeException
	 */
	public Desktop getDesktop() throws LauncherFacadeException;
	/**
	 * Requests the system to notify any attached 
	 * ContentResolver instances.
	 * 
	 * @throws LauncherFacadeException
	 */
	public void notifyFavoritesChanges() throws LauncherFacadeException;
	/**
	 * Returns the current launcher info on the device.
	 * @return LauncherInfo
	 * @throws LauncherFacadeException
	 */
	public LauncherInfo getLauncherInfo() throws LauncherFacadeException;
}
