/*
 * Replaces the favourites table of a content provider with a list of layout items, then broadcasts
 * a reload. refreshFavoritesApps first deletes every row and then inserts each item. A folder is
 * inserted before its children; its row ID is then looked up by title and set as each child's
 * container. Every provider call goes through the application's ContentResolver, and the reload is
 * a broadcast that carries only a fixed action.
 */
package jp.norvemex.mobileid.installer.edge;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;

import java.util.ArrayList;

import jp.norvemex.mobileid.a.Logger;
import jp.norvemex.mobileid.installer.util.Util;

public class EdgeItemDAO {

    private static final String ACTION_FORCE_REFRESH = "com.sec.android.operatorpanel.FORCE_REFRESH";
    private static final String AUTHORITY = "com.sec.android.operatorpanel.id";
    private static final Uri URI_FAVORITE_APPS = Uri
            .parse("content://" + AUTHORITY + "/FavoriteApps");

    private static Logger log = Logger.getLogger(EdgeItemDAO.class);

    /**
     * Column names of the provider table. Every EdgeItem field except its ID maps to one of these
     * columns.
     */
    public interface FavoriteApps {
        String _ID = "_id";
        String PACKAGE_NAME = "packagename";
        String CLASS_NAME = "classname";
        String WIDGET_ID = "widget_id";
        String TYPE = "type";
        String CONTAINER = "container";
        String SCREEN = "screen";
        String ITEM_POSITION = "itempos";
        String TITLE = "title";
    }

    /**
     * Null or empty input returns before anything is deleted, so an empty layout leaves the
     * existing rows in place.
     */
    public static void refreshFavoritesApps(ArrayList<EdgeItem> edgeItems) {
        if (log.isDebugLoggable() && edgeItems != null) {
            log.d("refreshFavoritesApps(): Refreshing with " + edgeItems.size() + " items.");
        }
        if (edgeItems == null || edgeItems.size() == 0) {
            log.w("refreshFavoritesApps(): EdgeItems list is NULL or of zero length; returning...");
            return;
        }
        try {
            // Deletes without broadcasting, because one broadcast is sent after the inserts. This
            // call is also the first point where a missing provider shows up as an exception.
            removeAllItems(false);
        } catch (IllegalArgumentException iae) {
            // The provider is missing on this device; nothing to refresh.
            log.w("refreshFavoritesApps(): " + iae.getMessage()
                    + " -- method will return immediately; assuming this is not a compatible "
                    + "device for the edge-layout.xml");
            return;
        }

        int numItemsAdded = 0;
        for (EdgeItem edgeItem : edgeItems) {

            // If the item is a folder, first add the folder itself to retrieve its generated ID
            // and then loop through and add the folder's children with this parent ID.
            if (EdgeItem.ITEM_TYPE_FOLDER == edgeItem.getType()) {
                // addFolder must run before the children are inserted, because it is what gives
                // edgeItem its row ID. A folder with two children adds 3 to the count.
                numItemsAdded += addFolder(edgeItem);

                for (EdgeItem childItem : edgeItem.getChildren()) {
                    // If the title lookup found no row, the ID is -1, and the children are stored
                    // with container -1.
                    childItem.setContainer(edgeItem.getId());
                    addEdgeItemToDb(childItem);
                    numItemsAdded += 1;
                }
            } else {
                addEdgeItemToDb(edgeItem);
                numItemsAdded += 1;
            }
        }

        if (numItemsAdded > 0) {
            refreshWidget();
        }
    }

    /**
     * The URI returned by insert is ignored. The provider assigns _id, which is why a folder's ID
     * has to be looked up afterwards.
     */
    private static void addEdgeItemToDb(EdgeItem edgeItem) {
        ContentResolver cr = Util.getApplication().getContentResolver();
        ContentValues cv = new ContentValues();
        cv.put(FavoriteApps.PACKAGE_NAME, edgeItem.getPackageName());
        cv.put(FavoriteApps.CLASS_NAME, edgeItem.getClassName());
        cv.put(FavoriteApps.WIDGET_ID, edgeItem.getWidgetId());
        cv.put(FavoriteApps.TYPE, edgeItem.getType());
        cv.put(FavoriteApps.CONTAINER, edgeItem.getContainer());
        cv.put(FavoriteApps.SCREEN, edgeItem.getScreen());
        cv.put(FavoriteApps.ITEM_POSITION, edgeItem.getItemPosition());
        cv.put(FavoriteApps.TITLE, edgeItem.getTitle());

        cr.insert(URI_FAVORITE_APPS, cv);
    }

    public static int addFolder(EdgeItem edgeItem) {
        EdgeItemDAO.addEdgeItemToDb(edgeItem);

        // The lookup goes by title, so if two folders share a title, both get the ID of whichever
        // matching row the query returns first.
        int id = EdgeItemDAO.retrieveIdByTitle(edgeItem.getTitle());
        edgeItem.setId(id);

        if (log.isVerboseLoggable()) {
            log.v("addFolder(): Folder added: " + edgeItem.toString());
        }
        return 1;
    }

    /*
     * Retrieves the ID of the row that has the given title, or -1 if there is none.
     */
    public static int retrieveIdByTitle(String title) {
        if (log.isDebugLoggable()) {
            log.d("retrieveIdByTitle(): title = " + title);
        }
        int retVal = -1;
        String[] columns = new String[] { FavoriteApps._ID };
        ContentResolver cr = Util.getApplication().getContentResolver();

        Cursor cursor = cr.query(URI_FAVORITE_APPS, columns, FavoriteApps.TITLE + " = ?",
                new String[] { title }, null);

        // Assuming only one record with the same title; return first and only item.
        try {
            // An empty result leaves retVal at -1.
            if (cursor.moveToFirst()) {
                retVal = cursor.getInt(cursor.getColumnIndex(FavoriteApps._ID));
            }
        } finally {
            cursor.close();
        }
        if (log.isVerboseLoggable()) {
            log.v("retrieveIdByTitle(): Returning = " + retVal);
        }
        return retVal;
    }

    public static int removeAllItems(boolean doRefresh) {
        int retVal = Util.getApplication().getContentResolver()
                .delete(URI_FAVORITE_APPS, FavoriteApps._ID + ">-1", null);

        if (log.isVerboseLoggable()) {
            log.v("removeAllItems(): Number removed = " + retVal);
        }

        // Nothing is broadcast when no rows were deleted or when the caller will refresh later
        // itself.
        if (retVal > 0 && doRefresh) {
            EdgeItemDAO.refreshWidget();
        }
        return retVal;
    }

    public static void refreshWidget() {
        // The action string is the only content of the intent; any receiver registered for it
        // decides what to reload.
        Intent aIntent = new Intent(ACTION_FORCE_REFRESH);
        log.v("CallSendBroadcast", aIntent);
        Util.getApplication().sendBroadcast(aIntent);

        if (log.isDebugLoggable()) {
            log.d("refreshWidget(): broadcast intent sent = " + aIntent.toUri(0));
        }
    }

}
