/*
 * Uninstalls the content of one pack, or of every pack except the default one when no pack id is
 * given, and then removes the records and files kept for it. onHandleIntent either deletes only
 * the pack's database rows, or collects items from the intent extras or through loadContent and
 * removes them by type in a fixed order: ringtones, wallpapers, apps, bookmarks, shortcuts. A
 * progress broadcast follows each item, and afterwards it restores the launcher desktop and
 * deletes provider rows and per-pack files. It then clears or prunes pack records, broadcasts
 * ACTION_FINISHED, and, if no pack is active any more, switches to the first switchable pack. App
 * removal is synchronous: uninstallApp blocks on mPackageManagerSignal until DeleteObserver
 * reports a result.
 */
package jp.norvemex.mobileid.installer.service;

import android.app.IntentService;
import android.app.WallpaperManager;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.IPackageDeleteObserver;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Parcelable;
import android.provider.MediaStore;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import jp.norvemex.mobileid.a.Logger;
import jp.norvemex.mobileid.installer.BuildConfig;
import jp.norvemex.mobileid.installer.ContentProvider;
import jp.norvemex.mobileid.installer.IDSQLOpenHelper;
import jp.norvemex.mobileid.installer.PackSwitcherLoader;
import jp.norvemex.mobileid.installer.launcher.IDLauncherFacade;
import jp.norvemex.mobileid.installer.launcher.IDLauncherFacadeFactory;
import jp.norvemex.mobileid.installer.launcher.model.Desktop;
import jp.norvemex.mobileid.installer.launcher.model.DesktopFolder;
import jp.norvemex.mobileid.installer.launcher.model.DesktopItem;
import jp.norvemex.mobileid.installer.launcher.model.ItemType;
import jp.norvemex.mobileid.installer.launcher.model.LauncherFacadeException;
import jp.norvemex.mobileid.installer.mts.MtsServicePackParser;
import jp.norvemex.mobileid.installer.pack.model.PackInfo;
import jp.norvemex.mobileid.installer.pack.model.PackItem;
import jp.norvemex.mobileid.installer.pack.model.ServicePack;
import jp.norvemex.mobileid.installer.util.BookmarkUtil;
import jp.norvemex.mobileid.installer.util.DownloadCPHelper;
import jp.norvemex.mobileid.installer.util.InstallerUtil;
import jp.norvemex.mobileid.installer.util.PackCPHelper;
import jp.norvemex.mobileid.installer.util.Util;
import jp.norvemex.mobileid.jv.hubble.tasks.reportstatus.ReportStatusHelper;
import jp.norvemex.mobileid.jv.hubble.tasks.reportstatus.ReportStatusSerializer;

/**
 * IntentService hands each intent to onHandleIntent on a single worker thread, one at a time, so
 * the instance fields below serve one request at a time; only the delete observer's result is
 * passed in from outside, through mPackageManagerSignal.
 */
public class ServiceUninstaller extends IntentService {

    private static Logger log = Logger.getLogger(ServiceUninstaller.class);

    /**
     * Private extra keys read only by onHandleIntent and written only by buildUninstallIntent, so
     * the two must change together.
     */
    private static final String EXTRA_PACK_ID = "com.evdaro.w.installer.packId";
    private static final String EXTRA_RINGTONES = "com.evdaro.w.installer.ringtones";
    private static final String EXTRA_WALLPAPERS = "com.evdaro.w.installer.wallpapers";
    private static final String EXTRA_APPS = "com.evdaro.w.installer.apps";
    private static final String EXTRA_BOOKMARKS = "com.evdaro.w.installer.bookmarks";
    private static final String EXTRA_SHORTCUTS = "com.evdaro.w.installer.shortcuts";

    /**
     * Integer 0 to 100, the share of the current request's items processed so far, computed
     * against mCount.
     */
    public static final String EXTRA_PERCENT_FINISHED = "com.evdaro.w.installer.EXTRA_PERCENT_FINISHED";
    /**
     * The PackItem just processed, put as a Parcelable so receivers can tell which row to update.
     */
    public static final String EXTRA_REMOVED_ITEM = "com.evdaro.w.installer.EXTRA_REMOVED_ITEM";

    /**
     * One action per item type, sent once per processed item; ACTION_FINISHED is sent once per
     * request. buildReceiverFilter registers exactly these actions.
     */
    public static final String ACTION_REMOVED_RINGTONE = "com.evdaro.w.installer.ACTION_REMOVED_RINGTONE";
    public static final String ACTION_REMOVED_WALLPAPER = "com.evdaro.w.installer.ACTION_REMOVED_WALLPAPER";
    public static final String ACTION_REMOVED_APP = "com.evdaro.w.installer.ACTION_REMOVED_APP";
    public static final String ACTION_REMOVED_BOOKMARKS = "com.evdaro.w.installer.ACTION_REMOVED_BOOKMARKS";
    public static final String ACTION_REMOVED_SHORTCUTS = "com.evdaro.w.installer.ACTION_REMOVED_SHORTCUTS";
    public static final String ACTION_FINISHED = "com.evdaro.w.installer.ACTION_FINISHED";

    /**
     * Total item count of the current request; a float so the progress division in onHandleIntent
     * is not integer division.
     */
    private float mCount = 0f;
    /**
     * One Intent reused for every broadcast: setAction and putExtra overwrite the previous values,
     * and extras from earlier items stay on it, including when ACTION_FINISHED is sent.
     */
    final Intent broadcast = new Intent();
    private SQLiteOpenHelper mOpenHelper;

    /**
     * Set in onCreate and used by uninstallApp to start package deletion.
     */
    private PackageManager mPackageManager;
    /**
     * One observer instance serves every app deletion; its callback sets mPackageDeleted and wakes
     * the waiting worker.
     */
    private final IPackageDeleteObserver mAppDeleteObserver = new DeleteObserver();
    /**
     * Monitor guarding mPackageDeleted and used for wait/notifyAll between uninstallApp and
     * DeleteObserver.
     */
    private final Object mPackageManagerSignal = new Object();
    /**
     * Reset to false before each app deletion and set to true by the observer; always read and
     * written under mPackageManagerSignal.
     */
    private boolean mPackageDeleted;

