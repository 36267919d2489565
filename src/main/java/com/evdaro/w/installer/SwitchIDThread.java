package com.evdaro.w.installer;

import android.app.Activity;
import android.app.IWallpaperManager;
import android.app.WallpaperInfo;
import android.app.WallpaperManager;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;

import com.evdaro.id.logger.Logger;
import com.evdaro.w.installer.PackUninstaller.Item;
import com.evdaro.w.installer.launcher.DesktopModelBuilder;
import com.evdaro.w.installer.launcher.IDLauncherFacade;
import com.evdaro.w.installer.launcher.IDLauncherFacadeFactory;
import com.evdaro.w.installer.launcher.model.Desktop;
import com.evdaro.w.installer.launcher.model.DesktopItem;
import com.evdaro.w.installer.launcher.model.LauncherFacadeException;
import com.evdaro.w.installer.util.Util;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Switches the active pack. It saves the outgoing pack's home screen, wallpaper and ringtones
 * under that pack's id, stores the new pack as active, then restores the incoming pack's
 * environment or hands Home back to the OEM launcher.
 */
public class SwitchIDThread extends Thread {
    private Logger log = Logger.getLogger(SwitchIDThread.class);

    private ArrayList<Item> mAppItems = null; // app items of the loaded pack
    private ArrayList<Item> mRingtoneItems = null; // ringtone items of the loaded pack
    private ArrayList<Item> mWallpaperItems = null; // wallpaper items of the loaded pack
    private boolean restart; // whether to go back to Home after switching

    /** The ID of the pack to switch to. */
    private String packId;
    Activity mActivity;

    /* Used for managing when we've called to switch ids. Static so that it's shared across instances */
    static volatile boolean sBusy;

    public SwitchIDThread(Activity act, long packId) {
        super("PackSwitcher");
        this.packId = String.valueOf(packId);
        mActivity = act;
    }

    public SwitchIDThread(Activity act, String packId) {
        super("PackSwitcher");
        this.packId = packId;
        mActivity = act;
    }

