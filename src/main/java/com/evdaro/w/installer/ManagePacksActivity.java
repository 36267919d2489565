/*
 * Shows the user's installed content packs as a list, with an "all packs" row first, and opens the
 * matching screen when a row is tapped. loadContent runs on resume, after a configuration change
 * and after a launched screen returns a result. It reads the active pack on the UI thread, then a
 * worker thread queries the content provider, keeps one entry per pack id and loads each pack's
 * icon bytes. The worker then hands the finished list to updateListView, which rebuilds the
 * adapter on the UI thread. The options menu offers a check for updates.
 */
package com.evdaro.w.installer;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.evdaro.id.logger.Logger;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Vector;

public class ManagePacksActivity extends Activity
{
    
    
    /**
     * Used only to record a failure to start the updater.
     */
    private Logger log = Logger.getLogger(ManagePacksActivity.class);
    ListView mListView;
    LandingAdapter mAdapter;
    Object mLock = new Object();
    /**
     * Always replaced as a whole on the UI thread and not changed afterwards, so adapter positions
     * and click positions index the same rows.
     */
    Vector<Listable> mListItems;
    boolean mLimitReached;
    LayoutManager mLayoutManager;
    /**
     * Set on the UI thread before the worker starts, then read by the worker to order the list and
     * by row views to label the current pack.
     */
    String mInstalledPackId;
    PackInfo mInstalledPack;
    ProgressDialog mProgressDialog;
    final static int REQUEST_BROWSE_PACKS = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        init();
    }
    
    private void init() {
        setContentView(R.layout.landing);
        TextView title = (TextView)findViewById(R.id.title);
        title.setText(R.string.home_manage_ids);
        mLayoutManager = new LayoutManager(this);
    }
    
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // init re-inflates the layout, so the ListView is a new, empty instance; calling onResume
        // reloads the content and binds it to that new view.
        init();
        onResume();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Content may have changed, so report it and reload the list
        
        if( resultCode == RESULT_OK || resultCode == REQUEST_BROWSE_PACKS )
        {
            setResult( RESULT_OK );
            loadContent();            
        }
    }
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        loadContent();
    }

    private void loadContent() {
        // Read before the thread starts so that findDistinctPacks sees the id of the current
        // active pack.
        mInstalledPack = PackInfo.getActivePackInfo(this);
        if( mInstalledPack != null ) {
            mInstalledPackId = mInstalledPack.id;
        }
        
        final Context activity = this;
        // The provider query and the per-pack detail loads run off the UI thread. Loads are not
        // cancelled, so when two overlap, the one that posts its list last decides what is shown.
        new Thread() {
            @Override
            public void run() {
                Vector<Listable> list = new Vector<Listable>(); 
                ArrayList<PackItem> packs = findDistinctPacks();
                mLimitReached = packs.size() >= 5;                
                
                // With no packs the list stays empty, so the ListView shows the android.R.id.empty
                // view and no "all packs" row.
                if( packs.size() > 0 ) {
                    list.add(new MixedContentItem(activity.getString(R.string.all_packs)));                      
                    for(PackItem p : packs) {
                        // Packs whose details return null are dropped. For example, three distinct
                        // packs with one null result give the header row plus two pack rows.
                        PackInfo info = PackInfo.loadPackDetails(ManagePacksActivity.this, p.id);
                        if(info != null ) {
                            p.iconBytes = info.iconBytes;
                            list.add(p);
                        }
                    }
                }                
                updateListView(list);
            }            
        }.start();       
    }
    
    /**
     * Every load creates a new adapter and reattaches the listeners, because the ListView may be a
     * new instance after init has run again.
     */
    private void updateListView(final Vector<Listable> list) {
        runOnUiThread(new Runnable() {
            public void run() {
                mListItems = list;
                mListView = (ListView) findViewById(R.id.list_landing);
                mAdapter = new LandingAdapter();    
                mListView.setAdapter(mAdapter);
                mListView.setOnItemClickListener(mItemClicked);
                mListView.setOnCreateContextMenuListener(ManagePacksActivity.this);
                mListView.setEmptyView(findViewById(android.R.id.empty));
            }              
        });
    }
    
    private ArrayList<PackItem> findDistinctPacks() {
        ArrayList<PackItem> list = new ArrayList<PackItem>();
        String[] projection = new String[] { "packId", "packName", "packVersion" };                
        // Several rows can share a packId; sorting by packName puts the packs that are not
        // installed in alphabetical order.
        Cursor cur = getContentResolver().query(ContentProvider.URI, projection, null, null, "packName");
        try {
            // An empty cursor leaves the returned list empty.
            if( cur.moveToFirst() ) 
            {
                HashSet<String> ids = new HashSet<String>(); 
                int colPackId = cur.getColumnIndex("packId");
                int colPackName = cur.getColumnIndex("packName");
                int colPackVersion = cur.getColumnIndex("packVersion");
                
                do {
                    String packId = cur.getString(colPackId);
                    // Only the first row seen for each packId is kept, so its name and version
                    // come from the first row in name order. For example, rows (a,"Alpha"),
                    // (b,"Beta"), (a,"Zed") give a then b.
                    if( !ids.contains(packId) ) {
                        PackItem pi = new PackItem(packId, cur.getString(colPackName), cur.getString(colPackVersion));
                    	// The installed pack is moved to the front of the list, so it appears just
                    	// below the "all packs" row. For example, sorted A, B, C with B installed
                    	// gives B, A, C.
                    	if( mInstalledPackId != null && mInstalledPackId.equals(packId ) ) {
                            list.add(0, pi );
                        	
                        } else {
                        	list.add(pi);
                        }
                        ids.add(packId);
                    }                    
                } while( cur.moveToNext() );
            }
        } finally {
            // The cursor is closed even when reading a column throws.
            cur.close();
        }
        return list;
    }
    
    /**
     * Position maps straight into mListItems, where index 0 is the "all packs" row whenever any
     * pack exists.
     */
    final AdapterView.OnItemClickListener mItemClicked = new AdapterView.OnItemClickListener() {
        public void onItemClick(AdapterView<?> av, View v, int position, long id) {
            Listable l = mListItems.get(position);
            l.clicked();
        }        
    };

    int mWidgetCount = 0;
    
    /**
     * getType values are also the adapter's view-type ids, so each must stay below the count that
     * getViewTypeCount returns.
     */
    interface Listable {
        final static int TYPE_PACK = 1;
        final static int TYPE_MIXED_CONTENT = 2;
        
        int getType();
        
        void clicked();
    }
    
    class PackItem implements Listable {
        String name, id, version;
        
        public PackItem(String id_, String name_, String version_) {
            id = id_;
            name = name_;
            version = version_;
        }
        public int getType() {
            return TYPE_PACK;            
        }
        
        Bitmap icon;
        byte[] iconBytes;
        
        /**
         * The icon is decoded once and cached. If there are no bytes, or BitmapFactory cannot
         * decode them and returns null, the result is null and decoding is tried again on the next
         * call.
         */
        Bitmap getIconBitmap() {
            if(icon == null ) {            
                if(iconBytes != null ) {
                    icon = BitmapFactory.decodeByteArray(iconBytes, 0, iconBytes.length);
                }
            }
            return icon;
        }
        
        /**
         * The details screen gets the pack id. When it returns a result, onActivityResult reloads
         * the list.
         */
        public void clicked() {
            Intent i = new Intent(getApplicationContext(), PackDetails.class);
            i.putExtra("com.evdaro.w.installer.EXTRA_PACK_ID", id );
            startActivityForResult(i, REQUEST_SHOW_PACK_DETAILS);
        }
    }
    
    class MixedContentItem implements Listable {
        String title;
        
        public MixedContentItem(String title_) {
            title = title_;
        }
        
        public int getType() {
            return TYPE_MIXED_CONTENT;
        }
        
        public void clicked() {
            Intent i = new Intent(getApplicationContext(), PackUninstaller.class);
            // The exclude extra is passed on only when this activity's own intent carries it.
            if( getIntent().getStringExtra("com.evdaro.w.installer.EXTRA_EXCLUDE_PACK_ID") != null ) {
                i.putExtra("com.evdaro.w.installer.EXTRA_EXCLUDE_PACK_ID", getIntent().getStringExtra("com.evdaro.w.installer.EXTRA_EXCLUDE_PACK_ID"));
            }
            startActivityForResult(i, REQUEST_UNINSTALL_CONTENT);
        }
    }

    /**
     * Row view that the adapter recycles for pack rows, so setItem must reset every field it
     * shows.
     */
    class PackItemView extends RelativeLayout {
        PackItem mItem;
        
        TextView mTitle;
        
        TextView mSecondatyTitle;
        
        ImageView mIcon;
        
        public PackItemView(Context context) {
            super(context);
            LayoutInflater.from(context).inflate(R.layout.landing_item, this);
            mTitle = (TextView) findViewById(R.id.title);
            mSecondatyTitle = ( TextView) findViewById(R.id.secondary_title);
            mIcon = (ImageView) findViewById(R.id.icon);
        }
        
        void setItem(PackItem item) {
            mItem = item;
            mTitle.setText(item.name);
            // A null mInstalledPackId makes equals false, so every pack is then labelled as
            // installed rather than current.
            if( item.id.equals(mInstalledPackId) ) {
                mSecondatyTitle.setText(R.string.current_pack);
            } else {
                mSecondatyTitle.setText(R.string.installed_pack);
            }

            // Clearing the icon keeps a recycled row from showing the previous pack's image.
            if( item.iconBytes != null ) {
                mIcon.setImageBitmap(item.getIconBitmap());                            
            } else {
                mIcon.setImageDrawable(null);
            }
        }
    }

    /**
     * Uses the same row layout as pack rows, but its text and icon are fixed apart from the title.
     */
    class MixedContentItemView extends RelativeLayout {
        MixedContentItem mItem;
        
        TextView mTitle;
        
        TextView mSecondraryTitle;
        
        ImageView mIcon;
        
        public MixedContentItemView(Context context) {
            super(context);
            LayoutInflater.from(context).inflate(R.layout.landing_item, this);
            mTitle = (TextView) findViewById(R.id.title);
            mSecondraryTitle = ( TextView) findViewById(R.id.secondary_title);
            mIcon = (ImageView) findViewById(R.id.icon);
        }
        
        void setItem(MixedContentItem item) {
            mItem = item;
            mTitle.setText(item.title);            
            mSecondraryTitle.setText(R.string.manage_all_content);
            mIcon.setImageResource(R.drawable.all_id);
        }
    }

    final static int REQUEST_UNINSTALL_CONTENT = 2;
    final static int REQUEST_SHOW_PACK_DETAILS = 3;
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.landing_activity, menu);
        return true;
    }

    /**
     * Only the update item is acted on, but true is returned for any item.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent intent;

        switch (item.getItemId()) {            
            case R.id.check_for_update:
                try
                {
                    intent = new Intent(this, UpdaterClient.class);
                    intent.setAction("com.evdaro.w.installer.ACTION_INTERACTIVE_UPDATE");
                    startActivity(intent);
                }
                catch(RuntimeException e)
                {
                    log.e("Error starting Updater");
                }
                break;
        }

        return true;
    }    
    
    @Override
    protected Dialog onCreateDialog(int id) {
        // Building each dialog by id is left to DialogFactory.
        return DialogFactory.createDialog(this, id);
    }
    
    /**
     * Reads mListItems live, so it is only attached after updateListView has assigned that list.
     */
    private class LandingAdapter extends BaseAdapter
    {
        public int getCount()
        {
            return mListItems.size();
        }
    
        public Object getItem(int position)
        {
            return null;
        }
    
        public long getItemId(int id)
        {
            return id;
        }
    
        public View getView(int position, View convertView, ViewGroup parent)
        {
            View v = null;
            Listable l = mListItems.get(position);
            
            switch( l.getType() ) {
                case Listable.TYPE_PACK:                    
                    // The cast depends on getItemViewType: ListView only hands back a recycled
                    // view that came from a row of the same type.
                    PackItemView piv = (PackItemView) convertView;
                    if( piv == null ) {
                        piv = new PackItemView(ManagePacksActivity.this);
                    }
                    piv.setItem((PackItem) l);
                    v = piv;
                    break;
                case Listable.TYPE_MIXED_CONTENT:
                    MixedContentItemView mcv = (MixedContentItemView) convertView;
                    if( mcv == null ) {
                        mcv = new MixedContentItemView(ManagePacksActivity.this);
                    }
                    mcv.setItem((MixedContentItem) l);
                    v = mcv;
                    break;
            }
            return v;
        }
        
        public int getViewTypeCount() {
            // Item types are 1 and 2, so the count must cover them as indices.
            return 3;
        }
        
        /**
         * Returns 1 or 2 directly from the row's Listable type.
         */
        public int getItemViewType(int position) {            
            return mListItems.get(position).getType();
        }
        
        public boolean areAllItemsEnabled() {
            return true;
        }
        
    }
    
}