    /**
     * The name is passed to IntentService, which uses it for its worker thread.
     */
    public ServiceUninstaller(String name) {
        super(name);
    }

    /**
     * Public no-argument constructor, which the platform needs to create the service from an
     * Intent.
     */
    public ServiceUninstaller() {
        super("ServiceUninstaller");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Fetched in onCreate rather than in a constructor because the service's context is only
        // attached once the platform has created it.
        mPackageManager = getPackageManager();
    }

    /**
     * Runs one uninstall request in two modes chosen by the "deleteContentsOnlyFromDatabase"
     * extra; both modes end with the same pack-record cleanup, the ACTION_FINISHED broadcast and
     * the optional pack switch.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        // Non-null if a single pack is uninstalled
        final String packId = intent.getStringExtra(EXTRA_PACK_ID);
        // When true, both branches also remove component rows of packs whose only component has
        // item type 4, through deleteOccourOnlyOncePackIdInDB.
        Boolean isAllContentSelected = intent.getBooleanExtra("isAllContentSelected", false);
        PackInfo deletedPackInfo = null;
        // Database-only mode: nothing on the device is uninstalled, no files or launcher items are
        // touched and no per-item progress broadcasts are sent.
        if (intent.getBooleanExtra("deleteContentsOnlyFromDatabase", false)) {
            // Delete the pack's records from the database only
            if (packId != null) {
                PackCPHelper.loadPackDetails(this, packId);
            }
            ContentResolver cr = getContentResolver();
            // The same pack id keys three provider tables; the packs table names its column "id",
            // the other two "packId".
            String where = "packId=?";
            String[] args = { packId };
            int cr_deleted_no = cr.delete(ContentProvider.URI, where, args); // table of components for launcher.
            cr_deleted_no = cr.delete(ContentProvider.URI_PACKS, "id=?", args); // table of packs for launcher.
            cr_deleted_no = cr.delete(ContentProvider.URI_INSTALLER_FAVORITES, "packId=?", args); // table of favorites for launcher.

            if (isAllContentSelected) {
                deleteOccourOnlyOncePackIdInDB();
            }

        } else {
            // Full mode: an UNINSTALL status report for the pack is saved before any content is
            // removed. The reset clears earlier report state for the same pack id first.
            if (packId != null) {
                deletedPackInfo = PackCPHelper.loadPackDetails(this, packId);
                if (deletedPackInfo != null) {
                    ReportStatusHelper.reset(packId);
                    ReportStatusHelper reportHelper = ReportStatusHelper.getInstance(packId);
                    reportHelper.setStateOnlyOnce(ReportStatusHelper.State.UNINSTALL);
                    reportHelper.addStatus(deletedPackInfo.id, null, ReportStatusHelper.Type.PACK, deletedPackInfo.version, true, null);
                    new ReportStatusSerializer().save(reportHelper);
                }
            }

            // Empty lists that loadContent fills in place; when the intent carries lists they
            // replace these.
            ArrayList<PackItem> apps = new ArrayList<PackItem>();
            ArrayList<PackItem> ringtones = new ArrayList<PackItem>();
            ArrayList<PackItem> wallpapers = new ArrayList<PackItem>();
            ArrayList<PackItem> bookmarks = new ArrayList<PackItem>();
            ArrayList<PackItem> shortcuts = new ArrayList<PackItem>();

            // buildUninstallIntent puts the apps list together with the other lists or not at all,
            // so one key tells which case applies. With a null packId, loadContent gathers content
            // from every pack except the default one.
            if (!intent.hasExtra(EXTRA_APPS)) {
                // Get the content ourselves
                loadContent(this, packId, apps, ringtones, wallpapers, bookmarks, shortcuts);
            } else {
                apps = intent.getParcelableArrayListExtra(EXTRA_APPS);
                ringtones = intent.getParcelableArrayListExtra(EXTRA_RINGTONES);
                wallpapers = intent.getParcelableArrayListExtra(EXTRA_WALLPAPERS);
                // When bookmarks are unsupported the list stays empty; buildUninstallIntent never
                // puts it in that case either.
                if (!BuildConfig.UNSUPPORT_BOOKMARK) {
                    bookmarks = intent.getParcelableArrayListExtra(EXTRA_BOOKMARKS);
                }
                shortcuts = intent.getParcelableArrayListExtra(EXTRA_SHORTCUTS);
            }

            // Example: 2 ringtones, 1 wallpaper, 3 apps, 0 bookmarks and 2 shortcuts give 8; after
            // the third item the progress is (3/8)*100 = 37.5, sent as 37, and the last item gives
            // 100. When the total is 0, no loop body runs, so nothing is divided by zero.
            mCount = (ringtones.size() + wallpapers.size() + apps.size() + bookmarks.size() + shortcuts.size());
            float percent = 0f;
            // percent keeps counting across all five loops, so the loop order here fixes the order
            // of removal and of progress reports.
            for (PackItem item : ringtones) {
                uninstallRingtone(item);
                broadcast.setAction(ACTION_REMOVED_RINGTONE);
                broadcast.putExtra(EXTRA_REMOVED_ITEM, (Parcelable) item);
                broadcast.putExtra(EXTRA_PERCENT_FINISHED, (int) ((++percent / mCount) * 100));
                log.v("CallSendBroadcast", broadcast);
                sendBroadcast(broadcast);
            }
            for (PackItem item : wallpapers) {
                uninstallWallpaper(item);
                broadcast.setAction(ACTION_REMOVED_WALLPAPER);
                broadcast.putExtra(EXTRA_REMOVED_ITEM, (Parcelable) item);
                broadcast.putExtra(EXTRA_PERCENT_FINISHED, (int) ((++percent / mCount) * 100));
                log.v("CallSendBroadcast", broadcast);
                sendBroadcast(broadcast);
            }
            // uninstallApp waits for the system to finish deleting the package before returning;
            // removing the app's launcher icon can leave an empty folder, which is cleared
            // straight after each app.
            for (PackItem item : apps) {
                uninstallApp(item);
                removeEmptyFoldersfromDesktop();
                broadcast.setAction(ACTION_REMOVED_APP);
                broadcast.putExtra(EXTRA_REMOVED_ITEM, (Parcelable) item);
                broadcast.putExtra(EXTRA_PERCENT_FINISHED, (int) ((++percent / mCount) * 100));
                log.v("CallSendBroadcast", broadcast);
                sendBroadcast(broadcast);
            }
            if (!BuildConfig.UNSUPPORT_BOOKMARK) {
                for (PackItem item : bookmarks) {
                    log.i( "uninstall on handle intent");
                    uninstallBookmarks(item);
                    broadcast.setAction(ACTION_REMOVED_BOOKMARKS);
                    broadcast.putExtra(EXTRA_REMOVED_ITEM, (Parcelable) item);
                    broadcast.putExtra(EXTRA_PERCENT_FINISHED, (int) ((++percent / mCount) * 100));
                    log.v("CallSendBroadcast", broadcast);
                    sendBroadcast(broadcast);
                }
            }
            // Shortcuts can also sit inside folders, so empty folders are swept again after each
            // one.
            for (PackItem item : shortcuts) {
                log.i( "uninstall on shortcuts handle intent");
                uninstallShortcuts(item);
                removeEmptyFoldersfromDesktop();
                broadcast.setAction(ACTION_REMOVED_SHORTCUTS);
                broadcast.putExtra(EXTRA_REMOVED_ITEM, (Parcelable) item);
                broadcast.putExtra(EXTRA_PERCENT_FINISHED, (int) ((++percent / mCount) * 100));
                log.v("CallSendBroadcast", broadcast);
                sendBroadcast(broadcast);
            }

            // Re-applies the launcher's current desktop once all per-item removals are done; a
            // failure is only logged and cleanup continues.
            try {
                IDLauncherFacade facade = IDLauncherFacadeFactory.getFacadeInstance();
                facade.restoreDesktop(facade.getDesktop());
            } catch (LauncherFacadeException e) {
                log.i( "LauncherFacadeException", e);
            }

            // Pack-level rows are removed only after the per-item steps, which look up and delete
            // individual rows in the same tables.
            ContentResolver cr = getContentResolver();
            String where = "packId=?";
            String[] args = { packId };
            int cr_deleted_no = cr.delete(ContentProvider.URI, where, args); // table of components for launcher.
            cr_deleted_no = cr.delete(ContentProvider.URI_PACKS, "id=?", args); // table of packs for launcher.
            cr_deleted_no = cr.delete(ContentProvider.URI_INSTALLER_FAVORITES, "packId=?", args); // table of favorites for launcher.

            // remove directory /icons/<pack_id>
            String iconDirPath = Util.getApplication().getFilesDir().getAbsoluteFile() + "/icons/" + packId;
            // Per-pack icon directory under the app's files directory, e.g. files/icons/<packId>,
            // removed with its contents.
            File iconDir = new File(iconDirPath);
            InstallerUtil.deleteFolder(iconDir);

            // Remove thumbnail, wallpaper and hometxt.
            new File(getFilesDir(), "th-wp-" + packId + ".png").delete();
            // File.delete just returns false when a file does not exist, so a pack without a
            // wallpaper or ringtone file leaves these calls with no effect.
            new File(getFilesDir(), "wp-" + packId + ".png").delete();

            new File(getFilesDir(), "wp-" + packId + ".txt").delete();
            new File(getFilesDir(), "rt-notification" + packId).delete();
            new File(getFilesDir(), "rt-ringtone" + packId).delete();

            if (isAllContentSelected) {
                deleteOccourOnlyOncePackIdInDB();
            }

            // Delete the pack .fi if it was in files.
            if (deletedPackInfo != null && deletedPackInfo.srcUrl != null && deletedPackInfo.srcUrl.startsWith("http")) {
                // The cached pack file is named by the hex form of the source URL's hashCode plus
                // ".fi", e.g. a hashCode of -1 gives "ffffffff.fi". It is removed only for sources
                // starting with "http".
                File darkFile = new File(getFilesDir(), Integer.toHexString(deletedPackInfo.srcUrl.hashCode()) + ".fi");
                darkFile.delete();
            }

        }

        // With a pack id, the active flag is cleared if that pack was active and its record is
        // deleted; without one, every non-core, non-default pack left with no content is pruned.
        if (packId != null) {
            // Delete the pack data from the content provider and check if we need to "delete current"
            PackInfo activePackInfo = DownloadCPHelper.getActivePackInfo(this);
            handleDeleteCurrent(packId, activePackInfo);
            PackCPHelper.deletePackId(this, packId);
        } else {
            deleteUnusedPackIds();
        }

        // ACTION_FINISHED is sent before the pack switch below, so receivers can get it while the
        // switch is still under way.
        broadcast.setAction(ACTION_FINISHED);
        log.v("CallSendBroadcast", broadcast);
        sendBroadcast(broadcast);

        // Switch to the first switchable pack if the current pack was uninstalled
        PackInfo activePackInfo = DownloadCPHelper.getActivePackInfo(this);
        // The active pack is null when handleDeleteCurrent cleared it or when none was set; the
        // first entry of the switchable list then becomes the new pack.
        if (activePackInfo == null) {
            ArrayList<PackInfo> activePackDetails = PackCPHelper.loadSwitchablePackDetails(this);
            if (activePackDetails != null && activePackDetails.size() > 0) {
                Desktop switchDesktop = ContentProvider.getDesktop(this, activePackDetails.get(0).id);
                try {
                    IDLauncherFacade facade = IDLauncherFacadeFactory.getFacadeInstance();
                    // Order matters: desktop first, then wallpaper, then the saved active-pack
                    // info. If restoreDesktop throws, the wallpaper and active pack stay
                    // unchanged.
                    facade.restoreDesktop(switchDesktop);

                    // Load new wallpaper from pack after applying for launcher.
                    loadNewWallpaper(activePackDetails.get(0), this);

                    // Set the new active pack as normal and not the backup core.
                    MtsServicePackParser.saveActivePackInfo(this, activePackDetails.get(0), false);
                } catch (LauncherFacadeException e) {
                    log.w( "failed to switch packs", e);
                }
            }
        }

    }

    /**
     * Deletes top-level desktop folders whose child list is null or empty, one facade call per
     * folder. The instanceof check guards the cast for items reporting the FOLDER type; launcher
     * errors are logged and ignored.
     */
    private void removeEmptyFoldersfromDesktop() {
        try {
            IDLauncherFacade facade = IDLauncherFacadeFactory.getFacadeInstance();
            List<DesktopItem> itemList = facade.getDesktop().getDesktopItems();

            if (itemList != null) {
                for (DesktopItem item : itemList) {
                    if (item.getItemType().toString().equals("FOLDER")) {
                        if (item instanceof DesktopFolder) {
                            List<DesktopItem> tmpList = ((DesktopFolder) item).getChildren();
                            if (tmpList == null || tmpList.size() == 0) {
                                long itemToDelete[] = { item.getId() };
                                facade.deleteDesktopItemsByIDNoNotify(itemToDelete);
                            }
                        }
                    }
                }
            }
        } catch (LauncherFacadeException e) {
            log.i( "LauncherFacadeException", e);
        }
    }

