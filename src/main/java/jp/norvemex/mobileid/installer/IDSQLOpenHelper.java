/*
 * Creates and migrates the SQLite file content.db, which holds the installer's components, packs,
 * favorites, downloads and delivery records. All callers share one helper from getInstance, and
 * SQLiteOpenHelper decides which hook runs: onCreate for a file with no schema, onUpgrade for one
 * stored below DATABASE_VERSION. onCreate builds all five tables in their current shape and seeds
 * favorites from the launcher's desktop items. onUpgrade runs, oldest first, every step whose
 * threshold is above the stored version. Most steps are ALTER TABLE calls that catch and log
 * SQLException, so a column that already exists is skipped and the upgrade goes on.
 */
package jp.norvemex.mobileid.installer;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.os.Environment;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.norvemex.mobileid.a.Logger;
import jp.norvemex.mobileid.installer.launcher.DesktopModelBuilder;
import jp.norvemex.mobileid.installer.launcher.IDLauncherFacadeFactory;
import jp.norvemex.mobileid.installer.launcher.model.LauncherFacadeException;
import jp.norvemex.mobileid.installer.util.Util;

public class IDSQLOpenHelper extends SQLiteOpenHelper {
    
    // current DB version
    private static final int DATABASE_VERSION = 26;
    private static final String DATABASE_NAME = "content.db";
    
    private static Logger log = 
            Logger.getLogger(IDSQLOpenHelper.class);
    
    /**
     * Set lazily by getInstance and never cleared, so the first helper built is kept for as long
     * as the class is loaded.
     */
    private static IDSQLOpenHelper mDBHelper = null;
    
    // create the helper instance (singleton pattern)
    private IDSQLOpenHelper(Context context)
    {
        // Passing DATABASE_VERSION here makes the framework call onCreate for a missing schema and
        // onUpgrade(old, 26) for an older file. A new migration needs three things: a higher
        // version, an oldVersion < N block in onUpgrade, and the matching column in the create
        // method, so that fresh and upgraded databases end up with the same columns.
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }
    
    public static synchronized IDSQLOpenHelper getInstance(Context ctx) {
        // The method is synchronized, so two threads arriving together cannot both see null and
        // build two helpers. Only the Context of the first call is used; later arguments are
        // ignored.
        if(mDBHelper == null) {
            mDBHelper = new IDSQLOpenHelper(ctx);
        }
        return mDBHelper;
    }

    /**
     * Called when the database is created for the first time.
     */
    @Override
    public void onCreate(SQLiteDatabase db)
    {
        // The framework wraps onCreate in a transaction. If any CREATE below throws, the version
        // is not recorded and onCreate runs again on the next open.
        log.d("Creating new database");
        
        // No table refers to another, so this order only decides when the favorites seeding, which
        // depends on the launcher facade, takes place.
        createComponentsTable(db);
        createPacksTable(db);
        createFavoritesTable(db);
        createDownloadsTable(db);
        createDeliveryTable(db);
    }
    
    /**
     * Creates the components table
     * 
     * @param db android database object
     */
    private void createComponentsTable(SQLiteDatabase db)
    {
        // componentVersion defaults to the number 1 in a TEXT column, so by SQLite type affinity a
        // row inserted without it stores the text '1'. isFailInstall starts at 0 unless set.
        db.execSQL("CREATE TABLE components (" +
            "_id INTEGER PRIMARY KEY AUTOINCREMENT," +
            "title TEXT, " +
            "package TEXT, " +
            "packId TEXT, " +
            "iconPackage TEXT, " +
            "iconResource TEXT, " +
            "packName TEXT, " +
            "packVersion INTEGER, " +
            "itemType INTEGER, " +
            "path TEXT, " +
            "keep TEXT, " +
            "componentVersion TEXT default 1, " +
            "MTS_contentID TEXT, " +
            "isFailInstall INTEGER default 0);");
    }
    
    /**
     * Creates the packs table
     * 
     * @param db android database object
     */
    private void createPacksTable(SQLiteDatabase db)
    {
        // Several of these columns also reach old files through upgrade steps: swIcon (v4), psiId
        // (v8), isDefault and isLocked (v9), extras (v12), packType (v15), isBackport (v16),
        // updateAvailable and enableNotification (v22), isFailInstall (v25) and coreSaveDate
        // (v26). A row inserted without packType gets the default switchable.
        db.execSQL("CREATE TABLE packs (" +
                "_id INTEGER PRIMARY KEY AUTOINCREMENT," +
                "name TEXT, " +
                "id TEXT, " +
                "psiId TEXT, " +
                "verName TEXT, " +
                "verCode INTEGER, " +
                "descr TEXT, " +
                "author TEXT, " +
                "contEmail TEXT, " +
                "contUrl TEXT, " +
                "contPhone TEXT, " +
                "icon BLOB, " +
                "swIcon BLOB, " +
                "srcUrl TEXT, " +
                "isDefault INTEGER, " +
                "isBackport INTEGER, " +
                "updateAvailable INTEGER, " + 
                "enableNotification INTEGER, " +
                "isLocked INTEGER, " +
                "extras BLOB, " +
                "packType TEXT default switchable, " +
                "isFailInstall INTEGER default 0, " +
                "coreSaveDate INTEGER);");

    }
    
