/*
 * Lists the content recorded in the installer's content provider (applications, ringtones and
 * wallpapers), lets the user choose which items to remove, and then removes the chosen ones.
 * onCreate reads the intent to pick a mode: swap out the active pack, remove one pack's items, or
 * show everything, optionally within or excluding a pack. reloadAll then queries the provider on a
 * worker thread, sorts the rows into three Item lists, and rebuildList flattens them under
 * CategoryItem headers into mListItems, which UninstallerAdapter draws. Next opens a confirmation
 * dialog whose positive button shows the progress dialog and starts uninstallSelected. That method
 * removes checked items on another thread, reports progress through setProgressMessage, and posts
 * mUninstallAllDone to set the result. mThreadSyncLock guards list rebuilds between the worker and
 * UI threads, and mPackageManagerSignal pairs each package delete with its observer callback.
 */
package com.evdaro.w.installer;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ApplicationInfo;
import android.content.pm.IPackageDeleteObserver;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.RemoteException;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.evdaro.id.logger.Logger;
import com.evdaro.w.installer.launcher.IDLauncherFacade;
import com.evdaro.w.installer.launcher.IDLauncherFacadeFactory;
import com.evdaro.w.installer.util.Util;

import java.io.File;
import java.util.ArrayList;

/**
 * The result tells the caller what happened: RESULT_OK after removal or when leaving with items
 * listed, RESULT_CANCELED when Next is pressed on an empty list, or RESULT_KEPT_SOME when a
 * partial removal leaves some items in place.
 */
public class PackUninstaller extends Activity {
    /**
     * Removes the items of a specific pack.
     * EXTRA_PACK_ID -- the id of the pack whose items are removed
     */
    public static final String ACTION_REMOVE_PARTIAL = "com.evdaro.w.isntaller.ACTION_REMOVE_PARTIAL";
    
    /**
     * Action that removes the items owned by the pack that PackInfo.getActivePackInfo reports as
     * active. Every listed item starts checked, except apps that also belong to other packs.
     */
    public static final String ACTION_SWAP_PACK = "com.evdaro.w.installer.ACTION_SWAP_PACK";
    /**
     * PackId for pack that is to be kept
     */
    public static final String EXTRA_EXCLUDE_PACK_ID = "com.evdaro.w.installer.EXTRA_EXCLUDE_PACK_ID";
    
    /**
     * If provided, this pack is to be removed.
     */
    public static final String EXTRA_PACK_ID = "com.evdaro.w.installer.EXTRA_PACK_ID";

    public static final String EXTRA_LOAD_HOME = "com.evdaro.w.installer.EXTRA_LOAD_HOME";
    
    /**
     * The result code used when only PART of a pack is deleted
     */
    public static final int RESULT_KEPT_SOME = RESULT_FIRST_USER; 
    
    private Logger log = Logger.getLogger(PackUninstaller.class); 
    
    /** Pack Id, if we are deleting a specific pack. */
    String mPackId;
    
    /** Pack Id to keep, when removing all but pack.  */
    String mExcludePackId;

    /**
     * Fetched in onCreate. The worker thread uses it for app labels, versions and deletes, and the
     * UI thread uses it for app icons.
     */
    PackageManager mPackageManager;
    
    /**
     * Next, Check all and Uncheck all start disabled and are enabled by the UI step of reloadAll
     * once content has loaded. With an empty list, Next's text becomes Done.
     */
    Button mButtonNext;
    Button mButtonUncheckAll;
    Button mButtonCheckAll;
    
    ImageView mPackIcon;
    TextView mPackVersion;
    TextView mPackName;
    ListView mListView;
    
    /** Used for synchronization across threads */
    final Object mPackageManagerSignal = new Object();
    /**
     * Held by the loading thread while it fills the item lists and mListItems, and by the UI
     * runnables that read them, so code inside the lock does not see a half-rebuilt list.
     * mPackageManagerSignal above is a separate monitor used only to wait for app deletes.
     */
    final Object mThreadSyncLock = new Object();

    /**
     * Per-category lists filled by loadContent. Each CategoryItem's mChildren points at one of
     * these same list objects, so clearing and refilling a list updates its category as well.
     */
    ArrayList<Item> mAppItems;
    ArrayList<Item> mRingtoneItems;
    ArrayList<Item> mWallpaperItems;
    
    UninstallerAdapter mAdapter;
    /**
     * Flat list the adapter draws: each non-empty category header, followed by its items only
     * while that category is expanded.
     */
    ArrayList<Listable> mListItems;
    /**
     * Details of mPackId shown in the header. It stays null when no pack id was given, and the
     * header then shows the all-content title and icon.
     */
    PackInfo mPackInfo;
    
    /**
     * Created once, on the first rebuildList, so their expanded state persists across reloads.
     */
    CategoryItem mRingtones;
    CategoryItem mWallpapers;
    CategoryItem mApplications;
    
    /** Are we removing the items of the active pack. */
    boolean mSwapPack;
    
    /** Are we removing the items of a specific pack. */
    boolean mRemovePartial;
    
    /** After this activity finishes, there will be some content left in the sync. */
    boolean mKeptSomeItems;
    
    /** Do not respond to back key. */
    boolean mBlockBackKey;
    
    /**
     * Common view of list rows. The TYPE_ constants double as adapter view types, so TYPE_COUNT
     * must stay one more than the highest of them for ListView recycling to work.
     */
    interface Listable {
        int TYPE_CATEGORY = 0; 
        int TYPE_ITEM = 1;
        int TYPE_WALLPAPER = 2;
        int TYPE_APP = 3;
        int TYPE_COUNT = 4;
        