    /**
     * Clears the stored active pack only when its id equals packId; a null active pack or a
     * different id leaves it untouched.
     */
    void handleDeleteCurrent(String packId, PackInfo activePackInfo) {
        // Clear the active bit from the PackInfo if we are uninstalling the current pack
        if (activePackInfo != null) {
            if (activePackInfo.id.equals(packId)) {
                PackCPHelper.clearActivePackInfo(this);
            }
        }
    }

    /**
     * Deletes the component rows of every pack that has exactly one row in "components", and only
     * when that row's item type is 4. It reads the database directly but deletes through the
     * content provider.
     */
    private void deleteOccourOnlyOncePackIdInDB() {
        log.d("deleteOccourOnlyOncePackIdInDB is called");
        // Remove the components of packs that own a single component, which has item type 4
        SQLiteDatabase db = IDSQLOpenHelper.getInstance(Util.getApplication()).getWritableDatabase();

        // The inner query keeps packs with a row count of 1; the join then keeps those whose
        // single row has itemType 4. Example: pack A with one type-4 row is selected; pack B with
        // two rows, one of them type 4, is not; pack C with one type-0 row is not.
        String query = "SELECT T1.packId FROM (SELECT packId, COUNT(packId) AS count FROM components GROUP BY packId HAVING count = 1) AS T1 " +
            "JOIN components AS T2 ON T1.packId = T2.packId WHERE T2.itemType = 4";
        Cursor packCursor = db.rawQuery(query, null);

        ArrayList<String> occourOnlyOncePackIdList = new ArrayList<String>();
        ContentResolver cr = getContentResolver();

        if (packCursor != null) {
            log.d( "cursor is not null successfully");
            // All ids are gathered and the cursor is closed before any delete, so the result set
            // is not read while its table changes.
            for (packCursor.moveToFirst(); !packCursor.isAfterLast(); packCursor.moveToNext()) {
                occourOnlyOncePackIdList.add(packCursor.getString(packCursor.getColumnIndex("packId")));
                log.d( "packId " + packCursor.getString(packCursor.getColumnIndex("packId")));
            }
            packCursor.close();
            for (String pkgId : occourOnlyOncePackIdList) {
                String where = "packId=?";
                String[] args = { pkgId };
                int cr_deleted_no = cr.delete(ContentProvider.URI, where, args);
            }
        }
        // The database is closed whether or not the cursor was null.
        db.close();
    }