    /**
     * Creates the favorites table and fills it with the current desktop items
     *  
     * @param db android database object
     */
    private void createFavoritesTable(SQLiteDatabase db)
    {
        // IF NOT EXISTS lets fixFavoritesTable reuse this method right after its DROP. Because the
        // column list is the current one, the later upgrade steps that add extras, l_id,
        // widgetPkgName and widgetClsName to favorites fail on a table made here and are only
        // logged.
        db.execSQL("CREATE TABLE IF NOT EXISTS favorites (" +
                "_id INTEGER PRIMARY KEY AUTOINCREMENT," +
                "packId STRING, " +
                "title TEXT, " +
                "intent TEXT, " +
                "itemType INTEGER, " +
                "iconType INTEGER, " +
                "iconPackage TEXT, " +
                "iconResource TEXT, " +
                "icon BLOB, " +
                "container INTEGER, " +
                "screen INTEGER, " +
                "cellX INTEGER, " +
                "cellY INTEGER, " +
                "spanX INTEGER, " +
                "spanY INTEGER, " +
                "appWidgetId INTEGER, " +
                "isShortcut INTEGER, " + 
                "uri TEXT, " +
                "displayMode INTEGER, " +
                "l_id INTEGER, " +
                "extras BLOB, " +
                "widgetPkgName TEXT, " +
                "widgetClsName TEXT);");
        
        try {
            // Converts the launcher's current desktop items to ContentValues rows, with "HOME" as
            // the second argument. This runs at first creation and also from fixFavoritesTable, so
            // an upgrade from below version 5 fills favorites with the current desktop.
            List<ContentValues> allFavorites = DesktopModelBuilder
                    .convertToCVForDB(IDLauncherFacadeFactory
                            .getFacadeInstance().getDesktop().getDesktopItems(),
                            "HOME");
            
            // A null list leaves the new table empty.
            if (allFavorites != null) {
                log.d("Saving current Favorites. " + allFavorites.size());
                
                for (ContentValues values : allFavorites) {
                    // Each row gets its own transaction, nested inside the one the framework holds
                    // around onCreate or onUpgrade, so no insert is final until that outer
                    // transaction commits. insert reports a failed row by returning -1 instead of
                    // throwing, so one bad row does not end the loop.
                    db.beginTransaction();
                    try{
                        log.v("ContentValues: " + values.toString());
                        db.insert("favorites", null, values);
                        db.setTransactionSuccessful();
                    } finally {
                        db.endTransaction();
                    }
                }
            }
        } catch (LauncherFacadeException e) {
            // A facade failure leaves the table created but empty and lets onCreate or onUpgrade
            // carry on; only the printed stack trace records it.
            e.printStackTrace();
        }
            
    }
    
    /**
     * Creates the delivery table
     * 
     * @param db android database object
     */
    private void createDeliveryTable(SQLiteDatabase db)
    {
        // Builds the statement one piece at a time (column name, type, separator), giving "CREATE
        // TABLE IF NOT EXISTS delivery (_id INTEGER PRIMARY KEY AUTOINCREMENT,deliveryId TEXT,
        // status INTEGER, ... errMsg TEXT);".
        StringBuilder deliverySQL = new StringBuilder();
        String comma = ", ";
        deliverySQL.append("CREATE TABLE IF NOT EXISTS delivery (");
        deliverySQL.append("_id");
        deliverySQL.append(" INTEGER PRIMARY KEY AUTOINCREMENT,");
        deliverySQL.append("deliveryId");
        deliverySQL.append(" TEXT");
        deliverySQL.append(comma);
        deliverySQL.append("status");
        deliverySQL.append(" INTEGER");
        deliverySQL.append(comma);
        deliverySQL.append("timeUpdated");
        deliverySQL.append(" TIMESTAMP");
        deliverySQL.append(comma);
        deliverySQL.append("packId");
        deliverySQL.append(" TEXT");
        deliverySQL.append(comma);
        deliverySQL.append("author");
        deliverySQL.append(" TEXT");
        deliverySQL.append(comma);
        deliverySQL.append("verName");
        deliverySQL.append(" TEXT");
        deliverySQL.append(comma);
        deliverySQL.append("verCode");
        deliverySQL.append(" TEXT");
        deliverySQL.append(comma);
        deliverySQL.append("latitude");
        deliverySQL.append(" TEXT");
        deliverySQL.append(comma);
        deliverySQL.append("longitude");
        deliverySQL.append(" TEXT");
        deliverySQL.append(comma);
        deliverySQL.append("flagSend");
        deliverySQL.append(" INTEGER");
        deliverySQL.append(comma);
        deliverySQL.append("errMsg");
        deliverySQL.append(" TEXT");
        deliverySQL.append(");");
        
        // Thanks to IF NOT EXISTS, a delivery table that is already present keeps its columns and
        // rows, whether this is called from onCreate or from the version-7 step.
        db.execSQL(deliverySQL.toString());
    }
    
