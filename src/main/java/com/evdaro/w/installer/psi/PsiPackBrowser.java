/*
 * Browses the service packs of one folder: folders and packs go into a paged list, and featured
 * packs go into a cover-flow gallery. LoadPacksTask fetches the first PAGE_SIZE entries off the UI
 * thread and hands them to MyHandler.handlePackLoad, which resets the lists and calls loadComplete
 * to build both adapters. The list adapter's callback runs loadMorePacks, and each extra page goes
 * through LoadMorePacksThread into handleLoadMorePacks, which appends it. A running task is kept
 * across configuration changes through onRetainNonConfigurationInstance and rebound to the new
 * activity's handler. The lists and paging state travel through the saved-instance Bundle.
 */
package com.evdaro.w.installer.psi;

import android.app.Dialog;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.evdaro.id.logger.Logger;
import com.evdaro.w.installer.DialogFactory;
import com.evdaro.w.installer.R;
import com.evdaro.w.installer.delivery.KeyWordLookup;
import com.evdaro.w.installer.util.ImageReflectionCreator;
import com.evdaro.w.installer.util.UrlImageViewHelper;
import com.evdaro.w.installer.util.Util;
import com.evdaro.w.installer.widget.CoverFlow;

import java.util.ArrayList;

public class PsiPackBrowser extends BaseActivity {

    private static Logger log = Logger.getLogger(PsiPackBrowser.class);

    public static final String EXTRA_FOLDER_ID = "folderId";
    public static final String EXTRA_TITLE = "title";

    /**
     * Kept so the background task in LoadPacksTask can pass the activity to the connectivity
     * check.
     */
    Context context = this;
    String mFolderId;

    TextView mTitle;
    TextView mFeaturedTitle;

    CoverFlow mGallery;
    ImageAdapter mGalleryAdapter;

    DisplayMetrics mDisplayMetrics;

    /**
     * Holds every page loaded so far. These lists are ArrayLists because they are stored with
     * putSerializable in onSaveInstanceState.
     */
    ArrayList<ServicePack> mServicePacks = new ArrayList<ServicePack>();

    ArrayList<ServicePack> mFeaturedPacks = new ArrayList<ServicePack>();

    ArrayList<Folder> mFolders = new ArrayList<Folder>();

    /**
     * Built in loadComplete; handleLoadMorePacks uses it directly, so a page can only be appended
     * after loadComplete has run once.
     */
    ServicePackListAdapter mServicePackListAdapter = null;

    /**
     * Its methods are only called from onPostExecute, so they run on the UI thread.
     */
    MyHandler mHandler = new MyHandler();

    // Thread
    PsiThread mLoadThread;

    /**
     * Static, so it outlives the activity instance. It is written from a background thread in
     * LoadPacksTask and holds the result of Util.internetConnectionPresent, not of a failure.
     */
    public static boolean isNetError = false;

    ListView lv;

    KeyguardManager.KeyguardLock mKeyGuardLock;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        log.i("onCreate(): ");
        setContentView(R.layout.psi_pack_browser);

        mDisplayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(mDisplayMetrics);

        mTitle = (TextView) findViewById(R.id.title);
        mFeaturedTitle = (TextView) findViewById(R.id.featured_title);
        mProgress = (ProgressBar) findViewById(R.id.progress);
        mGallery = (CoverFlow) findViewById(R.id.gallery);
        mGallery.setCallbackDuringFling(false);
        mGallery.setOnItemSelectedListener(mGalleryItemSelected);
        mGallery.setOnItemClickListener(mClickListener);

        lv = (ListView) findViewById(R.id.list);
        mFolderId = getIntent().getStringExtra(EXTRA_FOLDER_ID);