    /**
     * Loads the given pack's wallpaper for the launcher; the live wallpaper is tried first.
     */
    private void loadNewWallpaper(PackInfo activePackInfo, Context ctx) {
        log.d( "loadNewWallpaper(): packId = " + activePackInfo.id);
        WallpaperManager mWallpaperManager;
        mWallpaperManager = WallpaperManager.getInstance(ctx);
        // Through short-circuiting, loadBitmap runs only when loadLive returns false. The combined
        // result selects an empty block, so neither outcome changes what happens next.
        if (PackSwitcherLoader.loadLive(activePackInfo, ctx) || !PackSwitcherLoader.loadBitmap(mWallpaperManager, activePackInfo, ctx)) {
        }
    }

    /**
     * Delete unfinished installed pack Ids from PackProvider.
     */
    private void deleteUnusedPackIds() {
        // Scans every pack record, and for each that is neither core nor default it gathers
        // content with loadContent.
        ArrayList<PackInfo> allPackDetails = DownloadCPHelper.loadAllPackDetails(this);

        for (PackInfo item : allPackDetails) {
            if (item.packType != ServicePack.PackType.CORE && !item.isDefaultPack()) {
                ArrayList<PackItem> apps = new ArrayList<PackItem>();
                ArrayList<PackItem> ringtones = new ArrayList<PackItem>();
                ArrayList<PackItem> wallpapers = new ArrayList<PackItem>();
                ArrayList<PackItem> bookmarks = new ArrayList<PackItem>();
                ArrayList<PackItem> shortcuts = new ArrayList<PackItem>();
                loadContent(this, item.id, apps, ringtones, wallpapers, bookmarks, shortcuts);
                // A pack counts as empty only when all five lists stay empty. loadContent drops
                // apps that are no longer installed and bookmarks missing from the browser
                // providers, so such rows do not keep a pack alive.
                if (apps.size() == 0 && ringtones.size() == 0 && wallpapers.size() == 0
                        && bookmarks.size() == 0 && shortcuts.size() == 0) {
                    PackInfo activePackInfo = DownloadCPHelper.getActivePackInfo(this);
                    handleDeleteCurrent(item.id, activePackInfo);
                    PackCPHelper.deletePackId(this, item.id);

                    // remove directory /icons/<pack_id>
                    String iconDirPath = Util.getApplication().getFilesDir().getAbsoluteFile() + "/icons/" + item.id;
                    File iconDir = new File(iconDirPath);
                    InstallerUtil.deleteFolder(iconDir);
                }
            } else {
                log.d( "deleteUnusedPackIds(): skip core and default pack. Id = " + item.id);
            }
        }
    }