    /**
     * Creates the downloads table
     * 
     * @param db android database object
     */
    private void createDownloadsTable(SQLiteDatabase db)
    {
        // Called by onCreate and by onUpgrade for files below version 6. Because it creates the
        // full current column list, such an upgrade gets every downloads column at once. The later
        // steps that add isDefault, isLocked, status, source, isBackportPack, packType and
        // packSize then only log their failures, and the path and status conversions find no rows
        // in the new table.
        db.execSQL("CREATE TABLE IF NOT EXISTS downloads (" +
                "_id INTEGER PRIMARY KEY AUTOINCREMENT," +
                "packId STRING, " +
                "title TEXT, " +
                "filepath TEXT, " +
                "detailsIntent TEXT, " +
                "installIntent TEXT, " +
                "percentComplete INTEGER, " +
                "isDefault INTEGER, " +
                "isBackportPack INTEGER, " +
                "isLocked INTEGER, " + 
                "status TEXT, " +
                "source TEXT, " +
                "packSize INTEGER, " +
                "packType TEXT " +
                ");");
    }
    
    /**
     * Alters the packs table to add the <b>swIcon</b> column
     * 
     * @param db android database object
     */
    private void alterPacksTable(SQLiteDatabase db)
    {
        try
        {
            // SQLite rejects adding a column that already exists. The catch turns that
            // SQLException into a log line, so onUpgrade goes on to its next step.
            db.execSQL("ALTER TABLE packs ADD swIcon BLOB;");
        }
        catch (SQLException sqle)
        {
            log.i("ALTER TABLE packs ADD swIcon failed", sqle);
        }
    }
    
    /**
     *  Alters the Downloads Table to add the <b>packSize</b> column
     * @param db db
     */
    private void alterDownloadsTablePackSize(SQLiteDatabase db) {
        try {
            // Version-24 step, using the same catch-and-log pattern as the other ALTER helpers.
            db.execSQL("ALTER TABLE downloads ADD packSize INTEGER;");
        } catch (SQLException sqle) {
            log.i("ALTER TABLE downloads ADD packSize failed", sqle);
        }
    }
    
    /**
     * Alters the packs table to add the <b>psiId</b> column
     * 
     * @param db android database object
     */
    private void alterPacksTablePSIID(SQLiteDatabase db)
    {
        try
        {
            db.execSQL("ALTER TABLE packs ADD psiId TEXT;");
        }
        catch (SQLException sqle)
        {
            log.i("ALTER TABLE packs ADD psiId failed", sqle);
        }
    }
    
    /**
     * Drops and recreates the favorites table.
     * 
     * @param db android database object
     */
    private void fixFavoritesTable(SQLiteDatabase db)
    {
        // Without IF EXISTS, the favorites table must already exist; if it does not, the
        // SQLException leaves onUpgrade and the upgrade fails. Every row stored before version 5
        // is discarded, and the recreated table holds only what the launcher facade reports now.
        db.execSQL("DROP TABLE favorites;");
        createFavoritesTable(db);
    }
    