        int getType();
        
        void setChecked(boolean value);
    }
    
    /**
     * One provider row. type holds the stored itemType, which loadContent sorts as 0 for apps, 1
     * for ringtones and 3 for wallpapers; getType maps it to a row view type.
     */
    static class Item implements Listable {
        String packId;
        String packName;
        /**
         * Names of every pack that owns this app. Set only when the app has more than one parent
         * pack, and AppView then shows these names instead of the version.
         */
        String[] packNames;
        String packVersion;
        int id;
        int type;
        String title;
        String path;
        String packageName;
        /**
         * Installed versionName for apps, or null when the package lookup fails.
         */
        String version;
        boolean checked;
        
        public Item(boolean checked) {
            this.checked = checked;
        }
        
        @Override
        public int getType() {
            int t;
            // Example: stored type 3 gives TYPE_WALLPAPER (2) and stored type 0 gives TYPE_APP
            // (3); type 1 or any other value falls through to TYPE_ITEM, which draws an ItemView.
            switch (type) {
            case 0: t = Listable.TYPE_APP; break;
            case 3: t = Listable.TYPE_WALLPAPER; break;
            default: t = Listable.TYPE_ITEM;
            }
            return t;
        }
        
        @Override
        public void setChecked(boolean value) {
            checked = value;
        }
    }
    
    /**
     * Header row for one category. Its checked flag is recomputed from its children by
     * CategoryView.setItem each time the row is drawn, so the value given here matters only until
     * the first draw.
     */
    static class CategoryItem implements Listable {
        String packId;
        String title;
        String packName;
        String packVersion;
        boolean checked;
        boolean expanded;
        int icon;
        
        /**
         * Shares the category's item list object; addCategory reassigns it on every rebuild.
         */
        ArrayList<Item> mChildren;
        
        @Override
        public int getType() {
            return Listable.TYPE_CATEGORY;
        }
        
        @Override
        public void setChecked(boolean value) {
            checked = value;
        }
        
        /**
         * The icon is chosen by matching title against the CATEGORY_ constants; any other title
         * leaves icon at 0.
         */
        public CategoryItem(String title, String packName, boolean expanded, boolean checked) {
            super();
            this.title = title;
            this.packName = packName;
            this.checked = checked;
            this.expanded = expanded;
            if (title.equals(CATEGORY_APPS)) {
                icon = R.drawable.ic_menu_apps;
            } else if (title.equals(CATEGORY_WALLPAPERS)) {
                icon = R.drawable.ic_menu_wallpaper;
            } else if (title.equals(CATEGORY_RINGTONES)) {
                icon = R.drawable.ic_menu_ringtone;
            }
        }
    }
    
    static final String CATEGORY_RINGTONES = "Ringtones";
    static final String CATEGORY_WALLPAPERS = "Wallpapers";
    static final String CATEGORY_APPS = "Applications";
    
    /**
     * For the partial-removal action only the pack id is read. Any other action reads both extras,
     * and swap mode is set only for ACTION_SWAP_PACK.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
                
        String action = getIntent().getAction();
        if (ACTION_REMOVE_PARTIAL.equals(action)) {
            mRemovePartial = true;
            mPackId = getIntent().getStringExtra(EXTRA_PACK_ID);
        } else {
            mSwapPack = ACTION_SWAP_PACK.equals(action);
            mPackId = getIntent().getStringExtra(EXTRA_PACK_ID);
            mExcludePackId = getIntent().getStringExtra(EXTRA_EXCLUDE_PACK_ID);
        }
        
        setContentView(R.layout.uninstaller);
            
        mPackageManager = getPackageManager();
        
        // Buttons stay disabled until loading finishes, so no click can see a null mListItems
        // before the first rebuild.
        mButtonNext = (Button) findViewById(R.id.button_next);
        mButtonNext.setOnClickListener(mNextClicked);
        mButtonNext.setEnabled(false);
        
        mButtonUncheckAll = (Button) findViewById(R.id.button_uncheck_all);
        mButtonUncheckAll.setOnClickListener(mUncheckAllClicked);
        mButtonUncheckAll.setEnabled(false);
        
        mButtonCheckAll = (Button) findViewById(R.id.button_check_all);
        mButtonCheckAll.setOnClickListener(mCheckAllClicked);
        mButtonCheckAll.setEnabled(false);
        
        mPackIcon = (ImageView) findViewById(R.id.id_logo);
        mPackVersion = (TextView) findViewById(R.id.subtitle);
        mPackVersion.setVisibility(View.VISIBLE);
        mPackName = (TextView) findViewById(R.id.title);

        // Loading runs off the UI thread, and the views are filled in when it posts back.
        reloadAll();
    }
    
    /**
     * Runs loadContent and rebuildList together on a new thread under mThreadSyncLock, then
     * updates the views on the UI thread. Called from onCreate, and again after a full removal so
     * the list shows what is left.
     */
    private void reloadAll() {
        Thread t = new Thread() {
            public void run() {
                synchronized (mThreadSyncLock) {
                    loadContent();
                    rebuildList();
                }
                        
                runOnUiThread(new Runnable() {
                    public void run() {
                        synchronized (mThreadSyncLock) {
                        
                            // mListView is assigned only in initListView, so this branch runs on
                            // the first load; later reloads only refresh the header and buttons.
                            if (mListView == null) {
                                
                                // Nothing to remove for a swap or partial removal, so
                                // finish right away.
                                if ((mSwapPack || mRemovePartial) && mListItems.size() == 0) {
                                    setResult(RESULT_OK, getIntent());
                                    finish();
                                    return;
                                } else {
                                    initListView();
                                }
                            }
                        
                            // With no pack id the header shows the all-content title and icon and
                            // hides the version line.
                            if (mPackInfo != null) {
                                mPackName.setText(mPackInfo.name);
                                mPackVersion.setText("Version " + mPackInfo.version);
                                // iconBytes is read for its length, so it must be non-null
                                // whenever mPackInfo is.
                                mPackIcon.setImageBitmap(BitmapFactory.decodeByteArray(mPackInfo.iconBytes, 0,
                                        mPackInfo.iconBytes.length));
                            } else {
                                mPackName.setText(R.string.all_content);
                                mPackVersion.setVisibility(View.GONE);
                                mPackIcon.setImageResource(R.drawable.all_id);
                            }
                        
                            // Empty list: the message depends on whether a pack was named, and
                            // Next becomes Done. Clicking it then finishes with RESULT_CANCELED,
                            // because nothing is checked and the list size is zero.
                            if (mListItems.size() == 0) {
                                TextView t = (TextView) findViewById(android.R.id.empty);
                            
                                t.setText(mPackId == null ? R.string.nothing_installed
                                        : R.string.nothing_installed_for_pack);
                                mButtonCheckAll.setEnabled(false);
                                mButtonUncheckAll.setEnabled(false);
                                mButtonNext.setEnabled(true);
                                mButtonNext.setText(R.string.done);
                            } else {
                                mButtonCheckAll.setEnabled(true);
                                mButtonUncheckAll.setEnabled(true);
                                mButtonNext.setEnabled(true);
                            }
                        }
                    }
                });
            }
        };
        t.start();
    }