    @Override
    public void run() {
        synchronized (SwitchIDThread.class) {
            if(sBusy) {
                log.w("Ignoring switch request -- already working on a pack switch!");
                return;
            }
            sBusy = true;
        }

        try {
            sBusy = true;
 
            PackInfo oldInfo = PackInfo.getActivePackInfo(mActivity); // may be null first time
            PackInfo newInfo;

            log.d("mPackList is null if the thread is spun outside of ServicePackSwitcher");

            // HOME and OEM are pseudo-packs built in memory, not loaded from pack details.
            if("HOME".equals(packId) || "OEM".equals(packId))
            {
                if ("HOME".equals(packId)) {
                    newInfo = new PackInfo();
                    newInfo.name = mActivity.getString(R.string.switcher_home);
                    newInfo.id = "HOME";
                } else {
                    newInfo = new PackInfo();
                    newInfo.name = Build.MANUFACTURER;
                    newInfo.id = "OEM";
                }
            }
            else
            {
                newInfo = PackInfo.loadPackDetails(mActivity, packId);
            }
            
            // If we had a problem loading the new info, stay on the current pack.
            if(newInfo == null) {
                // A failed load keeps the current pack, so the steps below save and restore the
                // same id.
                newInfo = oldInfo;
            }

            // If this is our first time switching, we'd like to start from home
            boolean isFirstSwitch = (oldInfo == null);
            // With no active pack yet, the outgoing state is filed under "HOME".
            String oldPackId = isFirstSwitch ? "HOME" : oldInfo.id;
            
            // If it's the first time and the user is switching TO the HOME ID, but, we actually have an OEM preloaded package,
            // go ahead and pretend we switched from that
            if(isFirstSwitch && "HOME".equals(newInfo.id) && Util.getOemPack() != null) {
                // With oldPackId "OEM", the home screen is not saved, but wallpaper and ringtones
                // are still saved under "OEM".
                oldPackId = "OEM";
            }

            // We only want to save the home screen if we're coming from a non-OEM package
            if(!"OEM".equals(oldPackId)) {
                saveHomeScreenConfig(mActivity, oldPackId);
            }

            // wallpaper
            saveCurrentLiveWallpaper(mActivity, oldPackId);

            // ringtones
            saveCurrentRingTones(mActivity, oldPackId);
            
            // Store new info as the active pack
            PackInfo.saveActivePackInfo(mActivity, newInfo, false);

            // If we're switching to an OEM package, reset the default launcher
            if("OEM".equals(newInfo.id)) {
                try {
                    // try to load wallpaper first
                    loadNewWallpaper(newInfo);
                } catch (RuntimeException e) {
                    // ignore errors from the wallpaper manager here
                }

                PackageManager pm = mActivity.getPackageManager();
                IntentFilter homeFilter = new IntentFilter(Intent.ACTION_MAIN);
                homeFilter.addCategory(Intent.CATEGORY_HOME);
                homeFilter.addCategory(Intent.CATEGORY_DEFAULT);
                
                Intent sampleIntent = new Intent(Intent.ACTION_MAIN);
                sampleIntent.addCategory(Intent.CATEGORY_HOME);

                // Cleared before the launcher preference is changed, so a switch request arriving
                // meanwhile is not ignored.
                sBusy = false;
                PackInstaller.setAsPreferred(mActivity, pm, homeFilter, sampleIntent, newInfo.getOemLauncher(), true);
            }
            else // Normal behavior: restore the ID environment
            {
                // Load the new pack's content, home screen and wallpaper
                if(!isFirstSwitch) {
                    // This must run before loadNewWallpaper, because loadDefault reads the
                    // wallpaper items it fills.
                    loadContent(newInfo);

                    // content has been updated -- load it on the launcher
                    loadHomeScreenConfig(newInfo.id);

                    try {
                        // try to load the pack's wallpaper
                        loadNewWallpaper(newInfo);
                    } catch (RuntimeException e) {
                        // ignore errors from the wallpaper manager here
                    }
                }
                
                // Don't get past this point without clearing this flag, or we won't be able to switch again.
                sBusy = false;
                if(restart) {
                    startHome();
                }
            }
            
            // Load the pack's default ringtones after the content is restored
            setDefaultRingtone(newInfo.id);


            String psiId = newInfo.psiId;
            if(psiId==null && newInfo.srcUrl!=null && newInfo.srcUrl.startsWith("psi://content/")) {
                psiId = newInfo.srcUrl.substring(14);
            }

            BroadcastNotifier notifier = new BroadcastNotifier(mActivity);
            notifier.notifyPackActivated(newInfo, true);

        } catch (Exception e) {
            log.e("Caught an exception trying to switch IDs", e);
        } finally {
            sBusy = false;
        }
    }

    //-------------------------------------------------------------------------
    // Default pack wallpaper
    //-------------------------------------------------------------------------

    /**
     * Given a pack info object, tries to load the wallpaper for the content.
     * 1) LiveWallpaper
     * 2) Static wallpaper
     * 3) Default wallpaper
     * 
     * @param packInfo The pack info for which to load the wallpaper.
     */
    private void loadNewWallpaper(PackInfo packInfo) {
        WallpaperManager wp = (WallpaperManager) mActivity.getSystemService(Context.WALLPAPER_SERVICE);
        // The order decides priority. A saved live component wins over a saved PNG, and the PNG
        // wins over the pack's first wallpaper item.
        if (!loadLive(wp, packInfo)) { // load live wallpaper, if it exists
            if (!loadBitmap(wp, packInfo)) { // load static wallpaper, if it exists
                loadDefault(wp, packInfo); // load default wallpaper
            }
        }
    }

    private void loadDefault(WallpaperManager wp, PackInfo packInfo) {
        // load wallpapers from the pack's content (if no live or static wallpaper could be loaded)
        if (mWallpaperItems.size() != 0) { // Note: for now, we're only using the first wallpaper in the list
            // The query sorts by title, so this is the alphabetically first wallpaper item.
            Item i = mWallpaperItems.get(0);
            FileInputStream fis = null;
            try {
                fis = new FileInputStream(i.path);
                wp.setStream(fis);
                log.i("Wallpaper loaded from default, pack=" + packInfo.id);
            } catch (Exception e) {
                log.i("Wallpaper failed to load from default, pack=" + packInfo.id + ", path="
                        + i.path);
            } finally {
                if (fis != null) { try { fis.close(); } catch (IOException ignore) { } }
            }
        }
    }