    /**
     * Alter tables for version 9
     * 
     * @param db android database object
     */
    private void alterForVersion9(SQLiteDatabase db)
    {
        try
        {
            // Each of the four ALTERs has its own try, so a column that already exists does not
            // stop the other three from being added.
            db.execSQL("ALTER TABLE packs ADD isDefault INTEGER;");
        }
        catch (SQLException sqle)
        {
            log.i("ALTER TABLE packs ADD isDefault failed", sqle);
        }
        try
        {
            db.execSQL("ALTER TABLE packs ADD isLocked INTEGER;");
        }
        catch (SQLException sqle)
        {
            log.i("ALTER TABLE packs ADD isLocked failed", sqle);
        }
        try
        {
            db.execSQL("ALTER TABLE downloads ADD isDefault INTEGER;");
        }
        catch (SQLException sqle)
        {
            log.i("ALTER TABLE downloads ADD isDefault failed", sqle);
        }
        try
        {
            db.execSQL("ALTER TABLE downloads ADD isLocked INTEGER;");
        }
        catch (SQLException sqle)
        {
            log.i("ALTER TABLE downloads ADD isLocked failed", sqle);
        }
    }
    
    /**
     * Rewrites the filepath and the path in the install intent of downloads
     * that point to an sdcard so that they point to the external storage
     * directory.
     * 
     * @param db android database object
     */
    private void updateDownloadPaths(SQLiteDatabase db)
    {
        // Rows are first copied out of the cursor into plain maps, and the update loop only runs
        // once the cursor has been read to the end, so downloads is not changed while it is still
        // being stepped.
        List<Map<String,String>> dlList = new ArrayList<Map<String,String>>();
        String[] cols = { "packId", "filepath", "installIntent" };
        Cursor cursor = null;
        try
        {
            // SQLite's LIKE ignores ASCII case, so paths containing "SDCARD" or "SdCard" match as
            // well.
            cursor = db.query("downloads", cols, "filepath LIKE '%sdcard%' OR installIntent LIKE '%sdcard%'", null, null, null, null);
            if (cursor.moveToFirst())
            {
                final int packIDIdx = cursor.getColumnIndex("packId");
                final int filepathIdx = cursor.getColumnIndex("filepath");
                final int installIntentIdx = cursor.getColumnIndex("installIntent");
                
                do
                {
                    String packId = cursor.getString(packIDIdx);
                    String filepath = cursor.getString(filepathIdx);
                    String installIntent = cursor.getString(installIntentIdx);
                    Map<String, String> pack = new HashMap<String, String>();
                    pack.put("packId", packId);
                    pack.put("filepath", filepath);
                    pack.put("installIntent", installIntent);
                    dlList.add(pack);
                } while (cursor.moveToNext());
                
                for (Map<String, String> pack : dlList)
                {
                    String packId = pack.get("packId");
                    String filepath = pack.get("filepath");
                    String installIntent = pack.get("installIntent");
                    
                    // Keeps everything from the first "." onward and puts the external storage
                    // path in front. For example, "/sdcard/.pkgs/a.spk" becomes ".pkgs/a.spk", and
                    // then "<external storage>/.pkgs/a.spk". A row without a filepath or a "." in
                    // it (one that matched only through installIntent) has no new path, and is
                    // left as it is.
                    if (filepath == null || filepath.indexOf(".") < 0)
                    {
                        continue;
                    }
                    String newFilepath = filepath.substring(filepath.indexOf("."));
                    newFilepath = Environment.getExternalStorageDirectory().getPath()
                            + File.separator + newFilepath;
                    
                    // Replaces the text between "&path=" (6 chars) and the end of the first ".spk"
                    // (4 chars) with the URI-encoded new path. A download still in progress has no
                    // installIntent yet, and keeps none. Otherwise installIntent must contain
                    // "&path=", and have its first ".spk" after that marker; otherwise substring
                    // throws. replace() rewrites every occurrence of that old path in the intent,
                    // not just the first.
                    if (installIntent != null)
                    {
                        installIntent = installIntent.replace(installIntent.substring(installIntent.indexOf("&path=")
                                + 6, installIntent.indexOf(".spk") + 4), Uri.encode(newFilepath));
                    }
                    // When installIntent is null, ContentValues stores NULL, so a download without
                    // an intent still has none after the update.
                    ContentValues values = new ContentValues();
                    values.put("filepath", newFilepath);
                    values.put("installIntent", installIntent);
                    
                    db.beginTransaction();
                    try
                    {
                        // The key is packId, not _id, so every row with that packId is overwritten
                        // on each pass. Rows sharing a packId all end with the values computed
                        // from whichever of them comes last in dlList.
                        db.update("downloads", values, "packId=?", new String[] { packId });
                        db.setTransactionSuccessful();
                    }
                    finally
                    {
                        db.endTransaction();
                    }
                }
            }
        }
        finally
        {
            if (cursor != null)
            {
                // The cursor is closed even when a substring call above throws on an intent it
                // cannot parse; the exception itself still propagates out of onUpgrade.
                cursor.close();
            }
        }
    }
    
