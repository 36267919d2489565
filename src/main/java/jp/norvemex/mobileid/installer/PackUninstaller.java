/*
 * Shows the content of one pack, or of all installed content, as a checkable list grouped into up
 * to five categories, and hands the checked items to ServiceUninstaller for removal. reloadAll
 * loads the five PackItem lists on a worker thread under mThreadSyncLock. rebuildList then
 * flattens them on the UI thread into mListItems: each non-empty category row, followed by copies
 * of its items when that category is expanded. UninstallerAdapter renders those rows with one view
 * class per row type. Click handlers change check state and copy it back into the five lists,
 * which uninstallSelected and uninstallPack read. ProgressDialog listens for the service's
 * broadcasts, shows progress and finishes the activities when it gets the finished action.
 */
package jp.norvemex.mobileid.installer;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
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

import java.util.ArrayList;

import jp.norvemex.mobileid.a.Logger;
import jp.norvemex.mobileid.installer.mts.MtsDialogActivity;
import jp.norvemex.mobileid.installer.mts.MtsUpdatePackDetailActivity;
import jp.norvemex.mobileid.installer.pack.model.PackInfo;
import jp.norvemex.mobileid.installer.pack.model.PackItem;
import jp.norvemex.mobileid.installer.service.ServiceUninstaller;
import jp.norvemex.mobileid.installer.util.PackCPHelper;
import jp.norvemex.mobileid.installer.util.Util;
import jp.norvemex.mobileid.installer.widget.DialogConfirmUninstall;

/**
 * Implements the confirm-dialog callback, so confirming the remove-pack menu action ends in
 * uninstallPack, which removes every item of the pack.
 */
public class PackUninstaller extends ChameleonActivity implements DialogConfirmUninstall.OnRemovePackageClickListener {

    /**
     * Intent extra with the id of the pack to show; when it is null the screen covers all content.
     */
    public static final String EXTRA_PACK_ID           = "com.evdaro.w.installer.EXTRA_PACK_ID";
    /**
     * Used only when EXTRA_PACK_ID is absent; its value is passed to
     * ServiceUninstaller.loadContent in place of the pack id.
     */
    public static final String EXTRA_EXCLUDE_PACK_ID   = "com.evdaro.w.installer.EXTRA_EXCLUDE_PACK_ID";
    public static final String ALL_CONTENT             = "allContent";
    public static final String IS_DEFAULT_PACK         = "isDefaultPack";
    static final Logger log = Logger.getLogger(PackUninstaller.class);

    /**
     * Set with getBooleanExtra defaulting to false, so it is non-null after onCreate; when true
     * the reinstall button is never enabled or shown by this class, and the remove-pack menu is
     * not offered.
     */
    Boolean         mAllContent;
    /**
     * When true the check-all, uncheck-all and remove buttons stay disabled, and the remove-pack
     * menu is not inflated.
     */
    Boolean         isDefaultPack;

    Button          mButtonRemoveItems;
    Button          mButtonUncheckAll;
    Button          mButtonCheckAll;

    ListView        mListView;

    /**
     * Null means all content; the loader, the action bar title, the empty-list text and the
     * uninstall intents all branch on this.
     */
    String          mPackId;
    String          mExcludePackId;
    PackInfo        mPackInfo;
    /**
     * These five lists are the source of truth for check state. They are replaced as a whole by
     * reloadAll or restored from the saved bundle, and each becomes the mChildren of its
     * CategoryItem in addCategory.
     */
    ArrayList <PackItem> mAppItems;
    ArrayList <PackItem> mRingtoneItems;
    ArrayList <PackItem> mWallpaperItems;
    ArrayList <PackItem> mBookmarkItems;
    ArrayList <PackItem> mShortcutItems;

    /**
     * Flattened rows for the adapter, rebuilt by rebuildList; null until the first rebuild, so
     * readers check for null first.
     */
    ArrayList <Listable> mListItems;
    PackageManager  mPackageManager;
    UninstallerAdapter mAdapter;
    /**
     * Read by rebuildList as the initial checked state of new categories, and by the UI runnable
     * in reloadAll to finish when no rows remain.
     */
    boolean mRemovePartial;

    Button mButtonReinstall;
    /**
     * Picks which action the reinstall button runs and whether its label is changed to the update
     * text.
     */
    boolean updateAvailable = false;

    /**
     * True only just after a restore that brought back the app and shortcut lists; in that case
     * reloadAll uses the restored lists and skips the provider. onResume clears it before forcing
     * a reload.
     */
    boolean saveInstance;

    CategoryItem mRingtones;
    CategoryItem mWallpapers;
    CategoryItem mApplications;
    CategoryItem mBookmarks;
    CategoryItem mShortcuts;

    /**
     * Equals RESULT_FIRST_USER.
     */
    public static final int RESULT_KEPT_SOME = RESULT_FIRST_USER;

    /**
     * Set by uninstallSelected when any item is left unchecked. It decides whether the pack id is
     * sent to the service and the value of the final flag of buildUninstallIntent.
     */
    boolean mKeptSomeItems;

    /**
     * Guards replacement of the five lists and of mListItems between the loader thread and the UI
     * thread.
     */
    final Object mThreadSyncLock = new Object();