    /**
     * True if any header or visible item is checked, or if any item in the three category lists
     * is. The second scan catches checked items inside collapsed categories, which do not appear
     * in mListItems. Returns false before the first load, while mListItems is null.
     */
    private boolean isUninstallNeeded() {
        if (mListItems != null) {
            for (Listable l : mListItems) {
                if (l.getType() == Listable.TYPE_CATEGORY) {
                    if (((CategoryItem) l).checked)
                        return true;
                } else if (((Item) l).checked){
                    return true;
                }
            }
            
            for (Item i : mAppItems) {
                if (i.checked) {
                    return true;
                }
            }
            
            for (Item i : mWallpaperItems) {
                if (i.checked) {
                    return true;
                }
            }
            
            for (Item i : mRingtoneItems) {
                if (i.checked) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Binds the adapter and click handling; runs once, on the UI thread, after the first load.
     * Clicking a header toggles its expansion and rebuilds the flat list. Clicking any other row
     * flips that item's checked flag and redraws.
     */
    private void initListView() {
        
        mListView = (ListView) findViewById(R.id.list);
        mListView.setAdapter(mAdapter = new UninstallerAdapter());
        mListView.setEmptyView(findViewById(android.R.id.empty));
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> adapter, View v, int pos, long id) {
                Listable i = mListItems.get(pos);
                if (i.getType() == Listable.TYPE_CATEGORY) {
                    CategoryItem cat = (CategoryItem) i;
                    cat.expanded = !cat.expanded;
                    rebuildList();
                } else if (i.getType() == Listable.TYPE_ITEM) {
                    // The row view is cast to the class the adapter creates for this type, so
                    // changing which view getView returns for a type would break these casts.
                    ItemView iv = (ItemView) v;
                    iv.mItem.checked = !iv.mItem.checked;
                    mAdapter.notifyDataSetChanged();
                } else if (i.getType() == Listable.TYPE_APP) {
                    AppView av = (AppView) v;
                    av.mItem.checked = !av.mItem.checked;
                    mAdapter.notifyDataSetChanged();
                } else if (i.getType() == Listable.TYPE_WALLPAPER) {
                    ThumbView tv = (ThumbView) v;
                    tv.mItem.checked = !tv.mItem.checked;
                    mAdapter.notifyDataSetChanged();
                }
            }
        });
    }
    