    /**
     * alters the downloads table and adds the isBackportPack column
     * 
     * @param db android database
     */
    private void alterDownloadsTableColumn(SQLiteDatabase db)
    {
        try
        {
            // Version-14 step; an existing column is only logged.
            db.execSQL("ALTER TABLE downloads ADD isBackportPack INTEGER;");
        }
        catch (SQLException e)
        {
            log.i("ALTER TABLE downloads ADD isBackportPack failed", e);
        }
    }
    
    /**
     * Alters the packs table and adds the packType column
     * 
     * @param db Android database
     */
    private void alterPacksTableCOPColumn(SQLiteDatabase db)
    {
        try
        {
            // When SQLite adds a column with a default, existing rows read back that default, so
            // every pack stored before version 15 reports packType switchable.
            db.execSQL("ALTER TABLE packs ADD packType TEXT default switchable;");
        }
        catch (SQLException e)
        {
            log.i("ALTER TABLE packs ADD packType failed", e);
        }
    }
    
    /**
     * Alters the packs table and adds the isBackport column
     * 
     * @param db Android database
     */
    private void alterPacksTableBackport(SQLiteDatabase db)
    {
        try
        {
            db.execSQL("ALTER TABLE packs ADD isBackport INTEGER;");
        }
        catch (SQLException e)
        {
            log.i("ALTER TABLE packs ADD isBackport failed", e);
        }
    }
    
    /**
     * Adds the updateAvailable and enableNotification columns to the packs table
     * 
     * @param db android database
     */
    private void alterPacksTableUpdate(SQLiteDatabase db)
    {
        log.d("Adding status column for v22");
        
        // Last update availability
        try {
            // No default is given, so packs stored before version 22 read NULL for both of these
            // columns.
            db.execSQL("ALTER TABLE packs ADD updateAvailable BOOLEAN;");
        } catch (SQLException e){
            log.i("ALTER TABLE packs ADD updateAvailable failed", e);
        }
        
        // Notification enable status
        try {
            db.execSQL("ALTER TABLE packs ADD enableNotification BOOLEAN;");
        } catch (SQLException e) {
            log.i("ALTER TABLE packs ADD enableNotification failed", e);
        }
    }
    
    /**
     * Adds the <b>status</b> column to the downloads table
     * also adds source column.
     * 
     * @param db android database
     */
    private void alterDownloadsTableStatus(SQLiteDatabase db)
    {
        log.d("Adding status column for v13");
        try
        {
            // For existing rows, status and source stay NULL until convertDownloadStatus, which
            // onUpgrade calls next in the same version-13 block, fills them in.
            db.execSQL("ALTER TABLE downloads ADD status TEXT;");
        }
        catch (SQLException e)
        {
            log.i("ALTER TABLE downloads ADD status failed", e);
        }
        
        try {
            db.execSQL("ALTER TABLE downloads ADD source TEXT;");
        } catch (SQLException e) {
            log.i("ALTER TABLE downloads ADD source failed", e);
        }
    }
    
    /**
     * Adds the componentVersion column to the components table
     * 
     * @param db android database
     */
    private void alterComponentsTableVersion(SQLiteDatabase db)
    {
        log.d("Adding version column for v20");
        try
        {
            // Existing components read back the default 1 for componentVersion.
            db.execSQL("ALTER TABLE components ADD componentVersion TEXT default 1;");
        }
        catch (SQLException e)
        {
            log.i("ALTER TABLE components ADD componentVersion failed", e);
        }
    }
    
    /**
     * Adds the MTS_contentID column to the components table
     * 
     * @param db android database
     */
    private void alterComponentsTableContentID(SQLiteDatabase db)
    {
        log.d("Adding version column for v21");
        try
        {
            db.execSQL("ALTER TABLE components ADD MTS_contentID TEXT;");
        }
        catch (SQLException e)
        {
            log.i("ALTER TABLE components ADD MTS_contentID failed", e);
        }
    }
    
    /**
     * Adds the <b>packType</b> column to the downloads table
     *
     * @param db android database
     */
    private void alterDownloadTablePackType(SQLiteDatabase db) {
        log.d("Adding packType column for v23");
        try {
            db.execSQL("ALTER TABLE downloads ADD packType TEXT;");
        } catch (SQLException e) {
            log.i("ALTER TABLE downloads ADD packType failed", e);
        }
    }
    
    /**
     * Version-25 step for packs. Through the default, existing rows read 0 for isFailInstall.
     */
    private void alterPacksTableInstallFail(SQLiteDatabase db) {
        
        log.d("Adding packType column for v25");
        
        try {
            db.execSQL("ALTER TABLE packs ADD isFailInstall INTEGER default 0;");
        } catch (SQLException e) {
            log.i("ALTER TABLE packs ADD isFailInstall failed", e);
        }
    }
    