    /**
     * Starts removal only when isUninstallNeeded finds at least one checked category or item, so
     * the button does nothing with an empty selection.
     */
    final View.OnClickListener mNextClicked = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (isUninstallNeeded()) {
                uninstallSelected();
            }
        }
    };

    /**
     * Both share CheckStateModifier and differ only in the state they apply.
     */
    final View.OnClickListener mUncheckAllClicked = new CheckStateModifier(false);

    final View.OnClickListener mCheckAllClicked = new CheckStateModifier(true);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if ("v4".startsWith("v3")) {
            setTheme(R.style.Theme_Base_Details);
        }
        // Extras are read before the first reloadAll because the loader chooses what to load from
        // mPackId and mExcludePackId.
        mPackId = getIntent().getStringExtra(EXTRA_PACK_ID);
        mExcludePackId = getIntent().getStringExtra(EXTRA_EXCLUDE_PACK_ID);
        mAllContent = getIntent().getBooleanExtra(ALL_CONTENT, false);
        isDefaultPack = getIntent().getBooleanExtra(IS_DEFAULT_PACK, false);

        // Registers this activity with Util; the ProgressDialog receiver later finishes whatever
        // Util.getUninstaller returns.
        Util.setContextPackUninstaller(this);

        Util.getApplication().getResources().getString(R.string.uninstall_packId);

        setContentView(R.layout.uninstaller);

        mPackageManager = getPackageManager();

        // Start disabled; the UI runnable in reloadAll enables them once the list has loaded and
        // is not empty.
        mButtonRemoveItems = (Button) findViewById(R.id.button_next);
        mButtonRemoveItems.setOnClickListener(mNextClicked);
        mButtonRemoveItems.setEnabled(false);
        mButtonRemoveItems.setTypeface(Util.getDefaultTypeface());

        mButtonUncheckAll = (Button) findViewById(R.id.button_uncheck_all);
        mButtonUncheckAll.setOnClickListener(mUncheckAllClicked);
        mButtonUncheckAll.setEnabled(false);
        mButtonUncheckAll.setTypeface(Util.getDefaultTypeface());

        mButtonCheckAll = (Button) findViewById(R.id.button_check_all);
        mButtonCheckAll.setOnClickListener(mCheckAllClicked);
        mButtonCheckAll.setEnabled(false);
        mButtonCheckAll.setTypeface(Util.getDefaultTypeface());

        mButtonReinstall = (Button) findViewById(R.id.button_reinstall);
        mButtonReinstall.setTypeface(Util.getDefaultTypeface());
        // The label and the action both follow updateAvailable, which comes from the pack details
        // or the saved bundle.
        mButtonReinstall.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (updateAvailable) {
                    updatePack();
                } else {
                    reinstallPack();
                }
            }
        });

        // Cleared before the restore check, so a fresh start always queries the provider.
        saveInstance = false;

        // Restores the lists saved in onSaveInstanceState, which avoids a provider reload after a
        // configuration change. The bookmark list is only saved and restored when bookmarks are
        // supported.
        if (savedInstanceState != null) {
            mAppItems = new ArrayList <PackItem>();
            mAppItems = (ArrayList <PackItem>) savedInstanceState.getSerializable("apps");
            mRingtoneItems = new ArrayList <PackItem>();
            mRingtoneItems = (ArrayList <PackItem>) savedInstanceState.getSerializable("ringtones");
            mWallpaperItems = new ArrayList <PackItem>();
            mWallpaperItems = (ArrayList <PackItem>) savedInstanceState.getSerializable("wallpapers");
            if(!BuildConfig.UNSUPPORT_BOOKMARK) {
                mBookmarkItems = new ArrayList <PackItem>();
                mBookmarkItems = (ArrayList <PackItem>) savedInstanceState.getSerializable("bookmarks");
            }
            mShortcutItems = new ArrayList <PackItem>();
            mShortcutItems = (ArrayList <PackItem>) savedInstanceState.getSerializable("shortcuts");
            // Marks the lists as restored, when they were saved, so reloadAll skips the provider
            // query.
            saveInstance = mAppItems != null && mShortcutItems != null;
            updateAvailable = savedInstanceState.getBoolean("updateAvailable");
            mPackInfo = (PackInfo) savedInstanceState.getSerializable("packInfo");

        }

        // Always called, restored or not. The load runs off the UI thread and the UI is filled in
        // by a posted runnable.
        reloadAll();
        Util.setActionBarTitleToDefaultTypeface(this);
    }

    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState) {
        // Saves the five lists, the update flag and the pack details so onCreate can rebuild the
        // screen without querying the provider.
        super.onSaveInstanceState(savedInstanceState);
        savedInstanceState.putSerializable("apps", mAppItems);
        savedInstanceState.putSerializable("ringtones", mRingtoneItems);
        savedInstanceState.putSerializable("wallpapers", mWallpaperItems);
        if(!BuildConfig.UNSUPPORT_BOOKMARK) {
            savedInstanceState.putSerializable("bookmarks", mBookmarkItems);
        }
        savedInstanceState.putSerializable("shortcuts", mShortcutItems);
        savedInstanceState.putBoolean("updateAvailable", updateAvailable);
        savedInstanceState.putSerializable("packInfo", mPackInfo);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs only for a single pack and once all five lists exist. It detects whether the pack's
        // provider rows changed while this screen was away.
        if(mPackId != null && mAppItems != null && mRingtoneItems != null && mWallpaperItems != null && mShortcutItems != null && mBookmarkItems != null) {
            // Example: 3 apps, 2 ringtones and nothing else gives 5. If the provider now returns 4
            // matching rows, the counts differ and a full reload follows.
            int totalItems = mAppItems.size() + mRingtoneItems.size() + mWallpaperItems.size() + mShortcutItems.size() + mBookmarkItems.size();
            Uri mBaseUri = ContentProvider.URI;
            String[] projection = {
                    "packId",
                    "itemType"
            };
            // Counts the pack's rows whose itemType is one of the five values passed below; the
            // projection only needs to be non-empty for getCount.
            String selection = "packId=? AND (itemType=? OR itemType=? OR itemType=? OR itemType=? OR itemType=?)";
            String[] selectionArgs = {mPackId, String.valueOf(0), String.valueOf(1), String.valueOf(2), String.valueOf(6), String.valueOf(7)};
            // Synchronous query on the UI thread; the cursor is closed right after the count is
            // read.
            Cursor tempCursor = getContentResolver().query(mBaseUri, projection, selection, selectionArgs, null);
            int count = tempCursor.getCount();
            tempCursor.close();
            tempCursor = null;
            log.d("PackUninstaller packid:" + mPackId + " current items:" + count + " created items:" + totalItems);
            if(totalItems != count){
                // Must be cleared first, or reloadAll would reuse the stale lists instead of
                // querying.
                saveInstance = false;
                reloadAll();
            }
        }
    }

    /**
     * The load and the UI update are split across threads. The worker thread builds the lists, and
     * the runnable posted at the end updates the views on the UI thread.
     */
    private void reloadAll() {
        new Thread() {
            @Override
            public void run() {
                // After a restore, the lists from the bundle are used as they are for the first
                // load, and the provider is not queried for it.
                if ( saveInstance == false ) {
                    // The lists are replaced under mThreadSyncLock so the UI runnable and
                    // rebuildList never see a half-built set. rebuildList hands the rebuild to
                    // the UI thread, which takes the same lock there.
                    synchronized (mThreadSyncLock) {
                        if (mPackId != null) {
                            // A null result means the pack is gone. The method finishes and
                            // returns before posting the UI runnable, so no view is updated.
                            mPackInfo = PackCPHelper.loadPackDetails(PackUninstaller.this, mPackId);
                            if (mPackInfo == null) {
                                log.w("reloadAll() pack has already deleted, finish activity.");
                                finish();
                                return;
                            }
                            updateAvailable = mPackInfo.isUpdateAvailable();
                        }

                        // Fresh lists are created before loading so the old lists, which may still
                        // be shown as category children, are not filled in place.
                        mAppItems = new ArrayList <PackItem>();
                        mRingtoneItems = new ArrayList <PackItem>();
                        mWallpaperItems = new ArrayList <PackItem>();
                        mBookmarkItems = new ArrayList <PackItem>();
                        mShortcutItems = new ArrayList <PackItem>();

                        // Choice of id: the pack id if present, else the excluded pack id, else
                        // null for all content.
                        if (mPackId != null) {
                            ServiceUninstaller.loadContent(PackUninstaller.this, mPackId, mAppItems, mRingtoneItems, mWallpaperItems, mBookmarkItems, mShortcutItems);
                        } else if (mExcludePackId != null) {
                            ServiceUninstaller.loadContent(PackUninstaller.this, mExcludePackId, mAppItems, mRingtoneItems, mWallpaperItems, mBookmarkItems, mShortcutItems);
                        } else {
                            ServiceUninstaller.loadContent(PackUninstaller.this, null, mAppItems, mRingtoneItems, mWallpaperItems, mBookmarkItems, mShortcutItems);
                        }

                        // Called on the worker thread while the lock is held. rebuildList only
                        // posts itself to the UI thread and returns, so the lock is not held
                        // across the rebuild and the two threads do not deadlock.
                        rebuildList();
                    }
                } else {
                    rebuildList();
                }

                // Update UI
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        synchronized (mThreadSyncLock) {
                            // A null list view means this is the first load. Later reloads reuse
                            // the existing adapter, which rebuildList already notified.
                            if (mListView == null) {
                                // With partial removal set and no rows left there is nothing to
                                // show, so the activity returns RESULT_OK with its launching
                                // intent.
                                if (mRemovePartial && mListItems.size() == 0) {
                                    // no items left to remove
                                    setResult(RESULT_OK, getIntent());
                                    finish();
                                    return;
                                }

                                initListView();
                            }

                            if (mPackInfo != null) {
                                getActionBar().setTitle(mPackInfo.name);
                                getActionBar().setSubtitle(String.format(getResources().getString(R.string.version_unistall), mPackInfo.version));

                                // The pack's icon bytes are decoded on each load; packs without
                                // icon bytes get the default drawable.
                                if (mPackInfo.iconBytes == null) {
                                    getActionBar().setIcon(R.drawable.all_id);
                                } else {
                                    getActionBar().setIcon(new BitmapDrawable(getResources(), BitmapFactory.decodeByteArray(mPackInfo.iconBytes, 0, mPackInfo.iconBytes.length)));
                                }
                            } else {
                                getActionBar().setTitle(R.string.all_content);
                                getActionBar().setSubtitle(null);
                                getActionBar().setIcon(R.drawable.all_id);
                            }

                            // An empty list hides the remove button and shows the reinstall button
                            // instead. That button is enabled only for a single pack, because
                            // reinstalling needs mPackId.
                            if (mListItems.size() == 0) {
                                ((TextView) findViewById(android.R.id.empty)).setText(mPackId == null ? R.string.nothing_installed : R.string.nothing_installed_for_pack);
                                mButtonCheckAll.setEnabled(false);
                                mButtonUncheckAll.setEnabled(false);
                                if (mAllContent) {
                                    mButtonReinstall.setEnabled(false);
                                } else {
                                    mButtonReinstall.setEnabled(true);
                                }
                                mButtonReinstall.setVisibility(View.VISIBLE);
                                mButtonRemoveItems.setVisibility(View.GONE);
                            } else {
                                // Default packs keep their check and remove buttons disabled even
                                // when items exist.
                                if(!isDefaultPack) {
                                    mButtonCheckAll.setEnabled(true);
                                    mButtonUncheckAll.setEnabled(true);

                                    mButtonRemoveItems.setEnabled(true);
                                }
                                // The reinstall button is shown for a single pack only; for all
                                // content its visibility is left as the layout sets it.
                                if(!mAllContent) {
                                    if(updateAvailable) {
                                        mButtonReinstall.setText(R.string.mts_update_button);
                                    }
                                    mButtonReinstall.setVisibility(View.VISIBLE);
                                }
                            }
                        }
                    }
                });
            }
        }.start();
    }

    /**
     * Same screen as reinstallPack; only the update-process extra differs (true here). NO_HISTORY
     * keeps that screen off the back stack.
     */
    final void updatePack() {
        Intent intent = new Intent(this, MtsUpdatePackDetailActivity.class);
        intent.putExtra("UpdatePackId", mPackId);
        intent.putExtra("com.evdaro.w.installer.IS_UPDATE_PROCESS", true);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        log.v("CallStartActivity", intent);
        startActivity(intent);
    }

    final void reinstallPack() {
        Intent intent = new Intent(this, MtsUpdatePackDetailActivity.class);
        intent.putExtra("UpdatePackId", mPackId);
        intent.putExtra("com.evdaro.w.installer.IS_UPDATE_PROCESS", false);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        log.v("CallStartActivity", intent);
        startActivity(intent);
    }

    /**
     * Removing the whole pack first checks every row and child so the list matches the request,
     * then asks for confirmation; a confirm reaches uninstallPack through onRemovePackageClicked.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch(item.getItemId()) {
            case R.id.remove_pack:
                checkAllItems(true);
                changeDialog(DialogConfirmUninstall.newInstance());
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Expanded rows are ListableItem copies, so setting a row alone would not reach the five
     * lists. The child loop updates the originals, and rebuildList then creates new copies from
     * them.
     */
    public void checkAllItems(Boolean isChecked){
        if (mListItems != null) {
            for (Listable item : mListItems) {
                item.setChecked(isChecked);
                if (item.getType() == Listable.TYPE_CATEGORY) {
                    for(PackItem item2: ((CategoryItem)item).mChildren){
                        item2.setChecked(isChecked);
                    }
                }
            }

            rebuildList();
        }

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The remove-pack entry is only offered for a single non-default pack.
        if(!isDefaultPack && !mAllContent){
            getMenuInflater().inflate(R.menu.remove_pack, menu);
        }
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * The request code is ignored: any RESULT_OK starts removal of the current selection, and
     * every other result is ignored.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        switch(resultCode){
            case RESULT_OK:
                uninstallSelected();
                break;
            case RESULT_CANCELED:
                break;
            default:
                break;

        }
    }

    /**
     * True when any category row is checked or any item in the five lists is checked. Returns
     * false when the list has not been built yet.
     */
    final boolean isUninstallNeeded() {
        if (mListItems != null) {
            for (Listable item : mListItems) {
                // A checked category counts even if its children were not yet checked through it.
                if (item.getType() == Listable.TYPE_CATEGORY) {
                    if(((CategoryItem)item).checked)
                        return true;
                } else if (((PackItem) item).isChecked()) {
                    return true;
                }
            }

            // items of collapsed categories are not in the list
            for (PackItem item : mAppItems) {
                if (item.isChecked()) {
                    return true;
                }
            }

            for (PackItem item : mWallpaperItems) {
                if (item.isChecked()) {
                    return true;
                }
            }

            for (PackItem item : mRingtoneItems) {
                if (item.isChecked()) {
                    return true;
                }
            }
            // The bookmark list is skipped when bookmarks are unsupported, matching what the list
            // and the bundle hold.
            if(!BuildConfig.UNSUPPORT_BOOKMARK) {
                for (PackItem item : mBookmarkItems) {
                    if (item.isChecked())
                        return true;
                }
            }
            for (PackItem item : mShortcutItems) {
                if (item.isChecked()) {
                    return true;
                }
            }

        }
        return false;
    }

    /**
     * Called once, from the UI runnable in reloadAll. It stores the adapter in mAdapter, which
     * rebuildList then notifies.
     */
    final void initListView() {
        mListView = (ListView) findViewById(R.id.list);
        mListView.setAdapter(mAdapter = new UninstallerAdapter());
        mListView.setEmptyView(findViewById(android.R.id.empty));
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {


            @Override
            public void onItemClick(AdapterView <?> parent, View view, int position, long id) {
                Listable item = mListItems.get(position);
                // A category click only toggles expansion; rebuilding adds or removes its child
                // rows.
                if (item.getType() == Listable.TYPE_CATEGORY) {
                    CategoryItem cat = (CategoryItem) item;
                    cat.expanded = !cat.expanded;
                    rebuildList();
                } else if (item.getType() == Listable.TYPE_ITEM) {
                    // The view holds the row's ListableItem copy. After toggling it, the new state
                    // is copied to the item with the same id in the source list, so
                    // uninstallSelected and the category counts see it. Rows of TYPE_ITEM are
                    // matched against the ringtone list.
                    ItemView selectV = (ItemView) view;
                    selectV.mItem.setChecked(!selectV.mItem.isChecked());
                    for (PackItem ri : mRingtoneItems) {
                        if (ri.getId() == selectV.mItem.getId()) {
                            ri.setChecked(selectV.mItem.isChecked());
                        }
                    }
                    // A notify without a rebuild is enough here: the row keeps its toggled copy,
                    // and the category row recounts its children.
                    mAdapter.notifyDataSetChanged();
                } else if (item.getType() == Listable.TYPE_APP) {
                    AppView appV = (AppView) view;
                    appV.mItem.setChecked(!appV.mItem.isChecked());
                    for (PackItem ai : mAppItems) {
                        if (ai.getId() == appV.mItem.getId()) {
                            ai.setChecked(appV.mItem.isChecked());
                        }
                    }
                    mAdapter.notifyDataSetChanged();
                } else if (item.getType() == Listable.TYPE_WALLPAPER) {
                    ThumbView thumbV = (ThumbView) view;
                    thumbV.mItem.setChecked(!thumbV.mItem.isChecked());
                    for (PackItem wallpaperItem : mWallpaperItems) {
                        if (wallpaperItem.getId() == thumbV.mItem.getId()) {
                            wallpaperItem.setChecked(thumbV.mItem.isChecked());
                        }
                    }
                    mAdapter.notifyDataSetChanged();
                } else if (item.getType() == Listable.TYPE_BOOKMARK) {
                    // With bookmarks unsupported, the click is ignored.
                    if(!BuildConfig.UNSUPPORT_BOOKMARK) {
                        BookmarkView bookmarkV = (BookmarkView) view;
                        bookmarkV.mItem.setChecked(!bookmarkV.mItem.isChecked());
                        for (PackItem bookmarkItem : mBookmarkItems) {
                            if (bookmarkItem.getId() == bookmarkV.mItem.getId()) {
                                bookmarkItem.setChecked(bookmarkV.mItem.isChecked());
                            }
                        }
                        mAdapter.notifyDataSetChanged();
                    }
                } else if (item.getType() == Listable.TYPE_SHORTCUT) {
                    ShortcutView shortcutV = (ShortcutView) view;
                    shortcutV.mItem.setChecked(!shortcutV.mItem.isChecked());
                    for (PackItem shortcutItem : mShortcutItems) {
                        if (shortcutItem.getId() == shortcutV.mItem.getId()) {
                            shortcutItem.setChecked(shortcutV.mItem.isChecked());
                        }
                    }
                    mAdapter.notifyDataSetChanged();
                }
            }
        });


    }

    /**
     * Must run on the UI thread. A call from another thread posts itself there and returns at
     * once, so callers on the loader thread never hold the lock through the rebuild.
     */
    final void rebuildList() {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    rebuildList();
                }
            });
            return;
        }
        // Read before the lock; only used as the initial checked state of categories created in
        // this call.
        boolean removePartial = mRemovePartial;

        synchronized (mThreadSyncLock) {
            // BUILD
            if (mListItems == null) {
                mListItems = new ArrayList <Listable>();

                mRingtones = new CategoryItem(getString(R.string.uninstall_packs_ringtones), "All packs", false, removePartial, this);
                mWallpapers = new CategoryItem(getString(R.string.uninstall_packs_wallpapers), "All packs", false, removePartial, this);
                mApplications = new CategoryItem(getString(R.string.uninstall_packs_apps), "All packs", false, removePartial, this);
                if(!BuildConfig.UNSUPPORT_BOOKMARK) {
                    mBookmarks = new CategoryItem(getString(R.string.uninstall_packs_bookmarks), "ALL packs", false, removePartial, this);
                }
                mShortcuts = new CategoryItem(getString(R.string.uninstall_packs_shortcuts), "ALL packs", false, removePartial, this);

            }

            // POPULATE
            mListItems.clear();
            addCategory(mApplications, mAppItems);
            addCategory(mRingtones, mRingtoneItems);
            addCategory(mWallpapers, mWallpaperItems);
            if(!BuildConfig.UNSUPPORT_BOOKMARK) {
                addCategory(mBookmarks, mBookmarkItems);
            }
            addCategory(mShortcuts, mShortcutItems);
        }

        // NOTIFY LIST
        if (mAdapter != null) {
            // On the UI thread runOnUiThread runs the notify at once; mAdapter is null before
            // initListView.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mAdapter.notifyDataSetChanged();
                }
            });
        }
    }

    /**
     * Makes the category's children the activity's own list, so checking through the category
     * changes the source items. Empty lists add no row at all. Example: 2 apps with apps expanded
     * and no ringtones gives three rows: the app category and its two app rows.
     */
    private void addCategory(CategoryItem category,
                             ArrayList <PackItem> items) {
        category.mChildren = items;
        if (category.mChildren.size() > 0) {
            mListItems.add(category);
            if (category.expanded) {
                for (PackItem ri : items) {
                    mListItems.add(new ListableItem(ri));
                }
            }
        }
    }

    /**
     * Splits each list into checked items to remove and unchecked items to keep. The progress
     * dialog activity is started before the service.
     */
    public void uninstallSelected() {

        ArrayList <PackItem> ringtones = new ArrayList <PackItem>();
        ArrayList <PackItem> wallpapers = new ArrayList <PackItem>();
        ArrayList <PackItem> apps = new ArrayList <PackItem>();
        ArrayList <PackItem> bookmarks = new ArrayList <PackItem>();
        ArrayList <PackItem> shortcuts = new ArrayList <PackItem>();
        for (PackItem ri : mRingtoneItems) {
            if (ri.isChecked()) {
                ringtones.add(ri);
            } else {
                // Any single unchecked item, in any category, marks the removal as partial.
                mKeptSomeItems = true;
            }
        }
        for (PackItem wi : mWallpaperItems) {
            if (wi.isChecked()) {
                wallpapers.add(wi);
            } else {
                mKeptSomeItems = true;
            }
        }
        for (PackItem ri : mAppItems) {
            if (ri.isChecked()) {
                apps.add(ri);
            } else {
                mKeptSomeItems = true;
            }
        }
        if(!BuildConfig.UNSUPPORT_BOOKMARK) {
            for (PackItem bi : mBookmarkItems) {
                if (bi.isChecked()) {
                    bookmarks.add(bi);
                } else {
                    mKeptSomeItems = true;
                }
            }
        }
        for (PackItem si : mShortcutItems) {
            if (si.isChecked()) {
                shortcuts.add(si);
            } else {
                mKeptSomeItems = true;
            }
        }

        Intent dialogIntent = new Intent(this, MtsDialogActivity.class);
        dialogIntent.setAction(MtsDialogActivity.ACTION_SHOW_DIALOG_PROGRESS);
        log.v("CallStartActivity", dialogIntent);
        startActivity(dialogIntent);

        // If everything was checked, the pack id is passed and the final flag is true. If anything
        // was kept, the pack id is null and the flag false. Example: 3 apps with one unchecked
        // sends the 2 checked apps with a null pack id.
        Intent intent = ServiceUninstaller.buildUninstallIntent(this, false, mKeptSomeItems ? null : mPackId, ringtones, wallpapers, apps, bookmarks, shortcuts, !mKeptSomeItems);
        log.v("CallStartService", intent);
        startService(intent);
    }

    /**
     * Sends every loaded item with the pack id and the final flag true, whatever is checked.
     * Progress is shown by the ProgressDialog fragment, whose receiver finishes the activities.
     */
    private void uninstallPack() {
        ProgressDialog progressDialog = new ProgressDialog();
        progressDialog.show(getFragmentManager(), "dialog");

        Intent intent = ServiceUninstaller.buildUninstallIntent(this, false, mPackId, mRingtoneItems, mWallpaperItems, mAppItems, mBookmarkItems, mShortcutItems, true);
        log.v("CallStartService", intent);
        startService(intent);
    }

    @Override
    public void onRemovePackageClicked() {

        uninstallPack();

    }

    //
    // =======================
    // SERVICE UNINSTALL RECEIVER
    // =======================
    //

    public static class ProgressDialog extends DialogFragment {

        /**
         * Receives the service's broadcasts while the fragment is attached, from registration in
         * onActivityCreated to onDestroy.
         */
        private final BroadcastReceiver mReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                // The finished action ends the host activity with RESULT_OK and also finishes the
                // activity held by Util.
                if ("com.evdaro.w.installer.ACTION_FINISHED".equals(intent.getAction())) {
                    getActivity().setResult(RESULT_OK, getActivity().getIntent());
                    getActivity().finish();
                    Util.getUninstaller().finish();
                }

                // Progress updates need the dialog's views; they are skipped while no dialog
                // exists.
                if (getDialog() != null) {// Suppresses NPEs
                    int progress = intent.getIntExtra("com.evdaro.w.installer.EXTRA_PERCENT_FINISHED", 0);
                    // The removed item's title is used only in the app and ringtone messages; the
                    // other actions show a fixed message.
                    PackItem item = (PackItem) intent.getParcelableExtra("com.evdaro.w.installer.EXTRA_REMOVED_ITEM");

                    if ("com.evdaro.w.installer.ACTION_REMOVED_APP".equals(intent.getAction())) {
                        setProgressMessage(String.format(getString(R.string.removing_apps), item.getTitle()), progress);
                    } else if ("com.evdaro.w.installer.ACTION_REMOVED_RINGTONE".equals(intent.getAction())) {
                        setProgressMessage(String.format(getString(R.string.removing_ringtone), item.getTitle()), progress);
                    } else if ("com.evdaro.w.installer.ACTION_REMOVED_WALLPAPER".equals(intent.getAction())) {
                        setProgressMessage(getString(R.string.removing_wallpapers), progress);
                    } else if ("com.evdaro.w.installer.ACTION_REMOVED_BOOKMARKS".equals(intent.getAction())) {
                        setProgressMessage(getString(R.string.removing_bookmarks), progress);
                    } else if ("com.evdaro.w.installer.ACTION_REMOVED_SHORTCUTS".equals(intent.getAction())) {
                        setProgressMessage(getString(R.string.removing_shortcuts), progress);
                    }
                }
            }
        };

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // The bar starts indeterminate until the first progress broadcast sets a value.
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(R.string.removing);
            View layout = View.inflate(getActivity(), R.layout.uninstaller_progress_dialog, null);
            ((ProgressBar) layout.findViewById(R.id.progress_bar)).setIndeterminate(true);
            builder.setView(layout);
            builder.create().setCanceledOnTouchOutside(false);
            return builder.create();
        }

        /**
         * Posts the update to the UI thread because it may be called from the receiver. The first
         * call turns the bar into a 0 to 100 bar.
         */
        final void setProgressMessage(final String message, final int progress) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    ProgressBar progressBar = (((ProgressBar) getDialog().findViewById(R.id.progress_bar)));
                    TextView percentage = (((TextView) getDialog().findViewById(R.id.progress_percentage)));
                    TextView header = (((TextView) getDialog().findViewById(R.id.text_header)));

                    progressBar.setIndeterminate(false);
                    progressBar.setMax(100);
                    progressBar.setProgress(progress);
                    percentage.setText(progress + "%");
                    // The percentage text is white below 50 and black from 50 up, so 49 shows
                    // white and 50 shows black.
                    percentage.setTextColor(progress < 50 ? Color.WHITE : Color.BLACK);
                    header.setText(message);
                }
            });
        }

        @Override
        public void onActivityCreated(Bundle savedInstanceState) {
            super.onActivityCreated(savedInstanceState);
            // Not cancelable, so the dialog stays until the finished broadcast closes the
            // activity.
            this.setCancelable(false);
            getActivity().registerReceiver(mReceiver, ServiceUninstaller.buildReceiverFilter());
        }

        @Override
        public void onDestroy() {
            super.onDestroy();
            // Unregisters the receiver registered in onActivityCreated; the two calls must stay
            // paired.
            getActivity().unregisterReceiver(mReceiver);
        }
    }


    //
    // =======================
    // ADAPTER
    // =======================
    //


    class UninstallerAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return mListItems.size();
        }

        @Override
        public Object getItem(int position) {
            // Returns null for every position; rows are read from mListItems directly by getView
            // and by the click handler.
            return null;
        }

        @Override
        public long getItemId(int position) {
            // The position doubles as the id, so ids change whenever rows are rebuilt.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // convertView is reused without a check of its class. That works because
            // getItemViewType returns the row type, so the list only hands back a recycled view of
            // the same type.
            Listable item = mListItems.get(position);
            if (item != null) {
                View is = null;
                switch (item.getType()) {
                    case Listable.TYPE_CATEGORY:
                        is = convertView;
                        if (is == null) {
                            is = new CategoryView(PackUninstaller.this);
                        }
                        ((CategoryView) is).setItem((CategoryItem) item);
                        break;
                    case Listable.TYPE_ITEM:
                        is = convertView;
                        if (is == null) {
                            is = new ItemView(PackUninstaller.this);
                        }
                        ((ItemView) is).setItem((PackItem) item);
                        break;
                    case Listable.TYPE_WALLPAPER:
                        is = convertView;
                        if (is == null) {
                            is = new ThumbView(PackUninstaller.this);
                        }
                        ((ThumbView) is).setItem((PackItem) item);
                        break;
                    case Listable.TYPE_APP:
                        is = convertView;
                        if (is == null) {
                            is = new AppView(PackUninstaller.this);
                        }
                        ((AppView) is).setItem((PackItem) item);
                        break;
                    case Listable.TYPE_BOOKMARK:
                        // With bookmarks unsupported, bookmark rows get no view.
                        if(!BuildConfig.UNSUPPORT_BOOKMARK) {
                            is = convertView;
                            if (is == null) {
                                is = new BookmarkView(PackUninstaller.this);
                            }
                            ((BookmarkView) is).setItem((PackItem) item);
                        } else
                            is = null;
                        break;
                    case Listable.TYPE_SHORTCUT:
                        is = convertView;
                        if (is == null) {
                            is = new ShortcutView(PackUninstaller.this);
                        }
                        ((ShortcutView) is).setItem((PackItem) item);
                        break;
                }
                return is;
            }
            return null;
        }

        @Override
        public int getViewTypeCount() {
            // Must stay greater than every TYPE_ value, since those values are returned as view
            // types.
            return Listable.TYPE_COUNT;
        }

        @Override
        public int getItemViewType(int position) {
            return mListItems.get(position).getType();
        }

    }

    //
    // =======================
    // APPLICATION ROW
    // =======================
    //

    class AppView extends RelativeLayout {
        PackItem mItem;
        TextView mAppName;
        TextView mSecondLine;
        ImageView mIcon;
        CheckBox mSelectedChkBox;

        public AppView(Context context) {
            super(context);
            LayoutInflater.from(context).inflate(R.layout.uninstaller_item, this);
            mAppName = (TextView) findViewById(R.id.sp_name);
            mSecondLine = (TextView) findViewById(R.id.item_name);
            mIcon = (ImageView) findViewById(R.id.icon);
            mSelectedChkBox = (CheckBox) findViewById(R.id.checkbox);

            Util.setTypeface(mAppName, "fonts/Roboto-Regular.ttf");
            Util.setTypeface(mSecondLine, "fonts/Roboto-Regular.ttf");
        }

        /**
         * Called for new and recycled views, so every field it shows is set on each call.
         */
        void setItem(PackItem item) {
            mItem = item;
            String appName = mItem.getTitle();
            // Null or blank titles show as "Untitled".
            if (appName == null || appName.trim().length() == 0) {
                appName = "Untitled";
            }

            mAppName.setText(appName);

            // Items without pack names show their version, or no second line when there is no
            // version. Items with pack names show the fixed multiple-packs text.
            if (mItem.getPackNames() == null) {
                if (mItem.getVersion() != null) {
                    mSecondLine.setVisibility(View.VISIBLE);
                    mSecondLine.setText(getString(R.string.version) + " " + mItem.getVersion());
                } else {
                    mSecondLine.setVisibility(View.GONE);
                }
            } else {
                String formattedPackNames = "";
                for (int i = 0; i < mItem.getPackNames().length; i++) {
                    formattedPackNames = formattedPackNames + mItem.getPackNames()[i];
                    if (i + 1 < mItem.getPackNames().length) {
                        formattedPackNames = formattedPackNames + ", ";
                    }
                }

                mSecondLine.setVisibility(View.VISIBLE);
                mSecondLine.setText((getString(R.string.in_multiple_packs)));
            }

            mSelectedChkBox.setChecked(mItem.isChecked());

            // On a lookup failure the failure is logged and the icon is left as it was.
            try {
                mIcon.setImageDrawable(mPackageManager.getApplicationIcon(mItem.getPackageName()));
            } catch (PackageManager.NameNotFoundException e) {
                log.i("Error reading app icon", e);
            }

        }
    }

    //
    // =======================
    // SHORTCUT ROW
    // =======================
    //

    class ShortcutView extends RelativeLayout {
        PackItem mItem;
        TextView mShortcutName;
        TextView mSecondLine;
        ImageView mIcon;
        CheckBox mSelectedChkBox;

        public ShortcutView(Context context) {
            super(context);
            LayoutInflater.from(context).inflate(R.layout.uninstaller_item, this);
            mShortcutName = (TextView) findViewById(R.id.sp_name);
            mSecondLine = (TextView) findViewById(R.id.item_name);
            mIcon = (ImageView) findViewById(R.id.icon);
            mSelectedChkBox = (CheckBox) findViewById(R.id.checkbox);
        }

        /**
         * Queries the provider on every bind for the icon package and resource of the row with
         * this pack id and path.
         */
        void setItem(PackItem item) {
            mItem = item;
            mShortcutName.setText(mItem.getTitle());
            mSecondLine.setVisibility(View.GONE);
            mSelectedChkBox.setChecked(item.isChecked());

            Cursor cursor = getContentResolver().query(ContentProvider.URI, new String[]{"iconResource", "iconPackage"},
                    "packId=? AND path=?", new String[]{mItem.getPackId(), mItem.getPath()}, ""
            );

            int iconPackIndex = cursor.getColumnIndex("iconPackage");
            int iconResIndex = cursor.getColumnIndex("iconResource");
            final String iconPackageName;
            String iconResName = "";
            // With no matching row, the package name is empty and the later lookup throws, so the
            // icon is not set.
            if (cursor.moveToFirst()) {
                iconPackageName = cursor.getString(iconPackIndex);
                iconResName = cursor.getString(iconResIndex);
            } else {
                iconPackageName = "";
            }
            cursor.close();

            // look up the icon resource by name in the icon package
            try {
                Resources res = getPackageManager().getResourcesForApplication(iconPackageName);
                int resId = 0;
                // The part after the first "/" is looked up as a drawable when the name contains
                // "drawable", otherwise as a mipmap. Example: "drawable/ic_a" looks up "ic_a" as a
                // drawable. A name with no "/" gives indexOf -1, so the whole name is used.
                if (iconResName.toLowerCase().contains("drawable")) {
                    resId = res.getIdentifier(iconResName.substring(iconResName.indexOf("/") + 1), "drawable", iconPackageName);
                } else {
                    resId = res.getIdentifier(iconResName.substring(iconResName.indexOf("/") + 1), "mipmap", iconPackageName);
                }
                // getIdentifier returns 0 when nothing matches; the icon is then left unchanged.
                if (resId != 0) {
                    mIcon.setImageDrawable(res.getDrawable(resId));
                }

            } catch (Exception e) {
                // the icon stays unset
            }

        }
    }


    //
    // =======================
    // BOOKMARK ROW
    // =======================
    //

    class BookmarkView extends RelativeLayout {
        PackItem mItem;
        TextView mBookmarkName;
        TextView mSecondLine;
        ImageView mIcon;
        CheckBox mSelectedChkBox;

        public BookmarkView(Context context) {
            super(context);
            LayoutInflater.from(context).inflate(R.layout.uninstaller_item, this);
            mBookmarkName = (TextView) findViewById(R.id.sp_name);
            mSecondLine = (TextView) findViewById(R.id.item_name);
            mIcon = (ImageView) findViewById(R.id.icon);
            mSelectedChkBox = (CheckBox) findViewById(R.id.checkbox);
        }

        /**
         * Bookmarks are checked against other packs by path. The icon is always the fixed bookmark
         * drawable.
         */
        void setItem(PackItem item) {
            mItem = item;
            mBookmarkName.setText(mItem.getTitle());
            if (PackCPHelper.bookmarksInMultiplePackNames(PackUninstaller.this, mItem.getPath())) {
                mSecondLine.setText((getString(R.string.in_multiple_packs)));
            } else {
                mSecondLine.setVisibility(View.GONE);
            }
            mIcon.setImageResource(R.drawable.ic_launcher_shortcut_browser_bookmark);
            mSelectedChkBox.setChecked(item.isChecked());
        }

    }

    //
    // =======================
    // WALLPAPER THUMB ROW
    // =======================
    //

    class ThumbView extends RelativeLayout {
        PackItem mItem;
        TextView mTitle;
        ImageView mImage;
        CheckBox mSelectedChkBox;

        public ThumbView(Context context) {
            super(context);
            LayoutInflater.from(context).inflate(R.layout.uninstaller_wallpaper_item, this);
            mTitle = (TextView) findViewById(R.id.sp_name);
            mImage = (ImageView) findViewById(R.id.thumbnail);
            mSelectedChkBox = (CheckBox) findViewById(R.id.checkbox);
        }

        /**
         * The image is decoded from the file at the item's path on every bind.
         */
        void setItem(PackItem item) {
            mItem = item;
            String title = mItem.getTitle();
            // A title is derived from the last path segment only when the item has none. Otherwise
            // the item's title is passed to the multiple-packs check.
            if (mItem.getTitle() == null) {
                Uri uri = Uri.parse(mItem.getPath());
                title = uri.getLastPathSegment();
            }
            // When the title is found in other packs, the title view shows the multiple-packs
            // text; otherwise this method leaves the title view unchanged.
            if (PackCPHelper.inMultiplePackNames(PackUninstaller.this, title)) {
                mTitle.setText(getString(R.string.in_multiple_packs));
            }
            mSelectedChkBox.setChecked(item.isChecked());
            mImage.setImageDrawable(Drawable.createFromPath(item.getPath()));

        }
    }

    //
    // =======================
    // RINGTONE (or what remains) ROW
    // =======================
    //

    class ItemView extends RelativeLayout {
        PackItem mItem;
        TextView mSecondLine;
        TextView mItemName;
        CheckBox mSelectedChkBox;
        ImageView mIcon;

        public ItemView(Context context) {
            super(context);
            LayoutInflater.from(context).inflate(R.layout.uninstaller_item, this);
            mSecondLine = (TextView) findViewById(R.id.item_name);
            mItemName = (TextView) findViewById(R.id.sp_name);
            mSelectedChkBox = (CheckBox) findViewById(R.id.checkbox);
            mIcon = (ImageView) findViewById(R.id.icon);

            Util.setTypeface(mItemName, "fonts/Roboto-Regular.ttf");
            Util.setTypeface(mSecondLine, "fonts/Roboto-Regular.ttf");
        }

        /**
         * Multi-pack membership is checked by title, and the icon is always the ringer drawable.
         */
        void setItem(PackItem item) {
            mItem = item;
            mItemName.setText(item.getTitle());
            if (PackCPHelper.inMultiplePackNames(getApplicationContext(), item.getTitle())) {
                mSecondLine.setVisibility(View.VISIBLE);
                mSecondLine.setText((getString(R.string.in_multiple_packs)));
            } else {
                mSecondLine.setVisibility(View.GONE);
            }
            mSelectedChkBox.setChecked(item.isChecked());
            mIcon.setImageResource(R.drawable.ic_ringer);
        }
    }

    //
    // ==============================
    // PACK CATEGORY ROW WITH CHECKBOX
    // ==============================
    //
    class CategoryView extends RelativeLayout {
        CategoryItem mItem;
        TextView mPackName;
        TextView mItemName;
        ImageView mItemIcon;
        CheckBox mSelectedChkBox;

        ImageView mExpander;

        View.OnClickListener mCheckBoxClicked = new OnClickListener() {

            @Override
            public void onClick(View v) {
                // Applies the checkbox state to the category and to all its children, which are
                // the activity's lists, then rebuilds so expanded rows show it.
                if (mItem != null) {
                    boolean isChecked = mSelectedChkBox.isChecked();
                    mItem.checked = isChecked;
                    for (PackItem item : mItem.mChildren) {
                        item.setChecked(isChecked);
                    }
                    rebuildList();
                }
            }
        };

        public CategoryView(Context context) {
            super(context);
            LayoutInflater.from(context).inflate(R.layout.uninstaller_category_item, this);
            mItemName = (TextView) findViewById(R.id.item_name);
            mItemIcon = (ImageView) findViewById(R.id.category_icon);
            mPackName = (TextView) findViewById(R.id.sp_name);
            mSelectedChkBox = (CheckBox) findViewById(R.id.checkbox);
            mSelectedChkBox.setOnClickListener(mCheckBoxClicked);

            mExpander = (ImageView) findViewById(R.id.expander);

            Util.setTypeface(mItemName, "fonts/Roboto-Regular.ttf");
            Util.setTypeface(mPackName, "fonts/Roboto-Regular.ttf");
        }

        /**
         * The category's checked flag is recomputed from its children on each bind. That keeps it
         * in line with item clicks that never touch the category.
         */
        void setItem(CategoryItem item) {
            mItem = item;

            if (mItem.expanded) {
                mExpander.setImageResource(R.drawable.expander_ic_arrow_maximized);
            } else {
                mExpander.setImageResource(R.drawable.expander_ic_arrow_minimized);
            }
            mItemName.setText(item.title);

            int checkedCount = 0;
            for (PackItem ci : mItem.mChildren) {
                if (ci.isChecked()) {
                    checkedCount++;
                }
            }
            // Checked only when all children are checked. Example: 2 of 3 checked leaves it
            // unchecked, and the label is formatted with 2 and 3.
            mItem.checked = checkedCount == mItem.mChildren.size();
            mSelectedChkBox.setChecked(mItem.checked);
            mPackName.setText(String.format(
                    getString(R.string.uninstall_packs_selected), checkedCount, mItem.mChildren.size()));
            mPackName.setVisibility(View.VISIBLE);

            mItemIcon.setImageResource(item.icon);
        }
    }

    //
    // =======================
    // INTERFACES
    // =======================
    //

    interface Listable {
        /**
         * Row view types used by the adapter; each value must stay below TYPE_COUNT.
         */
        static final int TYPE_CATEGORY = 0;
        static final int TYPE_ITEM = 1;
        static final int TYPE_WALLPAPER = 2;
        static final int TYPE_APP = 3;
        static final int TYPE_BOOKMARK = 4;
        static final int TYPE_SHORTCUT = 5;
        static final int TYPE_COUNT = 6;

        int getType();

        /**
         * Category rows set only their own flag; callers must also update the children themselves.
         */
        void setChecked(boolean checked);
    }

    static class CategoryItem implements Listable {
        int icon;

        /**
         * The icon is chosen by comparing the title with the same string resources rebuildList
         * uses. A title that matches none leaves the icon at 0.
         */
        public CategoryItem(String title, String packName, boolean expanded, boolean checked, Context context) {
            this.title = title;
            this.packName = packName;
            this.checked = checked;
            this.expanded = expanded;
            if(title.equals(context.getString(R.string.uninstall_packs_apps))) {
                icon = R.drawable.ic_menu_apps;
            } else if(title.equals(context.getString(R.string.uninstall_packs_wallpapers))) {
                icon = R.drawable.ic_menu_wallpaper;
            } else if(title.equals(context.getString(R.string.uninstall_packs_ringtones))) {
                icon = R.drawable.ic_menu_ringtone;
            } else if(title.equals(context.getString(R.string.uninstall_packs_bookmarks))) {
                icon = R.drawable.ic_menu_bookmark;
            } else if(title.equals(context.getString(R.string.uninstall_packs_shortcuts))) {
                icon = R.drawable.ic_menu_shortcut;
            }
        }

        String title;
        String packName;
        ArrayList <PackItem> mChildren;
        boolean checked;
        boolean expanded;

        @Override
        public int getType() {
            return Listable.TYPE_CATEGORY;
        }

        @Override
        public void setChecked(boolean checked) {
            this.checked = checked;
        }
    }

    /**
     * A row-side copy of a source item. Changes to it do not reach the source list, so the click
     * handlers copy state back by id.
     */
    static class ListableItem extends PackItem implements Listable {
        public ListableItem(PackItem item) {
            super(item.isChecked());
            setTitle(item.getTitle());
            setVersion(item.getVersion());
            setPackageName(item.getPackageName());
            if (item.getPackNames() != null) {
                // Pack names go into a new array, so the row and the source do not share it.
                setPackNames(new String[item.getPackNames().length]);
                for (int i = 0; i < getPackNames().length; i++) {
                    getPackNames()[i] = item.getPackNames()[i];
                }
            }
            setPackVersion(item.getPackVersion());
            setPackId(item.getPackId());
            setPath(item.getPath());
            // setType stores the source's stored item type; this class's own getType then maps
            // that value to a row type.
            setType(item.getType());
            setId(item.getId());
        }

        // maps the stored item type to the row type
        @Override
        public int getType() {
            // Stored type 0 gives app rows, 3 wallpaper rows, 6 bookmark rows and 7 shortcut rows;
            // any other value gives the generic TYPE_ITEM row.
            switch (super.getType()) {
                case 0:
                    return Listable.TYPE_APP;
                case 3:
                    return Listable.TYPE_WALLPAPER;
                case 6:
                    return Listable.TYPE_BOOKMARK;
                case 7:
                    return Listable.TYPE_SHORTCUT;
                default:
                    return Listable.TYPE_ITEM;
            }
        }
    }

    /**
     * Same effect as checkAllItems with a fixed state. It covers children as well because expanded
     * rows are only copies.
     */
    class CheckStateModifier implements View.OnClickListener {

        boolean mState;

        CheckStateModifier(boolean state) {
            mState = state;
        }

        @Override
        public void onClick(View v) {
            // Does nothing before the first rebuild, while no rows exist.
            if (mListItems != null) {
                for (Listable item : mListItems) {
                    item.setChecked(mState);
                    if (item.getType() == Listable.TYPE_CATEGORY) {
                        for(PackItem item2: ((CategoryItem)item).mChildren){
                            item2.setChecked(mState);
                        }
                    }
                }

                rebuildList();
            }

        }

    }

}