        findViewById(R.id.search_button).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Opens the search UI with no initial query and empty app data, and not as a
                // global search.
                startSearch(null, true, Bundle.EMPTY, false);
            }
        });

        String title = getIntent().getStringExtra(EXTRA_TITLE);
        if (title == null) {
            title = getString(R.string.get_new_pack);
        }
        mTitle.setText(title);

        // Get the existing thread
        if (getLastNonConfigurationInstance() != null) {
            mLoadThread = (PsiThread) getLastNonConfigurationInstance();
            mLoadThread.setHandler(mHandler);
        }

        // A first start always loads. After recreation the data comes from onRestoreInstanceState,
        // and only the spinner is restarted if a retained task is still running.
        if (savedInstanceState == null) {
            mProgress.setVisibility(View.VISIBLE);
            mProgress.setIndeterminate(true);

            mLoadThread = new LoadPacksTask(mHandler, sIgnoreNoMobileData, mFolderId);
            mLoadThread.execute();
        }
        else {
            if (mLoadThread != null && !mLoadThread.getStatus().equals(AsyncTask.Status.FINISHED)) {
                mProgress.setVisibility(View.VISIBLE);

                //Restarting the Progress.
                mProgress.setIndeterminate(true);
            }
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Paging state, gallery position and all three lists are saved so a recreated activity can
        // rebuild without a network call.
        outState.putInt("mPage", mPage);
        outState.putInt("position", mGallery.getSelectedItemPosition());
        outState.putBoolean("mHasMorePages", mHasMorePages);
        outState.putBoolean("sIgnoreNoMobileData", sIgnoreNoMobileData);
        outState.putBoolean("isNetError", isNetError);
        outState.putSerializable("mServicePacks", mServicePacks);
        outState.putSerializable("mFeaturedPacks", mFeaturedPacks);
        outState.putSerializable("mFolders", mFolders);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

        int position = savedInstanceState.getInt("position");

        mPage = savedInstanceState.getInt("mPage", mPage);
        mHasMorePages = savedInstanceState.getBoolean("mHasMorePages");
        sIgnoreNoMobileData = savedInstanceState.getBoolean("sIgnoreNoMobileData");
        isNetError = savedInstanceState.getBoolean("isNetError", isNetError);

        // Saved lists are restored only when no first-page load is pending, because a pending
        // LoadPacksTask will replace them through handlePackLoad. A running LoadMorePacksThread
        // only appends, so restoring under it is kept.
        if (mLoadThread == null || mLoadThread instanceof LoadMorePacksThread
                || mLoadThread.getStatus().equals(AsyncTask.Status.FINISHED)) {
            mServicePacks = (ArrayList<ServicePack>) savedInstanceState.getSerializable("mServicePacks");
            mFeaturedPacks = (ArrayList<ServicePack>) savedInstanceState.getSerializable("mFeaturedPacks");
            mFolders = (ArrayList<Folder>) savedInstanceState.getSerializable("mFolders");
            loadComplete();
            mGallery.setSelection(position);
        }

    }

    @Override
    public Object onRetainNonConfigurationInstance() {
        // The task is retained only for a configuration change; when finishing, null is returned
        // and onDestroy cancels it.
        if (!isFinishing()) {
            if (mLoadThread != null && !mLoadThread.getStatus().equals(AsyncTask.Status.FINISHED)) {
                return mLoadThread;
            }

        }
        return null;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // KEEP PHONE UNLOCKED BEFORE IT TIMEOUTS
        if (mKeyGuardLock != null) {
            mKeyGuardLock.disableKeyguard();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (mKeyGuardLock != null) {
            mKeyGuardLock.reenableKeyguard();
        }

    }

    @Override
    protected void onDestroy() {
        // Cancellation only happens on a real finish, so a rotation never kills the retained load.
        if (isFinishing() && mLoadThread != null && !mLoadThread.getStatus().equals(AsyncTask.Status.FINISHED)) {
            mLoadThread.cancel(true);
        }
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.pack_browser, menu);
        return true;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        DialogFactory.prepareDialog(this, id, dialog);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.more_install:
                Intent i = new Intent(this, KeyWordLookup.class);
                startActivity(i);

                break;

            default:
                break;

        }
        return true;
    }

    /**
     * load complete.
     */
    private void loadComplete() {

        // Picks a dialog id. With no data network at all it shows 103. With a network but a false
        // internet check it shows 104. With internet present and PsiContentManager.serverError set
        // it shows 105. The list below is built in every case.
        if (Util.isAnyDataNetworkAvailable(getApplicationContext())) {

            if (!isNetError) {

                this.showDialog(104);
            }
            else if (PsiContentManager.serverError) {

                this.showDialog(105);

            }
        }
        else {

            this.showDialog(103);
        }

        // Folders come first, then packs. TEMP_ITEM is appended as the last row only while more
        // pages may exist.
        ArrayList<Listable> objects = new ArrayList<Listable>();
        objects.addAll(mFolders);
        objects.addAll(mServicePacks);

        if (mHasMorePages) {
            objects.add(TEMP_ITEM);
        }

        mServicePackListAdapter = new ServicePackListAdapter(this, objects, new Runnable() {

            @Override
            public void run() {
                loadMorePacks();

            }
        });
        lv.setAdapter(mServicePackListAdapter);
        lv.setOnItemClickListener(mClickListener);
        lv.setEmptyView(findViewById(android.R.id.empty));
        mProgress.setVisibility(View.INVISIBLE);

        // With no featured packs, the gallery, its title, wrapper and subheader are hidden. The
        // null check allows layouts that lack some of these ids.
        if (mFeaturedPacks.size() == 0) {
            int[] ids = {R.id.gallery, R.id.featured_title, R.id.coverflow_wrapper, R.id.subheader};
            for (int id : ids) {
                View fg = findViewById(id);
                if (fg != null)
                    fg.setVisibility(View.GONE);
            }

        }
        else {
            // The adapter reads mFeaturedPacks live, so after the first load a notify is enough.
            if (mGalleryAdapter == null) {
                mGalleryAdapter = new ImageAdapter(this);
                mGallery.setAdapter(mGalleryAdapter);
            }
            else {
                mGalleryAdapter.notifyDataSetChanged();
            }
            // Starts in the middle, e.g. 5 featured packs select index 2.
            mGallery.setSelection(mFeaturedPacks.size() / 2);
        }
    }

    @Override
    protected void retryLastAction() {

        // mPage 0 means the first page is what failed, so the whole folder is reloaded; otherwise
        // the failed page is requested again.
        if (mPage == 0) {
            mLoadThread = new LoadPacksTask(mHandler, sIgnoreNoMobileData, mFolderId);
            mLoadThread.execute();

        }

        else {
            loadMorePacks();
        }
    }

    /**
     * A page returning fewer than this many packs marks the end of the folder.
     */
    static final int PAGE_SIZE = 25;
    int mPage;
    boolean mHasMorePages;
    boolean mBusy;
    boolean sIgnoreNoMobileData = false;

    /**
     * One listener instance serves both the gallery and the list.
     */
    final AdapterView.OnItemClickListener mClickListener = new PackOnItemClickListener(PsiPackBrowser.class);

    AdapterView.OnItemSelectedListener mGalleryItemSelected = new AdapterView.OnItemSelectedListener() {

        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

            // The position indexes mFeaturedPacks directly, since ImageAdapter's count is that
            // list's size.
            ServicePack pack = mFeaturedPacks.get(position);

            if (pack != null) {
                mFeaturedTitle.setText(pack.getTitle());
                mFeaturedTitle.setSelected(true);
            }

        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {
        }
    };

    protected void loadMorePacks() {

        // mBusy allows only one page request at a time; handleLoadMorePacks clears it on success
        // and failure.
        if (mBusy || !mHasMorePages) {
            return;
        }
        mBusy = true;

        // Pre-increment: from mPage 0 this requests page 1, i.e. offset 25.
        mLoadThread = new LoadMorePacksThread(mHandler, mFolderId, ++mPage);
        mLoadThread.execute();
    }

    private class LoadPacksTask extends PsiThread {

        String folderId;
        boolean ignoreNoMobileData;

        public LoadPacksTask(MyHandler handler, boolean ignoreNoMobileData, String folderId) {
            super(handler);
            this.ignoreNoMobileData = ignoreNoMobileData;
            this.folderId = folderId;
        }

        @Override
        protected PsiContentManager.PackResults doInBackground(Void... params) {

            // Both the internet check and a data network are required before any request.
            // Otherwise null is returned, which handlePackLoad treats as an empty result.
            isNetError = Util.internetConnectionPresent(context);
            log.i("isNetError :" + isNetError);

            if (Util.isAnyDataNetworkAvailable(getApplicationContext()) && isNetError) {
                return loadServicePacks();
            }

            return null;

        }

        private PsiContentManager.PackResults loadServicePacks() {
            // The resolved id is passed back to handlePackLoad and stored in mFolderId, so later
            // pages reuse the stored folder.
            if (folderId == null) {
                folderId = Util.getStoredFolderId(PsiPackBrowser.this);
            }
            PsiContentManager.PackResults results = PsiContentManager.discoverServicePacks(folderId, 0, PAGE_SIZE);

            return results;
        }

        @Override
        protected void onPostExecute(Object results) {
            log.i("results null? " + (results == null));

            handler.handlePackLoad((PsiContentManager.PackResults) results, this.folderId);
        }
    }

    /**
     * Load additional pages(AsyncTask).
     */
    private class LoadMorePacksThread extends PsiThread {
        String folderId;
        int page;
        boolean success;
        ArrayList<ServicePack> list;
        /**
         * Starts true. A short page clears it: 25 packs keep it, 24 clear it.
         */
        boolean hasMorePages = true;

        public LoadMorePacksThread(MyHandler handler, String folderId, int page) {
            super(handler);
            this.folderId = folderId;
            this.page = page;
        }

        @Override
        protected Void doInBackground(Void... params) {
            if (folderId == null) {
                folderId = Util.getStoredFolderId(PsiPackBrowser.this);
            }
            this.list = new ArrayList<ServicePack>();
            // The offset grows by PAGE_SIZE per page, e.g. page 2 starts at 50.
            PsiContentManager.PackResults results = PsiContentManager.discoverServicePacks(folderId,
                    page * PAGE_SIZE, PAGE_SIZE);

            success = results.isSuccess();
            this.list.addAll(results.getPacks());

            if (this.list.size() < PAGE_SIZE) {
                hasMorePages = false;
            }
            return null;
        }

        @Override
        protected void onPostExecute(Object result) {

            handler.handleLoadMorePacks(this.success, list, this.folderId, this.hasMorePages);
        }

        @Override
        public void setHandler(MyHandler handler) {
            this.handler = handler;

        }
    }

    /**
     * Download results from psi and populate the gallerylist and listview.
     */
    private class MyHandler {

        public void handlePackLoad(PsiContentManager.PackResults results, String folderId) {

            // Results that arrive while the activity is finishing are dropped.
            if (isFinishing()) {
                return;
            }

            mFolderId = folderId;
            // Clearing before adding keeps a retried first load from duplicating entries.
            mPage = 0;

            mFolders.clear();
            mServicePacks.clear();
            mFeaturedPacks.clear();

            if (results != null) {
                mFolders.addAll(results.getFolders());
                mServicePacks.addAll(results.getPacks());
                mFeaturedPacks.addAll(results.getFeaturedPacks());
            }

            int count = mServicePacks.size();
            log.i("Received " + count + " items");
            if (PAGE_SIZE <= count) {
                mHasMorePages = true;
            }

            // Only an explicit failure shows dialog 105 here. A null result still reaches
            // loadComplete, which picks the network dialog.
            if (results != null && !results.isSuccess()) {
                try {
                    log.i("handlePackLoad");
                    showDialog(105);
                }
                catch (Exception e) {
                    log.e("Error Showing Dialog Box", e);
                };
            }
            else {
                loadComplete();
            }
        }

        public void handleLoadMorePacks(boolean success, ArrayList<ServicePack> list, String folderId,
                boolean hasMorePages) {
            if (isFinishing()) {
                return;
            }

            mFolderId = folderId;

            if (success) {
                mHasMorePages = hasMorePages;
                // The placeholder is removed before the new packs are added and re-added
                // afterwards, so it stays the last row.
                mServicePackListAdapter.remove(TEMP_ITEM);
                mServicePacks.addAll(list);
                mServicePackListAdapter.addItems(list);

                if (mHasMorePages) {
                    mServicePackListAdapter.add(TEMP_ITEM);
                }
                mServicePackListAdapter.notifyDataSetChanged();
            }
            else {
                log.i("handleLoadMorePacks");
                // Rolls back the increment made in loadMorePacks, so a retry asks for the same
                // page: mPage 1, page 2 fails, mPage returns to 1, and the retry requests page 2
                // again.
                mPage--;
                showDialog(105);
            }
            mBusy = false;

        }

    }

    /**
     * One shared instance, so remove(TEMP_ITEM) finds the same object that was added.
     */
    final static TempItem TEMP_ITEM = new TempItem();

    /**
     * Supplies one image view per featured pack, reading mFeaturedPacks from the activity each
     * time it is asked.
     */
    private class ImageAdapter extends BaseAdapter {

        private LayoutInflater mLayoutInflater;
        private Bitmap mDefaultIcon;

        ImageAdapter(Context context) {
            mLayoutInflater = LayoutInflater.from(context);
            // Decoded once per adapter and shown while a pack's icon is fetched from its URL.
            mDefaultIcon = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_default);
        }

        @Override
        public int getCount() {
            return mFeaturedPacks.size();
        }

        @Override
        public Object getItem(int position) {
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ImageView image;

            // Recycled views are reused, and only a missing one is inflated.
            if (convertView == null) {
                image = (ImageView) mLayoutInflater.inflate(R.layout.featured_gallery_item, parent, false);
            }
            else {
                image = (ImageView) convertView;
            }

            ServicePack sp = mFeaturedPacks.get(position);

            if (sp != null) {
                // The pack is attached to the view so click handling can reach it.
                image.setTag(sp);
                UrlImageViewHelper.setUrlDrawable(image, sp.getIconUrl(), mDefaultIcon, new ImageReflectionCreator(
                        image));
            }

            return image;
        }
    }

    /**
     * Base for both loaders. The handler can be swapped so a retained task reports to the
     * recreated activity.
     */
    private abstract class PsiThread extends AsyncTask<Void, Void, Object> {
        MyHandler handler;

        public PsiThread(MyHandler handler) {
            this.handler = handler;
        }

        public void setHandler(MyHandler handler) {
            this.handler = handler;
        }
    }
}