    /**
     * The same column for components; onUpgrade calls this in the version-25 block, right after
     * the packs step.
     */
    private void alterComponentsTableInstallFail(SQLiteDatabase db) {
        
        log.d("Adding packType column for v25");
        
        try {
            db.execSQL("ALTER TABLE components ADD isFailInstall INTEGER default 0;");
        } catch (SQLException e) {
            log.i("ALTER TABLE components ADD isFailInstall failed", e);
        }
    }

    /**
     * Adds the coreSaveDate column to the packs table
     * 
     * @param db
     *            android database
     */
    private void alterPacksTableCoreSaveDate(SQLiteDatabase db) {
        try {
            // Version-26 step. There is no default, so existing packs read NULL for coreSaveDate.
            db.execSQL("ALTER TABLE packs ADD coreSaveDate INTEGER;");
        } catch (SQLException e) {
            log.i("ALTER TABLE packs ADD coreSaveDate failed", e);
        }
    }
    
    /**
     * Fills in the status and source columns of existing downloads
     * 
     * @param db android database
     */
    private void convertDownloadStatus(SQLiteDatabase db)
    {
        // The same updateValues object serves each pair of calls. The completed-case call sets
        // status and source, and the in-progress call after it replaces only status, so the source
        // carries over. A fresh object is made before the next source, so each pair starts from
        // its own values.
        ContentValues updateValues = new ContentValues();
        
        // Completed Delivery downloads
        try
        {
            // Each of the six updates has its own catch, so one that fails still lets the later
            // ones run.
            updateValues.put("status", "READY_TO_INSTALL");
            updateValues.put("source", "DELIVERY");
            // percentComplete has INTEGER affinity, so the bound text "100" is compared as the
            // number 100. Example: a row at 100 whose intent contains
            // ACTION_INSTALL_FROM_BG_DL_DELIVERY becomes READY_TO_INSTALL with source DELIVERY.
            db.update("downloads",
                    updateValues,
                    "percentComplete = ? AND installIntent LIKE '%ACTION_INSTALL_FROM_BG_DL_DELIVERY%'",
                    new String[] { "100" });
        }
        catch (Exception e)
        {
            log.i("Failed to update DL status for Delivery records", e);
        }
        
        // Delivery downloads in progress
        try
        {
            // Example: a row at 40 with the same intent marker becomes DOWNLOADING, and keeps
            // source DELIVERY through the entry left over from the call above. A row whose
            // percentComplete is NULL or above 100 matches neither call and keeps a NULL status.
            updateValues.put("status", "DOWNLOADING");
            db.update("downloads",
                    updateValues,
                    "percentComplete < ? AND installIntent LIKE '%ACTION_INSTALL_FROM_BG_DL_DELIVERY%'",
                    new String[] { "100" });
        }
        catch (Exception e)
        {
            log.i("Failed to update DL status for Delivery records in progress", e);
        }
        
        // Completed PSI downloads
        try
        {
            updateValues = new ContentValues();
            updateValues.put("status", "READY_TO_INSTALL");
            updateValues.put("source", "PSI");
            // The fromUrl flag in installIntent sets the source: false means PSI here and true
            // means URL below. A row with none of the three markers keeps NULL for both status and
            // source.
            db.update("downloads",
                    updateValues,
                    "percentComplete = ? AND installIntent LIKE '%&fromUrl=false%'",
                    new String[] { "100" });
        }
        catch (Exception e)
        {
            log.i("Failed to update DL status for PSI records", e);
        }
        
        // PSI downloads in progress
        try
        {
            updateValues.put("status", "DOWNLOADING");
            db.update("downloads", updateValues,
                    "percentComplete < ? AND installIntent LIKE '%&fromUrl=false%'",
                    new String[] { "100" });
        }
        catch (Exception e)
        {
            log.i("Failed to update DL status for PSI records in progress", e);
        }
        
        // Completed URL downloads
        try
        {
            updateValues = new ContentValues();
            updateValues.put("status", "READY_TO_INSTALL");
            updateValues.put("source", "URL");
            db.update("downloads",
                    updateValues,
                    "percentComplete = ? AND installIntent LIKE '%&fromUrl=true%'",
                    new String[] { "100" });
        }
        catch (Exception e)
        {
            log.i("Failed to update DL status for URL records", e);
        }
        
        // URL downloads in progress
        try
        {
            updateValues.put("status", "DOWNLOADING");
            db.update("downloads",
                    updateValues,
                    "percentComplete < ? AND installIntent LIKE '%&fromUrl=true%'",
                    new String[] { "100" });
        }
        catch (Exception e)
        {
            log.i("Failed to update DL status for PSI records in progress", e);
        }
    }
    