    /**
     * Two paths. On N and later, for files outside /data/, the MediaStore row is kept but cleared
     * of its ringtone, alarm and notification flags, and any system default pointing at it is
     * reset. Otherwise the media row and the file itself are deleted. Any exception is logged by
     * title and also skips unregisterItem.
     */
    private void uninstallRingtone(PackItem item) {
        try {
            if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) && !(item.getPath().startsWith("/data/"))) {
                Uri contentUri = MediaStore.Files.getContentUri("internal");
                Cursor cur = getContentResolver()
                        .query(contentUri, null, MediaStore.MediaColumns.DATA + "=?", new String[] { item.getPath() }, null);
                try {
                log.d("cur.getCount():" + cur.getCount());
                if (cur.getCount() > 0) {
                    cur.moveToFirst();
                    int id = cur.getInt(cur.getColumnIndex(MediaStore.MediaColumns._ID));
                    // The id comes from the Files table, but the URI is built on the audio table
                    // for the path, the form that RingtoneManager defaults are compared against
                    // below.
                    Uri itemUri = ContentUris.withAppendedId(MediaStore.Audio.Media.getContentUriForPath(item.getPath()), id);
                    log.d("contentUri:" + itemUri);

                    // Reset the default ringtone if it is the one to be removed.
                    Uri ringtoneUri = RingtoneManager.getActualDefaultRingtoneUri(this, RingtoneManager.TYPE_RINGTONE);
                    log.d("ringtoneUri:" + ringtoneUri);
                    // equals with a null default returns false, so an unset default is left alone.
                    if (itemUri.equals(ringtoneUri)) {
                        RingtoneManager.setActualDefaultRingtoneUri(this, RingtoneManager.TYPE_RINGTONE, null);
                    }

                    // Reset the default alarm if it is the one to be removed.
                    Uri alarmUri = RingtoneManager.getActualDefaultRingtoneUri(this, RingtoneManager.TYPE_ALARM);
                    log.d("alarmUri:" + alarmUri);
                    if (itemUri.equals(alarmUri)) {
                        RingtoneManager.setActualDefaultRingtoneUri(this, RingtoneManager.TYPE_ALARM, null);
                    }

                    // Reset the default notification sound if it is the one to be removed.
                    Uri notiUri = RingtoneManager.getActualDefaultRingtoneUri(this, RingtoneManager.TYPE_NOTIFICATION);
                    log.d("notiUri:" + notiUri);
                    if (itemUri.equals(notiUri)) {
                        RingtoneManager.setActualDefaultRingtoneUri(this, RingtoneManager.TYPE_NOTIFICATION, null);
                    }

                    // Clearing the three flags and setting media type 0 removes the file from
                    // ringtone pickers without deleting the file.
                    ContentValues values = new ContentValues();
                    values.put(MediaStore.Audio.Media.IS_RINGTONE, false);
                    values.put(MediaStore.Audio.Media.IS_ALARM, false);
                    values.put(MediaStore.Audio.Media.IS_NOTIFICATION, false);
                    values.put(MediaStore.Files.FileColumns.MEDIA_TYPE, 0);

                    if (log.isDebugLoggable()) {
                        log.d("updating values: " + values.toString());
                    }

                    // Matches by the same DATA path as the query, so every row with that path is
                    // updated, which the log reports as a count.
                    int updateCount = getContentResolver().update(contentUri, values, MediaStore.MediaColumns.DATA + "=?",
                            new String[] { item.getPath() }
                    );
                    if (log.isDebugLoggable()) {
                        log.d(String.format("Update %d old records for %s", updateCount, item.getPath()));
                    }
                }
                } finally {
                    cur.close();
                }
            } else {
                // Otherwise use the ol' reliable
                Uri contentUri = MediaStore.Audio.Media.getContentUriForPath(item.getPath());
                int tally = getContentResolver().delete(contentUri, MediaStore.MediaColumns.DATA + "=?", new String[] { item.getPath() });
                log.d(String.format("Removed %d records for %s", tally, item.getPath()));

                File ringtoneFile = new File(item.getPath());
                if (!ringtoneFile.delete()) {
                    log.w( "Failed to remove file: " + item.getPath());
                }
            }
            // Component rows are unregistered by path only after the removal above has finished
            // without an exception.
            unregisterItem(item.getPath());

        } catch (Exception e) {
            log.e( "Failed to uninstall ringer: " + item.getTitle());
        }
    }

    /**
     * Deletes two copies of a wallpaper and unregisters both paths. Example: path "/x/y/a.png"
     * deletes files/wallpapers/a.png and /x/y/a.png itself. Any exception is only logged.
     */
    private void uninstallWallpaper(PackItem item) {
        try {
            String fileName = Uri.parse(item.getPath()).getLastPathSegment();
            File wallpaperDir = new File(getFilesDir(), "wallpapers");
            File wallpaperFile = new File(wallpaperDir, fileName);
            wallpaperFile.delete();
            new File(item.getPath()).delete();
            unregisterItem(item.getPath());
            unregisterItem(wallpaperFile.getAbsolutePath());
        } catch (Exception e) {
            log.e( "Failed to uninstall wallpaper: " + item.getPath());
        }

    }

    private void uninstallApp(PackItem item) {
        // The flag is reset before deletion starts so that a result left over from the previous
        // app cannot end this wait.
        synchronized (mPackageManagerSignal) {
            mPackageDeleted = false;
        }
        // Deletion runs asynchronously; DeleteObserver signals completion through mPackageDeleted.
        InstallerUtil.deletePackage(mPackageManager, item.getPackageName(), mAppDeleteObserver);

        // Wait until the delete observer reports the result
        synchronized (mPackageManagerSignal) {
            // Looping on the flag covers spurious wakeups and a callback that arrives before wait
            // is called. An interrupt ends the wait and cleanup goes ahead without the result.
            try {
                while (!mPackageDeleted) {
                    mPackageManagerSignal.wait();
                }
            } catch (InterruptedException e) {
            }
        }

        // Cleanup runs whether the deletion succeeded or failed, since the observer sets the flag
        // for any return code.
        String where = "package=?";
        String[] args = { item.getPackageName() };
        getContentResolver().delete(ContentProvider.URI, where, args);
        // delete widget from launcher.
        deleteWidgetFromHost(item.getPackageName());

        // Widgets are removed before the favorites delete, because deleteWidgetFromHost finds
        // widget ids in those favorites rows. Example: for package p.q, favorites whose intent
        // contains "component=p.q/" or "package=p.q;" match.
        log.d("uninstallApp() packageName: " + item.getPackageName());
        // delete desktop item once the app is uninstalled.
        deleteDesktopItems(item);
        // A favorite is removed when its intent names the package as its component's or as its own.
        getContentResolver().delete(ContentProvider.URI_INSTALLER_FAVORITES, "intent LIKE ? OR intent LIKE ?",
                new String[] { "%component=" + item.getPackageName() + "/%", "%package=" + item.getPackageName() + ";%" });

    }

    /**
     * delete bookmarks from Chrome and other browser.
     */
    private void uninstallBookmarks(PackItem item) {
        // Each provider gets its own try block, so a missing or refusing provider does not stop
        // the others. The path is unregistered even when no row was deleted anywhere.
        ArrayList<String> bookmarksUriList = new ArrayList<String>();

        bookmarksUriList.add("content://com.android.chrome.browser/bookmarks");
        // The provider list depends on SDK level: older releases add more providers than newer
        // ones.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            bookmarksUriList.add("content://com.android.chrome.ChromeBrowserProvider/bookmarks"); // L or earlier.
        }
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            bookmarksUriList.add("content://browser/bookmarks"); // AOSP
        }

        String url = item.getPath();
        String selectionArgs[] = {url};
        // Only rows flagged as bookmarks (BOOKMARK=1) whose URL equals the item path match; the
        // column names come from BookmarkUtil.
        String selection = BookmarkUtil.getBookmarkColumnsField("BOOKMARK") + "=1 AND "
                + BookmarkUtil.getBookmarkColumnsField("URL") + "=?";

        for (String uriString : bookmarksUriList) {
            try {
                ContentResolver cr = getContentResolver();
                Uri uri = Uri.parse(uriString);
                int count = cr.delete(uri, selection, selectionArgs);
                log.d("uninstallBookmarks url:" + url + " delete row:" + count);
                if (count == 0) {
                    count = cr.delete(uri, selection, new String[] {url + "/"}); // retry with appended "/"
                    log.d("uninstallBookmarks(retry) url:" + url + "/" + " delete row:" + count);
                }
            } catch (Exception e) {
                log.w("Can't remove bookmarks from" + uriString, e);
            }
        }
        unregisterItem(item.getPath());
    }

    /**
     * Removes the launcher item first, then the favorites rows whose intent equals the item path
     * within the item's pack.
     */
    private void uninstallShortcuts(PackItem item) {
        // delete desktop item once the shortcut is uninstalled.
        deleteDesktopItems(item);

        // clean from content provider
        String where = "intent=? AND packId=?";
        String[] args = {item.getPath(), String.valueOf(item.getPackId())};
        getContentResolver().delete(ContentProvider.URI_INSTALLER_FAVORITES, where, args);
    }

    // delete desktop items.
    private void deleteDesktopItems(PackItem item) {
        // Scans top-level desktop items, checking the children of folders, and stops at the first
        // match, so at most one launcher item is deleted per call. An item with a package name
        // matches by a substring of the intent; one without matches by exact title.
        IDLauncherFacade facade;
        try {
            facade = IDLauncherFacadeFactory.getFacadeInstance();
            List<DesktopItem> desktopItemList = facade.getDesktop().getDesktopItems();

            if (desktopItemList != null) {
                LinkedList<DesktopItem> deletedList = new LinkedList<DesktopItem>();
                // Iterate through App
                for (DesktopItem desktopItem : desktopItemList) {
                    // found is needed because break inside the folder's child loop only exits that
                    // inner loop; the outer loop checks it below.
                    Boolean found = false;
                    log.d("desktopItem.getItemType(): " + desktopItem.toString());
                    // remove entry in Folder.
                    if (desktopItem.getItemType().equals(ItemType.FOLDER)) {
                        // A FOLDER-typed item that is not a DesktopFolder throws
                        // ClassCastException here, which is caught at the end and logged.
                        List<DesktopItem> tmpList = ((DesktopFolder) desktopItem).getChildren();
                        if (tmpList != null) {
                            for (DesktopItem tmpDesktopItem : tmpList) {
                                if (item.getPackageName() != null) {
                                    String intent = tmpDesktopItem.getIntent();
                                    if (intent != null && intent.contains(item.getPackageName())) {
                                        log.d("intent:" + intent + " type:" + tmpDesktopItem.getType());
                                        found = true;
                                        deletedList.add(tmpDesktopItem);
                                        break;
                                    }
                                } else {
                                    String desktopItemTitle = tmpDesktopItem.getTitle();
                                    if (desktopItemTitle != null && desktopItemTitle.equals(item.getTitle())) {
                                        found = true;
                                        deletedList.add(tmpDesktopItem);
                                        break;
                                    }
                                }
                            }
                        }
                    } else {
                        // remove entry not in Folder.
                        if (item.getPackageName() != null) {
                            // In this branch, break exits the outer loop at once, skipping the
                            // found check.
                            String intent = desktopItem.getIntent();
                            if (intent != null && intent.contains(item.getPackageName())) {
                                log.d("intent:" + intent + " type:" + desktopItem.getType());
                                found = true;
                                deletedList.add(desktopItem);
                                break;
                            }
                        }
                        // remove shortcuts without packageName
                        else {
                            String desktopItemTitle = desktopItem.getTitle();
                            if (desktopItemTitle != null && desktopItemTitle.equals(item.getTitle())) {
                                log.d("desktopItemTitle:" + desktopItemTitle);
                                found = true;
                                deletedList.add(desktopItem);
                                break;
                            }
                        }
                    }
                    if (found) {
                        break;
                    }
                }

                // deletedList holds zero or one id here; the facade is called even with an empty
                // array.
                long second[] = new long[deletedList.size()];
                for (int second_i = 0; second_i < deletedList.size(); second_i++) {
                    log.d("Remove ID :" + deletedList.get(second_i).getId());
                    second[second_i] = deletedList.get(second_i).getId();
                }

                facade.deleteDesktopItemsByIDNoNotify(second);

            }

            // clean from content provider URI
            String where = "path=? AND packId=?";
            // Component rows for the item's path in its own pack are removed even when no launcher
            // item matched, but are skipped when the facade throws.
            String[] args = {item.getPath(), String.valueOf(item.getPackId())};
            getContentResolver().delete(ContentProvider.URI, where, args);
        } catch (LauncherFacadeException e) {
            log.w( "LauncherFacadeException");
            log.d(e.getMessage());
        } catch (ClassCastException e) {
            // Raised by the folder cast above; logged so the rest of the uninstall continues.
            log.w( "Exception: " + e);
        }
    }

    // delete widgets.
    private void deleteWidgetFromHost(String packageName) {
        // Looks up the widget ids of the package in the favorites table (itemType 4 rows) and asks
        // the launcher to drop them from its widget host.
        IDLauncherFacade facade;
        String[] projection = { "appWidgetId" };
        String selection = "widgetPkgName = ? AND itemType=4";
        String[] selectionArgs = { packageName };
        Cursor c = getContentResolver().query(ContentProvider.URI_INSTALLER_FAVORITES, projection, selection, selectionArgs, null);
        try {
            // With no matching rows the facade is never called; any exception is logged and the
            // cursor is still closed in finally.
            if (c.moveToFirst()) {
                List<Integer> appWidgetIdList = new ArrayList<Integer>();
                int idmap = c.getColumnIndex("appWidgetId");
                do {
                    appWidgetIdList.add(c.getInt(idmap));
                } while (c.moveToNext());
                // The boxed ids are copied into an int array because the facade takes int[].
                int[] appWidgetId = new int[appWidgetIdList.size()];
                int widget_i = 0;
                for (Iterator<Integer> widgetArrayitr = appWidgetIdList.iterator(); widgetArrayitr.hasNext();) {
                    appWidgetId[widget_i] = widgetArrayitr.next();
                    widget_i++;
                }
                facade = IDLauncherFacadeFactory.getFacadeInstance();
                facade.deleteWidgetsFromHostByID(appWidgetId);
            }
        } catch (Exception e) {
            log.w("Could not delete widgets from host", e);
        } finally {
            c.close();
        }
    }

    /**
     * Deletes component rows by path in every pack, since no packId condition is applied.
     */
    private void unregisterItem(String path) {
        String where = "path=?";
        String[] args = { path };
        getContentResolver().delete(ContentProvider.URI, where, args);
    }

    /**
     * Helper method to build an Intent object to kick off the Service.
     *
     * @param context The Application or calling Activity Context
     * @param packId The id of the pack we wish to delete, do not pass this if you want to delete some content but maintain the pack
     */
    public static Intent buildUninstallIntent(Context context, Boolean onlyDelete, String packId, ArrayList<PackItem> ringtones, ArrayList<PackItem> wallpapers,
                                              ArrayList<PackItem> apps, ArrayList<PackItem> bookmarks, ArrayList<PackItem> shortcuts, boolean isAllContentSelected) {
        // onlyDelete selects the database-only mode. Passing null for any of ringtones,
        // wallpapers, apps or bookmarks leaves the lists out, so the service gathers content
        // itself through loadContent.
        Intent intent = new Intent(context, ServiceUninstaller.class);
        intent.putExtra(EXTRA_PACK_ID, packId);
        intent.putExtra("deleteContentsOnlyFromDatabase", onlyDelete);
        intent.putExtra("isAllContentSelected", isAllContentSelected);
        // Only those four lists are checked; shortcuts are put as given.
        if (ringtones != null && wallpapers != null && apps != null && bookmarks != null) {
            intent.putExtra(EXTRA_APPS, apps);
            intent.putExtra(EXTRA_WALLPAPERS, wallpapers);
            intent.putExtra(EXTRA_RINGTONES, ringtones);
            if (!BuildConfig.UNSUPPORT_BOOKMARK) {
                intent.putExtra(EXTRA_BOOKMARKS, bookmarks);
            }
            intent.putExtra(EXTRA_SHORTCUTS, shortcuts);
        }

        return intent;
    }

    /**
     * Helper method to build IntentFilter for uninstallation broadcasts.
     */
    public static IntentFilter buildReceiverFilter() {
        // Mirrors the actions the service sends; the bookmark action is left out when bookmarks
        // are unsupported, as the service never sends it then.
        IntentFilter filter = new IntentFilter();
        filter.addAction(ACTION_REMOVED_RINGTONE);
        filter.addAction(ACTION_REMOVED_WALLPAPER);
        filter.addAction(ACTION_REMOVED_APP);
        if (!BuildConfig.UNSUPPORT_BOOKMARK) {
            filter.addAction(ACTION_REMOVED_BOOKMARKS);
        }
        filter.addAction(ACTION_REMOVED_SHORTCUTS);
        filter.addAction(ACTION_FINISHED);
        return filter;
    }

    /**
     * Buckets PackItems by type: those of the given pack or, if no pack is given, those of all packs but the default one.
     *
     * @param packIdToExclude the pack whose content is loaded, or null for all packs but the default one
     * @param apps an empty pre-allocated ArrayList
     * @param ringtones an empty pre-allocated ArrayList
     * @param wallpapers an empty pre-allocated ArrayList
     * @param bookmarks an empty pre-allocated ArrayList
     * @param shortcuts an empty pre-allocated ArrayList
     */
    public static void loadContent(Context context, String packIdToExclude, ArrayList<PackItem> apps,
            ArrayList<PackItem> ringtones, ArrayList<PackItem> wallpapers, ArrayList<PackItem> bookmarks, ArrayList<PackItem> shortcuts) {
        // Reads component rows ordered by title and buckets them by itemType: 0 app, 1 ringtone, 3
        // wallpaper, 6 bookmark, 7 shortcut. Rows of any other type are dropped, and the lists are
        // appended to in place.
        String[] projection = { "_id", "package", "path", "packId", "packName",
                "packVersion", "title", "itemType" };

        String where;
        String[] selectionArgs = null;
        // A non-null id selects that pack's rows only.
        if (packIdToExclude != null) {
            where = "packId=?";
            selectionArgs = new String[] { packIdToExclude };
        } else {
            // Get the default pack id and exclude it
            Cursor defaultPackCursor = context.getContentResolver().query(ContentProvider.URI_PACKS, new String[] { "id" },
                    "isDefault=?", new String[] { "1" }, null);
            // Excludes the first pack flagged isDefault=1; with no default pack, where stays null
            // and rows from all packs are read.
            if (defaultPackCursor != null && defaultPackCursor.moveToFirst()) {
                where = "packId!=?";
                selectionArgs = new String[] { defaultPackCursor.getString(0) };
                defaultPackCursor.close();
            } else {
                if (defaultPackCursor != null) {
                    defaultPackCursor.close();
                }
                where = null;
            }
        }

        Cursor itemsCursor = context.getContentResolver().query(ContentProvider.URI, projection, where, selectionArgs, "title");

        if (itemsCursor.moveToFirst()) {
            do {
                // Items shared with other packs get setChecked(false) in the cases below.
                PackItem item = new PackItem(true);
                item.setId(itemsCursor.getInt(itemsCursor.getColumnIndex("_id")));
                item.setType(itemsCursor.getInt(itemsCursor.getColumnIndex("itemType")));
                item.setTitle(itemsCursor.getString(itemsCursor.getColumnIndex("title")));
                item.setPackId(itemsCursor.getString(itemsCursor.getColumnIndex("packId")));
                item.setPackName(itemsCursor.getString(itemsCursor.getColumnIndex("packName")));
                item.setPackVersion(itemsCursor.getString(itemsCursor.getColumnIndex("packVersion")));
                item.setPath(itemsCursor.getString(itemsCursor.getColumnIndex("path")));
                item.setPackageName(itemsCursor.getString(itemsCursor.getColumnIndex("package")));

                switch (item.getType()) {

                    // The stored title is replaced by the installed app's label. If the package is
                    // not installed, getApplicationInfo throws, the exception is printed and the
                    // item is left out of apps.
                    case 0:
                        try {
                            ApplicationInfo appInfo = context.getPackageManager().getApplicationInfo(item.getPackageName(), 0);
                            item.setTitle(context.getPackageManager().getApplicationLabel(appInfo).toString());
                            try {
                                PackageInfo packageInfo = context.getPackageManager().getPackageInfo(item.getPackageName(), 0);
                                item.setVersion(packageInfo.versionName);
                            } catch (PackageManager.NameNotFoundException n) {
                                item.setVersion(null);
                            }
                            // Check if this app is referenced by other active packs
                            if (PackCPHelper.appHasMultipleParents(context, item.getPackageName())) {
                                // The names of all packs referencing the app are attached so the
                                // caller can show why it is unchecked.
                                item.setChecked(false);
                                item.setPackNames(PackCPHelper.getParentPacksForApp(context, item.getPackageName()));
                            }
                            apps.add(item);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        break;

                    // Ringtones are checked for sharing by title, not by path.
                    case 1:
                        // Check if this ringtone is referenced by other active
                        // packs
                        if (PackCPHelper.inMultiplePackNames(context, item.getTitle())) {
                            item.setChecked(false);
                        }
                        ringtones.add(item);
                        break;
                    case 3:
                        // Check if this wallpaper is referenced by other active
                        // packs (by path: a thumb shares its title with its own pack's wallpaper row)
                        if (PackCPHelper.inMultiplePackNames(context, item.getPath())) {
                            item.setChecked(false);
                        }
                        wallpapers.add(item);
                        break;
                    case 6:
                        // For each bookmark row, the URL set is rebuilt from the browser providers
                        // chosen here by SDK level, a list kept separately from the one in
                        // uninstallBookmarks.
                        if (!BuildConfig.UNSUPPORT_BOOKMARK) {
                            HashSet<String> bookmarlUrlSet = new HashSet<String>();

                            try {
                                // An exception on one provider, such as a missing one, ends the
                                // scan with a partial set, which is logged.
                                ArrayList<String> bookmarksUriList = new ArrayList<String>();
                                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                                    bookmarksUriList.add("content://browser/bookmarks");
                                }
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                    bookmarksUriList.add("content://com.android.chrome.browser/bookmarks");
                                }

                                Cursor cursor;
                                int column_index;

                                for (String uriString : bookmarksUriList) {
                                    cursor = context.getContentResolver().query(Uri.parse(uriString),
                                            new String[] {BookmarkUtil.getBookmarkColumnsField("URL")}, null, null, null);

                                    column_index = cursor.getColumnIndex(BookmarkUtil.getBookmarkColumnsField("URL"));
                                    log.d("uri:" + uriString + " size:" + cursor.getCount());
                                    if (cursor.moveToFirst()) {
                                        do {
                                            if (!bookmarlUrlSet.contains(cursor.getString(column_index))) {
                                                bookmarlUrlSet.add(cursor.getString(column_index));
                                            }
                                        } while (cursor.moveToNext());
                                    }

                                    cursor.close();
                                }
                            } catch (Exception e) {
                                log.w("loadContent()", e);
                            }

                            if (bookmarlUrlSet.contains(item.getPath()) || bookmarlUrlSet.contains(item.getPath() + "/")) {
                                // Check if this bookmarks is referenced by other
                                // active packs
                                if (PackCPHelper.bookmarksInMultiplePackNames(context, item.getPath())) {
                                    item.setChecked(false);
                                }
                                bookmarks.add(item);
                            }
                        }
                        break;

                    case 7:
                        // Shortcuts are added with no sharing check.
                        shortcuts.add(item);
                        break;
                }
            } while (itemsCursor.moveToNext());
        }

        // A failure while closing is printed and ignored, so the filled lists still reach the
        // caller.
        try {
            itemsCursor.close();
        } catch (RuntimeException e) {
            e.printStackTrace();
        }
    }

    /**
     * Non-static inner class, so it can reach the service's lock and flag from the callback.
     */
    public class DeleteObserver extends IPackageDeleteObserver.Stub {

        @Override
        public void packageDeleted(String pkgName, int returnCode) {
            // A failed deletion is only logged; the flag is set below for any return code, so
            // uninstallApp never stays blocked on a reported failure.
            if (returnCode != PackageManager.DELETE_SUCCEEDED) {
                log.w( "Delete failed for an app");
            }

            // notifyAll wakes the worker waiting in uninstallApp; the flag is set first so the
            // worker's loop check sees it.
            synchronized (mPackageManagerSignal) {
                mPackageDeleted = true;
                mPackageManagerSignal.notifyAll();
            }
        }

    }

}