    private boolean loadBitmap(WallpaperManager wp, PackInfo packInfo) {
        // try loading the saved static wallpaper
        String packPngFile = "wp-" + packInfo.id + ".png";

        boolean success = false;
        FileInputStream fis = null;
        try {
            fis = mActivity.openFileInput(packPngFile);
            wp.setStream(fis);
            success = true;
        } catch (Exception e) {
            // couldn't find a static wallpaper -- no worries.
        } finally {
            if (fis != null) { try { fis.close(); } catch (IOException ignore) { } }
        }
        return success;
    }

    private boolean loadLive(WallpaperManager wp, PackInfo packInfo) {
        // try loading the custom pack wallpaper of this id
        String packTxtFile = "wp-" + packInfo.id + ".txt";

        boolean success = false;
        FileInputStream fis = null;
        try {
            fis = mActivity.openFileInput(packTxtFile);
            BufferedReader inr = new BufferedReader(new InputStreamReader(fis));

            // read the single-line containing the live wallpaper component
            // (flattened to a string)
            String data = inr.readLine();
            // The line holds the form written by saveCurrentLiveWallpaper via flattenToString. Any
            // exception here, including an empty or unreadable file, returns false.
            ComponentName comp = ComponentName.unflattenFromString(data);

            // tell the wallpaper manager that we want the wallpaper service with
            // this component
            IWallpaperManager iwman = wp.getIWallpaperManager();
            iwman.setWallpaperComponent(comp);
            log.i("Wallpaper loaded from a live wp, pack=" + packInfo.id);

            success = true;
        } catch (Exception e) {
            // couldn't find a live wallpaper -- no worries.
        } finally {
            if (fis != null) { try { fis.close(); } catch (IOException ignore) { } }
        }
        return success;
    }

    //-------------------------------------------------------------------------
    // Misc
    //-------------------------------------------------------------------------

    /**
     * Starts the Home screen.  This should be called from a background thread.
     */
    private void startHome() {
        // Posted to the UI thread because it starts an activity and finishes mActivity from this
        // worker thread.
        mActivity.runOnUiThread(new Runnable() {
            public void run() {
                Util.startHomeScreen(mActivity);
                mActivity.finish();
            }
        });
    }

    private void loadHomeScreenConfig(String homeScreenPackId) {
        Desktop desktop = ContentProvider.getDesktop(mActivity, homeScreenPackId);
        IDLauncherFacade lControl = null;
        try
        {
            lControl = IDLauncherFacadeFactory.getFacadeInstance();
            // Launcher errors are only logged. The switch goes on without restoring the home
            // screen.
            lControl.restoreDesktop(desktop);
        } catch (LauncherFacadeException e)
        {
            log.w("Remote Error trying to restore the launcher", e);
        }
    }


    private void setDefaultRingtone(String packId) {
        // There is no separator, so pack "HOME" reads "rt-ringtoneHOME". The name must match
        // saveCurrentRingTones.
        String packRingtoneFile = "rt-ringtone" + packId;
        String ringtoneUri = null;
        FileInputStream fis = null;

        try {
            fis = mActivity.openFileInput(packRingtoneFile);
            BufferedReader inr = new BufferedReader(new InputStreamReader(fis));
            // saveCurrentRingTones writes an empty file for a null URI. readLine then returns
            // null, and the default is set to null, restoring the empty state.
            ringtoneUri = inr.readLine();
        } catch (Exception e) {
            log.v("Error reading ringtone for pack " + packId, e);
        } finally {
            if (fis != null) { try { fis.close(); } catch (IOException ignore) { } fis = null; }
        }

        // A missing or unreadable file also sets the default to null, not the previous ringtone.
        if (ringtoneUri != null) {
            Uri uri = Uri.parse(ringtoneUri);
            RingtoneManager.setActualDefaultRingtoneUri(mActivity, RingtoneManager.TYPE_RINGTONE,
                    uri);
        } else {
            RingtoneManager.setActualDefaultRingtoneUri(mActivity, RingtoneManager.TYPE_RINGTONE,
                    null);
        }

        String notificationUri = null;
        String packNotificationFile = "rt-notification" + packId;

        try {
            fis = mActivity.openFileInput(packNotificationFile);
            BufferedReader inr = new BufferedReader(new InputStreamReader(fis));
            notificationUri = inr.readLine();
        } catch (Exception e) {
            log.v("Error reading notification for pack " + packId, e);
        } finally {
            if (fis != null) { try { fis.close(); } catch (IOException ignore) { } fis = null; }
        }

        if (notificationUri != null) {
            Uri uri = Uri.parse(notificationUri);
            RingtoneManager.setActualDefaultRingtoneUri(mActivity,
                    RingtoneManager.TYPE_NOTIFICATION, uri);
        } else {
            RingtoneManager.setActualDefaultRingtoneUri(mActivity,
                    RingtoneManager.TYPE_NOTIFICATION, null);
        }
    }

