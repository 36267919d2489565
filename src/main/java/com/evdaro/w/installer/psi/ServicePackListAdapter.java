/*
 * Binds a mixed list of Listable items to rows: folders, content packs and a placeholder, chosen
 * by each item's getType value 0, 1 or 2. The constructor loads the active pack and all installed
 * pack details once, so each pack row can show an installed note by matching its id against them.
 * getItemViewType and getViewTypeCount let the list recycle a row only into an item of the same
 * type, which is what lets getView cast convertView directly. The caller's list is the backing
 * list, and addItems and removeLastItem change it in place.
 */
package com.evdaro.w.installer.psi;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.evdaro.w.installer.PackInfo;
import com.evdaro.w.installer.R;
import com.evdaro.w.installer.util.UrlImageViewHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class ServicePackListAdapter extends ArrayAdapter<Listable> {
    /**
     * Run each time the placeholder row is bound. May be null.
     */
    private Runnable mCallback;
    /**
     * The same list object given to the ArrayAdapter superclass, so edits through this field
     * change what the adapter shows.
     */
    private ArrayList<Listable> mItems;
    private Bitmap mDefaultIcon;
    private PackInfo mInstalledPack;
    /**
     * Looked up by a pack's id in getView to decide whether that pack is installed.
     */
    Map<String, PackInfo> mInstalledPacks = new HashMap<String, PackInfo>();

    
    public ServicePackListAdapter(Activity activity, ArrayList<Listable> objects, Runnable tempItemCallback) {
        super(activity, R.layout.landing_item, objects);
        mCallback = tempItemCallback;
        mItems = objects;
        mDefaultIcon = BitmapFactory.decodeResource(activity.getResources(), R.drawable.ic_default);
        // Read only here, so rows reflect installed packs as they were when the adapter was
        // created.
        mInstalledPack = PackInfo.getActivePackInfo(activity);
        ArrayList<PackInfo> installedPacks = PackInfo.loadAllPackDetails(activity);
        for (PackInfo pi : installedPacks) {
        	// The key is psiId when it is non-null and non-empty, otherwise id; getView matches
        	// the active pack by the same rule. For example, psiId "" with id "7" gives key "7".
        	// When two packs share a key, the one loaded later replaces the earlier.
        	mInstalledPacks.put(pi.psiId != null && pi.psiId.length() != 0 ? pi.psiId : pi.id, pi);
        }
    }

    
    public void addItems(ArrayList<? extends Listable> items) {
        mItems.addAll(items);
    }
    
    
    /**
     * Throws IndexOutOfBoundsException on an empty list, since it then removes index -1. Neither
     * this method nor addItems notifies observers, so the list redraws only after a notifying call
     * such as notifyDataSetChanged.
     */
    public void removeLastItem() {
        mItems.remove(mItems.size() -1);
    }


    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Listable item = mItems.get(position);
        View v;
        switch (item.getType()) {
        case 0: // folder
            // The cast holds because a recycled view is only passed back for an item of the same
            // view type.
            FolderView view = (FolderView) convertView;
            v = view;
            if (v == null) {
                v = view = new FolderView(getContext());
            }
            v.setTag(item);
            view.mTitle.setText(((Folder) item).title);
            break;
            
        case 1: // pack
            PackItemView row = (PackItemView) convertView;
            v = row;
            if (v == null) {
                v = row = new PackItemView(getContext());
            }
            ServicePack pack = (ServicePack) item;
            row.mIcon.setVisibility(View.VISIBLE);
            // Passes the pack's icon URL and mDefaultIcon to UrlImageViewHelper. getIconUrl builds
            // the URL if none was set.
            UrlImageViewHelper.setUrlDrawable(row.mIcon, pack.getIconUrl(), mDefaultIcon);
            v.setTag(pack);
            
            row.mTitle.setText(pack.getTitle());
            row.mSecondatyTitle.setText(pack.getVersion());
            row.mSecondatyTitle.setVisibility(View.GONE);
            // Check if pack is installed
            String note = "";
            if (pack.getId() != null) {
            	// Match against either service pack id or user pack id
            	PackInfo matchedPack;
                // The active pack is checked first, keyed by psiId if non-empty, else id. Any
                // other pack is looked up in mInstalledPacks by the same id.
                if (mInstalledPack != null && pack.getId().equals(mInstalledPack.psiId != null && mInstalledPack.psiId.length() != 0 
                	? mInstalledPack.psiId : mInstalledPack.id)) {
                	matchedPack = mInstalledPack;
                } else {
                	matchedPack = mInstalledPacks.get(pack.getId());
                }
                if (matchedPack != null) {
                	note = row.getContext().getString(R.string.installed_pack);
                }
            }
            row.mNote.setText(note);
            // An empty note is hidden with GONE so it takes no space in the row.
            if (note.length() > 0) {
                row.mNote.setVisibility(View.VISIBLE);
            } else {
            	row.mNote.setVisibility(View.GONE);
            }

            // The secondary title is always hidden a few lines above, so the subsection ends up
            // visible exactly when the installed note is shown.
            if (row.mNote.getVisibility() == View.VISIBLE || row.mSecondatyTitle.getVisibility() == View.VISIBLE) {
                row.mSubSection.setVisibility(View.VISIBLE);
            } else {
                row.mSubSection.setVisibility(View.GONE);
            }
            break;
            
        case 2: // temporary item
            v = convertView;
            if (v == null) {
                v = new TempView(getContext());
            }
            // Runs every time the placeholder is bound, not just the first time it appears.
            if (mCallback != null) {
                mCallback.run();
            }
            break;
            
        default:
            // Undefined type
            v = null;
        }
            return v;
        }


    @Override
    public int getViewTypeCount() {
        // Has to exceed every value getType returns (0 to 2), because the list uses
        // getItemViewType values as indexes for recycling.
        return 3;
    }


    @Override
    public int getItemViewType(int position) {
        return mItems.get(position).getType();
    }
    
    
    static class TempView extends RelativeLayout {
        public TempView(Context context) {
            super(context);
            LayoutInflater inflater = LayoutInflater.from(context);
            inflater.inflate(R.layout.temp_item, this);
        }
    }
    
    
    /**
     * Reuses the pack row layout with the secondary title hidden and a fixed folder icon.
     */
    static class FolderView extends RelativeLayout {
        TextView mTitle;
        
        public FolderView(Context context) {
            super(context);
            LayoutInflater inflater = LayoutInflater.from(context);
            inflater.inflate(R.layout.landing_item, this);
            mTitle = (TextView) findViewById(R.id.title);
            findViewById(R.id.secondary_title).setVisibility(View.GONE);
            ((ImageView) findViewById(R.id.icon)).setImageResource(R.drawable.all_id_categories);
        }
    }
    
    
    /**
     * Keeps the landing_item subviews found once at creation, so rebinding a recycled row needs no
     * further lookups.
     */
    static class PackItemView extends RelativeLayout {
        TextView mTitle;
        TextView mSecondatyTitle;
        TextView mNote;
        ImageView mIcon;
        ServicePack mPack;
        View mSubSection;
        
        
        public PackItemView(Context context) {
            super(context);
            LayoutInflater inflater = LayoutInflater.from(context);
            inflater.inflate(R.layout.landing_item, this);
            mTitle = (TextView) findViewById(R.id.title);
            mSecondatyTitle = (TextView) findViewById(R.id.secondary_title);
            mNote = (TextView) findViewById(R.id.note);
            mIcon = (ImageView) findViewById(R.id.icon);
            mSubSection = findViewById(R.id.subtitle);
        }
    }
}