    /**
     * Runs on the worker thread. Reads rows sorted by title from the installer provider and splits
     * them into the three item lists by itemType; rows with any other type are dropped. Also loads
     * mPackInfo when a pack id is set.
     */
    private void loadContent() {
        if (mPackId != null) {
            mPackInfo = PackInfo.loadPackDetails(this, mPackId);
        }
        
        String[] projection = {
                "_id", 
                "package",
                "path",
                "packId",
                "packName",
                "packVersion",
                "title",
                "itemType"
        };
        
        String selection = null;
        String[] args = null;
        // Filter order: swap mode uses the active pack, then a given pack id, then all but the
        // excluded pack, and otherwise no filter. In swap mode with no active pack the query is
        // unfiltered and returns every row.
        if (mSwapPack) {
            // Only the items owned by the active pack.
            PackInfo info = PackInfo.getActivePackInfo(this);
            if (info != null) {
                selection = "packId=?";
                args = new String[] {info.id};
            }
        }else if (mPackId != null) {
            selection = "packId=?";
            args = new String[] { mPackId };
        } else if (mExcludePackId != null) {
            selection = "packId!=?";
            args = new String[] { mExcludePackId };
        }
        
        Cursor cur = getContentResolver().query(ContentProvider.URI, projection, selection, args, "title");
        
        // The lists are created once and cleared afterwards, which keeps the same objects that the
        // categories reference.
        if (mAppItems == null) {
            mAppItems = new ArrayList<Item>();
            mRingtoneItems = new ArrayList<Item>();
            mWallpaperItems = new ArrayList<Item>();
        } else {
            mAppItems.clear();
            mRingtoneItems.clear();
            mWallpaperItems.clear();
        }
        
        Item i;
        if (cur.moveToFirst()) {
            do {
                // Items start checked only in swap or partial mode.
                i = new Item(mSwapPack || mRemovePartial);
                i.id = cur.getInt(cur.getColumnIndex("_id"));
                i.type = cur.getInt(cur.getColumnIndex("itemType"));
                i.title = cur.getString(cur.getColumnIndex("title"));
                i.packId = cur.getString(cur.getColumnIndex("packId"));
                i.packName = cur.getString(cur.getColumnIndex("packName"));
                i.packVersion = cur.getString(cur.getColumnIndex("packVersion"));
                i.path = cur.getString(cur.getColumnIndex("path"));
                i.packageName = cur.getString(cur.getColumnIndex("package"));
                switch(i.type) {
                    case 0:
                        try {
                            // The add happens after this lookup, so an app whose package is no
                            // longer installed is logged and left out of mAppItems.
                            ApplicationInfo info = mPackageManager.getApplicationInfo(i.packageName, 0);
                            i.title = mPackageManager.getApplicationLabel(info).toString();
                            
                            String n;
                            try {
                                // A failed version lookup only leaves version null and does not
                                // drop the item.
                                n = mPackageManager.getPackageInfo(i.packageName, 0).versionName;
                            } catch (NameNotFoundException e) {
                                n = null;
                            }
                            i.version = n;
                            mAppItems.add(i);
                            
                            // Check if item is found in other packs.
                            if (Util.appHasMultipleParents(this, i.packageName)) {
                                i.checked = false;
                                i.packNames = Util.getParentPacksForApp(this, i.packageName);
                            }
                        } catch (Exception e) {
                            log.w("App seems to no longer be installed: " + i.packageName);
                        }
                        
                        break;
                    case 1:
                        mRingtoneItems.add(i);
                        break;
                    case 3:
                        mWallpaperItems.add(i);
                        break;
                }
            } while (cur.moveToNext());
        }
        
        // Errors on close are ignored.
        try { cur.close(); } catch (RuntimeException e) { }
    }
    
    /**
     * Rebuilds mListItems from the three lists in the fixed order apps, ringtones, wallpapers. It
     * can be called from any thread: the rebuild holds the lock, and the adapter refresh is posted
     * to the UI thread only once the adapter exists.
     */
    private void rebuildList() {
        synchronized (mThreadSyncLock) {
            if (mListItems == null) {
                mListItems = new ArrayList<Listable>();
                // Headers start checked by the same rule as items.
                boolean checked = mSwapPack || mRemovePartial;
                mRingtones = new CategoryItem(CATEGORY_RINGTONES, "All packs", false, checked);
                mWallpapers = new CategoryItem(CATEGORY_WALLPAPERS, "All packs", false, checked);
                mApplications = new CategoryItem(CATEGORY_APPS, "All packs", false, checked);
            }
            mListItems.clear();
            addCategory(mApplications, mAppItems);
            addCategory(mRingtones, mRingtoneItems);
            addCategory(mWallpapers, mWallpaperItems);
        }
        
        if (mAdapter != null) {
            runOnUiThread(new Runnable() {
                public void run() {
                    synchronized (mThreadSyncLock) {
                        mAdapter.notifyDataSetChanged();
                    }
                }
            });
        }
    }

    /**
     * Empty categories are left out entirely, and a collapsed one adds only its header. Example:
     * three apps with Applications collapsed add one row; expanded, they add four.
     */
    private void addCategory(CategoryItem cat, ArrayList<Item> items) {
        cat.mChildren = items;
        if (items.size() > 0) {
            mListItems.add(cat);
            if (cat.expanded) {
                mListItems.addAll(items);
            }
        }
    }
    
    /**
     * Ids passed to showDialog and dismissDialog, which build the dialogs through onCreateDialog.
     */
    private static final int DIALOG_CONFIRM_UNINSTALL = 1;
    private static final int DIALOG_UNINSTALL_PROGRESS = 2;
    
    /**
     * The progress dialog stores its views in static fields that uninstallSelected and
     * mUpdateProgressMessage write to, so it must be created before removal starts.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case DIALOG_CONFIRM_UNINSTALL:
                dialog = new AlertDialog.Builder(PackUninstaller.this)
                .setTitle(R.string.uninstaller_confirm_title)
                .setMessage(R.string.uninstaller_confirm_message)
                .setPositiveButton(R.string.uninstaller_continue, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface d, int which) {
                        // The progress dialog is shown first so that its views exist when
                        // uninstallSelected checks them.
                        showDialog(DIALOG_UNINSTALL_PROGRESS);
                        uninstallSelected();
                    }
                }).setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface d, int which) {
                        // Do nothing.
                    }
                }).create();
                break;
            
            case DIALOG_UNINSTALL_PROGRESS:
                View v = LayoutInflater.from(this).inflate(R.layout.uninstaller_progress_dialog, null);
                sProgressBar = (ProgressBar) v.findViewById(R.id.progress_bar);
                sProgressMessage = (TextView) v.findViewById(R.id.text_header);
                sProgressPercent = (TextView) v.findViewById(R.id.progress_percentage);
                dialog = new AlertDialog.Builder(PackUninstaller.this)
                    .setTitle(R.string.removing_content)
                    .setView(v)
                    .create();
                break;
        }
        return dialog;
    }
    
    
    /**
     * Only used by the progress dialog
     */
    private static ProgressBar sProgressBar;
    private static TextView sProgressMessage;
    private static TextView sProgressPercent;
    