    private void loadContent(PackInfo packInfo)
    {
        String[] projection = new String[] { "_id", "package",
                "path", "packId", "packName",
                "packVersion", "title", "itemType" };
        String selection = "packId=?";
        String[] selectionArgs = { packInfo.id };
        // Rows come back sorted by title. loadDefault depends on this order.
        Cursor c = mActivity.getContentResolver().query(ContentProvider.URI, projection, selection,
                selectionArgs, "title");
        try {
            // The three lists are created together on first use and emptied on later calls, so
            // each call holds only this pack's items.
            if (mAppItems == null) {
                mAppItems = new ArrayList<Item>();
                mRingtoneItems = new ArrayList<Item>();
                mWallpaperItems = new ArrayList<Item>();
            } else {
                mAppItems.clear();
                mRingtoneItems.clear();
                mWallpaperItems.clear();
            }
            if (c.moveToFirst()) {
                do {
                    Item i = new Item(false);
                    i.id = c.getInt(c.getColumnIndex("_id"));
                    i.type = c.getInt(c.getColumnIndex("itemType"));
                    i.title = c.getString(c.getColumnIndex("title"));
                    i.packId = c.getString(c.getColumnIndex("packId"));
                    i.packName = c.getString(c.getColumnIndex("packName"));
                    i.packVersion = c.getString(c.getColumnIndex("packVersion"));
                    i.path = c.getString(c.getColumnIndex("path"));
                    i.packageName = c.getString(c.getColumnIndex("package"));
                    ApplicationInfo ai;
                    switch (i.type) {
                        case 0: // app
                            try {
                                ai = mActivity.getPackageManager().getApplicationInfo(i.packageName,
                                        0);
                                // The stored title is replaced by the installed app's current
                                // label.
                                i.title = mActivity.getPackageManager().getApplicationLabel(ai)
                                        .toString();
                            } catch (Exception e) {
                                // The break leaves only the switch, so the uninstalled app is
                                // skipped and the loop continues.
                                log.d("App seems to no longer be installed: " + i.packageName);
                                break;
                            }
                            mAppItems.add(i);
                            break;
                        case 1: // ringtone
                            mRingtoneItems.add(i);
                            break;
                        case 2: // wallpaper
                            mWallpaperItems.add(i);
                            break;
                    }
                } while (c.moveToNext());
            }
        } finally {
            c.close();
        }
    }

    /**
     * Stores the launcher desktop for currentPackId: its extras on the pack row and its items as
     * favorites rows keyed by packId.
     */
    public void saveHomeScreenConfig(Activity activity, String currentPackId)
    {
        String where = "packId=?";
        String[] selectionArgs = new String[1];
        selectionArgs[0] = currentPackId;

        log.d("Saving home for pack ID : " + currentPackId);

        IDLauncherFacade lControl = null;
        try
        {
            lControl = IDLauncherFacadeFactory.getFacadeInstance();

            // Save the entire desktop
            Desktop desktop = lControl.getDesktop();

            // remove all the data related to the current pack id.
            activity.getContentResolver().delete(ContentProvider.URI_INSTALLER_FAVORITES,
                    where, selectionArgs);

            // update current pack extras
            ContentValues config = new ContentValues();
            // The extras go on the URI_PACKS row whose id matches, not on the favorites rows.
            config.put("extras", desktop.getExtras());
            where = "id=?";
            selectionArgs = new String[]{currentPackId};
            activity.getContentResolver().update(ContentProvider.URI_PACKS, config, where, selectionArgs);

            // New list of favs for the DB
            List<DesktopItem> favorites = desktop.getDesktopItems();

            List<ContentValues> favsForDb = DesktopModelBuilder.convertToCVForDB(favorites, currentPackId);

            if(favsForDb != null)
            {
                for(ContentValues cv:favsForDb)
                {
                    activity.getContentResolver().insert(ContentProvider.URI_INSTALLER_FAVORITES, cv);
                }
            }
        } catch (LauncherFacadeException e)
        {
            log.e("Remote Error trying to get the current favorites", e);
        }
    }
    