    /**
     * Reads itemData and profileNum from the favorites rows that have either, passes them through
     * ContentValuesFactory.forDB, and writes the result back by _id, one transaction per row.
     */
    private void convertMotoExtras(SQLiteDatabase db)
    {
        Cursor cursor = null;
        String[] cols = { "_id", "itemData", "profileNum" };
        ContentValues values;
        
        try
        {
            cursor = db.query("favorites", cols,
                    "itemData NOT NULL OR profileNum NOT NULL", null, null, null,
                    null);
            
            if (cursor.moveToFirst())
            {
                
                final int IDIdx = cursor.getColumnIndex("_id");
                final int itemDataIdx = cursor.getColumnIndex("itemData");
                final int profileIdx = cursor.getColumnIndex("profileNum");
                
                do
                {
                    String id = cursor.getString(IDIdx);
                    String itemData = null;
                    Integer profileNum = null;
                    
                    if (!cursor.isNull(itemDataIdx))
                    {
                        itemData = cursor.getString(itemDataIdx);
                    }
                    
                    if (!cursor.isNull(profileIdx))
                    {
                        // The value is boxed into an Integer, so null can stand for an empty
                        // column; ContentValues then stores NULL for it.
                        profileNum = cursor.getInt(profileIdx);
                    }
                    
                    if (itemData != null || profileNum != null)
                    {
                        values = new ContentValues();
                        values.put("itemData", itemData);
                        values.put("profileNum", profileNum);
                        
                        // The row is written back with whatever forDB returns for these two
                        // values. The update only touches the columns named in that result.
                        values = ContentValuesFactory.forDB(values);
                        db.beginTransaction();
                        try
                        {
                            db.update("favorites", values, "_id=?", new String[] { id });
                            db.setTransactionSuccessful();
                        }
                        finally
                        {
                            db.endTransaction();
                        }
                    }
                    
                } while (cursor.moveToNext());
            }
            
        }
        finally
        {
            if (cursor != null)
            {
                cursor.close();
            }
        }
    }
    
    /**
     * Moves the widget package and class names of widget items out of the
     * icon columns into the widget columns.
     * 
     * @param db android database
     */
    private void convertWidgetValues(SQLiteDatabase db)
    {
        Cursor cursor = null;
        String[] cols = { "_id", "iconPackage", "iconResource" };
        ContentValues values;
        
        try
        {
            // Only rows with itemType 4 are rewritten; all other favorites rows keep their values.
            cursor = db.query("favorites", cols, "itemType = 4", null, null, null, null);
            
            if (cursor.moveToFirst())
            {
                
                final int IDIdx = cursor.getColumnIndex("_id");
                final int iconPackageIdx = cursor.getColumnIndex("iconPackage");
                final int iconResourceIdx = cursor.getColumnIndex("iconResource");
                
                do
                {
                    String id = cursor.getString(IDIdx);
                    String widgetPkgName = null;
                    String widgetClsName = null;
                    
                    if (!cursor.isNull(iconPackageIdx))
                    {
                        widgetPkgName = cursor.getString(iconPackageIdx);
                    }
                    
                    if (!cursor.isNull(iconResourceIdx))
                    {
                        widgetClsName = cursor.getString(iconResourceIdx);
                    }
                    
                    // Both icon columns are cleared and their old values move over: iconPackage
                    // goes to widgetPkgName and iconResource goes to widgetClsName. A NULL source
                    // value becomes NULL in the target, and the row is rewritten even when both
                    // were NULL.
                    values = new ContentValues();
                    values.putNull("iconPackage");
                    values.putNull("iconResource");
                    values.put("widgetPkgName", widgetPkgName);
                    values.put("widgetClsName", widgetClsName);
                    
                    // Each row gets its own transaction, nested in onUpgrade's. The row is matched
                    // by _id, which is read back as a string for the bind argument.
                    db.beginTransaction();
                    try
                    {
                        db.update("favorites", values, "_id=?", new String[] { id });
                        db.setTransactionSuccessful();
                    }
                    finally
                    {
                        db.endTransaction();
                    }
                    
                } while (cursor.moveToNext());
            }
            
        }
        finally
        {
            if (cursor != null)
            {
                cursor.close();
            }
        }
    }
    