    /**
     * Deletes the provider row for one item by its _id, so the item no longer lists on the next
     * load.
     */
    private void unregisterItem(int id) {
        getContentResolver().delete(ContentProvider.URI, "_id=?", new String[] {id + ""});
    }

    /**
     * Does nothing if the progress dialog views are missing. Otherwise a new thread collects the
     * checked items per category, noting in partial mode whether any were left unchecked, removes
     * ringtones, then wallpapers, then apps, and posts mUninstallAllDone.
     */
    private void uninstallSelected() {
        if (sProgressBar == null || sProgressMessage == null) {
            log.e("Progress dialog not initialized!");
            return;
        }
        
        sProgressBar.setIndeterminate(true);
        Thread t = new Thread() {
            public void run() {
                
                ArrayList<Item> aRingtones = new ArrayList<Item>();
                ArrayList<Item> aWallpapers = new ArrayList<Item>();
                ArrayList<Item> aApps = new ArrayList<Item>();
                
                for (Item i : mRingtoneItems) {
                    if (i.checked) {
                        aRingtones.add(i);
                    } else if (mRemovePartial) {
                        mKeptSomeItems = true;
                    }
                }
                
                for (Item i : mWallpaperItems) {
                    if (i.checked) {
                        aWallpapers.add(i);
                    } else if (mRemovePartial) {
                        mKeptSomeItems = true;
                    }
                }
                
                for (Item i : mAppItems) {
                    if (i.checked) {
                        aApps.add(i);
                    } else if (mRemovePartial) {
                        mKeptSomeItems = true;
                    }
                }
                
                // The percent is items started so far over the total, computed in float. Example:
                // 2 ringtones, 1 wallpaper and 1 app make 4 items, so updates read 25, 50, 75 and
                // 100. The counter is bumped before each removal, so 100 shows while the last item
                // is still being removed.
                float tItemCnt = aRingtones.size() + aWallpapers.size() + aApps.size();
                float tItemsRemoved = 0;
                for (Item i : aRingtones) {
                    setProgressMessage(getString(R.string.removing_ringtone) + " \"" + i.title + "\"", (int) ((++tItemsRemoved/tItemCnt)*100));
                    uninstallRingtone(i);
                    
                }
                
                for (Item i : aWallpapers) {
                    // Wallpapers share one message without a title, since wallpaper items are
                    // shown as thumbnails.
                    setProgressMessage(getString(R.string.removing_wallpapers), (int) ((++tItemsRemoved/tItemCnt)*100));
                    uninstallWallpaper(i);
                }
                
                if (aApps.size() > 0) {
                    for (Item i : aApps) {
                        setProgressMessage(getString(R.string.removing) + " \"" + i.title + "\"", (int) ((++tItemsRemoved/tItemCnt)*100));
                        uninstallApp(i);
                    }
                    // Both branches post the same completion runnable.
                    runOnUiThread(mUninstallAllDone);
                } else {
                    runOnUiThread(mUninstallAllDone);
                }
            }
        };
        t.start();
    }
    
    /**
     * Deletes the media store row matching the file path, then the file, then the provider row. A
     * failed file delete is only logged and the row is still unregistered, while any exception
     * skips the remaining steps and leaves the row listed.
     */
    private void uninstallRingtone(Item i) {
        try {
            Uri cpUri = MediaStore.Audio.Media.getContentUriForPath(i.path);
            int n = getContentResolver().delete(cpUri, MediaStore.Audio.AudioColumns.DATA + "=?", new String[] { i.path });
            log.d(String.format("Removed %d records", n));
            if (!new File(i.path).delete()) {
                log.w("Failed to remove file: " + i.path);
            }
            unregisterItem(i.id);
        } catch (Exception e) {
            log.e("Failed to uninstall ringer: " + i.title);
        }
    }

    /**
     * Signals mPackageManagerSignal so uninstallApp can block until the
     * deletion returns.
     */
    final IPackageDeleteObserver mAppDeleteObserver = new DeleteObserver();

    /**
     * Deletes the copy named after the path's last segment in the app's wallpapers folder, the
     * file at the path itself, this item's row by id, and any provider row whose path is that
     * folder copy. The results of the file deletes are ignored.
     */
    private void uninstallWallpaper(Item i) {
        try {
            String fileName = Uri.parse(i.path).getLastPathSegment();
            File wpDir = new File(getFilesDir(),"wallpapers");
            File f = new File(wpDir, fileName);
            f.delete();
            new File(i.path).delete();
            unregisterItem(i.id);
            getContentResolver().delete(ContentProvider.URI, "path=?", new String[] {f.getAbsolutePath()});
        } catch (Exception e) {
            log.e("Failed to uninstall wallpaper: " + i.path);
        }
    }