    /**
     * Attempts to store the current live wallpaper under the given "old packid" name.  If there is no
     * wallpaper or there's an error, it silently fails.
     * 
     * Caveat: assume there's only a single LiveWallpaper per pack's content.
     * 
     * @param context The context for this action
     * @param oldPackId The ID of the old pack
     */
    public void saveCurrentLiveWallpaper(Context context, String oldPackId) {
        
        WallpaperManager wp = (WallpaperManager)context.getSystemService(Context.WALLPAPER_SERVICE);
        String packTxtFile = "wp-" + oldPackId + ".txt";
        String packPngFile = "wp-" + oldPackId + ".png";
        String packThumbFile = "th-" + packPngFile;

        WallpaperInfo info = wp.getWallpaperInfo();
        // Only a live wallpaper is recorded. For a static one, the saved live component is deleted.
        if (info == null) {
            context.deleteFile(packTxtFile);
        } else {
            // if the current wallpaper is a LiveWallpaper, save off the current wallpaper component
            
            // get the component
            ComponentName comp = info.getComponent();
            
            // clear out wallpapers for the current ID (remove any old versions for this pack)
            context.deleteFile(packPngFile);
            context.deleteFile(packThumbFile);
            
            // store this wallpaper component
            PrintStream ps = null;
            try {
                // Mode 0 is private and overwrites, so the file keeps a single line, the one
                // loadLive reads.
                ps = new PrintStream(context.openFileOutput(packTxtFile, 0));
                ps.println(comp.flattenToString());
                ps.flush();
            } catch (IOException e) {
                // IO error saving. Just ignore the wallpaper.
                log.e("Error saving Live Wallpaper info", e);
            } finally {
                try {
                    if (ps != null)
                        ps.close();
                } catch (Exception ignore) { }
            }
        }
    }

    /**
     * Writes the current ringtone and notification URIs to "rt-ringtone<id>" and
     * "rt-notification<id>", without a trailing newline. A null URI leaves an empty file, which
     * setDefaultRingtone reads back as null.
     */
    public void saveCurrentRingTones(Context context, String currentPackId)
    {
        Uri currentRtUri = RingtoneManager.getActualDefaultRingtoneUri(context,
                RingtoneManager.TYPE_RINGTONE);
        Uri currentNotificationUri = RingtoneManager.getActualDefaultRingtoneUri(context,
                RingtoneManager.TYPE_NOTIFICATION);
        FileOutputStream fos = null;
        try
        {
            String packRingtoneFile = "rt-ringtone" + currentPackId;
            // Mode 0 truncates, so an older URI for this pack is always replaced, even by an empty
            // file.
            fos = context.openFileOutput(packRingtoneFile, 0);
            if(currentRtUri != null)
            {
                fos.write(currentRtUri.toString().getBytes());
            }
            fos.flush();
        } catch(Exception ex)
        {
            log.e("Error saving current ringtone Uri", ex);
        } finally
        {
            if (fos != null) { try { fos.close(); } catch (IOException ignore) { } fos = null; }
        }

        try
        {
            String packNotificationFile = "rt-notification" + currentPackId;
            // Each file has its own try, so a failure on the ringtone still lets the notification
            // URI be saved.
            fos = context.openFileOutput(packNotificationFile, 0);
            if(currentNotificationUri != null)
            {
                fos.write(currentNotificationUri.toString().getBytes());
            }
            fos.flush();
        } catch(Exception ex)
        {
            log.e("Error saving current notification Uri", ex);
        } finally
        {
            if (fos != null) { try { fos.close(); } catch (IOException ignore) { } fos = null; }
        }
    }
}
