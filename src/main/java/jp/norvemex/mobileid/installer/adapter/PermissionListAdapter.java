/*
 * Builds the rows of a permission list: each row shows a group label and a comma-separated list of
 * permission labels from one PermissionRow. The rows come from a list the adapter holds by
 * reference. resetContentList swaps that list, and nothing here calls notifyDataSetChanged, so
 * callers refresh the view themselves. getView reuses recycled row views through a ViewHolder kept
 * in the view tag. It resolves labels through the PackageManager and falls back to the raw label
 * or name when a label resource is missing.
 */
package jp.norvemex.mobileid.installer.adapter;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.PermissionInfo;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.NoSuchElementException;

import jp.norvemex.mobileid.a.Logger;
import jp.norvemex.mobileid.installer.R;
import jp.norvemex.mobileid.installer.pack.model.PermissionRow;
import jp.norvemex.mobileid.installer.util.CustomTextView;
import jp.norvemex.mobileid.installer.util.Util;

public class PermissionListAdapter extends BaseAdapter {
    private static Logger log = Logger.getLogger(PermissionListAdapter.class);
    private ArrayList<PermissionRow> mContentList;
    private final Context context;
    private final int displayType; // not used for now. 
    private PackageManager mPm;
	private final LayoutInflater myInflater;

	public PermissionListAdapter(Context context, ArrayList<PermissionRow> pContentList) {
		this.myInflater =  LayoutInflater.from(context);
		this.context = context;
		this.displayType = 0;
		this.mContentList = pContentList;
		this.mPm = context.getPackageManager();
	}
	@Override
	public int getCount() {
		return this.mContentList.size();
	}

	@Override
	public Object getItem(int position) {
		return this.mContentList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

    /**
     * Only replaces the reference; getCount, getItem and getView read the new list on their next
     * call.
     */
    public void resetContentList(ArrayList<PermissionRow> pList){
        this.mContentList = pList;
    }
    @Override
	public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
		// A row view is inflated and its fonts applied only when there is no recycled view. The
		// holder caches both TextViews, so findViewById runs once per row view rather than once
		// per bind.
		if (convertView == null) {
            convertView = myInflater.inflate(R.layout.permission_listview_row, null);
            holder = new ViewHolder();
            holder.tvPermissionGroup = (TextView)convertView.findViewById(R.id.tvPermissionGroup);
            holder.tvPermissionDesc  = (TextView)convertView.findViewById(R.id.tvPermissionDesc);
            convertView.setTag(holder);
            CustomTextView.applyFonts(convertView);
        }
        else {
            holder = (ViewHolder) convertView.getTag();
        }

		PermissionRow pr  = this.mContentList.get(position);
		String PermissionGroup 	= "";
		String PermissionDesc  = "";
		
		// A row with no group info shows the default group string resource.
		if(pr.permissionGroupInfo == null){
            PermissionGroup = context.getString(R.string.default_permission_group) ;
        }
		else{
			try{
				PermissionGroup = pr.permissionGroupInfo.loadLabel(this.mPm).toString();
			}
			catch(Resources.NotFoundException e){
				
				// When the label resource is missing, the non-localized label is used if set,
				// otherwise the raw group name.
				PermissionGroup = pr.permissionGroupInfo.nonLocalizedLabel == null ?
					pr.permissionGroupInfo.name : "" + pr.permissionGroupInfo.nonLocalizedLabel;
			}
		}
		
		// idx counts entries already seen, so the separator goes before every entry but the first.
		// For example, permissions A, B and C give "A, B, C". Order follows the map's values()
		// iteration.
		int idx = 0;
		for(PermissionInfo pi : pr.permissionInfoMap.values()){
			try{
				// The separator is appended before loadLabel can throw, so entries that use a
				// fallback are still separated.
				if(idx > 0) PermissionDesc += ", ";
				PermissionDesc += pi.loadLabel(this.mPm);
			}
			catch(Resources.NotFoundException e){
				try{
					PermissionDesc += pi.nonLocalizedLabel == null ? pi.name : "" + pi.nonLocalizedLabel;
				}
				catch(NoSuchElementException ee){
					PermissionDesc += pi.name;
				}
			}
			idx++;
		}
		
		// Typefaces are set on every bind, so recycled views get them too.
		Util.setTypeface(holder.tvPermissionGroup, "fonts/Roboto-Regular.ttf");
        Util.setTypeface(holder.tvPermissionDesc,  "fonts/Roboto-Light.ttf");
        holder.tvPermissionGroup.setText(PermissionGroup);
        holder.tvPermissionDesc.setText(PermissionDesc);

		return convertView;
	}

    /**
     * Holds one row's two TextViews so a recycled view needs no new lookups.
     */
    static class ViewHolder {
        TextView tvPermissionGroup, tvPermissionDesc;
    }

}