    /**
     * Runs on the uninstall thread and blocks until DeleteObserver notifies, so apps are removed
     * one at a time. deletePackage is called while holding the monitor, and the observer needs the
     * same monitor to notify, so the wake-up cannot arrive before wait releases it. The cleanup
     * below runs whether or not the delete succeeded.
     */
    private void uninstallApp(Item i) {
        // Wait for the delete observer to finish..
        synchronized (mPackageManagerSignal) {
            mPackageManager.deletePackage(i.packageName, mAppDeleteObserver, 0);
            try { mPackageManagerSignal.wait();
            } catch (InterruptedException e) { }
        }
        
        unregisterItem(i.id);
        // Both helpers query the favorites rows for this package, so they must run before those
        // rows are deleted below.
        deleteWidgetFromHost(i.packageName);
        deleteDestopItems(i.packageName);
        
        // Delete favorite items
        getContentResolver().delete(
                ContentProvider.URI_INSTALLER_FAVORITES, 
                "intent LIKE ? OR intent LIKE ?", new String[] { "%component=" + i.packageName + "/%", "%package=" + i.packageName + ";%" });
    
    }
    
    /**
     * Collects the l_id values of favorites whose intent names the package, using the same LIKE
     * patterns as uninstallApp. Asks the launcher facade to delete them without notifying, then
     * notifies once for the whole batch. Errors are logged, and the cursor is closed in finally.
     */
    private void deleteDestopItems(final String pkgName) {
        String[] projection = { 
            "l_id" };
        
        String selection = "intent LIKE ? OR intent LIKE ?";
        // Example for package com.a.b: the patterns match intents containing component=com.a.b/ or
        // package=com.a.b; anywhere in the string.
        String[] args = { "%component=" + pkgName + "/%", "%package=" + pkgName + ";%" };
        
        Cursor cur = getContentResolver().query(ContentProvider.URI_INSTALLER_FAVORITES, projection, selection, args, null);
        try {
            if(cur.moveToFirst()) {
                ArrayList<Long> ids = new ArrayList<Long>();
                int index = cur.getColumnIndex("l_id");
                
                do {
                    long id = cur.getLong(index);
                    ids.add(id);
                } while(cur.moveToNext());
                
                long[] ints = new long[ids.size()];
                int i = 0;
                for(long n: ids) {
                    ints[i++] = n;
                }
                
                IDLauncherFacade facade = IDLauncherFacadeFactory.getFacadeInstance();
                facade.deleteDesktopItemsByIDNoNotify(ints);
                facade.notifyFavoritesChanges();
            }
        } catch(Exception e) {
            log.e("Could not delete widgets from host", e);
        } finally {
            cur.close();
        }
    }
    
    /**
     * Finds favorites rows with itemType 4 whose widget package is this one, and passes their
     * appWidgetId values to the launcher facade in one call. Errors are logged, and the cursor is
     * closed in finally.
     */
    private void deleteWidgetFromHost(String pkgName) {
        String[] projection = {"appWidgetId"};
        String selection = "widgetPkgName = ?" +
        " AND " + "itemType" + "=" + 4;
        String[] args = new String[] {pkgName};
        Cursor cur = getContentResolver().query(ContentProvider.URI_INSTALLER_FAVORITES, 
                projection, selection, args, null);
        try {
            if(cur.moveToFirst()) {
                ArrayList<Integer> ids = new ArrayList<Integer>();
                
                int index = cur.getColumnIndex("appWidgetId");
                do {
                    int n = cur.getInt(index);
                    ids.add(n);
                } while(cur.moveToNext());
                
                int[] ints = new int[ids.size()];
                int i = 0;
                for(int n: ids) {
                    ints[i++] = n;
                }
                
                IDLauncherFacade facade = IDLauncherFacadeFactory.getFacadeInstance();
                facade.deleteWidgetsFromHostByID(ints);
            }
        } catch(Exception e) {
            log.e("Could not delete widgets from host", e);
        } finally {
            cur.close();
        }
    }

    /**
     * Draws mListItems. The view type is the row's Listable type, so the convertView ListView
     * passes back is one made for that type and the casts in getView hold.
     */
    class UninstallerAdapter extends BaseAdapter {

        public int getCount() {
            return mListItems.size();
        }

        public Object getItem(int position) {
            return null;
        }

        public long getItemId(int position) {
            // Rows are identified by position alone, since the flat list is rebuilt on every
            // change.
            return position;
        }

        public View getView(int pos, View convertView, ViewGroup parent) {
            Listable i = mListItems.get(pos);
            if (i != null) {
                switch (i.getType()) {
                    case Listable.TYPE_CATEGORY:
                        CategoryView view = (CategoryView) convertView;
                        if (view == null) 
                            view = new CategoryView(PackUninstaller.this);
                    
                        view.setItem((CategoryItem) i);
                        return view;
                    case Listable.TYPE_ITEM:
                        ItemView iv = (ItemView) convertView;
                        if (iv == null) 
                            iv = new ItemView(PackUninstaller.this);
                    
                        iv.setItem((Item) i);
                        return iv;
                    case Listable.TYPE_WALLPAPER:
                        ThumbView tv = (ThumbView) convertView;
                        if (tv == null) 
                            tv = new ThumbView(PackUninstaller.this);
                    
                        tv.setItem((Item) i);
                        return tv;
                    case Listable.TYPE_APP:
                        AppView av = (AppView) convertView;
                        if (av == null) 
                            av = new AppView(PackUninstaller.this);
                        
                        av.setItem((Item) i);
                        return av;
                }
            }
            return null;
        }
        
