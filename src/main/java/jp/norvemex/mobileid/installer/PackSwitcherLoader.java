/*
 * Saves and restores per-pack personalisation in the app's private files and content provider: the
 * current wallpaper (as a PNG or, for a live wallpaper, its component name), the default ringtone
 * and notification Uris, and the launcher's home-screen layout. Each saved item carries the pack
 * ID in its file name, such as wp-<id>.png or rt-ringtone<id>, or is matched on it in the
 * provider. The save methods and load methods share these names: saveCurrentWallpaper writes
 * wp-<id>.txt or wp-<id>.png, and loadLive or loadBitmap read them back into WallpaperManager.
 * Failures are mostly logged and swallowed, and the load methods report them as a false result.
 */
package jp.norvemex.mobileid.installer;

import android.app.WallpaperInfo;
import android.app.WallpaperManager;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.media.RingtoneManager;
import android.net.Uri;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.lang.reflect.Method;
import java.util.List;

import jp.norvemex.mobileid.a.Logger;
import jp.norvemex.mobileid.installer.launcher.DesktopModelBuilder;
import jp.norvemex.mobileid.installer.launcher.IDLauncherFacade;
import jp.norvemex.mobileid.installer.launcher.IDLauncherFacadeFactory;
import jp.norvemex.mobileid.installer.launcher.model.Desktop;
import jp.norvemex.mobileid.installer.launcher.model.DesktopItem;
import jp.norvemex.mobileid.installer.launcher.model.LauncherFacadeException;
import jp.norvemex.mobileid.installer.pack.model.PackInfo;
import jp.norvemex.mobileid.installer.util.Util;

public class PackSwitcherLoader {
    static Logger log = Logger.getLogger(PackSwitcherLoader.class);

    /**
     * Pack IDs for which saveWallpaperAndThumb also writes a scaled thumbnail; every other pack
     * gets only the full-size PNG.
     */
    public static final String PACK_HOME = "HOME";
    public static final String PACK_OEM_AFTER_UPDATE = "OEM_AFTER_UPDATE";

    /**
     * The two storage forms exclude each other. A live wallpaper deletes the PNG and thumbnail and
     * writes the component name. A static one deletes the .txt before writing the PNG. So a pack
     * normally keeps only one of the two forms.
     */
    public static void saveCurrentWallpaper(Context _context, String packId){
        log.d("saveCurrentWallpaper(): using WallpaperManager from WALLPAPER_SERVICE system service. PACK = "+packId);
        final WallpaperManager wallpaperManager = WallpaperManager.getInstance(_context);

        // For example, packId HOME gives wp-HOME.txt, wp-HOME.png and th-wp-HOME.png, the same
        // names that loadLive, loadBitmap and saveWallpaperAndThumb use.
        String wallpaperFileNameTag = "wp-"+packId+".txt";
        String fn = "wp-"+packId+".png";
        String fnThumb = "th-"+fn;

        // getWallpaperInfo is non-null only while a live wallpaper is set, and that choice picks
        // the branch.
        final WallpaperInfo info = wallpaperManager.getWallpaperInfo();
        if (info != null) {
            // live wallpaper
            ComponentName comp = info.getComponent();
            // delete/clear old wallpaper files
            _context.deleteFile(fn);
            _context.deleteFile(fnThumb);
            // Save wallpaper ID to TXT
            PrintStream dout = null;
            try {
                dout = new PrintStream(_context.openFileOutput(wallpaperFileNameTag, Context.MODE_PRIVATE));
            } catch (FileNotFoundException e) {
                log.i("saveCurrentWallpaper(): ", e);
                return;
            }
            // flattenToString writes package/class on one line, which loadLive reads back with
            // readLine and unflattenFromString.
            dout.println(comp.flattenToString());
            dout.close();
            log.d("saveCurrentWallpaper(): Saved file: " + wallpaperFileNameTag);
        } else {
            // regular wallpaper
            // delete/clear old wallpaper file
            _context.deleteFile(wallpaperFileNameTag);

            try {
                // A drawable that is not a BitmapDrawable throws ClassCastException here, and a
                // null drawable throws NullPointerException on getBitmap. Both are
                // RuntimeExceptions, so they end in the log.w below and nothing is saved.
                BitmapDrawable b = (BitmapDrawable) wallpaperManager.getDrawable();
                // copy with mutable=true gives a bitmap a Canvas can draw into. The drawable is
                // then drawn over it at full bounds, and this copy, not the system's bitmap, is
                // what gets compressed.
                Bitmap big = b.getBitmap().copy(b.getBitmap().getConfig(), true);
                Canvas c = new Canvas(big);
                b.setBounds(0, 0, big.getWidth(), big.getHeight());
                b.draw(c);

                saveWallpaperAndThumb(_context, big, fn, packId);

            }
            catch (OutOfMemoryError e) {
                log.w("Not enough memory to save the wallpaper!", e);
            }
            catch (RuntimeException e) {
                log.w("Unable to save current wallpaper for pack "+packId, e);
            }
        }
    }