    /**
     * Version-11 step: adds extras and l_id to favorites, each ALTER with its own catch.
     */
    private void addExtrasColumn(SQLiteDatabase db)
    {
        
        try
        {
            db.execSQL("ALTER TABLE favorites ADD extras BLOB;");
            // convertMotoExtras shares a try with the ALTER, so it runs only when extras was just
            // added. On a favorites table recreated at version 5, the ALTER fails and the
            // conversion is skipped. An SQLException thrown by the conversion also lands in this
            // catch and is logged under the ALTER message.
            if (Util.isMotoMB855())
            {
                convertMotoExtras(db);
            }
        }
        catch (SQLException sqle)
        {
            log.i("ALTER TABLE favorites ADD extras failed", sqle);
        }
        
        try
        {
            db.execSQL("ALTER TABLE favorites ADD l_id INTEGER;");
        }
        catch (SQLException sqle)
        {
            log.i("ALTER TABLE favorites ADD l_id failed", sqle);
        }
    }
    
    /**
     * Version-12 step: adds extras to packs and the two widget columns to favorites, which
     * convertWidgetValues then fills.
     */
    private void addScreenColumns(SQLiteDatabase db)
    {
        try
        {
            db.execSQL("ALTER TABLE packs ADD extras BLOB;");
        }
        catch (SQLException sqle)
        {
            log.i("ALTER TABLE packs ADD extras failed", sqle);
        }
        
        // Widget items were previously stored with their package name and
        // class name in the icon columns
        try
        {
            db.execSQL("ALTER TABLE favorites ADD widgetPkgName TEXT;");
        }
        catch (SQLException sqle)
        {
            log.i("ALTER TABLE favorites ADD widgetPkgName failed", sqle);
        }
        
        try
        {
            db.execSQL("ALTER TABLE favorites ADD widgetClsName TEXT;");
        }
        catch (SQLException sqle)
        {
            log.i("ALTER TABLE favorites ADD widgetClsName failed", sqle);
        }
    }
    
    /**
     * Upgrade the database if needed
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
    {
        // Each check reads only oldVersion, and the checks do not depend on one another. An
        // upgrade from 3 runs every block below in order, while one from 24 runs only the
        // version-25 and version-26 blocks. newVersion is never read, and no block is keyed to 17,
        // 18 or 19.
        log.v("onUpgrade()");
        if (oldVersion < 4)
        {
            alterPacksTable(db);
        }
        if (oldVersion < 5)
        {
            // This recreation runs before the version-11 and version-12 favorites steps, so those
            // later ALTERs meet the full recreated table.
            fixFavoritesTable(db);
        }
        if (oldVersion < 6)
        {
            createDownloadsTable(db);
        }
        if (oldVersion < 7)
        {
            createDeliveryTable(db);
        }
        if (oldVersion < 8)
        {
            alterPacksTablePSIID(db);
        }
        if (oldVersion < 9)
        {
            alterForVersion9(db);
        }
        
        if (oldVersion < 10)
        {
            // Runs after the downloads table exists (version 6), and only once its version-9
            // columns have been tried.
            updateDownloadPaths(db);
        }
        
        if (oldVersion < 11)
        {
            addExtrasColumn(db);
        }
        if (oldVersion < 12)
        {
            addScreenColumns(db);
            // Must come after addScreenColumns, because the conversion writes widgetPkgName and
            // widgetClsName, which that call adds.
            convertWidgetValues(db);
        }
        if (oldVersion < 13)
        {
            alterDownloadsTableStatus(db);
            // Must come after alterDownloadsTableStatus, because it writes the status and source
            // columns added there.
            convertDownloadStatus(db);
        }
        if (oldVersion < 14)
        {
            alterDownloadsTableColumn(db);
        }
        if (oldVersion < 15)
        {
            alterPacksTableCOPColumn(db);
        }
        if (oldVersion < 16)
        {
            alterPacksTableBackport(db);
        }
        
        if (oldVersion < 20)
        {
            alterComponentsTableVersion(db);
        }
        
        if (oldVersion < 21)
        {
            alterComponentsTableContentID(db);
        }
        
        if (oldVersion < 22) {
            alterPacksTableUpdate(db);
        }
        
        if (oldVersion < 23) {
            alterDownloadTablePackType(db);
        }
        
        if (oldVersion < 24) {
            alterDownloadsTablePackSize(db);
        }
        
        if (oldVersion < 25) {
            alterPacksTableInstallFail(db);
            alterComponentsTableInstallFail(db);
        }

        if (oldVersion < 26) {
            // This is the newest step. A later one goes below it with the next threshold, together
            // with a raised DATABASE_VERSION and the column in createPacksTable or the matching
            // create method.
            alterPacksTableCoreSaveDate(db);
        }
    }

}