        @Override
        public int getViewTypeCount() {
            return Listable.TYPE_COUNT;
        }
        
        @Override
        public int getItemViewType(int position) {
            return mListItems.get(position).getType();
        }
    }
    
    /** Row for ringtones and other items that are neither apps nor wallpapers. */
    class ItemView extends RelativeLayout {
        TextView mItemName;

        TextView mPackName;

        ImageView mIcon;

        Item mItem;

        CheckBox mSelectedChkBox;

        public ItemView(Context context) {
            super(context);
            LayoutInflater.from(context).inflate(R.layout.uninstaller_item, this);
            mItemName = (TextView) findViewById(R.id.item_name);
            mPackName = (TextView) findViewById(R.id.sp_name);
            mSelectedChkBox = (CheckBox) findViewById(R.id.checkbox);
            mIcon = (ImageView) findViewById(R.id.icon);
        }

        /**
         * Every row of this kind shows the ringtone icon, with the pack name on the second line.
         */
        void setItem(Item item) {
            mItem = item;
            mSelectedChkBox.setChecked(item.checked);
            mItemName.setText(item.title);
            mPackName.setText(item.packName);
            mIcon.setImageResource(R.drawable.ic_ringer);
        }

    }

    
    /**
     * Wallpaper row showing the image loaded from item.path each time the row is bound.
     */
    class ThumbView extends RelativeLayout {
        ImageView mImage;
        Item mItem;
        CheckBox mSelectedChkBox;
        
        public ThumbView(Context context) {
            super(context);
            
            LayoutInflater.from(context).inflate(R.layout.uninstaller_wallpaper_item, this);
            mImage = (ImageView) findViewById(R.id.thumbnail);
            mSelectedChkBox = (CheckBox) findViewById(R.id.checkbox);
        }
        
        void setItem(Item item) {
            mItem = item;
            mSelectedChkBox.setChecked(item.checked);
            mImage.setImageDrawable(Drawable.createFromPath(item.path));
            
        }
        
    }
    
    /**
     * App row. The second line lists the owning packs when there are several, otherwise shows the
     * version, and is hidden when neither is known.
     */
    class AppView extends RelativeLayout {
        
        TextView mAppName;
        TextView mSecondLine;
        CheckBox mSelectedChkBox;
        ImageView mIcon;
        
        Item mItem;
        
        public AppView(Context context) {
            super(context);
            LayoutInflater.from(context).inflate(R.layout.uninstaller_item, this);
            mAppName = (TextView) findViewById(R.id.item_name);
            mSecondLine = (TextView) findViewById(R.id.sp_name);
            mIcon = (ImageView) findViewById(R.id.icon);
            mSelectedChkBox = (CheckBox) findViewById(R.id.checkbox);
        }
        
        void setItem(Item item) {
            mItem = item;
            
            String title = item.title;
            // A null or blank label is displayed as Untitled.
            if (title == null || title.trim().length() == 0) {
                title = "Untitled";
            }
            
            mAppName.setText(title);
            
            if (item.packNames == null) {
                if (item.version != null) {
                    mSecondLine.setVisibility(View.VISIBLE);
                    mSecondLine.setText(getString(R.string.version) + " " + item.version);
                } else {
                    mSecondLine.setVisibility(View.GONE);
                }
            } else {
                mSecondLine.setVisibility(View.VISIBLE);
                String text = "";
                // Example: packNames {A, B, C} gives A, B, C after the in-multiple-packs text.
                for (int i = 0; i < item.packNames.length; i++) {
                    text += item.packNames[i];
                    if (i + 1 < item.packNames.length) {
                        text += ", ";
                    }
                }
                
                mSecondLine.setText(getString(R.string.in_multiple_packs) + " " + text);
            }
            
            mSelectedChkBox.setChecked(item.checked);
            
            // If the icon lookup fails, a warning is logged and the icon is left unchanged.
            try {
                mIcon.setImageDrawable(mPackageManager.getApplicationIcon(item.packageName));
            } catch(NameNotFoundException e) {
                log.w("Error reading app icon", e);
            }
        }
    }

    /**
     * Header row with an expander arrow and a count of checked children; its checkbox sets the
     * whole category at once.
     */
    class CategoryView extends RelativeLayout {

        CategoryItem mItem;
        TextView mItemName;
        TextView mPackName;
        CheckBox mSelectedChkBox;
        ImageView mExpander;
        ImageView mItemIcon;

        public CategoryView(Context context) {
            super(context);
            LayoutInflater.from(context).inflate(R.layout.uninstaller_category_item, this);
            mItemName = (TextView) findViewById(R.id.item_name);
            mItemIcon = (ImageView) findViewById(R.id.category_icon);
            mPackName = (TextView) findViewById(R.id.sp_name);

            mSelectedChkBox = (CheckBox) findViewById(R.id.checkbox);
            mSelectedChkBox.setOnClickListener(mCheckBoxClicked);

            mExpander = (ImageView) findViewById(R.id.expander);
        }

        /**
         * The checkbox has its own listener, so tapping it sets the header and all its children,
         * including those in a collapsed category, while tapping elsewhere on the row toggles
         * expansion through the list's item click.
         */
        View.OnClickListener mCheckBoxClicked = new View.OnClickListener() {
            public void onClick(View v) {
                if (mItem != null) {
                    boolean value = mSelectedChkBox.isChecked();
                    mItem.checked = value;
                    for (Item i : mItem.mChildren) {
                        i.checked = value;
                    }
                    rebuildList();
                }
            }
        };