    /**
     * Any exception is logged and swallowed, so callers cannot tell whether the PNG or thumbnail
     * was written.
     */
    static void saveWallpaperAndThumb(Context _context, Bitmap bitmap, String fn, String packId) {
        FileOutputStream outputStream = null;
        try {
            // Compressing into a .tmp file first means the existing fn is replaced only after the
            // new PNG is fully written; a failure in compress leaves the previous file in place.
            String tmpFileName = fn+".tmp";
            outputStream = _context.openFileOutput(tmpFileName, Context.MODE_PRIVATE);
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, outputStream);
            outputStream.flush();
            outputStream.close();
            outputStream = null;
            // Rename tmp to real
            File f = _context.getFileStreamPath( tmpFileName );
            File ff = _context.getFileStreamPath( fn );
            // The target is deleted first because java.io.File.renameTo does not overwrite an
            // existing file on every file system.
            ff.delete();
            ff = _context.getFileStreamPath( fn );
            f.renameTo( ff );
            log.d( "saveWallpaperAndThumb(): Renamed " + f + " to " + ff ); 
            // Create thumbnail
            if (packId.equals(PACK_HOME) || (packId.equals(PACK_OEM_AFTER_UPDATE))) {
                // Reusing fn turns wp-HOME.png into th-wp-HOME.png, the same thumbnail name that
                // saveCurrentWallpaper deletes for live wallpapers.
                fn = "th-"+fn;
                // getDimension returns pixels as a float and the int cast truncates, so 120.7 px
                // becomes 120.
                Bitmap thumb = Bitmap.createScaledBitmap(bitmap, (int) _context.getResources().getDimension(R.dimen.pack_switcher_width), (int) _context.getResources().getDimension(R.dimen.pack_switcher_height), true);
                outputStream = _context.openFileOutput(fn, Context.MODE_PRIVATE);
                thumb.compress(Bitmap.CompressFormat.PNG, 100, outputStream);
                outputStream.flush();
                outputStream.close();
                // Each stream is set to null after its explicit close, so the finally block closes
                // only a stream left open by an exception.
                outputStream = null;
                log.d("saveWallpaperAndThumb(): Saved file: " + fn);
            }
        } catch (Exception e) {
            log.w("Error saving wallpaper", e);
        } finally {
            if (outputStream != null)
                try {
                    outputStream.close();
                }
                catch (IOException ioe) { }
        }
    }

    /**
     * Writes each Uri string, with no newline, to rt-ringtone<id> and rt-notification<id>. A null
     * Uri still creates its file but leaves it empty. Each file has its own try, so a failure on
     * one does not skip the other.
     */
    public static void saveCurrentRingTones(Context _context, String packId){
        log.d("saveCurrentRingTones(): using RingtoneManager");
        // Save default ring tone
        // Save default notification tone
        Uri ringURI = RingtoneManager.getActualDefaultRingtoneUri( _context, RingtoneManager.TYPE_RINGTONE );
        Uri notiURI = RingtoneManager.getActualDefaultRingtoneUri( _context, RingtoneManager.TYPE_NOTIFICATION );
        FileOutputStream out = null;
        try {
            // 1. ring tone
            out = _context.openFileOutput( "rt-ringtone"+packId, Context.MODE_PRIVATE );
            if (ringURI != null) out.write( ringURI.toString().getBytes() );
            out.flush();
        } catch (Exception e){
            log.w("Error saving current ringtone Uri", e);
        } finally {
            try { if (out != null) out.close(); } catch (IOException e) { /* Ignore */ }
            // Reset so the second finally cannot close the first stream again if the next
            // openFileOutput fails.
            out = null;
        }
        try {
            // 2. notification
            out = _context.openFileOutput( "rt-notification"+packId, Context.MODE_PRIVATE );
            if (notiURI != null) out.write( notiURI.toString().getBytes() );
            out.flush();
        } catch (Exception e){
            log.w("Error saving current notification Uri", e);
        } finally {
            try { if (out != null) out.close(); } catch (IOException e) { /* Ignore */ }
        }
    }

    /**
     * Stores the one given Uri under both the ringtone and the notification file name for packId.
     * These are the names saveCurrentRingTones uses, so whichever runs last decides what the pack
     * keeps. A null ringURI leaves both files empty.
     */
    public static void saveRingtoneForPack(Context _context, String packId, Uri ringURI){
        log.d("saveRingtoneForPack(): using RingtoneManager");
        FileOutputStream out = null;
        try {
            // 1. ring tone
            out = _context.openFileOutput( "rt-ringtone"+packId, Context.MODE_PRIVATE );
            if (ringURI != null) out.write( ringURI.toString().getBytes() );
            out.flush();
        } catch (Exception e){
            log.w("Error saving current ringtone Uri", e);
        } finally {
            try { if (out != null) out.close(); } catch (IOException e) { /* Ignore */ }
            out = null;
        }
        try {
            // 2. notification
            out = _context.openFileOutput( "rt-notification"+packId, Context.MODE_PRIVATE );
            if (ringURI != null) out.write( ringURI.toString().getBytes() );
            out.flush();
        } catch (Exception e){
            log.w("Error saving current notification Uri", e);
        } finally {
            try { if (out != null) out.close(); } catch (IOException e) { /* Ignore */ }
        }
    }

    /**
     * First deletes the pack's rows in URI_INSTALLER_FAVORITES. Then it writes the launcher's
     * desktop extras to the pack's row in URI_PACKS and inserts each desktop item as a new
     * favorite row.
     */
    public static void saveHomeScreenConfig(Context _context, String packId) {

        log.d("Saving home for pack ID : " + packId);

        // Clean up old favorites
        String[] params = new String[1];
        params[0] = packId;
        // This delete runs before the launcher is queried, so a LauncherFacadeException from
        // getFacadeInstance or getDesktop leaves the pack with no favorite rows.
        _context.getContentResolver().delete( ContentProvider.URI_INSTALLER_FAVORITES, "packId=?", params);

        // Retrieve data from launcher
        IDLauncherFacade facadeInstance;
        try {
            facadeInstance = IDLauncherFacadeFactory.getFacadeInstance();
            Desktop desktop;
            // Get desktop data
            log.d("saveHomeScreenConfig(): Launcher.getDesktop()");
            desktop = facadeInstance.getDesktop();
            desktop.log(log);
            // Save Extras
            ContentValues extras = new ContentValues();
            extras.put("extras", desktop.getExtras());
            // params is reused as the selection argument, now matched against the id column of the
            // packs table.
            params[0] = packId;
            _context.getContentResolver().update(ContentProvider.URI_PACKS, extras, "id=?", params);
            // Save desktop data, combine Desktop and Hotseat items
            List<DesktopItem> combined = null;
            // getDesktopItems already holds the hotseat items (container -101), so desktop and
            // hotseat go out as one set of favorite rows.
            combined = desktop.getDesktopItems();
            List<ContentValues> desktopFavorites = DesktopModelBuilder.convertToCVForDB(combined, packId);
            // A null result from convertToCVForDB skips the inserts, leaving the pack with no
            // favorites after the delete above.
            if (desktopFavorites != null) {
                log.d("Saving current Favorites. " + desktopFavorites.size());
                // Save Favorites, could return URI of the record
                ContentResolver cr = _context.getContentResolver();
                for (ContentValues cv : desktopFavorites) {
                    cr.insert(ContentProvider.URI_INSTALLER_FAVORITES, cv);
                    // Saved to DB
                    log.v("ContentValues: " + cv.toString());
                }
            }
        }
        catch (LauncherFacadeException e) {
            log.w("Error getting favorites from the Launcher", e);
        }

    }

    /**
     * Streams wp-<id>.png into WallpaperManager.setStream. It returns false when the file is
     * missing or setting fails, including when the pack was saved with a live wallpaper and so has
     * no PNG.
     */
    static public boolean loadBitmap(WallpaperManager mWallpaperManager, PackInfo rt, Context _context){
        log.d("loadBitmap(): packId = "+rt.id);
        boolean res = false;
        String fn = "wp-"+rt.id+".png";
        FileInputStream ins = null;
        try {
            ins = _context.openFileInput( fn );
            mWallpaperManager.setStream(ins);
            ins.close();
            res = true;
        } catch (Exception e){
            res = false;
        } finally {
            try {
                if (ins != null) ins.close();
            } catch (IOException ioe) { }
        }
        return res;
    }

    /**
     * Only the first line of wp-<id>.txt is read as the component name. Any failure, such as a
     * missing file, is logged at debug level and returns false.
     */
    static public boolean loadLive(PackInfo rt, Context _context){
        log.d("loadLive(): packId = "+rt.id);
        boolean res = false;
        String fn = "wp-"+rt.id+".txt";

        FileInputStream ins = null;

        try {
            BufferedReader inpR;
            String t;
            ins = _context.openFileInput( fn );
            inpR = new BufferedReader(new InputStreamReader(ins));
            t=inpR.readLine();
            // unflattenFromString returns null for a string without a '/', and loadLiveWallpaper
            // then returns false.
            ComponentName wallpaperComp = ComponentName.unflattenFromString( t );
            res = loadLiveWallpaper(wallpaperComp);
        } catch (Exception e){
            log.d("loadLive(): "+e.toString());
            res = false;
        } finally {
            try {
                if (ins != null) ins.close();
            } catch (IOException ioe) {
                log.d("loadLive(): "+ioe.toString());
            }
        }
        return res;
    }

    /**
     * Gets the IWallpaperManager object from WallpaperManager.getIWallpaperManager and calls its
     * setWallpaperComponent, both through reflection. A missing method or an exception thrown by
     * the call itself is caught and returns false.
     */
    static public boolean loadLiveWallpaper(ComponentName wallpaperComp){
        boolean res = false;
        if (wallpaperComp == null) {
            log.w("loadLiveWallpaper(): ComponentName is NULL!");
            res = false;
        }
        else {
            if (log.isDebugLoggable()) {
                log.d("loadLiveWallpaper(): ComponentName = "+wallpaperComp.toString());
            }

            // Util.getApplication supplies the Context, since this method takes none.
            WallpaperManager wpm = WallpaperManager.getInstance(Util.getApplication());
            try {
                // Hidden API, reached through reflection
                Method mSetWallpaperMethod =
                        WallpaperManager.class.getMethod("getIWallpaperManager", (Class[]) null);
                Object iWallpaperManager =  mSetWallpaperMethod.invoke(wpm);
                Method mSetLiveWallpaperMethod =
                    iWallpaperManager.getClass().getMethod("setWallpaperComponent", ComponentName.class
                        );
                mSetLiveWallpaperMethod.invoke(iWallpaperManager, wallpaperComp);
                res = true;
            }
            catch (Exception e) {
                // Set Live Wallpaper failed
                log.d("loadLiveWallpaper(): ", e);
                res = false;
            }
        }
        return res;
    }

}