        void setItem(CategoryItem item) {
            mItem = item;
            if (item.expanded) {
                mExpander.setImageResource(R.drawable.expander_ic_arrow_maximized);
            } else {
                mExpander.setImageResource(R.drawable.expander_ic_arrow_minimized);
            }
            mItemName.setText(item.title);

            int n = 0;
            for (Item c : mItem.mChildren) {
                if (c.checked) {
                    n++;
                }
            }

            // The header's checked flag is derived from its children here, so it reads checked
            // only when all of them are. Example: 2 of 3 checked shows 2 of 3 selected with the
            // box clear.
            item.checked = n == mItem.mChildren.size();
            mSelectedChkBox.setChecked(item.checked);
            mPackName.setText(String.format("%d of %d selected", n, mItem.mChildren.size()));
            mPackName.setVisibility(View.VISIBLE);
            mItemIcon.setImageResource(item.icon);
        }

    }

    /**
     * Backs Check all and Uncheck all. Sets every row in mListItems and every child of each
     * header, so items in collapsed categories change too, then rebuilds the list.
     */
    class CheckStateModifier implements View.OnClickListener {

        boolean mState;
        
        CheckStateModifier(boolean state) {
            mState = state;
        }
        
        public void onClick(View v) {
            if (mListItems != null) {
                for (Listable l : mListItems) {
                    l.setChecked(mState);
                    
                    if (l.getType() == Listable.TYPE_CATEGORY) {
                        CategoryItem ci = (CategoryItem) l;
                        for (Item i : ci.mChildren) {
                            i.setChecked(mState);
                        }
                    }
                }
                rebuildList();
            }
        }
    }

    /**
     * With anything checked, asks for confirmation. Otherwise it finishes: in partial mode with
     * items listed the result is RESULT_KEPT_SOME, since they all stay; an empty list gives
     * RESULT_CANCELED; anything else gives RESULT_OK.
     */
    final View.OnClickListener mNextClicked = new View.OnClickListener() {
        public void onClick(View v) {
            if (isUninstallNeeded()) {
                showDialog(DIALOG_CONFIRM_UNINSTALL);
            } else {
                if (mRemovePartial && mListItems.size() > 0) {
                    setResult(RESULT_KEPT_SOME, getIntent());
                    finish();
                } else if (mListItems.size() == 0) {
                    setResult(RESULT_CANCELED, getIntent());
                    finish();
                } else {
                    setResult(RESULT_OK, getIntent());
                    finish();
                }
            }
        }
    };
    
    final View.OnClickListener mUncheckAllClicked = new CheckStateModifier(false);
    final View.OnClickListener mCheckAllClicked = new CheckStateModifier(true);
    
    /**
     * Runs on the UI thread after removal, and errors from the dismiss are ignored. Swap mode
     * finishes with RESULT_OK, and partial mode finishes with RESULT_KEPT_SOME if any item was
     * left unchecked. Otherwise the result is set to OK, but the activity stays open and reloads
     * the list.
     */
    final Runnable mUninstallAllDone = new Runnable() {
        public void run() {
            try { dismissDialog(DIALOG_UNINSTALL_PROGRESS); } catch (Exception e) {}
            if (mSwapPack) {
                setResult(RESULT_OK, getIntent());
                finish();
            } else if (mRemovePartial) {
                setResult(mKeptSomeItems ? RESULT_KEPT_SOME : RESULT_OK, getIntent());
                finish();
            } else {
                setResult(RESULT_OK, getIntent());
                reloadAll();
            }
        }
    };
    
    /**
     * Called by the package manager when a delete completes. A failing return code is only logged,
     * and the waiting uninstallApp thread is woken either way.
     */
    public class DeleteObserver extends IPackageDeleteObserver.Stub {
        public void packageDeleted(String packageName, int returnCode) throws RemoteException {
            if (returnCode != PackageManager.DELETE_SUCCEEDED) {
                log.w("Delete failed for an app");
            }
            synchronized (mPackageManagerSignal) {
                mPackageManagerSignal.notifyAll();
            }
        }
    }

    /**
     * Called from the uninstall thread. Stores the text and percent in fields and posts one shared
     * runnable that reads the fields when it runs, so a later call can replace the values before
     * an earlier post is drawn.
     */
    private synchronized void setProgressMessage(final String message, final int percent) {
        mProgressMessageText = message;
        mProgressPercent = percent;
        runOnUiThread(mUpdateProgressMessage);
    }

    int mProgressPercent = 0;
    String mProgressMessageText;
    
    /**
     * Switches the bar to determinate mode on the first update. The percent label is white below
     * 50 and black from 50 up.
     */
    private final Runnable mUpdateProgressMessage = new Runnable() {
        public void run() {
            sProgressBar.setIndeterminate(false);
            sProgressBar.setMax(100);
            sProgressBar.setProgress(mProgressPercent);
            sProgressBar.invalidate();
            sProgressPercent.setText(mProgressPercent + "%");
            sProgressPercent.setTextColor(mProgressPercent < 50 ? Color.WHITE : Color.BLACK);
            sProgressMessage.setText(mProgressMessageText);
        }
    };
    
    /**
     * While mBlockBackKey is set, the back key is consumed and the activity stays open; other keys
     * get the default handling.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (mBlockBackKey && keyCode == KeyEvent.KEYCODE_BACK) {
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }
    
}
